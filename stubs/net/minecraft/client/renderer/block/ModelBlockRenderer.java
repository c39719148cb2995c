// Stand-in for Minecraft's ModelBlockRenderer (host), written from qmodeling's calls. It writes each quad's vertices and records the block.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
	private final List<String> recorded = new ArrayList<>();

	public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
							   VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
							   ModelData modelData, RenderType renderType) {
		// Ignores checkSides and draws every face, unlike Minecraft's, which culls faces hidden by
		// neighbours; light is read once at pos for all faces, with no ambient occlusion.
		int packedLight = LevelRenderer.getLightColor(level, pos);
		for (Direction side : sides()) {
			random.setSeed(seed);
			for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
				putQuad(poseStack.last(), consumer, quad, packedLight, packedOverlay);
			}
		}
		record(state, poseStack.last(), modelData);
	}

	/**
	 * Writes the model's quads on every side, then records the block.
	 */
	public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, int packedLight,
							int packedOverlay, ModelData modelData, RenderType renderType) {
		RandomSource random = RandomSource.create(42L);
		for (Direction side : sides()) {
			for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
				putQuad(pose, consumer, quad, packedLight, packedOverlay);
			}
		}
		record(state, pose, modelData);
	}

	/**
	 * One line a block drawn: "block id at x y z", the block's centre where the pose put it, and its
	 * model data when it has any.
	 */
	public List<String> recorded() {
		return recorded;
	}

	private void record(BlockState state, PoseStack.Pose pose, ModelData modelData) {
		Vector3f centre = pose.pose().transformPosition(0.5F, 0.5F, 0.5F, new Vector3f());
		recorded.add(String.format(Locale.ROOT, "block %s at %.2f %.2f %.2f", BuiltInRegistries.BLOCK.getKey(state.getBlock()), centre.x, centre.y, centre.z)
				+ (modelData == null || modelData.getProperties().isEmpty() ? "" : " with model data " + modelData));
	}

	private static Direction[] sides() {
		Direction[] values = Direction.values();
		Direction[] sides = new Direction[values.length + 1];
		System.arraycopy(values, 0, sides, 0, values.length);
		return sides;
	}

	/**
	 * Colour is always opaque white, unlike Minecraft's, which applies the quad's tint and face
	 * shading.
	 */
	private static void putQuad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, int packedLight, int packedOverlay) {
		int[] data = quad.getVertices();
		Direction side = quad.getDirection();
		for (int i = 0; i < 4; i++) {
			int base = i * 8;
			consumer.addVertex(pose, Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]), Float.intBitsToFloat(data[base + 2]))
					.setColor(255, 255, 255, 255)
					.setUv(Float.intBitsToFloat(data[base + 4]), Float.intBitsToFloat(data[base + 5]))
					.setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF)
					.setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF)
					.setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
		}
	}
}
