// Stand-in for Minecraft's GuiGraphics (host), written from qmodeling's calls. Fills draw nothing; strings are recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
	private final PoseStack pose = new PoseStack();
	private final List<String> recorded = new ArrayList<>();

	public PoseStack pose() {
		return pose;
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color) {
	}

	public void enableScissor(int minX, int minY, int maxX, int maxY) {
	}

	public void disableScissor() {
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.getString(), x, y, color, dropShadow);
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
