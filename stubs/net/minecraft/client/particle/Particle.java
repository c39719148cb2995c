// Stand-in for Minecraft's Particle (host), written from qmodeling's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

public abstract class Particle {
	protected final ClientLevel level;
	protected double x;
	protected double y;
	protected double z;
	protected double xd;
	protected double yd;
	protected double zd;

	protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xd = xd;
		this.yd = yd;
		this.zd = zd;
	}

	/**
	 * The light where the particle is.
	 */
	protected int getLightColor(float partialTick) {
		// A null level gives 0 in this stub; Minecraft's Particle makes no such check.
		BlockPos pos = BlockPos.containing(x, y, z);
		return level != null && level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
	}
}
