// Stand-in for Minecraft's MapColor (host), written from qmodeling's calls.
package net.minecraft.world.level.material;

/**
 * Only four of Minecraft's map colours exist here.
 */
public final class MapColor {
	public static final MapColor NONE = new MapColor(0, 0);
	public static final MapColor STONE = new MapColor(11, 0x707070);
	public static final MapColor WOOD = new MapColor(13, 0x8F7748);
	public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);

	public final int id;
	public final int col;

	private MapColor(int id, int col) {
		this.id = id;
		this.col = col;
	}
}
