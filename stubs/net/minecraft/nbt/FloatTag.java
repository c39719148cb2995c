// Stand-in for Minecraft's FloatTag (host), written from qmodeling's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Lacks equals, unlike Minecraft's FloatTag, which compares by value.
 */
public final class FloatTag extends NumericTag {
	private final float data;

	private FloatTag(float data) {
		this.data = data;
	}

	public static FloatTag valueOf(float data) {
		return new FloatTag(data);
	}

	@Override
	public Number getAsNumber() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_FLOAT;
	}

	@Override
	public Tag copy() {
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeFloat(data);
	}

	@Override
	public String toString() {
		return data + "f";
	}
}
