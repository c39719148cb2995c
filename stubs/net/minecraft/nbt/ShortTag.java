// Stand-in for Minecraft's ShortTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
	private final short data;

	private ShortTag(short data) {
		this.data = data;
	}

	/**
	 * New tag each call; Minecraft reuses cached instances for values -128 to 1024.
	 */
	public static ShortTag valueOf(short data) {
		return new ShortTag(data);
	}

	@Override
	public Number getAsNumber() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_SHORT;
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeShort(data);
	}

	@Override
	public String toString() {
		return data + "s";
	}
}
