// Stand-in for Minecraft's EntityDataAccessor (host), written from qmodeling's calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
