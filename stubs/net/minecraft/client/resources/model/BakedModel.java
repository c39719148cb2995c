// Stand-in for Minecraft's BakedModel (host), written from qmodeling's calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.IBakedModelExtension;

public interface BakedModel extends IBakedModelExtension {
	List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand);

	boolean useAmbientOcclusion();

	boolean isGui3d();

	boolean usesBlockLight();

	boolean isCustomRenderer();

	TextureAtlasSprite getParticleIcon();

	ItemTransforms getTransforms();

	ItemOverrides getOverrides();
}
