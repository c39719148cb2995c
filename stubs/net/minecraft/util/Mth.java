// Stand-in for Minecraft's Mth (host), written from qmodeling's calls.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	/** NaN is neither below min nor above max, so it passes through. */
	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}

	public static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0D;
		if (wrapped >= 180.0D) {
			wrapped -= 360.0D;
		}
		if (wrapped < -180.0D) {
			wrapped += 360.0D;
		}
		return wrapped;
	}

	/** Interpolates along the shorter way round the circle. */
	public static float rotLerp(float delta, float start, float end) {
		return start + delta * wrapDegrees(end - start);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	/** Hue, saturation and value in 0..1 to packed 0xRRGGBB. */
	public static int hsvToRgb(float hue, float saturation, float value) {
		int sector = (int) (hue * 6.0F) % 6;
		float fraction = hue * 6.0F - (float) Math.floor(hue * 6.0F);
		float p = value * (1.0F - saturation);
		float q = value * (1.0F - fraction * saturation);
		float t = value * (1.0F - (1.0F - fraction) * saturation);
		float r;
		float g;
		float b;
		switch (sector < 0 ? sector + 6 : sector) {
			case 0 -> { r = value; g = t; b = p; }
			case 1 -> { r = q; g = value; b = p; }
			case 2 -> { r = p; g = value; b = t; }
			case 3 -> { r = p; g = q; b = value; }
			case 4 -> { r = t; g = p; b = value; }
			default -> { r = value; g = p; b = q; }
		}
		return clamp((int) (r * 255.0F), 0, 255) << 16 | clamp((int) (g * 255.0F), 0, 255) << 8 | clamp((int) (b * 255.0F), 0, 255);
	}
}
