// Stand-in for Minecraft's DoubleTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Lacks equals, unlike Minecraft's DoubleTag, which compares by value.
 */
public final class DoubleTag extends NumericTag {
	private final double data;

	private DoubleTag(double data) {
		this.data = data;
	}

	public static DoubleTag valueOf(double data) {
		return new DoubleTag(data);
	}

	@Override
	public Number getAsNumber() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_DOUBLE;
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeDouble(data);
	}

	@Override
	public String toString() {
		return data + "d";
	}
}
