/*
 * A horizontal slider that holds a double clamped to min..max, draws a labelled track with a fill
 * and a handle, and reports user changes through a DoubleConsumer. Clicks and drags map the
 * pointer across the inset track and snap the result to step. nudge moves by nudgeStep without
 * snapping. setExternalValue and setRange clamp without calling back. User-driven changes go
 * through setValueInternal, which clamps, ignores tiny differences and then notifies. Colours and
 * the UI scale are static, so applyTheme and setUiScale affect every slider at once.
 */
package brivetro.qmodeling.client.widget;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import brivetro.qmodeling.client.WorkspaceUiSounds;

public class SteppedSlider extends AbstractWidget {
    private static final int TRACK_HEIGHT = 6;
    private static final int HANDLE_WIDTH = 10;
    /**
     * Shared by all sliders; scaled() multiplies pixel sizes by this value.
     */
    private static double uiScale = 1.0;
    private static int disabledBgColor;
    private static int bgColor;
    private static int disabledTrackColor;
    private static int trackColor;
    private static int disabledFillColor;
    private static int fillColor;
    private static int disabledTextColor;
    private static int textColor;
    private static int handleColor;
    private static int handleDragColor;

    static {
        applyTheme(0x57A9F5);
    }

    private final String label;
    private final DoubleConsumer onChanged;

    private double min;
    private double max;
    private double step;
    private double nudgeStep;
    private double value;
    private boolean silentUpdate;
    private boolean draggingHandle;
    /**
     * Null means the theme fill colour is used; otherwise this holds an RGB value with its alpha
     * stripped.
     */
    private Integer fixedFillRgb;

    public SteppedSlider(int x, int y, int width, int height, String label, double min, double max, double step, double initial, DoubleConsumer onChanged) {
        super(x, y, width, height, Component.empty());
        this.label = label;
        this.min = min;
        this.max = max;
        // The step is floored at 0.0001, so a zero or negative step never reaches the snapping
        // division; snapValueToStep treats that floor as no snapping.
        this.step = Math.max(0.0001, step);
        this.nudgeStep = this.step;
        this.onChanged = onChanged;
        // Clamps initial into range without calling onChanged, so construction never fires the
        // callback.
        setExternalValue(initial);
    }

    public static void applyTheme(int tintRgb) {
        final int trackBase = 0x343434;
        final int fillBase = 0x4FC3F7;
        final int textBase = 0xE8E8E8;
        final int handleBase = 0xCFCFCF;
        final int handleDragBase = 0xF2F2F2;

        // The fill colour is moved 75 % of the way from the base fill toward the tint, channel by
        // channel; the other colours ignore the tint.
        int fillColorBase = mixRgb(fillBase, tintRgb, 0.75);

        disabledBgColor = 0;
        bgColor = 0;
        disabledTrackColor = 0xFF252525;
        trackColor = withAlpha(trackBase, 255);
        disabledFillColor = 0xFF777777;
        fillColor = withAlpha(fillColorBase, 255);
        disabledTextColor = 0xFF9A9A9A;
        textColor = withAlpha(textBase, 255);
        handleColor = withAlpha(handleBase, 255);
        handleDragColor = withAlpha(handleDragBase, 255);
    }

    public static void setUiScale(double scale) {
        // The scale is kept between 0.75 and 1.0; for example, 0.5 becomes 0.75 and 2.0 becomes
        // 1.0.
        uiScale = Math.max(0.75, Math.min(1.0, scale));
    }

    public void setStep(double step) {
        this.step = Math.max(0.0001, step);
        this.value = Mth.clamp(this.value, min, max);
    }

    public void setNudgeStep(double nudgeStep) {
        this.nudgeStep = Math.max(0.0001, nudgeStep);
    }

    public double getCurrentValue() {
        return value;
    }

    public void setExternalValue(double value) {
        this.silentUpdate = true;
        this.value = Mth.clamp(value, min, max);
        this.silentUpdate = false;
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value into the new range without notifying, so shrinking the range
        // can move the value silently.
        setExternalValue(this.value);
    }

    public void nudge(int direction) {
        // Moves from the current value by nudgeStep without snapping to step, then clamps and
        // notifies only if the value changed.
        setValueInternal(this.value + direction * nudgeStep, true);
    }

    public void nudge(int direction, double stepOverride) {
        double appliedStep = Math.max(0.0001, stepOverride);
        setValueInternal(this.value + direction * appliedStep, true);
    }

    public boolean isDraggingHandle() {
        return draggingHandle;
    }

