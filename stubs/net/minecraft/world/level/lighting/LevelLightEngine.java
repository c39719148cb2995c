// Stand-in for Minecraft's LevelLightEngine (host), written from qmodeling's calls. Light does not spread: the sky lights everything fully and no block gives light.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
	public int getLightValue(LightLayer lightLayer, BlockPos pos) {
		return lightLayer == LightLayer.SKY ? 15 : 0;
	}
}
