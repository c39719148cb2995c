/*
 * Provides a rideable, non-pickable, physics-free entity that holds one player at a workspace seat
 * block's seat position. The workspace position is synced to clients and saved to NBT. Each tick
 * on both sides the entity snaps to the workspace's seat position. On the server it is discarded
 * when its workspace block is gone or after it has stayed empty for more than 20 ticks. Static
 * helpers find or spawn the seat for a position, mount a player, or discard every seat tied to a
 * position.
 */
package brivetro.qmodeling.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.registry.ModBlocks;
import brivetro.qmodeling.registry.ModEntities;

public class WorkspaceSeatEntity extends Entity {
    /**
     * Synced so clients resolve the same workspace and compute the position locally.
     */
    private static final EntityDataAccessor<BlockPos> DATA_WORKSPACE_POS =
            SynchedEntityData.defineId(WorkspaceSeatEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final String KEY_WORKSPACE_POS = "WorkspacePos";

    private int idleTicks;

    public WorkspaceSeatEntity(EntityType<? extends WorkspaceSeatEntity> type, Level level) {
        super(type, level);
        // blocksBuilding false keeps the entity from stopping block placement in its space.
        this.noPhysics = true;
        this.blocksBuilding = false;
    }

    public WorkspaceSeatEntity(Level level, BlockPos workspacePos) {
        this(ModEntities.WORKSPACE_SEAT.get(), level);
        setWorkspacePos(workspacePos);
        refreshPositionFromWorkspace();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // BlockPos.ZERO until a real workspace position is set or loaded.
        builder.define(DATA_WORKSPACE_POS, BlockPos.ZERO);
    }

    public BlockPos getWorkspacePos() {
        return this.entityData.get(DATA_WORKSPACE_POS);
    }

    public void setWorkspacePos(BlockPos workspacePos) {
        // Stores an immutable copy so a caller's mutable position changing later cannot alter the
        // synced value.
        this.entityData.set(DATA_WORKSPACE_POS, workspacePos.immutable());
    }

    public boolean matchesWorkspace(BlockPos pos) {
        return getWorkspacePos().equals(pos);
    }

    @Override
    public void tick() {
        super.tick();
        // Re-forced every tick so the entity never keeps velocity or collision.
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);
        refreshPositionFromWorkspace();

        // Clients only follow the position; lifetime decisions are made on the server.
        if (this.level().isClientSide) {
            return;
        }

        // getWorkspace is also null while the chunk is unloaded, so the seat is discarded in that
        // case too.
        if (getWorkspace() == null) {
            discard();
            return;
        }

        // Remove the seat after it has stayed empty for a while.
        if (this.getPassengers().isEmpty()) {
            // Pre-increment discards on the 21st consecutive empty tick; the counter is not saved,
            // so it restarts at 0 after reload.
            if (++this.idleTicks > 20) {
                discard();
            }
            return;
        }
        this.idleTicks = 0;
    }

    public void refreshPositionFromWorkspace() {
        WorkspaceBlockEntity workspace = getWorkspace();
        if (workspace == null) {
            return;
        }

        Vec3 seatPos = workspace.getSeatWorldPosition();
        this.setPos(seatPos.x, seatPos.y, seatPos.z);
    }

    /**
     * Null when there is no level, the chunk is unloaded, the block is not the workspace seat
     * block, or the block entity is not a workspace.
     */
    private WorkspaceBlockEntity getWorkspace() {
        if (this.level() == null) {
            return null;
        }
        BlockPos pos = getWorkspacePos();
        if (!this.level().isLoaded(pos)) {
            return null;
        }
        BlockState state = this.level().getBlockState(pos);
        if (!state.is(ModBlocks.WORKSPACE_SEAT.get())) {
            return null;
        }
        BlockEntity blockEntity = this.level().getBlockEntity(pos);
        return blockEntity instanceof WorkspaceBlockEntity workspace ? workspace : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // asLong packs the position into a single long that BlockPos.of unpacks on load.
        tag.putLong(KEY_WORKSPACE_POS, getWorkspacePos().asLong());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without the key the position stays ZERO, and the seat is discarded on its next server
        // tick unless a workspace seat block sits there.
        if (tag.contains(KEY_WORKSPACE_POS)) {
            setWorkspacePos(BlockPos.of(tag.getLong(KEY_WORKSPACE_POS)));
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only players, and only one at a time.
        return passenger instanceof Player && this.getPassengers().isEmpty();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // The rider sits 0.15 below the seat entity at the same X and Z.
        double riderY = this.getY() - 0.15D;
        moveFunction.accept(passenger, this.getX(), riderY, this.getZ());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    // The seat ignores its own and rider-driven movement; other movement still applies.
    @Override
    public void move(MoverType moverType, Vec3 movement) {
        if (moverType == MoverType.SELF || moverType == MoverType.PLAYER) {
            return;
        }
        super.move(moverType, movement);
    }

    public static boolean mount(ServerPlayer player, WorkspaceBlockEntity workspace) {
        // Returns false for null input, on the client where no seat is created, or when another
        // entity already occupies the seat.
        if (player == null || workspace == null) {
            return false;
        }

        WorkspaceSeatEntity seat = findOrCreate(player.level(), workspace.getBlockPos());
        if (seat == null) {
            return false;
        }

        // The same player riding again is allowed through.
        if (!seat.getPassengers().isEmpty() && !seat.getPassengers().contains(player)) {
            return false;
        }

        seat.refreshPositionFromWorkspace();
        // Non-forced riding, so canAddPassenger and the normal riding checks still apply.
        return player.startRiding(seat, false);
    }

    public static WorkspaceSeatEntity findOrCreate(Level level, BlockPos workspacePos) {
        // Searches one block around the position but accepts only seats tied to that exact
        // position; the first match is reused and any duplicates are left alone.
        List<WorkspaceSeatEntity> seats = level.getEntitiesOfClass(
                WorkspaceSeatEntity.class,
                new AABB(workspacePos).inflate(1.0D),
                entity -> entity.matchesWorkspace(workspacePos)
        );
        if (!seats.isEmpty()) {
            WorkspaceSeatEntity existing = seats.get(0);
            existing.refreshPositionFromWorkspace();
            return existing;
        }

        // Clients never spawn seats, so callers on the client get null when none exists.
        if (level.isClientSide) {
            return null;
        }

        WorkspaceSeatEntity created = new WorkspaceSeatEntity(level, workspacePos);
        // Positioned before being added to the level.
        created.refreshPositionFromWorkspace();
        level.addFreshEntity(created);
        return created;
    }

    public static void discardAll(Level level, BlockPos workspacePos) {
        // Same query as findOrCreate, but every matching seat is removed.
        List<WorkspaceSeatEntity> seats = level.getEntitiesOfClass(
                WorkspaceSeatEntity.class,
                new AABB(workspacePos).inflate(1.0D),
                entity -> entity.matchesWorkspace(workspacePos)
        );
        for (WorkspaceSeatEntity seat : seats) {
            seat.discard();
        }
    }
}