    public void setFixedFillRgb(Integer rgb) {
        // Masking drops any alpha bits so that render can apply full alpha itself.
        this.fixedFillRgb = rgb == null ? null : (rgb & 0xFFFFFF);
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Replaces the default click sound with the workspace UI click; mouseClicked calls this
        // itself after a press it accepts.
        WorkspaceUiSounds.playButtonClick();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click inside the widget starts a drag. The pointer position is applied at
        // once, so a single click jumps the value.
        if (!this.active || !this.visible || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        this.draggingHandle = true;
        this.setFocused(true);
        updateFromMouse(mouseX);
        this.playDownSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The button is not checked here; draggingHandle, which only a left click sets, decides
        // whether drag events are taken.
        if (!this.active || !this.visible || !draggingHandle) {
            return false;
        }
        updateFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0 || !draggingHandle) {
            // Only a left-button release ends the drag; other releases are passed on.
            return false;
        }
        draggingHandle = false;
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!this.visible) {
            return;
        }
        int left = this.getX();
        int top = this.getY();
        int right = left + this.width;
        int bottom = top + this.height;
        int trackBg = this.active ? trackColor : disabledTrackColor;
        int fill = this.active ? fillColor : disabledFillColor;
        if (fixedFillRgb != null) {
            if (this.active) {
                fill = withAlpha(fixedFillRgb, 255);
            } else {
                // A disabled fixed fill is blended 55 % toward 0x707070 while keeping part of its
                // own colour.
                int disabledAxis = mixRgb(fixedFillRgb, 0x707070, 0.55);
                fill = withAlpha(disabledAxis, 255);
            }
        }
        int text = this.active ? textColor : disabledTextColor;
        Font font = Minecraft.getInstance().font;
        int trackHeight = scaled(TRACK_HEIGHT);
        int trackInset = scaled(6);
        int trackBottomPadding = scaled(3);
        int handleWidth = Math.max(8, scaled(HANDLE_WIDTH));
        int handlePadY = Math.max(2, scaled(3));
        // The track sits at the bottom of the widget, leaving the upper part for the label text.
        int trackTop = bottom - trackBottomPadding - trackHeight;
        int trackBottom = trackTop + trackHeight;
        int trackLeft = left + trackInset;
        int trackRight = right - trackInset;

        guiGraphics.fill(trackLeft, trackTop, trackRight, trackBottom, trackBg);

        double t = toNormalized(this.value);
        // The handle centre is the value's fraction of the track width. For example, a 100 px
        // widget at scale 1 has a track from x+6 to x+94, so a value halfway along puts the centre
        // at x+50.
        int handleCenter = (int) Math.round(trackLeft + t * (trackRight - trackLeft));
        int fillRight = Mth.clamp(handleCenter, trackLeft, trackRight);
        guiGraphics.fill(trackLeft, trackTop, fillRight, trackBottom, fill);

        // The handle may overhang each end of the track by 1 px but never further.
        int handleLeft = Mth.clamp(handleCenter - handleWidth / 2, trackLeft - 1, trackRight - handleWidth + 1);
        int handleRight = handleLeft + handleWidth;
        int handleTop = trackTop - handlePadY;
        int handleBottom = trackBottom + handlePadY;

        int handle = draggingHandle ? handleDragColor : handleColor;
        // An outer fill in the handle colour, then a dark fill one pixel smaller on each side,
        // leaves a one-pixel frame.
        guiGraphics.fill(handleLeft, handleTop, handleRight, handleBottom, handle);
        guiGraphics.fill(handleLeft + 1, handleTop + 1, handleRight - 1, handleBottom - 1, 0xFF101010);

        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        String title = this.label + ": " + String.format(Locale.ROOT, "%.2f", this.getCurrentValue());
        guiGraphics.drawString(font, title, left + trackInset, top + Math.max(1, scaled(1)), text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(this.label));
    }

    private void updateFromMouse(double mouseX) {
        int trackInset = scaled(6);
        int trackLeft = this.getX() + trackInset;
        int trackRight = this.getX() + this.width - trackInset;
        // A widget too narrow for its insets has no usable track; returning here avoids dividing
        // by a zero or negative width.
        if (trackRight <= trackLeft) {
            return;
        }
        // Example: with a track from 6 to 94 and the mouse at 50, (50-6)/88 = 0.5, the midpoint of
        // min..max before snapping.
        double normalized = Mth.clamp((mouseX - trackLeft) / (trackRight - trackLeft), 0.0, 1.0);
        double actual = min + normalized * (max - min);
        setValueInternal(actual, true, true);
    }

    private void setValueInternal(double actual, boolean notify) {
        setValueInternal(actual, notify, false);
    }

    private void setValueInternal(double actual, boolean notify, boolean snapToStep) {
        double clamped = Mth.clamp(actual, min, max);
        if (snapToStep) {
            clamped = snapValueToStep(clamped);
        }
        // Differences within 1e-7 count as no change, so dragging within the same snapped step
        // fires onChanged only when the value really moves.
        if (Math.abs(clamped - value) <= 1.0E-7) {
            return;
        }
        this.value = clamped;
        if (notify && !silentUpdate) {
            onChanged.accept(this.value);
        }
    }

    private double snapValueToStep(double raw) {
        if (step <= 0.0001 || max <= min) {
            return raw;
        }
        // Rounds to the nearest whole step from min, then clamps because the top step can
        // overshoot. For example, with min 0, max 1 and step 0.4, a raw 0.9 is 2.25 steps and
        // becomes 0.8; a raw 1.0 is 2.5 steps, rounds to 3, gives 1.2 and is clamped to 1.0.
        double units = Math.round((raw - min) / step);
        double snapped = min + units * step;
        return Mth.clamp(snapped, min, max);
    }

    private double toNormalized(double actual) {
        // An empty or inverted range puts the handle at the left end.
        if (max <= min) {
            return 0.0;
        }
        return Mth.clamp((actual - min) / (max - min), 0.0, 1.0);
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha goes in the top byte; only the low 24 bits of rgb are kept.
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    private static int mixRgb(int fromRgb, int toRgb, double t) {
        // Interpolates each 8-bit channel linearly, with t limited to 0..1 so the result stays a
        // valid colour; t = 0 returns fromRgb and t = 1 returns toRgb.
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

    private static int scaled(int value) {
        // The result is never below 1 px; for example, at scale 0.75, 6 becomes round(4.5) = 5 and
        // 10 becomes round(7.5) = 8.
        return Math.max(1, (int) Math.round(value * uiScale));
    }
}
