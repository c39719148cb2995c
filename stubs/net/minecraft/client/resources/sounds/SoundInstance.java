// Stand-in for Minecraft's SoundInstance (host), written from qmodeling's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
	ResourceLocation getLocation();
}
