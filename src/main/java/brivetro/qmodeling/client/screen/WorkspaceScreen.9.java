package brivetro.qmodeling.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.util.WorkspaceClipboardCodec;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * Nulls are written explicitly in the exported JSON.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Insertion order is kept, so iteration follows the order in which parts were selected.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private UUID primarySelectedId;
    private TransformMode mode = TransformMode.NORMAL;
    private WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.GizmoTool.MOVE;
    private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;
    private SteppedSlider brightnessSlider;
    private UUID controlsBoundPartId;
    private UUID copyFocusedId;
    private EditBox folderNameInput;
    private String activeFolderName = "";
    private boolean historyApplying;
    /**
     * A tool can be armed with no axis yet; the axis, primary id, input, snapshots and history
     * lists are filled only while an axis edit is in progress.
     */
    private WorkspaceClientSelection.GizmoTool quickTransformTool;
    private WorkspaceClientSelection.GizmoAxis quickTransformAxis;
    private UUID quickTransformPrimaryId;
    private String quickTransformInput = "";
    private List<PartSnapshot> quickTransformSnapshots = List.of();
    private List<TransformState> quickTransformHistoryBefore = List.of();
    private List<TransformState> quickTransformHistoryAfter = List.of();
    private Vec3 quickTransformOpenOffsetStart = Vec3.f_82478_;

    private void replaceSelectedFromOffhand() {
        if (selectedIds.isEmpty()) {
            return;
        }

        CompoundTag payload = basePayload("replace_offhand");
        payload.m_128365_("Ids", idsToTag(Set.copyOf(selectedIds)));
        sendPayload(payload);
    }

    private void mirror(String axis) {
        if (selectedIds.isEmpty()) {
            return;
        }

        CompoundTag payload = basePayload("mirror");
        payload.m_128359_("Axis", axis);
        payload.m_128365_("Ids", idsToTag(selectedIds));
        sendPayload(payload);
    }

    private void rotateModelYQuarter(int quarterTurns) {
        // floorMod normalizes negative and large counts: -1 becomes 3 and 5 becomes 1. A full turn
        // does nothing.
        int turns = Math.floorMod(quarterTurns, 4);
        if (turns == 0) {
            return;
        }
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null || workspace.getPartsView().isEmpty()) {
            return;
        }
        // Set.copyOf gives an unmodifiable set. That is fine because the fill loop below runs only
        // on the empty-selection path, which uses a mutable set.
        Set<UUID> targetIds = selectedIds.isEmpty() ? new LinkedHashSet<>() : Set.copyOf(selectedIds);
        if (targetIds.isEmpty()) {
            // With nothing selected, the whole model is rotated.
            for (WorkspacePartData part : workspace.getPartsView()) {
                targetIds.add(part.getId());
            }
        }
        // Before is captured ahead of the local rotation and after once it is applied, so the
        // history entry spans exactly this change.
        List<TransformState> before = captureStates(targetIds);
        workspace.rotateModelYQuarter(turns, targetIds);
        CompoundTag payload = basePayload("rotate_model_y");
        payload.m_128405_("QuarterTurns", quarterTurns);
        payload.m_128365_("Ids", idsToTag(targetIds));
        sendPayload(payload);
        List<TransformState> after = captureStates(targetIds);
        pushHistory(before, after);
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromPart(primary);
            syncPivotInputsFromCurrent();
        }
        updateClientSelection();
    }

    private void toggleVisibilitySelected() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }

        // Every target gets the opposite of the primary part's visibility, so a mixed selection
        // ends up uniform.
        boolean targetVisible = !selected.isVisible();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(selected.getId()) : Set.copyOf(selectedIds);

        CompoundTag payload = basePayload("visibility");
        payload.m_128379_("Visible", targetVisible);
        payload.m_128365_("Ids", idsToTag(ids));
        sendPayload(payload);
    }

    private void onBrightnessSliderChanged() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }

        // The value is rounded and clamped to 0..15, so a slider value of 14.6 sends 15.
        int brightness = Mth.m_14045_((int) Math.round(brightnessSlider.getCurrentValue()), 0, 15);
        syncSliderValueInput(brightnessSlider);

        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(selected.getId()) : Set.copyOf(selectedIds);
        CompoundTag payload = basePayload("brightness");
        payload.m_128365_("Ids", idsToTag(ids));
        payload.m_128405_("Brightness", brightness);
        sendPayload(payload);
    }

    private void createFolderFromInput() {
        if (folderNameInput == null) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.m_94155_());
        if (folder.isBlank()) {
            return;
        }

        CompoundTag payload = basePayload("folder_create");
        payload.m_128359_("Folder", folder);
        sendPayload(payload);
        // The local active folder follows the request without waiting for a reply.
        activeFolderName = folder;
    }

    /**
     * For a text display part the input field edits its text; otherwise it renames the active
     * folder.
     */
    private void renameActiveFolderOrSelectedTextFromInput() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected != null && selected.isTextDisplayPart()) {
            renameSelectedTextFromInput(selected);
            return;
        }
        renameActiveFolderFromInput();
    }

    private void renameSelectedTextFromInput(WorkspacePartData selected) {
        if (selected == null || !selected.isTextDisplayPart() || folderNameInput == null) {
            return;
        }

        CompoundTag data = selected.getBlockEntityData().m_6426_();
        // Without a text display compound of the expected type, nothing is sent.
        if (!data.m_128425_("QModelingTextDisplay", 10)) {
            return;
        }

        CompoundTag textTag = data.m_128469_("QModelingTextDisplay");
        String updated = updateTextJson(
                textTag.m_128461_("Text"),
                object -> object.addProperty("text", folderNameInput.m_94155_())
        );
        textTag.m_128359_("Text", updated);
        data.m_128365_("QModelingTextDisplay", textTag);
        sendTextDataUpdate(selected.getId(), data);
    }

    private void renameActiveFolderFromInput() {
        if (folderNameInput == null || activeFolderName.isBlank()) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.m_94155_());
        if (folder.isBlank() || folder.equals(activeFolderName)) {
            return;
        }

        CompoundTag payload = basePayload("folder_rename");
        payload.m_128359_("OldFolder", activeFolderName);
        payload.m_128359_("NewFolder", folder);
        sendPayload(payload);
        // The active folder follows the new name locally, as with creation.
        activeFolderName = folder;
    }

    private void deleteFolderFromInputOrActive() {
        String folder = resolveFolderForDelete();
        if (folder.isBlank()) {
            return;
        }

        CompoundTag payload = basePayload("folder_delete");
        payload.m_128359_("Folder", folder);
        sendPayload(payload);

        if (activeFolderName.equals(folder)) {
            activeFolderName = "";
        }
        // Deleting a folder clears the whole selection, including parts outside that folder.
        selectedIds.clear();
        primarySelectedId = null;
        copyFocusedId = null;
        controlsBoundPartId = null;
        updateClientSelection();
    }

    /**
     * A typed name wins over the active folder. With both blank the result is blank and deletion
     * is skipped.
     */
    private String resolveFolderForDelete() {
        if (folderNameInput != null) {
            String fromInput = normalizeFolderName(folderNameInput.m_94155_());
            if (!fromInput.isBlank()) {
                return fromInput;
            }
        }
        return normalizeFolderName(activeFolderName);
    }

    private void assignSelectedToInputFolder() {
        if (selectedIds.isEmpty() || folderNameInput == null) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.m_94155_());
        if (folder.isBlank()) {
            return;
        }

        assignIdsToFolder(Set.copyOf(selectedIds), folder);
        activeFolderName = folder;
    }

    private void assignSelectedToActiveFolder() {
        if (selectedIds.isEmpty() || activeFolderName.isBlank()) {
            return;
        }

        assignIdsToFolder(Set.copyOf(selectedIds), activeFolderName);
    }

    private void clearSelectedFolder() {
        if (selectedIds.isEmpty()) {
            return;
        }

        // An empty folder name removes the selected parts from any folder.
        assignIdsToFolder(Set.copyOf(selectedIds), "");
    }

    private void assignIdsToFolder(Set<UUID> ids, String folder) {
        if (ids.isEmpty()) {
            return;
        }

        CompoundTag payload = basePayload("folder_assign");
        payload.m_128365_("Ids", idsToTag(ids));
        // The name is normalized here too, since callers may pass the active folder name as
        // stored.
        payload.m_128359_("Folder", normalizeFolderName(folder));
        sendPayload(payload);
    }

    private void copyToClipboard() {
        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        List<WorkspacePartData> selectedParts = new ArrayList<>();
        // A focused part takes priority over the selection. If it is no longer among the parts,
        // nothing is copied.
        if (copyFocusedId != null) {
            for (WorkspacePartData part : parts) {
                if (copyFocusedId.equals(part.getId())) {
                    selectedParts.add(part);
                    break;
                }
            }
        } else {
            // No selection means every part is copied, in workspace order rather than selection
            // order.
            Set<UUID> sourceIds = selectedIds.isEmpty() ? null : selectedIds;
            for (WorkspacePartData part : parts) {
                if (sourceIds != null && !sourceIds.contains(part.getId())) {
                    continue;
                }
                selectedParts.add(part);
            }
        }
        if (selectedParts.isEmpty()) {
            return;
        }

        if (f_96541_ != null) {
            f_96541_.f_91068_.m_90911_(WorkspaceClipboardCodec.encode(selectedParts));
        }
    }

    private void pasteFromClipboard() {
        if (f_96541_ == null) {
            return;
        }

        String clipboard = f_96541_.f_91068_.m_90876_();
        if (clipboard == null || clipboard.isBlank()) {
            return;
        }

        // Clipboard text in the codec's format is pasted as parts; any other text is sent raw as
        // JSON.
        List<WorkspacePartData> decoded = WorkspaceClipboardCodec.decode(clipboard);
        if (!decoded.isEmpty()) {
            sendPartsAsPastePackets(decoded);
            return;
        }

        // The limit counts UTF-8 bytes, not characters: 30000 three-byte characters make 90000
        // bytes and are refused.
        if (clipboard.getBytes(StandardCharsets.UTF_8).length > 60000) {
            showEditorMessage(Component.m_237113_("Clipboard payload is too large to paste"));
            return;
        }

        CompoundTag payload = basePayload("paste");
        payload.m_128359_("Json", clipboard);
        sendPayload(payload);
    }

    private void duplicateSelected() {
        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        Set<UUID> sourceIds = new LinkedHashSet<>();
        // The source precedence is the selection, then the primary part, then the focused part.
        if (!selectedIds.isEmpty()) {
            sourceIds.addAll(selectedIds);
        } else if (primarySelectedId != null) {
            sourceIds.add(primarySelectedId);
        } else if (copyFocusedId != null) {
            sourceIds.add(copyFocusedId);
        }
        if (sourceIds.isEmpty()) {
            return;
        }

        List<WorkspacePartData> selectedParts = new ArrayList<>();
        for (WorkspacePartData part : parts) {
            if (sourceIds.contains(part.getId())) {
                selectedParts.add(part);
            }
        }
        if (selectedParts.isEmpty()) {
            return;
        }

        // Duplication reuses the paste path with the parts' current data.
        sendPartsAsPastePackets(selectedParts);
    }

    private void exportYuushyaToClipboard() {
        if (f_96541_ == null) {
            return;
        }

        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        List<WorkspacePartData> exportedParts = new ArrayList<>();
        // No selection exports every part.
        Set<UUID> sourceIds = selectedIds.isEmpty() ? null : selectedIds;
        for (WorkspacePartData part : parts) {
            if (sourceIds != null && !sourceIds.contains(part.getId())) {
                continue;
            }
            exportedParts.add(part);
        }

        if (exportedParts.isEmpty()) {
            return;
        }

        JsonObject root = buildYuushyaJson(exportedParts);
        f_96541_.f_91068_.m_90911_(GSON.toJson(root));

        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(Component.m_237115_("message.qmodeling.yuushya_copied"), true);
        }
    }

    private void cycleMode() {
        // The mode cycles NORMAL, FINE, NUMERIC and back to NORMAL.
        if (mode == TransformMode.NORMAL) {
            mode = TransformMode.FINE;
        } else if (mode == TransformMode.FINE) {
            mode = TransformMode.NUMERIC;
        } else {
            mode = TransformMode.NORMAL;
        }
        updateModeWidgets();
    }

    private void cycleGizmoTool() {
        if (gizmoTool == WorkspaceClientSelection.GizmoTool.MOVE) {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.ROTATE);
        } else if (gizmoTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.SCALE);
        } else {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
        }
    }

    private void setGizmoTool(WorkspaceClientSelection.GizmoTool tool) {
        // Reselecting the current tool returns early, so an active drag is not cleared.
        if (tool == null || gizmoTool == tool) {
            return;
        }
        gizmoTool = tool;
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    /**
     * A null tool ends quick input and commits any applied axis.
     */
    private void armQuickTransformInput(WorkspaceClientSelection.GizmoTool tool) {
        if (tool == null) {
            clearQuickTransformInput(false);
            return;
        }

        // Re-arming the tool that is already armed, with no axis and no input, keeps the current
        // state.
        if (quickTransformTool == tool && quickTransformAxis == null && quickTransformInput.isEmpty()) {
            return;
        }

        // Any axis still in progress is committed to history before the tool changes.
        finishQuickTransformAxis(false);
        quickTransformTool = tool;
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.f_82478_;
    }

    private boolean handleQuickTransformKeyPressed(int keyCode) {
        if (quickTransformTool == null) {
            return false;
        }

        // Escape reverts the current axis and Enter keeps it; both end quick input.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            clearQuickTransformInput(true);
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            clearQuickTransformInput(false);
            return true;
        }

        // Backspace trims one character and reapplies. On an empty buffer it restores the starting
        // state but leaves the axis active.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && quickTransformAxis != null) {
            if (!quickTransformInput.isEmpty()) {
                quickTransformInput = quickTransformInput.substring(0, quickTransformInput.length() - 1);
                applyQuickTransformInputFromBuffer();
            } else {
                revertQuickTransformAxis();
            }
            return true;
        }

        // An axis key starts a fresh axis edit and commits the previous one.
        WorkspaceClientSelection.GizmoAxis axis = axisFromKey(keyCode);
        if (axis != null) {
            beginQuickTransformAxis(axis);
            return true;
        }

        // Keys not handled here return false so other key handling still runs.
        return false;
    }

    private boolean handleQuickTransformCharTyped(char codePoint) {
        if (quickTransformTool == null || quickTransformAxis == null) {
            return false;
        }

        // Whitespace and control characters are not consumed, so they reach other handlers.
        if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
            return false;
        }
        if (!isQuickTransformCharacterAllowed(codePoint)) {
            return false;
        }

        String next = quickTransformInput + codePoint;
        // A character that would make the buffer invalid is swallowed: this returns true without
        // changing the input.
        if (!isQuickTransformBufferValid(next)) {
            return true;
        }
        quickTransformInput = next;
        applyQuickTransformInputFromBuffer();
        return true;
    }

    private void beginQuickTransformAxis(WorkspaceClientSelection.GizmoAxis axis) {
        if (quickTransformTool == null || axis == null) {
            return;
        }

        // The previous axis is committed before new snapshots are taken, so each axis becomes its
        // own history step.
        finishQuickTransformAxis(false);

        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            clearQuickTransformInput(false);
            return;
        }

        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<PartSnapshot> snapshots = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            snapshots.add(new PartSnapshot(
                    part.getId(),
                    part.getPosition(),
                    part.getRotation(),
                    part.getScale()
            ));
        }
        // If no listed part matches the selection, the primary part alone becomes the baseline.
        if (snapshots.isEmpty()) {
            snapshots.add(new PartSnapshot(
                    primary.getId(),
                    primary.getPosition(),
                    primary.getRotation(),
                    primary.getScale()
            ));
        }

        quickTransformAxis = axis;
        quickTransformPrimaryId = primary.getId();
        quickTransformInput = "";
        quickTransformSnapshots = List.copyOf(snapshots);
        quickTransformHistoryBefore = snapshotsToStates(snapshots);
        // Until a value is applied, the after states equal the before states.
        quickTransformHistoryAfter = quickTransformHistoryBefore;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        quickTransformOpenOffsetStart = workspace != null ? workspace.getOpenModelOffset() : Vec3.f_82478_;
    }

    private void clearQuickTransformInput(boolean revertCurrentAxis) {
        if (revertCurrentAxis) {
            revertQuickTransformAxis();
        } else {
            finishQuickTransformAxis(false);
        }
        quickTransformTool = null;
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.f_82478_;
    }

    private void finishQuickTransformAxis(boolean revert) {
        if (revert) {
            revertQuickTransformAxis();
        } else {
            // Without revert, the held before and after states are pushed as one history step; the
            // fields are cleared in both cases.
            pushHistory(quickTransformHistoryBefore, quickTransformHistoryAfter);
        }
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.f_82478_;
    }

    private void revertQuickTransformAxis() {
        // The open offset is restored only for moves made with the workspace root open, which is
        // the only case where a move changed it.
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            setOpenOffsetAbsolute(quickTransformOpenOffsetStart);
        }
        if (!quickTransformHistoryBefore.isEmpty()) {
            // historyApplying is true only while the starting states are reapplied.
            historyApplying = true;
            applyStates(quickTransformHistoryBefore);
            historyApplying = false;
        }

        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
        }
    }

    private void applyQuickTransformInputFromBuffer() {
        if (quickTransformTool == null || quickTransformAxis == null || quickTransformSnapshots.isEmpty()) {
            return;
        }

        // Clearing the buffer restores the starting state and leaves nothing to record.
        if (quickTransformInput.isEmpty()) {
            revertQuickTransformAxis();
            quickTransformHistoryAfter = quickTransformHistoryBefore;
            return;
        }

        // If the buffer does not parse, the last applied values stay in place.
        Double parsedValue = parseDouble(quickTransformInput);
        if (parsedValue == null) {
            return;
        }

        PartSnapshot primarySnapshot = null;
        for (PartSnapshot snapshot : quickTransformSnapshots) {
            if (snapshot.id.equals(quickTransformPrimaryId)) {
                primarySnapshot = snapshot;
                break;
            }
        }
        if (primarySnapshot == null) {
            return;
        }

        WorkspacePartData primaryPart = getPrimarySelectedPart();
        Vec3 pivotLocal = resolvePivotLocal(primaryPart);
        // The axis direction comes from the primary part's starting rotation and is shared by
        // every part in the edit.
        Vec3 axisVector = resolveTransformAxisVector(primarySnapshot.rotation, quickTransformAxis);
        // The typed value is an absolute target for the primary part; every snapshot gets the same delta.
        double delta;
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE) {
            delta = pixelsToBlocks(parsedValue) - axisValue(primarySnapshot.position, quickTransformAxis);
        } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            // For example, a primary rotation of 30 on the axis and a typed 90 give a delta of 60,
            // which every selected part then receives.
            delta = parsedValue - axisValue(primarySnapshot.rotation, quickTransformAxis);
        } else {
            // For example, a primary scale of 2 and a typed 3 give a delta of 1, so another part
            // at 0.5 becomes 1.5 before clamping.
            delta = parsedValue - axisValue(primarySnapshot.scale, quickTransformAxis);
        }

        List<TransformState> after = new ArrayList<>();
        // With the workspace root open, moving shifts the open model offset instead of the parts.
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            Vec3 deltaOffset = axisVector.m_82490_(delta);
            setOpenOffsetAbsolute(quickTransformOpenOffsetStart.m_82549_(deltaOffset));
            // Only the open offset moves here, so this axis edit records no part history.
            quickTransformHistoryAfter = quickTransformHistoryBefore;
            WorkspacePartData primary = getPrimarySelectedPart();
            if (primary != null) {
                syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
            }
            return;
        }

        // Every keystroke rebuilds from the snapshots taken when the axis began, so repeated edits
        // replace each other instead of accumulating.
        for (PartSnapshot snapshot : quickTransformSnapshots) {
            Vec3 position = snapshot.position;
            Vec3 rotation = snapshot.rotation;
            Vec3 scale = snapshot.scale;

            if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE) {
                position = snapshot.position.m_82549_(axisVector.m_82490_(delta));
            } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
                // Rotating swings each part's position around the primary part's pivot as well as
                // turning the part itself.
                Vec3 relative = snapshot.position.m_82546_(pivotLocal);
                Vec3 rotatedRelative = rotateAroundAxis(relative, axisVector, delta);
                position = pivotLocal.m_82549_(rotatedRelative);
                rotation = composeEulerRotation(
                        snapshot.rotation,
                        quickTransformAxis,
                        delta,
                        transformSpace == WorkspaceClientSelection.TransformSpace.LOCAL
                );
            } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.SCALE) {
                scale = clampScale(addAxisDelta(snapshot.scale, quickTransformAxis, delta));
            }

            sendTransformPacket(snapshot.id, position, rotation, scale);
            after.add(new TransformState(snapshot.id, position, rotation, scale));
        }

        quickTransformHistoryAfter = after;
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
        }
    }

    private enum TransformMode {
        /**
         * FINE uses a step of 0.02 against 1.0 for the others; only NUMERIC sets the numeric flag.
         */
        NORMAL(1.0D, false),
        FINE(0.02D, false),
        NUMERIC(1.0D, true);

        private final double step;
        private final boolean numeric;

        TransformMode(double step, boolean numeric) {
            this.step = step;
            this.numeric = numeric;
        }
    }

    /**
     * These are the starting values captured when an axis edit begins; every typed value is
     * applied relative to them.
     */
    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }

    private record TransformState(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }
}
