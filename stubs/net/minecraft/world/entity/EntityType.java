// Stand-in for Minecraft's EntityType (host), written from qmodeling's calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	/** Players are made by the host, not by this type's factory. */
	public static final EntityType<Entity> PLAYER = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("player"),
		new EntityType<>((type, level) -> null, MobCategory.MISC, 0.6F, 1.8F, 32, 2));

	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final float width;
	private final float height;
	private final int clientTrackingRange;
	private final int updateInterval;

	public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, int updateInterval) {
		this.factory = factory;
		this.category = category;
		this.width = width;
		this.height = height;
		this.clientTrackingRange = clientTrackingRange;
		this.updateInterval = updateInterval;
	}

	public T create(Level level) {
		// This stub calls the factory directly, while Minecraft's version gives null when the
		// type's required features are not enabled in the level.
		return factory.create(this, level);
	}

	public MobCategory getCategory() {
		return category;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public int clientTrackingRange() {
		return clientTrackingRange;
	}

	public int updateInterval() {
		return updateInterval;
	}

	@Override
	public String toString() {
		return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private float width = 0.6F;
		private float height = 1.8F;
		private int clientTrackingRange = 5;
		private int updateInterval = 3;

		private Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
		}

		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		public Builder<T> sized(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder<T> clientTrackingRange(int range) {
			this.clientTrackingRange = range;
			return this;
		}

		public Builder<T> updateInterval(int interval) {
			this.updateInterval = interval;
			return this;
		}

		/** The id is for the data fixer, which the stand-in does not have. */
		public EntityType<T> build(String id) {
			return new EntityType<>(factory, category, width, height, clientTrackingRange, updateInterval);
		}
	}
}
