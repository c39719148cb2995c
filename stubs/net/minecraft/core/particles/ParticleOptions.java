// Stand-in for Minecraft's ParticleOptions (host), written from qmodeling's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
	ParticleType<?> getType();
}
