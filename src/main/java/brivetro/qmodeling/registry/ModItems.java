/*
 * Registers the mod's items: one block item for each block in ModBlocks under the same name, plus
 * the workspace key. The four workspace blocks use WorkspaceBlockItem so their stacks can carry
 * packed block-entity data, while the outlines use the plain BlockItem.
 */
package brivetro.qmodeling.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import brivetro.qmodeling.item.WorkspaceBlockItem;

public final class ModItems {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("qmodeling");

	/**
	 * Declared as BlockItem holders so workspace and outline entries share one type; the
	 * WorkspaceBlockItem behaviour still applies to the object created.
	 */
	public static final DeferredItem<BlockItem> WORKSPACE_ITEM =
		ITEMS.register("workspace", () -> new WorkspaceBlockItem(ModBlocks.WORKSPACE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> WORKSPACE_HATCH_ITEM =
		ITEMS.register("workspace_hatch", () -> new WorkspaceBlockItem(ModBlocks.WORKSPACE_HATCH.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> WORKSPACE_DOOR_ITEM =
		ITEMS.register("workspace_door", () -> new WorkspaceBlockItem(ModBlocks.WORKSPACE_DOOR.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> WORKSPACE_SEAT_ITEM =
		ITEMS.register("workspace_seat", () -> new WorkspaceBlockItem(ModBlocks.WORKSPACE_SEAT.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> BLACK_OUTLINE_ITEM =
		ITEMS.register("black_outline", () -> new BlockItem(ModBlocks.BLACK_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> BLUE_OUTLINE_ITEM =
		ITEMS.register("blue_outline", () -> new BlockItem(ModBlocks.BLUE_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> GREEN_OUTLINE_ITEM =
		ITEMS.register("green_outline", () -> new BlockItem(ModBlocks.GREEN_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> LIGHT_BLUE_OUTLINE_ITEM =
		ITEMS.register("light_blue_outline", () -> new BlockItem(ModBlocks.LIGHT_BLUE_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> PURPLE_OUTLINE_ITEM =
		ITEMS.register("purple_outline", () -> new BlockItem(ModBlocks.PURPLE_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> RED_OUTLINE_ITEM =
		ITEMS.register("red_outline", () -> new BlockItem(ModBlocks.RED_OUTLINE.get(), new Item.Properties()));
	public static final DeferredItem<BlockItem> YELLOW_OUTLINE_ITEM =
		ITEMS.register("yellow_outline", () -> new BlockItem(ModBlocks.YELLOW_OUTLINE.get(), new Item.Properties()));
	/**
	 * A plain item that places nothing and stacks to at most one; it is also the creative tab
	 * icon.
	 */
	public static final DeferredItem<Item> WORKSPACE_KEY =
		ITEMS.register("workspace_key", () -> new Item(new Item.Properties().stacksTo(1)));

	private ModItems() {
	}
}
