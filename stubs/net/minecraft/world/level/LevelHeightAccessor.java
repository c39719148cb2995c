// Stand-in for Minecraft's LevelHeightAccessor (host), written from qmodeling's calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
	int getHeight();

	int getMinBuildHeight();
}
