// Stand-in for Minecraft's SimpleSoundInstance (host), written from qmodeling's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
	private final ResourceLocation location;
	private final float volume;
	private final float pitch;

	public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
		this.location = location;
		this.volume = volume;
		this.pitch = pitch;
	}

	/**
	 * A sound of the interface, heard the same wherever the player is.
	 */
	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
		return new SimpleSoundInstance(sound.getLocation(), 0.25F, pitch);
	}

	@Override
	public ResourceLocation getLocation() {
		return location;
	}
}
