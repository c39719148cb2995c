// Stand-in for Minecraft's RegistryFriendlyByteBuf (host), written from qmodeling's calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	private final RegistryAccess registryAccess;

	public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
		this.registryAccess = registryAccess;
	}

	/**
	 * Copies the bytes, where Minecraft wraps an existing ByteBuf.
	 */
	public RegistryFriendlyByteBuf(byte[] bytes, RegistryAccess registryAccess) {
		super(bytes);
		this.registryAccess = registryAccess;
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}
}
