/*
 * Container for an open workspace screen that holds only the workspace position and has no slots;
 * it stays open while that position holds a workspace block and the player remains near it.
 */
package brivetro.qmodeling.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import brivetro.qmodeling.registry.ModBlocks;
import brivetro.qmodeling.registry.ModMenuTypes;

public class WorkspaceMenu extends AbstractContainerMenu {
	private final BlockPos workspacePos;

	public WorkspaceMenu(int containerId, Inventory inventory, BlockPos workspacePos) {
		super(ModMenuTypes.WORKSPACE.get(), containerId);
		this.workspacePos = workspacePos;
	}

	public BlockPos getWorkspacePos() {
		return workspacePos;
	}

	/**
	 * Valid only while the block at the stored position is one of the four workspace blocks and
	 * the player is within 16 blocks of its centre, since 256 is 16 squared; a player 17 blocks
	 * away gives 289 and the menu closes.
	 */
	@Override
	public boolean stillValid(Player player) {
		BlockState blockState = player.level().getBlockState(workspacePos);
		if (!blockState.is(ModBlocks.WORKSPACE.get())
			&& !blockState.is(ModBlocks.WORKSPACE_HATCH.get())
			&& !blockState.is(ModBlocks.WORKSPACE_DOOR.get())
			&& !blockState.is(ModBlocks.WORKSPACE_SEAT.get())) {
			return false;
		}
		return player.distanceToSqr(workspacePos.getCenter()) <= 256.0D;
	}

	/**
	 * With no slots added, shift-clicking has nothing to move, so this always returns the empty
	 * stack.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}
}
