// Stand-in for Minecraft's StringTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
	private final String data;

	private StringTag(String data) {
		this.data = data;
	}

	/**
	 * Null becomes an empty string here; Minecraft's StringTag rejects null.
	 */
	public static StringTag valueOf(String data) {
		return new StringTag(data == null ? "" : data);
	}

	@Override
	public String getAsString() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(data);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StringTag tag && tag.data.equals(data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return quoteAndEscape(data);
	}

	/** Quotes with " unless the text holds one and no ', then with '. */
	public static String quoteAndEscape(String text) {
		char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
		StringBuilder builder = new StringBuilder().append(quote);
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == quote) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.append(quote).toString();
	}
}
