// Stand-in for Minecraft's MinecraftServer (host), written from qmodeling's calls.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: a world folder, one level and the command tree. */
public class MinecraftServer {
	private final Path worldDirectory;
	private final Commands commands = new Commands();
	private ServerLevel overworld;

	public MinecraftServer(Path worldDirectory) {
		this.worldDirectory = worldDirectory;
	}

	public Path getWorldPath(LevelResource resource) {
		return worldDirectory.resolve(resource.getId()).normalize();
	}

	public Commands getCommands() {
		return commands;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public void setOverworld(ServerLevel overworld) {
		this.overworld = overworld;
	}
}
