// Stand-in for Minecraft's BlockState (host), written from qmodeling's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		super(owner, values);
	}

	public Block getBlock() {
		return owner;
	}

	public boolean is(Block block) {
		return owner == block;
	}

	public boolean isAir() {
		return owner.properties.isAir;
	}

	/**
	 * Always empty in this stub; Minecraft asks the block, so waterlogged states report water.
	 */
	public FluidState getFluidState() {
		return FluidState.EMPTY;
	}

	/**
	 * A number fixed for the position, which picks model variants.
	 */
	public long getSeed(BlockPos pos) {
		// Gives other numbers than Minecraft, which mixes the coordinates with its own seed
		// function, so model variants picked here won't match the game's.
		return pos.asLong() * 0x9E3779B97F4A7C15L;
	}

	public boolean canBeReplaced() {
		return owner.properties.replaceable;
	}

	public boolean hasBlockEntity() {
		return owner instanceof EntityBlock;
	}

	public RenderShape getRenderShape() {
		return owner.getRenderShape(this);
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos) {
		return getShape(level, pos, CollisionContext.empty());
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
		return owner.getShape(this, level, pos, context);
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return getCollisionShape(level, pos, CollisionContext.empty());
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
		return owner.getCollisionShape(this, level, pos, context);
	}

	public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
		return owner.getInteractionShape(this, level, pos);
	}

	/**
	 * Decided by the two flags alone, unlike Minecraft, which checks whether the collision shape
	 * fills the whole cube, so an overridden getShape is ignored here.
	 */
	boolean isCollisionShapeFullBlock() {
		return owner.hasCollision && owner.properties.canOcclude;
	}

	public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
		return owner.getExplosionResistance(this, level, pos, explosion);
	}

	public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
		return owner.getSignal(this, level, pos, direction);
	}

	public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
		return owner.getDirectSignal(this, level, pos, direction);
	}

	public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
		return owner.useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
		return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
	}

	public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
		owner.onPlace(this, level, pos, oldState, isMoving);
	}

	public void onRemove(Level level, BlockPos pos, BlockState newState, boolean isMoving) {
		owner.onRemove(this, level, pos, newState, isMoving);
	}

	public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
		owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, isMoving);
	}
}
