/*
 * Registers the two client-to-server workspace payloads with NeoForge and gives client code a
 * single call for sending them.
 */
package brivetro.qmodeling.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WorkspaceNetwork {
	private static final String PROTOCOL_VERSION = "1";

	private WorkspaceNetwork() {
	}

	/**
	 * Must be called from the payload-registration event; each payload's type, stream codec and
	 * server handler are bound together under PROTOCOL_VERSION as play-phase, client-to-server
	 * only.
	 */
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
		registrar.playToServer(
			WorkspaceActionPacket.TYPE,
			WorkspaceActionPacket.STREAM_CODEC,
			WorkspaceActionPacket::handle
		);
		registrar.playToServer(
			WorkspaceSeatAdjustPacket.TYPE,
			WorkspaceSeatAdjustPacket.STREAM_CODEC,
			WorkspaceSeatAdjustPacket::handle
		);
	}

	/**
	 * Sends a payload from the client to the server.
	 */
	public static void sendToServer(CustomPacketPayload payload) {
		PacketDistributor.sendToServer(payload);
	}
}
