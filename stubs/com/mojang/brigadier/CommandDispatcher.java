// Stand-in for Brigadier's CommandDispatcher (host), written from qmodeling's calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Walks the tree word by word. At each step a literal child that matches wins; otherwise the argument
 * children are tried in order. Nodes whose requirement fails for the source are invisible.
 */
public class CommandDispatcher<S> {
	private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

	public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
		CommandNode<S> node = command.build();
		root.addChild(node);
		return root.getChild(node.getName());
	}

	public CommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		CommandNode<S> node = root;
		while (reader.canRead()) {
			List<CommandNode<S>> candidates = relevantChildren(node, reader, source);
			CommandSyntaxException failure = null;
			CommandNode<S> chosen = null;
			for (CommandNode<S> child : candidates) {
				int start = reader.getCursor();
				try {
					Object value = child.parse(reader);
					if (reader.canRead() && reader.peek() != ' ') {
						throw reader.error("Expected whitespace to end one argument, but found trailing data");
					}
					if (!child.isLiteral()) {
						arguments.put(child.getName(), value);
					}
					// The first child that parses is kept: unlike real Brigadier, no sibling is
					// retried when a later word fails.
					chosen = child;
					break;
				} catch (CommandSyntaxException e) {
					failure = e;
					reader.setCursor(start);
				}
			}
			if (chosen == null) {
				if (failure != null && candidates.size() == 1 && !candidates.get(0).isLiteral()) {
					throw failure;
				}
				throw reader.error(node == root ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
			}
			node = chosen;
			// A single trailing space is skipped and accepted here; real Brigadier then reports an
			// incorrect argument.
			if (reader.canRead()) {
				reader.skip();
			}
		}
		if (node == root || node.getCommand() == null) {
			throw reader.error("Unknown or incomplete command, see below for error");
		}
		return node.getCommand().run(new CommandContext<>(source, input, arguments));
	}

	private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader, S source) {
		String remaining = reader.getRemaining();
		int space = remaining.indexOf(' ');
		String word = space < 0 ? remaining : remaining.substring(0, space);
		List<CommandNode<S>> result = new ArrayList<>();
		CommandNode<S> literal = node.getChild(word);
		if (literal != null && literal.isLiteral()) {
			if (literal.canUse(source)) {
				result.add(literal);
			}
			return result;
		}
		for (CommandNode<S> child : node.getChildren()) {
			if (!child.isLiteral() && child.canUse(source)) {
				result.add(child);
			}
		}
		return result;
	}
}
