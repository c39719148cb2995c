// Stand-in for NeoForge's FMLEnvironment (host), written from qmodeling's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The host is a client with its own server, so the physical side is the client. */
public final class FMLEnvironment {
	public static final Dist dist = Dist.CLIENT;

	private FMLEnvironment() {
	}
}
