// Stand-in for Minecraft's ServerGamePacketListenerImpl (host), written from qmodeling's calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The server's end of the player's connection. */
public class ServerGamePacketListenerImpl {
	public final Connection connection;
	public final ServerPlayer player;
	private Vec3 lastGoodPosition = Vec3.ZERO;

	public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
		this.connection = connection;
		this.player = player;
	}

	/** Accepts the player's current position as its last valid one. */
	public void resetPosition() {
		lastGoodPosition = player.position();
	}

	public Vec3 getLastGoodPosition() {
		return lastGoodPosition;
	}

	public void send(Runnable clientboundPacket) {
		connection.sendToClient(clientboundPacket);
	}
}
