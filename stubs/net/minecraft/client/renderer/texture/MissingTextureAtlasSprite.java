// Stand-in for Minecraft's MissingTextureAtlasSprite (host), written from qmodeling's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
	private static final ResourceLocation LOCATION = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");

	private MissingTextureAtlasSprite() {
	}

	public static ResourceLocation getLocation() {
		return LOCATION;
	}
}
