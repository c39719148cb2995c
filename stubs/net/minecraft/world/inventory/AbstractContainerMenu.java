// Stand-in for Minecraft's AbstractContainerMenu (host), written from qmodeling's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
	private final MenuType<?> menuType;
	public final int containerId;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType() {
		if (menuType == null) {
			throw new UnsupportedOperationException("Unable to construct this menu by type");
		}
		return menuType;
	}

	public abstract boolean stillValid(Player player);

	public abstract ItemStack quickMoveStack(Player player, int index);

	/**
	 * This is empty here, while Minecraft's returns or drops the item held on the cursor.
	 */
	public void removed(Player player) {
	}
}
