// Stand-in for Minecraft's ServerPlayerGameMode (host), written from qmodeling's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The player's game mode, and how its clicks on blocks play out on the server. */
public class ServerPlayerGameMode {
	private final ServerPlayer player;
	private GameType gameModeForPlayer = GameType.SURVIVAL;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	public GameType getGameModeForPlayer() {
		return gameModeForPlayer;
	}

	public boolean changeGameModeForPlayer(GameType gameType) {
		if (gameType == gameModeForPlayer) {
			return false;
		}
		gameModeForPlayer = gameType;
		return true;
	}

	public boolean isCreative() {
		return gameModeForPlayer == GameType.CREATIVE;
	}

	/**
	 * The block's item use first; if it passes to the default and this is the main hand, the block's
	 * use without item; then the item's own use on the block. Spectators only look.
	 */
	public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
		if (gameModeForPlayer == GameType.SPECTATOR) {
			return InteractionResult.PASS;
		}
		BlockState state = level.getBlockState(hitResult.getBlockPos());
		boolean skipBlock = user.isSecondaryUseActive() && (!user.getMainHandItem().isEmpty() || !user.getOffhandItem().isEmpty());
		if (!skipBlock) {
			ItemInteractionResult itemResult = state.useItemOn(stack, level, user, hand, hitResult);
			if (itemResult.consumesAction()) {
				return itemResult.result();
			}
			if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
				InteractionResult blockResult = state.useWithoutItem(level, user, hitResult);
				if (blockResult.consumesAction()) {
					return blockResult;
				}
			}
		}
		if (stack.isEmpty()) {
			return InteractionResult.PASS;
		}
		return stack.useOn(new UseOnContext(user, hand, hitResult));
	}

	public boolean destroyBlock(BlockPos pos) {
		if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) {
			return false;
		}
		BlockState state = player.level().getBlockState(pos);
		return !state.isAir() && player.level().removeBlock(pos, false);
	}
}
