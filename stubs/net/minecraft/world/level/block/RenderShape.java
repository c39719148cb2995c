// Stand-in for Minecraft's RenderShape (host), written from qmodeling's calls.
package net.minecraft.world.level.block;

public enum RenderShape {
	INVISIBLE,
	ENTITYBLOCK_ANIMATED,
	MODEL
}
