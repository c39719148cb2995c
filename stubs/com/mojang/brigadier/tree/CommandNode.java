// Stand-in for Brigadier's CommandNode (host), written from qmodeling's calls.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One node of the command tree: a literal word, or an argument parsed by its type (the root has neither). */
public class CommandNode<S> {
	private final String name;
	private final ArgumentType<?> type;
	private final Predicate<S> requirement;
	private Command<S> command;
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

	public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
		this.name = name;
		this.type = type;
		this.requirement = requirement;
		this.command = command;
	}

	public String getName() {
		return name;
	}

	public boolean isLiteral() {
		return type == null;
	}

	public Command<S> getCommand() {
		return command;
	}

	public Collection<CommandNode<S>> getChildren() {
		return children.values();
	}

	public CommandNode<S> getChild(String childName) {
		return children.get(childName);
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	/** A node of the same name merges into the existing one, as registering a tree twice would. */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> existing = children.get(node.name);
		if (existing == null) {
			children.put(node.name, node);
			return;
		}
		if (node.command != null) {
			existing.command = node.command;
		}
		for (CommandNode<S> child : node.getChildren()) {
			existing.addChild(child);
		}
	}

	/** Reads this node's word or argument at the cursor; a literal answers its own name. */
	public Object parse(StringReader reader) throws CommandSyntaxException {
		if (type != null) {
			return type.parse(reader);
		}
		int start = reader.getCursor();
		if (reader.canRead(name.length()) && reader.getString().startsWith(name, start)) {
			reader.setCursor(start + name.length());
			if (!reader.canRead() || reader.peek() == ' ') {
				return name;
			}
		}
		reader.setCursor(start);
		throw reader.error("Expected literal " + name);
	}
}
