// Stand-in for Minecraft's LevelRenderer (host), written from qmodeling's calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
	/**
	 * Packed light: block light in bits 4-7, sky light in bits 20-23.
	 */
	public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
		int sky = level.getBrightness(LightLayer.SKY, pos);
		int block = level.getBrightness(LightLayer.BLOCK, pos);
		return sky << 20 | block << 4;
	}
}
