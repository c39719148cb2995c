// Stand-in for Minecraft's ColorResolver (host), written from qmodeling's calls. The stand-in has no biomes, so nothing resolves a colour.
package net.minecraft.world.level;

public interface ColorResolver {
}
