// Stand-in for Minecraft's BlockItemStateProperties (host), written from qmodeling's calls.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Property values by name that a placed block item applies to its state. */
public record BlockItemStateProperties(Map<String, String> properties) {
	public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

	public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
		Map<String, String> next = new LinkedHashMap<>(properties);
		next.put(property.getName(), property.getName(value));
		return new BlockItemStateProperties(Map.copyOf(next));
	}

	/** Names the state lacks, or values it cannot take, are skipped. */
	public BlockState apply(BlockState state) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
			if (property != null) {
				state = applyValue(state, property, entry.getValue());
			}
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState applyValue(BlockState state, Property<T> property, String value) {
		return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	/**
	 * toTag and fromTag are not on Minecraft's record, which is saved through its codec, and here
	 * every value is a plain string tag.
	 */
	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		properties.forEach(tag::putString);
		return tag;
	}

	public static BlockItemStateProperties fromTag(CompoundTag tag) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String key : tag.getAllKeys()) {
			values.put(key, tag.getString(key));
		}
		return new BlockItemStateProperties(Map.copyOf(values));
	}
}
