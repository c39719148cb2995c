// Stand-in for Minecraft's ParticleTypes (host), written from qmodeling's calls. A few common types, and every type the emitter renderer builds options for.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
	public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType());
	public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType());
	public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());
	public static final SimpleParticleType HEART = register("heart", new SimpleParticleType());
	public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType());
	public static final SimpleParticleType NOTE = register("note", new SimpleParticleType());
	public static final ParticleType<DustParticleOptions> DUST = register("dust");
	public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = register("dust_color_transition");
	public static final ParticleType<BlockParticleOption> BLOCK = register("block");
	public static final ParticleType<BlockParticleOption> BLOCK_MARKER = register("block_marker");
	public static final ParticleType<BlockParticleOption> FALLING_DUST = register("falling_dust");
	public static final ParticleType<BlockParticleOption> DUST_PILLAR = register("dust_pillar");
	public static final ParticleType<ItemParticleOption> ITEM = register("item");
	public static final ParticleType<VibrationParticleOption> VIBRATION = register("vibration");
	public static final ParticleType<ShriekParticleOption> SHRIEK = register("shriek");

	/**
	 * Types made here carry no codec for their options, unlike Minecraft's ParticleType, so the
	 * options can't be encoded or sent.
	 */
	private static <T extends ParticleOptions> ParticleType<T> register(String name) {
		return register(name, new ParticleType<T>() {
		});
	}

	private static <T extends ParticleType<?>> T register(String name, T type) {
		return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
	}
}
