/*
 * Registers the workspace menu type so the client can rebuild a WorkspaceMenu from extra data sent
 * when the menu opens.
 */
package brivetro.qmodeling.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import brivetro.qmodeling.menu.WorkspaceMenu;

public final class ModMenuTypes {
	public static final DeferredRegister<MenuType<?>> MENU_TYPES =
		DeferredRegister.create(Registries.MENU, "qmodeling");

	/**
	 * The client reads a block position as the first value of the extra data, so code that opens
	 * this menu must write that position first.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<WorkspaceMenu>> WORKSPACE =
		MENU_TYPES.register("workspace", () -> IMenuTypeExtension.create(
			(windowId, inventory, extraData) -> new WorkspaceMenu(windowId, inventory, extraData.readBlockPos())
		));

	private ModMenuTypes() {
	}
}
