// Stand-in for Minecraft's IntTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
	private final int data;

	private IntTag(int data) {
		this.data = data;
	}

	/**
	 * New tag each call; Minecraft reuses cached instances for values -128 to 1024.
	 */
	public static IntTag valueOf(int data) {
		return new IntTag(data);
	}

	@Override
	public Number getAsNumber() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_INT;
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data);
	}

	@Override
	public String toString() {
		return data + "";
	}
}
