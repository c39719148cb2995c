// Stand-in for Mojang's RenderSystem (host), written from qmodeling's calls. There is no GPU: the calls change nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
	private RenderSystem() {
	}

	public static void enableDepthTest() {
	}

	public static void depthFunc(int func) {
	}

	public static void depthMask(boolean mask) {
	}
}
