// Stand-in for Minecraft's Items (host), written from qmodeling's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The items of the host's vanilla blocks, and the icons the editor's part list shows. */
public final class Items {
	/**
	 * Only these eight items are registered here, so the ids of other vanilla items are unknown
	 * and parseOptional gives EMPTY for them.
	 */
	public static final Item AIR = register("air", new Item(new Item.Properties()));
	public static final Item STONE = registerBlock(Blocks.STONE);
	public static final Item OAK_STAIRS = registerBlock(Blocks.OAK_STAIRS);
	public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
	public static final Item GLASS = registerBlock(Blocks.GLASS);
	public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
	public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
	public static final Item PAINTING = register("painting", new Item(new Item.Properties()));

	private Items() {
	}

	private static Item registerBlock(Block block) {
		return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
	}

	private static Item register(String name, Item item) {
		return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
	}
}
