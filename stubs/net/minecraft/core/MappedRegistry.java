// Stand-in for Minecraft's MappedRegistry (host), written from qmodeling's calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries in registration order. Once frozen, registering throws. */
public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
	private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
	private boolean frozen;

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public void register(ResourceLocation id, T value) {
		if (frozen) {
			throw new IllegalStateException("Registry is already frozen (trying to add key " + id + ")");
		}
		// Only a repeated id is rejected; a value registered again under a second id is accepted
		// and its id is overwritten, whereas Minecraft also rejects a value already present.
		if (byId.containsKey(id)) {
			throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
		}
		byId.put(id, value);
		byValue.put(value, id);
	}

	public void freeze() {
		frozen = true;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	@Override
	public T get(ResourceLocation id) {
		return byId.get(id);
	}

	@Override
	public ResourceLocation getKey(T value) {
		return byValue.get(value);
	}

	@Override
	public boolean containsKey(ResourceLocation id) {
		return byId.containsKey(id);
	}

	@Override
	public Set<ResourceLocation> keySet() {
		return byId.keySet();
	}

	@Override
	public Iterator<T> iterator() {
		return byId.values().iterator();
	}

	@Override
	public String toString() {
		return "Registry[" + key.location() + " (" + byId.size() + ")]";
	}
}
