// Stand-in for Minecraft's Packet (host), written from qmodeling's calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
