// Stand-in for Minecraft's ObjectSelectionList (host), written from qmodeling's calls. It also holds what the mod calls of the selection list it extends.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A scrolling list of rows of one height. Row i starts at the top plus i row heights, less the
 * scroll amount; a click goes to the row under the mouse, the wheel scrolls half a row a notch.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
	protected final Minecraft minecraft;
	protected final int itemHeight;
	private final List<E> children = new ArrayList<>();
	private double scrollAmount;
	private E selected;

	public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
		super(0, y, width, height, Component.empty());
		this.minecraft = minecraft;
		this.itemHeight = itemHeight;
	}

	public List<E> children() {
		return children;
	}

	protected void clearEntries() {
		children.clear();
		selected = null;
	}

	protected int addEntry(E entry) {
		children.add(entry);
		return children.size() - 1;
	}

	public void setSelected(E entry) {
		selected = entry;
	}

	/** The height of a row, for the host. */
	public int itemHeight() {
		return itemHeight;
	}

	public int getRowWidth() {
		return 220;
	}

	public int getRowLeft() {
		return getX() + width / 2 - getRowWidth() / 2;
	}

	public int getRowTop(int index) {
		return getY() - (int) scrollAmount + index * itemHeight;
	}

	protected int getScrollbarPosition() {
		return getX() + width - 6;
	}

	protected int getMaxPosition() {
		return children.size() * itemHeight;
	}

	public int getMaxScroll() {
		return Math.max(0, getMaxPosition() - height);
	}

	public double getScrollAmount() {
		return scrollAmount;
	}

	public void setScrollAmount(double amount) {
		scrollAmount = Mth.clamp(amount, 0.0D, getMaxScroll());
	}

	public int getRight() {
		return getX() + width;
	}

	public int getBottom() {
		return getY() + height;
	}

	/** The row under the point, within the row's left and width, or null. */
	protected final E getEntryAtPosition(double mouseX, double mouseY) {
		if (mouseX < getRowLeft() || mouseX > getRowLeft() + getRowWidth() || mouseY < getY() || mouseY >= getBottom()) {
			return null;
		}
		int index = Mth.floor((mouseY - getY() + scrollAmount) / itemHeight);
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!visible || !isMouseOver(mouseX, mouseY)) {
			return false;
		}
		E entry = getEntryAtPosition(mouseX, mouseY);
		if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
			setSelected(entry);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0D);
		return true;
	}

	/** The background and separators, then each row that shows in the viewport. */
	@Override
	public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		renderListBackground(guiGraphics);
		guiGraphics.enableScissor(getX(), getY(), getRight(), getBottom());
		for (int i = 0; i < children.size(); i++) {
			int top = getRowTop(i);
			if (top + itemHeight >= getY() && top <= getBottom()) {
				boolean hovering = mouseX >= getRowLeft() && mouseX < getRowLeft() + getRowWidth() && mouseY >= top && mouseY < top + itemHeight;
				children.get(i).render(guiGraphics, i, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, hovering, partialTick);
			}
		}
		guiGraphics.disableScissor();
		renderListSeparators(guiGraphics);
	}

	protected void renderListBackground(GuiGraphics guiGraphics) {
		guiGraphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000);
	}

	protected void renderListSeparators(GuiGraphics guiGraphics) {
		guiGraphics.fill(getX(), getY() - 1, getRight(), getY(), 0xFF000000);
		guiGraphics.fill(getX(), getBottom(), getRight(), getBottom() + 1, 0xFF000000);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
		if (selected != null) {
			narrationElementOutput.add(NarratedElementType.TITLE, selected.getNarration());
		}
	}

	/** A row of the list. */
	public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
		private boolean focused;

		public abstract Component getNarration();

		public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY,
									boolean hovering, float partialTick);

		@Override
		public void setFocused(boolean focused) {
			this.focused = focused;
		}

		@Override
		public boolean isFocused() {
			return focused;
		}
	}
}
