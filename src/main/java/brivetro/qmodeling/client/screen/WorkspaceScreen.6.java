package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {

    private record ColoredToken(String text, int color) {}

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

    private record SnakeCell(int x, int y) {}

    private void renderSnakeOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!snakeGameOpen || partList == null || codeEditorOpen) {
            return;
        }
        int areaX = partList.m_5747_();
        int areaY = partList.getViewportTop();
        int areaW = partList.m_5759_();
        // Kept at least 1 so the height stays positive when the viewport collapses.
        int areaH = Math.max(1, partList.getViewportBottom() - partList.getViewportTop());
        int hudHeight = ui(28);
        int boardPad = ui(8);
        int gridW = snakeGridWidth();
        int gridH = snakeGridHeight();
        // The cell size is the smaller of the two per-axis fits, but never below ui(8). With area
        // 200x150, hud 28, pad 8 and a 20x15 grid, the fits are 9 and 7. If ui(8) is 8 the cell
        // becomes 8, so the board is 120 high and can overflow the area.
        int cell = Math.max(ui(8), Math.min((areaW - boardPad * 2) / gridW, (areaH - hudHeight - boardPad * 2) / gridH));
        int boardW = cell * gridW;
        int boardH = cell * gridH;
        int boardX = areaX + (areaW - boardW) / 2;
        int boardY = areaY + hudHeight + ui(4);
        // The board background and grid lines stop at the area bottom even when the minimum cell
        // size makes the board taller.
        int boardBottom = Math.min(areaY + areaH - ui(4), boardY + boardH);

        // The mask drops the panel's alpha before mixing, and the result then gets its own alpha
        // of 0xD6.
        guiGraphics.m_280509_(areaX, areaY, areaX + areaW, areaY + areaH, withAlpha(mixRgb(0x05080A, panelColor & 0x00FFFFFF, 0.18), 0xD6));
        guiGraphics.m_280614_(
                f_96547_,
                Component.m_237110_("screen.qmodeling.snake_score", new Object[]{snakeScore, snakeBestScore}),
                areaX + ui(4),
                areaY + ui(4),
                textColor,
                false
        );
        guiGraphics.m_280614_(
                f_96547_,
                Component.m_237115_("screen.qmodeling.snake_hint"),
                areaX + ui(4),
                areaY + ui(14),
                mutedTextColor,
                false
        );

        int boardBorder = withAlpha(mixRgb(0x4A4F5C, 0x3EE27A, 0.18), 0xE0);
        int boardBg = withAlpha(0x0A0C10, 0xF2);
        guiGraphics.m_280509_(boardX - 1, boardY - 1, boardX + boardW + 1, boardBottom + 1, boardBorder);
        guiGraphics.m_280509_(boardX, boardY, boardX + boardW, boardBottom, boardBg);

        int gridLine = withAlpha(0x1B2530, 0x78);
        for (int x = 1; x < gridW; x++) {
            int px = boardX + x * cell;
            guiGraphics.m_280509_(px, boardY, px + 1, boardBottom, gridLine);
        }
        for (int y = 1; y < gridH; y++) {
            int py = boardY + y * cell;
            guiGraphics.m_280509_(boardX, py, boardX + boardW, py + 1, gridLine);
        }

        // Drawn tail first, so the head at index 0 is painted last and stays on top where segments
        // overlap.
        for (int i = snakeSegments.size() - 1; i >= 0; i--) {
            SnakeCell cellPos = snakeSegments.get(i);
            int cellX = boardX + cellPos.x * cell;
            int cellY = boardY + cellPos.y * cell;
            boolean head = i == 0;
            int outer = head ? 0xFF8AF2A6 : 0xFF3CCB72;
            int inner = head ? 0xFFC8FFD8 : 0xFF81F0A6;
            guiGraphics.m_280509_(cellX + 1, cellY + 1, cellX + cell - 1, cellY + cell - 1, outer);
            guiGraphics.m_280509_(cellX + 3, cellY + 3, cellX + cell - 3, cellY + cell - 3, inner);
        }

        if (snakeFood != null) {
            int foodX = boardX + snakeFood.x * cell;
            int foodY = boardY + snakeFood.y * cell;
            guiGraphics.m_280509_(foodX + 1, foodY + 1, foodX + cell - 1, foodY + cell - 1, 0xFFE15757);
            guiGraphics.m_280509_(foodX + ui(4), foodY + ui(4), foodX + cell - ui(4), foodY + cell - ui(4), 0xFFFFC2C2);
        }

        if (snakeGameOver) {
            int overlay = withAlpha(0x0A0A0A, 0xC8);
            guiGraphics.m_280509_(boardX + ui(8), boardY + boardH / 2 - ui(22), boardX + boardW - ui(8), boardY + boardH / 2 + ui(22), overlay);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("screen.qmodeling.snake_game_over"), boardX + boardW / 2, boardY + boardH / 2 - ui(10), textColor);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("screen.qmodeling.snake_restart"), boardX + boardW / 2, boardY + boardH / 2 + ui(2), mutedTextColor);
        }
    }

    private void renderCodeEditorScrollbars(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int contentRight, int contentBottom) {
        int trackColor = withAlpha(0x2A2A2A, 0xDD);
        int thumbColor = withAlpha(0x8A8A8A, 0xE6);
        int activeThumb = withAlpha(0xD0D0D0, 0xEE);

        int vTrackLeft = contentRight;
        int vTrackRight = right;
        int vTrackTop = top;
        int vTrackBottom = contentBottom;
        guiGraphics.m_280509_(vTrackLeft, vTrackTop, vTrackRight, vTrackBottom, trackColor);

        int hTrackLeft = left;
        int hTrackRight = contentRight;
        int hTrackTop = contentBottom;
        int hTrackBottom = bottom;
        guiGraphics.m_280509_(hTrackLeft, hTrackTop, hTrackRight, hTrackBottom, trackColor);

        int visibleLines = Math.max(1, codeVisibleLineCount());
        int totalLines = Math.max(1, codeEditorLineStarts.size());
        int vTrackH = Math.max(1, vTrackBottom - vTrackTop);
        // The proportional thumb height is visible/total of the track. 20 visible of 100 lines on
        // a 200 px track gives 40, which is passed with bounds 12 and the track height.
        int vThumbH = Mth.m_14045_((int) ((double) visibleLines * vTrackH / totalLines), 12, vTrackH);
        int maxVScroll = Math.max(0, totalLines - visibleLines);
        int vScrollRange = Math.max(1, vTrackH - vThumbH);
        // The guard skips the division when everything fits. Otherwise, scroll 40 of a max of 80
        // on a 160 px range puts the thumb 80 px down.
        int vThumbTop = vTrackTop + (maxVScroll == 0 ? 0 : (int) Math.round((double) codeEditorScrollLine / maxVScroll * vScrollRange));
        guiGraphics.m_280509_(vTrackLeft + 1, vThumbTop, vTrackRight - 1, vThumbTop + vThumbH, codeEditorVScrollDragging ? activeThumb : thumbColor);

        int contentW = Math.max(1, contentRight - left);
        int maxLineW = codeMaxLineWidthPx();
        // Subtracts 6 px of text margin. A 300 px pane with a 500 px longest line gives a max
        // scroll of 206.
        int maxHScroll = Math.max(0, maxLineW - (contentW - 6));
        // Reassigned on every draw, so shrinking text or a wider pane pulls the horizontal offset
        // back into range.
        codeEditorHorizontalScroll = Mth.m_14045_(codeEditorHorizontalScroll, 0, maxHScroll);
        int hTrackW = Math.max(1, hTrackRight - hTrackLeft);
        // The divisor is at least the visible width, so the ratio never exceeds 1 and the thumb
        // never exceeds the track.
        int hThumbW = Mth.m_14045_((int) ((double) (contentW - 6) * hTrackW / Math.max(contentW - 6, maxLineW)), 12, hTrackW);
        int hScrollRange = Math.max(1, hTrackW - hThumbW);
        int hThumbLeft = hTrackLeft + (maxHScroll == 0 ? 0 : (int) Math.round((double) codeEditorHorizontalScroll / maxHScroll * hScrollRange));
        guiGraphics.m_280509_(hThumbLeft, hTrackTop + 1, hThumbLeft + hThumbW, hTrackBottom - 1, codeEditorHScrollDragging ? activeThumb : thumbColor);
    }

    private void renderWorkspacePropertyPanel(GuiGraphics guiGraphics) {
        // Drawn only in NUMERIC mode and only once the panel has a positive size.
        if (mode != TransformMode.NUMERIC || propertyPanelW <= 0 || propertyPanelH <= 0) {
            return;
        }
        int border = withAlpha(mixRgb(0x8C8C8C, panelColor & 0x00FFFFFF, 0.20), 0xD8);
        int background = withAlpha(mixRgb(0x050505, panelColor & 0x00FFFFFF, 0.08), 0xB8);
        guiGraphics.m_280509_(
                propertyPanelX - 1,
                propertyPanelY - 1,
                propertyPanelX + propertyPanelW + 1,
                propertyPanelY + propertyPanelH + 1,
                border
        );
        guiGraphics.m_280509_(
                propertyPanelX,
                propertyPanelY,
                propertyPanelX + propertyPanelW,
                propertyPanelY + propertyPanelH,
                background
        );

        int trackLeft = propertyPanelX + propertyPanelW - ui(6);
        guiGraphics.m_280509_(trackLeft, propertyPanelY, propertyPanelX + propertyPanelW, propertyPanelY + propertyPanelH, withAlpha(0x111111, 0xC0));
        int maxScroll = getPropertyPanelMaxScroll();
        // The track is always drawn. The thumb appears only when the content actually scrolls.
        if (maxScroll <= 0) {
            return;
        }
        int thumbHeight = getPropertyPanelThumbHeight();
        int thumbTop = getPropertyPanelThumbTop();
        int accent = withAlpha(mixRgb(0x8F969F, panelColor & 0x00FFFFFF, 0.12), 0xE8);
        guiGraphics.m_280509_(trackLeft + 1, thumbTop, propertyPanelX + propertyPanelW - 1, thumbTop + thumbHeight, propertyPanelScrollbarDragging ? 0xFFE0E0E0 : accent);
    }

    private int codeMaxLineWidthPx() {
        int max = 0;
        // Measures every line on each call, so the cost grows with the length of the text.
        for (int line = 0; line < codeEditorLineStarts.size(); line++) {
            int start = codeLineStart(line);
            int end = codeLineEndExclusive(line);
            max = Math.max(max, f_96547_.m_92895_(codeEditorText.substring(start, end)));
        }
        return max;
    }

    private List<ColoredToken> tokenizeCodeLine(String line) {
        List<ColoredToken> tokens = new ArrayList<>();
        if (line == null || line.isEmpty()) {
            return tokens;
        }
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            if (ch == '"') {
                int start = i++;
                boolean escaped = false;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (c == '"' && !escaped) {
                        i++;
                        break;
                    }
                    if (c == '\\' && !escaped) {
                        escaped = true;
                    } else {
                        escaped = false;
                    }
                    i++;
                }
                // An unterminated string runs to the end of the line and becomes a single token.
                // The lookahead then starts at the line end, so such a string is never treated as
                // a key.
                String token = line.substring(start, Math.min(i, line.length()));
                // A string followed by ':' is an object key
                int lookAhead = i;
                while (lookAhead < line.length() && Character.isWhitespace(line.charAt(lookAhead))) lookAhead++;
                boolean isKey = lookAhead < line.length() && line.charAt(lookAhead) == ':';
                tokens.add(new ColoredToken(token, keywordColorForStringToken(token, isKey)));
                continue;
            }
            // A '-' starts a number only when a digit follows it. Once started, the number also
            // takes '.', '+', '-', 'e' and 'E', so "1-2" or "3e5" stays a single token.
            if ((ch == '-' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1))) || Character.isDigit(ch)) {
                int start = i++;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') break;
                    i++;
                }
                tokens.add(new ColoredToken(line.substring(start, i), 0xB5CEA8));
                continue;
            }
            if (Character.isLetter(ch)) {
                int start = i++;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    // Digits end a word, so "a1" becomes the word "a" followed by the number "1".
                    if (!Character.isLetter(c) && c != '_') break;
                    i++;
                }
                String word = line.substring(start, i);
                int color = "true".equals(word) || "false".equals(word) || "null".equals(word)
                        ? 0x569CD6
                        : textColor;
                tokens.add(new ColoredToken(word, color));
                continue;
            }

            // Any other character becomes its own one-character token. Only the JSON punctuation
            // "{}[]:," gets a separate colour.
            int color = "{}[]:,".indexOf(ch) >= 0 ? 0xCFCFCF : textColor;
            tokens.add(new ColoredToken(String.valueOf(ch), color));
            i++;
        }
        return tokens;
    }

    private int keywordColorForStringToken(String token, boolean isKey) {
        if (!isKey) {
            return 0xCE9178;
        }
        // Keys are matched case-insensitively. Locale.ROOT keeps the lowering independent of the
        // user's locale.
        String value = extractStringValue(token).toLowerCase(Locale.ROOT);
        if ("x".equals(value)) return 0xE15757;
        if ("y".equals(value)) return 0x57D26A;
        if ("z".equals(value)) return 0x5A83F0;
        if ("pos".equals(value) || "position".equals(value) || "rot".equals(value) || "rotation".equals(value) || "scales".equals(value) || "scale".equals(value)) return 0xDCDCAA;
        if ("blockstate".equals(value) || "properties".equals(value) || "name".equals(value) || "parts".equals(value) || "blocks".equals(value) || "mods".equals(value)) {
            return 0x4EC9B0;
        }
        return 0x9CDCFE;
    }

    private static String extractStringValue(String token) {
        // A token shorter than 2 characters, such as a lone quote, yields "" and matches no
        // keyword.
        if (token == null || token.length() < 2) {
            return "";
        }
        // Quotes are stripped only when both ends are quotes. An unterminated key like "\"pos"
        // keeps its leading quote and falls through to the default key colour.
        if (token.charAt(0) == '"' && token.charAt(token.length() - 1) == '"') {
            return token.substring(1, token.length() - 1);
        }
        return token;
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        refreshAll();
        for (EditBox numericInput : numericInputs) {
            numericInput.m_94120_();
        }
        for (EditBox sliderValueInput : sliderValueInputs.values()) {
            sliderValueInput.m_94120_();
        }
        // A held button repeats its action after a short delay
        if (heldRepeatButton != null) {
            Runnable repeatAction = repeatableButtonActions.get(heldRepeatButton);
            if (repeatAction != null && heldRepeatButton.f_93624_ && heldRepeatButton.f_93623_) {
                long now = System.currentTimeMillis();
                if (now - heldRepeatStartMs >= 100L && now - heldRepeatLastFireMs >= 35L) {
                    repeatAction.run();
                    heldRepeatLastFireMs = now;
                }
            } else {
                // The held button is forgotten when it has no action or either flag checked fails,
                // so repeating stops.
                heldRepeatButton = null;
            }
        }
        if (folderNameInput != null) {
            folderNameInput.m_94120_();
        }
        if (codeFindInput != null) {
            codeFindInput.m_94120_();
        }
        // Live changes are applied only while the code editor is open.
        if (codeEditorOpen) {
            tryApplyCodeEditorLiveChanges();
        }
        tickSnakeGame();
        tickFreecamMovement();
    }

    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {}

    // No dimmed background; the panels are drawn in render
    @Override
    public void m_280273_(GuiGraphics guiGraphics) {}

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Falls back to a freshly computed layout when none is stored.
        Layout l = layout == null ? computeLayout() : layout;
        // The code editor may widen the left panel beyond the layout width.
        int leftPanelWidth = codeEditorOpen ? Math.max(l.leftPanelW, codeEditorPanelW) : l.leftPanelW;
        Component leftTitle = codeEditorOpen
                ? Component.m_237115_("screen.qmodeling.code_editor_title")
                : snakeGameOpen ? Component.m_237115_("screen.qmodeling.snake_title") : Component.m_237113_("Tools");
        if (!codeEditorOpen && !snakeGameOpen && partList != null) {
            // Tools on top, part list in a separate panel below
            int toolsBottom = resolveLeftToolsPanelBottom(l);
            int listTop = resolveLeftListPanelTop(l);
            drawChromePanel(guiGraphics, l.leftPanelX, l.leftPanelY, leftPanelWidth, toolsBottom - l.leftPanelY, leftTitle);
            // The list panel fills from listTop down to the bottom of the full left panel.
            drawPlainPanel(guiGraphics, l.leftPanelX, listTop, leftPanelWidth, l.leftPanelY + l.leftPanelH - listTop);
        } else {
            drawChromePanel(guiGraphics, l.leftPanelX, l.leftPanelY, leftPanelWidth, l.leftPanelH, leftTitle);
        }
        drawChromePanel(guiGraphics, l.rightPanelX, l.rightPanelY, l.rightPanelW, l.rightPanelH, Component.m_237115_("screen.qmodeling.transform"));
        renderRightPanelResizeHandle(guiGraphics, mouseX, mouseY);
        renderWorkspacePropertyPanel(guiGraphics);
        if (vertexSnapButton != null) {
            vertexSnapButton.setAccent(vertexSnapMode);
            vertexSnapButton.setTintRgb(vertexSnapMode ? 0x57D26A : 0x898989);
        }
        if (snakeButton != null) {
            snakeButton.setAccent(snakeGameOpen);
        }
        updateHoveredGizmoAxis(mouseX, mouseY);
        // Panels are drawn before the widgets, and the overlays after, so the overlays cover them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // The code editor takes priority; the snake board is never drawn while it is open.
        if (snakeGameOpen && !codeEditorOpen) {
            renderSnakeOverlay(guiGraphics, mouseX, mouseY);
        }
        if (codeEditorOpen) {
            renderCodeEditorOverlay(guiGraphics, mouseX, mouseY);
        }
        renderQuickTransformIndicator(guiGraphics);
        renderGizmoHitboxDebug(guiGraphics);
        // When a button tooltip is drawn, the m_280072_ call is skipped.
        if (!renderButtonTooltip(guiGraphics, mouseX, mouseY)) {
            m_280072_(guiGraphics, mouseX, mouseY);
        }
    }

    private void drawChromePanel(GuiGraphics guiGraphics, int x, int y, int width, int height, Component title) {
        // The shadow is the same rectangle shifted down by ui(2).
        int shadowOffset = ui(2);
        guiGraphics.m_280509_(x, y + shadowOffset, x + width, y + height + shadowOffset, panelShadowColor);
        guiGraphics.m_280509_(x, y, x + width, y + height, panelColor);
        guiGraphics.m_280509_(x, y, x + width, y + ui(18), panelHeaderColor);
        drawInsideBorder(guiGraphics, x, y, x + width, y + height, panelBorderColor, 1);
        drawShadowedString(guiGraphics, title, x + ui(6), y + ui(5), textColor);
    }

    private void drawPlainPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Skips a collapsed panel, for example a list panel pushed to zero height.
        if (width <= 0 || height <= 0) {
            return;
        }
        int shadowOffset = ui(2);
        guiGraphics.m_280509_(x, y + shadowOffset, x + width, y + height + shadowOffset, panelShadowColor);
        guiGraphics.m_280509_(x, y, x + width, y + height, panelColor);
        drawInsideBorder(guiGraphics, x, y, x + width, y + height, panelBorderColor, 1);
    }

    // Shows a button's tooltip once the cursor has rested on it for a second
    private boolean renderButtonTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Scans from the last button back, so a later-added button wins where two overlap.
        for (int i = styledButtons.size() - 1; i >= 0; i--) {
            StyledButton button = styledButtons.get(i);
            if (button.f_93624_ && button.m_5953_(mouseX, mouseY)) {
                Component tooltip = button.getHoverTooltip();
                if (tooltip != null && !tooltip.getString().isBlank()) {
                    long now = System.currentTimeMillis();
                    // Moving onto a different button restarts the one-second delay.
                    if (hoveredTooltipButton != button) {
                        hoveredTooltipButton = button;
                        hoveredTooltipStartedAtMs = now;
                        return false;
                    }
                    if (now - hoveredTooltipStartedAtMs < 1000L) {
                        return false;
                    }
                    renderTooltipBox(guiGraphics, tooltip, mouseX + ui(10), mouseY - ui(4));
                    return true;
                }
                // A blank or absent tooltip resets hover tracking like an empty spot does.
                hoveredTooltipButton = null;
                hoveredTooltipStartedAtMs = 0L;
                return false;
            }
        }
        hoveredTooltipButton = null;
        hoveredTooltipStartedAtMs = 0L;
        return false;
    }

    private void renderRightPanelResizeHandle(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Layout l = layout == null ? computeLayout() : layout;
        int centerX = resolveRightPanelResizeHandleCenterX(l);
        // The handle is at least 1 px wide even when ui(2) rounds to 0.
        int width = Math.max(1, ui(2));
        int left = centerX - width / 2;
        int right = left + width;
        int top = resolveRightPanelResizeHandleTop(l);
        int bottom = resolveRightPanelResizeHandleBottom(l);
        // The handle darkens while hovered or being dragged.
        int color = isMouseOverRightPanelResizeHandle(mouseX, mouseY) || rightPanelResizeDragging
                ? withAlpha(0x000000, 0xD0)
                : withAlpha(0x000000, 0xA0);
        guiGraphics.m_280509_(left, top, right, bottom, color);
    }

    private enum TransformMode {
        NORMAL(1.0, false),
        /**
         * FINE moves by 0.02 per step against 1.0 for the other modes.
         */
        FINE(0.02, false),
        NUMERIC(1.0, true);

        private final double step;
        private final boolean numeric;

        TransformMode(double step, boolean numeric) {
            this.step = step;
            this.numeric = numeric;
        }
    }

    private PartList partList;
    private TransformMode mode = TransformMode.NORMAL;
    private final Map<SteppedSlider, EditBox> sliderValueInputs = new LinkedHashMap<>();
    private final List<EditBox> numericInputs = new ArrayList<>();
    private final Map<Button, Runnable> repeatableButtonActions = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private boolean vertexSnapMode;
    private StyledButton vertexSnapButton;
    private StyledButton snakeButton;
    private StyledButton hoveredTooltipButton;
    private long hoveredTooltipStartedAtMs;

    private EditBox folderNameInput;
    private EditBox codeFindInput;

    private boolean codeEditorOpen;
    private String codeEditorText = "";
    private int codeEditorScrollLine;
    private final List<Integer> codeEditorLineStarts = new ArrayList<>();
    private int codeEditorPanelW;
    private int codeEditorHorizontalScroll;
    private boolean codeEditorVScrollDragging;
    private boolean codeEditorHScrollDragging;
    private boolean snakeGameOpen;
    private final List<SnakeCell> snakeSegments = new ArrayList<>();
    /**
     * The renderer still checks for null, so clearing the food is allowed.
     */
    private SnakeCell snakeFood = new SnakeCell(0, 0);
    private int snakeScore;
    private int snakeBestScore;
    private boolean snakeGameOver;

    private int panelShadowColor = 0x60000000;
    private int panelColor = 0xC9050505;
    private int panelBorderColor = withAlpha(0xFFFFFF, 0x59);
    private int panelHeaderColor = withAlpha(0x111315, 0xD8);
    private int textColor = 0xFFE5E5E5;
    private int mutedTextColor = 0xFF8A8A8A;

    private Layout layout;
    private int propertyPanelX;
    private int propertyPanelY;
    private int propertyPanelW;
    private int propertyPanelH;
    private boolean propertyPanelScrollbarDragging;
    private boolean rightPanelResizeDragging;

    private Button heldRepeatButton;
    private long heldRepeatStartMs;
    private long heldRepeatLastFireMs;
}
