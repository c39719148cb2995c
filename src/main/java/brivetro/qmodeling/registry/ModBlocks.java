/*
 * Declares the mod's eleven blocks through one deferred register: four workspace variants, each
 * with its own block class, and seven coloured outline blocks that all share
 * FlatCutoutOutlineBlock. The holders resolve only after BLOCKS has registered its entries, so
 * other registries reach them through get() inside their own suppliers.
 */
package brivetro.qmodeling.registry;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import brivetro.qmodeling.block.FlatCutoutOutlineBlock;
import brivetro.qmodeling.block.WorkspaceBlock;
import brivetro.qmodeling.block.WorkspaceDoorBlock;
import brivetro.qmodeling.block.WorkspaceHatchBlock;
import brivetro.qmodeling.block.WorkspaceSeatBlock;

public final class ModBlocks {
	/**
	 * The registry names here are reused as the item names in ModItems, one item per block.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("qmodeling");

	public static final DeferredBlock<Block> WORKSPACE = BLOCKS.register("workspace", WorkspaceBlock::new);
	public static final DeferredBlock<Block> WORKSPACE_HATCH = BLOCKS.register("workspace_hatch", WorkspaceHatchBlock::new);
	public static final DeferredBlock<Block> WORKSPACE_DOOR = BLOCKS.register("workspace_door", WorkspaceDoorBlock::new);
	public static final DeferredBlock<Block> WORKSPACE_SEAT = BLOCKS.register("workspace_seat", WorkspaceSeatBlock::new);
	/**
	 * Each outline colour is a separate block built by the same no-argument constructor, so in
	 * code the colours differ only by registry name.
	 */
	public static final DeferredBlock<Block> BLACK_OUTLINE = BLOCKS.register("black_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> BLUE_OUTLINE = BLOCKS.register("blue_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> GREEN_OUTLINE = BLOCKS.register("green_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> LIGHT_BLUE_OUTLINE = BLOCKS.register("light_blue_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> PURPLE_OUTLINE = BLOCKS.register("purple_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> RED_OUTLINE = BLOCKS.register("red_outline", FlatCutoutOutlineBlock::new);
	public static final DeferredBlock<Block> YELLOW_OUTLINE = BLOCKS.register("yellow_outline", FlatCutoutOutlineBlock::new);

	private ModBlocks() {
	}
}
