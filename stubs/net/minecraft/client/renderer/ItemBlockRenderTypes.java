// Stand-in for Minecraft's ItemBlockRenderTypes (host), written from qmodeling's calls.
package net.minecraft.client.renderer;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class ItemBlockRenderTypes {
	private ItemBlockRenderTypes() {
	}

	/** The render type the block's model draws in first, solid when it names none. */
	public static RenderType getRenderType(BlockState state) {
		Iterator<RenderType> types = Minecraft.getInstance().getBlockRenderer().getBlockModel(state)
			.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY).iterator();
		return types.hasNext() ? types.next() : RenderType.solid();
	}
}
