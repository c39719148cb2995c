// Stand-in for Minecraft's Shapes (host), written from qmodeling's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

	private Shapes() {
	}

	public static VoxelShape empty() {
		return EMPTY;
	}

	public static VoxelShape block() {
		return BLOCK;
	}

	/** A degenerate box gives the empty shape. */
	public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		if (maxX - minX <= 1.0E-7D || maxY - minY <= 1.0E-7D || maxZ - minZ <= 1.0E-7D) {
			return EMPTY;
		}
		return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
	}

	/** The union keeps each box of both shapes, dropping exact repeats. */
	public static VoxelShape or(VoxelShape first, VoxelShape second) {
		List<AABB> boxes = new ArrayList<>(first.toAabbs());
		for (AABB box : second.toAabbs()) {
			if (!boxes.contains(box)) {
				boxes.add(box);
			}
		}
		return new VoxelShape(boxes);
	}
}
