// Stand-in for Minecraft's StateDefinition (host), written from qmodeling's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of the owner's property values, built once. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
	private final O owner;
	/**
	 * Properties keep the order they were added in; Minecraft sorts them by name, so getProperties
	 * and state text can list them in another order.
	 */
	private final Map<String, Property<?>> propertiesByName;
	private final List<S> states;

	private StateDefinition(O owner, Map<String, Property<?>> propertiesByName, Factory<O, S> factory) {
		this.owner = owner;
		this.propertiesByName = propertiesByName;
		List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
		combinations.add(new LinkedHashMap<>());
		for (Property<?> property : propertiesByName.values()) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> combination : combinations) {
				for (Comparable<?> value : property.getPossibleValues()) {
					Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
					extended.put(property, value);
					next.add(extended);
				}
			}
			combinations = next;
		}
		Map<Map<Property<?>, Comparable<?>>, S> table = new LinkedHashMap<>();
		for (Map<Property<?>, Comparable<?>> combination : combinations) {
			table.put(combination, factory.create(owner, combination));
		}
		for (S state : table.values()) {
			state.setTable(table);
		}
		this.states = List.copyOf(table.values());
	}

	public O getOwner() {
		return owner;
	}

	public S any() {
		return states.get(0);
	}

	public List<S> getPossibleStates() {
		return states;
	}

	public Collection<Property<?>> getProperties() {
		return propertiesByName.values();
	}

	public Property<?> getProperty(String name) {
		return propertiesByName.get(name);
	}

	public interface Factory<O, S> {
		S create(O owner, Map<Property<?>, Comparable<?>> values);
	}

	public static class Builder<O, S extends StateHolder<O, S>> {
		private final O owner;
		private final Map<String, Property<?>> properties = new LinkedHashMap<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> add(Property<?>... added) {
			for (Property<?> property : added) {
				// Only a repeated name is refused; Minecraft also rejects malformed names and
				// properties with fewer than two values.
				if (properties.containsKey(property.getName())) {
					throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
				}
				properties.put(property.getName(), property);
			}
			return this;
		}

		public StateDefinition<O, S> create(Factory<O, S> factory) {
			return new StateDefinition<>(owner, properties, factory);
		}
	}
}
