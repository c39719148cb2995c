// Stand-in for Minecraft's BlockItem (host), written from qmodeling's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Item.Properties properties) {
		super(properties);
		this.block = block;
		// This stub maps the block to this item as the item is built, while in Minecraft, Items
		// does this at registration through registerBlocks.
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public String getDescriptionId() {
		return block.getDescriptionId();
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		return place(new BlockPlaceContext(context));
	}

	/**
	 * Sets the placement state, applies the stack's block state properties and block entity data,
	 * and uses up one item unless the player is in creative mode.
	 */
	public InteractionResult place(BlockPlaceContext context) {
		if (!context.canPlace()) {
			return InteractionResult.FAIL;
		}
		BlockState placement = block.getStateForPlacement(context);
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		if (placement == null || !level.setBlock(pos, placement, 11)) {
			return InteractionResult.FAIL;
		}
		ItemStack stack = context.getItemInHand();
		Player player = context.getPlayer();
		BlockState placed = level.getBlockState(pos);
		if (placed.is(placement.getBlock())) {
			placed = updateBlockStateFromTag(pos, level, stack, placed);
			updateCustomBlockEntityTag(pos, level, player, stack, placed);
		}
		// Unlike Minecraft's BlockItem, this stub never calls the block's setPlacedBy, plays no
		// place sound and sends no game event after placing.
		if (player == null || !player.isCreative()) {
			stack.shrink(1);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	private static BlockState updateBlockStateFromTag(BlockPos pos, Level level, ItemStack stack, BlockState state) {
		BlockItemStateProperties properties = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
		if (properties.isEmpty()) {
			return state;
		}
		BlockState applied = properties.apply(state);
		if (applied != state) {
			level.setBlock(pos, applied, 2);
		}
		return applied;
	}

	protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
		return updateCustomBlockEntityTag(level, player, pos, stack);
	}

	/** Loads the stack's block entity data into the placed block entity; op-only ones need a game master. */
	public static boolean updateCustomBlockEntityTag(Level level, Player player, BlockPos pos, ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
		if (data.isEmpty()) {
			return false;
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity == null) {
			return false;
		}
		if (!level.isClientSide && blockEntity.onlyOpCanSetNbt() && (player == null || !player.canUseGameMasterBlocks())) {
			return false;
		}
		blockEntity.loadCustomOnly(data.copyTag(), level.registryAccess());
		blockEntity.setChanged();
		return true;
	}
}
