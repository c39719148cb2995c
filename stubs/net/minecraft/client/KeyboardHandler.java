// Stand-in for Minecraft's KeyboardHandler (host), written from qmodeling's calls. The clipboard is a string in memory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
	private final Minecraft minecraft;
	private String clipboard = "";

	public KeyboardHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void setClipboard(String text) {
		clipboard = text;
	}

	public String getClipboard() {
		return clipboard;
	}

	/**
	 * A key event from the keyboard: an open screen gets it, and a key it does not take goes
	 * nowhere; with no screen open, the key presses the key mappings bound to it (counted as a
	 * click). A release always lets them go.
	 */
	public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
		boolean down = action != GLFW.GLFW_RELEASE;
		InputConstants.setKeyDown(key, down);
		Screen screen = minecraft.screen;
		if (!down) {
			KeyMapping.set(key, false);
			if (screen != null) {
				screen.keyReleased(key, scanCode, modifiers);
			}
		} else if (screen != null) {
			screen.keyPressed(key, scanCode, modifiers);
		} else {
			KeyMapping.set(key, true);
			if (action == GLFW.GLFW_PRESS) {
				KeyMapping.click(key);
			}
		}
	}

	/**
	 * A typed character, for the open screen.
	 */
	public void charTyped(long window, int codePoint, int modifiers) {
		if (minecraft.screen != null) {
			minecraft.screen.charTyped((char) codePoint, modifiers);
		}
	}
}
