// Stand-in for NeoForge's ClientTickEvent (host), written from qmodeling's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
	/**
	 * Posted on the game bus after each client tick.
	 */
	public static class Post extends ClientTickEvent {
	}
}
