// Stand-in for Minecraft's AbstractContainerEventHandler (host), written from qmodeling's calls.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
	private GuiEventListener focused;
	private boolean isDragging;

	@Override
	public final boolean isDragging() {
		return isDragging;
	}

	@Override
	public final void setDragging(boolean dragging) {
		isDragging = dragging;
	}

	@Override
	public GuiEventListener getFocused() {
		return focused;
	}

	/**
	 * Moves focus: the old child loses it, the new one gets it.
	 */
	@Override
	public void setFocused(GuiEventListener listener) {
		if (focused == listener) {
			return;
		}
		if (focused != null) {
			focused.setFocused(false);
		}
		if (listener != null) {
			listener.setFocused(true);
		}
		focused = listener;
	}

	@Override
	public void setFocused(boolean focused) {
	}

	@Override
	public boolean isFocused() {
		return focused != null;
	}
}
