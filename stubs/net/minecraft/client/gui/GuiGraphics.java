// Stand-in for Minecraft's GuiGraphics (host), written from qmodeling's calls. Fills draw nothing; strings and items are recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
	private final PoseStack pose = new PoseStack();
	private final List<String> recorded = new ArrayList<>();

	public PoseStack pose() {
		return pose;
	}

	/**
	 * Draws nothing here, unlike Minecraft, which fills the rectangle with the color.
	 */
	public void fill(int minX, int minY, int maxX, int maxY, int color) {
	}

	/**
	 * Clips nothing here; Minecraft limits drawing to this rectangle until disableScissor.
	 */
	public void enableScissor(int minX, int minY, int maxX, int maxY) {
	}

	public void disableScissor() {
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.getString(), x, y, color, dropShadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.text(), x, y, color, dropShadow);
	}

	public void drawCenteredString(Font font, Component text, int x, int y, int color) {
		drawString(font, text, x - font.width(text) / 2, y, color, true);
	}

	/** Records the item and where its 16 x 16 icon starts. */
	public void renderItem(ItemStack stack, int x, int y) {
		// Records a line instead of drawing the item's model as Minecraft does.
		Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
		recorded.add(String.format(Locale.ROOT, "item %s at %d %d", BuiltInRegistries.ITEM.getKey(stack.getItem()), Math.round(at.x), Math.round(at.y)));
	}

	/** The frame's buffers, shared with the world's rendering. */
	public MultiBufferSource.BufferSource bufferSource() {
		return Minecraft.getInstance().renderBuffers().bufferSource();
	}

	public void flush() {
		bufferSource().endBatch();
	}

	public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
		if (text == null) {
			return 0;
		}
		Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
		recorded.add(String.format(Locale.ROOT, "text \"%s\" at %d %d", text, Math.round(at.x), Math.round(at.y)));
		return x + font.width(text) + (dropShadow ? 1 : 0);
	}

	/**
	 * One line a string drawn: its text and its screen position.
	 */
	public List<String> recorded() {
		return recorded;
	}
}
