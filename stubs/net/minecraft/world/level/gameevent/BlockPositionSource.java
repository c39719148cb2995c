// Stand-in for Minecraft's BlockPositionSource (host), written from qmodeling's calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.BlockPos;

public class BlockPositionSource implements PositionSource {
	private final BlockPos pos;

	public BlockPositionSource(BlockPos pos) {
		this.pos = pos;
	}
}
