// Stand-in for Minecraft's MutableComponent (host), written from qmodeling's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments, followed by appended siblings. */
public class MutableComponent implements Component {
	private final String text;
	private final String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(String text, String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}

	public List<Component> getSiblings() {
		return siblings;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String sibling) {
		return append(Component.literal(sibling));
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(text, key, args);
		copy.siblings.addAll(siblings);
		return copy;
	}

	@Override
	public String getString() {
		StringBuilder builder = new StringBuilder();
		if (key == null) {
			builder.append(text);
		} else {
			String pattern = Language.getInstance().getOrDefault(key);
			Object[] plain = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				plain[i] = args[i] instanceof Component component ? component.getString() : args[i];
			}
			try {
				// Formats with String.format, which accepts any Java conversion, while Minecraft
				// parses only %s, %n$s and %% itself.
				builder.append(args.length == 0 ? pattern : String.format(pattern, plain));
			} catch (IllegalFormatException e) {
				builder.append(pattern);
			}
		}
		for (Component sibling : siblings) {
			builder.append(sibling.getString());
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
