// Stand-in for Minecraft's LocalPlayer (host), written from qmodeling's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The client's player; its game mode and permission level are what the server last sent. */
public class LocalPlayer extends Player {
	private final Minecraft minecraft;
	private GameType gameType = GameType.SURVIVAL;
	private int permissionLevel;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
		super(level, name);
		this.minecraft = minecraft;
	}

	public void setGameType(GameType gameType) {
		this.gameType = gameType;
	}

	public GameType getGameType() {
		return gameType;
	}

	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	@Override
	protected int getPermissionLevel() {
		return permissionLevel;
	}

	@Override
	public boolean isSpectator() {
		return gameType == GameType.SPECTATOR;
	}

	@Override
	public boolean isCreative() {
		return gameType == GameType.CREATIVE;
	}

	/** Chat lines and action bar messages reach the console here. */
	@Override
	public void displayClientMessage(Component message, boolean overlay) {
		minecraft.print((overlay ? "actionbar: " : "") + message.getString());
	}

	/** Closes the menu here and tells the server. */
	@Override
	public void closeContainer() {
		super.closeContainer();
		ServerPlayer serverPlayer = minecraft.getServerPlayer();
		if (serverPlayer != null) {
			serverPlayer.doCloseContainer();
		}
	}
}
