/*
 * Defines a block whose collision and selection shape, explosion resistance and picked item depend
 * on its block entity, and which opens an editor menu when used with the workspace key. For
 * shapes, the collision mode is read from the block state and the remaining parameters from the
 * block entity, with fixed defaults when no entity is present. The mode then picks a builder that
 * assembles boxes in sixteenths of a block. Using the key runs an access check and, on the server,
 * starts a session before opening the menu. On the server, placement and neighbour updates make
 * the block entity recompute its redstone state.
 */
package brivetro.qmodeling.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;
import brivetro.qmodeling.item.WorkspaceBlockItem;
import brivetro.qmodeling.registry.ModBlockEntities;
import brivetro.qmodeling.registry.ModItems;
import brivetro.qmodeling.server.WorkspaceAccessController;
import brivetro.qmodeling.session.WorkspaceSessionManager;

/**
 * A block entity is attached to every position, and the shape, interaction and light overrides
 * below consult it on each call.
 */
public class WorkspaceBlock extends BaseEntityBlock {
    /**
     * The codec ignores its argument and builds a fresh block, so every decoded instance shares
     * the default settings.
     */
    public static final MapCodec<WorkspaceBlock> CODEC = simpleCodec(ignored -> new WorkspaceBlock());
    /**
     * The sloped shape is cut into this many slices, each 16 / 8 = 2 pixels deep; the height
     * formula splits the layer range at half this value.
     */
    private static final int SLOPE_SUBDIVISIONS = 8;
    /**
     * This is the only property in the state definition, so the collision mode is the one shape
     * input that lives in the block state rather than the entity.
     */
    public static final EnumProperty<WorkspaceCollisionMode> COLLISION_MODE = EnumProperty.create("collision_mode", WorkspaceCollisionMode.class);

