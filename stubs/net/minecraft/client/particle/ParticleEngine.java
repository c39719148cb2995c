// Stand-in for Minecraft's ParticleEngine (host), written from qmodeling's calls. Particles are kept as spawned; none moves or expires.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
	private final List<Particle> particles = new ArrayList<>();

	public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
		ResourceLocation type = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
		Particle particle = new Particle(Minecraft.getInstance().level, x, y, z, xd, yd, zd) {
			@Override
			public String toString() {
				return String.format(Locale.ROOT, "particle %s at %.2f %.2f %.2f", type, this.x, this.y, this.z);
			}
		};
		particles.add(particle);
		return particle;
	}

	/**
	 * The particles spawned so far; each prints as "particle id at x y z".
	 */
	public List<Particle> particles() {
		return particles;
	}
}
