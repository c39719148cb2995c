/*
 * Client mixin that lets the workspace glow registry draw chosen particles at full brightness by
 * overriding their light lookup before the vanilla calculation runs.
 */
package brivetro.qmodeling.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import brivetro.qmodeling.client.render.WorkspaceParticleGlowRegistry;

@Mixin(Particle.class)
public abstract class ParticleMixin {
	/**
	 * For an emissive particle, returns the packed light value with block and sky light both at 15
	 * and cancels the original method; other particles keep their normal light.
	 */
	@Inject(method = "getLightColor", at = @At("HEAD"), cancellable = true)
	private void qmodeling$forceEmissiveLight(float partialTick, CallbackInfoReturnable<Integer> cir) {
		if (WorkspaceParticleGlowRegistry.isEmissive((Particle) (Object) this)) {
			cir.setReturnValue(0xF000F0);
		}
	}
}
