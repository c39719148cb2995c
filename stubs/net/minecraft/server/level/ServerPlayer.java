// Stand-in for Minecraft's ServerPlayer (host), written from qmodeling's calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;

/** The player on the server; what the client should learn is queued on its connection. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
	private final MinecraftServer server;
	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
	public ServerGamePacketListenerImpl connection;
	private int permissionLevel;
	private int containerCounter;

	public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
		super(level, name);
		this.server = server;
		this.connection = new ServerGamePacketListenerImpl(new Connection(this), this);
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerLevel serverLevel() {
		return (ServerLevel) level();
	}

	/** The host's op switch: 4 for an operator, 0 otherwise. */
	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	@Override
	protected int getPermissionLevel() {
		return permissionLevel;
	}

	@Override
	public boolean isSpectator() {
		return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
	}

	@Override
	public boolean isCreative() {
		return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
	}

	public boolean setGameMode(GameType gameType) {
		return gameMode.changeGameModeForPlayer(gameType);
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, permissionLevel, this, server);
	}

	@Override
	public void sendSystemMessage(Component message) {
		displayClientMessage(message, false);
	}

	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		connection.send(() -> Minecraft.getInstance().player.displayClientMessage(message, overlay));
	}

	public OptionalInt openMenu(MenuProvider provider) {
		return openMenu(provider, buffer -> {
		});
	}

	/**
	 * Makes the server menu, writes the extra data for the client's copy, and tells the client to
	 * open it. A menu already open is closed first.
	 */
	public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
		if (containerMenu != null) {
			closeContainer();
		}
		containerCounter = containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
		if (menu == null) {
			return OptionalInt.empty();
		}
		RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(level().registryAccess());
		extraDataWriter.accept(extraData);
		byte[] bytes = extraData.toByteArray();
		MenuType<?> type = menu.getType();
		Component title = provider.getDisplayName();
		int id = containerCounter;
		connection.send(() -> Minecraft.getInstance().handleOpenScreen(type, id, title, bytes));
		containerMenu = menu;
		return OptionalInt.of(id);
	}

	/** Closes the menu here and on the client. */
	@Override
	public void closeContainer() {
		if (containerMenu != null) {
			int id = containerMenu.containerId;
			connection.send(() -> Minecraft.getInstance().handleContainerClose(id));
		}
		doCloseContainer();
	}

	/** Closes the menu here only, as when the client asked. */
	public void doCloseContainer() {
		if (containerMenu != null) {
			containerMenu.removed(this);
		}
		containerMenu = null;
	}

	/** A menu that is no longer valid is closed. */
	@Override
	public void tick() {
		super.tick();
		if (containerMenu != null && !containerMenu.stillValid(this)) {
			closeContainer();
		}
	}
}
