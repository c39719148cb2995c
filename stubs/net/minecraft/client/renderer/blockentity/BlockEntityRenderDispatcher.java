// Stand-in for Minecraft's BlockEntityRenderDispatcher (host), written from qmodeling's calls.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
	private final BlockRenderDispatcher blockRenderDispatcher;
	private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

	public BlockEntityRenderDispatcher(BlockRenderDispatcher blockRenderDispatcher) {
		this.blockRenderDispatcher = blockRenderDispatcher;
	}

	/**
	 * Creates the renderers from the registered providers, as a resource reload does.
	 */
	public void onResourceManagerReload() {
		renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(blockRenderDispatcher));
	}

	@SuppressWarnings("unchecked")
	public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
		return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
	}

	/**
	 * Renders with the light at the block entity's position; false when no renderer is registered.
	 */
	public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
		BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
		if (renderer == null) {
			return false;
		}
		int packedLight = blockEntity.getLevel() == null ? 0xF000F0 : LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
		renderer.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
		return true;
	}
}
