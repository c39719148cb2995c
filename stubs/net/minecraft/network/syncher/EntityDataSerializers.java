// Stand-in for Minecraft's EntityDataSerializers (host), written from qmodeling's calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Only BLOCK_POS here, while Minecraft's class holds many more serializers.
 */
public final class EntityDataSerializers {
	public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>() {
		@Override
		public void write(FriendlyByteBuf buffer, BlockPos value) {
			buffer.writeBlockPos(value);
		}

		@Override
		public BlockPos read(FriendlyByteBuf buffer) {
			return buffer.readBlockPos();
		}
	};

	private EntityDataSerializers() {
	}
}
