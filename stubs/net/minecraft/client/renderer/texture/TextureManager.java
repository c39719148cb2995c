// Stand-in for Minecraft's TextureManager (host), written from qmodeling's calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
	private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

	public void register(ResourceLocation location, AbstractTexture texture) {
		textures.put(location, texture);
	}

	/**
	 * Gives null for an unregistered location, unlike Minecraft's, which loads and registers it as
	 * a simple texture.
	 */
	public AbstractTexture getTexture(ResourceLocation location) {
		return textures.get(location);
	}
}
