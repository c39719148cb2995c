// Stand-in for Minecraft's ItemLike (host), written from qmodeling's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
	Item asItem();
}
