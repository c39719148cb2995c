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
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.BlockHitResult;

import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;

/**
 * Workspace block with the door properties, as a single block: nothing reads a door half. A
 * right-click opens the editor when the player holds the workspace key in either hand, and
 * otherwise toggles OPEN.
 */
public class WorkspaceDoorBlock extends WorkspaceBlock {
    public static final MapCodec<WorkspaceDoorBlock> CODEC = simpleCodec(ignored -> new WorkspaceDoorBlock());

    public WorkspaceDoorBlock() {
        super();
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(COLLISION_MODE, WorkspaceCollisionMode.NONE)
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.OPEN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DoorBlock.FACING, DoorBlock.HINGE, DoorBlock.OPEN);
    }

    /**
     * The door faces the way the player looks. The hinge goes on the side of the click: right of
     * the block's centre, as the player sees it, gives a right hinge.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        Direction right = facing.getClockWise();
        BlockPos pos = context.getClickedPos();
        double offset = (context.getClickLocation().x - pos.getX() - 0.5D) * right.getStepX()
                + (context.getClickLocation().z - pos.getZ() - 0.5D) * right.getStepZ();
        return this.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HINGE, offset > 0.0D ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (hasWorkspaceKey(player)) {
            return tryOpenEditor(state, level, pos, player);
        }
        level.setBlock(pos, state.cycle(DoorBlock.OPEN), Block.UPDATE_CLIENTS);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
