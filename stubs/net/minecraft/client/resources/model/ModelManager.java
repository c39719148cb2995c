// Stand-in for Minecraft's ModelManager (host), written from qmodeling's calls. A block state drawn as a model bakes to a full cube, any other to no quads.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
	private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
	private Map<ModelResourceLocation, BakedModel> bakedRegistry = Map.of();
	private BakedModel missingModel = cube(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno"));

	/**
	 * Bakes every state of every registered block, lets the caller change the result (where the
	 * model baking event is posted), then keeps it.
	 */
	public void reload(Consumer<Map<ModelResourceLocation, BakedModel>> modifyBakingResult) {
		Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
		for (Block block : BuiltInRegistries.BLOCK) {
			ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
			// No blockstate or model JSON is read, unlike Minecraft's, which bakes models from
			// resources; each block gets one cube whose texture name is block/ followed by its
			// id's path.
			BakedModel model = cube(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
			for (BlockState state : block.getStateDefinition().getPossibleStates()) {
				models.put(BlockModelShaper.stateToModelLocation(state), state.getRenderShape() == RenderShape.MODEL ? model : new CubeModel(Map.of(), model.getParticleIcon()));
			}
		}
		// Runs at once on the calling thread, unlike Minecraft's, which reloads models through
		// staged asynchronous preparation.
		modifyBakingResult.accept(models);
		bakedRegistry = models;
	}

	public BakedModel getModel(ModelResourceLocation location) {
		return bakedRegistry.getOrDefault(location, missingModel);
	}

	public BlockModelShaper getBlockModelShaper() {
		return blockModelShaper;
	}

	private static BakedModel cube(ResourceLocation texture) {
		TextureAtlasSprite sprite = new TextureAtlasSprite(texture);
		Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
		for (Direction side : Direction.values()) {
			faces.put(side, List.of(face(side, sprite)));
		}
		return new CubeModel(faces, sprite);
	}

	/**
	 * The face of the 0..1 cube on the given side, in the block vertex format.
	 */
	private static BakedQuad face(Direction side, TextureAtlasSprite sprite) {
		int[] step = {side.getStepX(), side.getStepY(), side.getStepZ()};
		int axis = step[0] != 0 ? 0 : step[1] != 0 ? 1 : 2;
		int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
		int normal = (step[0] * 127 & 0xFF) | (step[1] * 127 & 0xFF) << 8 | (step[2] * 127 & 0xFF) << 16;
		int[] data = new int[32];
		for (int i = 0; i < 4; i++) {
			float[] position = new float[3];
			position[axis] = step[axis] > 0 ? 1.0F : 0.0F;
			position[(axis + 1) % 3] = corners[i][0];
			position[(axis + 2) % 3] = corners[i][1];
			int base = i * 8;
			data[base] = Float.floatToRawIntBits(position[0]);
			data[base + 1] = Float.floatToRawIntBits(position[1]);
			data[base + 2] = Float.floatToRawIntBits(position[2]);
			data[base + 3] = -1;
			data[base + 4] = Float.floatToRawIntBits(corners[i][0]);
			data[base + 5] = Float.floatToRawIntBits(corners[i][1]);
			data[base + 7] = normal;
		}
		return new BakedQuad(data, -1, side, sprite, true);
	}

	/**
	 * Ambient occlusion, 3D GUI and block light are fixed to true here, unlike Minecraft's models,
	 * where the model file decides them.
	 */
	private record CubeModel(Map<Direction, List<BakedQuad>> faces, TextureAtlasSprite sprite) implements BakedModel {
		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
			return side == null ? List.of() : faces.getOrDefault(side, List.of());
		}

		@Override
		public boolean useAmbientOcclusion() {
			return true;
		}

		@Override
		public boolean isGui3d() {
			return true;
		}

		@Override
		public boolean usesBlockLight() {
			return true;
		}

		@Override
		public boolean isCustomRenderer() {
			return false;
		}

		@Override
		public TextureAtlasSprite getParticleIcon() {
			return sprite;
		}

		@Override
		public ItemTransforms getTransforms() {
			return ItemTransforms.NO_TRANSFORMS;
		}

		@Override
		public ItemOverrides getOverrides() {
			return ItemOverrides.EMPTY;
		}
	}
}
