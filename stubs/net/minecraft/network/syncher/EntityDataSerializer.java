// Stand-in for Minecraft's EntityDataSerializer (host), written from qmodeling's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
	void write(FriendlyByteBuf buffer, T value);

	T read(FriendlyByteBuf buffer);

	default EntityDataAccessor<T> createAccessor(int id) {
		return new EntityDataAccessor<>(id, this);
	}
}
