// Stand-in for Minecraft's OutlineBufferSource (host), written from qmodeling's calls. It records like MultiBufferSource.BufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
	private final MultiBufferSource.BufferSource outlines = new MultiBufferSource.BufferSource();
	private int color = 0xFFFFFFFF;

	public void setColor(int red, int green, int blue, int alpha) {
		color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}

	@Override
	public VertexConsumer getBuffer(RenderType renderType) {
		return outlines.getBuffer(renderType);
	}

	public void endOutlineBatch() {
		outlines.endBatch();
	}

	/**
	 * The outline batches recorded so far.
	 */
	public MultiBufferSource.BufferSource outlines() {
		return outlines;
	}

	/**
	 * The last outline colour set, as ARGB.
	 */
	public int color() {
		return color;
	}
}
