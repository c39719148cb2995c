// Stand-in for Minecraft's EntityRendererProvider (host), written from qmodeling's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
	EntityRenderer<T> create(Context context);

	/**
	 * Carries only the entity render dispatcher, unlike Minecraft's, which also carries item
	 * renderer, models and font.
	 */
	class Context {
		private final EntityRenderDispatcher entityRenderDispatcher;

		public Context(EntityRenderDispatcher entityRenderDispatcher) {
			this.entityRenderDispatcher = entityRenderDispatcher;
		}

		public EntityRenderDispatcher getEntityRenderDispatcher() {
			return entityRenderDispatcher;
		}
	}
}
