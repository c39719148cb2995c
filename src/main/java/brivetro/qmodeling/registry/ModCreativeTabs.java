/*
 * Defines the mod's single creative tab, titled by a translation key and shown with the workspace
 * key as its icon.
 */
package brivetro.qmodeling.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
	public static final DeferredRegister<CreativeModeTab> TABS =
		DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "qmodeling");

	/**
	 * The icon is a supplier, so the key item is looked up only after registration rather than
	 * when this field is initialised.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register(
		"main",
		() -> CreativeModeTab.builder()
			.title(Component.translatable("itemGroup.qmodeling"))
			.icon(() -> new ItemStack(ModItems.WORKSPACE_KEY.get()))
			.displayItems((parameters, output) -> {
				// Items appear in the tab in the order accepted here: the four workspace blocks,
				// then the seven outline colours, then the key. A new item shows in the tab only
				// if it is added to this list.
				output.accept(ModItems.WORKSPACE_ITEM.get());
				output.accept(ModItems.WORKSPACE_HATCH_ITEM.get());
				output.accept(ModItems.WORKSPACE_DOOR_ITEM.get());
				output.accept(ModItems.WORKSPACE_SEAT_ITEM.get());
				output.accept(ModItems.BLACK_OUTLINE_ITEM.get());
				output.accept(ModItems.BLUE_OUTLINE_ITEM.get());
				output.accept(ModItems.GREEN_OUTLINE_ITEM.get());
				output.accept(ModItems.LIGHT_BLUE_OUTLINE_ITEM.get());
				output.accept(ModItems.PURPLE_OUTLINE_ITEM.get());
				output.accept(ModItems.RED_OUTLINE_ITEM.get());
				output.accept(ModItems.YELLOW_OUTLINE_ITEM.get());
				output.accept(ModItems.WORKSPACE_KEY.get());
			})
			.build()
	);

	private ModCreativeTabs() {
	}
}
