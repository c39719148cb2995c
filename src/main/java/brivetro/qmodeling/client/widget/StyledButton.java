/*
 * Draws a flat, translucent button with a drop shadow, a scaled inner border and a label that is
 * centered when it fits and otherwise scrolls back and forth inside the padding. Colors live in
 * static fields filled by applyTheme from the static initializer, so every instance shares them,
 * while each button's accent flag and tint choose its enabled fill in resolveButtonFill. The
 * static uiScale and textScale feed scaled for pixel sizes and drawScaledString for the label, so
 * changing them affects all buttons on their next render. Clicks play
 * WorkspaceUiSounds.playButtonClick in place of the Button's own sound.
 */
package brivetro.qmodeling.client.widget;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import brivetro.qmodeling.client.WorkspaceUiSounds;

public class StyledButton extends Button {
    /**
     * Milliseconds the marquee holds still at each end of its travel.
     */
    private static final long MARQUEE_PAUSE_MS = 420L;
    /**
     * Scroll speed; travel time is overflow divided by this, with a floor of 900 ms applied in
     * renderWidget.
     */
    private static final double MARQUEE_PIXELS_PER_SECOND = 34.0;

    /**
     * Kept within 0.75 to 1.0 by setUiScale; multiplies pixel sizes in scaled.
     */
    private static double uiScale = 1.0;
    /**
     * Kept within 0.5 to 1.2 by setTextScale; used both to measure the label for layout and to
     * scale it when drawing.
     */
    private static double textScale = 1.0;

    /**
     * Shared ARGB colors for every button, set by applyTheme; renderWidget picks the disabled,
     * normal or hover variant each frame.
     */
    private static int disabledBorderColor;
    private static int borderColor;
    private static int hoverBorderColor;
    private static int disabledBgColor;
    private static int bgColor;
    private static int hoverBgColor;
    private static int disabledTextColor;
    private static int textColor;
    private static int shadowColor;

    static {
        applyTheme(0x57A9F5);
    }

    private boolean accent;
    /**
     * Per-button RGB base for the fill, darkened toward black in resolveButtonFill; setTintRgb
     * keeps it to 24 bits.
     */
    private int tintRgb = 0x898989;
    /**
     * Explicit tooltip; when null, getHoverTooltip falls back to the label.
     */
    private Component hoverTooltip;

