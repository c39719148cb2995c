// Stand-in for Minecraft's SoundType (host), written from qmodeling's calls.
package net.minecraft.world.level.block;

/**
 * Name only; Minecraft's SoundType adds volume, pitch and sounds.
 */
public final class SoundType {
	public static final SoundType STONE = new SoundType("stone");
	public static final SoundType WOOD = new SoundType("wood");
	public static final SoundType GLASS = new SoundType("glass");
	public static final SoundType METAL = new SoundType("metal");

	private final String name;

	private SoundType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
