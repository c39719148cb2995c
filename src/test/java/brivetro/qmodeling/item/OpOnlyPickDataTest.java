/*
 * Builds a workspace at 2 1 2 with one part from the off-hand stone, then picks it in creative so
 * the main hand holds an item with its data. It applies that item to a second workspace entity at
 * 6 1 2, whose onlyOpCanSetNbt returns true. The call fails for the added player Guest and leaves
 * no parts, then succeeds for the host's own player and copies the one part.
 */
package brivetro.qmodeling.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;

/** Issue 6: picked workspace data is not applied to an op-only block entity for a non-operator. */
class OpOnlyPickDataTest {
	@Test
	void anOpOnlyWorkspaceTakesPickedDataFromAGameMasterOnly() {
		Host host = Host.fresh();
		Console.run("give qmodeling:workspace");
		Console.run("place 2 1 2");
		Console.run("give qmodeling:workspace_key");
		Console.run("use 2 1 2");
		Console.run("give minecraft:stone off");
		Console.run("packet 2 1 2 {Action:\"add_offhand\"}");
		Console.run("packet 2 1 2 {Action:\"finish\"}");
		Console.run("gamemode creative");
		Console.run("pick 2 1 2");
		ItemStack picked = host.player.getMainHandItem();

		BlockPos pos = new BlockPos(6, 1, 2);
		// The block state is copied from the built workspace so the new entity sits on a matching
		// block.
		BlockState state = host.serverLevel.getBlockState(new BlockPos(2, 1, 2));
		host.serverLevel.setBlockAndUpdate(pos, state);
		WorkspaceBlockEntity opOnly = new WorkspaceBlockEntity(pos, state) {
			@Override
			public boolean onlyOpCanSetNbt() {
				return true;
			}
		};
		host.serverLevel.setBlockEntity(opOnly);
		WorkspaceBlockItem item = (WorkspaceBlockItem) picked.getItem();
		ServerPlayer guest = host.addPlayer("Guest");
		assertFalse(item.updateCustomBlockEntityTag(pos, host.serverLevel, guest, picked, state));
		assertEquals(0, opOnly.getPartsView().size());
		assertTrue(item.updateCustomBlockEntityTag(pos, host.serverLevel, host.player, picked, state));
		assertEquals(1, opOnly.getPartsView().size());
	}
}
