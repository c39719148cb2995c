// Stand-in for Minecraft's BlockPos (host), written from qmodeling's calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static BlockPos containing(Position position) {
		return containing(position.x(), position.y(), position.z());
	}

	/** x in the top 26 bits, z in the next 26, y in the low 12. */
	public long asLong() {
		return ((long) getX() & (1L << XZ_BITS) - 1L) << (XZ_BITS + Y_BITS)
			| ((long) getZ() & (1L << XZ_BITS) - 1L) << Y_BITS
			| (long) getY() & (1L << Y_BITS) - 1L;
	}

	public static BlockPos of(long packed) {
		int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
		int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
		int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
		return new BlockPos(x, y, z);
	}

	public BlockPos immutable() {
		return this;
	}

	public BlockPos offset(int dx, int dy, int dz) {
		// Always a new object, even when all three offsets are zero, whereas Minecraft returns
		// this same position for a zero offset.
		return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
	}

	public BlockPos relative(Direction direction) {
		return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
	}

	public BlockPos above() {
		return relative(Direction.UP);
	}

	public BlockPos below() {
		return relative(Direction.DOWN);
	}

	public Vec3 getCenter() {
		return Vec3.atCenterOf(this);
	}

	public double distToCenterSqr(double x, double y, double z) {
		double dx = getX() + 0.5D - x;
		double dy = getY() + 0.5D - y;
		double dz = getZ() + 0.5D - z;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}";
	}
}
