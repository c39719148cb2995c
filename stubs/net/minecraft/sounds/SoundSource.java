// Stand-in for Minecraft's SoundSource (host), written from qmodeling's calls.
package net.minecraft.sounds;

public enum SoundSource {
	MASTER,
	BLOCKS,
	PLAYERS
}
