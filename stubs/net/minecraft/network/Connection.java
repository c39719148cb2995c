// Stand-in for Minecraft's Connection (host), written from qmodeling's calls.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;

/**
 * The link between the one client and its player on the server. Client-bound packets are queued
 * as tasks and handled when the host flushes the link, as at the end of a tick.
 */
public class Connection {
	private final ServerPlayer serverPlayer;
	private final Deque<Runnable> clientbound = new ArrayDeque<>();

	public Connection(ServerPlayer serverPlayer) {
		this.serverPlayer = serverPlayer;
	}

	public ServerPlayer getServerPlayer() {
		return serverPlayer;
	}

	public void sendToClient(Runnable packet) {
		clientbound.add(packet);
	}

	public void flushToClient() {
		Runnable packet;
		while ((packet = clientbound.poll()) != null) {
			packet.run();
		}
	}
}
