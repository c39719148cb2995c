// Stand-in for Mojang's InputConstants (host), written from qmodeling's calls. The keys held down are those the host's keyboard pressed.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
	private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

	public static boolean isKeyDown(long window, int key) {
		return HELD.contains(key);
	}

	/**
	 * Called by the host's keyboard as a key goes down or up.
	 */
	public static void setKeyDown(int key, boolean down) {
		if (down) {
			HELD.add(key);
		} else {
			HELD.remove(key);
		}
	}

	public enum Type {
		KEYSYM,
		SCANCODE
	}

	/** A key of a kind: a key code (KEYSYM) or a scan code. */
	public static final class Key {
		private final Type type;
		private final int value;

		public Key(Type type, int value) {
			this.type = type;
			this.value = value;
		}

		public Type getType() {
			return type;
		}

		public int getValue() {
			return value;
		}
	}
}
