// Stand-in for NeoForge's IBakedModelExtension (host), written from qmodeling's calls.
package net.neoforged.neoforge.client.extensions;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface IBakedModelExtension {
	default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
		return ((BakedModel) this).getQuads(state, side, rand);
	}

	default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		return modelData;
	}

	/**
	 * Every block model of the stand-in meshes in the solid layer.
	 */
	default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		// NeoForge's default instead looks up the state's layers in ItemBlockRenderTypes, so
		// cutout or translucent blocks differ here.
		return ChunkRenderTypeSet.of(RenderType.solid());
	}
}
