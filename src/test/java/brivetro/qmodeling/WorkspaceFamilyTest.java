/*
 * Places each block of the workspace family through Console commands and checks what a player
 * gets: a workspace block entity with no collision, hatch and door opening on use, a seat that
 * holds one rider, and an operator-only editor while workspaces are off. It also checks easing
 * names and the segment easing set by an action packet. Each test gets a fresh Host. place gives
 * the item and puts it down, and send posts a WorkspaceActionPacket and syncs the host, so the
 * next assertion reads the handled result, often from the client level.
 */
package brivetro.qmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.WorkspaceBlock;
import brivetro.qmodeling.block.entity.WorkspaceAnimationData;
import brivetro.qmodeling.block.entity.WorkspaceAnimationEasing;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;
import brivetro.qmodeling.entity.WorkspaceSeatEntity;
import brivetro.qmodeling.network.WorkspaceActionPacket;

/** Issue 3: the workspace family placed and used through the host. */
class WorkspaceFamilyTest {
	private Host host;

	@BeforeEach
	void newWorld() {
		host = Host.fresh();
	}

	private void place(String item, BlockPos pos) {
		Console.run("give qmodeling:" + item);
		Console.run("place " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
	}

	private void send(BlockPos pos, CompoundTag payload) {
		PacketDistributor.sendToServer(new WorkspaceActionPacket(pos, payload));
		// Synced after each packet; the easing test reads the client copy straight after send, so
		// the change has to be back on the client by then.
		host.sync();
	}

	@Test
	void eachFamilyBlockPlacesWithAWorkspaceWithoutCollision() {
		String[] items = {"workspace", "workspace_hatch", "workspace_door", "workspace_seat"};
		for (int i = 0; i < items.length; i++) {
			// Blocks two apart along x, at 0, 2, 4 and 6, so no two placements touch.
			BlockPos pos = new BlockPos(2 * i, 1, 3);
			place(items[i], pos);
			WorkspaceBlockEntity workspace = assertInstanceOf(WorkspaceBlockEntity.class, host.serverLevel.getBlockEntity(pos), items[i]);
			assertEquals(WorkspaceCollisionMode.NONE, workspace.getCollisionMode());
			// Collision is checked both on the block entity and on the COLLISION_MODE block state
			// property.
			assertEquals(WorkspaceCollisionMode.NONE, host.serverLevel.getBlockState(pos).getValue(WorkspaceBlock.COLLISION_MODE));
			// The client level must have the block entity too, so the placement reached the
			// client.
			assertInstanceOf(WorkspaceBlockEntity.class, host.clientLevel.getBlockEntity(pos), items[i] + " on the client");
		}
	}

	@Test
	void hatchAndDoorToggleOpenWithoutTheKey() {
		for (String item : new String[] {"workspace_hatch", "workspace_door"}) {
			// The x coordinate is the item name's length, 15 for the hatch and 14 for the door,
			// which keeps the two apart.
			BlockPos pos = new BlockPos(item.length(), 1, 3);
			place(item, pos);
			// No workspace key is given, so a plain use toggles OPEN; the door is read through the
			// same TrapDoorBlock property.
			Console.run("use " + pos.getX() + " 1 3");
			assertEquals(true, host.clientLevel.getBlockState(pos).getValue(TrapDoorBlock.OPEN), item);
			Console.run("use " + pos.getX() + " 1 3");
			assertEquals(false, host.clientLevel.getBlockState(pos).getValue(TrapDoorBlock.OPEN), item);
		}
	}

	@Test
	void theSeatTakesOnePlayerAndRefusesASecond() {
		BlockPos pos = new BlockPos(2, 1, 3);
		place("workspace_seat", pos);
		Console.run("use 2 1 3");
		// The first use seats the player on a WorkspaceSeatEntity tied back to the block's
		// position.
		WorkspaceSeatEntity seat = assertInstanceOf(WorkspaceSeatEntity.class, host.player.getVehicle());
		assertEquals(pos, seat.getWorkspacePos());
		ServerPlayer second = host.addPlayer("Second");
		// A second player aims at the top face of the same block with an empty hand; the seat
		// answers PASS and leaves that player unmounted.
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		assertEquals(InteractionResult.PASS, second.gameMode.useItemOn(second, host.serverLevel, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit));
		assertNull(second.getVehicle());
	}

	@Test
	void whileWorkspacesAreOffOnlyAnOperatorOpensTheEditor() {
		BlockPos pos = new BlockPos(2, 1, 3);
		place("workspace", pos);
		Console.run("give qmodeling:workspace_key");
		// Workspaces are switched off; the finally block restores operator status and the switch
		// even if an assertion fails.
		Console.run("/qmodeling workspace false");
		try {
			Console.run("op off");
			// Without operator status the use passes and an action bar message says why; no
			// container menu is opened.
			assertEquals("use 2 1 3: PASS\nactionbar: The workspace editor is for operators only", Console.run("use 2 1 3"));
			assertNull(host.player.containerMenu);
			Console.run("op on");
			// Only the first output line, the use's own result, is compared; as an operator the
			// editor opens and the player is put in spectator mode.
			assertEquals("use 2 1 3: CONSUME", Console.run("use 2 1 3").lines().findFirst().orElseThrow());
			assertEquals(GameType.SPECTATOR, host.player.gameMode.getGameModeForPlayer());
		} finally {
			Console.run("op on");
			Console.run("/qmodeling workspace true");
		}
	}

	@Test
	void easingNamesFallBackToLinearAndEveryCurveKeepsItsEnds() {
		// Null, blank and unknown names all fall back to LINEAR.
		assertEquals(WorkspaceAnimationEasing.LINEAR, WorkspaceAnimationEasing.byName(null));
		assertEquals(WorkspaceAnimationEasing.LINEAR, WorkspaceAnimationEasing.byName(" "));
		assertEquals(WorkspaceAnimationEasing.LINEAR, WorkspaceAnimationEasing.byName("bounce"));
		// For every easing the serialized name reads back to the same constant, and the curve maps
		// 0 to exactly 0 and 1 to exactly 1, compared with no tolerance.
		for (WorkspaceAnimationEasing easing : WorkspaceAnimationEasing.values()) {
			assertEquals(easing, WorkspaceAnimationEasing.byName(easing.getSerializedName()));
			assertEquals(0.0F, easing.apply(0.0F), easing.name());
			assertEquals(1.0F, easing.apply(1.0F), easing.name());
		}
	}

	@Test
	void anEasingSetByTheActionIsStoredOnTheSegment() {
		BlockPos pos = new BlockPos(2, 1, 3);
		place("workspace", pos);
		// Stone goes to the off hand for ADD_OFFHAND, and the key lets the use open the editor.
		Console.run("give minecraft:stone off");
		Console.run("give qmodeling:workspace_key");
		Console.run("use 2 1 3");
		CompoundTag add = new CompoundTag();
		add.putString(WorkspaceActionPacket.ACTION, WorkspaceActionPacket.ADD_OFFHAND);
		send(pos, add);
		// The client copy is read, so the assertions below also show the change reached the
		// client.
		WorkspaceBlockEntity client = (WorkspaceBlockEntity) host.clientLevel.getBlockEntity(pos);
		CompoundTag keyframe = new CompoundTag();
		keyframe.putString(WorkspaceActionPacket.ACTION, WorkspaceActionPacket.ANIMATION_KEYFRAME_SET);
		keyframe.putUUID("PartId", client.getPartsView().get(0).getId());
		keyframe.putInt("Slot", 2);
		// Sent first without Time, then again with Time 40; the same tag is reused, so the second
		// send still carries PartId and Slot 2.
		send(pos, keyframe);
		keyframe.putInt("Time", 40);
		send(pos, keyframe);
		// The copy keeps PartId and Slot 2; only the action, Time 10 and the easing name change.
		CompoundTag easing = keyframe.copy();
		easing.putString(WorkspaceActionPacket.ACTION, WorkspaceActionPacket.ANIMATION_EASING);
		easing.putInt("Time", 10);
		easing.putString("Easing", "ease_in_out");
		send(pos, easing);
		CompoundTag partData = client.getPartsView().get(0).getBlockEntityData();
		// The easing set at time 10 is read back at time 20, so both times address the same
		// segment before the keyframe at 40; at 40 itself the default LINEAR comes back.
		assertEquals(WorkspaceAnimationEasing.EASE_IN_OUT, WorkspaceAnimationData.getSegmentEasing(partData, 2, 20));
		assertEquals(WorkspaceAnimationEasing.LINEAR, WorkspaceAnimationData.getSegmentEasing(partData, 2, 40));
	}
}
