// Stand-in for Minecraft's Vec3i (host), written from qmodeling's calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	private final int x;
	private final int y;
	private final int z;

	public Vec3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Vec3i vec && vec.x == x && vec.y == y && vec.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public int compareTo(Vec3i other) {
		if (y != other.y) {
			return Integer.compare(y, other.y);
		}
		return z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
	}

	/**
	 * Prints "[x, y, z]", unlike Minecraft, which prints the form Vec3i{x=…, y=…, z=…}.
	 */
	@Override
	public String toString() {
		return "[" + x + ", " + y + ", " + z + "]";
	}
}
