// Stand-in for Minecraft's BlockEntity (host), written from qmodeling's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Data bound to a block position. Saves as {id, x, y, z, ...saveAdditional}; the NeoForge hooks
 * (onLoad, onDataPacket, handleUpdateTag, requestModelDataUpdate) are declared here too.
 */
public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	protected Level level;
	private BlockState blockState;
	protected boolean remove;
	private int modelDataVersion;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = blockState;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean hasLevel() {
		return level != null;
	}

	public BlockPos getBlockPos() {
		return worldPosition;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	public void setBlockState(BlockState blockState) {
		this.blockState = blockState;
	}

	public boolean isRemoved() {
		return remove;
	}

	public void setRemoved() {
		remove = true;
	}

	public void clearRemoved() {
		remove = false;
	}

	/** The stand-in keeps no chunk dirty flags: saving always writes the current data. */
	public void setChanged() {
	}

	public boolean onlyOpCanSetNbt() {
		return false;
	}

	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
	}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
	}

	public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
		loadAdditional(tag, registries);
	}

	public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
		loadAdditional(tag, registries);
	}

	public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		saveAdditional(tag, registries);
		return tag;
	}

	public final CompoundTag saveWithId(HolderLookup.Provider registries) {
		CompoundTag tag = saveWithoutMetadata(registries);
		ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
		if (id == null) {
			throw new IllegalStateException(getClass() + " is missing a mapping! This is a bug!");
		}
		tag.putString("id", id.toString());
		return tag;
	}

	public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
		CompoundTag tag = saveWithId(registries);
		tag.putInt("x", worldPosition.getX());
		tag.putInt("y", worldPosition.getY());
		tag.putInt("z", worldPosition.getZ());
		return tag;
	}

	/** Makes the block entity that a full save names by its id, loaded with that save; null for an unknown id. */
	public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
		BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
		if (type == null) {
			return null;
		}
		BlockEntity blockEntity = type.create(pos, state);
		blockEntity.loadWithComponents(tag, registries);
		return blockEntity;
	}

	/** Called with the tag a block entity gives when it is turned into item data. */
	@Deprecated
	public void removeComponentsFromTag(CompoundTag tag) {
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return null;
	}

	/** NeoForge: runs once the block entity is in its level. */
	public void onLoad() {
	}

	/** NeoForge: a client copy receives the update packet. */
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
		CompoundTag tag = packet.getTag();
		if (!tag.isEmpty()) {
			loadWithComponents(tag, registries);
		}
	}

	/** NeoForge: a client copy receives the update tag (chunk load, resync). */
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		loadWithComponents(tag, registries);
	}

	/** NeoForge: asks for the model data to be rebuilt; the stand-in counts the requests. */
	public void requestModelDataUpdate() {
		modelDataVersion++;
	}

	public int getModelDataVersion() {
		return modelDataVersion;
	}

	/** NeoForge: the data the block's model is built with. */
	public ModelData getModelData() {
		return ModelData.EMPTY;
	}
}
