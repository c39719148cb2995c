// Stand-in for Minecraft's SynchedEntityData (host), written from qmodeling's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Entity values that the server sends to clients. Each holder class numbers its values after
 * those of its superclasses. Changed values are marked dirty until they are packed.
 */
public class SynchedEntityData {
	private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
	private final SyncedDataHolder entity;
	private final DataItem<?>[] items;

	private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
		this.entity = entity;
		this.items = items;
	}

	public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> holder, EntityDataSerializer<T> serializer) {
		int id;
		if (ID_POOL.containsKey(holder)) {
			id = ID_POOL.get(holder) + 1;
		} else {
			id = 0;
			for (Class<?> parent = holder.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
				if (ID_POOL.containsKey(parent)) {
					id = ID_POOL.get(parent) + 1;
					break;
				}
			}
		}
		// There is no upper bound here, unlike Minecraft, which throws once an id passes 254.
		ID_POOL.put(holder, id);
		return serializer.createAccessor(id);
	}

	@SuppressWarnings("unchecked")
	private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
		return (DataItem<T>) items[accessor.id()];
	}

	public <T> T get(EntityDataAccessor<T> accessor) {
		return item(accessor).value;
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		DataItem<T> item = item(accessor);
		if (!Objects.equals(item.value, value)) {
			item.value = value;
			item.dirty = true;
			entity.onSyncedDataUpdated(accessor);
		}
	}

	public boolean isDirty() {
		for (DataItem<?> item : items) {
			if (item != null && item.dirty) {
				return true;
			}
		}
		return false;
	}

	/** Writes the dirty values (or all of them) as id and value, ending with 255. */
	public void packValues(FriendlyByteBuf buffer, boolean all) {
		for (DataItem<?> item : items) {
			if (item != null && (all || item.dirty)) {
				item.dirty = false;
				buffer.writeByte(item.accessor.id());
				item.write(buffer);
			}
		}
		buffer.writeByte(255);
	}

	/** Reads values written by packValues into this (client) copy. */
	public void assignValues(FriendlyByteBuf buffer) {
		int id;
		while ((id = buffer.readByte() & 0xFF) != 255) {
			DataItem<?> item = items[id];
			item.read(buffer);
			entity.onSyncedDataUpdated(item.accessor);
		}
	}

	private static final class DataItem<T> {
		final EntityDataAccessor<T> accessor;
		T value;
		boolean dirty;

		DataItem(EntityDataAccessor<T> accessor, T value) {
			this.accessor = accessor;
			this.value = value;
		}

		void write(FriendlyByteBuf buffer) {
			accessor.serializer().write(buffer, value);
		}

		void read(FriendlyByteBuf buffer) {
			value = accessor.serializer().read(buffer);
		}
	}

	public static class Builder {
		private final SyncedDataHolder entity;
		private final Map<Integer, DataItem<?>> items = new HashMap<>();

		public Builder(SyncedDataHolder entity) {
			this.entity = entity;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			if (items.containsKey(accessor.id())) {
				throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
			}
			items.put(accessor.id(), new DataItem<>(accessor, value));
			return this;
		}

		public SynchedEntityData build() {
			// Gaps below the highest id stay null here, unlike Minecraft, whose build throws for
			// an id that was not defined.
			int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
			DataItem<?>[] array = new DataItem<?>[size];
			items.forEach((id, item) -> array[id] = item);
			return new SynchedEntityData(entity, array);
		}
	}
}
