// Stand-in for Minecraft's Minecraft (host), written from qmodeling's calls.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The client: its level and player, its tick, and what it does with packets from the server. */
public class Minecraft {
	private static Minecraft instance;
	public ClientLevel level;
	public LocalPlayer player;
	private Connection connection;
	private final Consumer<String> output;

	public Minecraft(Consumer<String> output) {
		this.output = output;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	/** Joins a world: the client level, the local player and the link to the server. */
	public void setLevel(ClientLevel level, LocalPlayer player, Connection connection) {
		this.level = level;
		this.player = player;
		this.connection = connection;
	}

	public ServerPlayer getServerPlayer() {
		return connection == null ? null : connection.getServerPlayer();
	}

	/** A line for the console. */
	public void print(String line) {
		output.accept(line);
	}

	public void tick() {
		if (level != null) {
			level.tick();
		}
	}

	/** The server opened a menu: the client builds its copy from the menu type's factory and the extra data. */
	public void handleOpenScreen(MenuType<?> type, int containerId, Component title, byte[] extraData) {
		AbstractContainerMenu menu = type.create(containerId, player.getInventory(), new RegistryFriendlyByteBuf(extraData, level.registryAccess()));
		player.containerMenu = menu;
		print("menu opened: " + BuiltInRegistries.MENU.getKey(type) + " #" + containerId + " \"" + title.getString() + "\"");
		openMenuScreen(type, menu, title);
	}

	/** Screen hook: the screen registered for the menu type (RegisterMenuScreensEvent) is opened here. */
	protected void openMenuScreen(MenuType<?> type, AbstractContainerMenu menu, Component title) {
	}

	public void handleContainerClose(int containerId) {
		if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
			player.containerMenu = null;
			print("menu closed: #" + containerId);
		}
	}
}
