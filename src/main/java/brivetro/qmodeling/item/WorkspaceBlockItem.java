/*
 * Packs workspace block-entity data into a compressed byte array on item stacks and unpacks it
 * when the block is placed. encodeBlockEntityData builds the packed tag. On placement,
 * updateCustomBlockEntityTag asks decodeWorkspaceData to unpack it and loads the result into the
 * new block entity, falling back to the standard BlockItem handling when no packed data is found.
 * storeCloneData instead clears block-entity data and keeps only the collision mode as a
 * block-state property.
 */
package brivetro.qmodeling.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import brivetro.qmodeling.block.WorkspaceBlock;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;

public class WorkspaceBlockItem extends BlockItem {
	private static final String KEY_COMPRESSED_PICK_DATA = "QModelingCompressedPickData";
	private static final String KEY_COMPRESSED_PICK_VERSION = "QModelingCompressedPickVersion";
	private static final int PICK_DATA_VERSION = 1;

	public WorkspaceBlockItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	/**
	 * Does nothing for an empty stack or a missing workspace or registries. Otherwise it drops any
	 * block-entity data, so placement takes the standard path, and when the state has a
	 * collision-mode property it stores the workspace's current mode as a block-state component.
	 */
	public static void storeCloneData(ItemStack stack, WorkspaceBlockEntity workspace, HolderLookup.Provider registries, BlockState state) {
		if (stack.isEmpty() || workspace == null || registries == null) {
			return;
		}

		stack.remove(DataComponents.BLOCK_ENTITY_DATA);
		if (state != null && state.hasProperty(WorkspaceBlock.COLLISION_MODE)) {
			stack.set(
				DataComponents.BLOCK_STATE,
				BlockItemStateProperties.EMPTY.with(WorkspaceBlock.COLLISION_MODE, workspace.getCollisionMode())
			);
		}
	}

	/**
	 * Returns true only when packed data was decoded and loaded into the block entity at pos; a
	 * client-side level, where getServer is null, never loads it.
	 */
	@Override
	protected boolean updateCustomBlockEntityTag(
		BlockPos pos,
		Level level,
		@Nullable Player player,
		ItemStack stack,
		BlockState state
	) {
		CompoundTag decoded = decodeWorkspaceData(stack);
		if (decoded == null) {
			return super.updateCustomBlockEntityTag(pos, level, player, stack, state);
		}
		if (level.getServer() == null) {
			return false;
		}

		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity == null) {
			return false;
		}

		// Follows the standard rule for operator-only block entities: on the server the data loads
		// only for a player allowed to use game-master blocks, and not at all when no player
		// placed the block.
		if (!level.isClientSide && blockEntity.onlyOpCanSetNbt() && (player == null || !player.canUseGameMasterBlocks())) {
			return false;
		}

		try {
			blockEntity.loadCustomOnly(decoded, level.registryAccess());
			blockEntity.setChanged();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Example: a tag holding id, x, y, z and one other entry loses the four placement keys, and
	 * the remaining entry is compressed into a tag with version 1 and the byte array. If
	 * compression yields no bytes, the stripped tag is returned as it is. Null, empty or
	 * placement-only input gives an empty tag.
	 */
	public static CompoundTag encodeBlockEntityData(CompoundTag tag) {
		if (tag == null || tag.isEmpty()) {
			return new CompoundTag();
		}

		CompoundTag raw = tag.copy();
		raw.remove("id");
		raw.remove("x");
		raw.remove("y");
		raw.remove("z");
		if (raw.isEmpty()) {
			return new CompoundTag();
		}

		byte[] compressed = compress(raw);
		if (compressed.length == 0) {
			return raw;
		}

		CompoundTag encoded = new CompoundTag();
		encoded.putInt(KEY_COMPRESSED_PICK_VERSION, PICK_DATA_VERSION);
		encoded.putByteArray(KEY_COMPRESSED_PICK_DATA, compressed);
		return encoded;
	}

	/**
	 * Null means there is no packed byte array, which sends placement to the inherited handling;
	 * an uncompressed tag returned by encodeBlockEntityData takes that path too.
	 */
	@Nullable
	private static CompoundTag decodeWorkspaceData(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return null;
		}

		CompoundTag encoded = data.copyTag();
		if (!encoded.contains(KEY_COMPRESSED_PICK_DATA, Tag.TAG_BYTE_ARRAY)) {
			return null;
		}

		return decompress(encoded.getByteArray(KEY_COMPRESSED_PICK_DATA));
	}

	private static byte[] compress(CompoundTag tag) {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			NbtIo.writeCompressed(tag, output);
			return output.toByteArray();
		} catch (IOException ignored) {
			return new byte[0];
		}
	}

	/**
	 * Null or empty input, unreadable bytes, or data over the default NBT read quota all give
	 * null.
	 */
	@Nullable
	private static CompoundTag decompress(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
			return NbtIo.readCompressed(input, NbtAccounter.defaultQuota());
		} catch (IOException | NbtAccounterException ignored) {
			return null;
		}
	}
}
