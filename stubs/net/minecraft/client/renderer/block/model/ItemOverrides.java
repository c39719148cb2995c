// Stand-in for Minecraft's ItemOverrides (host), written from qmodeling's calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
	public static final ItemOverrides EMPTY = new ItemOverrides();
}
