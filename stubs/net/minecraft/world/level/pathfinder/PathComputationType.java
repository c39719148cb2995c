// Stand-in for Minecraft's PathComputationType (host), written from qmodeling's calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
	LAND,
	WATER,
	AIR
}
