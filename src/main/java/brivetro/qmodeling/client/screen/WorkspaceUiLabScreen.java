/*
 * Lets the user adjust WorkspaceUiTuning layout values live and see the result in a mock workspace
 * drawn beside the controls. The left column has one row per tuning value, each with minus and
 * plus buttons that read the current value, add or subtract a step and write it back through
 * WorkspaceUiTuning.mutate. Every frame the preview takes a fresh snapshot of the tuning state and
 * lays out two panels, a tool grid, a list and slider rows from it, so changes show at once. init
 * must compute geometry before building rows, row buttons and footer buttons, in that order,
 * because each step reads positions the previous one set. Preview sizes pass through scaled, which
 * shrinks them by a factor tied to the current GUI scale.
 */
package brivetro.qmodeling.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import brivetro.qmodeling.client.WorkspaceUiTuning;

public class WorkspaceUiLabScreen extends Screen {
    /**
     * Colors are ARGB with alpha in the top byte; PANEL_BG and the button colors are partly
     * transparent, so whatever is already drawn beneath them shows through.
     */
    private static final int SCREEN_BG = 0xFF0D1117;
    private static final int PANEL_BG = 0xCC11151C;
    private static final int PANEL_BORDER = 0x66FFFFFF;
    private static final int BUTTON_BG = 0x80000000;
    private static final int BUTTON_BORDER = 0x59FFFFFF;
    private static final int BUTTON_SHADOW = 0x80000000;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9DA9B6;
    private static final int GREEN = 0xFF57D26A;
    private static final int RED = 0xFFC65A5A;
    private static final int BLUE = 0xFF57A9F5;
    private static final int PURPLE = 0xFF9F6CFF;
    private static final int YELLOW = 0xFFE0A42A;

    /**
     * The screen to return to from onClose; it may be null, and setScreen then receives null.
     */
    private final Screen parent;
    /**
     * Rebuilt on every init; each Row carries its own y, which buildRowButtons sets and render
     * reads to line up labels with buttons.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Layout fields are computed in init and only read afterwards by the button builders and
     * render, so they always match the current window size.
     */
    private int controlsX;
    private int controlsY;
    private int controlsW;
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    private int footerY;
    /**
     * Set once at construction and not reset in init, so a resize keeps the last status text.
     */
    private Component statusMessage = Component.translatable("screen.qmodeling.ui_lab.status_hint");

