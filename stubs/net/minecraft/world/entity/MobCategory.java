// Stand-in for Minecraft's MobCategory (host), written from qmodeling's calls.
package net.minecraft.world.entity;

public enum MobCategory {
	MISC
}
