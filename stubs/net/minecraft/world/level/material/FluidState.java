// Stand-in for Minecraft's FluidState (host), written from qmodeling's calls. The stand-in has no fluids: every block holds the empty one.
package net.minecraft.world.level.material;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState();

	private FluidState() {
	}
}
