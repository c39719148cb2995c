// Stand-in for Minecraft's BlockModelShaper (host), written from qmodeling's calls.
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
	private final ModelManager modelManager;

	public BlockModelShaper(ModelManager modelManager) {
		this.modelManager = modelManager;
	}

	/**
	 * Asks the model manager on each call, unlike Minecraft's, which reads a per-state cache
	 * rebuilt after each reload.
	 */
	public BakedModel getBlockModel(BlockState state) {
		return modelManager.getModel(stateToModelLocation(state));
	}

	/**
	 * The block id with the state's properties as variant, e.g. {@code qmodeling:workspace_hatch#facing=north,half=top,open=false}.
	 */
	public static ModelResourceLocation stateToModelLocation(BlockState state) {
		String variant = state.getProperties().stream()
				.sorted(Comparator.comparing(Property::getName))
				.map(property -> property.getName() + "=" + valueName(state, property))
				.collect(Collectors.joining(","));
		return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}
}
