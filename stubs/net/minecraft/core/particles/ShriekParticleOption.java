// Stand-in for Minecraft's ShriekParticleOption (host), written from qmodeling's calls.
package net.minecraft.core.particles;

public class ShriekParticleOption implements ParticleOptions {
	private final int delay;

	public ShriekParticleOption(int delay) {
		this.delay = delay;
	}

	@Override
	public ParticleType<ShriekParticleOption> getType() {
		return ParticleTypes.SHRIEK;
	}
}
