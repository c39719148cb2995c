// Stand-in for Minecraft's TagParser (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT, the text form that Tag.toString writes. */
public class TagParser {
	private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
	private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
	private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
	private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
	private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
	private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

	private final StringReader reader;

	public TagParser(StringReader reader) {
		this.reader = reader;
	}

	public static CompoundTag parseTag(String text) throws CommandSyntaxException {
		TagParser parser = new TagParser(new StringReader(text));
		CompoundTag tag = parser.readStruct();
		parser.reader.skipWhitespace();
		if (parser.reader.canRead()) {
			throw parser.reader.error("Unexpected trailing data");
		}
		return tag;
	}

	public Tag readValue() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) {
			throw reader.error("Expected value");
		}
		char next = reader.peek();
		if (next == '{') {
			return readStruct();
		}
		if (next == '[') {
			return readList();
		}
		if (next == '"' || next == '\'') {
			return StringTag.valueOf(reader.readQuotedString());
		}
		int start = reader.getCursor();
		String text = reader.readUnquotedString();
		if (text.isEmpty()) {
			reader.setCursor(start);
			throw reader.error("Expected value");
		}
		return type(text);
	}

	private static Tag type(String text) {
		try {
			if (FLOAT.matcher(text).matches()) {
				return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
			}
			if (BYTE.matcher(text).matches()) {
				return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
			}
			if (LONG.matcher(text).matches()) {
				return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
			}
			if (SHORT.matcher(text).matches()) {
				return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
			}
			if (INT.matcher(text).matches()) {
				return IntTag.valueOf(Integer.parseInt(text));
			}
			if (DOUBLE.matcher(text).matches()) {
				return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
			}
			if (DOUBLE_NO_SUFFIX.matcher(text).matches()) {
				return DoubleTag.valueOf(Double.parseDouble(text));
			}
			if ("true".equalsIgnoreCase(text)) {
				return ByteTag.valueOf(true);
			}
			if ("false".equalsIgnoreCase(text)) {
				return ByteTag.valueOf(false);
			}
		} catch (NumberFormatException ignored) {
			// Out of range numbers stay strings.
		}
		return StringTag.valueOf(text);
	}

	public CompoundTag readStruct() throws CommandSyntaxException {
		reader.skipWhitespace();
		reader.expect('{');
		CompoundTag tag = new CompoundTag();
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != '}') {
			int start = reader.getCursor();
			String key = reader.readString();
			if (key.isEmpty()) {
				reader.setCursor(start);
				throw reader.error("Expected key");
			}
			reader.skipWhitespace();
			reader.expect(':');
			tag.put(key, readValue());
			if (!separator()) {
				break;
			}
			if (!reader.canRead()) {
				throw reader.error("Expected key");
			}
		}
		reader.skipWhitespace();
		reader.expect('}');
		return tag;
	}

	private Tag readList() throws CommandSyntaxException {
		if (reader.canRead(3) && reader.peek(2) == ';' && "BIL".indexOf(reader.peek(1)) >= 0) {
			return readArray();
		}
		reader.expect('[');
		reader.skipWhitespace();
		ListTag list = new ListTag();
		while (reader.canRead() && reader.peek() != ']') {
			int start = reader.getCursor();
			Tag value = readValue();
			if (!list.isEmpty() && list.getElementType() != value.getId()) {
				reader.setCursor(start);
				throw reader.error("Can't insert " + value.getId() + " into list of " + list.getElementType());
			}
			list.add(value);
			if (!separator()) {
				break;
			}
			if (!reader.canRead()) {
				throw reader.error("Expected value");
			}
		}
		reader.skipWhitespace();
		reader.expect(']');
		return list;
	}

	private Tag readArray() throws CommandSyntaxException {
		reader.expect('[');
		char kind = reader.read();
		reader.read();
		reader.skipWhitespace();
		List<Number> values = new ArrayList<>();
		while (reader.canRead() && reader.peek() != ']') {
			int start = reader.getCursor();
			Tag value = readValue();
			int expected = kind == 'B' ? Tag.TAG_BYTE : kind == 'L' ? Tag.TAG_LONG : Tag.TAG_INT;
			if (value.getId() != expected) {
				reader.setCursor(start);
				throw reader.error("Can't insert " + value.getId() + " into " + kind + " array");
			}
			values.add(((NumericTag) value).getAsNumber());
			if (!separator()) {
				break;
			}
			if (!reader.canRead()) {
				throw reader.error("Expected value");
			}
		}
		reader.skipWhitespace();
		reader.expect(']');
		if (kind == 'B') {
			byte[] data = new byte[values.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = values.get(i).byteValue();
			}
			return new ByteArrayTag(data);
		}
		if (kind == 'L') {
			return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
		}
		return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
	}

	private boolean separator() {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == ',') {
			reader.skip();
			reader.skipWhitespace();
			return true;
		}
		return false;
	}
}
