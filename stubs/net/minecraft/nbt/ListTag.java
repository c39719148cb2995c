// Stand-in for Minecraft's ListTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type; adding another type throws. */
public final class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();
	private byte type = TAG_END;

	public ListTag() {
	}

	public byte getElementType() {
		return type;
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Tag set(int index, Tag tag) {
		checkType(tag);
		return list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		checkType(tag);
		list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		Tag removed = list.remove(index);
		if (list.isEmpty()) {
			type = TAG_END;
		}
		return removed;
	}

	private void checkType(Tag tag) {
		if (tag.getId() == TAG_END) {
			throw new UnsupportedOperationException("Can't add an end tag to a list");
		}
		if (type == TAG_END) {
			type = tag.getId();
		} else if (type != tag.getId()) {
			throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
		}
	}

	public CompoundTag getCompound(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	public String getString(int index) {
		return index >= 0 && index < list.size() ? list.get(index).getAsString() : "";
	}

	/**
	 * getDouble, getFloat and getInt here convert any numeric element, while Minecraft's ListTag
	 * returns zero unless the element is exactly a DoubleTag, FloatTag or IntTag respectively.
	 */
	public double getDouble(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag ? tag.getAsDouble() : 0.0D;
	}

	public float getFloat(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag ? tag.getAsFloat() : 0.0F;
	}

	public int getInt(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag ? tag.getAsInt() : 0;
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public ListTag copy() {
		ListTag copy = new ListTag();
		for (Tag tag : list) {
			copy.add(tag.copy());
		}
		return copy;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeByte(list.isEmpty() ? TAG_END : type);
		output.writeInt(list.size());
		for (Tag tag : list) {
			tag.write(output);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			builder.append(i == 0 ? "" : ",").append(list.get(i));
		}
		return builder.append(']').toString();
	}
}
