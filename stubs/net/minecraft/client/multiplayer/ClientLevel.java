// Stand-in for Minecraft's ClientLevel (host), written from qmodeling's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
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
}
