// Stand-in for Minecraft's RenderBuffers (host), written from qmodeling's calls.
package net.minecraft.client.renderer;

/**
 * Holds only the main and outline sources, unlike Minecraft's, which also keeps crumbling and
 * fixed buffers.
 */
public class RenderBuffers {
	private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
	private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

	public MultiBufferSource.BufferSource bufferSource() {
		return bufferSource;
	}

	public OutlineBufferSource outlineBufferSource() {
		return outlineBufferSource;
	}
}
