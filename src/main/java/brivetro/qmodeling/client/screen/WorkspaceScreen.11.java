package brivetro.qmodeling.client.screen;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * Both arrays are indexed by property row, so they must keep the same length and order.
     */
    private static final String[] TEXT_STYLE_KEYS = {"bold", "italic", "underlined", "strikethrough"};
    private static final String[] TEXT_STYLE_TRANSLATION_KEYS = {
        "screen.qmodeling.text_style.bold",
        "screen.qmodeling.text_style.italic",
        "screen.qmodeling.text_style.underline",
        "screen.qmodeling.text_style.strike"
    };

    /**
     * Selection keeps insertion order. An empty set means edits apply to the primary part only.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private TransformMode mode = TransformMode.NORMAL;

    private final List<Button> propertyValueButtons = new ArrayList<>();
    private final List<Button> propertyMinusButtons = new ArrayList<>();
    private final List<Button> propertyPlusButtons = new ArrayList<>();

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

    /**
     * Every apply sets this to the id of the primary part the controls were last bound to.
     */
    private UUID controlsBoundPartId;
    private final Deque<HistoryEntry> undoStack = new ArrayDeque<>();
    private final Deque<HistoryEntry> redoStack = new ArrayDeque<>();
    /**
     * This is true only while undo or redo replays states. pushHistory ignores every call made in
     * that window, so a replay neither adds an entry nor clears the redo stack.
     */
    private boolean historyApplying;
    /**
     * The gizmo lists start empty and are reset after each finalize. Empty lists never reach the
     * history.
     */
    private List<TransformState> gizmoHistoryBefore = List.of();
    private List<TransformState> gizmoHistoryAfter = List.of();

    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }

    private record TransformState(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }

    /**
     * The before list is replayed on undo, and the after list is replayed on redo.
     */
    private record HistoryEntry(List<TransformState> before, List<TransformState> after) {
    }

    /**
     * FINE has a step fifty times smaller than NORMAL. NUMERIC is the only mode with the numeric
     * flag.
     */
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

    private void onPositionSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        // Sliders work in pixels while parts store blocks. The controls are synced to the new
        // target before it is applied, so the other controls mirror it.
        Vec3 targetPosition = new Vec3(
            pixelsToBlocks(posX.getCurrentValue()),
            pixelsToBlocks(posY.getCurrentValue()),
            pixelsToBlocks(posZ.getCurrentValue()));
        syncSliderValueInput(posX);
        syncSliderValueInput(posY);
        syncSliderValueInput(posZ);
        syncControlsFromValues(targetPosition, primary.getRotation(), primary.getScale());
        applyPositionToSelection(targetPosition);
    }

    private void onRotationSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        Vec3 targetRotation = new Vec3(rotX.getCurrentValue(), rotY.getCurrentValue(), rotZ.getCurrentValue());
        syncSliderValueInput(rotX);
        syncSliderValueInput(rotY);
        syncSliderValueInput(rotZ);
        syncControlsFromValues(primary.getPosition(), targetRotation, primary.getScale());
        applyRotationToSelection(targetRotation);
    }

    private void onScaleSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        // Outside numeric mode the X slider drives a uniform scale on all axes
        if (mode != TransformMode.NUMERIC) {
            // Y and Z are overwritten here, so in non-numeric modes any earlier values on those
            // axes are lost.
            double uniform = scaleX.getCurrentValue();
            scaleY.setExternalValue(uniform);
            scaleZ.setExternalValue(uniform);
            Vec3 targetScale = new Vec3(uniform, uniform, uniform);
            syncSliderValueInput(scaleX);
            syncSliderValueInput(scaleY);
            syncSliderValueInput(scaleZ);
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), targetScale);
            applyScaleToSelection(targetScale);
            return;
        }
        Vec3 targetScale = new Vec3(scaleX.getCurrentValue(), scaleY.getCurrentValue(), scaleZ.getCurrentValue());
        syncSliderValueInput(scaleX);
        syncSliderValueInput(scaleY);
        syncSliderValueInput(scaleZ);
        syncControlsFromValues(primary.getPosition(), primary.getRotation(), targetScale);
        applyScaleToSelection(targetScale);
    }

    /**
     * The four workspace inputs are applied first and always. If any of the nine transform boxes
     * fails to parse, the transform is skipped entirely, while those inputs stay applied.
     */
    private void applyNumericValues() {
        applyWorkspaceArmorInput(true);
        applyWorkspaceToughnessInput(true);
        applyWorkspaceHardnessInput(true);
        applyWorkspaceBlastResistanceInput(true);

        Double px = parseDouble(numPosX.m_94155_());
        Double py = parseDouble(numPosY.m_94155_());
        Double pz = parseDouble(numPosZ.m_94155_());
        Double rx = parseDouble(numRotX.m_94155_());
        Double ry = parseDouble(numRotY.m_94155_());
        Double rz = parseDouble(numRotZ.m_94155_());
        Double sx = parseDouble(numScaleX.m_94155_());
        Double sy = parseDouble(numScaleY.m_94155_());
        Double sz = parseDouble(numScaleZ.m_94155_());
        if (px == null || py == null || pz == null || rx == null || ry == null || rz == null || sx == null || sy == null || sz == null) {
            return;
        }
        // Position boxes are in pixels and are converted to blocks. Rotation and scale are passed
        // through unchanged, and the whole change forms one history entry.
        applyTransformToSelection(
            new Vec3(pixelsToBlocks(px), pixelsToBlocks(py), pixelsToBlocks(pz)),
            new Vec3(rx, ry, rz),
            new Vec3(sx, sy, sz));
    }

    private void applyTransformToSelection(Vec3 targetPosition, Vec3 targetRotation, Vec3 targetScale) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        // The set is copied so the loop reads a fixed selection. An empty selection falls back to
        // the primary part alone.
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        // Both before and all three deltas are read from the parts before the loop, because
        // sendTransformPacket rewrites each part's local data, the primary's included, as the loop
        // runs.
        Vec3 deltaPosition = targetPosition.m_82546_(primary.getPosition());
        Vec3 deltaRotation = targetRotation.m_82546_(primary.getRotation());
        Vec3 deltaScale = targetScale.m_82546_(primary.getScale());

        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 position;
            Vec3 rotation;
            Vec3 scale;
            // Only the primary takes the exact targets. Every other selected part is derived from
            // its own current values and the deltas, with scale clamped per part.
            if (part.getId().equals(primary.getId())) {
                position = targetPosition;
                rotation = targetRotation;
                scale = clampScale(targetScale);
            } else {
                position = part.getPosition().m_82549_(deltaPosition);
                rotation = part.getRotation().m_82549_(deltaRotation);
                scale = clampScale(part.getScale().m_82549_(deltaScale));
            }
            sendTransformPacket(part.getId(), position, rotation, scale);
            after.add(new TransformState(part.getId(), position, rotation, scale));
        }
        // One call makes a single history entry covering every affected part.
        pushHistory(before, after);
    }

    private void applyPositionToSelection(Vec3 targetPosition) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        Vec3 delta = targetPosition.m_82546_(primary.getPosition());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 position = part.getId().equals(primary.getId()) ? targetPosition : part.getPosition().m_82549_(delta);
            sendTransformPacket(part.getId(), position, part.getRotation(), part.getScale());
            after.add(new TransformState(part.getId(), position, part.getRotation(), part.getScale()));
        }
        pushHistory(before, after);
    }

    private void applyRotationToSelection(Vec3 targetRotation) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        Vec3 delta = targetRotation.m_82546_(primary.getRotation());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 rotation = part.getId().equals(primary.getId()) ? targetRotation : part.getRotation().m_82549_(delta);
            sendTransformPacket(part.getId(), part.getPosition(), rotation, part.getScale());
            after.add(new TransformState(part.getId(), part.getPosition(), rotation, part.getScale()));
        }
        pushHistory(before, after);
    }

    private void applyScaleToSelection(Vec3 targetScale) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        // The delta is taken from the clamped target, so other parts follow the change the primary
        // actually gets. Each of them is clamped again on its own.
        Vec3 clampedTarget = clampScale(targetScale);
        Vec3 delta = clampedTarget.m_82546_(primary.getScale());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 scale = part.getId().equals(primary.getId()) ? clampedTarget : clampScale(part.getScale().m_82549_(delta));
            sendTransformPacket(part.getId(), part.getPosition(), part.getRotation(), scale);
            after.add(new TransformState(part.getId(), part.getPosition(), part.getRotation(), scale));
        }
        pushHistory(before, after);
    }

    /**
     * Results follow the order of getParts, not selection order, and ids with no matching part are
     * dropped. The after lists are built in the same order, which statesEqual relies on.
     */
    private List<TransformState> captureStates(Set<UUID> ids) {
        List<TransformState> states = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            states.add(new TransformState(part.getId(), part.getPosition(), part.getRotation(), part.getScale()));
        }
        return states;
    }

    /**
     * A snapshot maps field for field onto a TransformState, keeping the list order.
     */
    private List<TransformState> snapshotsToStates(List<PartSnapshot> snapshots) {
        List<TransformState> states = new ArrayList<>();
        for (PartSnapshot snapshot : snapshots) {
            states.add(new TransformState(snapshot.id, snapshot.position, snapshot.rotation, snapshot.scale));
        }
        return states;
    }

    /**
     * Empty lists, replays and edits that changed nothing within tolerance leave the history
     * untouched. Any recorded edit clears redo, so a redo is only possible straight after an undo.
     */
    private void pushHistory(List<TransformState> before, List<TransformState> after) {
        if (historyApplying || before.isEmpty() || after.isEmpty() || statesEqual(before, after)) {
            return;
        }
        // Both lists are copied so that later changes to the caller's lists cannot alter the
        // entry.
        undoStack.addLast(new HistoryEntry(List.copyOf(before), List.copyOf(after)));
        // Keep at most 80 undo steps, dropping the oldest
        while (undoStack.size() > 80) {
            undoStack.removeFirst();
        }
        redoStack.clear();
    }

    private void finalizeGizmoHistory() {
        pushHistory(gizmoHistoryBefore, gizmoHistoryAfter);
        gizmoHistoryBefore = List.of();
        gizmoHistoryAfter = List.of();
    }

    private void undoLastTransform() {
        if (undoStack.isEmpty()) {
            return;
        }
        // The entry moves to the redo stack. Controls are then refreshed from the restored parts,
        // because replaying skips the slider callbacks.
        HistoryEntry entry = undoStack.removeLast();
        historyApplying = true;
        applyStates(entry.before);
        historyApplying = false;
        redoStack.addLast(entry);
        updateModeWidgets();
        syncControlsFromCurrentSelection();
    }

    private void redoLastTransform() {
        if (redoStack.isEmpty()) {
            return;
        }
        HistoryEntry entry = redoStack.removeLast();
        historyApplying = true;
        applyStates(entry.after);
        historyApplying = false;
        undoStack.addLast(entry);
        updateModeWidgets();
        syncControlsFromCurrentSelection();
    }

    private void applyStates(List<TransformState> states) {
        for (TransformState state : states) {
            sendTransformPacket(state.id, state.position, state.rotation, state.scale);
        }
    }

    private void syncControlsFromCurrentSelection() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }
        controlsBoundPartId = selected.getId();
        syncControlsFromPart(selected);
    }

    /**
     * The comparison is by index, so both lists must hold the same parts in the same order. A
     * reordered but otherwise identical pair counts as different.
     */
    private static boolean statesEqual(List<TransformState> first, List<TransformState> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            TransformState left = first.get(i);
            TransformState right = second.get(i);
            if (!left.id.equals(right.id)) {
                return false;
            }
            if (!vecNearlyEqual(left.position, right.position)) {
                return false;
            }
            if (!vecNearlyEqual(left.rotation, right.rotation)) {
                return false;
            }
            if (!vecNearlyEqual(left.scale, right.scale)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tolerance is absolute and per axis. For example, 1.000004 and 1.0 count as equal, but
     * 1.00002 and 1.0 do not.
     */
    private static boolean vecNearlyEqual(Vec3 first, Vec3 second) {
        return Math.abs(first.f_82479_ - second.f_82479_) <= 0.00001
            && Math.abs(first.f_82480_ - second.f_82480_) <= 0.00001
            && Math.abs(first.f_82481_ - second.f_82481_) <= 0.00001;
    }

    /**
     * The local part data is updated before the payload is built, so reads through the workspace
     * entity see the new transform without waiting on a reply.
     */
    private void sendTransformPacket(UUID partId, Vec3 position, Vec3 rotation, Vec3 scale) {
        updateLocalPartTransform(partId, position, rotation, scale);
        CompoundTag payload = basePayload("transform");
        payload.m_128362_("PartId", partId);
        payload.m_128365_("Position", vecTag(position.f_82479_, position.f_82480_, position.f_82481_));
        payload.m_128365_("Rotation", vecTag(rotation.f_82479_, rotation.f_82480_, rotation.f_82481_));
        payload.m_128365_("Scale", vecTag(scale.f_82479_, scale.f_82480_, scale.f_82481_));
        sendPayload(payload);
    }

    /**
     * This does nothing if there is no workspace entity or no part with this id. Only the first
     * part with the id is updated.
     */
    private void updateLocalPartTransform(UUID partId, Vec3 position, Vec3 rotation, Vec3 scale) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        for (WorkspacePartData part : workspace.getPartsView()) {
            if (part.getId().equals(partId)) {
                part.setPosition(position);
                part.setRotation(rotation);
                part.setScale(scale);
                break;
            }
        }
    }

    /**
     * Each axis has a floor of 0.05 and no ceiling. For example, (0.01, 1, -2) becomes (0.05, 1,
     * 0.05).
     */
    private static Vec3 clampScale(Vec3 scale) {
        return new Vec3(Math.max(0.05, scale.f_82479_), Math.max(0.05, scale.f_82480_), Math.max(0.05, scale.f_82481_));
    }

    private void syncControlsFromPart(WorkspacePartData selected) {
        syncControlsFromValues(selected.getPosition(), selected.getRotation(), selected.getScale());
        // The brightness slider may be absent. The transform sliders and boxes are assumed to
        // exist.
        if (brightnessSlider != null) {
            brightnessSlider.setExternalValue(selected.getBrightness());
            syncSliderValueInput(brightnessSlider);
        }
    }

    private void syncControlsFromValues(Vec3 position, Vec3 rotation, Vec3 scale) {
        posX.setExternalValue(blocksToPixels(position.f_82479_));
        posY.setExternalValue(blocksToPixels(position.f_82480_));
        posZ.setExternalValue(blocksToPixels(position.f_82481_));
        rotX.setExternalValue(rotation.f_82479_);
        rotY.setExternalValue(rotation.f_82480_);
        rotZ.setExternalValue(rotation.f_82481_);
        scaleX.setExternalValue(scale.f_82479_);
        scaleY.setExternalValue(scale.f_82480_);
        scaleZ.setExternalValue(scale.f_82481_);
        syncSliderValueInput(posX);
        syncSliderValueInput(posY);
        syncSliderValueInput(posZ);
        syncSliderValueInput(rotX);
        syncSliderValueInput(rotY);
        syncSliderValueInput(rotZ);
        syncSliderValueInput(scaleX);
        syncSliderValueInput(scaleY);
        syncSliderValueInput(scaleZ);

        // Leave numeric boxes alone while the user is typing in them
        if (!numPosX.m_93696_()) {
            numPosX.m_94144_(format(blocksToPixels(position.f_82479_)));
        }
        if (!numPosY.m_93696_()) {
            numPosY.m_94144_(format(blocksToPixels(position.f_82480_)));
        }
        if (!numPosZ.m_93696_()) {
            numPosZ.m_94144_(format(blocksToPixels(position.f_82481_)));
        }
        if (!numRotX.m_93696_()) {
            numRotX.m_94144_(format(rotation.f_82479_));
        }
        if (!numRotY.m_93696_()) {
            numRotY.m_94144_(format(rotation.f_82480_));
        }
        if (!numRotZ.m_93696_()) {
            numRotZ.m_94144_(format(rotation.f_82481_));
        }
        if (!numScaleX.m_93696_()) {
            numScaleX.m_94144_(format(scale.f_82479_));
        }
        if (!numScaleY.m_93696_()) {
            numScaleY.m_94144_(format(scale.f_82480_));
        }
        if (!numScaleZ.m_93696_()) {
            numScaleZ.m_94144_(format(scale.f_82481_));
        }
    }

    /**
     * The three button lists are indexed together and must be the same size. Numeric mode hands
     * off entirely, and no selection disables every row.
     */
    private void updatePropertyButtons(WorkspacePartData selected) {
        if (mode == TransformMode.NUMERIC) {
            updateWorkspaceNumericButtons();
            return;
        }
        if (selected == null) {
            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button valueButton = propertyValueButtons.get(i);
                valueButton.f_93623_ = false;
                valueButton.m_93666_(Component.m_237113_("-"));
                Button minusButton = propertyMinusButtons.get(i);
                Button plusButton = propertyPlusButtons.get(i);
                minusButton.f_93623_ = false;
                plusButton.f_93623_ = false;
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            return;
        }

        // For text display parts, rows 0 to 3 map to TEXT_STYLE_KEYS and read their state from the
        // Text JSON. Any rows past those four are disabled.
        if (selected.isTextDisplayPart()) {
            CompoundTag textTag = selected.getTextDisplayTag();
            String rawJson = textTag.m_128461_("Text");
            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button valueButton = propertyValueButtons.get(i);
                Button minusButton = propertyMinusButtons.get(i);
                Button plusButton = propertyPlusButtons.get(i);
                if (i < TEXT_STYLE_KEYS.length) {
                    boolean enabled = readTextStyle(rawJson, TEXT_STYLE_KEYS[i]);
                    String stateLabel = enabled
                        ? Component.m_237115_("screen.qmodeling.state.on").getString()
                        : Component.m_237115_("screen.qmodeling.state.off").getString();
                    valueButton.f_93623_ = true;
                    minusButton.f_93623_ = true;
                    plusButton.f_93623_ = true;
                    valueButton.m_93666_(Component.m_237113_(Component.m_237115_(TEXT_STYLE_TRANSLATION_KEYS[i]).getString() + ": " + stateLabel));
                } else {
                    valueButton.f_93623_ = false;
                    valueButton.m_93666_(Component.m_237113_("-"));
                    minusButton.f_93623_ = false;
                    plusButton.f_93623_ = false;
                }
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            return;
        }

        // The property list is copied into an ArrayList so rows can read it by index.
        List<Property<?>> properties = new ArrayList<>(selected.getBlockState().m_61147_());
        boolean billboardSupported = supportsBillboardProperty(selected);
        // When billboard is supported it takes the first row and block properties shift down by one
        for (int i = 0; i < propertyValueButtons.size(); i++) {
            Button valueButton = propertyValueButtons.get(i);
            Button minusButton = propertyMinusButtons.get(i);
            Button plusButton = propertyPlusButtons.get(i);
            if (billboardSupported && i == 0) {
                valueButton.f_93623_ = true;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237110_(
                    "screen.qmodeling.part_billboard",
                    Component.m_237115_(selected.isBillboard() ? "screen.qmodeling.state.on" : "screen.qmodeling.state.off")));
            } else {
                // For example, with billboard supported, row 3 shows property 2. Rows beyond the
                // property count are disabled and show "-".
                int propertyIndex = billboardSupported ? i - 1 : i;
                if (propertyIndex < 0 || propertyIndex >= properties.size()) {
                    valueButton.f_93623_ = false;
                    valueButton.m_93666_(Component.m_237113_("-"));
                    minusButton.f_93623_ = false;
                    plusButton.f_93623_ = false;
                } else {
                    Property<?> property = properties.get(propertyIndex);
                    valueButton.f_93623_ = true;

                    minusButton.f_93623_ = true;
                    plusButton.f_93623_ = true;
                    valueButton.m_93666_(Component.m_237113_(property.m_61708_() + ": " + getPropertyValue(selected.getBlockState(), property)));
                }
            }
            syncPropertyRowTooltips(valueButton, minusButton, plusButton);
        }
    }

}
