/*
 * Drives the workspace's server-side jobs through Console commands and action packets, then reads
 * the block entity on the server level, the client level, or both, so most assertions cover the
 * handler and the sync to the client. Each test first opens a workspace with the key, because
 * action packets act only within an open editor session. Helpers build the console lines and the
 * SNBT part ids that payloads carry. The tests cover redstone model choice, keyframe animation and
 * its triggers, sound emitters, pick and place, save and load, session loss, the seat offset,
 * hatch mode, copy to other and freecam movement.
 */
package brivetro.qmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.entity.WorkspaceSeatEntity;
import brivetro.qmodeling.session.WorkspaceSessionManager;

/** Issue 6: the server-side jobs, driven by the client's action packets through the host. */
class ServerJobsTest {
	private static final BlockPos POS = new BlockPos(2, 1, 2);

	private Host host;

	@BeforeEach
	void newWorld() {
		host = Host.fresh();
	}

	/** The item placed at pos and its editor opened with the key. */
	static void open(String item, BlockPos pos) {
		Console.run("give qmodeling:" + item);
		Console.run("place " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
		Console.run("give qmodeling:workspace_key");
		// The key's use opens the editor session; without it, the packets below would be ignored.
		Console.run("use " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
	}

	static void send(BlockPos pos, String payload) {
		// Sends the payload as the action packet for the workspace at pos.
		Console.run("packet " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + payload);
	}

	/** Adds the block from the off hand as a part of the model being edited. */
	static void addPart(BlockPos pos, String block) {
		// add_offhand reads its block from the off hand, so the block is given there first.
		Console.run("give minecraft:" + block + " off");
		send(pos, "{Action:\"add_offhand\"}");
	}

	/** A part id as the payloads carry it. */
	static String id(UUID id) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", id);
		// The UUID is stored as an NBT int array and printed in SNBT, the form a payload's PartId
		// parses back.
		return tag.get("Id").toString();
	}

	private WorkspaceBlockEntity client(BlockPos pos) {
		// Reads the client copy, so an assertion on it also checks that the change was synced.
		return (WorkspaceBlockEntity) host.clientLevel.getBlockEntity(pos);
	}

	private WorkspaceBlockEntity server(BlockPos pos) {
		return (WorkspaceBlockEntity) host.serverLevel.getBlockEntity(pos);
	}

	private List<String> rendered(BlockPos pos) {
		// The block paths of the parts the active model renders on the client.
		return client(pos).getRenderedPartsView().stream()
			.map(part -> BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock()).getPath()).toList();
	}

