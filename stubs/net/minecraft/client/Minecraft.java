// Stand-in for Minecraft's Minecraft (host), written from qmodeling's calls.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: its level and player, its tick, and what it does with packets from the server. */
public class Minecraft {
	private static Minecraft instance;
	public ClientLevel level;
	public LocalPlayer player;
	public final Options options = new Options();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
	public final Font font = new Font();
	public final GameRenderer gameRenderer = new GameRenderer();
	public final ParticleEngine particleEngine = new ParticleEngine();
	public Screen screen;
	/** 854 x 480 GUI pixels at GUI scale 2. */
	private final Window window = new Window(1708, 960, 2.0D);
	private final SoundManager soundManager = new SoundManager();
	private final TextureManager textureManager = new TextureManager();
	private final ModelManager modelManager = new ModelManager();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
	private final ItemRenderer itemRenderer = new ItemRenderer();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera());
	private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(blockRenderer);
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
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

	/** Runs the tasks handed to the main thread, the screen's tick, the level's, then the client tick event. */
	public void tick() {
		runAllTasks();
		if (screen != null) {
			screen.tick();
		}
		if (level != null) {
			level.tick();
		}
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	/** Queues the task for the main thread, which runs it at its next tick or frame. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void runAllTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
	}

	/** A game in one process pauses while a pausing screen is open. */
	public boolean isPaused() {
		return screen != null && screen.isPauseScreen();
	}

	/** Closes the open screen and opens the given one (none for null), laid out for the window. */
	public void setScreen(Screen screen) {
		Screen old = this.screen;
		this.screen = screen;
		if (old != null && old != screen) {
			old.removed();
			print("screen closed: " + old.getClass().getSimpleName());
		}
		if (screen != null) {
			screen.added();
			screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
			print("screen opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
		}
	}

	public Window getWindow() {
		return window;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	public BlockRenderDispatcher getBlockRenderer() {
		return blockRenderer;
	}

	public ItemRenderer getItemRenderer() {
		return itemRenderer;
	}

	public EntityRenderDispatcher getEntityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
		return blockEntityRenderDispatcher;
	}

	public RenderBuffers renderBuffers() {
		return renderBuffers;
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
		Screen menuScreen = MenuScreens.create(type, menu, player.getInventory(), title);
		if (menuScreen != null) {
			setScreen(menuScreen);
		}
	}

	public void handleContainerClose(int containerId) {
		if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
			player.containerMenu = null;
			print("menu closed: #" + containerId);
		}
	}
}
