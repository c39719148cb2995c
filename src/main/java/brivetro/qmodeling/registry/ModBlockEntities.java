/*
 * Registers the single block-entity type shared by the workspace, hatch, door and seat blocks in
 * the qmodeling namespace.
 */
package brivetro.qmodeling.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;

public final class ModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
		DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "qmodeling");

	/**
	 * The block suppliers are read inside the lambda, so the blocks must already be registered
	 * when this type is built, and build(null) registers no data-fixer type.
	 * WorkspaceMenu.stillValid checks the same four blocks.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkspaceBlockEntity>> WORKSPACE =
		BLOCK_ENTITY_TYPES.register("workspace", () -> BlockEntityType.Builder.of(
			WorkspaceBlockEntity::new,
			ModBlocks.WORKSPACE.get(),
			ModBlocks.WORKSPACE_HATCH.get(),
			ModBlocks.WORKSPACE_DOOR.get(),
			ModBlocks.WORKSPACE_SEAT.get()
		).build(null));

	private ModBlockEntities() {
	}
}
