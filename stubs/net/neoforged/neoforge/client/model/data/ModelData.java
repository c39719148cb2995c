// Stand-in for NeoForge's ModelData (host), written from qmodeling's calls.
package net.neoforged.neoforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class ModelData {
	public static final ModelData EMPTY = builder().build();

	private final Map<ModelProperty<?>, Object> properties;

	private ModelData(Map<ModelProperty<?>, Object> properties) {
		this.properties = properties;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Set<ModelProperty<?>> getProperties() {
		return properties.keySet();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(ModelProperty<T> property) {
		return (T) properties.get(property);
	}

	/** The property values, as the host prints them. */
	@Override
	public String toString() {
		return properties.values().toString();
	}

	public static final class Builder {
		private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

		private Builder() {
		}

		/**
		 * The value is stored without any check, unlike NeoForge, whose builder throws when the
		 * property's predicate rejects the value.
		 */
		public <T> Builder with(ModelProperty<T> property, T value) {
			properties.put(property, value);
			return this;
		}

		public ModelData build() {
			return new ModelData(Collections.unmodifiableMap(new IdentityHashMap<>(properties)));
		}
	}
}
