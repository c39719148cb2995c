// Stand-in for Minecraft's StreamDecoder (host), written from qmodeling's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
	T decode(I buffer);
}
