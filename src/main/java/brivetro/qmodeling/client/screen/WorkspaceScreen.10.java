package brivetro.qmodeling.client.screen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.compat.VS2Compat;
import brivetro.qmodeling.client.render.WorkspacePartTransforms;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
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

    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }

    /**
     * Insertion order is kept, so iteration follows the order of selection.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();

    private TransformMode mode = TransformMode.NORMAL;
    private Button modeButton;

    private WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.GizmoTool.MOVE;
    private Button gizmoToolButton;

    private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;
    private Button transformSpaceButton;

    private ScaleBehavior scaleBehavior = ScaleBehavior.LOCAL;
    private Button scaleBehaviorButton;
    private boolean pivotEditMode;
    private WorkspaceClientSelection.GizmoTool pivotReturnTool = WorkspaceClientSelection.GizmoTool.MOVE;

    private final List<SteppedSlider> sliders = new ArrayList<>();
    private final List<EditBox> numericInputs = new ArrayList<>();
    private final List<Button> propertyValueButtons = new ArrayList<>();

    private SteppedSlider posX, posY, posZ;
    private SteppedSlider rotX, rotY, rotZ;
    private SteppedSlider scaleX, scaleY, scaleZ;
    private SteppedSlider brightnessSlider;

    private EditBox pivotXInput;
    private EditBox pivotYInput;
    private EditBox pivotZInput;

    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;

    private Button applyValuesButton;
    private Button applyPivotButton;
    private boolean vertexSnapMode;
    private StyledButton undoButton;
    private StyledButton redoButton;
    /**
     * Only meaningful while hasCustomPivot is true.
     */
    private Vec3 customPivot = Vec3.f_82478_;
    private boolean hasCustomPivot;

    private final Deque<HistoryEntry> undoStack = new ArrayDeque<>();
    private final Deque<HistoryEntry> redoStack = new ArrayDeque<>();

    private WorkspaceClientSelection.GizmoTool quickTransformTool;
    private WorkspaceClientSelection.GizmoAxis quickTransformAxis;

    private Layout layout;
    private int workspacePropertyVisibleRows = 5;

    // ─── Quick transform ──────────────────────────────────────────────────────

    private static boolean isQuickTransformCharacterAllowed(char codePoint) {
        // This checks single characters only; where '-' and '.' may sit is checked by
        // isQuickTransformBufferValid.
        return Character.isDigit(codePoint) || codePoint == '-' || codePoint == '.';
    }

    /**
     * Null or empty counts as valid so a half-typed buffer is accepted. A minus is allowed only at
     * index 0 and only once, and at most one dot is allowed. Examples: "-1.5", "-" and "." pass,
     * while "1-2", "--" and "1.2.3" fail.
     */
    private static boolean isQuickTransformBufferValid(String value) {
        if (value == null || value.isEmpty()) return true;
        int minusCount = 0, dotCount = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '-') { minusCount++; if (i != 0 || minusCount > 1) return false; }
            else if (ch == '.') { if (++dotCount > 1) return false; }
            else if (!Character.isDigit(ch)) return false;
        }
        return true;
    }

    /**
     * Returns null for any other key, so callers must handle a non-axis key.
     */
    private static WorkspaceClientSelection.GizmoAxis axisFromKey(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_X) return WorkspaceClientSelection.GizmoAxis.X;
        if (keyCode == GLFW.GLFW_KEY_Y) return WorkspaceClientSelection.GizmoAxis.Y;
        if (keyCode == GLFW.GLFW_KEY_Z) return WorkspaceClientSelection.GizmoAxis.Z;
        return null;
    }

    /**
     * A null axis throws here because switching on a null enum fails.
     */
    private static double axisValue(Vec3 vec, WorkspaceClientSelection.GizmoAxis axis) {
        return switch (axis) { case X -> vec.f_82479_; case Y -> vec.f_82480_; case Z -> vec.f_82481_; };
    }

    private static Vec3 addAxisDelta(Vec3 vec, WorkspaceClientSelection.GizmoAxis axis, double delta) {
        return switch (axis) {
            case X -> new Vec3(vec.f_82479_ + delta, vec.f_82480_,       vec.f_82481_);
            case Y -> new Vec3(vec.f_82479_,         vec.f_82480_ + delta, vec.f_82481_);
            case Z -> new Vec3(vec.f_82479_,         vec.f_82480_,       vec.f_82481_ + delta);
        };
    }

    // ─── Mode / tool / space UI ───────────────────────────────────────────────

    private void cycleTransformSpace() {
        transformSpace = transformSpace == WorkspaceClientSelection.TransformSpace.GLOBAL
            ? WorkspaceClientSelection.TransformSpace.LOCAL
            : WorkspaceClientSelection.TransformSpace.GLOBAL;
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    /**
     * The local block entity is updated only when present, but the new mode is sent to the server
     * either way.
     */
    private void cycleScaleBehavior() {
        scaleBehavior = scaleBehavior == ScaleBehavior.LOCAL
            ? ScaleBehavior.YUUSHA : ScaleBehavior.LOCAL;
        boolean yuushyaMode = scaleBehavior == ScaleBehavior.YUUSHA;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) workspace.setYuushyaScaleMode(yuushyaMode);
        sendScaleBehaviorToServer(yuushyaMode);
        updateModeWidgets();
    }

    /**
     * With no primary part, pivot editing is forced off. The first entry seeds the custom pivot
     * from the primary position, and hasCustomPivot stays true after leaving.
     */
    private void togglePivotEditMode() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) { pivotEditMode = false; return; }
        if (!hasCustomPivot) { customPivot = primary.getPosition(); hasCustomPivot = true; }
        if (!pivotEditMode) {
            // Entering remembers the current tool and forces MOVE. Leaving restores it, which is
            // only needed when it wasn't MOVE.
            pivotReturnTool = gizmoTool;
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
            pivotEditMode = true;
        } else {
            pivotEditMode = false;
            if (pivotReturnTool != WorkspaceClientSelection.GizmoTool.MOVE) setGizmoTool(pivotReturnTool);
        }
        syncPivotInputsFromCurrent();
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    private void toggleVertexSnapMode() {
        vertexSnapMode = !vertexSnapMode;
    }

    /**
     * The boxes hold pixel values that are converted to blocks. If any box is missing or
     * unparsable, nothing changes.
     */
    private void applyCustomPivotFromInputs() {
        Double px = parseDouble(pivotXInput == null ? null : pivotXInput.m_94155_());
        Double py = parseDouble(pivotYInput == null ? null : pivotYInput.m_94155_());
        Double pz = parseDouble(pivotZInput == null ? null : pivotZInput.m_94155_());
        if (px == null || py == null || pz == null) return;
        customPivot = new Vec3(pixelsToBlocks(px), pixelsToBlocks(py), pixelsToBlocks(pz));
        hasCustomPivot = true;
        syncPivotInputsFromCurrent();
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    private void syncPivotInputsFromCurrent() {
        if (pivotXInput == null || pivotYInput == null || pivotZInput == null) return;
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) return;
        Vec3 pivot = resolvePivotLocal(primary);
        if (!pivotXInput.m_93696_()) pivotXInput.m_94144_(format(blocksToPixels(pivot.f_82479_)));
        if (!pivotYInput.m_93696_()) pivotYInput.m_94144_(format(blocksToPixels(pivot.f_82480_)));
        if (!pivotZInput.m_93696_()) pivotZInput.m_94144_(format(blocksToPixels(pivot.f_82481_)));
    }

    /** Returns the pivot relative to the workspace block's center. */
    private Vec3 resolvePivotLocal(WorkspacePartData primary) {
        if (primary == null) return Vec3.f_82478_;
        if (hasCustomPivot) return customPivot;
        if (selectedIds.size() > 1) {
            Vec3 sum = Vec3.f_82478_;
            int count = 0;
            for (WorkspacePartData part : getParts()) {
                if (!selectedIds.contains(part.getId())) continue;
                sum = sum.m_82549_(part.getPosition());
                count++;
            }
            if (count > 0) return sum.m_82490_(1.0 / count);
        }
        return primary.getPosition();
    }

    /** The workspace block's center in its local frame. */
    private Vec3 workspaceBaseLocalCenter() {
        return Vec3.m_82512_(((WorkspaceMenu) f_97732_).getWorkspacePos());
    }

    private Vec3 resolvePivotAbsoluteLocal(WorkspacePartData primary) {
        return workspaceBaseLocalCenter().m_82549_(resolvePivotLocal(primary));
    }

    /**
     * The order matters: make the point relative to the center, add the open offset only while the
     * root is open, apply the block-state transform, restore the center, then map through
     * VS2Compat. The offset is therefore added in the untransformed frame. With no level loaded,
     * the input is returned unchanged.
     */
    private Vec3 workspaceLocalToWorld(Vec3 localPosition) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return localPosition;
        Vec3 workspaceCenter = workspaceBaseLocalCenter();
        Vec3 relative = localPosition.m_82546_(workspaceCenter);
        BlockState workspaceState = f_96541_.f_91073_.m_8055_(((WorkspaceMenu) f_97732_).getWorkspacePos());
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null && WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState)) {
            relative = relative.m_82549_(workspace.getOpenModelOffset());
        }
        Vec3 transformedRelative = WorkspacePartTransforms.transformWorkspaceLocalPoint(relative, workspaceState);
        Vec3 transformedLocal = transformedRelative.m_82549_(workspaceCenter);
        return VS2Compat.toWorld(f_96541_.f_91073_, ((WorkspaceMenu) f_97732_).getWorkspacePos(), transformedLocal);
    }

    private Vec3 resolvePivotWorld(WorkspacePartData primary) {
        return workspaceLocalToWorld(resolvePivotAbsoluteLocal(primary));
    }

    private boolean isWorkspaceRootOpen() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return false;
        BlockState workspaceState = f_96541_.f_91073_.m_8055_(((WorkspaceMenu) f_97732_).getWorkspacePos());
        return WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState);
    }

    /**
     * Deltas below the 1e-12 threshold are dropped, so negligible moves send no payload.
     */
    private void applyOpenOffsetDelta(Vec3 delta) {
        if (delta == null || delta.m_82556_() < 1.0E-12) return;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) return;
        Vec3 next = workspace.getOpenModelOffset().m_82549_(delta);
        setOpenOffsetAbsolute(next);
    }

    /**
     * The local entity is updated first, and the server receives the resulting absolute offset
     * rather than the delta.
     */
    private void setOpenOffsetAbsolute(Vec3 next) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null || next == null) return;
        workspace.setOpenModelOffset(next);
        CompoundTag payload = basePayload("open_offset");
        payload.m_128365_("Offset", vecTag(next.f_82479_, next.f_82480_, next.f_82481_));
        sendPayload(payload);
    }

    /**
     * modeButton must already exist when this runs; the other buttons are null-checked.
     */
    private void updateModeWidgets() {
        Component modeValue = Component.m_237115_(
            "screen.qmodeling.mode_value." + mode.name().toLowerCase(java.util.Locale.ROOT));
        modeButton.m_93666_(modeValue);

        if (gizmoToolButton != null) {
            Component toolValue = Component.m_237115_(
                "screen.qmodeling.tool_value." + gizmoTool.name().toLowerCase(java.util.Locale.ROOT));
            gizmoToolButton.m_93666_(toolValue);
            gizmoToolButton.f_93623_ = !pivotEditMode;
        }
        if (transformSpaceButton != null) {
            Component spaceValue = Component.m_237115_(
                "screen.qmodeling.space_value." + transformSpace.name().toLowerCase(java.util.Locale.ROOT));
            transformSpaceButton.m_93666_(spaceValue);
        }
        if (scaleBehaviorButton != null) {
            Component behaviorValue = Component.m_237115_(
                "screen.qmodeling.scale_behavior_value." + scaleBehavior.name().toLowerCase(java.util.Locale.ROOT));
            scaleBehaviorButton.m_93666_(behaviorValue);
            scaleBehaviorButton.f_93623_ = mode == TransformMode.NUMERIC;
        }

        // If no layout is cached, a fresh one is computed.
        Layout l = layout == null ? computeLayout() : layout;
        int rowHeight = uiRowSpacing();

        if (mode == TransformMode.NUMERIC) {
            // Sliders in list below apply button, fill remaining space above property grid
            List<SteppedSlider> activeSliders = List.of(scaleX, scaleY, scaleZ, brightnessSlider);
            int bottomPadding = ui(10);
            int sectionGap = ui(8);
            int activeRowsHeight = activeSliders.size() * rowHeight;
            int stackBottom = l.rightPanelY + l.rightPanelH - bottomPadding;
            int minSlidersTop = applyValuesButton != null
                ? applyValuesButton.m_252907_() + applyValuesButton.m_93694_() + sectionGap
                : l.rightPanelY + ui(194);
            // Worked example: rowHeight 20, stackBottom 400, minSlidersTop 200, gap 8 and four
            // slider rows (80) give available 112, so 5 rows. propertyTop is then 300 and
            // slidersTop is 212.
            int maxVisibleRows = Math.min(15, propertyValueButtons.size());
            // At least one row's height is always offered to the property panel, even when space
            // runs out.
            int availableForPanel = Math.max(rowHeight, stackBottom - minSlidersTop - sectionGap - activeRowsHeight);
            workspacePropertyVisibleRows = Mth.m_14045_(availableForPanel / rowHeight, 1, maxVisibleRows);
            int propertyRowsHeight = rowHeight * workspacePropertyVisibleRows;
            int propertyTop = stackBottom - propertyRowsHeight;
            int slidersTop = propertyTop - sectionGap - activeRowsHeight;
            // Sliders are never placed above the apply button, even if that pushes them into the
            // property rows.
            slidersTop = Math.max(slidersTop, minSlidersTop);
            layoutPropertyRows(propertyTop);
            for (int i = 0; i < activeSliders.size(); i++) {
                setSliderRowY(activeSliders.get(i), slidersTop + i * rowHeight);
            }
        } else {
            // Normal/fine mode: sliders in pos/rot/scale group layout
            int sectionGap = ui(4);
            int propertyGap = ui(8);
            int bottomPadding = ui(10);

            int defaultTop = l.rightPanelY
                + ui(WorkspaceUiTuning.headerOffset())
                + (uiToolCell() + uiToolGap()) * 3
                + ui(WorkspaceUiTuning.topBlockBottomGap());
            int minTop = defaultTop;
            // Seven rows: three position, three rotation and the single scaleX row, plus two gaps
            // between the groups.
            int slidersStackHeight = rowHeight * 7 + sectionGap * 2;
            int propertyRowsHeight = Math.min(5, propertyValueButtons.size()) * rowHeight;
            int maxTop = l.rightPanelY + l.rightPanelH - (slidersStackHeight + propertyGap + propertyRowsHeight + bottomPadding);
            int clampedTop = Mth.m_14045_(defaultTop, minTop, Math.max(minTop, maxTop));

            int posTop  = clampedTop;
            int rotTop  = posTop + rowHeight * 3 + sectionGap;
            int scaleTop = rotTop + rowHeight * 3 + sectionGap;

            setSliderRowY(posX, posTop);          setSliderRowY(posY, posTop  + rowHeight);    setSliderRowY(posZ, posTop  + rowHeight * 2);
            setSliderRowY(rotX, rotTop);          setSliderRowY(rotY, rotTop  + rowHeight);    setSliderRowY(rotZ, rotTop  + rowHeight * 2);
            setSliderRowY(scaleX, scaleTop);      setSliderRowY(scaleY, scaleTop + rowHeight); setSliderRowY(scaleZ, scaleTop + rowHeight * 2);
            setSliderRowY(brightnessSlider, scaleTop + rowHeight * 3);
            // Property rows start one row below scaleTop because only scaleX is shown in this
            // mode.
            layoutPropertyRows(scaleTop + rowHeight + propertyGap);
        }

        // Set slider step values and visibility based on mode
        boolean slidersVisible = !mode.numeric;
        for (SteppedSlider slider : sliders) {
            slider.setStep(mode.step);
            slider.setNudgeStep(mode.step);
            setSliderRowVisibility(slider, slidersVisible);
        }
        // Rotation drags snap to 15 in NORMAL and use the mode step otherwise, while rotation
        // nudges are always 1.
        double rotationDragStep = mode == TransformMode.NORMAL ? 15.0 : mode.step;
        rotX.setStep(rotationDragStep); rotY.setStep(rotationDragStep); rotZ.setStep(rotationDragStep);
        rotX.setNudgeStep(1.0);  rotY.setNudgeStep(1.0);  rotZ.setNudgeStep(1.0);
        // The scale step is 0.02 in FINE and 0.1 in every other mode, including NUMERIC.
        double scaleStep = mode == TransformMode.FINE ? 0.02 : 0.1;
        scaleX.setStep(scaleStep); scaleY.setStep(scaleStep); scaleZ.setStep(scaleStep);
        scaleX.setNudgeStep(scaleStep); scaleY.setNudgeStep(scaleStep); scaleZ.setNudgeStep(scaleStep);

        // These run after the loop, so in NUMERIC the scale and brightness rows are shown again
        // after the loop hid all sliders.
        if (mode == TransformMode.NUMERIC) {
            setSliderRowVisibility(scaleX, true);
            setSliderRowVisibility(scaleY, true);
            setSliderRowVisibility(scaleZ, true);
            setSliderRowVisibility(brightnessSlider, true);
        } else {
            // Normal/fine: only scaleX shown
            setSliderRowVisibility(scaleX, true);
            setSliderRowVisibility(scaleY, false);
            setSliderRowVisibility(scaleZ, false);
            setSliderRowVisibility(brightnessSlider, false);
        }

        for (EditBox numericInput : numericInputs) {
            numericInput.f_93624_ = mode.numeric;
            numericInput.m_94186_(mode.numeric);
            numericInput.m_94190_(true);
        }
        // The workspace property inputs are always hidden, disabled and non-editable here,
        // whatever the mode.
        for (EditBox input : List.of(workspaceArmorInput, workspaceToughnessInput,
                workspaceHardnessInput, workspaceBlastResistanceInput)) {
            if (input != null) { input.f_93624_ = false; input.f_93623_ = false; input.m_94186_(false); }
        }
        if (applyValuesButton != null) {
            applyValuesButton.f_93624_ = mode.numeric;
            applyValuesButton.f_93623_ = mode.numeric;
        }
        if (applyPivotButton != null) {
            applyPivotButton.f_93624_ = mode.numeric;
            // Applying a pivot also requires a primary selected part.
            applyPivotButton.f_93623_ = mode.numeric && getPrimarySelectedPart() != null;
        }
        // Undo and redo are enabled only while their stack holds an entry.
        if (undoButton != null) undoButton.f_93623_ = !undoStack.isEmpty();
        if (redoButton != null) redoButton.f_93623_ = !redoStack.isEmpty();
    }

    // ─── Quick transform indicator ────────────────────────────────────────────

    private void renderQuickTransformIndicator(GuiGraphics guiGraphics) {
        if (quickTransformTool == null || quickTransformAxis == null) return;
        SteppedSlider slider = getQuickTransformIndicatorSlider();
        // No highlight is drawn for a hidden slider.
        if (slider == null || !slider.f_93624_) return;

        // Both colours share the same RGB; the glow uses alpha 0x44, the outline is opaque.
        int outlineColor = 0xFFF0D64A;
        int glowColor    = 0x44F0D64A;
        // The box extends 3 px beyond the slider on each side and 2 px above and below. The glow
        // sits one pixel outside the box.
        int left   = slider.m_252754_() - 3;
        int top    = slider.m_252907_() - 2;
        int right  = slider.m_252754_() + slider.m_5711_() + 3;
        int bottom = slider.m_252907_() + slider.m_93694_() + 2;

        guiGraphics.m_280509_(left - 1, top - 1,    right + 1, top,          glowColor);   // top glow
        guiGraphics.m_280509_(left - 1, bottom,     right + 1, bottom + 1,   glowColor);   // bottom glow
        guiGraphics.m_280509_(left - 1, top,        left,      bottom,        glowColor);   // left glow
        guiGraphics.m_280509_(right,    top,        right + 1, bottom,        glowColor);   // right glow
        guiGraphics.m_280509_(left,     top,        right,     top + 1,       outlineColor); // outline
        guiGraphics.m_280509_(left,     bottom - 1, right,     bottom,        outlineColor);
        guiGraphics.m_280509_(left,     top,        left + 1,  bottom,        outlineColor);
        guiGraphics.m_280509_(right - 1, top,       right,     bottom,        outlineColor);
    }

    private SteppedSlider getQuickTransformIndicatorSlider() {
        if (quickTransformTool == null || quickTransformAxis == null) return null;
        return switch (quickTransformTool) {
            case MOVE -> switch (quickTransformAxis) { case X -> posX; case Y -> posY; case Z -> posZ; };
            case ROTATE -> switch (quickTransformAxis) { case X -> rotX; case Y -> rotY; case Z -> rotZ; };
            // Outside NUMERIC only scaleX is visible, so every scale axis highlights it.
            case SCALE -> mode == TransformMode.NUMERIC ? switch (quickTransformAxis) {
                case X -> scaleX; case Y -> scaleY; case Z -> scaleZ;
            } : scaleX;
        };
    }

    private record Layout(
        int leftPanelX,
        int leftPanelY,
        int leftPanelW,
        int leftPanelH,
        int rightPanelX,
        int rightPanelY,
        int rightPanelW,
        int rightPanelH
    ) {
    }

}
