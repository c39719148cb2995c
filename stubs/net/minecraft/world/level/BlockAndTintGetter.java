// Stand-in for Minecraft's BlockAndTintGetter (host), written from qmodeling's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter, LevelHeightAccessor {
	float getShade(Direction direction, boolean shade);

	LevelLightEngine getLightEngine();

	int getBlockTint(BlockPos pos, ColorResolver colorResolver);

	default int getBrightness(LightLayer lightLayer, BlockPos pos) {
		return getLightEngine().getLightValue(lightLayer, pos);
	}

	/**
	 * The brighter of block light and sky light less the given amount.
	 */
	default int getRawBrightness(BlockPos pos, int amount) {
		return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - amount);
	}
}
