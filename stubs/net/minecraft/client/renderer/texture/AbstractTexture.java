// Stand-in for Minecraft's AbstractTexture (host), written from qmodeling's calls. Textures hold no GPU state.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
