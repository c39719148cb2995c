// Stand-in for NeoForge's NetworkRegistry (host), written from qmodeling's calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered payloads. Sending one to the server encodes it with its codec, decodes the bytes
 * again and hands the copy to its handler, with the connection's server player as the sender.
 */
public final class NetworkRegistry {
	private static final Map<ResourceLocation, Registration<?>> SERVERBOUND = new LinkedHashMap<>();
	private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new LinkedHashMap<>();
	private static Connection connection;

	private NetworkRegistry() {
	}

	static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean toServer) {
		Map<ResourceLocation, Registration<?>> target = toServer ? SERVERBOUND : CLIENTBOUND;
		if (target.containsKey(type.id())) {
			throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
		}
		target.put(type.id(), new Registration<>(codec, handler, version));
	}

	public static Map<ResourceLocation, Registration<?>> serverbound() {
		return SERVERBOUND;
	}

	/** The host's link from the one client to the server. */
	public static void setConnection(Connection link) {
		connection = link;
	}

	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void sendToServer(T payload) {
		Registration<T> registration = (Registration<T>) SERVERBOUND.get(payload.type().id());
		if (registration == null) {
			throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to go to the server");
		}
		if (connection == null) {
			// No connection (the player was disconnected): the payload goes nowhere.
			return;
		}
		RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(connection.getServerPlayer().level().registryAccess());
		registration.codec().encode(out, payload);
		RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.toByteArray(), out.registryAccess());
		T received = registration.codec().decode(in);
		if (in.readableBytes() > 0) {
			throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.readableBytes() + " bytes unread");
		}
		registration.handler().handle(received, connection::getServerPlayer);
	}

	public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
	}
}