    public StyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
    }

    /**
     * Borders are white at rising alpha (42, 89, 144) from disabled to hover, fills are black at
     * 82, 128 and 160, so a hovered button shows a brighter edge over a darker base.
     */
    public static void applyTheme(int tintRgb) {
        disabledBorderColor = withAlpha(0xFFFFFF, 42);
        borderColor = withAlpha(0xFFFFFF, 89);
        hoverBorderColor = withAlpha(0xFFFFFF, 144);

        disabledBgColor = withAlpha(0x000000, 82);
        bgColor = withAlpha(0x000000, 128);
        hoverBgColor = withAlpha(0x000000, 160);

        disabledTextColor = 0xFF888888;
        textColor = 0xFFFFFFFF;
        shadowColor = withAlpha(0x000000, 128);
    }

    public static void setUiScale(double scale) {
        // Buttons can only shrink: 0.5 becomes 0.75 and 1.5 becomes 1.0.
        uiScale = Math.max(0.75, Math.min(1.0, scale));
    }

    public static void setTextScale(double scale) {
        textScale = Math.max(0.5, Math.min(1.2, scale));
    }

    public void setAccent(boolean accent) {
        this.accent = accent;
    }

    public StyledButton setTintRgb(int tintRgb) {
        // Drops any alpha byte so withAlpha can add its own later.
        this.tintRgb = tintRgb & 0xFFFFFF;
        return this;
    }

    public StyledButton setHoverTooltip(Component hoverTooltip) {
        this.hoverTooltip = hoverTooltip;
        return this;
    }

    /**
     * Returns the explicit tooltip, else the label if it has non-blank text, else null so a caller
     * can show nothing.
     */
    public Component getHoverTooltip() {
        if (this.hoverTooltip != null) {
            return this.hoverTooltip;
        }
        if (getMessage() != null && !getMessage().getString().isBlank()) {
            return getMessage();
        }
        return null;
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        WorkspaceUiSounds.playButtonClick();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;

        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        // Keyboard focus counts as hover, so a focused button uses the hover border and fill.
        boolean hovered = isHoveredOrFocused();

        int border = !active ? disabledBorderColor : (hovered ? hoverBorderColor : borderColor);
        int bg = resolveButtonFill(hovered);
        int text = !active ? disabledTextColor : textColor;
        int shadowOffset = scaled(1);
        int innerBorder = scaled(1);

        // The shadow is the button rectangle shifted down and drawn first, so the fill covers all
        // of it but the bottom strip.
        guiGraphics.fill(left, top + shadowOffset, right, bottom + shadowOffset, shadowColor);
        guiGraphics.fill(left, top, right, bottom, bg);
        drawInsideBorder(guiGraphics, left, top, right, bottom, border, innerBorder);

        int pad = scaled(2);
        int textAreaLeft = left + pad;
        int textAreaRight = right - pad;
        int textAreaWidth = Math.max(0, textAreaRight - textAreaLeft);

        Font font = Minecraft.getInstance().font;
        int lineHeight = Objects.requireNonNull(font).lineHeight;
        int scaledLineHeight = Math.max(1, (int) Math.round(lineHeight * textScale));
        // Centers the scaled line vertically, at least one pixel below the top; height 20 with
        // line height 9 at scale 1 gives top + 5.
        int textY = top + Math.max(1, (height - scaledLineHeight) / 2);
        int rawTextWidth = font.width(getMessage());
        int textWidth = Math.max(1, (int) Math.round(rawTextWidth * textScale));

        // Clips the label to the padded area so scrolled text stays off the border; the scissor is
        // disabled after either branch.
        guiGraphics.enableScissor(textAreaLeft, top + scaled(2), textAreaRight, bottom - scaled(2));
        if (textWidth <= textAreaWidth) {
            // Centered on the full button width, not on the padded area.
            int textX = left + (width - textWidth) / 2;
            drawScaledString(guiGraphics, font, getMessage(), textX, textY, text, shadowColor);
        } else {
            double overflow = textWidth - textAreaWidth;
            // Overflow 17 px would take 500 ms, so 900 is used; overflow 68 px takes 2000 ms.
            double travelMs = Math.max(900.0, (overflow / MARQUEE_PIXELS_PER_SECOND) * 1000.0);
            // One cycle is pause, scroll left, pause, scroll back; with 2000 ms of travel that is
            // 420 + 2000 + 420 + 2000 = 4840 ms.
            double cycleMs = MARQUEE_PAUSE_MS + travelMs + MARQUEE_PAUSE_MS + travelMs;
            long cycle = Math.max(1L, (long) Math.ceil(cycleMs));
            // Phase comes from wall-clock time, so no per-button state is kept and buttons with
            // equal overflow scroll in step.
            double t = (System.currentTimeMillis() % cycle);

            double offset;
            // Offset 0 puts the start of the label at the left edge; offset equal to overflow puts
            // its end at the right edge.
            if (t < MARQUEE_PAUSE_MS) {
                offset = 0.0;
            } else if (t < MARQUEE_PAUSE_MS + travelMs) {
                offset = ((t - MARQUEE_PAUSE_MS) / travelMs) * overflow;
            } else if (t < MARQUEE_PAUSE_MS + travelMs + MARQUEE_PAUSE_MS) {
                offset = overflow;
            } else {
                // Fraction of the return trip, moving the offset linearly from overflow back to 0.
                double back = (t - (MARQUEE_PAUSE_MS + travelMs + MARQUEE_PAUSE_MS)) / travelMs;
                offset = overflow - back * overflow;
            }

            int textX = textAreaLeft - (int) Math.round(offset);
            drawScaledString(guiGraphics, font, getMessage(), textX, textY, text, shadowColor);
        }
        guiGraphics.disableScissor();
    }

    /**
     * Disabled buttons use the shared disabled fill; otherwise a normal button darkens the tint by
     * 42% (34% hovered) at alpha 160 (178), and an accent button by only 18% (10%) at alpha 230
     * (242), so it is brighter and nearly opaque. The default tint 0x898989, unhovered and not
     * accent, gives channel 79 and color 0xA04F4F4F.
     */
    private int resolveButtonFill(boolean hovered) {
        if (!active) {
            return disabledBgColor;
        }

        if (!accent) {
            int neutralShade = mixRgb(tintRgb, 0x000000, hovered ? 0.34 : 0.42);
            return withAlpha(neutralShade, hovered ? 178 : 160);
        }

        int alpha = hovered ? 242 : 230;
        int shade = mixRgb(tintRgb, 0x000000, hovered ? 0.1 : 0.18);
        return withAlpha(shade, alpha);
    }

    /**
     * Puts the alpha, masked to 0 to 255, in the top byte over the low 24 bits;
     * withAlpha(0xFFFFFF, 89) is 0x59FFFFFF.
     */
    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Linear blend per channel with t clamped to 0 to 1, where 0 returns from and 1 returns to;
     * channel 137 toward 0 at t = 0.1 gives round(123.3) = 123.
     */
    private static int mixRgb(int fromRgb, int toRgb, double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        int fr = (fromRgb >> 16) & 0xFF;
        int fg = (fromRgb >> 8) & 0xFF;
        int fb = fromRgb & 0xFF;
        int tr = (toRgb >> 16) & 0xFF;
        int tg = (toRgb >> 8) & 0xFF;
        int tb = toRgb & 0xFF;
        int r = (int) Math.round(fr + (tr - fr) * clamped);
        int g = (int) Math.round(fg + (tg - fg) * clamped);
        int b = (int) Math.round(fb + (tb - fb) * clamped);
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Top and bottom strips span the full width and the side strips fill only the space between
     * them, so no corner is painted twice, which would darken it with translucent colors.
     */
    private static void drawInsideBorder(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color, int thickness) {
        int size = Math.max(1, thickness);
        guiGraphics.fill(left, top, right, top + size, color);
        guiGraphics.fill(left, bottom - size, right, bottom, color);
        guiGraphics.fill(left, top + size, left + size, bottom - size, color);
        guiGraphics.fill(right - size, top + size, right, bottom - size, color);
    }

    /**
     * Because the pose is scaled, coordinates are divided by the scale to land at the requested
     * screen spot, so x = 60 at scale 0.5 is drawn at 120. The shadow copy sits about one screen
     * pixel lower and is drawn first, and push and pop keep the scale from reaching later drawing.
     */
    private static void drawScaledString(GuiGraphics guiGraphics, Font font, Component text, int x, int y, int color, int shadowColor) {
        float drawScale = (float) textScale;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(drawScale, drawScale, 1.0F);
        int drawX = Math.round(x / drawScale);
        int drawY = Math.round(y / drawScale);
        int shadowDy = Math.max(1, Math.round(1.0F / drawScale));
        guiGraphics.drawString(font, text, drawX, drawY + shadowDy, shadowColor, false);
        guiGraphics.drawString(font, text, drawX, drawY, color, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Rounds value times uiScale with a floor of 1 so one-pixel lines never vanish; 2 at 0.75 is
     * round(1.5) = 2.
     */
    private static int scaled(int value) {
        return Math.max(1, (int) Math.round(value * uiScale));
    }
}
