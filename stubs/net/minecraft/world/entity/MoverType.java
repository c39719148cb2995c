// Stand-in for Minecraft's MoverType (host), written from qmodeling's calls.
package net.minecraft.world.entity;

public enum MoverType {
	SELF,
	PLAYER,
	PISTON,
	SHULKER_BOX,
	SHULKER
}
