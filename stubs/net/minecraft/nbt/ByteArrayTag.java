// Stand-in for Minecraft's ByteArrayTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
	private final byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public byte[] getAsArray() {
		return data;
	}

	public int size() {
		return data.length;
	}

	@Override
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public Tag copy() {
		return new ByteArrayTag(data.clone());
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (byte value : data) {
			output.writeByte(value);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[B;");
		for (int i = 0; i < data.length; i++) {
			builder.append(i == 0 ? "" : ",").append(data[i]).append("B");
		}
		return builder.append(']').toString();
	}
}
