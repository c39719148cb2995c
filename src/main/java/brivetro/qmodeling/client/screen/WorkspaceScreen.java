package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;

/**
 * Container screen for the workspace menu, with a left panel of tool rows above a part list and a
 * right panel of transform, theme and property controls.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private PartList partList;
    private Button modeButton;
    private Button gizmoToolButton;
    private Button transformSpaceButton;
    private ScaleBehavior scaleBehavior = ScaleBehavior.LOCAL;
    private Button scaleBehaviorButton;
    private final List<SteppedSlider> sliders = new ArrayList<>();
    private final List<Button> sliderNudgeButtons = new ArrayList<>();
    private final Map<SteppedSlider, Button> sliderMinusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, Button> sliderPlusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, EditBox> sliderValueInputs = new LinkedHashMap<>();
    private final Map<EditBox, SteppedSlider> sliderByValueInput = new LinkedHashMap<>();
    private final Map<SteppedSlider, DoubleConsumer> sliderCallbacks = new LinkedHashMap<>();
    private final List<EditBox> numericInputs = new ArrayList<>();
    private final List<Button> propertyValueButtons = new ArrayList<>();
    private final List<Button> propertyMinusButtons = new ArrayList<>();
    private final List<Button> propertyPlusButtons = new ArrayList<>();
    private final Map<Button, Runnable> repeatableButtonActions = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private SteppedSlider posX;
    private SteppedSlider posY;
    private SteppedSlider posZ;
    private SteppedSlider rotX;
    private SteppedSlider rotY;
    private SteppedSlider rotZ;
    private SteppedSlider scaleX;
    private SteppedSlider scaleY;
    private SteppedSlider scaleZ;
    private SteppedSlider brightnessSlider;
    private EditBox numPosX;
    private EditBox numPosY;
    private EditBox numPosZ;
    private EditBox numRotX;
    private EditBox numRotY;
    private EditBox numRotZ;
    private EditBox numScaleX;
    private EditBox numScaleY;
    private EditBox numScaleZ;
    private EditBox pivotXInput;
    private EditBox pivotYInput;
    private EditBox pivotZInput;
    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;
    private Button applyValuesButton;
    private Button applyPivotButton;
    private StyledButton vertexSnapButton;
    private StyledButton visibilityButton;
    private StyledButton undoButton;
    private StyledButton redoButton;
    private StyledButton replaceButton;
    private StyledButton folderDeleteButton;
    private StyledButton rotateModelLeftButton;
    private StyledButton rotateModelRightButton;
    private StyledButton codeEditorToggleButton;
    private StyledButton renameEntryButton;
    private EditBox themeHexInput;
    private EditBox folderNameInput;
    private Button applyGuiHexButton;
    private Button applyTextHexButton;
    private String themeHex = "2B2B2B";
    private Layout layout;
    private String listSignature = "";
    private double uiScaleCompensation = 1.0;
    private Button heldRepeatButton;
    private long heldRepeatStartMs;
    private long heldRepeatLastFireMs;

    /**
     * Chosen from the workspace's isYuushyaScaleMode flag when the screen is built. Otherwise it
     * keeps its current value, LOCAL at first.
     */
    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }

    /**
     * Panel rectangles as origin plus width and height. Every widget position in the build method
     * is derived from these.
     */
    private record Layout(int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH, int rightPanelX, int rightPanelY, int rightPanelW, int rightPanelH) {
    }

    /**
     * Rebuilds every widget and all per-widget bookkeeping from scratch, then fills them through
     * refreshAll once all exist.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_169413_();
        // Every tracking collection is emptied before widgets are added, so a repeated run starts
        // empty and keeps no entries for widgets built by an earlier run.
        sliders.clear();
        sliderNudgeButtons.clear();
        sliderMinusButtons.clear();
        sliderPlusButtons.clear();
        sliderValueInputs.clear();
        sliderByValueInput.clear();
        sliderCallbacks.clear();
        numericInputs.clear();
        propertyValueButtons.clear();
        propertyMinusButtons.clear();
        propertyPlusButtons.clear();
        repeatableButtonActions.clear();
        styledButtons.clear();
        // Held-repeat timing is reset along with the buttons, so no button from an earlier run
        // stays recorded as held.
        heldRepeatButton = null;
        heldRepeatStartMs = 0L;
        heldRepeatLastFireMs = 0L;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) {
            // A workspace value replaces the stored hex only when normalizeHex accepts it. On a
            // null result the previous themeHex is kept.
            String workspaceHex = normalizeHex(workspace.getThemeHex());
            if (workspaceHex != null) {
                // Locale.ROOT keeps the upper-casing independent of the user's locale, so hex
                // letters never become locale-specific characters.
                themeHex = workspaceHex.toUpperCase(Locale.ROOT);
            }
            scaleBehavior = workspace.isYuushyaScaleMode() ? ScaleBehavior.YUUSHA : ScaleBehavior.LOCAL;
        }
        applyThemeFromHex(themeHex, false, false);
        // Compensation is set on both widget classes here, before the first StyledButton or
        // SteppedSlider of this run is built.
        uiScaleCompensation = resolveUiScaleCompensation();
        StyledButton.setUiScale(uiScaleCompensation);
        StyledButton.setTextScale(WorkspaceUiTuning.buttonTextScale());
        SteppedSlider.setUiScale(uiScaleCompensation);
        layout = computeLayout();
        Layout panels = layout;
        int panelPad = uiPanelPad();
        uiGap();
        int toolGap = uiToolGap();
        int toolCell = uiToolCell();
        int innerLeft = panels.leftPanelX + panelPad;
        int innerWidth = panels.leftPanelW - panelPad * 2;
        int buttonY = panels.leftPanelY + ui(WorkspaceUiTuning.headerOffset());
        int toolRowStep = toolCell + toolGap;
        int rowStep = uiRowSpacing();
        // Tool columns are spaced by toolCell + toolGap. With toolCell 20 and toolGap 2, col3 =
        // innerLeft + 66 and col5 = innerLeft + 110.
        int col0 = innerLeft;
        int col1 = innerLeft + toolCell + toolGap;
        int col2 = innerLeft + (toolCell + toolGap) * 2;
        int col3 = innerLeft + (toolCell + toolGap) * 3;
        int col4 = innerLeft + (toolCell + toolGap) * 4;
        int col5 = innerLeft + (toolCell + toolGap) * 5;

        // Left panel, first tool row: add / remove / text / image / copy / paste
        tintButton(addLeftButton(Component.m_237113_("+"), col0, buttonY, toolCell, toolCell,
                button -> addPartFromOffhandWithFolderContext()), 5755498,
                tipKey("screen.qmodeling.tooltip.add_block_offhand"));
        tintButton(addLeftButton(Component.m_237113_("-"), col1, buttonY, toolCell, toolCell,
                button -> removeSelected()), 14767959, tipKey("screen.qmodeling.tooltip.remove_selected"));
        neutralButton(addLeftButton(Component.m_237113_("T"), col2, buttonY, toolCell, toolCell,
                button -> addTextPartFromInputWithFolderContext()), tipKey("screen.qmodeling.tooltip.add_text_part"));
        neutralButton(addLeftButton(Component.m_237113_("I"), col3, buttonY, toolCell, toolCell,
                button -> addImagePartFromUrlWithFolderContext()), tipKey("screen.qmodeling.tooltip.add_image_part"));
        neutralButton(addLeftButton(Component.m_237113_("C"), col4, buttonY, toolCell, toolCell,
                button -> copyToClipboard()), tipKey("screen.qmodeling.tooltip.copy_selected"));
        neutralButton(addLeftButton(Component.m_237113_("P"), col5, buttonY, toolCell, toolCell,
                button -> pasteFromClipboard()), tipKey("screen.qmodeling.tooltip.paste_clipboard"));
        buttonY += toolRowStep;

        // Second tool row: replace / visibility / mirror axes / export
        replaceButton = neutralButton(addLeftButton(Component.m_237113_("\u21c4"), col0, buttonY, toolCell, toolCell,
                button -> replaceSelectedFromOffhand()), tipKey("screen.qmodeling.tooltip.replace_selected_offhand"));
        visibilityButton = neutralButton(addLeftButton(Component.m_237113_("\u25ce"), col1, buttonY, toolCell, toolCell,
                button -> toggleVisibilitySelected()), tipKey("screen.qmodeling.tooltip.toggle_selected_visibility"));
        tintButton(addLeftButton(Component.m_237113_("X"), col2, buttonY, toolCell, toolCell, button -> mirror("X")),
                14767959, tipKey("screen.qmodeling.tooltip.mirror_x"));
        tintButton(addLeftButton(Component.m_237113_("Y"), col3, buttonY, toolCell, toolCell, button -> mirror("Y")),
                5755498, tipKey("screen.qmodeling.tooltip.mirror_y"));
        tintButton(addLeftButton(Component.m_237113_("Z"), col4, buttonY, toolCell, toolCell, button -> mirror("Z")),
                5932016, tipKey("screen.qmodeling.tooltip.mirror_z"));
        neutralButton(addLeftButton(Component.m_237113_("Y"), col5, buttonY, toolCell, toolCell,
                button -> exportYuushyaToClipboard()), tipKey("screen.qmodeling.tooltip.export_yuushya"));
        buttonY += toolRowStep;

        // Third row: folder name input and folder actions
        int folderInputW = toolSpanWidth(3);
        folderNameInput = addFolderNameBox(innerLeft, buttonY, folderInputW);
        registerLeftWidget(folderNameInput);
        tintButton(addLeftButton(Component.m_237113_("+"), col3, buttonY, toolCell, toolCell,
                button -> createFolderFromInput()), 5755498, tipKey("screen.qmodeling.tooltip.create_folder"));
        folderDeleteButton = tintButton(addLeftButton(Component.m_237113_("x"), col4, buttonY, toolCell, toolCell,
                button -> deleteFolderFromInputOrActive()), 13065565, tipKey("screen.qmodeling.tooltip.delete_folder"));
        renameEntryButton = neutralButton(addLeftButton(Component.m_237113_("R"), col5, buttonY, toolCell, toolCell,
                button -> renameActiveFolderOrSelectedTextFromInput()), tipKey("screen.qmodeling.tooltip.rename_entry"));
        buttonY += toolRowStep;

        // Fourth row: model rotation, code editor, select all
        rotateModelLeftButton = tintButton(addLeftButton(Component.m_237113_("\u2190"), col0, buttonY, toolCell,
                toolCell, button -> rotateModelYQuarter(1)), 14263866,
                tipKey("screen.qmodeling.tooltip.rotate_model_left"));
        rotateModelRightButton = tintButton(addLeftButton(Component.m_237113_("\u2192"), col1, buttonY, toolCell,
                toolCell, button -> rotateModelYQuarter(-1)), 14263866,
                tipKey("screen.qmodeling.tooltip.rotate_model_right"));
        // The code and ALL buttons each span two tool columns, starting at col2 and col4.
        codeEditorToggleButton = tintButton(addLeftButton(Component.m_237115_("screen.qmodeling.code"), col2, buttonY,
                toolSpanWidth(2), toolCell, button -> toggleCodeEditor()), 10513128,
                tipKey("screen.qmodeling.tooltip.open_code_editor"));
        tintButton(addLeftButton(Component.m_237113_("ALL"), col4, buttonY, toolSpanWidth(2), toolCell,
                button -> selectAll()), 5755498, tipKey("screen.qmodeling.tooltip.select_all"));

        // Part list below the tool rows, with a minimum viewport height
        int listTop = resolveLeftListViewportTop(panels);
        int listBottom = resolveLeftListViewportBottom(panels);
        // The viewport is never shorter than ui(40). Rows are at least ui(24) tall, or rowStep +
        // ui(2) if that is larger.
        if (listBottom <= listTop + ui(40)) {
            listBottom = listTop + ui(40);
        }
        partList = new PartList(f_96541_, innerWidth, f_96544_, listTop, listBottom, Math.max(ui(24), rowStep + ui(2)));
        partList.m_93507_(panels.leftPanelX + panelPad);
        partList.m_93488_(false);
        partList.m_93496_(false);
        listSignature = "";
        m_142416_(partList);

        // Right panel, top controls
        int topControlY = panels.rightPanelY + ui(WorkspaceUiTuning.headerOffset());
        int topX = panels.rightPanelX + panelPad;
        int rightInnerW = panels.rightPanelW - panelPad * 2;
        int rightCol0 = topX;
        int rightCol1 = topX + toolCell + toolGap;
        int topWideX = rightCol1 + toolCell + toolGap;
        // The wide area is what remains after two tool cells and two gaps. With rightInnerW 222,
        // toolCell 20 and toolGap 1, topWideW = 180, modeW = 89 and toolW = 90, and each is
        // clamped to its ui minimum.
        int topWideW = Math.max(ui(72), rightInnerW - toolCell * 2 - toolGap * 2);
        int modeW = Math.max(ui(58), (topWideW - toolGap) / 2);
        int toolW = Math.max(ui(58), topWideW - modeW - toolGap);
        int rightCol4 = topWideX + modeW + toolGap;
        int rightCol5 = topX + rightInnerW - toolCell;
        undoButton = tintButton(addStyledButton(Component.m_237113_("\u2039"), rightCol0, topControlY, toolCell,
                toolCell, button -> undoLastTransform()), 13065565, tipKey("screen.qmodeling.tooltip.undo"));
        redoButton = tintButton(addStyledButton(Component.m_237113_("\u203a"), rightCol1, topControlY, toolCell,
                toolCell, button -> redoLastTransform()), 5755498, tipKey("screen.qmodeling.tooltip.redo"));
        modeButton = neutralButton(addStyledButton(Component.m_237119_(), topWideX, topControlY, modeW, toolCell,
                button -> cycleMode()), tipKey("screen.qmodeling.tooltip.cycle_transform_mode"));
        gizmoToolButton = neutralButton(addStyledButton(Component.m_237119_(), rightCol4, topControlY, toolW, toolCell,
                button -> cycleGizmoTool()), tipKey("screen.qmodeling.tooltip.cycle_gizmo_tool"));
        int toggleY = topControlY + toolRowStep;
        // One tool cell and two gaps are reserved for the vertex snap button. With combinedModeW
        // 200, spaceW = round(116.0) = 116 and scaleW = 84, so the row fills exactly 222 when no
        // minimum applies.
        int combinedModeW = Math.max(ui(80), rightInnerW - toolCell - toolGap * 2);
        int spaceW = Math.max(ui(70), (int) Math.round(combinedModeW * 0.58));
        int scaleW = Math.max(ui(52), combinedModeW - spaceW);
        transformSpaceButton = neutralButton(addStyledButton(Component.m_237119_(), topX, toggleY, spaceW, toolCell,
                button -> cycleTransformSpace()), tipKey("screen.qmodeling.tooltip.cycle_transform_space"));
        scaleBehaviorButton = neutralButton(addStyledButton(Component.m_237119_(), topX + spaceW + toolGap, toggleY,
                scaleW, toolCell, button -> cycleScaleBehavior()),
                tipKey("screen.qmodeling.tooltip.cycle_scale_behavior"));
        vertexSnapButton = neutralButton(addStyledButton(Component.m_237113_("V"),
                topX + spaceW + toolGap + scaleW + toolGap, toggleY, toolCell, toolCell,
                button -> toggleVertexSnapMode()), tipKey("screen.qmodeling.tooltip.vertex_snap"));

        // Theme hex input with its apply buttons
        int hexY = topControlY + toolRowStep * 2;
        int hexButtonW = toolCell;
        int hexInputW = Math.max(ui(70), rightInnerW - hexButtonW - toolGap);
        themeHexInput = addThemeHexBox(topX, hexY, hexInputW);
        themeHexInput.m_94144_(themeHex);
        applyGuiHexButton = tintButton(addStyledButton(Component.m_237113_("HEX"), topX + hexInputW + toolGap, hexY,
                hexButtonW, toolCell, button -> applyThemeFromHex(themeHexInput.m_94155_(), true, true)), 6007015,
                tipKey("screen.qmodeling.tooltip.apply_interface_color"));
        applyTextHexButton = tintButton(addStyledButton(Component.m_237113_("TXT"),
                topX + hexInputW + toolGap * 2 + hexButtonW, hexY, hexButtonW, toolCell,
                button -> applyTextColorFromHexInput()), 10513128, tipKey("screen.qmodeling.tooltip.apply_text_color"));
        // The HEX button is hidden and the TXT button takes its place
        if (applyGuiHexButton != null) {
            applyGuiHexButton.f_93624_ = false;
            applyGuiHexButton.f_93623_ = false;
        }
        if (applyTextHexButton != null) {
            applyTextHexButton.m_252865_(topX + hexInputW + toolGap);
        }

        // Transform sliders: position, rotation, scale and light
        int sliderY = topControlY + toolRowStep * 3 + ui(4);
        int sliderRowWidth = panels.rightPanelW - panelPad * 2;
        // Position runs -128 to 128 and rotation -180 to 180 degrees, both defaulting to 0.
        posX = addSliderRow(panels.rightPanelX + panelPad, sliderY, sliderRowWidth, "Pos X", -128.0, 128.0, 0.0,
                newValue -> onPositionSlidersChanged());
        posY = addSliderRow(panels.rightPanelX + panelPad, sliderY + rowStep, sliderRowWidth, "Pos Y", -128.0, 128.0, 0.0,
                newValue -> onPositionSlidersChanged());
        posZ = addSliderRow(panels.rightPanelX + panelPad, sliderY + rowStep * 2, sliderRowWidth, "Pos Z", -128.0, 128.0,
                0.0, newValue -> onPositionSlidersChanged());
        int sliderSectionGap = ui(4);
        int rotTop = sliderY + rowStep * 3 + sliderSectionGap;
        rotX = addSliderRow(panels.rightPanelX + panelPad, rotTop, sliderRowWidth, "Rot X", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        rotY = addSliderRow(panels.rightPanelX + panelPad, rotTop + rowStep, sliderRowWidth, "Rot Y", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        rotZ = addSliderRow(panels.rightPanelX + panelPad, rotTop + rowStep * 2, sliderRowWidth, "Rot Z", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        int scaleTop = rotTop + rowStep * 3 + sliderSectionGap;
        // The scale floor of 0.1 keeps every axis scale above zero. The default of 1.0 means
        // unscaled.
        scaleX = addSliderRow(panels.rightPanelX + panelPad, scaleTop, sliderRowWidth, "Scale X", 0.1, 8.0, 1.0,
                newValue -> onScaleSlidersChanged());
        scaleY = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep, sliderRowWidth, "Scale Y", 0.1, 8.0, 1.0,
                newValue -> onScaleSlidersChanged());
        scaleZ = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep * 2, sliderRowWidth, "Scale Z", 0.1, 8.0,
                1.0, newValue -> onScaleSlidersChanged());
        // Light is 0 to 15, the block light range.
        brightnessSlider = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep * 3, sliderRowWidth, "Light", 0.0,
                15.0, 0.0, newValue -> onBrightnessSliderChanged());
        applyAxisSliderColors();

        // Numeric inputs: position, rotation, scale and pivot rows of three
        int numericY = sliderY;
        int numericGap = uiGap();
        // Three boxes and two gaps share the inner width, each at least ui(48) wide. With
        // rightInnerW 222 and a gap of 2, each box is 72 wide.
        int numericW = Math.max(ui(48), (rightInnerW - numericGap * 2) / 3);
        numPosX = addNumberBox(topX, numericY, numericW);
        numPosY = addNumberBox(topX + numericW + numericGap, numericY, numericW);
        numPosZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY, numericW);
        int numericRowStep = uiBlockSpacing();
        numRotX = addNumberBox(topX, numericY + numericRowStep, numericW);
        numRotY = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep, numericW);
        numRotZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep, numericW);
        numScaleX = addNumberBox(topX, numericY + numericRowStep * 2, numericW);
        numScaleY = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep * 2, numericW);
        numScaleZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep * 2, numericW);
        pivotXInput = addNumberBox(topX, numericY + numericRowStep * 3, numericW);
        pivotYInput = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep * 3, numericW);
        pivotZInput = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep * 3, numericW);
        int actionW = Math.max(ui(80), (rightInnerW - numericGap) / 2);
        // The pivot and apply-values buttons sit one block step below the pivot row and split the
        // width in two.
        int actionY = numericY + numericRowStep * 4;
        applyPivotButton = tintButton(addStyledButton(Component.m_237115_("screen.qmodeling.pivot_apply"), topX,
                actionY, actionW, uiControlHeight(), button -> applyCustomPivotFromInputs()), 6007015,
                tipKey("screen.qmodeling.tooltip.apply_pivot"));
        applyValuesButton = tintButton(addStyledButton(Component.m_237115_("screen.qmodeling.apply_values"),
                topX + actionW + numericGap, actionY, actionW, uiControlHeight(), button -> applyNumericValues()),
                5755498, tipKey("screen.qmodeling.tooltip.apply_values"));

        // Property rows: minus / value / plus, where minus and plus repeat while held
        int propertyY = brightnessSlider.m_252907_() + uiBlockSpacing();
        for (int i = 0; i < 15; i++) {
            // The loop variable is not effectively final. This copy lets each lambda keep its own
            // row index.
            int propertyIndex = i;
            int rowX = panels.rightPanelX + panelPad;
            int rowW = panels.rightPanelW - panelPad * 2;
            int sideW = uiSideButtonWidth();
            int propertyGap = ui(1);
            Button minus = addStyledButton(Component.m_237113_("-"), rowX, propertyY + i * rowStep, sideW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, -1));
            int plusX = rowX + rowW - sideW;
            int valueX = rowX + sideW + propertyGap;
            // The value button fills the space between the two side buttons. With rowW 200, sideW
            // 20 and a gap of 1, valueX = rowX + 21, plusX = rowX + 180 and valueW = 158.
            int valueW = Math.max(ui(24), plusX - valueX - propertyGap);
            Button value = addStyledButton(Component.m_237113_("-"), valueX, propertyY + i * rowStep, valueW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, 0));
            Button plus = addStyledButton(Component.m_237113_("+"), rowX + rowW - sideW, propertyY + i * rowStep, sideW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, 1));
            // Minus and plus carry the same delta as a click and as a held repeat.
            registerRepeatableButton(minus, () -> cycleProperty(propertyIndex, -1));
            registerRepeatableButton(plus, () -> cycleProperty(propertyIndex, 1));
            propertyMinusButtons.add(minus);
            propertyValueButtons.add(value);
            propertyPlusButtons.add(plus);
        }

        // Workspace stat inputs
        workspaceArmorInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep, ui(84));
        workspaceArmorInput.m_257771_(Component.m_237115_("screen.qmodeling.workspace_cbc_armor"));
        workspaceArmorInput.m_94199_(12);
        workspaceToughnessInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 2, ui(84));
        workspaceToughnessInput.m_257771_(Component.m_237115_("screen.qmodeling.workspace_cbc_toughness"));
        workspaceToughnessInput.m_94199_(12);
        workspaceHardnessInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 3, ui(84));
        workspaceHardnessInput.m_257771_(Component.m_237115_("screen.qmodeling.workspace_cbc_hardness"));
        workspaceHardnessInput.m_94199_(12);
        workspaceBlastResistanceInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 4,
                ui(84));
        workspaceBlastResistanceInput.m_257771_(Component.m_237115_("screen.qmodeling.workspace_block_blast_resistance"));
        workspaceBlastResistanceInput.m_94199_(12);
        // Row layout runs only after both the property buttons and the stat inputs exist.
        layoutPropertyRows(propertyY);
        // Code editor widgets are built last. They start hidden while the left panel is shown.
        initCodeEditorWidgets();
        setLeftPanelWidgetsVisible(true);
        setCodeEditorWidgetsVisible(false);
        setCodeFindVisible(true);
        syncCodeEditorWidgetState();
        updateModeWidgets();
        // Runs after every widget field above is assigned, so refreshing values reaches the
        // widgets of this run.
        refreshAll();
    }
}
