// Stand-in for Minecraft's DefaultedMappedRegistry (host), written from qmodeling's calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
	private final ResourceLocation defaultKey;

	public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
		super(key);
		this.defaultKey = ResourceLocation.parse(defaultKey);
	}

	@Override
	public ResourceLocation getDefaultKey() {
		return defaultKey;
	}

	@Override
	public T get(ResourceLocation id) {
		T value = id == null ? null : super.get(id);
		return value != null ? value : super.get(defaultKey);
	}

	@Override
	public Optional<T> getOptional(ResourceLocation id) {
		return Optional.ofNullable(id == null ? null : super.get(id));
	}

	@Override
	public ResourceLocation getKey(T value) {
		ResourceLocation key = super.getKey(value);
		return key != null ? key : defaultKey;
	}
}
