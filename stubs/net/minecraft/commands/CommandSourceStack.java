// Stand-in for Minecraft's CommandSourceStack (host), written from qmodeling's calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: where replies go, the permission level, the entity if any. */
public class CommandSourceStack {
	private final CommandSource source;
	private final int permissionLevel;
	private final Entity entity;
	private final MinecraftServer server;

	public CommandSourceStack(CommandSource source, int permissionLevel, Entity entity, MinecraftServer server) {
		this.source = source;
		this.permissionLevel = permissionLevel;
		this.entity = entity;
		this.server = server;
	}

	public boolean hasPermission(int level) {
		return permissionLevel >= level;
	}

	public Entity getEntity() {
		return entity;
	}

	public ServerPlayer getPlayer() {
		return entity instanceof ServerPlayer player ? player : null;
	}

	public MinecraftServer getServer() {
		return server;
	}

	/** The reply goes to the source; with one player there are no other operators to tell. */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		source.sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		source.sendSystemMessage(message);
	}
}
