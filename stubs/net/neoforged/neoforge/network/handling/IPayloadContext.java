// Stand-in for NeoForge's IPayloadContext (host), written from qmodeling's calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
	/** The sender on the server, the local player on the client. */
	Player player();
}
