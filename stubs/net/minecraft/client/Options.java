// Stand-in for Minecraft's Options (host), written from qmodeling's calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
	public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
	public KeyMapping[] keyMappings = {keyInventory};
}
