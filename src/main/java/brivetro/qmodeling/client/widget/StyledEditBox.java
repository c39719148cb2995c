/*
 * Text field drawn on an opaque black inset background with a thin translucent inner border that
 * brightens while focused, in place of the EditBox frame. renderWidget briefly moves and narrows
 * the widget to a padded, vertically centered text area, lets EditBox draw the text and cursor
 * there, then restores the real bounds before drawing the border.
 */
package brivetro.qmodeling.client.widget;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class StyledEditBox extends EditBox {

    /**
     * Border alpha is 0x59, raised to 0x99 while focused.
     */
    private static final int BORDER_COLOR = 0x59FFFFFF;
    private static final int FOCUSED_BORDER_COLOR = 0x99FFFFFF;

    public StyledEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        // With the built-in frame off, EditBox draws text at the widget's own x and y, which is
        // why renderWidget shifts the bounds to add padding.
        setBordered(false);
        setTextColor(0xFFFFFFFF);
        setTextColorUneditable(0xFFB8B8B8);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!this.visible) return;

        int left = getX();
        int top = getY();
        int right = left + getWidth();
        int bottom = top + getHeight();

        // Inset by 1 on each side, leaving the outermost pixel ring undrawn.
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF000000);

        int originalX = left;
        int originalY = top;
        int originalW = getWidth();
        int originalH = getHeight();

        int horizontalPadding = 4;
        // Falls back to 8 when there is no client instance.
        int lineHeight = Minecraft.getInstance() == null ? 8 : Objects.requireNonNull(Minecraft.getInstance().font).lineHeight;
        setX(left + horizontalPadding);
        // Height 20 with line height 9 places the text at top + 5, never less than 1 below the
        // top.
        setY(top + Math.max(1, (originalH - lineHeight) / 2));
        setWidth(Math.max(1, originalW - horizontalPadding * 2));
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        // Restored straight after drawing so layout and mouse hit tests use the real bounds; left
        // shifted, the box would creep 4 pixels right every frame.
        setX(originalX);
        setY(originalY);
        setWidth(originalW);
        setHeight(originalH);

        // Drawn last on the same inset rectangle, so it sits over the background.
        drawInsideBorder(guiGraphics, left + 1, top + 1, right - 1, bottom - 1, isFocused() ? FOCUSED_BORDER_COLOR : BORDER_COLOR, 1);
    }

    private static void drawInsideBorder(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color, int thickness) {
        int size = Math.max(1, thickness);
        guiGraphics.fill(left, top, right, top + size, color);
        guiGraphics.fill(left, bottom - size, right, bottom, color);
        guiGraphics.fill(left, top + size, left + size, bottom - size, color);
        guiGraphics.fill(right - size, top + size, right, bottom - size, color);
    }
}
