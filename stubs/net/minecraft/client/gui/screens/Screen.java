// Stand-in for Minecraft's Screen (host), written from qmodeling's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
	protected final Component title;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	/**
	 * Rebuilds the widgets for the given size.
	 */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		setFocused(null);
		init();
	}

	protected void init() {
	}

	public void added() {
	}

	public void removed() {
	}

	public void tick() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public void onClose() {
		minecraft.setScreen(null);
	}

	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	protected <T extends Renderable> T addRenderableOnly(T renderable) {
		renderables.add(renderable);
		return renderable;
	}

	protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
		children.add(listener);
		return listener;
	}

	protected void removeWidget(GuiEventListener listener) {
		if (listener instanceof Renderable renderable) {
			renderables.remove(renderable);
		}
		children.remove(listener);
		if (getFocused() == listener) {
			setFocused(null);
		}
	}

	protected void clearWidgets() {
		renderables.clear();
		children.clear();
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return children;
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		for (Renderable renderable : List.copyOf(renderables)) {
			renderable.render(guiGraphics, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * Draws nothing in this stub, whereas Minecraft's Screen draws a background behind the
	 * widgets.
	 */
	public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
	}

	/**
	 * Escape closes the screen; other keys go to the focused widget.
	 */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Tab and the arrow keys move no focus in this stub, unlike Minecraft's Screen, which
		// steps through widgets with them.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	public static boolean hasShiftDown() {
		return isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
	}

	/**
	 * Checks the Control keys on every platform; Minecraft's Screen checks the Command keys
	 * instead on macOS.
	 */
	public static boolean hasControlDown() {
		return isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
	}

	public static boolean hasAltDown() {
		return isDown(GLFW.GLFW_KEY_LEFT_ALT) || isDown(GLFW.GLFW_KEY_RIGHT_ALT);
	}

	public static boolean isSelectAll(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_A && hasControlDown() && !hasShiftDown() && !hasAltDown();
	}

	public static boolean isCopy(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_C && hasControlDown() && !hasShiftDown() && !hasAltDown();
	}

	public static boolean isPaste(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_V && hasControlDown() && !hasShiftDown() && !hasAltDown();
	}

	public static boolean isCut(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_X && hasControlDown() && !hasShiftDown() && !hasAltDown();
	}

	private static boolean isDown(int key) {
		return InputConstants.isKeyDown(0L, key);
	}
}
