/*
 * Checks three client rules against fixed numbers: how the bone rig places child bones and
 * non-bone parts, how a workspace root block's open or closed state moves points, and how the UI
 * tuning file is written, clamped and read. The rig and transform tests build block states and
 * parts directly and compare results within 1.0E-4. The tuning test deletes and rewrites the real
 * file under the config directory, then reads the values back after each load.
 */
package brivetro.qmodeling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.render.WorkspaceBoneRig;
import brivetro.qmodeling.client.render.WorkspacePartTransforms;
import brivetro.qmodeling.registry.ModBlocks;
import standin.Host;

/** Issue 4: the rules the client jobs rest on (bone rig, root transforms, UI tuning file). */
class ClientRulesTest {
	@BeforeAll
	static void loadTheMod() {
		// Runs once before any test and fetches the shared host; the tests below then read
		// ModBlocks entries and the FML config directory.
		Host.get();
	}

	/**
	 * Compares each axis on its own with a 1.0E-4 tolerance, so rounding in sine and cosine of 90
	 * degrees passes; the message lambda is only built on failure.
	 */
	private static void assertVec(Vec3 expected, Vec3 actual) {
		assertEquals(expected.x, actual.x, 1.0E-4, () -> expected + " vs " + actual);
		assertEquals(expected.y, actual.y, 1.0E-4, () -> expected + " vs " + actual);
		assertEquals(expected.z, actual.z, 1.0E-4, () -> expected + " vs " + actual);
	}

	/**
	 * Builds a bone whose length is stored as its Y scale, with X and Z kept at 1; a null parent
	 * makes it a root bone.
	 */
	private static WorkspacePartData bone(Vec3 position, Vec3 rotation, double length, UUID parent) {
		WorkspacePartData bone = WorkspacePartData.createBonePart("", "Bone");
		bone.setPosition(position);
		bone.setRotation(rotation);
		bone.setScale(new Vec3(1.0D, length, 1.0D));
		bone.setParentBoneId(parent);
		return bone;
	}

	@Test
	void aChildBoneStartsAtItsParentsTipTurnedWithItAndACycleStillResolves() {
		WorkspacePartData parent = bone(new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 30.0D, 90.0D), 2.0D, null);
		WorkspacePartData child = bone(Vec3.ZERO, Vec3.ZERO, 1.0D, parent.getId());
		WorkspacePartData block = new WorkspacePartData(UUID.randomUUID(), Blocks.STONE.defaultBlockState(), new CompoundTag(),
			new Vec3(0.0D, 1.0D, 0.0D), Vec3.ZERO, new Vec3(2.0D, 1.0D, 1.0D));
		block.setParentBoneId(child.getId());
		// The list puts the block first and the parent last, so a correct result cannot depend on
		// parts arriving parent-first.
		Map<UUID, WorkspaceBoneRig.ResolvedPose> poses = WorkspaceBoneRig.resolvePoseMap(List.of(block, child, parent));
		// Z 90 turns the parent's +Y (length 2) to -X: its tip is at (-1, 0, 0).
		assertVec(new Vec3(-1.0D, 0.0D, 0.0D), poses.get(child.getId()).position());
		// The child's own rotation is zero, so its resolved rotation is the parent's (0, 30, 90)
		// unchanged.
		assertVec(new Vec3(0.0D, 30.0D, 90.0D), poses.get(child.getId()).rotation());
		// A non-bone child stays at the bone's head and keeps its own scale.
		assertVec(new Vec3(-2.0D, 0.0D, 0.0D), poses.get(block.getId()).position());
		assertVec(new Vec3(2.0D, 1.0D, 1.0D), poses.get(block.getId()).scale());

