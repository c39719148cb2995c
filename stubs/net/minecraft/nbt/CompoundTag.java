// Stand-in for Minecraft's CompoundTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Named tags in insertion order. Getters answer 0, "" or an empty tag when the key is missing or of another type. */
public class CompoundTag implements Tag {
	private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
	/**
	 * Insertion order drives getAllKeys, write and toString here; Minecraft's CompoundTag keeps
	 * its tags in a hash map, with no set order.
	 */
	private final Map<String, Tag> tags = new LinkedHashMap<>();

	public CompoundTag() {
	}

	public Set<String> getAllKeys() {
		return tags.keySet();
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public Tag put(String key, Tag tag) {
		if (tag == null) {
			throw new IllegalArgumentException("Invalid null NBT value with key " + key);
		}
		return tags.put(key, tag);
	}

	public void putByte(String key, byte value) {
		tags.put(key, ByteTag.valueOf(value));
	}

	public void putShort(String key, short value) {
		tags.put(key, ShortTag.valueOf(value));
	}

	public void putInt(String key, int value) {
		tags.put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		tags.put(key, LongTag.valueOf(value));
	}

	public void putFloat(String key, float value) {
		tags.put(key, FloatTag.valueOf(value));
	}

	public void putDouble(String key, double value) {
		tags.put(key, DoubleTag.valueOf(value));
	}

	public void putString(String key, String value) {
		tags.put(key, StringTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		tags.put(key, ByteTag.valueOf(value));
	}

	public void putByteArray(String key, byte[] value) {
		tags.put(key, new ByteArrayTag(value));
	}

	public void putIntArray(String key, int[] value) {
		tags.put(key, new IntArrayTag(value));
	}

	public void putLongArray(String key, long[] value) {
		tags.put(key, new LongArrayTag(value));
	}

	/** A UUID is four ints, most significant first. */
	public void putUUID(String key, UUID id) {
		long most = id.getMostSignificantBits();
		long least = id.getLeastSignificantBits();
		putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	public boolean hasUUID(String key) {
		return tags.get(key) instanceof IntArrayTag tag && tag.size() == 4;
	}

	public UUID getUUID(String key) {
		if (!hasUUID(key)) {
			throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
		}
		int[] data = ((IntArrayTag) tags.get(key)).getAsArray();
		return new UUID((long) data[0] << 32 | data[1] & 0xFFFFFFFFL, (long) data[2] << 32 | data[3] & 0xFFFFFFFFL);
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	public byte getTagType(String key) {
		Tag tag = tags.get(key);
		return tag == null ? TAG_END : tag.getId();
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	/** Type 99 matches any numeric tag. */
	public boolean contains(String key, int type) {
		int actual = getTagType(key);
		if (actual == type) {
			return true;
		}
		return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
	}

	private NumericTag numeric(String key) {
		return tags.get(key) instanceof NumericTag tag ? tag : null;
	}

	public byte getByte(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0 : tag.getAsByte();
	}

	public short getShort(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0 : tag.getAsShort();
	}

	public int getInt(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0 : tag.getAsInt();
	}

	public long getLong(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0L : tag.getAsLong();
	}

	public float getFloat(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0.0F : tag.getAsFloat();
	}

	public double getDouble(String key) {
		NumericTag tag = numeric(key);
		return tag == null ? 0.0D : tag.getAsDouble();
	}

	public boolean getBoolean(String key) {
		return getByte(key) != 0;
	}

	public String getString(String key) {
		return contains(key, TAG_STRING) ? tags.get(key).getAsString() : "";
	}

	public byte[] getByteArray(String key) {
		return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsArray() : new byte[0];
	}

	public int[] getIntArray(String key) {
		return tags.get(key) instanceof IntArrayTag tag ? tag.getAsArray() : new int[0];
	}

	public long[] getLongArray(String key) {
		return tags.get(key) instanceof LongArrayTag tag ? tag.getAsArray() : new long[0];
	}

	public CompoundTag getCompound(String key) {
		return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	/** An empty list unless the key holds a list of the given element type (or an empty list). */
	public ListTag getList(String key, int type) {
		if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
			return list;
		}
		return new ListTag();
	}

	public void remove(String key) {
		tags.remove(key);
	}

	/** Nested compounds merge; other values are replaced by copies. */
	public CompoundTag merge(CompoundTag other) {
		for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
			Tag value = entry.getValue();
			if (value instanceof CompoundTag compound && tags.get(entry.getKey()) instanceof CompoundTag existing) {
				existing.merge(compound);
			} else {
				tags.put(entry.getKey(), value.copy());
			}
		}
		return this;
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
		return copy;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			output.writeByte(entry.getValue().getId());
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
		output.writeByte(TAG_END);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag tag && tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/**
	 * Keys come out in insertion order here, while Minecraft's SNBT writer sorts them.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{");
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			if (builder.length() > 1) {
				builder.append(',');
			}
			String key = entry.getKey();
			builder.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(entry.getValue());
		}
		return builder.append('}').toString();
	}
}
