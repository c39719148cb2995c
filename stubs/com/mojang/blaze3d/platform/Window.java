// Stand-in for Mojang's Window (host), written from qmodeling's calls. No window opens: it holds the sizes screens lay out in.
package com.mojang.blaze3d.platform;

public final class Window {
	private final int width;
	private final int height;
	private final double guiScale;

	public Window(int width, int height, double guiScale) {
		this.width = width;
		this.height = height;
		this.guiScale = guiScale;
	}

	/** The window's handle; there is no native window, so 0. */
	public long getWindow() {
		return 0L;
	}

	public double getGuiScale() {
		return guiScale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / guiScale);
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / guiScale);
	}
}
