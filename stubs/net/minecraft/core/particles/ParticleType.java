// Stand-in for Minecraft's ParticleType (host), written from qmodeling's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
