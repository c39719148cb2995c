package brivetro.qmodeling.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;

import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;

/**
 * Workspace block with the trapdoor properties. A right-click opens the editor when the player
 * holds the workspace key in either hand, and otherwise toggles OPEN.
 */
public class WorkspaceHatchBlock extends WorkspaceBlock {
    public static final MapCodec<WorkspaceHatchBlock> CODEC = simpleCodec(ignored -> new WorkspaceHatchBlock());

    public WorkspaceHatchBlock() {
        super();
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(COLLISION_MODE, WorkspaceCollisionMode.NONE)
                .setValue(TrapDoorBlock.FACING, Direction.NORTH)
                .setValue(TrapDoorBlock.HALF, Half.BOTTOM)
                .setValue(TrapDoorBlock.OPEN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TrapDoorBlock.FACING, TrapDoorBlock.HALF, TrapDoorBlock.OPEN);
    }

    /**
     * A click on a side face takes that face as the facing and the click height as the half. A
     * click on a top or bottom face takes the facing from the player and hangs from the top when
     * placed against a ceiling.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = this.defaultBlockState();
        Direction face = context.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            double hitY = context.getClickLocation().y - context.getClickedPos().getY();
            return state.setValue(TrapDoorBlock.FACING, face)
                    .setValue(TrapDoorBlock.HALF, hitY > 0.5D ? Half.TOP : Half.BOTTOM);
        }
        return state.setValue(TrapDoorBlock.FACING, context.getHorizontalDirection().getOpposite())
                .setValue(TrapDoorBlock.HALF, face == Direction.UP ? Half.BOTTOM : Half.TOP);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (hasWorkspaceKey(player)) {
            return tryOpenEditor(state, level, pos, player);
        }
        level.setBlock(pos, state.cycle(TrapDoorBlock.OPEN), Block.UPDATE_CLIENTS);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
