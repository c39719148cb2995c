// Stand-in for Minecraft's ClientLevel (host), written from qmodeling's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of the world, filled from what the server sends. */
public class ClientLevel extends Level {
	public ClientLevel(RegistryAccess registryAccess) {
		super(true, registryAccess);
	}

	public void addEntity(Entity entity) {
		addFreshEntity(entity);
	}

	/** The particle goes to the client's particle engine. */
	public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
	}

	/** As addParticle: the stand-in draws every particle whatever the distance. */
	public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		addParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
	}
}
