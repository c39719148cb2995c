package brivetro.qmodeling.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;

/**
 * Workspace screen. Each property slider owns a minus button, a plus button and a value input,
 * found through the maps below, so a row always moves, hides and updates as one unit.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private TransformMode mode = TransformMode.NORMAL;
    private final List<SteppedSlider> sliders = new ArrayList<>();
    private final List<Button> sliderNudgeButtons = new ArrayList<>();
    private final Map<SteppedSlider, Button> sliderMinusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, Button> sliderPlusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, EditBox> sliderValueInputs = new LinkedHashMap<>();
    /**
     * Reverse of sliderValueInputs, so that an edited input can find the slider it writes to.
     */
    private final Map<EditBox, SteppedSlider> sliderByValueInput = new LinkedHashMap<>();
    private final Map<SteppedSlider, DoubleConsumer> sliderCallbacks = new LinkedHashMap<>();
    private final Map<Button, Runnable> repeatableButtonActions = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();

    private SteppedSlider scaleX;
    private SteppedSlider scaleY;
    private SteppedSlider scaleZ;
    private SteppedSlider brightnessSlider;
    private final List<AbstractWidget> leftPanelWidgets = new ArrayList<>();
    private final List<AbstractWidget> codeEditorWidgets = new ArrayList<>();
    private StyledButton codeEditorModeButton;
    private StyledButton codeEditorCopyButton;
    private StyledButton codeEditorPasteButton;
    private StyledButton codeEditorFindButton;
    private StyledButton codeEditorFindPrevButton;
    private StyledButton codeEditorFindNextButton;
    private StyledButton codeEditorReplaceAllButton;
    private StyledButton codeEditorCloseButton;
    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private int codeEditorAreaX;
    private int codeEditorAreaY;
    private int codeEditorAreaW;
    private int codeEditorAreaH;
    private int codeEditorPanelW;
    /**
     * While set, syncSliderValueInput rewrites the value input even when the user has it focused.
     */
    private boolean historyApplying;
    private Layout layout;
    private double uiScaleCompensation = 1.0D;
    /**
     * Guards applySliderValueInput while code writes slider text into a value input, so the write
     * does not feed back into the slider.
     */
    private boolean suppressSliderValueInputSync;
    private int rightPanelResizeStartMouseX;
    private int rightPanelResizeStartWidth;
    private int rightPanelResizePreviewMouseX;

    private record Layout(int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH,
                          int rightPanelX, int rightPanelY, int rightPanelW, int rightPanelH) {
    }

    /**
     * Panel height never drops below ui(220), even on a screen shorter than that. Worked overflow:
     * available 330, left 150 (min 150), right 200 (min 160), gap 20 gives total 370 and overflow
     * 40. The right panel absorbs all 40 and ends at 160.
     */
    private Layout computeLayout() {
        int outerMargin = ui(WorkspaceUiTuning.outerMargin());
        int panelY = ui(WorkspaceUiTuning.panelTop());
        int panelHeight = Math.max(ui(220), this.f_96544_ - panelY - ui(WorkspaceUiTuning.panelBottom()));
        int panelPad = uiPanelPad();

        int leftPanelW = toolSpanWidth(6) + panelPad * 2;
        int rightPanelW = Math.max(ui(WorkspaceUiTuning.rightPanelMinWidth()), toolSpanWidth(6) + panelPad * 2);
        int minLeftW = toolSpanWidth(6) + panelPad * 2;
        // The right minimum is rightPanelMinWidth - 20, but at least 160 before scaling, and never
        // narrower than five tool cells.
        int minRightW = Math.max(ui(Math.max(160, WorkspaceUiTuning.rightPanelMinWidth() - 20)), toolSpanWidth(5) + panelPad * 2);
        int minGap = ui(WorkspaceUiTuning.panelGap());
        int availableWidth = this.f_96543_ - outerMargin * 2;
        int totalWidth = leftPanelW + rightPanelW + minGap;

        // Shrink the right panel first, then the left panel, then the gap.
        if (totalWidth > availableWidth) {
            int overflow = totalWidth - availableWidth;
            int rightReduction = Math.min(Math.max(0, rightPanelW - minRightW), overflow);
            rightPanelW -= rightReduction;
            overflow -= rightReduction;

            if (overflow > 0) {
                int leftReduction = Math.min(Math.max(0, leftPanelW - minLeftW), overflow);
                leftPanelW -= leftReduction;
                overflow -= leftReduction;
            }

            if (overflow > 0) {
                // The gap shrinks no further than ui(8). Any overflow still left pushes the right
                // panel past the right edge.
                minGap = Math.max(ui(8), minGap - overflow);
            }
        }

        int leftPanelX = outerMargin;
        int rightPanelX = this.f_96543_ - rightPanelW - outerMargin;
        // The right panel is normally right-aligned. If that would eat into the gap, it is pushed
        // right instead, possibly off screen.
        if (rightPanelX - (leftPanelX + leftPanelW) < minGap) {
            rightPanelX = leftPanelX + leftPanelW + minGap;
        }
        return new Layout(leftPanelX, panelY, leftPanelW, panelHeight, rightPanelX, panelY, rightPanelW, panelHeight);
    }

    /**
     * Falls back to scale 2 when there is no client or window yet. Otherwise the value is rounded
     * and at least 1.
     */
    private int currentGuiScale() {
        if (this.f_96541_ == null || this.f_96541_.m_91268_() == null) {
            return 2;
        }
        return Math.max(1, (int) Math.round(this.f_96541_.m_91268_().m_85449_()));
    }

    /**
     * Higher GUI scales shrink sizes harder. Above 4 the result is 2.80 / scale with a floor of
     * 0.66, so scale 5 gives 0.66 rather than 0.56.
     */
    private double resolveUiScaleCompensation() {
        int scale = currentGuiScale();
        if (scale <= 1) {
            return 1.0D;
        }
        if (scale == 2) {
            return 0.90D;
        }
        if (scale == 3) {
            return 0.82D;
        }
        if (scale == 4) {
            return 0.72D;
        }
        return Math.max(0.66D, 2.80D / scale);
    }

    /**
     * The result is always at least 1, even for 0 or negative input. Example: ui(220) at factor
     * 0.82 gives 180.
     */
    private int ui(int value) {
        return Math.max(1, (int) Math.round(value * this.uiScaleCompensation));
    }

    private boolean compactUi() {
        return currentGuiScale() >= 3;
    }

    private int uiControlHeight() {
        return uiToolCell();
    }

    private int uiRowSpacing() {
        return Math.max(uiControlHeight() + ui(2), ui(18));
    }

    private int uiBlockSpacing() {
        return Math.max(uiControlHeight() + ui(4), ui(20));
    }

    private int uiSideButtonWidth() {
        return uiControlHeight();
    }

    private int uiGap() {
        return ui(Math.max(1, WorkspaceUiTuning.toolGap()));
    }

    private int uiPanelPad() {
        return ui(WorkspaceUiTuning.panelPad());
    }

    private int uiToolGap() {
        return ui(WorkspaceUiTuning.toolGap());
    }

    private int uiToolCell() {
        return ui(WorkspaceUiTuning.toolCell());
    }

    /**
     * span cells with span - 1 gaps between them. Span 0 gives 0. Example: cell 20 and gap 2 give
     * span 6 = 120 + 10 = 130.
     */
    private int toolSpanWidth(int span) {
        return uiToolCell() * span + uiToolGap() * Math.max(0, span - 1);
    }

    /**
     * Turns a scaled pixel distance back into unscaled units. Example: 45 px at 0.90 gives 50. The
     * 0.001 floor keeps the division finite.
     */
    private int logicalUiDelta(double pixelDelta) {
        double divisor = Math.max(0.001D, this.uiScaleCompensation);
        return (int) Math.round(pixelDelta / divisor);
    }

    private boolean isMouseOverRightPanelResizeHandle(double mouseX, double mouseY) {
        // Uses the cached layout when there is one, otherwise computes one on the spot. The hit
        // area is ui(6) either side of the centre, edges included.
        Layout l = layout == null ? computeLayout() : layout;
        int handleCenter = resolveRightPanelResizeHandleCenterX(l);
        int handleHalf = ui(6);
        int top = resolveRightPanelResizeHandleTop(l);
        int bottom = resolveRightPanelResizeHandleBottom(l);
        return mouseX >= handleCenter - handleHalf && mouseX <= handleCenter + handleHalf
                && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Only records the preview position. The panel width itself is not changed here.
     */
    private void updateRightPanelResize(double mouseX) {
        this.rightPanelResizePreviewMouseX = (int) Math.round(mouseX);
    }

    private int resolveRightPanelResizeWidth(double mouseX) {
        // Delta is start minus current, so dragging left widens the panel. Example: start width
        // 300, start x 500, mouse at 455 with factor 0.90 gives 300 + 50 = 350. The result is kept
        // within 160 to 520.
        int delta = logicalUiDelta(this.rightPanelResizeStartMouseX - mouseX);
        return Mth.m_14045_(this.rightPanelResizeStartWidth + delta, 160, 520);
    }

    private int resolveRightPanelResizeHandleCenterX(Layout l) {
        // The handle sits ui(6) left of the right panel, inside the gap.
        return l.rightPanelX - ui(6);
    }

    // The resize handle is centered vertically on the screen.
    private int resolveRightPanelResizeHandleTop(Layout l) {
        // A quarter of the panel height, bounded to ui(72)..ui(118).
        // resolveRightPanelResizeHandleBottom repeats this formula, so both must change together.
        int handleHeight = Math.max(ui(72), Math.min(ui(118), l.rightPanelH / 4));
        return (this.f_96544_ - handleHeight) / 2;
    }

    private int resolveRightPanelResizeHandleBottom(Layout l) {
        int top = resolveRightPanelResizeHandleTop(l);
        int handleHeight = Math.max(ui(72), Math.min(ui(118), l.rightPanelH / 4));
        return top + handleHeight;
    }

    private int resolveLeftToolsContentBottom(Layout l) {
        int contentTop = l.leftPanelY + ui(WorkspaceUiTuning.headerOffset());
        // The tool grid is four rows of cells with three gaps between them.
        return contentTop + uiToolCell() * 4 + uiToolGap() * 3;
    }

    private int resolveLeftToolsPanelBottom(Layout l) {
        return resolveLeftToolsContentBottom(l) + ui(10);
    }

    private int resolveLeftListPanelTop(Layout l) {
        return resolveLeftToolsPanelBottom(l) + ui(10);
    }

    private int resolveLeftListViewportTop(Layout l) {
        return resolveLeftListPanelTop(l) + ui(6);
    }

    private int resolveLeftListViewportBottom(Layout l) {
        return l.leftPanelY + l.leftPanelH - ui(8);
    }

    /**
     * Returns null for a button that is not a StyledButton, leaving it untouched.
     */
    private StyledButton tintButton(Button button, int tintRgb, Component tooltip) {
        if (button instanceof StyledButton styledButton) {
            styledButton.setAccent(true);
            styledButton.setTintRgb(tintRgb);
            styledButton.setHoverTooltip(tooltip);
            return styledButton;
        }
        return null;
    }

    private StyledButton neutralButton(Button button, Component tooltip) {
        if (button instanceof StyledButton styledButton) {
            styledButton.setAccent(false);
            styledButton.setTintRgb(0x898989);
            styledButton.setHoverTooltip(tooltip);
            return styledButton;
        }
        return null;
    }

    private Component tipKey(String key) {
        return Component.m_237115_(key);
    }

    private Component tipKey(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    /**
     * A blank or "-" value label clears all three tooltips. Otherwise the minus and plus tooltips
     * embed the trimmed label.
     */
    private void syncPropertyRowTooltips(Button valueButton, Button minusButton, Button plusButton) {
        String label = valueButton == null || valueButton.m_6035_() == null
                ? ""
                : valueButton.m_6035_().getString().trim();
        Component valueTooltip = label.isBlank() || "-".equals(label)
                ? null
                : valueButton.m_6035_();
        if (valueButton instanceof StyledButton valueStyled) {
            valueStyled.setHoverTooltip(valueTooltip);
        }
        if (minusButton instanceof StyledButton minusStyled) {
            minusStyled.setHoverTooltip(valueTooltip == null ? null : tipKey("screen.qmodeling.tooltip.decrease", label));
        }
        if (plusButton instanceof StyledButton plusStyled) {
            plusStyled.setHoverTooltip(valueTooltip == null ? null : tipKey("screen.qmodeling.tooltip.increase", label));
        }
    }

    private SteppedSlider addSlider(int x, int y, int width, String label,
                                    double min, double max, double initial,
                                    DoubleConsumer callback) {
        // The step comes from the mode active when the slider is created.
        SteppedSlider slider = new SteppedSlider(x, y, width, uiControlHeight(), label, min, max, this.mode.step, initial, callback);
        this.sliders.add(slider);
        return this.m_142416_(slider);
    }

    private Button addStyledButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        int adaptedHeight = height;
        // Only the default height 20 is swapped for the scaled control height. Any other height is
        // kept as given.
        if (height == 20) {
            adaptedHeight = uiControlHeight();
        }
        StyledButton button = new StyledButton(x, y, width, adaptedHeight, message, onPress);
        this.styledButtons.add(button);
        return this.m_142416_(button);
    }

    private Button addLeftButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        Button button = addStyledButton(message, x, y, width, height, onPress);
        registerLeftWidget(button);
        return button;
    }

    private void registerLeftWidget(AbstractWidget widget) {
        if (widget != null) {
            this.leftPanelWidgets.add(widget);
        }
    }

    private <T extends AbstractWidget> T addCodeEditorWidget(T widget) {
        if (widget != null) {
            this.codeEditorWidgets.add(widget);
        }
        return widget;
    }

    /**
     * Editor panel width prefers the larger of ui(420) and 42% of screen width. It is capped at
     * the space up to ui(20) before the right panel, but never narrower than the left panel.
     */
    private void initCodeEditorWidgets() {
        Layout l = layout == null ? computeLayout() : layout;
        int innerLeft = l.leftPanelX + ui(8);
        int innerTop = l.leftPanelY + ui(20);
        int maxEditorWidth = Math.max(l.leftPanelW, l.rightPanelX - l.leftPanelX - ui(20));
        int preferredWidth = Math.max(ui(420), (int) Math.round(this.f_96543_ * 0.42D));
        this.codeEditorPanelW = Math.max(l.leftPanelW, Math.min(maxEditorWidth, preferredWidth));
        int innerWidth = this.codeEditorPanelW - ui(16);
        int rowGap = uiGap();
        int rowH = uiControlHeight();

        int closeW = rowH;
        // The casts hold because addStyledButton always builds a StyledButton.
        this.codeEditorModeButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.m_237119_(),
                innerLeft, innerTop, innerWidth - closeW - rowGap, rowH,
                b -> cycleCodeEditorMode()));
        neutralButton(this.codeEditorModeButton, tipKey("screen.qmodeling.tooltip.code_mode"));

        this.codeEditorCloseButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.m_237113_("X"),
                innerLeft + innerWidth - closeW, innerTop, closeW, rowH,
                b -> setCodeEditorOpen(false, true)));
        neutralButton(this.codeEditorCloseButton, tipKey("screen.qmodeling.tooltip.code_close"));

        int smallW = rowH;
        int row2Y = innerTop + rowH + rowGap;
        // Row two holds three large buttons, two arrow buttons and four gaps. The ui(54) floor can
        // make the row wider than innerWidth on narrow panels.
        int largeW = Math.max(ui(54), (innerWidth - smallW * 2 - rowGap * 4) / 3);
        this.codeEditorCopyButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.m_237115_("screen.qmodeling.code_copy"), innerLeft, row2Y, largeW, rowH, b -> copyCodeEditorText()));
        neutralButton(this.codeEditorCopyButton, tipKey("screen.qmodeling.tooltip.code_copy"));
        this.codeEditorPasteButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.m_237115_("screen.qmodeling.code_paste"), innerLeft + largeW + rowGap, row2Y, largeW, rowH, b -> pasteCodeEditorTextFromClipboard()));
        neutralButton(this.codeEditorPasteButton, tipKey("screen.qmodeling.tooltip.code_paste"));
        this.codeEditorFindButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.m_237115_("screen.qmodeling.code_find"), innerLeft + largeW * 2 + rowGap * 2, row2Y, largeW, rowH, b -> toggleCodeFindPanel()));
        neutralButton(this.codeEditorFindButton, tipKey("screen.qmodeling.tooltip.code_find"));

        this.codeEditorFindPrevButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.m_237113_("←"),
                innerLeft + largeW * 3 + rowGap * 3, row2Y, smallW, rowH, b -> jumpFindMatch(-1)));
        neutralButton(this.codeEditorFindPrevButton, tipKey("screen.qmodeling.tooltip.code_find_prev"));
        this.codeEditorFindNextButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.m_237113_("→"),
                innerLeft + largeW * 3 + rowGap * 4 + smallW, row2Y, smallW, rowH, b -> jumpFindMatch(1)));
        neutralButton(this.codeEditorFindNextButton, tipKey("screen.qmodeling.tooltip.code_find_next"));

        int findY = row2Y + rowH + rowGap;
        int replaceButtonW = Math.max(ui(62), rowH * 2);
        int findFieldW = Math.max(ui(40), innerWidth - replaceButtonW - rowGap);
        this.codeFindInput = addCodeEditorWidget(addCodeFindBox(innerLeft, findY, findFieldW));
        this.codeFindInput.m_257771_(Component.m_237115_("screen.qmodeling.code_find_hint"));
        this.codeFindInput.m_94199_(128);
        // Keeps find text on one line and within the same 128 characters as the length limit.
        this.codeFindInput.m_94153_(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));
        // Every edit reruns the match search.
        this.codeFindInput.m_94151_(value -> refreshCodeFindMatches(true));

        this.codeEditorReplaceAllButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.m_237113_("Apply"),
                innerLeft + findFieldW + rowGap, findY, replaceButtonW, rowH,
                b -> applyCodeReplaceAll()));
        neutralButton(this.codeEditorReplaceAllButton, tipKey("screen.qmodeling.tooltip.code_replace_all"));

        int replaceY = findY + rowH + rowGap;
        this.codeReplaceInput = addCodeEditorWidget(addCodeFindBox(innerLeft, replaceY, innerWidth));
        this.codeReplaceInput.m_257771_(Component.m_237113_("Replace with"));
        this.codeReplaceInput.m_94199_(128);
        this.codeReplaceInput.m_94153_(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));

        this.codeEditorAreaX = innerLeft;
        this.codeEditorAreaY = replaceY + rowH + rowGap;
        this.codeEditorAreaW = innerWidth;
        // The editor area takes whatever height is left below the replace row, minus a ui(10)
        // bottom margin.
        this.codeEditorAreaH = l.leftPanelH - (this.codeEditorAreaY - l.leftPanelY) - ui(10);
    }

    /**
     * Places a property control row in one line:
     * [-] [slider] [value input] [+]
     */
    private SteppedSlider addSliderRow(int x, int y, int width, String label,
                                       double min, double max, double initial,
                                       DoubleConsumer callback) {
        int buttonWidth = uiSideButtonWidth();
        int gap = ui(2);
        // At least 42 pixels whatever the scale factor. The slider gets whatever width remains.
        int valueWidth = Math.max(ui(56), 42);
        int sliderX = x + buttonWidth + gap;
        int plusX = x + width - buttonWidth;
        int valueX = plusX - valueWidth - gap;
        int sliderWidth = valueX - sliderX - gap;

        SteppedSlider slider = addSlider(sliderX, y, sliderWidth, label, min, max, initial, callback);
        // Stored so that typed values can fire the same callback the slider uses.
        this.sliderCallbacks.put(slider, callback);
        Button minus = addStyledButton(Component.m_237113_("-"), x, y, buttonWidth, uiControlHeight(), b -> nudgeSlider(slider, -1));
        Button plus = addStyledButton(Component.m_237113_("+"), plusX, y, buttonWidth, uiControlHeight(), b -> nudgeSlider(slider, 1));
        EditBox valueInput = addSliderValueInput(valueX, y, valueWidth, slider);
        // The held-button repeat runs the same nudge as a single click.
        this.registerRepeatableButton(minus, () -> this.nudgeSlider(slider, -1));
        this.registerRepeatableButton(plus, () -> this.nudgeSlider(slider, 1));
        this.sliderNudgeButtons.add(minus);
        this.sliderNudgeButtons.add(plus);
        this.sliderMinusButtons.put(slider, minus);
        this.sliderPlusButtons.put(slider, plus);
        this.sliderValueInputs.put(slider, valueInput);
        this.sliderByValueInput.put(valueInput, slider);
        return slider;
    }

    private void nudgeSlider(SteppedSlider slider, int direction) {
        // Drops focus from value inputs first, so the nudged value can be written back into the
        // box instead of being held off as active editing.
        blurSliderValueInputs();
        slider.nudge(direction);
    }

    private void nudgeSlider(SteppedSlider slider, int direction, double stepOverride) {
        blurSliderValueInputs();
        slider.nudge(direction, stepOverride);
    }

    // Wheel step: brightness always 1.0; with Shift, scale sliders 0.1 and others 1.0; otherwise 0.02.
    private double getHoveredSliderWheelStep(SteppedSlider slider) {
        boolean coarse = m_96638_();
        if (slider == brightnessSlider) return 1.0D;
        if (slider == scaleX || slider == scaleY || slider == scaleZ) {
            return coarse ? 0.1D : 0.02D;
        }
        return coarse ? 1.0D : 0.02D;
    }

    private void registerRepeatableButton(Button button, Runnable action) {
        if (button == null || action == null) {
            return;
        }
        this.repeatableButtonActions.put(button, action);
    }

    private void applySliderValueInput(EditBox input, boolean normalizeText) {
        if (input == null || this.suppressSliderValueInputSync) {
            return;
        }
        SteppedSlider slider = this.sliderByValueInput.get(input);
        if (slider == null) {
            return;
        }
        // Unparsable text is ignored: the slider keeps its value and the text is left as typed.
        Double parsed = parseDouble(input.m_94155_());
        if (parsed == null) {
            return;
        }
        slider.setExternalValue(parsed);
        fireSliderCallback(slider);
        // Rewrites the box with the formatted value, so the shown text matches what the slider
        // accepted.
        if (normalizeText) {
            syncSliderValueInput(slider);
        }
    }

    private void fireSliderCallback(SteppedSlider slider) {
        DoubleConsumer callback = this.sliderCallbacks.get(slider);
        if (callback != null) {
            callback.accept(slider.getCurrentValue());
        }
    }

    private void syncSliderValueInput(SteppedSlider slider) {
        EditBox valueInput = this.sliderValueInputs.get(slider);
        // Text in a focused box the user is typing in is left alone, unless the slider handle is
        // being dragged or history is being applied.
        boolean activelyEditing = valueInput != null
                && valueInput.m_93696_()
                && this.m_7222_() == valueInput
                && !slider.isDraggingHandle()
                && !historyApplying;
        if (valueInput == null || activelyEditing) {
            return;
        }
        // Blocks applySliderValueInput while the text is replaced, so the formatted value is not
        // parsed back into the slider.
        this.suppressSliderValueInputSync = true;
        valueInput.m_94144_(format(slider.getCurrentValue()));
        this.suppressSliderValueInputSync = false;
    }

    private void blurSliderValueInputs() {
        boolean clearFocusedWidget = false;
        // Every value input loses focus. Screen focus is cleared only if one of them held it, so
        // other focused widgets keep it.
        for (EditBox valueInput : this.sliderValueInputs.values()) {
            if (valueInput.m_93696_() && this.m_7222_() == valueInput) {
                clearFocusedWidget = true;
            }
            valueInput.m_93692_(false);
        }
        if (clearFocusedWidget) {
            this.m_7522_(null);
        }
    }

    private Button findRepeatableButtonAt(double mouseX, double mouseY) {
        // Registration order decides which button wins on overlap. Hidden or inactive buttons
        // never match.
        for (Button button : this.repeatableButtonActions.keySet()) {
            if (button.f_93624_ && button.f_93623_ && button.m_5953_(mouseX, mouseY)) {
                return button;
            }
        }
        return null;
    }

    private SteppedSlider findSliderAt(double mouseX, double mouseY) {
        for (SteppedSlider slider : this.sliders) {
            if (slider.f_93624_ && slider.f_93623_ && slider.m_5953_(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    /**
     * Visible and active always change together, so a hidden row cannot take clicks or edits.
     */
    private void setSliderRowVisibility(SteppedSlider slider, boolean visible) {
        if (slider == null) {
            return;
        }
        slider.f_93624_ = visible;
        slider.f_93623_ = visible;
        Button minus = this.sliderMinusButtons.get(slider);
        if (minus != null) {
            minus.f_93624_ = visible;
            minus.f_93623_ = visible;
        }
        Button plus = this.sliderPlusButtons.get(slider);
        if (plus != null) {
            plus.f_93624_ = visible;
            plus.f_93623_ = visible;
        }
        EditBox valueInput = this.sliderValueInputs.get(slider);
        if (valueInput != null) {
            valueInput.f_93624_ = visible;
            valueInput.f_93623_ = visible;
            valueInput.m_94186_(visible);
        }
    }

    /**
     * Moves the whole row to one y. The x positions are untouched.
     */
    private void setSliderRowY(SteppedSlider slider, int y) {
        if (slider == null) {
            return;
        }
        slider.m_253211_(y);
        Button minus = this.sliderMinusButtons.get(slider);
        if (minus != null) {
            minus.m_253211_(y);
        }
        Button plus = this.sliderPlusButtons.get(slider);
        if (plus != null) {
            plus.m_253211_(y);
        }
        EditBox valueInput = this.sliderValueInputs.get(slider);
        if (valueInput != null) {
            valueInput.m_253211_(y);
        }
    }

}
