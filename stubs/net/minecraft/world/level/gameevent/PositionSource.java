// Stand-in for Minecraft's PositionSource (host), written from qmodeling's calls.
package net.minecraft.world.level.gameevent;

public interface PositionSource {
}
