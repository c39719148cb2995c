package brivetro.qmodeling.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.entity.WorkspaceSeatEntity;

/**
 * Workspace block the player can sit on. A right-click opens the editor when the player holds
 * the workspace key in either hand, and otherwise seats the player.
 */
public class WorkspaceSeatBlock extends WorkspaceBlock {
    public static final MapCodec<WorkspaceSeatBlock> CODEC = simpleCodec(ignored -> new WorkspaceSeatBlock());

    public WorkspaceSeatBlock() {
        super();
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * The client reports success; the server seats the player, and passes when the seat is taken.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (hasWorkspaceKey(player)) {
            return tryOpenEditor(state, level, pos, player);
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace
                && WorkspaceSeatEntity.mount(serverPlayer, workspace)) {
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
