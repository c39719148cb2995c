// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (host), written from qmodeling's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
	private final BlockPos pos;
	private final BlockEntityType<?> type;
	private final CompoundTag tag;

	private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
		this.pos = pos;
		this.type = type;
		this.tag = tag;
	}

	/** Carries the block entity's update tag. */
	public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
		return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess()));
	}

	/** Position, type id and tag, as the packet goes over the wire. */
	public void write(FriendlyByteBuf buffer) {
		buffer.writeBlockPos(pos);
		// The type goes as its id string here, where Minecraft writes the registry's numeric id as
		// a VarInt.
		buffer.writeUtf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
		buffer.writeNbt(tag);
	}

	public static ClientboundBlockEntityDataPacket read(FriendlyByteBuf buffer) {
		BlockPos pos = buffer.readBlockPos();
		BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(buffer.readUtf()));
		CompoundTag tag = buffer.readNbt();
		return new ClientboundBlockEntityDataPacket(pos, type, tag == null ? new CompoundTag() : tag);
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public CompoundTag getTag() {
		return tag;
	}
}
