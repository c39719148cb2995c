// Stand-in for NeoForge's DeferredHolder (host), written from qmodeling's calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry known by name before it exists; get() answers it once registration has run. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
	private final ResourceKey<R> key;
	private T value;

	protected DeferredHolder(ResourceKey<R> key) {
		this.key = key;
	}

	void bind(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		if (value == null) {
			throw new NullPointerException("Trying to access unbound value: " + key);
		}
		return value;
	}

	public ResourceKey<R> getKey() {
		return key;
	}

	public ResourceLocation getId() {
		return key.location();
	}

	@Override
	public String toString() {
		return "DeferredHolder{" + key + "}";
	}
}
