// Stand-in for Minecraft's HolderLookup (host), written from qmodeling's calls.
package net.minecraft.core;

public interface HolderLookup<T> {
	/** Handed to save and load; the stand-in's registries are all built in, so it carries nothing. */
	interface Provider {
	}
}
