// Stand-in for Minecraft's Inventory (host), written from qmodeling's calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** The hotbar and main slots, and the off hand. */
public class Inventory {
	public final Player player;
	public final ItemStack[] items = new ItemStack[36];
	public ItemStack offhand = ItemStack.EMPTY;
	public int selected;

	public Inventory(Player player) {
		this.player = player;
		Arrays.fill(items, ItemStack.EMPTY);
	}

	public ItemStack getSelected() {
		return items[selected];
	}

	public void setSelected(ItemStack stack) {
		items[selected] = stack;
	}
}
