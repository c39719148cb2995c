/*
 * Checks the rules the workspace block entity keeps on the server: which side's redstone signal it
 * reads, which model a signal level shows, how animation keyframes blend, how each setter clamps
 * its input, how a saved tag loads, and how chunked and pasted models are accepted. Each test
 * starts from a fresh Host and opens the workspace at POS with the shared helpers from
 * ServerJobsTest. It drives the workspace with action packets through send and with Console
 * commands such as signal. It then reads the server-side block entity back through server() and
 * partBlocks().
 */
package brivetro.qmodeling;

import static brivetro.qmodeling.ServerJobsTest.addPart;
import static brivetro.qmodeling.ServerJobsTest.id;
import static brivetro.qmodeling.ServerJobsTest.open;
import static brivetro.qmodeling.ServerJobsTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceAnimationData;
import brivetro.qmodeling.block.entity.WorkspaceAnimationData.AnimatedPose;
import brivetro.qmodeling.block.entity.WorkspaceAnimationEasing;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.registry.ModBlocks;

/** Issue 6: the rules the server-side jobs rest on. */
class ServerRulesTest {
	/**
	 * Every packet and signal here targets this position; the signal commands at (2, 1, 1) and (2,
	 * 2, 2) power its north and upper neighbours.
	 */
	private static final BlockPos POS = new BlockPos(2, 1, 2);

	private Host host;

	@BeforeEach
	void newWorld() {
		// A new Host for every test, so no workspace, part or signal carries over from an earlier
		// one.
		host = Host.fresh();
	}

	private WorkspaceBlockEntity server() {
		// Reads the block entity from the server level, not the client, so the assertions see what
		// the actions produced on the server.
		return (WorkspaceBlockEntity) host.serverLevel.getBlockEntity(POS);
	}

