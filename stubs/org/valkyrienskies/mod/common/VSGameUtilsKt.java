// Stand-in for the valkyrienskies mod's VSGameUtilsKt (another mod, not the host), written from qmodeling's calls.
package org.valkyrienskies.mod.common;

import org.joml.Vector3d;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** The stand-in world has no ships, so every position is already in world coordinates. */
public final class VSGameUtilsKt {
	private VSGameUtilsKt() {
	}

	public static Vector3d getWorldCoordinates(Level level, BlockPos pos, Vector3d position) {
		// Left out of the mod list, the mod's classes are not there.
		if (!ModList.get().isLoaded("valkyrienskies")) {
			throw new NoClassDefFoundError("org/valkyrienskies/mod/common/VSGameUtilsKt");
		}
		return new Vector3d(position);
	}
}
