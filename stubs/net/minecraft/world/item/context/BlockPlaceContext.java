// Stand-in for Minecraft's BlockPlaceContext (host), written from qmodeling's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Placing goes into the clicked block when it can be replaced, else next to the clicked face. */
public class BlockPlaceContext extends UseOnContext {
	private final BlockPos relativePos;
	private final boolean replaceClicked;

	public BlockPlaceContext(UseOnContext context) {
		super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
		this.replaceClicked = getLevel().getBlockState(getHitResult().getBlockPos()).canBeReplaced();
		this.relativePos = getHitResult().getBlockPos().relative(getHitResult().getDirection());
	}

	@Override
	public BlockPos getClickedPos() {
		return replaceClicked ? super.getClickedPos() : relativePos;
	}

	public boolean replacingClickedOnBlock() {
		return replaceClicked;
	}

	public boolean canPlace() {
		return getLevel().getBlockState(getClickedPos()).canBeReplaced();
	}
}
