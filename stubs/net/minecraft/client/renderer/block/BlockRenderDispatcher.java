// Stand-in for Minecraft's BlockRenderDispatcher (host), written from qmodeling's calls.
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
	private final BlockModelShaper blockModelShaper;
	private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

	public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
		this.blockModelShaper = blockModelShaper;
	}

	public BakedModel getBlockModel(BlockState state) {
		return blockModelShaper.getBlockModel(state);
	}

	public ModelBlockRenderer getModelRenderer() {
		return modelRenderer;
	}

	/**
	 * Without a render type the model's own types are used.
	 */
	public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay,
								  ModelData modelData, RenderType renderType) {
		// Draws every state through its model, unlike Minecraft's, which skips invisible shapes
		// and hands animated entity blocks to the item-style renderer.
		BakedModel model = getBlockModel(state);
		Iterable<RenderType> renderTypes = renderType != null ? List.of(renderType) : model.getRenderTypes(state, RandomSource.create(42L), modelData);
		for (RenderType type : renderTypes) {
			modelRenderer.renderModel(poseStack.last(), bufferSource.getBuffer(type), state, model, packedLight, packedOverlay, modelData, type);
		}
	}

	/**
	 * The blocks drawn so far, one line each (see {@link ModelBlockRenderer#recorded()}).
	 */
	public List<String> recorded() {
		return modelRenderer.recorded();
	}
}
