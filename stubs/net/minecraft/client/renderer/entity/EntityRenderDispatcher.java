// Stand-in for Minecraft's EntityRenderDispatcher (host), written from qmodeling's calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
	private final Camera camera;
	private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

	public EntityRenderDispatcher(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Creates the renderers from the registered providers, as a resource reload does.
	 */
	public void onResourceManagerReload() {
		renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this));
	}

	public Quaternionf cameraOrientation() {
		return camera.rotation();
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
		return (EntityRenderer<? super T>) renderers.get(entity.getType());
	}

	/**
	 * Renders at the given offset; false when no renderer is registered.
	 */
	public <E extends Entity> boolean render(E entity, double x, double y, double z, float partialTick, PoseStack poseStack,
											 MultiBufferSource bufferSource, int packedLight) {
		EntityRenderer<? super E> renderer = getRenderer(entity);
		if (renderer == null) {
			return false;
		}
		poseStack.pushPose();
		poseStack.translate(x, y, z);
		renderer.render(entity, entity.getYRot(), partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
		return true;
	}
}
