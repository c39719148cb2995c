/*
 * Carries a requested seat-offset change from the client to the server. The client builds it from
 * a workspace position and an x, y, z delta, and the codec writes the position followed by the
 * three doubles. On the server, handle applies the delta only after checking that the sender may
 * adjust seats, is riding the seat for that position, and that a workspace block entity is there.
 */
package brivetro.qmodeling.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.entity.WorkspaceSeatEntity;
import brivetro.qmodeling.server.WorkspaceAccessController;

public class WorkspaceSeatAdjustPacket implements CustomPacketPayload {
	public static final Type<WorkspaceSeatAdjustPacket> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("qmodeling", "workspace_seat_adjust"));

	public static final StreamCodec<RegistryFriendlyByteBuf, WorkspaceSeatAdjustPacket> STREAM_CODEC =
		StreamCodec.ofMember(WorkspaceSeatAdjustPacket::encode, WorkspaceSeatAdjustPacket::decode);

	private final BlockPos workspacePos;
	private final double deltaX;
	private final double deltaY;
	private final double deltaZ;

	public WorkspaceSeatAdjustPacket(BlockPos workspacePos, double deltaX, double deltaY, double deltaZ) {
		this.workspacePos = workspacePos;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.deltaZ = deltaZ;
	}

	@Override
	public Type<WorkspaceSeatAdjustPacket> type() {
		return TYPE;
	}

	/**
	 * Reads the fields in the same order encode writes them: the position, then x, y, z.
	 */
	public static WorkspaceSeatAdjustPacket decode(FriendlyByteBuf buffer) {
		return new WorkspaceSeatAdjustPacket(buffer.readBlockPos(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	public static void encode(WorkspaceSeatAdjustPacket packet, FriendlyByteBuf buffer) {
		buffer.writeBlockPos(packet.workspacePos);
		buffer.writeDouble(packet.deltaX);
		buffer.writeDouble(packet.deltaY);
		buffer.writeDouble(packet.deltaZ);
	}

	/**
	 * Each failed check returns silently. Example: a player seated at workspace (10, 64, -3) who
	 * sends a delta of (0, 0.125, 0) for that position has the stored seat offset raised by 0.125,
	 * and the seat is then repositioned; the same packet naming any other position is dropped.
	 */
	public static void handle(WorkspaceSeatAdjustPacket packet, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer sender)) {
			return;
		}
		if (!WorkspaceAccessController.canAdjustSeatPosition(sender)) {
			return;
		}

		if (!(sender.getVehicle() instanceof WorkspaceSeatEntity seat) || !seat.matchesWorkspace(packet.workspacePos)) {
			return;
		}
		BlockEntity blockEntity = sender.level().getBlockEntity(packet.workspacePos);
		if (!(blockEntity instanceof WorkspaceBlockEntity workspace)) {
			return;
		}

		workspace.adjustSeatOffset(new Vec3(packet.deltaX, packet.deltaY, packet.deltaZ));
		seat.refreshPositionFromWorkspace();
	}
}
