// Stand-in for Minecraft's DefaultedRegistry (host), written from qmodeling's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Unknown ids answer the default entry, and unknown entries the default id. */
public interface DefaultedRegistry<T> extends Registry<T> {
	ResourceLocation getDefaultKey();
}