	@Test
	void theNeighbourSignalChoosesTheModelTheClientRenders() {
		open("workspace", POS);
		addPart(POS, "stone");
		send(POS, "{Action:\"redstone_mode\",Mode:\"redstone\"}");
		// redstone_edit_model picks which model add_offhand fills: stone goes to model 0 and glass
		// to model 1.
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:1}");
		addPart(POS, "glass");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:0}");
		// 3 1 2 is POS's east neighbour, so the signals below feed the side chosen here.
		send(POS, "{Action:\"redstone_signal_side\",ModelIndex:1,Side:\"east\"}");
		Console.run("signal 3 1 2 15");
		// Signal 15 from the east selects model 1, and the client renders its glass; signal 0
		// falls back to the stone of model 0.
		assertEquals(1, server(POS).getActiveRenderedModelIndex());
		assertEquals(List.of("glass"), rendered(POS));
		Console.run("signal 3 1 2 0");
		assertEquals(List.of("stone"), rendered(POS));

		send(POS, "{Action:\"redstone_mode\",Mode:\"levels\"}");
		// In levels mode model 1 covers signals 4 through 9, so 7 selects it.
		send(POS, "{Action:\"redstone_level_range\",ModelIndex:1,Min:4,Max:9}");
		Console.run("signal 3 1 2 7");
		assertEquals(1, client(POS).getActiveRenderedModelIndex());
		assertEquals(List.of("glass"), rendered(POS));
		Console.run("signal 3 1 2 12");
		// 12 matches no range, and the active index becomes 12, a model with no parts, so nothing
		// renders.
		assertEquals(12, client(POS).getActiveRenderedModelIndex());
		assertEquals(List.of(), rendered(POS));
	}

	@Test
	void keyframesPoseThePartInTheRenderAsThePlayedSlotRuns() {
		open("workspace", POS);
		addPart(POS, "stone");
		String part = id(client(POS).getPartsView().get(0).getId());
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:3,Time:0}");
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:3,Time:20,Position:{X:0d,Y:2d,Z:0d}}");
		send(POS, "{Action:\"animation_settings\",Slot:3,Start:0,End:20}");
		send(POS, "{Action:\"animation_play\",Slot:3}");
		Console.run("tick 10");
		// Linear at tick 10 of 20: half of the 2-block rise, so y = 1.50 + 1 = 2.50.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 2.50 2.50"));
		send(POS, "{Action:\"animation_easing\",PartId:" + part + ",Slot:3,Time:0,Easing:\"ease_in\"}");
		// ease_in on the time-0 keyframe shapes the segment that starts there: 0.5 squared is
		// 0.25, times 2 is 0.5, so y = 2.00.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 2.00 2.50"));
		Console.run("tick 15");
		// At tick 25, past End 20, the pose holds the end keyframe: 1.50 + 2 = 3.50.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 3.50 2.50"), "held at its end frame");
		send(POS, "{Action:\"animation_keyframe_remove\",PartId:" + part + ",Slot:3,Time:20}");
		// With only the time-0 keyframe left, the part is back at the block centre.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 1.50 2.50"));
		send(POS, "{Action:\"animation_stop\"}");
		assertEquals(-1, client(POS).getRenderableAnimationSlot());
	}

	@Test
	void aRedstonePulsePlaysATriggerOnceSlotThatHoldsItsLastFrame() {
		open("workspace", POS);
		addPart(POS, "stone");
		String part = id(client(POS).getPartsView().get(0).getId());
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:2,Time:0}");
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:2,Time:10,Position:{X:0d,Y:2d,Z:0d}}");
		send(POS, "{Action:\"animation_settings\",Slot:2,End:10,Trigger:\"redstone\",RedstonePlayback:\"trigger_once\",Finish:\"hold_last\"}");
		// 2 0 2 is the block below POS; the signal is on for 2 ticks and off for the next 3.
		Console.run("signal 2 0 2 15");
		Console.run("tick 2");
		Console.run("signal 2 0 2 0");
		Console.run("tick 3");
		assertTrue(client(POS).isAnimationPlaying(), "a pulse shorter than the slot plays it on");
		// Five ticks into the 10-tick slot, linear gives half of 2, so y = 2.50: the pulse ended
		// but the slot kept playing.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 2.50 2.50"));
		Console.run("tick 10");
		assertEquals(false, client(POS).isAnimationPlaying());
		// Once the slot ends, hold_last keeps the part at its last frame, 3.50.
		assertTrue(Console.run("render").contains("block minecraft:stone at 2.50 3.50 2.50"));
	}

	@Test
	void anIdleSlotLoopsUntilAMatchingRedstoneSlotTakesOver() {
		open("workspace", POS);
		addPart(POS, "stone");
		String part = id(client(POS).getPartsView().get(0).getId());
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:0,Time:0}");
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:1,Time:0}");
		send(POS, "{Action:\"animation_settings\",Slot:0,End:10,Trigger:\"idle\"}");
		send(POS, "{Action:\"animation_settings\",Slot:1,Trigger:\"redstone\",SignalSide:\"down\",SignalMin:5}");
		Console.run("tick");
		// With no signal, the idle slot runs and is made to loop.
		assertEquals(0, client(POS).getActiveAnimationSlot());
		assertTrue(client(POS).isAnimationLooping(0), "the idle slot is made to loop");
		Console.run("signal 2 0 2 4");
		// 4 is below SignalMin 5, so the idle slot keeps playing; 5 lets slot 1 take over.
		assertEquals(0, client(POS).getActiveAnimationSlot());
		Console.run("signal 2 0 2 5");
		assertEquals(1, client(POS).getActiveAnimationSlot());
		Console.run("signal 2 0 2 0");
		assertEquals(0, client(POS).getActiveAnimationSlot(), "losing the signal stops the hold_signal slot for the idle one");
	}

	@Test
	void soundEmittersPlayAtTheirPartEveryIntervalUnlessDisabled() {
		open("workspace", POS);
		// Two air parts: the first plays every 4 ticks at offset (1, 0.5, 0), and the second is
		// disabled despite Interval 1.
		send(POS, "{Action:\"paste\",Parts:[{Block:\"minecraft:air\",Position:{X:1d,Y:0.5d,Z:0d},"
			+ "BlockEntityData:{QModelingSoundEmitter:{Sound:\"minecraft:block.note_block.harp\",Interval:4,Volume:0.5f,Pitch:1.5f}}},"
			+ "{Block:\"minecraft:air\",BlockEntityData:{QModelingSoundEmitter:{Interval:1,Enabled:0b}}}]}");
		// Plays come at game times 1 and 5, four apart, at the block centre 2.5 1.5 2.5 plus the
		// offset, giving 3.5 2.0 2.5; the disabled part never plays.
		assertEquals("game time 1: played minecraft:block.note_block.harp at 3.5 2.0 2.5 volume 0.5 pitch 1.5\n"
			+ "game time 5: played minecraft:block.note_block.harp at 3.5 2.0 2.5 volume 0.5 pitch 1.5\ngame time 6", Console.run("tick 6"));
	}

	@Test
	void aPickedWorkspacePlacesElsewhereWithTheSamePartsAndSettings() {
		open("workspace", POS);
		addPart(POS, "stone");
		send(POS, "{Action:\"collision_mode\",Mode:\"slab\"}");
		send(POS, "{Action:\"seat_offset\",Offset:{X:0.5d,Y:1d,Z:0d}}");
		// Escape leaves the editor before the mode change, so the pick and place below happen
		// outside the session.
		Console.run("key escape");
		Console.run("gamemode creative");
		assertTrue(Console.run("pick 2 1 2").contains("QModelingCompressedPickData="));
		BlockPos copy = new BlockPos(6, 1, 2);
		Console.run("place 6 1 2");
		// saveWithoutMetadata leaves out position and id, so the tags at two positions can be
		// compared as equal.
		CompoundTag original = server(POS).saveWithoutMetadata(host.serverLevel.registryAccess());
		assertEquals(original, server(copy).saveWithoutMetadata(host.serverLevel.registryAccess()));
		assertEquals(host.serverLevel.getBlockState(POS), host.serverLevel.getBlockState(copy));
		assertEquals(List.of("stone"), rendered(copy));
	}

	@Test
	void saveAndLoadKeepEveryPartAndSetting() {
		open("workspace_hatch", POS);
		addPart(POS, "stone");
		send(POS, "{Action:\"redstone_mode\",Mode:\"levels\"}");
		send(POS, "{Action:\"redstone_level_range\",ModelIndex:2,Min:3,Max:7}");
		send(POS, "{Action:\"redstone_signal_side\",ModelIndex:2,Side:\"up\"}");
		send(POS, "{Action:\"redstone_copy_to_other\",ModelIndex:2}");
		send(POS, "{Action:\"hatch_interaction_mode\",Mode:\"animation\"}");
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + id(client(POS).getPartsView().get(0).getId()) + ",Slot:4,Time:30,Scale:{X:2d,Y:2d,Z:2d}}");
		send(POS, "{Action:\"animation_settings\",Slot:4,Start:5,End:30,Loop:1b,Finish:\"reset_to_start\"}");
		send(POS, "{Action:\"animation_play\",Slot:4}");
		send(POS, "{Action:\"folder_create\",Folder:\"walls\"}");
		send(POS, "{Action:\"theme\",Hex:\"123abc\"}");
		// Three ticks into playback, so the saved tag also carries a running animation.
		Console.run("tick 3");
		CompoundTag before = server(POS).saveWithFullMetadata(host.serverLevel.registryAccess());
		Console.run("save");
		// The path in the load reply varies between runs and is cut off before the comparison.
		assertEquals("loaded 1 blocks and 1 block entities", Console.run("load").replaceAll(" from .*", ""));
		// Full metadata includes position and id, and the client tag must match the server's too.
		assertEquals(before, server(POS).saveWithFullMetadata(host.serverLevel.registryAccess()));
		assertEquals(before, client(POS).saveWithFullMetadata(host.clientLevel.registryAccess()));
	}

	@Test
	void loggingOutOrRespawningDropsTheSessionAndItsActions() {
		open("workspace", POS);
		Console.run("relog");
		assertNull(WorkspaceSessionManager.getSessionBlock(host.player.getUUID()));
		assertEquals(GameType.SPECTATOR, host.player.gameMode.getGameModeForPlayer(), "the code drops the session without restoring the mode");
		send(POS, "{Action:\"theme\",Hex:\"111111\"}");
		// The session dropped on relog, so the theme packet is ignored and the hex keeps its
		// earlier value.
		assertEquals("2B2B2B", server(POS).getThemeHex());

		Console.run("gamemode survival");
		Console.run("use 2 1 2");
		assertEquals(POS, WorkspaceSessionManager.getSessionBlock(host.player.getUUID()));
		Console.run("respawn");
		// Respawning drops the session the use above opened, and the next packet is ignored the
		// same way.
		assertNull(WorkspaceSessionManager.getSessionBlock(host.player.getUUID()));
		send(POS, "{Action:\"theme\",Hex:\"111111\"}");
		assertEquals("2B2B2B", server(POS).getThemeHex());
	}

	@Test
	void theSeatOffsetMovesTheSeatAndItsRider() {
		open("workspace_seat", POS);
		send(POS, "{Action:\"seat_offset\",Offset:{X:0.25d,Y:0.5d,Z:-6d}}");
		Console.run("key escape");
		// Holding stone, the use below seats the player instead of opening the editor.
		Console.run("give minecraft:stone");
		Console.run("use 2 1 2");
		WorkspaceSeatEntity seat = assertInstanceOf(WorkspaceSeatEntity.class, host.localPlayer.getVehicle());
		// x = 2.5 + 0.25 and y = 1.5 + 0.5, but z = -6 lands at -1.5, four blocks from the
		// centre's 2.5, so the z offset stops at four.
		assertEquals(new Vec3(2.75D, 2.0D, -1.5D), seat.position());
	}

	@Test
	void theHatchModeDecidesWhetherTheOpenHatchShowsModelOne() {
		open("workspace_hatch", POS);
		addPart(POS, "stone");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:1}");
		addPart(POS, "glass");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:0}");
		Console.run("key escape");
		Console.run("give minecraft:stone");
		// Without the key the use toggles OPEN, and the open hatch shows model 1's glass.
		Console.run("use 2 1 2");
		assertEquals(List.of("glass"), rendered(POS));
		Console.run("give qmodeling:workspace_key");
		Console.run("use 2 1 2");
		send(POS, "{Action:\"hatch_interaction_mode\",Mode:\"animation\"}");
		// In animation mode the open hatch stays on model 0's stone.
		assertEquals(List.of("stone"), rendered(POS));
	}

	@Test
	void copyToOtherFillsTheOtherModelOnlyInARedstoneMode() {
		open("workspace", POS);
		addPart(POS, "stone");
		send(POS, "{Action:\"redstone_copy_to_other\"}");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:1}");
		// Outside a redstone mode the copy does nothing, and model 1 stays empty.
		assertEquals(List.of(), client(POS).getPartsView());
		send(POS, "{Action:\"redstone_mode\",Mode:\"redstone\"}");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:0}");
		// Back on model 0 in redstone mode, the copy fills model 1 with the stone.
		send(POS, "{Action:\"redstone_copy_to_other\"}");
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:1}");
		List<WorkspacePartData> copied = client(POS).getPartsView();
		assertEquals(1, copied.size());
		assertEquals("stone", BuiltInRegistries.BLOCK.getKey(copied.get(0).getBlockState().getBlock()).getPath());
	}

	@Test
	void freecamMoveMovesAndTurnsTheEditingPlayer() {
		open("workspace", POS);
		send(POS, "{Action:\"freecam_move\",Movement:{X:1d,Y:2d,Z:-3d},Yaw:90f,Pitch:10f}");
		// Movement and turn are applied to the server player in one packet.
		assertEquals(new Vec3(1.5D, 2.0D, -2.5D), host.player.position());
		assertEquals(90.0F, host.player.getYRot());
		send(POS, "{Action:\"freecam_move\",Pitch:-20f}");
		// A packet with only Pitch turns the player without moving them.
		assertEquals(new Vec3(1.5D, 2.0D, -2.5D), host.player.position());
		assertEquals(-20.0F, host.player.getXRot());
		send(POS, "{Action:\"freecam_move\",Movement:{X:100d,Y:0d,Z:0d}}");
		// A move of 100 on x is beyond the editor's reach, so the position is unchanged.
		assertEquals(new Vec3(1.5D, 2.0D, -2.5D), host.player.position(), "not out of the editor's reach");
	}
}
