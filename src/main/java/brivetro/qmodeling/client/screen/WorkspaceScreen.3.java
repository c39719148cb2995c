package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.client.widget.StyledEditBox;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private enum TransformMode {
        NORMAL(1.0, false),
        FINE(0.02, false),
        NUMERIC(1.0, true);

        private final double step;
        private final boolean numeric;

        TransformMode(double step, boolean numeric) {
            this.step = step;
            this.numeric = numeric;
        }
    }

    private record Layout(
            int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH,
            int rightPanelX, int rightPanelY, int rightPanelW, int rightPanelH
    ) {}

    private PartList partList;
    private TransformMode mode = TransformMode.NORMAL;

    /**
     * These three lists are read at the same index for one row, so they must stay the same length
     * and in the same order.
     */
    private final List<EditBox> numericInputs = new ArrayList<>();
    private final List<Button> propertyValueButtons = new ArrayList<>();
    private final List<Button> propertyMinusButtons = new ArrayList<>();
    private final List<Button> propertyPlusButtons = new ArrayList<>();

    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;
    private StyledButton snakeButton;
    private StyledButton codeEditorToggleButton;
    private EditBox themeHexInput;
    private EditBox folderNameInput;
    private final List<AbstractWidget> leftPanelWidgets = new ArrayList<>();
    private final List<AbstractWidget> codeEditorWidgets = new ArrayList<>();
    private StyledButton codeEditorFindPrevButton;
    private StyledButton codeEditorFindNextButton;
    private StyledButton codeEditorReplaceAllButton;
    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private CodeEditorMode codeEditorMode = CodeEditorMode.QMODELING;
    private int codeEditorCursor;
    private int codeEditorScrollLine;
    private final List<Integer> codeFindMatches = new ArrayList<>();
    private int codeEditorHorizontalScroll;
    private int codeEditorSelectionAnchor = -1;
    private boolean codeEditorTextSelectionDragging;
    private boolean codeEditorDirty;

    private boolean snakeGameOpen;
    private final List<SnakeCell> snakeSegments = new ArrayList<>();
    private SnakeCell snakeFood = new SnakeCell(0, 0);
    private int snakeDirX = 1;
    private int snakeDirY = 0;
    private int snakeNextDirX = 1;
    private int snakeNextDirY = 0;
    private int snakeTicksUntilMove;
    private int snakeScore;
    private int snakeBestScore;
    private boolean snakeGameOver;

    private record SnakeCell(int x, int y) {}

    private Layout layout;
    private int workspacePropertyVisibleRows = 5;
    private int propertyPanelX;
    private int propertyPanelY;
    private int propertyPanelW;
    private int propertyPanelH;
    private double propertyPanelScroll;
    private boolean propertyPanelScrollbarDragging;
    private void layoutPropertyRows(int preferredY) {
        // Falls back to computeLayout() when no layout is stored yet.
        Layout layout = this.layout == null ? computeLayout() : this.layout;
        final int rightPadding = ui(8);
        int rowWidth = layout.rightPanelW - ui(16);
        int sideWidth = uiSideButtonWidth();
        int x = layout.rightPanelX + rightPadding;
        final int rowGap = ui(1);

        // Outside NUMERIC, rows are stacked from preferredY, showing at most 5 and no more than
        // fit. The panel geometry is zeroed, so isMouseOverPropertyPanel is false.
        if (mode != TransformMode.NUMERIC) {
            propertyPanelX = 0;
            propertyPanelY = 0;
            propertyPanelW = 0;
            propertyPanelH = 0;
            propertyPanelScrollbarDragging = false;

            int available = Math.max(uiRowSpacing(), layout.rightPanelY + layout.rightPanelH - ui(10) - preferredY);
            int visibleRows = Mth.m_14045_(available / uiRowSpacing(), 1, Math.min(5, propertyValueButtons.size()));
            int startY = preferredY;

            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button minus = propertyMinusButtons.get(i);
                Button value = propertyValueButtons.get(i);
                Button plus = propertyPlusButtons.get(i);
                boolean visible = i < visibleRows;
                int y = startY + i * uiRowSpacing();
                minus.f_93624_ = visible;
                value.f_93624_ = visible;
                plus.f_93624_ = visible;
                // Only hidden rows get f_93623_ cleared. Visible rows keep whatever f_93623_ they
                // already had, so this loop never re-enables a row.
                if (!visible) {
                    minus.f_93623_ = false;
                    value.f_93623_ = false;
                    plus.f_93623_ = false;
                }
                minus.m_252865_(x);
                minus.m_253211_(y);
                int plusX = x + rowWidth - sideWidth;
                // The value button fills the space between minus and plus, with rowGap on each
                // side and a minimum of ui(24). With rowWidth 200, sideWidth 20 and rowGap 1, it
                // is 158 wide and spans x+21 to x+179, with plus at x+180.
                value.m_93674_(Math.max(ui(24), plusX - (x + sideWidth + rowGap) - rowGap));
                value.m_252865_(x + sideWidth + rowGap);
                value.m_253211_(y);
                plus.m_252865_(plusX);
                plus.m_253211_(y);
            }

            // Modes other than NUMERIC also hide the four workspace inputs.
            for (EditBox input : List.of(workspaceArmorInput, workspaceToughnessInput, workspaceHardnessInput, workspaceBlastResistanceInput)) {
                if (input != null) {
                    input.f_93624_ = false;
                    input.f_93623_ = false;
                    input.m_94186_(false);
                }
            }
            return;
        }

        propertyPanelX = x;
        propertyPanelY = preferredY;
        propertyPanelW = rowWidth;
        // Panel height is the visible row count, at least one, plus the inset at top and bottom.
        // For example, 5 rows at spacing 22 with inset 2 give 114.
        propertyPanelH = uiRowSpacing() * Math.max(1, workspacePropertyVisibleRows) + propertyPanelContentInsetY() * 2;
        // Pulls the panel up so its bottom stays ui(10) above the right panel's bottom. The panel
        // can sit above preferredY but never below it.
        int maxPanelY = layout.rightPanelY + layout.rightPanelH - propertyPanelH - ui(10);
        propertyPanelY = Math.min(preferredY, maxPanelY);
        // Re-clamped because the row count or the panel height may have shrunk since the last
        // scroll.
        propertyPanelScroll = Mth.m_14008_(propertyPanelScroll, 0.0, getPropertyPanelMaxScroll());

        int innerPadding = ui(2);
        int scrollbarWidth = ui(6);
        int innerX = propertyPanelX + innerPadding;
        int innerWidth = propertyPanelW - scrollbarWidth - ui(4);
        int inputWidth = ui(84);
        int inputPropertyValueGap = ui(1);

        for (int i = 0; i < propertyValueButtons.size(); i++) {
            int y = propertyPanelY + propertyPanelContentInsetY() + i * uiRowSpacing() - (int) Math.round(propertyPanelScroll);
            // A row counts as visible only if it lies wholly inside the inset viewport. Rows that
            // are partly scrolled out are hidden.
            boolean visibleInPanel = y >= propertyPanelY + propertyPanelContentInsetY()
                    && y + uiControlHeight() <= propertyPanelY + propertyPanelH - propertyPanelContentInsetY();
            Button minus = propertyMinusButtons.get(i);
            Button value = propertyValueButtons.get(i);
            Button plus = propertyPlusButtons.get(i);

            minus.m_252865_(innerX);
            minus.m_253211_(y);
            int plusX = innerX + innerWidth - sideWidth;

            if (isWorkspacePropertyInputRow(i)) {
                // Leaves room for the input box and three gaps, with a minimum of ui(56). With
                // innerWidth 200, sideWidth 20, input 84 and gap 1, this gives 200 - 40 - 84 - 3 =
                // 73.
                int valueWidth = Math.max(ui(56), innerWidth - sideWidth * 2 - inputWidth - inputPropertyValueGap * 3);
                value.m_93674_(valueWidth);
                value.m_252865_(innerX + sideWidth + inputPropertyValueGap);
                value.m_253211_(y);

                EditBox input = getWorkspacePropertyInput(i);
                if (input != null) {
                    input.m_93674_(inputWidth);
                    input.m_252865_(value.m_252754_() + valueWidth + inputPropertyValueGap);
                    input.m_253211_(y);
                    // mode is always NUMERIC here because the other modes returned earlier.
                    input.f_93624_ = visibleInPanel && mode.numeric;
                    input.f_93623_ = visibleInPanel && mode.numeric;
                    input.m_94186_(visibleInPanel && mode.numeric);
                    // An input scrolled out of the viewport also loses focus, and is cleared from
                    // m_7222_, so no box outside the panel keeps focus.
                    if (!visibleInPanel && input.m_93696_()) {
                        input.m_93692_(false);
                        if (m_7222_() == input) {
                            this.m_7522_(null);
                        }
                    }
                }
            } else {
                value.m_93674_(Math.max(ui(24), plusX - (innerX + sideWidth + inputPropertyValueGap) - inputPropertyValueGap));
                value.m_252865_(innerX + sideWidth + inputPropertyValueGap);
                value.m_253211_(y);
            }
            plus.m_252865_(plusX);
            plus.m_253211_(y);
            minus.f_93624_ = visibleInPanel;
            value.f_93624_ = visibleInPanel;
            plus.f_93624_ = visibleInPanel;
        }
    }

    /**
     * Rows 1 to 4 must match the cases in getWorkspacePropertyInput: armor, toughness, hardness
     * and blast resistance.
     */
    private boolean isWorkspacePropertyInputRow(int row) {
        return row >= 1 && row <= 4;
    }

    private EditBox getWorkspacePropertyInput(int row) {
        return switch (row) {
            case 1 -> workspaceArmorInput;
            case 2 -> workspaceToughnessInput;
            case 3 -> workspaceHardnessInput;
            case 4 -> workspaceBlastResistanceInput;
            default -> null;
        };
    }

    private int getPropertyPanelContentHeight() {
        return propertyValueButtons.size() * uiRowSpacing();
    }

    /**
     * The viewport excludes the insets and is at least 1, so the thumb math never divides by zero.
     */
    private int getPropertyPanelViewportHeight() {
        return Math.max(1, propertyPanelH - propertyPanelContentInsetY() * 2);
    }

    private int propertyPanelContentInsetY() {
        return ui(2);
    }

    private int getPropertyPanelMaxScroll() {
        return Math.max(0, getPropertyPanelContentHeight() - getPropertyPanelViewportHeight());
    }

    /**
     * Snaps scroll to whole rows, then clamps again, because rounding can overshoot. With
     * maxScroll 60 and row step 22, a value of 55 rounds to 66 and is clamped back to 60.
     */
    private void setPropertyPanelScroll(double value) {
        int rowStep = uiRowSpacing();
        int maxScroll = getPropertyPanelMaxScroll();
        double clamped = Mth.m_14008_(value, 0.0, maxScroll);
        if (rowStep > 0) {
            clamped = Math.round(clamped / rowStep) * rowStep;
        }
        propertyPanelScroll = Mth.m_14008_(clamped, 0.0, maxScroll);
        // Outside NUMERIC, or before the panel is laid out, the scroll is only stored.
        if (mode == TransformMode.NUMERIC && propertyPanelH > 0) {
            layoutPropertyRows(propertyPanelY);
        }
    }

    private boolean isMouseOverPropertyPanel(double mouseX, double mouseY) {
        return mode == TransformMode.NUMERIC
                && propertyPanelW > 0
                && propertyPanelH > 0
                && mouseX >= propertyPanelX && mouseX <= propertyPanelX + propertyPanelW
                && mouseY >= propertyPanelY && mouseY <= propertyPanelY + propertyPanelH;
    }

    /**
     * The scrollbar is the rightmost ui(6) of the panel, matching scrollbarWidth in the layout.
     */
    private boolean isMouseOverPropertyPanelScrollbar(double mouseX, double mouseY) {
        if (!isMouseOverPropertyPanel(mouseX, mouseY)) {
            return false;
        }
        int trackLeft = propertyPanelX + propertyPanelW - ui(6);
        return mouseX >= trackLeft;
    }

    /**
     * Thumb height is proportional to viewport over content, between ui(12) and viewport minus
     * ui(2). Viewport 110 with content 176 gives 68.
     */
    private int getPropertyPanelThumbHeight() {
        int viewport = getPropertyPanelViewportHeight();
        if (viewport <= 0) {
            return 0;
        }
        int content = Math.max(viewport, getPropertyPanelContentHeight());
        return Mth.m_14045_((int) ((double) viewport * viewport / content), ui(12), viewport - ui(2));
    }

    private int getPropertyPanelThumbTop() {
        int maxScroll = getPropertyPanelMaxScroll();
        int thumbHeight = getPropertyPanelThumbHeight();
        int inset = propertyPanelContentInsetY();
        // The thumb stays at the top when there is nothing to scroll. Otherwise it moves down the
        // track by the scrolled fraction.
        int trackHeight = Math.max(1, getPropertyPanelViewportHeight() - thumbHeight - ui(2));
        return propertyPanelY + inset + 1
                + (maxScroll <= 0 ? 0 : (int) Math.round(trackHeight * (propertyPanelScroll / maxScroll)));
    }

    /**
     * Partial entries such as "-", "." or "-." pass the filter so typing can go on, so readers
     * must tolerate them. The box is listed in numericInputs so toggleSnakeGame can unfocus it.
     */
    private EditBox addNumberBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.f_96547_, x, y, width, uiControlHeight(), Component.m_237119_());
        box.m_94199_(18);
        box.m_94153_(value -> value.isBlank() || value.matches("-?[0-9]*([.][0-9]*)?"));
        this.numericInputs.add(box);
        return this.m_142416_(box);
    }

    /**
     * This box is not added to numericInputs. Every edit calls applySliderValueInput.
     */
    private EditBox addSliderValueInput(int x, int y, int width, SteppedSlider slider) {
        EditBox box = new StyledEditBox(this.f_96547_, x, y, width, uiControlHeight(), Component.m_237119_());
        box.m_94199_(18);
        box.m_94153_(value -> value.isBlank() || value.matches("-?[0-9]*([.][0-9]*)?"));
        box.m_94144_(format(slider.getCurrentValue()));
        box.m_94151_(value -> applySliderValueInput(box, false));
        return this.m_142416_(box);
    }

    /**
     * The '#' is optional. A maximum of 7 fits '#' plus six hex digits.
     */
    private EditBox addThemeHexBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.f_96547_, x, y, width, uiControlHeight(), Component.m_237113_("#RRGGBB"));
        box.m_94199_(7);
        box.m_94153_(value -> value.isBlank() || value.matches("#?[0-9a-fA-F]{0,6}"));
        return this.m_142416_(box);
    }

    /**
     * Line breaks are rejected so a search term stays on one line.
     */
    private EditBox addCodeFindBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.f_96547_, x, y, width, uiControlHeight(), Component.m_237115_("screen.qmodeling.code_find_hint"));
        box.m_94199_(128);
        box.m_94153_(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));
        return this.m_142416_(box);
    }

    private EditBox addFolderNameBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.f_96547_, x, y, width, uiControlHeight(), Component.m_237115_("screen.qmodeling.folder_name"));
        box.m_94199_(48);
        box.m_94153_(value -> value.length() <= 48);
        return this.m_142416_(box);
    }

    private void toggleCodeEditor() {
        setCodeEditorOpen(!this.codeEditorOpen, this.codeEditorOpen);
    }

    /**
     * Opening the game unfocuses the folder, theme and numeric boxes and clears screen focus.
     */
    private void toggleSnakeGame() {
        snakeGameOpen = !snakeGameOpen;
        if (snakeButton != null) {
            snakeButton.setAccent(snakeGameOpen);
        }
        // Resets only when there are no segments, so reopening resumes the old game, including a
        // game-over state.
        if (snakeGameOpen && snakeSegments.isEmpty()) {
            resetSnakeGame();
        }
        if (snakeGameOpen) {
            if (folderNameInput != null) {
                folderNameInput.m_93692_(false);
            }
            if (themeHexInput != null) {
                themeHexInput.m_93692_(false);
            }
            for (EditBox numericInput : numericInputs) {
                numericInput.m_93692_(false);
            }
            this.m_7522_(null);
        }
    }

    /**
     * The snake starts three cells long at the grid centre with its head at index 0. On the 12 x
     * 16 grid that is (6, 8), (5, 8), (4, 8), moving right.
     */
    private void resetSnakeGame() {
        snakeSegments.clear();
        int centerX = snakeGridWidth() / 2;
        int centerY = snakeGridHeight() / 2;
        snakeSegments.add(new SnakeCell(centerX, centerY));
        snakeSegments.add(new SnakeCell(centerX - 1, centerY));
        snakeSegments.add(new SnakeCell(centerX - 2, centerY));
        snakeDirX = 1;
        snakeDirY = 0;
        snakeNextDirX = 1;
        snakeNextDirY = 0;
        snakeTicksUntilMove = snakeMoveIntervalTicks();
        snakeScore = 0;
        snakeGameOver = false;
        placeSnakeFood();
    }

    private void tickSnakeGame() {
        // Paused while the code editor is open or after game over.
        if (!snakeGameOpen || codeEditorOpen || snakeGameOver || snakeSegments.isEmpty()) {
            return;
        }

        // The snake moves once every snakeMoveIntervalTicks() ticks, which is 6.
        snakeTicksUntilMove--;
        if (snakeTicksUntilMove > 0) {
            return;
        }
        snakeTicksUntilMove = snakeMoveIntervalTicks();

        // The queued direction takes effect only here, once per move. Of several key presses
        // within one interval, the last accepted one wins.
        snakeDirX = snakeNextDirX;
        snakeDirY = snakeNextDirY;
        SnakeCell head = snakeSegments.get(0);
        SnakeCell next = new SnakeCell(head.x + snakeDirX, head.y + snakeDirY);
        boolean grows = next.equals(snakeFood);

        // Walls are fatal and there is no wrap-around. The best score is updated on every death.
        if (next.x < 0 || next.y < 0 || next.x >= snakeGridWidth() || next.y >= snakeGridHeight()) {
            snakeGameOver = true;
            snakeBestScore = Math.max(snakeBestScore, snakeScore);
            return;
        }

        // The tail cell moves away this tick unless the snake grows, so it is not a collision.
        int collisionLimit = grows ? snakeSegments.size() : snakeSegments.size() - 1;
        for (int i = 0; i < collisionLimit; i++) {
            if (snakeSegments.get(i).equals(next)) {
                snakeGameOver = true;
                snakeBestScore = Math.max(snakeBestScore, snakeScore);
                return;
            }
        }

        snakeSegments.add(0, next);
        if (grows) {
            snakeScore++;
            snakeBestScore = Math.max(snakeBestScore, snakeScore);
            placeSnakeFood();
        } else {
            snakeSegments.remove(snakeSegments.size() - 1);
        }
    }

    /**
     * Picks uniformly among cells not covered by the snake. If the snake fills all 192 cells, the
     * food goes to the centre cell (6, 8).
     */
    private void placeSnakeFood() {
        int width = snakeGridWidth();
        int height = snakeGridHeight();
        List<SnakeCell> free = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                SnakeCell cell = new SnakeCell(x, y);
                if (!snakeSegments.contains(cell)) {
                    free.add(cell);
                }
            }
        }
        if (free.isEmpty()) {
            snakeFood = new SnakeCell(width / 2, height / 2);
            return;
        }
        snakeFood = free.get(ThreadLocalRandom.current().nextInt(free.size()));
    }

    /**
     * A reversal is checked against the direction applied at the last move, not the queued one.
     * Moving right, pressing down and then left within one interval still rejects left, so the
     * snake cannot turn back into itself.
     */
    private void queueSnakeDirection(int dirX, int dirY) {
        if (!snakeGameOpen || codeEditorOpen) {
            return;
        }
        if (dirX == 0 && dirY == 0) {
            return;
        }
        if (!snakeSegments.isEmpty() && dirX == -snakeDirX && dirY == -snakeDirY) {
            return;
        }
        snakeNextDirX = dirX;
        snakeNextDirY = dirY;
    }

    private int snakeGridWidth() {
        return 12;
    }

    private int snakeGridHeight() {
        return 16;
    }

    private int snakeMoveIntervalTicks() {
        return 6;
    }

    /**
     * Bounds are inclusive, and the viewport height is at least 1.
     */
    private boolean isInsideSnakeArea(double mouseX, double mouseY) {
        if (!snakeGameOpen || partList == null || codeEditorOpen) {
            return false;
        }
        int left = partList.m_5747_();
        int top = partList.getViewportTop();
        int width = partList.m_5759_();
        int height = Math.max(1, partList.getViewportBottom() - partList.getViewportTop());
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + height;
    }

    /**
     * Does nothing if the editor is already in the requested state. When closing with
     * applyOnClose, a failed apply returns early and the editor stays open with its text kept.
     */
    private void setCodeEditorOpen(boolean open, boolean applyOnClose) {
        if (this.codeEditorOpen == open) {
            return;
        }
        if (!open && applyOnClose && !applyCodeEditorChanges()) {
            return;
        }

        this.codeEditorOpen = open;
        this.codeEditorFocused = open;
        // Left panel widgets and code editor widgets are shown only one set at a time.
        setLeftPanelWidgetsVisible(!open);
        setCodeEditorWidgetsVisible(open);
        setCodeFindVisible(open);
        if (codeEditorToggleButton != null) {
            codeEditorToggleButton.setAccent(open);
        }

        if (open) {
            // Opening always rebuilds the text from the current parts in codeEditorMode, so an
            // earlier buffer is not kept. Scroll, selection and the dirty flag are reset with it.
            setCodeEditorText(buildCodeTextFromCurrentParts(codeEditorMode), true);
            codeEditorHorizontalScroll = 0;
            codeEditorScrollLine = 0;
            clearCodeSelection();
            codeEditorSelectionAnchor = codeEditorCursor;
            codeEditorTextSelectionDragging = false;
            codeEditorDirty = false;
        } else if (m_7222_() == codeFindInput || m_7222_() == codeReplaceInput) {
            this.m_7522_(null);
        }
        syncCodeEditorWidgetState();
    }

    private void setLeftPanelWidgetsVisible(boolean visible) {
        for (AbstractWidget widget : leftPanelWidgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
    }

    private void setCodeEditorWidgetsVisible(boolean visible) {
        for (AbstractWidget widget : codeEditorWidgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
    }

    private void setCodeFindVisible(boolean visible) {
        if (codeFindInput == null) {
            return;
        }
        // The argument is ANDed with codeEditorOpen, so find widgets can never be shown while the
        // editor is closed.
        boolean effectiveVisible = codeEditorOpen && visible;
        codeFindInput.f_93624_ = effectiveVisible;
        codeFindInput.m_94186_(effectiveVisible);
        codeFindInput.f_93623_ = effectiveVisible;
        if (codeReplaceInput != null) {
            codeReplaceInput.f_93624_ = effectiveVisible;
            codeReplaceInput.m_94186_(effectiveVisible);
            codeReplaceInput.f_93623_ = effectiveVisible;
            if (!effectiveVisible && m_7222_() == codeReplaceInput) {
                clearCodeTextInputFocus();
            }
        }
        if (!effectiveVisible && m_7222_() == codeFindInput) {
            clearCodeTextInputFocus();
        }
        if (codeEditorFindPrevButton != null) {
            codeEditorFindPrevButton.f_93624_ = effectiveVisible;
            // Prev and next stay inactive until there are matches. Replace-all is active only
            // while the find text is not blank.
            codeEditorFindPrevButton.f_93623_ = effectiveVisible && !codeFindMatches.isEmpty();
        }
        if (codeEditorFindNextButton != null) {
            codeEditorFindNextButton.f_93624_ = effectiveVisible;
            codeEditorFindNextButton.f_93623_ = effectiveVisible && !codeFindMatches.isEmpty();
        }
        if (codeEditorReplaceAllButton != null) {
            codeEditorReplaceAllButton.f_93624_ = effectiveVisible;
            codeEditorReplaceAllButton.f_93623_ = effectiveVisible && codeFindInput != null && !codeFindInput.m_94155_().isBlank();
        }
        if (effectiveVisible) {
            refreshCodeFindMatches(false);
        }
    }

    /**
     * This always shows and focuses the find box; it never hides it.
     */
    private void toggleCodeFindPanel() {
        if (codeFindInput == null || !codeEditorOpen) {
            return;
        }
        setCodeFindVisible(true);
        focusCodeTextInput(codeFindInput);
        refreshCodeFindMatches(true);
    }

    /**
     * Takes focus from the text area and from the other find or replace box.
     */
    private void focusCodeTextInput(EditBox input) {
        if (input == null) {
            return;
        }
        codeEditorFocused = false;
        if (codeFindInput != null && codeFindInput != input) {
            codeFindInput.m_93692_(false);
        }
        if (codeReplaceInput != null && codeReplaceInput != input) {
            codeReplaceInput.m_93692_(false);
        }
        input.m_93692_(true);
        this.m_7522_(input);
    }

    private void clearCodeTextInputFocus() {
        if (codeFindInput != null) {
            codeFindInput.m_93692_(false);
        }
        if (codeReplaceInput != null) {
            codeReplaceInput.m_93692_(false);
        }
        if (m_7222_() == codeFindInput || m_7222_() == codeReplaceInput) {
            this.m_7522_(null);
        }
    }

}
