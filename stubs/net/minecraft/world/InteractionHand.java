// Stand-in for Minecraft's InteractionHand (host), written from qmodeling's calls.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
