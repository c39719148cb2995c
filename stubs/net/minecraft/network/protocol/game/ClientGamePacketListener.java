// Stand-in for Minecraft's ClientGamePacketListener (host), written from qmodeling's calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
