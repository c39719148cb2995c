package brivetro.qmodeling.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private PartList partList;
    private boolean pivotEditMode;

    private final List<SteppedSlider> sliders = new ArrayList<>();
    private final Map<EditBox, SteppedSlider> sliderByValueInput = new java.util.LinkedHashMap<>();
    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;
    private GizmoDragContext gizmoDragContext;
    private boolean rotatingViewDrag;
    private boolean panningViewDrag;
    private EditBox themeHexInput;
    private EditBox folderNameInput;
    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private int codeEditorCursor;
    private int codeEditorScrollLine;
    private final List<Integer> codeEditorLineStarts = new ArrayList<>();
    private int codeEditorAreaX;
    private int codeEditorAreaY;
    private int codeEditorAreaW;
    private int codeEditorAreaH;
    private int codeEditorPanelW;
    private int codeEditorHorizontalScroll;
    private boolean codeEditorVScrollDragging;
    private boolean codeEditorHScrollDragging;
    private int codeEditorScrollDragStartMouse;
    private int codeEditorScrollDragStartValue;
    private int codeEditorSelectionAnchor = -1;
    private boolean codeEditorTextSelectionDragging;
    private String activeFolderName = "";
    private boolean snakeGameOpen;
    private boolean snakeGameOver;

    private UUID pendingDragPartId;
    private boolean draggingToFolder;
    private String dragTargetFolder;

    private int panelBorderColor = withAlpha(0xFFFFFF, 89);

    private WorkspaceClientSelection.GizmoTool quickTransformTool;
    private Layout layout;
    private int propertyPanelH;
    private double propertyPanelScroll;
    private boolean propertyPanelScrollbarDragging;
    private double propertyPanelScrollbarDragStartMouseY;
    private double propertyPanelScrollbarDragStartAmount;
    private boolean rightPanelResizeDragging;
    private int rightPanelResizeStartMouseX;
    private int rightPanelResizeStartWidth;
    private int rightPanelResizePreviewMouseX;
    private Button heldRepeatButton;
    private long heldRepeatStartMs;
    private long heldRepeatLastFireMs;

    private record Layout(
            int leftPanelX,
            int leftPanelY,
            int leftPanelW,
            int leftPanelH,
            int rightPanelX,
            int rightPanelY,
            int rightPanelW,
            int rightPanelH
    ) {}

    /**
     * Wraps to at most ui(170) pixels and returns before drawing anything when wrapping yields no
     * lines.
     */
    private void renderTooltipBox(GuiGraphics guiGraphics, Component tooltip, int x, int y) {
        int maxWidth = ui(170);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(tooltip, maxWidth);
        if (lines.isEmpty()) {
            return;
        }

        int pad = ui(6);
        int lineGap = ui(1);
        int drawW = 0;
        for (FormattedCharSequence line : lines) {
            drawW = Math.max(drawW, f_96547_.m_92724_(line));
        }
        drawW += pad * 2;
        // Each line takes 9 pixels plus the gap, and the trailing gap is dropped: with pad 6 and
        // gap 1, two lines give 12 + 20 - 1 = 31.
        int drawH = pad * 2 + lines.size() * (9 + lineGap) - lineGap;
        int tooltipX = Mth.m_14045_(x, ui(4), f_96543_ - drawW - ui(4));
        int tooltipY = y;
        // A box that would run past the bottom margin is lifted above it. The top check comes
        // second, so a box taller than the screen stays pinned at the top margin.
        if (tooltipY + drawH > f_96544_ - ui(4)) {
            tooltipY = f_96544_ - drawH - ui(4);
        }
        if (tooltipY < ui(4)) {
            tooltipY = ui(4);
        }

        int shadowOffset = ui(2);
        // The shadow is drawn first, shifted down, so the opaque box covers all of it except the
        // strip below.
        guiGraphics.m_280509_(tooltipX, tooltipY + shadowOffset, tooltipX + drawW, tooltipY + drawH + shadowOffset, withAlpha(0x000000, 128));
        guiGraphics.m_280509_(tooltipX, tooltipY, tooltipX + drawW, tooltipY + drawH, 0xFF000000);
        drawInsideBorder(guiGraphics, tooltipX, tooltipY, tooltipX + drawW, tooltipY + drawH, panelBorderColor, 1);

        int textY = tooltipY + pad;
        for (FormattedCharSequence line : lines) {
            // Each line is drawn twice: a half-transparent copy one pixel lower, then the white
            // text over it.
            guiGraphics.m_280649_(f_96547_, line, tooltipX + pad, textY + 1, withAlpha(0x000000, 128), false);
            guiGraphics.m_280649_(f_96547_, line, tooltipX + pad, textY, 0xFFFFFFFF, false);
            textY += 9 + lineGap;
        }
    }

    /**
     * The border is painted inside the given rectangle. The side strips run from top + t to bottom
     * - t so the corners are not painted twice, which would darken them with a translucent colour
     * such as panelBorderColor. A thickness below 1 is treated as 1.
     */
    private void drawInsideBorder(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color, int thickness) {
        int t = Math.max(1, thickness);
        guiGraphics.m_280509_(left, top, right, top + t, color);
        guiGraphics.m_280509_(left, bottom - t, right, bottom, color);
        guiGraphics.m_280509_(left, top + t, left + t, bottom - t, color);
        guiGraphics.m_280509_(right - t, top + t, right, bottom - t, color);
    }

    private void drawShadowedString(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        guiGraphics.m_280614_(f_96547_, text, x, y + 1, withAlpha(0x000000, 128), false);
        guiGraphics.m_280614_(f_96547_, text, x, y, color, false);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Drag, view and selection state and the movement keys are reset before super runs.
     * sendFinishAction comes last, after everything local is torn down.
     */
    @Override
    public void m_7861_() {
        clearGizmoDragState();
        rotatingViewDrag = false;
        panningViewDrag = false;
        WorkspaceClientSelection.clear();
        setMovementKeys(false);
        super.m_7861_();
        sendFinishAction();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // An open code editor sees every key first and only passes on the keys it does not
        // consume.
        if (codeEditorOpen && handleCodeEditorKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        boolean typing = isTypingInAnyTextInput();
        // While any text input is typing, that one key mapping is swallowed here so it never
        // reaches the inputs or the shortcuts below.
        if (typing && f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            // Slider value boxes commit before the folder, colour and workspace inputs, since any
            // of them could hold focus when this key arrives.
            if (m_7222_() instanceof EditBox focusedInput && sliderByValueInput.containsKey(focusedInput)) {
                applySliderValueInput(focusedInput, true);
                return true;
            }
        }
        // The same key does one of three things, depending on what is selected: it renames the
        // selected text part, renames the open folder, or creates a new folder.
        if (folderNameInput != null && folderNameInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            WorkspacePartData selected = getPrimarySelectedPart();
            if (selected != null && selected.isTextDisplayPart()) {
                renameSelectedTextFromInput(selected);
            } else if (!activeFolderName.isBlank()) {
                renameActiveFolderFromInput();
            } else {
                createFolderFromInput();
            }
            return true;
        }
        if (themeHexInput != null && themeHexInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            applyTextColorFromHexInput();
            return true;
        }
        if (workspaceArmorInput != null && workspaceArmorInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            applyWorkspaceArmorInput(true);
            return true;
        }
        if (workspaceToughnessInput != null && workspaceToughnessInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            applyWorkspaceToughnessInput(true);
            return true;
        }
        if (workspaceHardnessInput != null && workspaceHardnessInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            applyWorkspaceHardnessInput(true);
            return true;
        }
        if (workspaceBlastResistanceInput != null && workspaceBlastResistanceInput.m_93696_() && (keyCode == 257 || keyCode == 335)) {
            applyWorkspaceBlastResistanceInput(true);
            return true;
        }
        // Modified shortcuts drop any half-typed quick transform first, so the typed value is not
        // applied on top of the undo, redo or duplicate.
        if (!typing && m_96637_() && keyCode == 90) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            undoLastTransform();
            return true;
        }
        if (!typing && m_96637_() && keyCode == 89) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            redoLastTransform();
            return true;
        }
        // Code 68 with the modifier held is taken here, before the snake branch, which reads 68
        // alone as a direction.
        if (!typing && m_96637_() && keyCode == 68) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            duplicateSelected();
            return true;
        }
        // While the game is open and no input is typing, 83 is taken here as a direction, so the
        // scale tool binding below cannot be reached.
        if (snakeGameOpen && !typing) {
            if (keyCode == 265 || keyCode == 87) {
                queueSnakeDirection(0, -1);
                return true;
            }
            if (keyCode == 264 || keyCode == 83) {
                queueSnakeDirection(0, 1);
                return true;
            }
            if (keyCode == 263 || keyCode == 65) {
                queueSnakeDirection(-1, 0);
                return true;
            }
            if (keyCode == 262 || keyCode == 68) {
                queueSnakeDirection(1, 0);
                return true;
            }
            if (snakeGameOver && (keyCode == 32 || keyCode == 257 || keyCode == 335)) {
                resetSnakeGame();
                return true;
            }
        }
        // A quick transform in progress gets keys before the tool bindings, so its own input keys
        // do not switch tools.
        if (!typing && handleQuickTransformKeyPressed(keyCode)) return true;
        if (!typing && keyCode == 86) {
            // In pivot edit mode the tool keys are consumed but change nothing.
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.MOVE);
            return true;
        }
        if (!typing && keyCode == 82) {
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.ROTATE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.ROTATE);
            return true;
        }
        if (!typing && keyCode == 83) {
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.SCALE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.SCALE);
            return true;
        }
        if (!typing && keyCode == 71) { cycleTransformSpace(); return true; }
        if (!typing && keyCode == 84) {
            togglePivotEditMode();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the code editor is open, every character is consumed, even when nothing takes it,
        // so none reach quick transforms or other widgets. Line breaks and control characters are
        // never inserted through this path.
        if (codeEditorOpen) {
            if (codeFindInput != null && codeFindInput.f_93624_ && codeFindInput.m_93696_()) {
                return codeFindInput.m_5534_(codePoint, modifiers);
            }
            if (codeReplaceInput != null && codeReplaceInput.f_93624_ && codeReplaceInput.m_93696_()) {
                return codeReplaceInput.m_5534_(codePoint, modifiers);
            }
            if (codeEditorFocused && codePoint != '\r' && codePoint != '\n') {
                if (!Character.isISOControl(codePoint)) {
                    insertCodeEditorText(String.valueOf(codePoint));
                }
                return true;
            }
            return true;
        }
        if (handleQuickTransformCharTyped(codePoint)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (codeEditorOpen && handleCodeEditorMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // The resize starts from the stored minimum width. The preview follows the mouse until
        // release.
        if (button == 0 && isMouseOverRightPanelResizeHandle(mouseX, mouseY)) {
            rightPanelResizeDragging = true;
            rightPanelResizeStartMouseX = (int) Math.round(mouseX);
            rightPanelResizeStartWidth = WorkspaceUiTuning.rightPanelMinWidth();
            rightPanelResizePreviewMouseX = (int) Math.round(mouseX);
            return true;
        }
        // Any other click cancels a pending quick transform.
        if (quickTransformTool != null) {
            clearQuickTransformInput(false);
        }
        if (button == 0) {
            pendingDragPartId = null;
            draggingToFolder = false;
            dragTargetFolder = null;
        }
        Button repeatButton = button == 0 ? findRepeatableButtonAt(mouseX, mouseY) : null;
        SteppedSlider clickedSlider = button == 0 ? findSliderAt(mouseX, mouseY) : null;
        // Clicking a repeat button or slider takes focus away from the slider value boxes before
        // the click is handled.
        if (button == 0 && (repeatButton != null || clickedSlider != null)) {
            blurSliderValueInputs();
        }
        if (button == 0 && isInsideSnakeArea(mouseX, mouseY)) {
            if (snakeGameOver) {
                resetSnakeGame();
            }
            return true;
        }
        // A click on the thumb starts a drag. A click on the track pages by 85% of the panel
        // height, but never less than one row: a 200-pixel panel moves 170.
        if (button == 0 && isMouseOverPropertyPanelScrollbar(mouseX, mouseY)) {
            int maxScroll = getPropertyPanelMaxScroll();
            if (maxScroll <= 0) {
                setPropertyPanelScroll(0.0D);
                return true;
            }
            int thumbTop = getPropertyPanelThumbTop();
            int thumbBottom = thumbTop + getPropertyPanelThumbHeight();
            if (mouseY >= thumbTop && mouseY <= thumbBottom) {
                propertyPanelScrollbarDragging = true;
                propertyPanelScrollbarDragStartMouseY = mouseY;
                propertyPanelScrollbarDragStartAmount = propertyPanelScroll;
            } else {
                double page = Math.max(uiRowSpacing(), propertyPanelH * 0.85D);
                setPropertyPanelScroll(propertyPanelScroll + (mouseY < thumbTop ? -page : page));
            }
            return true;
        }
        // Clicks in the world area are ignored while a number box is being typed into. A left
        // click that misses the gizmo falls through to the widgets.
        if (!isTypingInNumberBox() && isPointerInWorldArea(mouseX, mouseY)) {
            if (button == 0 && tryStartGizmoDrag(mouseX, mouseY)) {
                return true;
            }
            if (button == 1) {
                rotatingViewDrag = true;
                return true;
            }
            if (button == 2) {
                panningViewDrag = true;
                return true;
            }
        }
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // Auto-repeat is armed only when super actually handled the click on that button.
        if (handled && button == 0 && repeatButton != null) {
            heldRepeatButton = repeatButton;
            heldRepeatStartMs = System.currentTimeMillis();
            heldRepeatLastFireMs = heldRepeatStartMs;
        }
        return handled;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            codeEditorVScrollDragging = false;
            codeEditorHScrollDragging = false;
            codeEditorTextSelectionDragging = false;
            propertyPanelScrollbarDragging = false;
            // The new width is saved only when it differs. The layout is then rerun at the current
            // size so the panel takes on the new width.
            if (rightPanelResizeDragging) {
                int nextWidth = resolveRightPanelResizeWidth(mouseX);
                rightPanelResizeDragging = false;
                rightPanelResizePreviewMouseX = 0;
                if (nextWidth != WorkspaceUiTuning.rightPanelMinWidth() && f_96541_ != null) {
                    WorkspaceUiTuning.mutate(state -> state.rightPanelMinWidth = nextWidth);
                    m_6575_(f_96541_, f_96543_, f_96544_);
                }
                return true;
            }
            heldRepeatButton = null;
        }
        // Releases inside the left panel, which is widened to the code editor's width, are
        // consumed so they never reach the part list or sliders under it.
        if (codeEditorOpen && button == 0) {
            Layout currentLayout = layout == null ? computeLayout() : layout;
            int leftPanelWidth = codeEditorOpen ? Math.max(currentLayout.leftPanelW, codeEditorPanelW) : currentLayout.leftPanelW;
            boolean insideLeft = mouseX >= currentLayout.leftPanelX && mouseX <= currentLayout.leftPanelX + leftPanelWidth
                    && mouseY >= currentLayout.leftPanelY && mouseY <= currentLayout.leftPanelY + currentLayout.leftPanelH;
            if (insideLeft) {
                return true;
            }
        }
        boolean handled = false;
        if (partList != null) {
            // The results are OR-ed so every consumer sees the release, not just the first one to
            // claim it.
            handled |= partList.m_6348_(mouseX, mouseY, button);
        }
        for (SteppedSlider slider : sliders) {
            if (slider.isDraggingHandle()) {
                handled |= slider.m_6348_(mouseX, mouseY, button);
            }
        }

        // The folder assignment must run before the drag state is cleared on the next line.
        if (button == 0 && draggingToFolder) { handled = true; finishFolderDragAssign(); }

        if (button == 0) { pendingDragPartId = null; draggingToFolder = false; dragTargetFolder = null; }
        if (button == 0 && gizmoDragContext != null) {
            // A deferred drag applies its final position only now, before the history entry is
            // recorded.
            if (gizmoDragContext.deferredApply()) {
                updateGizmoDrag(mouseX, mouseY, true);
            }
            finalizeGizmoHistory();
            clearGizmoDragState();
            handled = true;
            updateClientSelection();
        }
        if (button == 1 && rotatingViewDrag) { rotatingViewDrag = false; handled = true; }
        if (button == 2 && panningViewDrag) { panningViewDrag = false; handled = true; }
        if (handled) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && rightPanelResizeDragging) {
            updateRightPanelResize(mouseX);
            return true;
        }
        if (codeEditorOpen) {
            if (button == 0 && codeEditorVScrollDragging) {
                int left = codeEditorAreaX;
                int top = codeEditorAreaY;
                int right = codeEditorAreaX + codeEditorAreaW;
                int bottom = codeEditorAreaY + codeEditorAreaH;
                // The last 7 pixels on the right and bottom are kept for the scrollbars.
                int contentRight = right - 7;
                int contentBottom = bottom - 7;
                int visibleLines = Math.max(1, codeVisibleLineCount());
                int totalLines = Math.max(1, codeEditorLineStarts.size());
                int trackH = Math.max(1, contentBottom - top);
                // The thumb length is proportional to the visible share and never shorter than 12:
                // a 200-pixel track with 20 of 100 lines gives 40, leaving a range of 160 for 80
                // lines, so 80 pixels of drag scroll 40 lines.
                int thumbH = Mth.m_14045_((int) (visibleLines * (double) trackH / totalLines), 12, trackH);
                int maxVScroll = Math.max(0, totalLines - visibleLines);
                int range = Math.max(1, trackH - thumbH);
                int deltaMouse = (int) Math.round(mouseY) - codeEditorScrollDragStartMouse;
                // Scroll is measured from the position at drag start rather than summed per event,
                // so rounding does not drift.
                int deltaScroll = (int) Math.round((double) deltaMouse / range * maxVScroll);
                codeEditorScrollLine = Mth.m_14045_(codeEditorScrollDragStartValue + deltaScroll, 0, maxVScroll);
                return true;
            }
            if (button == 0 && codeEditorHScrollDragging) {
                int left = codeEditorAreaX;
                int top = codeEditorAreaY;
                int right = codeEditorAreaX + codeEditorAreaW;
                int bottom = codeEditorAreaY + codeEditorAreaH;
                int contentRight = right - 7;
                int contentBottom = bottom - 7;
                int contentW = Math.max(1, contentRight - left);
                int maxLineW = codeMaxLineWidthPx();
                // The visible text width is contentW - 6. A line of 500 pixels in 200 visible
                // pixels gives a maximum scroll of 300.
                int maxHScroll = Math.max(0, maxLineW - (contentW - 6));
                int trackW = Math.max(1, contentRight - left);
                int thumbW = Mth.m_14045_((int) ((double) (contentW - 6) * trackW / Math.max(contentW - 6, maxLineW)), 12, trackW);
                int range = Math.max(1, trackW - thumbW);
                int deltaMouse = (int) Math.round(mouseX) - codeEditorScrollDragStartMouse;
                int deltaScroll = (int) Math.round((double) deltaMouse / range * maxHScroll);
                codeEditorHorizontalScroll = Mth.m_14045_(codeEditorScrollDragStartValue + deltaScroll, 0, maxHScroll);
                return true;
            }
            if (button == 0 && codeEditorTextSelectionDragging) {
                // The mouse is held inside the text area, away from the scrollbar strip, so
                // dragging outside still extends the selection to the edge.
                double clampedX = Mth.m_14008_(mouseX, codeEditorAreaX + 1.0D, codeEditorAreaX + codeEditorAreaW - 8.0D);
                double clampedY = Mth.m_14008_(mouseY, codeEditorAreaY + 1.0D, codeEditorAreaY + codeEditorAreaH - 8.0D);
                int dragCursor = codeCursorFromMouse(clampedX, clampedY);
                codeEditorCursor = dragCursor;
                // A negative anchor means no selection yet, so the first drag position becomes the
                // anchor.
                if (codeEditorSelectionAnchor < 0) {
                    codeEditorSelectionAnchor = dragCursor;
                }
                setCodeSelection(codeEditorSelectionAnchor, dragCursor);
                ensureCodeCursorVisible();
                return true;
            }
            // Other drags over the editor are swallowed so they do not rotate or pan the view.
            if (isMouseInsideCodeEditorArea(mouseX, mouseY)) {
                return true;
            }
        }
        if (button == 0 && propertyPanelScrollbarDragging) {
            int maxScroll = getPropertyPanelMaxScroll();
            if (maxScroll <= 0) {
                setPropertyPanelScroll(0.0D);
                return true;
            }
            int thumbHeight = getPropertyPanelThumbHeight();
            // The thumb moves within the viewport minus its own height and ui(2). The drag offset
            // maps onto the full scroll range from the amount saved at drag start.
            int scrollRange = Math.max(1, getPropertyPanelViewportHeight() - thumbHeight - ui(2));
            double deltaY = mouseY - propertyPanelScrollbarDragStartMouseY;
            double deltaScroll = (deltaY / scrollRange) * maxScroll;
            setPropertyPanelScroll(propertyPanelScrollbarDragStartAmount + deltaScroll);
            return true;
        }

        // Any left drag with a pending part turns into a folder drag. The target is recomputed on
        // each move and is null away from a folder.
        if (button == 0 && pendingDragPartId != null && partList != null) {
            draggingToFolder = true;
            dragTargetFolder = partList.getFolderAt(mouseX, mouseY);
            return true;
        }

        if (partList != null && partList.m_7979_(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        for (SteppedSlider slider : sliders) {
            if (slider.isDraggingHandle() && slider.m_7979_(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        if (button == 0 && gizmoDragContext != null) {
            updateGizmoDrag(mouseX, mouseY);
            return true;
        }
        if (button == 1 && rotatingViewDrag && f_96541_ != null && f_96541_.f_91074_ != null && !isTypingInNumberBox()) {
            double sensitivity = (Double) f_96541_.f_91066_.m_231964_().m_231551_();
            // The rotation factor grows with mouse sensitivity: a sensitivity of 0.5 gives 0.12 +
            // 0.275 = 0.395 per pixel.
            double factor = 0.12D + sensitivity * 0.55D;
            f_96541_.f_91074_.m_19884_((float) (dragX * factor), (float) (dragY * factor));
            return true;
        }
        if (button == 2 && panningViewDrag && f_96541_ != null && f_96541_.f_91074_ != null && !isTypingInNumberBox()) {
            panCameraByMouse(dragX, dragY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
}
