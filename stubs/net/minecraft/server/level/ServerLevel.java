// Stand-in for Minecraft's ServerLevel (host), written from qmodeling's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

	public ServerLevel(MinecraftServer server, RegistryAccess registryAccess) {
		super(false, registryAccess);
		this.server = server;
		server.setOverworld(this);
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	/** Queues the position; the host sends its state and block entity to the client. */
	@Override
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		changedBlocks.add(pos.immutable());
	}

	public List<BlockPos> takeChangedBlocks() {
		List<BlockPos> changed = new ArrayList<>(changedBlocks);
		changedBlocks.clear();
		return changed;
	}
}
