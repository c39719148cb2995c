// Stand-in for Minecraft's MultiBufferSource (host), written from qmodeling's calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType renderType);

	/**
	 * Draws nothing: it records each batch, the render type and the vertices written to it until
	 * the batch ends. The batches share one buffer, so asking for another render type ends the
	 * batch being built.
	 */
	class BufferSource implements MultiBufferSource {
		private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
		private final List<Map.Entry<RenderType, BufferBuilder>> batches = new ArrayList<>();

		@Override
		public VertexConsumer getBuffer(RenderType renderType) {
			if (!building.containsKey(renderType)) {
				endBatch();
			}
			return building.computeIfAbsent(renderType, type -> {
				BufferBuilder builder = new BufferBuilder();
				batches.add(Map.entry(type, builder));
				return builder;
			});
		}

		public void endBatch() {
			for (RenderType renderType : List.copyOf(building.keySet())) {
				endBatch(renderType);
			}
		}

		public void endBatch(RenderType renderType) {
			BufferBuilder builder = building.remove(renderType);
			if (builder != null) {
				builder.end();
			}
		}

		/**
		 * Every batch begun since the list was last cleared, in order.
		 */
		public List<Map.Entry<RenderType, BufferBuilder>> batches() {
			return batches;
		}
	}
}