    public WorkspaceUiLabScreen(Screen parent) {
        super(Component.translatable("screen.qmodeling.ui_lab.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on resize; clearing first keeps rows from being added a second time next
        // to the new buttons.
        rows.clear();

        int outer = 16;
        int gap = 16;
        int maxControls = Math.min(380, width - outer * 2);
        int proposedControls = Math.min(360, width / 3);
        // The 296 floor is applied last, so it wins over maxControls. Example at width 960:
        // maxControls = min(380, 928) = 380, proposed = min(360, 320) = 320, controlsW = max(296,
        // 320) = 320. At width 600, proposed is 200 and the floor gives 296.
        controlsW = Math.max(296, Math.min(maxControls, proposedControls));
        controlsX = outer;
        controlsY = 20;

        previewX = controlsX + controlsW + gap;
        previewY = 20;
        // The preview begins one gap to the right of the controls. At width 960, previewX = 16 +
        // 320 + 16 = 352 and previewW = max(320, 960 - 352 - 16) = 592; the 320 minimum can push
        // the preview past the right edge on narrow windows.
        previewW = Math.max(320, width - previewX - outer);
        previewH = height - previewY - 20;

        // Order matters: buildRowButtons needs the filled rows list and sets footerY, which
        // buildFooterButtons then reads.
        buildRows();
        buildRowButtons();
        buildFooterButtons();
    }

    private void buildRows() {
        // Integer rows take a small step normally and a large step with Shift; rightPanelMinWidth
        // uses 4 and 16 because it is a width rather than a gap.
        addIntRow("outerMargin", Component.translatable("screen.qmodeling.ui_lab.outer_margin"), WorkspaceUiTuning::outerMargin,
            value -> WorkspaceUiTuning.mutate(state -> state.outerMargin = value), 1, 4);
        addIntRow("panelTop", Component.translatable("screen.qmodeling.ui_lab.panel_top"), WorkspaceUiTuning::panelTop,
            value -> WorkspaceUiTuning.mutate(state -> state.panelTop = value), 1, 4);
        addIntRow("panelBottom", Component.translatable("screen.qmodeling.ui_lab.panel_bottom"), WorkspaceUiTuning::panelBottom,
            value -> WorkspaceUiTuning.mutate(state -> state.panelBottom = value), 1, 4);
        addIntRow("panelGap", Component.translatable("screen.qmodeling.ui_lab.panel_gap"), WorkspaceUiTuning::panelGap,
            value -> WorkspaceUiTuning.mutate(state -> state.panelGap = value), 1, 4);
        addIntRow("panelPad", Component.translatable("screen.qmodeling.ui_lab.panel_pad"), WorkspaceUiTuning::panelPad,
            value -> WorkspaceUiTuning.mutate(state -> state.panelPad = value), 1, 4);
        addIntRow("toolGap", Component.translatable("screen.qmodeling.ui_lab.tool_gap"), WorkspaceUiTuning::toolGap,
            value -> WorkspaceUiTuning.mutate(state -> state.toolGap = value), 1, 3);
        addIntRow("toolCell", Component.translatable("screen.qmodeling.ui_lab.tool_cell"), WorkspaceUiTuning::toolCell,
            value -> WorkspaceUiTuning.mutate(state -> state.toolCell = value), 1, 4);
        addIntRow("headerOffset", Component.translatable("screen.qmodeling.ui_lab.header_offset"), WorkspaceUiTuning::headerOffset,
            value -> WorkspaceUiTuning.mutate(state -> state.headerOffset = value), 1, 4);
        addIntRow("listGap", Component.translatable("screen.qmodeling.ui_lab.list_gap"), WorkspaceUiTuning::listGap,
            value -> WorkspaceUiTuning.mutate(state -> state.listGap = value), 1, 4);
        addIntRow("topBlockBottomGap", Component.translatable("screen.qmodeling.ui_lab.top_block_gap"), WorkspaceUiTuning::topBlockBottomGap,
            value -> WorkspaceUiTuning.mutate(state -> state.topBlockBottomGap = value), 1, 4);
        addIntRow("rightPanelMinWidth", Component.translatable("screen.qmodeling.ui_lab.right_width"), WorkspaceUiTuning::rightPanelMinWidth,
            value -> WorkspaceUiTuning.mutate(state -> state.rightPanelMinWidth = value), 4, 16);
        // The one fractional setting steps by 0.02 or 0.10 and is rounded to two decimals in
        // addDoubleRow.
        addDoubleRow("buttonTextScale", Component.translatable("screen.qmodeling.ui_lab.button_text_scale"), WorkspaceUiTuning::buttonTextScale,
            value -> WorkspaceUiTuning.mutate(state -> state.buttonTextScale = value), 0.02, 0.10);
    }

    private void buildRowButtons() {
        int rowHeight = 22;
        // Rows begin 44 pixels below the column top, leaving room for the title and subtitle that
        // render draws at +8 and +22.
        int startY = controlsY + 44;
        // The 22-pixel minus and plus buttons sit 54 and 28 pixels from the column's right edge,
        // leaving a 4-pixel gap between them and 6 pixels to the border.
        int minusX = controlsX + controlsW - 54;
        int plusX = controlsX + controlsW - 28;
        int buttonW = 22;

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Row y is stored on the row so render can draw the label and value at the same height
            // as the buttons.
            row.y = startY + i * rowHeight;
            // Each lambda captures its own row, so the button always steps that row's setting and
            // names its label in the status line.
            addRenderableWidget(Button.builder(Component.literal("-"), button -> {
                row.decrement.run();
                setStatus(Component.translatable("screen.qmodeling.ui_lab.status_updated", row.label));
            }).bounds(minusX, row.y - 2, buttonW, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"), button -> {
                row.increment.run();
                setStatus(Component.translatable("screen.qmodeling.ui_lab.status_updated", row.label));
            }).bounds(plusX, row.y - 2, buttonW, 18).build());
        }

        // Footer begins 16 pixels below the last row. With 12 rows: 64 + 12 * 22 + 16 = 344 when
        // controlsY is 20.
        footerY = startY + rows.size() * rowHeight + 16;
    }

