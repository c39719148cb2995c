// Stand-in for Minecraft's DynamicTexture (host), written from qmodeling's calls. The pixels stay in memory; upload sends them nowhere.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	private final NativeImage pixels;

	public DynamicTexture(NativeImage pixels) {
		this.pixels = pixels;
	}

	public NativeImage getPixels() {
		return pixels;
	}

	public void upload() {
	}
}
