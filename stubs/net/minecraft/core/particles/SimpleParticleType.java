// Stand-in for Minecraft's SimpleParticleType (host), written from qmodeling's calls.
package net.minecraft.core.particles;

/**
 * A particle type without parameters, which is its own options.
 */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	@Override
	public SimpleParticleType getType() {
		return this;
	}
}
