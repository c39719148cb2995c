// Stand-in for Minecraft's Font (host), written from qmodeling's calls. Every character is 6 pixels wide; text drawn in the world is recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	private static final int CHAR_WIDTH = 6;

	public final int lineHeight = 9;
	private final List<String> recorded = new ArrayList<>();

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
	}

	public int width(FormattedText text) {
		return width(text.getString());
	}

	public int width(FormattedCharSequence text) {
		return width(text.text());
	}

	/** The longest start of the text that fits in the width. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int end = 0;
		while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
			end++;
		}
		return text.substring(0, end);
	}

	/**
	 * Wraps at spaces and line breaks; a word wider than the line stays whole.
	 */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String line = null;
			for (String word : paragraph.split(" ", -1)) {
				String joined = line == null ? word : line + " " + word;
				if (line != null && width(joined) > maxWidth) {
					lines.add(sequence(line));
					line = word;
				} else {
					line = joined;
				}
			}
			lines.add(sequence(line));
		}
		return lines;
	}

	public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
						   MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
		Vector3f at = matrix.transformPosition(x, y, 0.0F, new Vector3f());
		recorded.add(String.format(Locale.ROOT, "text \"%s\" at %.2f %.2f %.2f", text.text(), at.x, at.y, at.z));
		return (int) x + width(text);
	}

	/**
	 * One line a string drawn in the world: its text and where the pose put its start.
	 */
	public List<String> recorded() {
		return recorded;
	}

	private static FormattedCharSequence sequence(String text) {
		return () -> text;
	}

	public enum DisplayMode {
		NORMAL,
		SEE_THROUGH,
		POLYGON_OFFSET
	}
}
