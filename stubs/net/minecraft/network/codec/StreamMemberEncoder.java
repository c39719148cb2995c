// Stand-in for Minecraft's StreamMemberEncoder (host), written from qmodeling's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
	void encode(T value, O buffer);
}
