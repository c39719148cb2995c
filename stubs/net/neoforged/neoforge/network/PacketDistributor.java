// Stand-in for NeoForge's PacketDistributor (host), written from qmodeling's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		// Unlike NeoForge, which sends the payloads over the client's connection, this stub passes
		// each one, in order, to NetworkRegistry.sendToServer.
		NetworkRegistry.sendToServer(payload);
		for (CustomPacketPayload other : payloads) {
			NetworkRegistry.sendToServer(other);
		}
	}
}