	private List<String> partBlocks() {
		// Maps each part to its block's registry path without the namespace, so a stone part reads
		// "stone", in the order getPartsView gives.
		return server().getPartsView().stream().map(part -> BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock()).getPath()).toList();
	}

	@Test
	void theSignalIsReadOnTheSideTheModelListensTo() {
		open("workspace", POS);
		// (2, 1, 1) is one step in negative Z from POS, the north side, and (2, 2, 2) is directly
		// above; with the default side ALL, the stronger 9 wins over 4.
		Console.run("signal 2 1 1 9");
		Console.run("signal 2 2 2 4");
		assertEquals(9, server().getRedstoneSignalLevel(), "all: the strongest side");
		String[] sides = {"north", "up", "south", "east"};
		int[] levels = {9, 4, 0, 0};
		// Each side is chosen in turn and read back at once: north gives 9, up gives 4, and south
		// and east, with no powered neighbour, give 0.
		for (int i = 0; i < sides.length; i++) {
			send(POS, "{Action:\"redstone_signal_side\",Side:\"" + sides[i] + "\"}");
			assertEquals(levels[i], server().getRedstoneSignalLevel(), sides[i]);
		}
		// A side name that matches none is taken as ALL rather than keeping the east chosen last.
		send(POS, "{Action:\"redstone_signal_side\",Side:\"sideways\"}");
		assertEquals(WorkspaceRedstoneSide.ALL, server().getRedstoneSignalSide());
	}

	@Test
	void theFirstModelWhoseRangeHoldsTheLevelIsShown() {
		open("workspace", POS);
		send(POS, "{Action:\"redstone_mode\",Mode:\"levels\"}");
		// Pairs of signal level and expected model under the default ranges: levels 15 and 14 both
		// show model 14, 3 shows 3 and 0 shows 0.
		int[][] defaults = {{15, 14}, {14, 14}, {3, 3}, {0, 0}};
		for (int[] levelAndModel : defaults) {
			Console.run("signal 2 1 1 " + levelAndModel[0]);
			assertEquals(levelAndModel[1], server().getActiveRenderedModelIndex(), "level " + levelAndModel[0]);
		}
		send(POS, "{Action:\"redstone_level_range\",ModelIndex:3,Min:5,Max:3}");
		Console.run("signal 2 1 1 3");
		assertEquals(0, server().getActiveRenderedModelIndex(), "an inverted range never matches; no match shows model 0");
		// At level 3, model 3's range is inverted and model 4's default holds only 4, so model 5
		// with 1 to 10 is shown, at once and without a new signal.
		send(POS, "{Action:\"redstone_level_range\",ModelIndex:5,Min:1,Max:10}");
		assertEquals(5, server().getActiveRenderedModelIndex());
		// Level 4 lies in both model 4's default range and model 5's 1 to 10; the lower index, 4,
		// wins.
		Console.run("signal 2 1 1 4");
		assertEquals(4, server().getActiveRenderedModelIndex(), "lowest index first");
		// Bounds outside the signal range are clamped to 0 and 15 rather than rejected.
		send(POS, "{Action:\"redstone_level_range\",ModelIndex:4,Min:-4,Max:40}");
		assertEquals(0, server().getRedstoneLevelMin(4));
		assertEquals(15, server().getRedstoneLevelMax(4));
	}

	@Test
	void keyframesInterpolateWithTheEarlierKeyframesEasing() {
		// Slot 1 gets two keyframes: at time 10 at the origin, yaw 350, unit scale, visible,
		// brightness 0; and at time 30 at x 4, yaw 10, x scale 3, hidden, brightness 10.
		CompoundTag data = WorkspaceAnimationData.setKeyframe(new CompoundTag(), 1, 10, Vec3.ZERO, new Vec3(0, 350, 0), new Vec3(1, 1, 1), true, 0);
		data = WorkspaceAnimationData.setKeyframe(data, 1, 30, new Vec3(4, 0, 0), new Vec3(0, 10, 0), new Vec3(3, 1, 1), false, 10);
		// The part's own position (9, 9, 9) is what a slot without keyframes falls back to.
		WorkspacePartData part = new WorkspacePartData(UUID.randomUUID(), Blocks.STONE.defaultBlockState(), data,
			new Vec3(9, 9, 9), Vec3.ZERO, new Vec3(1, 1, 1));
		// Time 15 is a quarter of the way from 10 to 30: x = 4 * 0.25 = 1, x scale = 1 + 2 * 0.25
		// = 1.5, brightness 10 * 0.25 = 2.5, read back as 3.
		AnimatedPose quarter = WorkspaceAnimationData.evaluatePose(part, 1, 15.0F);
		assertEquals(new Vec3(1, 0, 0), quarter.position());
		// From 350 to 10 the short way is +20 degrees, so a quarter gives 350 + 5 = 355 rather
		// than 350 - 85 = 265.
		assertEquals(355.0D, quarter.rotation().y, 1.0E-4D, "the short way round");
		assertEquals(new Vec3(1.5D, 1, 1), quarter.scale());
		assertEquals(true, quarter.visible());
		assertEquals(3, quarter.brightness());
		assertEquals(false, WorkspaceAnimationData.evaluatePose(part, 1, 20.0F).visible(), "visibility switches at one half");
		assertEquals(Vec3.ZERO, WorkspaceAnimationData.evaluatePose(part, 1, 2.0F).position(), "before the first keyframe");
		// 29.6 is 19.6 of the 20 ticks, 0.98 of the way, so x = 4 * 0.98 = 3.92.
		assertEquals(3.92D, WorkspaceAnimationData.evaluatePose(part, 1, 29.6F).position().x, 1.0E-6D, "near a keyframe the poses still blend");
		assertEquals(new Vec3(4, 0, 0), WorkspaceAnimationData.evaluatePose(part, 1, 500.0F).position(), "after the last keyframe");
		// Slot 2 has no keyframes, so the pose is the part's own and animated is false.
		AnimatedPose unanimated = WorkspaceAnimationData.evaluatePose(part, 2, 15.0F);
		assertEquals(new Vec3(9, 9, 9), unanimated.position());
		assertFalse(unanimated.animated());

		// Time 20 lies inside the 10 to 30 segment, so the easing lands on that segment; at its
		// middle, ease-out turns 0.5 into 0.75, and 4 * 0.75 = 3.
		part.setBlockEntityData(WorkspaceAnimationData.setSegmentEasing(data, 1, 20, WorkspaceAnimationEasing.EASE_OUT));
		assertEquals(new Vec3(3, 0, 0), WorkspaceAnimationData.evaluatePose(part, 1, 20.0F).position());
		// Setting the same segment by its earlier keyframe's time gives ease-in: a quarter becomes
		// 0.25 * 0.25 = 0.0625, and 4 * 0.0625 = 0.25.
		part.setBlockEntityData(WorkspaceAnimationData.setSegmentEasing(data, 1, 10, WorkspaceAnimationEasing.EASE_IN));
		assertEquals(new Vec3(0.25D, 0, 0), WorkspaceAnimationData.evaluatePose(part, 1, 15.0F).position());
	}

	@Test
	void eachSetterKeepsItsValueInRange() {
		open("workspace", POS);
		addPart(POS, "stone");
		// Each seat axis is clamped to -4 to 4: 9 becomes 4, -5 becomes -4, and 0.5 is kept.
		send(POS, "{Action:\"seat_offset\",Offset:{X:9d,Y:-5d,Z:0.5d}}");
		assertEquals(new Vec3(4, -4, 0.5D), server().getSeatOffset());
		// An end before the start is moved to one past it, so start 50 gives end 51 and duration
		// 1; a SignalMax below SignalMin is raised to 10.
		send(POS, "{Action:\"animation_settings\",Slot:2,Start:50,End:30,SignalMin:10,SignalMax:5}");
		assertEquals(51, server().getAnimationEnd(2));
		assertEquals(1, server().getAnimationDuration(2));
		assertEquals(10, server().getAnimationSignalMax(2));
		// Slot 9 is clamped to slot 7, where start -5 becomes 0, end 20000 becomes 12000 and
		// SignalMin -3 becomes 0.
		send(POS, "{Action:\"animation_settings\",Slot:9,Start:-5,End:20000,SignalMin:-3}");
		assertEquals(0, server().getAnimationStart(7));
		assertEquals(12000, server().getAnimationEnd(7));
		assertEquals(0, server().getAnimationSignalMin(7));
		// A Duration of 0 still leaves one frame: end = start 0 + 1.
		send(POS, "{Action:\"animation_settings\",Slot:7,Duration:0}");
		assertEquals(1, server().getAnimationEnd(7));
		// Model index 20 is clamped to 14, the same top index that signal level 15 maps to under
		// the defaults.
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:20}");
		assertEquals(14, server().getRedstoneEditingModelIndex());
		send(POS, "{Action:\"redstone_edit_model\",ModelIndex:0}");
		String part = id(server().getPartsView().get(0).getId());
		// Time 20000 is clamped to 12000, scale axes of 0 and -1 are raised to 0.05 while 2 is
		// kept, and brightness 30 is lowered to 15.
		send(POS, "{Action:\"animation_keyframe_set\",PartId:" + part + ",Slot:0,Time:20000,Scale:{X:0d,Y:2d,Z:-1d},Brightness:30}");
		WorkspaceAnimationData.Keyframe keyframe = WorkspaceAnimationData.getKeyframes(server().getPartsView().get(0).getBlockEntityData(), 0).get(0);
		assertEquals(12000, keyframe.time());
		assertEquals(new Vec3(0.05D, 2, 0.05D), keyframe.pose().scale());
		assertEquals(15, keyframe.pose().brightness());
	}

	@Test
	void aTagLoadsWithDefaultsForWhatItLacksAndReadsTheOlderForms() throws Exception {
		WorkspaceBlockEntity empty = new WorkspaceBlockEntity(POS, ModBlocks.WORKSPACE.get().defaultBlockState());
		// An empty tag must leave every saved field at its default, so this block entity saves
		// exactly like one that was never loaded.
		empty.loadWithComponents(new CompoundTag(), host.serverLevel.registryAccess());
		WorkspaceBlockEntity fresh = new WorkspaceBlockEntity(POS, ModBlocks.WORKSPACE.get().defaultBlockState());
		assertEquals(fresh.saveWithoutMetadata(host.serverLevel.registryAccess()), empty.saveWithoutMetadata(host.serverLevel.registryAccess()));

		WorkspaceBlockEntity legacy = new WorkspaceBlockEntity(POS, ModBlocks.WORKSPACE.get().defaultBlockState());
		// Older keys: RedstoneMode as a byte, a flag for editing the secondary model, one shared
		// signal side, a separate list of secondary parts, and animation settings with a Duration
		// but no end.
		legacy.loadWithComponents(TagParser.parseTag("{RedstoneMode:1b,RedstoneEditingSecondary:1b,RedstoneSignalSide:\"west\","
			+ "RedstoneSecondaryParts:[{Block:\"minecraft:glass\"}],AnimationSettings:[{Start:5,Duration:40}]}"), host.serverLevel.registryAccess());
		// Byte 1 reads as BINARY, the secondary flag as editing model 1, and the single side west
		// goes to model 1 while model 2 keeps ALL.
		assertEquals(WorkspaceRedstoneMode.BINARY, legacy.getRedstoneModeSetting());
		assertEquals(1, legacy.getRedstoneEditingModelIndex());
		assertEquals(WorkspaceRedstoneSide.WEST, legacy.getRedstoneModelSide(1));
		assertEquals(WorkspaceRedstoneSide.ALL, legacy.getRedstoneModelSide(2));
		CompoundTag models = legacy.saveWithoutMetadata(host.serverLevel.registryAccess());
		// The secondary parts are saved as the Parts list of entry 1 in RedstoneModels; 10 is the
		// NBT compound tag type.
		assertEquals("minecraft:glass", models.getList("RedstoneModels", 10).getCompound(1).getList("Parts", 10).getCompound(0).getString("Block"));
		assertEquals(40, legacy.getAnimationEnd(0), "a lone Duration is the end frame");
		// Duration is the end minus the start: 40 - 5 = 35.
		assertEquals(35, legacy.getAnimationDuration(0));

		WorkspaceBlockEntity copy = new WorkspaceBlockEntity(POS, ModBlocks.WORKSPACE.get().defaultBlockState());
		// Saving, loading that tag into a new block entity and saving again must give the same
		// tag, so the newer form round-trips unchanged.
		CompoundTag saved = legacy.saveWithoutMetadata(host.serverLevel.registryAccess());
		copy.loadWithComponents(saved, host.serverLevel.registryAccess());
		assertEquals(saved, copy.saveWithoutMetadata(host.serverLevel.registryAccess()));
	}

	@Test
	void setModelChunksWaitForFinalAndAreDroppedWhenTheSessionMovesOn() {
		open("workspace", POS);
		addPart(POS, "stone");
		// Reset starts a new staged model; chunks without Final are held and replace the live
		// parts only when Final arrives.
		send(POS, "{Action:\"set_model\",Reset:1b,Parts:[{Block:\"minecraft:glass\"}]}");
		send(POS, "{Action:\"set_model\",Parts:[{Block:\"minecraft:oak_log\"}]}");
		assertEquals(List.of("stone"), partBlocks(), "nothing changes before Final");
		send(POS, "{Action:\"set_model\",Final:1b}");
		// Both staged chunks are applied in the order sent, replacing the stone.
		assertEquals(List.of("glass", "oak_log"), partBlocks());

		// Stone is staged, the second Reset drops it for glass, and the theme packet for another
		// position drops the glass in turn.
		send(POS, "{Action:\"set_model\",Reset:1b,Parts:[{Block:\"minecraft:stone\"}]}");
		send(POS, "{Action:\"set_model\",Reset:1b,Parts:[{Block:\"minecraft:glass\"}]}");
		send(new BlockPos(9, 1, 9), "{Action:\"theme\",Hex:\"000000\"}");
		send(POS, "{Action:\"set_model\",Parts:[{Block:\"minecraft:oak_log\"}],Final:1b}");
		assertEquals(List.of("oak_log"), partBlocks(), "Reset and a packet for another block each drop what was staged");
		send(POS, "{Action:\"set_model\",Parts:[{Block:\"minecraft:stone\"}]}");
		// The stone chunk stays staged while Escape is pressed and the block is used again, before
		// the Final chunk arrives.
		Console.run("key escape");
		Console.run("use 2 1 2");
		send(POS, "{Action:\"set_model\",Parts:[{Block:\"minecraft:glass\"}],Final:1b}");
		assertEquals(List.of("glass"), partBlocks(), "finish drops what was staged");
		// 16385 entries is past the part limit, so the Final chunk below finds nothing staged
		// ahead of its oak log.
		send(POS, "{Action:\"set_model\",Reset:1b,Parts:[" + "{Block:\"minecraft:stone\"},".repeat(16385) + "]}");
		send(POS, "{Action:\"set_model\",Parts:[{Block:\"minecraft:oak_log\"}],Final:1b}");
		assertEquals(List.of("oak_log"), partBlocks(), "more parts than a model can hold are not staged");
	}

	@Test
	void aPasteDropsItsImagePartsWhileImagesAreOff() {
		open("workspace", POS);
		// The second part is air carrying image display data, so it counts as an image part; with
		// images on, it is added like any other.
		String paste = "{Action:\"paste\",Parts:[{Block:\"minecraft:stone\"},"
			+ "{Block:\"minecraft:air\",BlockEntityData:{QModelingImageDisplay:{Url:\"http://localhost/a.png\"}}}]}";
		send(POS, paste);
		assertEquals(List.of("stone", "air"), partBlocks());
		// With images off, the same paste adds only the stone, and the list grows from two parts
		// to three.
		Console.run("/qmodeling image false");
		try {
			send(POS, paste);
			assertEquals(List.of("stone", "air", "stone"), partBlocks());
		} finally {
			// Turned back on in finally so a failed assertion still leaves images enabled.
			Console.run("/qmodeling image true");
		}
	}
}