    private void buildFooterButtons() {
        int buttonH = 20;
        int gap = 6;
        int available = controlsW;
        // Five equal buttons with four gaps share the column width; integer division can leave a
        // remainder unused. With controlsW 320: (320 - 24) / 5 = 59, and 5 * 59 + 24 = 319,
        // leaving one pixel on the right.
        int small = (available - gap * 4) / 5;
        int x = controlsX;
        int y = footerY;

        addRenderableWidget(Button.builder(Component.translatable("screen.qmodeling.ui_lab.copy_json"), button -> {
            // The text is produced at click time, so it reflects the values as they stand when the
            // button is pressed.
            copyToClipboard(WorkspaceUiTuning.toJson());
            setStatus(Component.translatable("screen.qmodeling.ui_lab.status_copied_json"));
        }).bounds(x, y, small, buttonH).build());
        x += small + gap;

        addRenderableWidget(Button.builder(Component.translatable("screen.qmodeling.ui_lab.copy_java"), button -> {
            copyToClipboard(WorkspaceUiTuning.toJavaSnippet());
            setStatus(Component.translatable("screen.qmodeling.ui_lab.status_copied_java"));
        }).bounds(x, y, small, buttonH).build());
        x += small + gap;

        addRenderableWidget(Button.builder(Component.translatable("screen.qmodeling.ui_lab.save"), button -> {
            // Writing to disk happens only here; stepping a row changes the in-memory tuning state
            // through mutate without saving.
            WorkspaceUiTuning.save();
            setStatus(Component.translatable("screen.qmodeling.ui_lab.status_saved"));
        }).bounds(x, y, small, buttonH).build());
        x += small + gap;

        addRenderableWidget(Button.builder(Component.translatable("screen.qmodeling.ui_lab.reset"), button -> {
            // The preview reads a fresh snapshot every frame and the row lambdas read through
            // their getters, so the reset values appear on the next frame without rebuilding
            // anything.
            WorkspaceUiTuning.reset();
            setStatus(Component.translatable("screen.qmodeling.ui_lab.status_reset"));
        }).bounds(x, y, small, buttonH).build());
        x += small + gap;

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
            .bounds(x, y, small, buttonH).build());
    }

    /**
     * Values are read through the getter on every click, never cached, so rows stay correct after
     * a reset or external change. The new value is passed to the setter as is; no range is applied
     * here, so repeated minus clicks can go to zero or below.
     */
    private void addIntRow(String key, Component label, IntSupplier getter, IntConsumer setter, int smallStep, int largeStep) {
        rows.add(new Row(
            key,
            label,
            () -> Integer.toString(getter.getAsInt()),
            () -> setter.accept(getter.getAsInt() - selectStep(smallStep, largeStep)),
            () -> setter.accept(getter.getAsInt() + selectStep(smallStep, largeStep))
        ));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every language. Each step result is rounded to
     * two places so repeated 0.02 steps do not build up floating error.
     */
    private void addDoubleRow(String key, Component label, DoubleSupplier getter, DoubleConsumer setter, double smallStep, double largeStep) {
        rows.add(new Row(
            key,
            label,
            () -> String.format(Locale.ROOT, "%.2f", getter.getAsDouble()),
            () -> setter.accept(round2(getter.getAsDouble() - selectStep(smallStep, largeStep))),
            () -> setter.accept(round2(getter.getAsDouble() + selectStep(smallStep, largeStep)))
        ));
    }

    // Shift selects the larger step.
    private int selectStep(int smallStep, int largeStep) {
        return hasShiftDown() ? largeStep : smallStep;
    }

    /**
     * Shift is checked when the button is clicked, not when the row is built, so holding Shift
     * during a click picks the large step.
     */
    private double selectStep(double smallStep, double largeStep) {
        return hasShiftDown() ? largeStep : smallStep;
    }

    /**
     * Rounds half up to two decimals. Example: 0.90 + 0.02 computes as 0.9200000000000002, times
     * 100 rounds to 92, giving 0.92.
     */
    private double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private void copyToClipboard(String text) {
        // Without a client instance there is no clipboard, and the copy silently does nothing; the
        // status line still reports success.
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(text);
        }
    }

    private void setStatus(Component status) {
        statusMessage = status;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen rather than closing to the game world.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    // No background from the base render, which would draw it again over the panels; the
    // opaque fill in render is the backdrop.
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The override above draws nothing, so the fill on the next line is the only backdrop, and
        // it is fully opaque.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(0, 0, width, height, SCREEN_BG);

        // The controls panel is sized from the window height, not from the row count, so many rows
        // can run past its bottom edge.
        drawPanel(guiGraphics, controlsX, controlsY, controlsW, height - controlsY - 20);
        drawPanel(guiGraphics, previewX, previewY, previewW, previewH);

        guiGraphics.drawString(font, title, controlsX + 10, controlsY + 8, TEXT, false);
        guiGraphics.drawString(font, Component.translatable("screen.qmodeling.ui_lab.subtitle"), controlsX + 10, controlsY + 22, MUTED, false);

        // Values sit in a column 92 pixels from the right edge, left of the minus button at 54,
        // leaving about 38 pixels for the text.
        int valueX = controlsX + controlsW - 92;
        for (Row row : rows) {
            guiGraphics.drawString(font, row.label, controlsX + 10, row.y + 1, TEXT, false);
            // The supplier reads the current setting each frame, so values change on screen as
            // soon as a button is clicked.
            guiGraphics.drawString(font, row.valueSupplier.get(), valueX, row.y + 1, MUTED, false);
        }

        // Status lines start 28 pixels below the footer: 20 for the buttons plus 8 of spacing,
        // then one line every 14 pixels.
        int footerTextY = footerY + 28;
        guiGraphics.drawString(font, statusMessage, controlsX + 10, footerTextY, TEXT, false);
        guiGraphics.drawString(font, Component.translatable("screen.qmodeling.ui_lab.config_path", WorkspaceUiTuning.configPathString()), controlsX + 10, footerTextY + 14, MUTED, false);
        guiGraphics.drawString(font, Component.translatable("screen.qmodeling.ui_lab.shift_hint"), controlsX + 10, footerTextY + 28, MUTED, false);

        renderPreview(guiGraphics);
        // Called last so the real buttons are drawn on top of the panels and text painted above.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderPreview(GuiGraphics guiGraphics) {
        // One snapshot per frame keeps every preview element on the same values even while they
        // change.
        WorkspaceUiTuning.State state = WorkspaceUiTuning.snapshot();
        PreviewLayout layout = computePreviewLayout(state);

        guiGraphics.drawString(font, Component.translatable("screen.qmodeling.ui_lab.preview"), previewX + 10, previewY + 8, TEXT, false);
        // Shows the rounded GUI scale and the shrink factor that scaled applies, so the user knows
        // which compensation the preview uses.
        guiGraphics.drawString(font, Component.translatable("screen.qmodeling.ui_lab.preview_scale", currentGuiScale(), String.format(Locale.ROOT, "%.2f", resolveUiScaleCompensation())), previewX + 10, previewY + 22, MUTED, false);

        drawPanel(guiGraphics, layout.leftPanelX, layout.panelY, layout.leftPanelW, layout.panelH);
        drawPanel(guiGraphics, layout.rightPanelX, layout.panelY, layout.rightPanelW, layout.panelH);

        // Subtracting one lifts the titles slightly above the padded inner top edge.
        int titleY = layout.panelY + scaled(state.panelPad) - 1;
        guiGraphics.drawString(font, Component.literal("Tools"), layout.leftPanelX + scaled(state.panelPad), titleY, TEXT, false);
        guiGraphics.drawString(font, Component.literal("Transform"), layout.rightPanelX + scaled(state.panelPad), titleY, TEXT, false);

        int toolPad = scaled(state.panelPad);
        int toolCell = scaled(state.toolCell);
        int toolGap = scaled(state.toolGap);
        int toolInnerX = layout.leftPanelX + toolPad;
        int toolbarY = layout.panelY + scaled(state.headerOffset);
        // A 4-by-6 grid of labels and tint colors, indexed by row then column; special cells below
        // draw wider shapes and skip the columns they cover.
        String[][] leftRows = new String[][]{
                {"+", "-", "T", "I", "C", "P"},
                {"X", "Y", "Z", "V", "R", "Y"},
                {"", "+", "x", "R", "", ""},
                {"<", ">", "CODE", "CODE", "ALL", "ALL"}
        };
        int[][] leftColors = new int[][]{
                {GREEN, RED, PURPLE, PURPLE, BLUE, BLUE},
                {RED, GREEN, BLUE, BLUE, PURPLE, PURPLE},
                {0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000},
                {YELLOW, YELLOW, PURPLE, PURPLE, GREEN, GREEN}
        };
        // Each row and column advances by one cell plus one gap, so positions stay on the same
        // grid that previewToolSpanWidth measures.
        for (int row = 0; row < leftRows.length; row++) {
            int y = toolbarY + row * (toolCell + toolGap);
            for (int col = 0; col < 6; col++) {
                int x = toolInnerX + col * (toolCell + toolGap);
                // The third row is a single text field spanning three cells.
                if (row == 2 && col == 0) {
                    drawPreviewField(guiGraphics, x, y, toolCell * 3 + toolGap * 2, toolCell);
                    // The break ends the row, so only the text field is drawn there and the rest
                    // of that row's entries are not drawn.
                    break;
                }
                // Double-width buttons consume two columns.
                if (row == 3 && col == 2) {
                    drawPreviewButton(guiGraphics, x, y, toolCell * 2 + toolGap, toolCell, leftRows[row][col], leftColors[row][col], state.buttonTextScale);
                    // Advancing col again skips the column the wide button covers, so the next
                    // button still lands on its grid position.
                    col++;
                    continue;
                }
                if (row == 3 && col == 4) {
                    drawPreviewButton(guiGraphics, x, y, toolCell * 2 + toolGap, toolCell, leftRows[row][col], leftColors[row][col], state.buttonTextScale);
                    col++;
                    continue;
                }
                drawPreviewButton(guiGraphics, x, y, toolCell, toolCell, leftRows[row][col], leftColors[row][col], state.buttonTextScale);
            }
        }

        // The list starts below all four toolbar rows plus the scaled list gap.
        int listTop = toolbarY + (toolCell + toolGap) * 4 + scaled(state.listGap);
        int listX = layout.leftPanelX + toolPad;
        int listW = layout.leftPanelW - toolPad * 2;
        int groupH = toolCell;
        drawPreviewButton(guiGraphics, listX, listTop, listW, groupH, "Group (0)", GREEN, state.buttonTextScale);
        int itemY = listTop + groupH + toolGap;
        int iconSize = toolCell;
        drawPreviewField(guiGraphics, listX, itemY, iconSize, iconSize);
        drawPreviewField(guiGraphics, listX + iconSize + toolGap, itemY, listW - iconSize - toolGap, iconSize);
        // Text is centered vertically in the icon row, but never less than 2 pixels from its top
        // when the row is shorter than the font.
        guiGraphics.drawString(font, Component.literal("minecraft:grass_block"), listX + iconSize + toolGap + 6, itemY + Math.max(2, (iconSize - font.lineHeight) / 2), TEXT, false);
        guiGraphics.drawString(font, Component.literal("[i]"), listX + 6, itemY + Math.max(2, (iconSize - font.lineHeight) / 2), MUTED, false);

        int rightPad = scaled(state.panelPad);
        int rightX = layout.rightPanelX + rightPad;
        int rightCell = toolCell;
        int rightRowY = layout.panelY + scaled(state.headerOffset);
        int rightCol0 = rightX;
        int rightCol1 = rightCol0 + rightCell + toolGap;
        int rightCol2 = rightCol1 + rightCell + toolGap;
        // Column 4 lies past a four-cell span plus one gap, so Normal covers columns 2 and 3 and
        // Move covers columns 4 and 5 of the same grid as the left panel.
        int rightCol4 = rightX + previewToolSpanWidth(state, 4) + toolGap;
        drawPreviewButton(guiGraphics, rightCol0, rightRowY, rightCell, rightCell, "<", RED, state.buttonTextScale);
        drawPreviewButton(guiGraphics, rightCol1, rightRowY, rightCell, rightCell, ">", GREEN, state.buttonTextScale);
        drawPreviewButton(guiGraphics, rightCol2, rightRowY, previewToolSpanWidth(state, 2), rightCell, "Normal", PURPLE, state.buttonTextScale);
        drawPreviewButton(guiGraphics, rightCol4, rightRowY, previewToolSpanWidth(state, 2), rightCell, "Move", BLUE, state.buttonTextScale);
        int toggleY = rightRowY + rightCell + toolGap;
        drawPreviewButton(guiGraphics, rightX, toggleY, previewToolSpanWidth(state, 3), rightCell, "Global", BLUE, state.buttonTextScale);
        drawPreviewButton(guiGraphics, rightX + previewToolSpanWidth(state, 3) + toolGap, toggleY, previewToolSpanWidth(state, 2), rightCell, "Local", PURPLE, state.buttonTextScale);
        // The P button is aligned to the right panel's inner right edge rather than to the grid,
        // so it stays in the corner whatever the panel width.
        drawPreviewButton(guiGraphics, layout.rightPanelX + layout.rightPanelW - rightPad - rightCell, toggleY, rightCell, rightCell, "P", YELLOW, state.buttonTextScale);

        // Slider rows begin after three grid rows' worth of space, although only two rows are
        // drawn above, plus the top-block gap setting.
        int sliderTop = layout.panelY + scaled(state.headerOffset) + (rightCell + toolGap) * 3 + scaled(state.topBlockBottomGap);
        int sliderRowH = rightCell;
        int sideW = Math.max(scaled(18), 14);
        int numberW = Math.max(scaled(48), rightCell * 2);
        int sliderGap = scaled(3);
        int sliderRowW = layout.rightPanelW - rightPad * 2;
        // Each of the four rows is laid out as a minus field, a slider, a number field and a plus
        // field. The number and plus fields are positioned from the panel's right edge, and the
        // slider takes the remaining width, but never less than scaled(48).
        for (int i = 0; i < 4; i++) {
            int y = sliderTop + i * (sliderRowH + scaled(2));
            drawPreviewField(guiGraphics, rightX, y, sideW, sliderRowH);
            int plusW = sideW;
            int sliderX = rightX + sideW + sliderGap;
            int valueX = layout.rightPanelX + layout.rightPanelW - rightPad - numberW - sliderGap - plusW;
            int sliderW = Math.max(scaled(48), valueX - sliderX - sliderGap);
            // Passing the row index moves each knob to a different spot so the four sliders do not
            // look identical.
            drawPreviewSlider(guiGraphics, sliderX, y, sliderW, sliderRowH, i);
            drawPreviewField(guiGraphics, valueX, y, numberW, sliderRowH);
            drawPreviewField(guiGraphics, valueX + numberW + sliderGap, y, plusW, sliderRowH);
        }
    }

    private PreviewLayout computePreviewLayout(WorkspaceUiTuning.State state) {
        // The content area sits 8 pixels inside the preview panel and 40 pixels below its top,
        // leaving room for the two header lines.
        int contentX = previewX + 8;
        int contentY = previewY + 40;
        int contentW = previewW - 16;
        int contentH = previewH - 48;
        int outerMargin = scaled(state.outerMargin);
        int panelY = contentY + scaled(state.panelTop);
        // Panel height is whatever is left after the top and bottom offsets, with a floor of
        // scaled(220) that can make panels extend below the preview on short windows.
        int panelH = Math.max(scaled(220), contentH - scaled(state.panelTop) - scaled(state.panelBottom));
        int panelPad = scaled(state.panelPad);

        int leftPanelW = previewToolSpanWidth(state, 6) + panelPad * 2;
        // Both panels start at the width of six tool cells plus padding; the right one grows to
        // the configured minimum when that is larger. For example, a toolCell of 18 and a toolGap
        // of 2 after scaling give a span of 18 * 6 + 2 * 5 = 118.
        int rightPanelW = Math.max(scaled(state.rightPanelMinWidth), previewToolSpanWidth(state, 6) + panelPad * 2);
        int minLeftW = leftPanelW;
        int minRightW = Math.max(scaled(208), previewToolSpanWidth(state, 5) + panelPad * 2);
        int minGap = scaled(state.panelGap);
        int available = contentW - outerMargin * 2;
        int total = leftPanelW + rightPanelW + minGap;
        // On overflow, shrink the right panel first, then the left panel, then the gap.
        if (total > available) {
            int overflow = total - available;
            // The right panel shrinks only down to the larger of scaled(208) and a five-cell span
            // plus padding; any overflow that remains carries on to the next steps.
            int rightReduction = Math.min(Math.max(0, rightPanelW - minRightW), overflow);
            rightPanelW -= rightReduction;
            overflow -= rightReduction;
            if (overflow > 0) {
                int leftReduction = Math.min(Math.max(0, leftPanelW - minLeftW), overflow);
                leftPanelW -= leftReduction;
                overflow -= leftReduction;
            }
            if (overflow > 0) {
                // The gap never drops below scaled(8), so some overflow can remain after all
                // reductions.
                minGap = Math.max(scaled(8), minGap - overflow);
            }
        }
        int leftX = contentX + outerMargin;
        // The right panel is anchored to the right edge of the content area; if that leaves less
        // than the gap, it is pushed right of the left panel, which can extend it past the content
        // area.
        int rightX = contentX + contentW - outerMargin - rightPanelW;
        if (rightX - (leftX + leftPanelW) < minGap) {
            rightX = leftX + leftPanelW + minGap;
        }

        return new PreviewLayout(leftX, panelY, leftPanelW, rightX, rightPanelW, panelH);
    }

    private int previewToolSpanWidth(WorkspaceUiTuning.State state, int span) {
        int toolCell = scaled(state.toolCell);
        int toolGap = scaled(state.toolGap);
        // Measures span cells with one gap between each pair. For example, span 2 with cell 18 and
        // gap 2 gives 38. A span of zero gives 0.
        return toolCell * span + toolGap * Math.max(0, span - 1);
    }

    private int currentGuiScale() {
        if (minecraft == null || minecraft.getWindow() == null) {
            // Without a client window the scale is taken as 2.
            return 2;
        }
        // The window's scale is rounded and kept at least 1, so the branches in
        // resolveUiScaleCompensation see whole numbers.
        return Math.max(1, (int) Math.round(minecraft.getWindow().getGuiScale()));
    }

    // Larger GUI scales get a shrink factor so the preview stays compact.
    private double resolveUiScaleCompensation() {
        int scale = currentGuiScale();
        if (scale <= 1) {
            return 1.0;
        }
        if (scale == 2) {
            return 0.90;
        }
        if (scale == 3) {
            return 0.82;
        }
        if (scale == 4) {
            return 0.72;
        }
        // Above scale 4 the fraction 2.8 / scale falls below the 0.66 floor (2.8 / 5 = 0.56), so
        // every scale of 5 or more gets 0.66.
        return Math.max(0.66, 2.8 / scale);
    }

    private int scaled(int value) {
        // Every result is at least 1, so a zero or negative setting still yields a one-pixel size.
        // Example at GUI scale 2: 18 * 0.90 = 16.2, which rounds to 16.
        return Math.max(1, (int) Math.round(value * resolveUiScaleCompensation()));
    }

    /**
     * The fill covers the panel, then four one-pixel strips trace its edges.
     */
    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        guiGraphics.fill(x, y, x + w, y + h, PANEL_BG);
        guiGraphics.fill(x, y, x + w, y + 1, PANEL_BORDER);
        guiGraphics.fill(x, y + h - 1, x + w, y + h, PANEL_BORDER);
        guiGraphics.fill(x, y, x + 1, y + h, PANEL_BORDER);
        guiGraphics.fill(x + w - 1, y, x + w, y + h, PANEL_BORDER);
    }

    private void drawPreviewField(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        // The shadow is the same rectangle shifted one pixel down, drawn first so the body covers
        // all of it except the bottom row.
        guiGraphics.fill(x, y + 1, x + w, y + h + 1, BUTTON_SHADOW);
        guiGraphics.fill(x, y, x + w, y + h, BUTTON_BG);
        guiGraphics.fill(x, y, x + w, y + 1, BUTTON_BORDER);
        guiGraphics.fill(x, y + h - 1, x + w, y + h, BUTTON_BORDER);
        guiGraphics.fill(x, y, x + 1, y + h, BUTTON_BORDER);
        guiGraphics.fill(x + w - 1, y, x + w, y + h, BUTTON_BORDER);
    }

    private void drawPreviewButton(GuiGraphics guiGraphics, int x, int y, int w, int h, String text, int tint, double textScale) {
        guiGraphics.fill(x, y + 1, x + w, y + h + 1, BUTTON_SHADOW);
        // Alpha is forced to 0xE6 whatever the tint carries, so every preview button has the same
        // slight transparency.
        guiGraphics.fill(x, y, x + w, y + h, withAlpha(tint, 0xE6));
        // The border lines are inset one pixel, so they form an inner highlight instead of
        // covering the outer edge.
        guiGraphics.fill(x + 1, y + 1, x + w - 1, y + 2, BUTTON_BORDER);
        guiGraphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BUTTON_BORDER);
        guiGraphics.fill(x + 1, y + 1, x + 2, y + h - 1, BUTTON_BORDER);
        guiGraphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, BUTTON_BORDER);
        drawScaledCenteredString(guiGraphics, font, Component.literal(text), x, y, w, h, textScale, TEXT, BUTTON_SHADOW);
    }

    private void drawPreviewSlider(GuiGraphics guiGraphics, int x, int y, int w, int h, int rowIndex) {
        drawPreviewField(guiGraphics, x, y, w, h);
        int barY = y + h / 2;
        guiGraphics.fill(x + 6, barY, x + w - 6, barY + 2, 0x66404040);
        // Knobs step right by a seventh of the slider width per row, at least 8 pixels, starting
        // 10 pixels from its left edge.
        int knobX = x + 10 + rowIndex * Math.max(8, w / 7);
        guiGraphics.fill(knobX, y + 4, knobX + 4, y + h - 4, BLUE);
    }

    private void drawScaledCenteredString(GuiGraphics guiGraphics, Font font, Component text, int x, int y, int w, int h, double scale, int color, int shadowColor) {
        // The scale is clamped to between 0.5 and 1.2 so extreme settings stay readable.
        float drawScale = (float) Mth.clamp(scale, 0.50D, 1.20D);
        int scaledTextWidth = Math.max(1, Math.round(font.width(text) * drawScale));
        int scaledTextHeight = Math.max(1, Math.round(font.lineHeight * drawScale));
        // Centering uses the scaled text size in screen units, but keeps text at least 2 pixels
        // from the left and top when it is wider or taller than the button.
        int textX = x + Math.max(2, (w - scaledTextWidth) / 2);
        int textY = y + Math.max(2, (h - scaledTextHeight) / 2);

        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(drawScale, drawScale, 1.0F);
        // Positions are divided by the scale since the pose is already scaled.
        int drawX = Math.round(textX / drawScale);
        int drawY = Math.round(textY / drawScale);
        // The shadow offset is in scaled units, so it stays about one screen pixel: at scale 0.5
        // it is 2 units, which draws as 1 pixel.
        int shadowDy = Math.max(1, Math.round(1.0F / drawScale));
        guiGraphics.drawString(font, text, drawX, drawY + shadowDy, shadowColor, false);
        guiGraphics.drawString(font, text, drawX, drawY, color, false);
        // Popping restores the pose so later drawing is not scaled.
        guiGraphics.pose().popPose();
    }

    private int withAlpha(int rgb, int alpha) {
        // Replaces the top byte with the given alpha and keeps the RGB. Example: GREEN 0xFF57D26A
        // with 0xE6 becomes 0xE657D26A.
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Both panels share one top and height; only their x positions and widths differ.
     */
    private record PreviewLayout(int leftPanelX, int panelY, int leftPanelW, int rightPanelX, int rightPanelW, int panelH) {
    }

    /**
     * One adjustable setting: its label, how to show its value, and the actions for its minus and
     * plus buttons.
     */
    private static final class Row {
        private final String key;
        private final Component label;
        private final Supplier<String> valueSupplier;
        private final Runnable decrement;
        private final Runnable increment;
        /**
         * The row's on-screen y, assigned in buildRowButtons before the first render.
         */
        private int y;

        private Row(String key, Component label, Supplier<String> valueSupplier, Runnable decrement, Runnable increment) {
            this.key = key;
            this.label = label;
            this.valueSupplier = valueSupplier;
            this.decrement = decrement;
            this.increment = increment;
        }
    }
}