    public WorkspaceBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(2.0F, 6.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                // The shape comes from the block entity, so it is not cached per block state.
                .dynamicShape());
        // New blocks start with no collision; the selection shape still falls back to a full cube,
        // so they remain targetable.
        this.registerDefaultState(this.stateDefinition.any().setValue(COLLISION_MODE, WorkspaceCollisionMode.NONE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COLLISION_MODE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WorkspaceBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type is this mod's workspace
        // type; the client or server tick is chosen once, from the level side.
        return createTickerHelper(
                type,
                ModBlockEntities.WORKSPACE.get(),
                level.isClientSide
                        ? (tickLevel, tickState, tickPos, tickEntity) -> WorkspaceBlockEntity.clientTick(tickLevel, tickState, tickPos, tickEntity)
                        : (tickLevel, tickState, tickPos, tickEntity) -> WorkspaceBlockEntity.serverTick(tickLevel, tickState, tickPos, tickEntity)
        );
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item, or an empty hand, falls through to the default block interaction.
        if (!stack.is(ModItems.WORKSPACE_KEY.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return toItemInteractionResult(tryOpenEditor(state, level, pos, player));
    }

    protected boolean hasWorkspaceKey(Player player) {
        // Checks the main and off hand for the workspace key.
        return player.getMainHandItem().is(ModItems.WORKSPACE_KEY.get())
                || player.getOffhandItem().is(ModItems.WORKSPACE_KEY.get());
    }

    /**
     * Returns PASS when access is refused, SUCCESS on the client, PASS on the server when no
     * workspace entity is found, and CONSUME once the menu is opened.
     */
    protected InteractionResult tryOpenEditor(BlockState state, Level level, BlockPos pos, Player player) {
        if (!WorkspaceAccessController.canOpenWorkspaceEditor(player)) {
            // The refusal message goes to the action bar, and only for a server-side player; the
            // client returns PASS silently.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("message.qmodeling.workspace_disabled"), true);
            }
            return InteractionResult.PASS;
        }

        // The client reports success without touching the entity, leaving session and menu
        // handling to the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof WorkspaceBlockEntity workspaceBlockEntity)) {
            return InteractionResult.PASS;
        }

        // The session is registered for this player and position first, then the menu opens; the
        // position is written into the menu's extra data so the receiving side can locate this
        // block.
        if (player instanceof ServerPlayer serverPlayer) {
            WorkspaceSessionManager.beginSession(serverPlayer, pos);
            serverPlayer.openMenu(workspaceBlockEntity, buffer -> buffer.writeBlockPos(pos));
        }

        return InteractionResult.CONSUME;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan paths through this block, whatever its current shape.
        return false;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision may be empty, in NONE mode, so entities can pass straight through.
        return resolveWorkspaceShape(state, level, pos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and ray-trace shapes use the same fallback so the block can always be clicked.
        return resolveWorkspaceSelectionShape(state, level, pos);
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return resolveWorkspaceSelectionShape(state, level, pos);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // The resistance is read from the entity as a double and narrowed to float; without an
        // entity the value from the block properties applies.
        if (level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace) {
            return (float) workspace.getBlockBlastResistance();
        }
        return super.getExplosionResistance(state, level, pos, explosion);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes, no light is blocked, and the shade brightness of 1.0 stops neighbouring
        // faces from being darkened, whatever the shape.
        return true;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // An empty stack is returned unchanged; otherwise the entity's settings are written into
        // the stack so a picked block copies this one.
        ItemStack stack = super.getCloneItemStack(level, pos, state);
        if (stack.isEmpty()) {
            return stack;
        }

        if (level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace) {
            WorkspaceBlockItem.storeCloneData(stack, workspace, level.registryAccess(), state);
        }

        return stack;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Redstone is refreshed on the server only, both when the block is placed and whenever a
        // neighbour changes.
        if (!level.isClientSide) {
            syncRedstoneState(level, pos);
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block changedBlock, BlockPos changedPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, changedBlock, changedPos, isMoving);
        if (!level.isClientSide) {
            syncRedstoneState(level, pos);
        }
    }

    private static VoxelShape resolveWorkspaceShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The entity may be missing or of another type; each resolver below then returns its fixed
        // default.
        WorkspaceBlockEntity workspace = level.getBlockEntity(pos) instanceof WorkspaceBlockEntity found ? found : null;
        WorkspaceCollisionMode mode = resolveCollisionMode(state, workspace);
        Half slabHalf = resolveSlabHalf(state, workspace);
        Direction stairFacing = resolveStairFacing(state, workspace);
        Half stairHalf = resolveStairHalf(state, workspace);
        Direction layerDirection = resolveLayerDirection(state, workspace);
        int layerCount = resolveLayerCount(state, workspace);
        Direction slopeFacing = resolveSlopeLayerFacing(state, workspace);
        Half slopeHalf = resolveSlopeLayerHalf(state, workspace);
        int slopeCount = resolveSlopeLayerCount(state, workspace);
        Direction copycatStepFacing = resolveCopycatStepFacing(state, workspace);
        Half copycatStepHalf = resolveCopycatStepHalf(state, workspace);

        // The switch covers every mode, so each mode maps to exactly one builder.
        return switch (mode) {
            case NONE -> Shapes.empty();
            case BLOCK -> Shapes.block();
            case SLAB -> slabShape(slabHalf);
            case STAIR -> stairShape(stairFacing, stairHalf);
            case LAYER -> layerShape(layerDirection, layerCount);
            case SLOPE_LAYER -> slopeLayerShape(slopeFacing, slopeHalf, slopeCount);
            case COPYCAT_STEP -> copycatStepShape(copycatStepFacing, copycatStepHalf);
        };
    }

    // Keeps the block selectable even when it has no collision.
    private static VoxelShape resolveWorkspaceSelectionShape(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape shape = resolveWorkspaceShape(state, level, pos);
        // An empty collision shape becomes a full cube for targeting only; movement still uses the
        // empty shape.
        return shape.isEmpty() ? Shapes.block() : shape;
    }

    private static WorkspaceCollisionMode resolveCollisionMode(BlockState state, WorkspaceBlockEntity workspace) {
        // The block state wins; the entity's own mode is used only for a state lacking the
        // property, and NONE when there is no entity either.
        if (state.hasProperty(COLLISION_MODE)) {
            return state.getValue(COLLISION_MODE);
        }
        return workspace != null ? workspace.getCollisionMode() : WorkspaceCollisionMode.NONE;
    }

    private static Direction resolveStairFacing(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getStairFacing() : Direction.NORTH;
    }

    private static Half resolveStairHalf(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getStairHalf() : Half.BOTTOM;
    }

    private static Half resolveSlabHalf(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getSlabHalf() : Half.BOTTOM;
    }

    private static Direction resolveLayerDirection(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getLayerDirection() : Direction.DOWN;
    }

    private static int resolveLayerCount(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getLayerCount() : 1;
    }

    private static Direction resolveSlopeLayerFacing(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getSlopeLayerFacing() : Direction.NORTH;
    }

    private static Half resolveSlopeLayerHalf(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getSlopeLayerHalf() : Half.BOTTOM;
    }

    private static int resolveSlopeLayerCount(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getSlopeLayerCount() : 1;
    }

    private static Direction resolveCopycatStepFacing(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getCopycatStepFacing() : Direction.NORTH;
    }

    private static Half resolveCopycatStepHalf(BlockState state, WorkspaceBlockEntity workspace) {
        return workspace != null ? workspace.getCopycatStepHalf() : Half.BOTTOM;
    }

    /**
     * Writes only the mode into the state and returns it; a null state or one without the property
     * comes back as is, and a null mode becomes NONE.
     */
    public static BlockState applyCollisionSettings(
            BlockState state,
            WorkspaceCollisionMode mode,
            Half slabHalf,
            Direction stairFacing,
            Half stairHalf,
            Direction layerDirection,
            int layerCount,
            Direction slopeFacing,
            Half slopeHalf,
            int slopeCount,
            Direction copycatStepFacing,
            Half copycatStepHalf
    ) {
        if (state == null || !state.hasProperty(COLLISION_MODE)) {
            return state;
        }
        return state.setValue(COLLISION_MODE, mode == null ? WorkspaceCollisionMode.NONE : mode);
    }

    private static VoxelShape slabShape(Half half) {
        // TOP occupies y 8 to 16, and BOTTOM or null occupies y 0 to 8.
        Half safeHalf = half == null ? Half.BOTTOM : half;
        if (safeHalf == Half.TOP) {
            return Block.box(0.0D, 8.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }
        return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D);
    }

    private static VoxelShape stairShape(Direction facing, Half half) {
        Direction safeFacing = facing == null ? Direction.NORTH : facing;
        Half safeHalf = half == null ? Half.BOTTOM : half;

        VoxelShape main = safeHalf == Half.TOP
                ? Block.box(0.0D, 8.0D, 0.0D, 16.0D, 16.0D, 16.0D)
                : Block.box(0.0D, 0.0D, 0.0D, 16.0D, 8.0D, 16.0D);

        // The step sits in the opposite half from the main slab, e.g. a bottom stair facing EAST
        // is y 0 to 8 across the block plus x 8 to 16 at y 8 to 16.
        double minY = safeHalf == Half.TOP ? 0.0D : 8.0D;
        double maxY = safeHalf == Half.TOP ? 8.0D : 16.0D;

        VoxelShape step = switch (safeFacing) {
            case SOUTH -> Block.box(0.0D, minY, 8.0D, 16.0D, maxY, 16.0D);
            case WEST -> Block.box(0.0D, minY, 0.0D, 8.0D, maxY, 16.0D);
            case EAST -> Block.box(8.0D, minY, 0.0D, 16.0D, maxY, 16.0D);
            // Vertical facings fall back to the north-side step.
            case NORTH, UP, DOWN -> Block.box(0.0D, minY, 0.0D, 16.0D, maxY, 8.0D);
        };

        return Shapes.or(main, step);
    }

    private static VoxelShape layerShape(Direction direction, int layerCount) {
        Direction safeDirection = direction == null ? Direction.DOWN : direction;
        // Thickness is clamped to 1 through 16, so a count of 0 still yields a 1-pixel layer; e.g.
        // EAST with count 3 spans x 13 to 16.
        int thickness = Mth.clamp(layerCount, 1, 16);
        return switch (safeDirection) {
            case SOUTH -> Block.box(0.0D, 0.0D, 16.0D - thickness, 16.0D, 16.0D, 16.0D);
            case WEST -> Block.box(0.0D, 0.0D, 0.0D, thickness, 16.0D, 16.0D);
            case EAST -> Block.box(16.0D - thickness, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            case UP -> Block.box(0.0D, 16.0D - thickness, 0.0D, 16.0D, 16.0D, 16.0D);
            case NORTH -> Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, thickness);
            case DOWN -> Block.box(0.0D, 0.0D, 0.0D, 16.0D, thickness, 16.0D);
        };
    }

    private static VoxelShape slopeLayerShape(Direction facing, Half half, int layers) {
        // Null or vertical facings become NORTH, and layers are clamped to 1 through 8.
        Direction safeFacing = facing == null || !facing.getAxis().isHorizontal() ? Direction.NORTH : facing;
        Half safeHalf = half == null ? Half.BOTTOM : half;
        int safeLayers = Mth.clamp(layers, 1, SLOPE_SUBDIVISIONS);
        double sliceDepth = 16.0D / SLOPE_SUBDIVISIONS;
        VoxelShape shape = Shapes.empty();

        // Slice i is laid so its height grows toward the facing side: for NORTH, i = 0 covers z 14
        // to 16 and i = 7 covers z 0 to 2, the tallest slice.
        for (int i = 0; i < SLOPE_SUBDIVISIONS; i++) {
            double height = slopeLayerHeight(i, safeLayers);
            // TOP hangs each slice from the ceiling, from 16 minus height up to 16, mirroring the
            // BOTTOM ramp.
            double minY = safeHalf == Half.TOP ? 16.0D - height : 0.0D;
            double maxY = safeHalf == Half.TOP ? 16.0D : height;
            double minX = 0.0D;
            double maxX = 16.0D;
            double minZ = 0.0D;
            double maxZ = 16.0D;

            switch (safeFacing) {
                case SOUTH -> {
                    minZ = i * sliceDepth;
                    maxZ = minZ + sliceDepth;
                }
                case WEST -> {
                    minX = 16.0D - ((i + 1) * sliceDepth);
                    maxX = minX + sliceDepth;
                }
                case EAST -> {
                    minX = i * sliceDepth;
                    maxX = minX + sliceDepth;
                }
                case NORTH, UP, DOWN -> {
                    minZ = 16.0D - ((i + 1) * sliceDepth);
                    maxZ = minZ + sliceDepth;
                }
            }

            // Slices are merged one by one starting from the empty shape, giving a stepped ramp of
            // eight boxes.
            shape = Shapes.or(shape, Block.box(minX, minY, minZ, maxX, maxY, maxZ));
        }

        return shape;
    }

    private static VoxelShape copycatStepShape(Direction facing, Half half) {
        // Only horizontal facings are kept; the result is a half-height, half-depth strip along
        // the facing side, in the chosen vertical half.
        Direction safeFacing = facing == null || !facing.getAxis().isHorizontal() ? Direction.NORTH : facing;
        Half safeHalf = half == null ? Half.BOTTOM : half;
        double minY = safeHalf == Half.TOP ? 8.0D : 0.0D;
        double maxY = safeHalf == Half.TOP ? 16.0D : 8.0D;

        return switch (safeFacing) {
            case SOUTH -> Block.box(0.0D, minY, 8.0D, 16.0D, maxY, 16.0D);
            case WEST -> Block.box(0.0D, minY, 0.0D, 8.0D, maxY, 16.0D);
            case EAST -> Block.box(8.0D, minY, 0.0D, 16.0D, maxY, 16.0D);
            case NORTH, UP, DOWN -> Block.box(0.0D, minY, 0.0D, 16.0D, maxY, 8.0D);
        };
    }

    // Up to half the layers scale the ramp height; beyond that the ramp blends toward a full block.
    private static double slopeLayerHeight(int subdivisionIndex, int layers) {
        // step is the slice's share of the run, 1/8 for the first slice and 8/8 for the last.
        double step = (subdivisionIndex + 1.0D) / SLOPE_SUBDIVISIONS;
        if (layers <= SLOPE_SUBDIVISIONS / 2) {
            // With 4 or fewer layers the ramp peak is layers/4 of a full block, e.g. layers 2
            // gives slice heights from 1 to 8 pixels.
            return step * 16.0D * layers / (SLOPE_SUBDIVISIONS / 2.0D);
        }

        // Above the midpoint the ramp is mixed with a full block, e.g. layers 6 gives normalized
        // 0.5 and a first slice of 8 + 2 × 0.5 = 9, while layers 8 makes every slice 16.
        double normalized = (layers - (SLOPE_SUBDIVISIONS / 2.0D)) / (SLOPE_SUBDIVISIONS / 2.0D);
        return 16.0D * normalized + (step * 16.0D * (1.0D - normalized));
    }

    private static void syncRedstoneState(Level level, BlockPos pos) {
        // Does nothing when the position holds no workspace entity.
        if (level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace) {
            workspace.refreshRedstoneSignalState();
        }
    }

    private static ItemInteractionResult toItemInteractionResult(InteractionResult result) {
        // PASS maps to the default block interaction; SUCCESS and CONSUME both count as consuming
        // and become CONSUME.
        if (result == InteractionResult.PASS) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return result.consumesAction() ? ItemInteractionResult.CONSUME : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
