// Stand-in for Minecraft's Component (host), written from qmodeling's calls.
package net.minecraft.network.chat;

public interface Component {
	/** The plain text, translations resolved. */
	String getString();

	MutableComponent copy();

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	static MutableComponent empty() {
		return literal("");
	}
}
