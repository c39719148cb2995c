/*
 * Registers the seat entity type that players ride while seated at a workspace.
 */
package brivetro.qmodeling.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import brivetro.qmodeling.entity.WorkspaceSeatEntity;

public final class ModEntities {
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
		DeferredRegister.create(Registries.ENTITY_TYPE, "qmodeling");

	/**
	 * Has a 0.1 by 0.1 hitbox in the misc category; clients track it within 8 chunks and receive
	 * updates every tick, which keeps a ridden seat in step with offset changes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WorkspaceSeatEntity>> WORKSPACE_SEAT =
		ENTITY_TYPES.register("workspace_seat", () -> EntityType.Builder.<WorkspaceSeatEntity>of(WorkspaceSeatEntity::new, MobCategory.MISC)
			.sized(0.1F, 0.1F)
			.clientTrackingRange(8)
			.updateInterval(1)
			.build("qmodeling:workspace_seat"));

	private ModEntities() {
	}
}
