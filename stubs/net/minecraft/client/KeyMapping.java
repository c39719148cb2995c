// Stand-in for Minecraft's KeyMapping (host), written from qmodeling's calls.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
	private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

	private final String name;
	private final String category;
	private final int key;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, int keyCode, String category) {
		this.name = name;
		this.key = keyCode;
		this.category = category;
		ALL.add(this);
	}

	/**
	 * Counts a press of the key for every mapping bound to it.
	 */
	public static void click(int keyCode) {
		for (KeyMapping mapping : ALL) {
			if (mapping.key == keyCode) {
				mapping.clickCount++;
			}
		}
	}

	/**
	 * Holds or releases the key for every mapping bound to it.
	 */
	public static void set(int keyCode, boolean down) {
		for (KeyMapping mapping : ALL) {
			if (mapping.key == keyCode) {
				mapping.setDown(down);
			}
		}
	}

	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean down) {
		isDown = down;
	}

	public boolean matches(int keyCode, int scanCode) {
		return keyCode == key;
	}

	public InputConstants.Key getKey() {
		return new InputConstants.Key(InputConstants.Type.KEYSYM, key);
	}
}
