// Stand-in for Minecraft's StateHolder (host), written from qmodeling's calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * One combination of property values. All combinations are made up front by StateDefinition, so
 * setValue answers the shared instance and states compare by identity.
 */
public abstract class StateHolder<O, S> {
	protected final O owner;
	private final Map<Property<?>, Comparable<?>> values;
	private Map<Map<Property<?>, Comparable<?>>, S> table;

	protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = values;
	}

	void setTable(Map<Map<Property<?>, Comparable<?>>, S> table) {
		this.table = table;
	}

	public Map<Property<?>, Comparable<?>> getValues() {
		return values;
	}

	public Collection<Property<?>> getProperties() {
		return values.keySet();
	}

	public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
		return values.containsKey(property);
	}

	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
		}
		return property.getValueClass().cast(value);
	}

	public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
		Comparable<?> current = values.get(property);
		if (current == null) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
		}
		if (!property.getPossibleValues().contains(value)) {
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
		}
		// Unlike vanilla, which returns this for an unchanged value, the stub always looks up the
		// copied value map in the shared table; table stays null until setTable runs, so an
		// earlier call throws NullPointerException.
		java.util.LinkedHashMap<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
		next.put(property, value);
		return table.get(next);
	}

	/** The next value in the property's list, wrapping round. */
	public <T extends Comparable<T>> S cycle(Property<T> property) {
		java.util.List<T> possible = property.getPossibleValues();
		int index = possible.indexOf(getValue(property));
		return setValue(property, possible.get((index + 1) % possible.size()));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public String toString() {
		String text = owner.toString();
		if (values.isEmpty()) {
			return text;
		}
		return text + values.entrySet().stream()
			.map(entry -> entry.getKey().getName() + "=" + ((Property) entry.getKey()).getName((Comparable) entry.getValue()))
			.collect(Collectors.joining(",", "[", "]"));
	}
}
