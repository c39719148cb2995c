package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * Keeps the order in which parts were selected.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private TransformMode mode = TransformMode.NORMAL;
    private WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.GizmoTool.MOVE;
    private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;
    private boolean pivotEditMode;
    private UUID controlsBoundPartId;
    private WorkspaceClientSelection.GizmoAxis activeGizmoAxis;
    private WorkspaceClientSelection.GizmoAxis hoverGizmoAxis;
    private GizmoDragContext gizmoDragContext;
    /**
     * Only read as a pivot while hasCustomPivot is set.
     */
    private Vec3 customPivot = Vec3.f_82478_;
    private boolean hasCustomPivot;
    private List<TransformState> gizmoHistoryBefore = List.of();
    private List<TransformState> gizmoHistoryAfter = List.of();

    /**
     * The hover axis is left alone, so the highlight stays until the next hover update.
     */
    private void clearGizmoDragState() {
        gizmoDragContext = null;
        activeGizmoAxis = null;
    }

    private void renderGizmoHitboxDebug(GuiGraphics guiGraphics) {
    }

    private void renderLinearHitboxDebug(GuiGraphics guiGraphics, WorkspacePartData primary, Vec3 originLocal,
            WorkspaceClientSelection.GizmoAxis highlightedAxis) {
        double axisLength = gizmoAxisLengthForTool(gizmoTool);
        // Scale handles get a 26-pixel hit circle and other tools get 24.
        int radius = (int) Math.round(gizmoTool == WorkspaceClientSelection.GizmoTool.SCALE ? 26.0D : 24.0D);
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            Vec3 axisDir = gizmoAxisDirection(primary, axis);
            Vec3 handleWorld = workspaceLocalToWorld(originLocal.m_82549_(axisDir.m_82490_(axisLength)));
            ScreenPoint end = projectWorldToScreen(handleWorld);
            if (end == null) {
                continue;
            }
            boolean highlighted = axis == highlightedAxis;
            int fillColor = axisDebugFillColor(axis, highlighted);
            int strokeColor = highlighted ? -419438490 : axisDebugStrokeColor(axis);
            drawCircleFilled(guiGraphics, (int) Math.round(end.x), (int) Math.round(end.y), radius, fillColor);
            drawCircleOutline(guiGraphics, (int) Math.round(end.x), (int) Math.round(end.y), radius, strokeColor);
        }
    }

    private void renderRotateHitboxDebug(GuiGraphics guiGraphics, WorkspacePartData primary, Vec3 originLocal,
            WorkspaceClientSelection.GizmoAxis highlightedAxis) {
        // Each ring is sampled at 56 points at 0.95 of its radius. Points that fail to project are
        // skipped.
        int segments = 56;
        int radius = 24;
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            boolean highlighted = axis == highlightedAxis;
            int fillColor = axisDebugFillColor(axis, highlighted);
            int strokeColor = highlighted ? -419438490 : axisDebugStrokeColor(axis);
            Vec3 axisNormal = gizmoAxisDirection(primary, axis);
            for (int i = 0; i < segments; i++) {
                double angle = 6.283185307179586D * i / segments;
                Vec3 ringWorldPoint = workspaceLocalToWorld(originLocal.m_82549_(ringPoint(axisNormal, 0.95D, angle)));
                ScreenPoint point = projectWorldToScreen(ringWorldPoint);
                if (point == null) {
                    continue;
                }
                int cx = (int) Math.round(point.x);
                int cy = (int) Math.round(point.y);
                drawCircleFilled(guiGraphics, cx, cy, 4, fillColor);
                drawCircleOutline(guiGraphics, cx, cy, 4, strokeColor);
            }
        }
        // The highlighted ring is drawn again with radius-24 outlines on top of the small markers.
        if (highlightedAxis != null) {
            Vec3 highlightedNormal = gizmoAxisDirection(primary, highlightedAxis);
            for (int i = 0; i < segments; i++) {
                double angle = 6.283185307179586D * i / segments;
                Vec3 ringWorldPoint = workspaceLocalToWorld(originLocal.m_82549_(ringPoint(highlightedNormal, 0.95D, angle)));
                ScreenPoint point = projectWorldToScreen(ringWorldPoint);
                if (point == null) {
                    continue;
                }
                drawCircleOutline(guiGraphics, (int) Math.round(point.x), (int) Math.round(point.y), radius, 872407142);
            }
        }
    }

    private static int axisDebugFillColor(WorkspaceClientSelection.GizmoAxis axis, boolean highlighted) {
        if (highlighted) {
            return 1392500838;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return 1090469952;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return 1077739324;
        }
        return 1077960959;
    }

    private static int axisDebugStrokeColor(WorkspaceClientSelection.GizmoAxis axis) {
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return -1593868160;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return -1602158720;
        }
        return -1602182913;
    }

    private void updateHoveredGizmoAxis(double mouseX, double mouseY) {
        WorkspaceClientSelection.GizmoAxis newHover = null;
        if (gizmoDragContext != null) {
            newHover = gizmoDragContext.axis;
        } else if (!isTypingInNumberBox() && isPointerInWorldArea(mouseX, mouseY)) {
            WorkspacePartData primary = getPrimarySelectedPart();
            if (primary != null) {
                // Hover uses the same tool choice as starting a drag, so the highlighted handle is
                // the one that would be grabbed.
                WorkspaceClientSelection.GizmoTool hoverTool = pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : gizmoTool;
                newHover = pickGizmoAxis(mouseX, mouseY, primary, hoverTool);
            }
        }
        // The selection is refreshed only when the hovered axis actually changes.
        if (newHover != hoverGizmoAxis) {
            hoverGizmoAxis = newHover;
            updateClientSelection();
        }
    }

    private void panCameraByMouse(double dragX, double dragY) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        Vec3 forward = f_96541_.f_91074_.m_20154_();
        if (forward.m_82556_() < 1.0E-6D) {
            return;
        }
        forward = forward.m_82541_();
        // Right comes from world up and the look direction. Looking straight up or down makes it
        // zero, so X is used instead.
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(forward);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        double factor = m_96638_() ? 0.0045D : 0.0105D;
        // The camera moves opposite to a horizontal drag and with a vertical one, and it keeps its
        // yaw and pitch.
        Vec3 offset = right.m_82490_(-dragX * factor).m_82549_(up.m_82490_(dragY * factor));
        f_96541_.f_91074_.m_7678_(
            f_96541_.f_91074_.m_20185_() + offset.f_82479_,
            f_96541_.f_91074_.m_20186_() + offset.f_82480_,
            f_96541_.f_91074_.m_20189_() + offset.f_82481_,
            f_96541_.f_91074_.m_146908_(),
            f_96541_.f_91074_.m_146909_()
        );
    }

    private boolean tryStartGizmoDrag(double mouseX, double mouseY) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return false;
        }
        // Pivot editing always picks and drags with the move handles, whatever tool is chosen.
        WorkspaceClientSelection.GizmoTool dragTool = pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : gizmoTool;
        WorkspaceClientSelection.GizmoAxis axis = pickGizmoAxis(mouseX, mouseY, primary, dragTool);
        if (axis == null) {
            return false;
        }
        Vec3 pivotLocal = resolvePivotLocal(primary);
        Vec3 originLocal = workspaceBaseLocalCenter().m_82549_(pivotLocal);
        ScreenPoint center = projectWorldToScreen(workspaceLocalToWorld(originLocal));
        double axisHandleLength = gizmoAxisLengthForTool(dragTool);
        Vec3 axisDirection = gizmoAxisDirection(primary, axis);
        ScreenPoint axisPoint = projectWorldToScreen(workspaceLocalToWorld(originLocal.m_82549_(axisDirection.m_82490_(axisHandleLength))));
        if (center == null || axisPoint == null) {
            return false;
        }
        double axisDx = axisPoint.x - center.x;
        double axisDy = axisPoint.y - center.y;
        double axisLength = Math.sqrt((axisDx * axisDx) + (axisDy * axisDy));
        // An axis that projects to almost a point cannot be dragged along, so no drag starts.
        if (axisLength < 1.0E-4D) {
            return false;
        }
        Vec2 axisDir = new Vec2(axisDx / axisLength, axisDy / axisLength);
        double radialX = mouseX - center.x;
        double radialY = mouseY - center.y;
        double radialLength = Math.sqrt((radialX * radialX) + (radialY * radialY));
        Vec2 tangent;
        if (radialLength > 1.0E-4D) {
            // The tangent is perpendicular to the line from the gizmo centre to the click. A click
            // exactly on the centre uses the projected axis instead.
            tangent = new Vec2(-radialY / radialLength, radialX / radialLength);
        } else {
            tangent = new Vec2(-axisDir.y, axisDir.x);
        }
        // The rotate tangent is flipped to point right, or down when vertical. This keeps the sign
        // of the drag-to-rotation mapping consistent wherever the ring was grabbed.
        if (dragTool == WorkspaceClientSelection.GizmoTool.ROTATE
            && (tangent.x < 0.0D || (Math.abs(tangent.x) < 1.0E-6D && tangent.y < 0.0D))) {
            tangent = new Vec2(-tangent.x, -tangent.y);
        }

        // With no selection only the primary part moves. Snapshots follow the order of getParts(),
        // not the selection order.
        Set<UUID> transformIds = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<PartSnapshot> snapshots = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (transformIds.contains(part.getId())) {
                snapshots.add(new PartSnapshot(part.getId(), part.getPosition(), part.getRotation(), part.getScale()));
            }
        }
        // If no selected id matches a current part, the primary part is still snapshotted so a
        // drag always has a target.
        if (snapshots.isEmpty()) {
            snapshots.add(new PartSnapshot(primary.getId(), primary.getPosition(), primary.getRotation(), primary.getScale()));
        }

        // Before and after start out equal, so a drag that never applies anything records no
        // change.
        gizmoHistoryBefore = snapshotsToStates(snapshots);
        gizmoHistoryAfter = gizmoHistoryBefore;

        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        Vec3 openOffsetStart = workspace != null ? workspace.getOpenModelOffset() : Vec3.f_82478_;
        // Pixels per unit is the projected handle length divided by the handle length, never below
        // 4. Example: a 1.2-unit handle drawn 60 px long gives 50 px per unit. An axis seen almost
        // end-on, at 3 px, would give 2.5, which the floor lifts to 4.
        gizmoDragContext = new GizmoDragContext(
            dragTool,
            axis,
            mouseX,
            mouseY,
            Math.max(axisLength / Math.max(axisHandleLength, 0.1D), 4.0D),
            axisDir,
            tangent,
            axisDirection,
            pivotLocal,
            pivotEditMode,
            primary.getId(),
            primary.getPosition(),
            primary.getRotation(),
            primary.getScale(),
            List.copyOf(snapshots),
            openOffsetStart,
            shouldDeferLargeModelGizmoApply()
        );
        activeGizmoAxis = axis;
        controlsBoundPartId = primary.getId();
        updateClientSelection();
        return true;
    }

    private void updateGizmoDrag(double mouseX, double mouseY) {
        updateGizmoDrag(mouseX, mouseY, false);
    }

    /**
     * commitDeferred forces a deferred drag to apply its final delta.
     */
    private void updateGizmoDrag(double mouseX, double mouseY, boolean commitDeferred) {
        GizmoDragContext context = gizmoDragContext;
        if (context == null) {
            return;
        }
        double dx = mouseX - context.startMouseX;
        double dy = mouseY - context.startMouseY;
        Vec3 deltaPosition = Vec3.f_82478_;
        Vec3 deltaRotation = Vec3.f_82478_;
        Vec3 deltaScale = Vec3.f_82478_;
        Vec3 axis = context.axisDirection;
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE) {
            double alongPixels = (dx * context.axisScreenDirection.x) + (dy * context.axisScreenDirection.y);
            double deltaBlocksRaw = alongPixels / context.axisPixelsPerUnit;
            // Move snapping works in sixteenths of a block. Example: 0.30 blocks raw is 4.8
            // sixteenths. NORMAL (step 1) rounds this to 5, giving 0.3125 blocks. FINE (step 0.02)
            // keeps 4.8, giving 0.30 blocks.
            double deltaPixelsSnapped = Math.round((deltaBlocksRaw * 16.0D) / mode.step) * mode.step;
            double deltaBlocks = deltaPixelsSnapped / 16.0D;
            deltaPosition = axis.m_82490_(deltaBlocks);
        } else if (context.tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            double aroundPixels = (dx * context.rotateTangent.x) + (dy * context.rotateTangent.y);
            double deltaDegreesRaw = aroundPixels * 1.5D;
            // NORMAL snaps rotation to 15 degrees instead of its step of 1. Example: 25 px along
            // the tangent is 37.5 degrees, which rounds to 2.5 steps, then 3 steps, so 45 degrees.
            double rotationSnapStep = mode == TransformMode.NORMAL ? 15.0D : mode.step;
            double deltaDegrees = Math.round(deltaDegreesRaw / rotationSnapStep) * rotationSnapStep;
            deltaRotation = axis.m_82490_(deltaDegrees);
        } else if (context.tool == WorkspaceClientSelection.GizmoTool.SCALE) {
            double alongPixels = (dx * context.axisScreenDirection.x) + (dy * context.axisScreenDirection.y);
            double deltaScaleRaw = alongPixels / context.axisPixelsPerUnit;
            // Scale snaps to 0.02 in FINE mode and 0.1 in every other mode.
            double scaleStep = mode == TransformMode.FINE ? 0.02D : 0.1D;
            double deltaScaleValue = Math.round(deltaScaleRaw / scaleStep) * scaleStep;
            deltaScale = m_96638_()
                ? new Vec3(deltaScaleValue, deltaScaleValue, deltaScaleValue)
                : axis.m_82490_(deltaScaleValue);
        }

        // Large models only apply the transform when the drag is committed
        if (context.deferredApply && !commitDeferred) {
            return;
        }

        // Vertex snapping applies only when moving parts, never during pivot editing or with the
        // root open. It may also replace the pivot.
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE && !context.pivotEditing && !isWorkspaceRootOpen()) {
            VertexSnapResult snapResult = applyVertexSnapDelta(context, deltaPosition);
            deltaPosition = snapResult.deltaPosition();
            if (snapResult.pivotLocal() != null) {
                customPivot = snapResult.pivotLocal();
                hasCustomPivot = true;
                syncPivotInputsFromCurrent();
                updateClientSelection();
            }
        }

        // Pivot editing moves only the pivot, measured from its drag-start position. No part is
        // transformed and no packet is sent.
        if (context.pivotEditing) {
            customPivot = context.pivotLocal.m_82549_(deltaPosition);
            hasCustomPivot = true;
            syncPivotInputsFromCurrent();
            updateClientSelection();
            return;
        }

        // Uniform scaling applies only to the scale tool while m_96638_() is true.
        applyDeltaToSelectionFromSnapshot(context, deltaPosition, deltaRotation, deltaScale, m_96638_() && context.tool == WorkspaceClientSelection.GizmoTool.SCALE);
        WorkspacePartData primaryNow = getPrimarySelectedPart();
        if (primaryNow != null) {
            syncControlsFromValues(primaryNow.getPosition(), primaryNow.getRotation(), primaryNow.getScale());
        }
    }

    /**
     * Models with more than 100 parts apply the transform only when the drag is committed.
     */
    private boolean shouldDeferLargeModelGizmoApply() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return false;
        }
        return workspace.getPartsView().size() > 100;
    }

    private void applyDeltaToSelectionFromSnapshot(GizmoDragContext context, Vec3 deltaPosition, Vec3 deltaRotation, Vec3 deltaScale, boolean uniformScale) {
        // With the root open, a move shifts the open offset from its drag-start value, and no part
        // history is recorded.
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            setOpenOffsetAbsolute(context.openOffsetStart.m_82549_(deltaPosition));
            gizmoHistoryAfter = gizmoHistoryBefore;
            return;
        }

        List<TransformState> after = new ArrayList<>();
        // A near-zero axis falls back to the named unit axis so the later projections stay
        // defined.
        Vec3 axis = context.axisDirection.m_82556_() < 1.0E-8D ? unitAxisVector(context.axis) : context.axisDirection.m_82541_();
        double rotationDegrees = deltaRotation.m_82526_(axis);
        double scaleAmount = uniformScale ? deltaScale.f_82479_ : deltaScale.m_82526_(axis);
        for (PartSnapshot snapshot : context.snapshots) {
            Vec3 position = snapshot.position;
            Vec3 rotation = snapshot.rotation;
            Vec3 scale = snapshot.scale;

            if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE) {
                position = snapshot.position.m_82549_(deltaPosition);
            } else if (context.tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
                Vec3 relative = snapshot.position.m_82546_(context.pivotLocal);
                Vec3 rotatedRelative = rotateAroundAxis(relative, axis, rotationDegrees);
                position = context.pivotLocal.m_82549_(rotatedRelative);
                rotation = composeEulerRotation(
                    snapshot.rotation,
                    context.axis,
                    rotationDegrees,
                    transformSpace == WorkspaceClientSelection.TransformSpace.LOCAL
                );
            } else if (context.tool == WorkspaceClientSelection.GizmoTool.SCALE) {
                // The factor is floored at 0.05, so parts never collapse onto the pivot or pass
                // through it. Example: a scale amount of -1.2 gives -0.2, which becomes 0.05.
                double factor = Math.max(0.05D, 1.0D + scaleAmount);
                Vec3 relative = snapshot.position.m_82546_(context.pivotLocal);
                if (uniformScale) {
                    position = context.pivotLocal.m_82549_(relative.m_82490_(factor));
                } else {
                    // For non-uniform scaling only the offset along the axis is stretched. The
                    // perpendicular part of the offset is kept.
                    double parallel = relative.m_82526_(axis);
                    Vec3 orthogonal = relative.m_82546_(axis.m_82490_(parallel));
                    Vec3 scaledRelative = orthogonal.m_82549_(axis.m_82490_(parallel * factor));
                    position = context.pivotLocal.m_82549_(scaledRelative);
                }
                // The part's own scale is offset additively by the delta, while its position uses
                // the multiplicative factor above.
                scale = clampScale(snapshot.scale.m_82549_(deltaScale));
            }
            // Every update recomputes each part from its drag-start snapshot and sends it again.
            // Repeated mouse moves replace earlier results instead of adding to them.
            sendTransformPacket(snapshot.id, position, rotation, scale);
            after.add(new TransformState(snapshot.id, position, rotation, scale));
        }
        gizmoHistoryAfter = after;
    }

    /**
     * Draws one 1-pixel row per y, and a radius of zero or less draws nothing. Example: radius 4
     * gives a 9-pixel row at y = 0 and a single pixel at y = ±4.
     */
    private static void drawCircleFilled(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        int r2 = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            int x = (int) Math.floor(Math.sqrt(Math.max(0, r2 - y * y)));
            guiGraphics.m_280509_(cx - x, cy + y, cx + x + 1, cy + y + 1, color);
        }
    }

    /**
     * Draws the band between radius and radius - 1 as a left and a right segment per row. Rows
     * where both widths match are skipped. Example: radius 4 at y = 0 fills only columns cx - 4
     * and cx + 4.
     */
    private static void drawCircleOutline(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        int inner = Math.max(0, radius - 1);
        int r2 = radius * radius;
        int in2 = inner * inner;
        for (int y = -radius; y <= radius; y++) {
            int outX = (int) Math.floor(Math.sqrt(Math.max(0, r2 - y * y)));
            int inX = (int) Math.floor(Math.sqrt(Math.max(0, in2 - y * y)));
            if (outX > inX) {
                guiGraphics.m_280509_(cx - outX, cy + y, cx - inX, cy + y + 1, color);
                guiGraphics.m_280509_(cx + inX + 1, cy + y, cx + outX + 1, cy + y + 1, color);
            }
        }
    }

    /**
     * step is the move snap in sixteenths of a block. The rotate tool uses it too, except in
     * NORMAL mode.
     */
    private enum TransformMode {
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
    private record ScreenPoint(double x, double y) {
    }
    private record Vec2(double x, double y) {
    }
    private record VertexSnapResult(Vec3 deltaPosition, Vec3 pivotLocal) {
    }
    /**
     * Holds everything captured at drag start, so each update depends only on the start state and
     * the current mouse position.
     */
    private record GizmoDragContext(
        WorkspaceClientSelection.GizmoTool tool,
        WorkspaceClientSelection.GizmoAxis axis,
        double startMouseX,
        double startMouseY,
        double axisPixelsPerUnit,
        Vec2 axisScreenDirection,
        Vec2 rotateTangent,
        Vec3 axisDirection,
        Vec3 pivotLocal,
        boolean pivotEditing,
        UUID primaryId,
        Vec3 primaryStartPosition,
        Vec3 primaryStartRotation,
        Vec3 primaryStartScale,
        List<PartSnapshot> snapshots,
        Vec3 openOffsetStart,
        boolean deferredApply
    ) {
    }
    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }
    private record TransformState(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }
}
