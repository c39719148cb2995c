// Stand-in for Minecraft's SoundManager (host), written from qmodeling's calls. Nothing is heard: each sound played is recorded.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private final List<SoundInstance> played = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
	}

	/**
	 * The sounds played so far.
	 */
	public List<SoundInstance> played() {
		return played;
	}
}
