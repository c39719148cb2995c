/*
 * Records which particles should render as emissive, without keeping any particle alive.
 */
package brivetro.qmodeling.client.render;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.particle.Particle;

public final class WorkspaceParticleGlowRegistry {
    /**
     * Weak keys let dead particles be collected without explicit removal, and the synchronized
     * wrapper guards concurrent puts and lookups.
     */
    private static final Map<Particle, Boolean> EMISSIVE_PARTICLES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WorkspaceParticleGlowRegistry() {
    }

    public static void markEmissive(Particle particle) {
        if (particle == null) {
            return;
        }

        EMISSIVE_PARTICLES.put(particle, Boolean.TRUE);
    }

    public static boolean isEmissive(Particle particle) {
        return particle != null && EMISSIVE_PARTICLES.containsKey(particle);
    }
}
