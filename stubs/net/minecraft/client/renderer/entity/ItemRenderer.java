// Stand-in for Minecraft's ItemRenderer (host), written from qmodeling's calls. It draws nothing and records each item.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
	private final List<String> recorded = new ArrayList<>();

	public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay, PoseStack poseStack,
							 MultiBufferSource bufferSource, Level level, int seed) {
		if (stack.isEmpty()) {
			return;
		}
		Vector3f origin = poseStack.last().pose().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
		recorded.add(String.format(Locale.ROOT, "item %s at %.2f %.2f %.2f", BuiltInRegistries.ITEM.getKey(stack.getItem()), origin.x, origin.y, origin.z));
	}

	/**
	 * One line an item drawn: "item id at x y z", where the pose put the item's centre.
	 */
	public List<String> recorded() {
		return recorded;
	}
}
