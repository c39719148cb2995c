// Stand-in for Minecraft's Property (host), written from qmodeling's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> valueClass;

	protected Property(String name, Class<T> valueClass) {
		this.name = name;
		this.valueClass = valueClass;
	}

	public String getName() {
		return name;
	}

	public Class<T> getValueClass() {
		return valueClass;
	}

	public abstract List<T> getPossibleValues();

	public abstract String getName(T value);

	public Optional<T> getValue(String valueName) {
		for (T value : getPossibleValues()) {
			if (getName(value).equals(valueName)) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{name=" + name + ", clazz=" + valueClass + ", values=" + getPossibleValues() + "}";
	}
}
