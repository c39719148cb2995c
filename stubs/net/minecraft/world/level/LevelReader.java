// Stand-in for Minecraft's LevelReader (host), written from qmodeling's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockAndTintGetter {
	RegistryAccess registryAccess();

	boolean hasChunkAt(BlockPos pos);
}
