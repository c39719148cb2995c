// Stand-in for the copycats mod's CopycatModelDataApi (another mod, not the host), written from qmodeling's calls.
package com.copycatsplus.copycats.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** A copycat's model data: the material block state that its block entity tag names. */
public final class CopycatModelDataApi {
	public static final ModelProperty<BlockState> MATERIAL = new ModelProperty<>();

	private CopycatModelDataApi() {
	}

	public static ModelData fromNBT(BlockState state, CompoundTag tag, BlockAndTintGetter level, BlockPos pos) {
		// Left out of the mod list, the mod's classes are not there.
		if (!ModList.get().isLoaded("copycats")) {
			throw new NoClassDefFoundError("com/copycatsplus/copycats/api/CopycatModelDataApi");
		}
		if (!tag.contains("Material", Tag.TAG_COMPOUND)) {
			return ModelData.EMPTY;
		}
		CompoundTag material = tag.getCompound("Material");
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(material.getString("Name")));
		BlockState materialState = block.defaultBlockState();
		CompoundTag properties = material.getCompound("Properties");
		for (String name : properties.getAllKeys()) {
			Property<?> property = block.getStateDefinition().getProperty(name);
			if (property != null) {
				materialState = withValue(materialState, property, properties.getString(name));
			}
		}
		return ModelData.builder().with(MATERIAL, materialState).build();
	}

	private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
		return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
	}
}
