// Stand-in for Minecraft's DataComponents (host), written from qmodeling's calls.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
		new DataComponentType<>(CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag)));
	public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data",
		new DataComponentType<>(CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag)));
	/**
	 * The name is saved as its plain string and read back as a literal, so styling and translation
	 * keys are lost, unlike Minecraft, which keeps the full component.
	 */
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
		new DataComponentType<>(name -> StringTag.valueOf(name.getString()), tag -> Component.literal(tag.getAsString())));
	public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state",
		new DataComponentType<>(BlockItemStateProperties::toTag, tag -> BlockItemStateProperties.fromTag((CompoundTag) tag)));

	private DataComponents() {
	}

	private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
	}
}
