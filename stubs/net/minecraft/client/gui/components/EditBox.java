// Stand-in for Minecraft's EditBox (host), written from qmodeling's calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: typed characters go in at the cursor, replacing the selection.
 */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private boolean bordered = true;
	private boolean isEditable = true;
	private boolean canLoseFocus = true;
	private Component hint;
	private int cursorPos;
	private int highlightPos;
	private int textColor = 0xFFE0E0E0;
	private int textColorUneditable = 0xFF707070;
	private Consumer<String> responder;
	private Predicate<String> filter = Objects::nonNull;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public void setFilter(Predicate<String> filter) {
		this.filter = filter;
	}

	public void setValue(String text) {
		if (!filter.test(text)) {
			return;
		}
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		moveCursorToEnd(false);
		onValueChange();
	}

	public String getValue() {
		return value;
	}

	public String getHighlighted() {
		return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
			onValueChange();
		}
	}

	/**
	 * Replaces the selection with the text, cut to the room left under the maximum length.
	 */
	public void insertText(String text) {
		int start = Math.min(cursorPos, highlightPos);
		int end = Math.max(cursorPos, highlightPos);
		StringBuilder allowed = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (isAllowedCharacter(c)) {
				allowed.append(c);
			}
		}
		int room = maxLength - value.length() + (end - start);
		String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
		String next = value.substring(0, start) + inserted + value.substring(end);
		if (!filter.test(next)) {
			return;
		}
		value = next;
		moveCursorTo(start + inserted.length(), false);
		onValueChange();
	}

	public void deleteChars(int count) {
		if (value.isEmpty()) {
			return;
		}
		if (highlightPos != cursorPos) {
			insertText("");
			return;
		}
		int target = Math.max(0, Math.min(value.length(), cursorPos + count));
		int start = Math.min(target, cursorPos);
		int end = Math.max(target, cursorPos);
		String next = value.substring(0, start) + value.substring(end);
		if (start == end || !filter.test(next)) {
			return;
		}
		value = next;
		moveCursorTo(start, false);
		onValueChange();
	}

	public void moveCursor(int delta, boolean select) {
		moveCursorTo(cursorPos + delta, select);
	}

	public void moveCursorTo(int pos, boolean select) {
		setCursorPosition(pos);
		if (!select) {
			setHighlightPos(cursorPos);
		}
	}

	public void moveCursorToStart(boolean select) {
		moveCursorTo(0, select);
	}

	public void moveCursorToEnd(boolean select) {
		moveCursorTo(value.length(), select);
	}

	public void setCursorPosition(int pos) {
		cursorPos = Math.max(0, Math.min(value.length(), pos));
	}

	public int getCursorPosition() {
		return cursorPos;
	}

	public void setHighlightPos(int pos) {
		highlightPos = Math.max(0, Math.min(value.length(), pos));
	}

	/** Grey text shown while the box is empty. */
	public void setHint(Component hint) {
		this.hint = hint;
	}

	public void setCanLoseFocus(boolean canLoseFocus) {
		this.canLoseFocus = canLoseFocus;
	}

	@Override
	public void setFocused(boolean focused) {
		if (canLoseFocus || focused) {
			super.setFocused(focused);
		}
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	public void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setTextColorUneditable(int color) {
		textColorUneditable = color;
	}

	public boolean canConsumeInput() {
		return visible && isFocused() && isEditable;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!canConsumeInput()) {
			return false;
		}
		if (Screen.isSelectAll(keyCode)) {
			moveCursorToEnd(false);
			setHighlightPos(0);
			return true;
		}
		if (Screen.isCopy(keyCode)) {
			Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
			return true;
		}
		if (Screen.isPaste(keyCode)) {
			insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
			return true;
		}
		if (Screen.isCut(keyCode)) {
			Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
			insertText("");
			return true;
		}
		boolean select = Screen.hasShiftDown();
		// Control does not change these keys in this stub: arrows, Backspace and Delete act one
		// character at a time, while Minecraft's EditBox moves and deletes by word when Control is
		// held.
		switch (keyCode) {
			case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
			case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
			case GLFW.GLFW_KEY_LEFT -> moveCursor(-1, select);
			case GLFW.GLFW_KEY_RIGHT -> moveCursor(1, select);
			case GLFW.GLFW_KEY_HOME -> moveCursorToStart(select);
			case GLFW.GLFW_KEY_END -> moveCursorToEnd(select);
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (!canConsumeInput() || !isAllowedCharacter(codePoint)) {
			return false;
		}
		insertText(Character.toString(codePoint));
		return true;
	}

	/**
	 * Puts the cursor at the clicked character.
	 */
	@Override
	public void onClick(double mouseX, double mouseY) {
		int offset = (int) mouseX - textX();
		int index = 0;
		while (index < value.length() && font.width(value.substring(0, index + 1)) <= offset) {
			index++;
		}
		moveCursorTo(index, Screen.hasShiftDown());
	}

	/**
	 * Draws the whole value from the left edge with no cursor, selection highlight or horizontal
	 * scrolling, all of which Minecraft's EditBox draws; onClick likewise measures from the left
	 * edge with no scroll offset.
	 */
	@Override
	protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		if (bordered) {
			guiGraphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
			guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
		}
		guiGraphics.drawString(font, value, textX(), bordered ? getY() + (height - 8) / 2 : getY(), isEditable ? textColor : textColorUneditable, true);
		if (hint != null && value.isEmpty() && !isFocused()) {
			guiGraphics.drawString(font, hint, textX(), bordered ? getY() + (height - 8) / 2 : getY(), 0xFF808080, false);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
		// Only the message is narrated in this stub; Minecraft's EditBox also narrates the typed
		// value.
		narrationElementOutput.add(NarratedElementType.TITLE, getMessage());
	}

	private int textX() {
		return bordered ? getX() + 4 : getX();
	}

	private void onValueChange() {
		setHighlightPos(Math.min(highlightPos, value.length()));
		setCursorPosition(cursorPos);
		if (responder != null) {
			responder.accept(value);
		}
	}

	private static boolean isAllowedCharacter(char c) {
		return c != '\u00a7' && c >= ' ' && c != 127;
	}
}
