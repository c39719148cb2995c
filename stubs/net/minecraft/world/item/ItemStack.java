// Stand-in for Minecraft's ItemStack (host), written from qmodeling's calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

/** An item, a count and data components. Saves as {id, count, components}. */
public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack();
	private final Item item;
	private int count;
	private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

	private ItemStack() {
		this.item = null;
	}

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this.item = item.asItem();
		this.count = count;
	}

	public boolean isEmpty() {
		return this == EMPTY || item == null || item == Items.AIR || count <= 0;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public boolean is(Item other) {
		return getItem() == other;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void grow(int amount) {
		setCount(count + amount);
	}

	public void shrink(int amount) {
		grow(-amount);
	}

	public ItemStack copy() {
		if (isEmpty()) {
			return EMPTY;
		}
		ItemStack copy = new ItemStack(item, count);
		copy.components.putAll(components);
		return copy;
	}

	public InteractionResult useOn(UseOnContext context) {
		// Calls the item directly, while Minecraft's ItemStack.useOn also applies adventure-mode
		// place rules and awards the item-used statistic.
		return getItem().useOn(context);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		// Only components set on this stack are found, while in Minecraft a stack also reports its
		// item's default components.
		return (T) components.get(type);
	}

	public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
		T value = get(type);
		return value != null ? value : fallback;
	}

	public boolean has(DataComponentType<?> type) {
		return components.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<? super T> type, T value) {
		return (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(DataComponentType<? extends T> type) {
		return (T) components.remove(type);
	}

	public Component getHoverName() {
		return getItem().getName(this);
	}

	public Tag save(HolderLookup.Provider registries) {
		if (isEmpty()) {
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		CompoundTag tag = new CompoundTag();
		tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
		tag.putInt("count", count);
		if (!components.isEmpty()) {
			CompoundTag saved = new CompoundTag();
			components.forEach((type, value) -> saved.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encode(type, value)));
			tag.put("components", saved);
		}
		return tag;
	}

	@SuppressWarnings("unchecked")
	private static <T> Tag encode(DataComponentType<T> type, Object value) {
		return type.encode((T) value);
	}

	/** EMPTY for an empty tag, an unknown item, or unreadable components. */
	public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag.isEmpty()) {
			return EMPTY;
		}
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
		if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
			return EMPTY;
		}
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count", Tag.TAG_ANY_NUMERIC) ? tag.getInt("count") : 1);
		CompoundTag saved = tag.getCompound("components");
		try {
			for (String key : saved.getAllKeys()) {
				ResourceLocation typeId = ResourceLocation.tryParse(key);
				DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
				if (type == null) {
					return EMPTY;
				}
				stack.components.put(type, type.decode(saved.get(key)));
			}
		} catch (RuntimeException e) {
			return EMPTY;
		}
		return stack;
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}
