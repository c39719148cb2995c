/*
 * Holds the client's view of one workspace's editor state in static fields: the selected element
 * ids, gizmo tool, axis, space and pivot, animation preview, and hovered or selected bone part.
 * Each setter stamps workspacePos with its position. Every getter compares its argument with that
 * position and returns a neutral default on a mismatch or before any setter has run. The setters
 * do not reset each other's groups, so a setter called for a new position makes the values left by
 * the other setters report for that position too, until they are set again or clear() runs. Every
 * method is synchronized on the class, so a reader never sees one group half written.
 */
package brivetro.qmodeling.client;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class WorkspaceClientSelection {
    public enum GizmoTool {
        MOVE,
        ROTATE,
        SCALE
    }

    public enum GizmoAxis {
        X,
        Y,
        Z
    }

    public enum TransformSpace {
        GLOBAL,
        LOCAL
    }

    public enum BoneHitTarget {
        NONE,
        BODY,
        HEAD,
        TAIL
    }

    private static BlockPos workspacePos;
    private static Set<UUID> selectedIds = Set.of();
    private static UUID copyFocusedId;
    private static UUID primarySelectedId;
    private static GizmoTool gizmoTool = GizmoTool.MOVE;
    private static GizmoAxis activeAxis;
    private static TransformSpace transformSpace = TransformSpace.GLOBAL;
    private static Vec3 gizmoPivot = Vec3.ZERO;
    private static boolean animationPreviewEnabled;
    private static int animationPreviewSlot = -1;
    private static float animationPreviewTime;
    private static UUID hoveredBoneId;
    private static BoneHitTarget hoveredBoneTarget = BoneHitTarget.NONE;
    private static UUID selectedBoneId;
    private static BoneHitTarget selectedBoneTarget = BoneHitTarget.NONE;

    private WorkspaceClientSelection() {}

    public static synchronized void setSelection(
        BlockPos pos,
        Set<UUID> ids,
        UUID copyFocused,
        UUID primarySelected
    ) {
        // immutable() matters if a mutable BlockPos is passed in; later changes to that object
        // cannot move the stored position.
        workspacePos = pos.immutable();
        // Set.copyOf takes an unmodifiable snapshot. A null ids set, or one holding a null
        // element, throws NullPointerException here before any field changes.
        selectedIds = Set.copyOf(ids);
        copyFocusedId = copyFocused;
        primarySelectedId = primarySelected;
    }

    public static synchronized void setGizmo(
        BlockPos pos,
        GizmoTool tool,
        GizmoAxis axis,
        TransformSpace space,
        Vec3 pivot
    ) {
        workspacePos = pos.immutable();
        gizmoTool = tool;
        // A null axis is stored as-is and means no axis is active. Space and pivot instead fall
        // back to GLOBAL and ZERO.
        activeAxis = axis;
        transformSpace = space == null ? TransformSpace.GLOBAL : space;
        gizmoPivot = pivot == null ? Vec3.ZERO : pivot;
    }

    public static synchronized void setAnimationPreview(BlockPos pos, boolean enabled, int slot, float time) {
        workspacePos = pos.immutable();
        animationPreviewEnabled = enabled;
        // When enabled, the slot is floored at 0 and the time at 0, so slot -3 with time -1.5
        // stores slot 0 and time 0.0. When disabled, both go back to their idle values whatever
        // was passed.
        animationPreviewSlot = enabled ? Math.max(0, slot) : -1;
        animationPreviewTime = enabled ? Math.max(0.0f, time) : 0.0f;
    }

    public static synchronized void setBoneTargets(
        BlockPos pos,
        UUID hoveredId,
        BoneHitTarget hoveredTarget,
        UUID selectedId,
        BoneHitTarget selectedTarget
    ) {
        workspacePos = pos.immutable();
        hoveredBoneId = hoveredId;
        // A null target is stored as NONE, so the bone checks below never meet a null stored
        // target.
        hoveredBoneTarget = hoveredTarget == null ? BoneHitTarget.NONE : hoveredTarget;
        selectedBoneId = selectedId;
        selectedBoneTarget = selectedTarget == null ? BoneHitTarget.NONE : selectedTarget;
    }

    public static synchronized boolean isSelected(BlockPos pos, UUID id) {
        // The id is not null-checked here as it is in the checks below. The unmodifiable set's
        // contains throws NullPointerException for a null id.
        return workspacePos != null && workspacePos.equals(pos) && selectedIds.contains(id);
    }

    public static synchronized boolean isCopyFocused(BlockPos pos, UUID id) {
        return workspacePos != null && workspacePos.equals(pos) && id != null && id.equals(copyFocusedId);
    }

    public static synchronized boolean isPrimarySelected(BlockPos pos, UUID id) {
        return workspacePos != null && workspacePos.equals(pos) && id != null && id.equals(primarySelectedId);
    }

    public static synchronized boolean isWorkspaceActive(BlockPos pos) {
        return workspacePos != null && workspacePos.equals(pos);
    }

    public static synchronized GizmoTool getGizmoTool(BlockPos pos) {
        if (workspacePos != null && workspacePos.equals(pos)) {
            return gizmoTool;
        }
        return GizmoTool.MOVE;
    }

    public static synchronized GizmoAxis getActiveAxis(BlockPos pos) {
        if (workspacePos != null && workspacePos.equals(pos)) {
            return activeAxis;
        }
        return null;
    }

    public static synchronized TransformSpace getTransformSpace(BlockPos pos) {
        if (workspacePos != null && workspacePos.equals(pos)) {
            return transformSpace;
        }
        return TransformSpace.GLOBAL;
    }

    public static synchronized Vec3 getGizmoPivot(BlockPos pos) {
        if (workspacePos != null && workspacePos.equals(pos)) {
            return gizmoPivot;
        }
        return Vec3.ZERO;
    }

    public static synchronized boolean hasAnimationPreview(BlockPos pos) {
        // The slot test is a second guard. setAnimationPreview already keeps the slot at -1
        // whenever the preview is off.
        return workspacePos != null
            && workspacePos.equals(pos)
            && animationPreviewEnabled
            && animationPreviewSlot >= 0;
    }

    public static synchronized int getAnimationPreviewSlot(BlockPos pos) {
        // Going through hasAnimationPreview means a disabled preview or another position gives -1,
        // even if a slot was stored earlier.
        if (!hasAnimationPreview(pos)) {
            return -1;
        }
        return animationPreviewSlot;
    }

    public static synchronized float getAnimationPreviewTime(BlockPos pos) {
        if (!hasAnimationPreview(pos)) {
            return 0.0f;
        }
        return animationPreviewTime;
    }

    public static synchronized boolean isHoveredBone(BlockPos pos, UUID id, BoneHitTarget target) {
        // A match needs the position, the id and the exact target part all equal to the hovered
        // ones. Hovering a bone's HEAD does not report its TAIL as hovered.
        return workspacePos != null
            && workspacePos.equals(pos)
            && id != null
            && id.equals(hoveredBoneId)
            && target != null
            && target == hoveredBoneTarget;
    }

    public static synchronized boolean isSelectedBoneTarget(BlockPos pos, UUID id, BoneHitTarget target) {
        return workspacePos != null
            && workspacePos.equals(pos)
            && id != null
            && id.equals(selectedBoneId)
            && target != null
            && target == selectedBoneTarget;
    }

    /**
     * Restores each field to its initial value. After this, every position-based query gets its
     * default, because workspacePos is null.
     */
    public static synchronized void clear() {
        workspacePos = null;
        selectedIds = Set.of();
        copyFocusedId = null;
        primarySelectedId = null;
        gizmoTool = GizmoTool.MOVE;
        activeAxis = null;
        transformSpace = TransformSpace.GLOBAL;
        gizmoPivot = Vec3.ZERO;
        animationPreviewEnabled = false;
        animationPreviewSlot = -1;
        animationPreviewTime = 0.0f;
        hoveredBoneId = null;
        hoveredBoneTarget = BoneHitTarget.NONE;
        selectedBoneId = null;
        selectedBoneTarget = BoneHitTarget.NONE;
    }
}
