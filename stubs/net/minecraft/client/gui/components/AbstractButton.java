// Stand-in for Minecraft's AbstractButton (host), written from qmodeling's calls.
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
	public AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress();

	@Override
	public void onClick(double mouseX, double mouseY) {
		onPress();
	}

	/**
	 * Enter or space presses a focused button.
	 */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Also needs focus here; Minecraft checks only active and visible.
		if (!active || !visible || !isFocused()) {
			return false;
		}
		if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
			return false;
		}
		playDownSound(Minecraft.getInstance().getSoundManager());
		onPress();
		return true;
	}

	@Override
	protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Minecraft draws a sprite and centers the label instead.
		guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF555555);
		guiGraphics.drawString(Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (height - 8) / 2, 0xFFFFFFFF, true);
	}
}
