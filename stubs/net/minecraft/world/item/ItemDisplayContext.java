// Stand-in for Minecraft's ItemDisplayContext (host), written from qmodeling's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
	NONE,
	GUI,
	GROUND,
	FIXED
}
