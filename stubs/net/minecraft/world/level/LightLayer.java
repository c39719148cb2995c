// Stand-in for Minecraft's LightLayer (host), written from qmodeling's calls.
package net.minecraft.world.level;

public enum LightLayer {
	SKY,
	BLOCK
}