		WorkspacePartData first = bone(Vec3.ZERO, Vec3.ZERO, 1.0D, null);
		WorkspacePartData second = bone(Vec3.ZERO, Vec3.ZERO, 1.0D, first.getId());
		// Makes each bone the other's parent; the only demand is that resolution ends and still
		// yields one pose per part.
		first.setParentBoneId(second.getId());
		assertEquals(2, WorkspaceBoneRig.resolvePoseMap(List.of(first, second)).size());
	}

	@Test
	void rootTransformsMovePointsAsThePoseStackDrawsThem() {
		BlockState hatch = ModBlocks.WORKSPACE_HATCH.get().defaultBlockState()
			.setValue(TrapDoorBlock.FACING, Direction.NORTH).setValue(TrapDoorBlock.HALF, Half.BOTTOM);
		// A closed bottom hatch leaves a local point where it is.
		assertVec(new Vec3(0.0D, -0.5D, -0.5D), WorkspacePartTransforms.transformWorkspaceLocalPoint(new Vec3(0.0D, -0.5D, -0.5D), hatch));
		BlockState open = hatch.setValue(TrapDoorBlock.OPEN, true);
		assertTrue(WorkspacePartTransforms.isWorkspaceRootOpen(open));
		Vec3 moved = WorkspacePartTransforms.transformWorkspaceLocalPoint(new Vec3(0.0D, -0.5D, -0.5D), open);
		// Opening the hatch swings the point from (0, -0.5, -0.5) to the opposite corner (0, 0.5,
		// 0.5).
		assertVec(new Vec3(0.0D, 0.5D, 0.5D), moved);
		PoseStack poseStack = new PoseStack();
		// Drawing and point math must agree, or picks and gizmos would miss what is drawn. The
		// pose stack gets the same root transform, and the drawn point is checked against the
		// computed one.
		WorkspacePartTransforms.applyWorkspaceRootTransform(poseStack, open);
		Vector3f drawn = poseStack.last().pose().transformPosition(0.0F, -0.5F, -0.5F, new Vector3f());
		assertVec(moved, new Vec3(drawn.x, drawn.y, drawn.z));

		// A closed door stands at the side opposite its facing: north facing puts the panel south.
		BlockState door = ModBlocks.WORKSPACE_DOOR.get().defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
		// 6.5/16 is the panel's offset along +Z, which is south.
		assertVec(new Vec3(0.0D, 0.0D, 6.5D / 16.0D), WorkspacePartTransforms.transformWorkspaceLocalPoint(Vec3.ZERO, door));
		assertTrue(!WorkspacePartTransforms.isWorkspaceRootOpen(door));
	}

	@Test
	void theUiTuningFileIsWrittenWhenMissingAndClampedOrDroppedWhenRead() throws Exception {
		Path file = FMLPaths.CONFIGDIR.get().resolve("qmodeling-ui-lab.json");
		Files.deleteIfExists(file);
		WorkspaceUiTuning.load();
		// Deleting the file first forces load to write a fresh one, whose defaults include
		// toolCell 23.
		assertTrue(Files.readString(file).contains("\"toolCell\": 23"));

		// outerMargin 100 comes back as 32, toolCell 0 as 14 and buttonTextScale 3.5 as 1.2.
		Files.writeString(file, "{\"outerMargin\": 100, \"toolCell\": 0, \"buttonTextScale\": 3.5}", StandardCharsets.UTF_8);
		WorkspaceUiTuning.load();
		assertEquals(32, WorkspaceUiTuning.outerMargin());
		assertEquals(14, WorkspaceUiTuning.toolCell());
		// A key the file lacks reads as 0 and is clamped to its minimum.
		assertEquals(2, WorkspaceUiTuning.panelPad());
		assertEquals(1.2D, WorkspaceUiTuning.buttonTextScale());

		// A file that is not JSON gives the defaults again (outerMargin 4, toolCell 23), not the
		// clamped values from the read before.
		Files.writeString(file, "{ not json", StandardCharsets.UTF_8);
		WorkspaceUiTuning.load();
		assertEquals(4, WorkspaceUiTuning.outerMargin());
		assertEquals(23, WorkspaceUiTuning.toolCell());
	}
}
