package brivetro.qmodeling.client.screen;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.render.WorkspacePartTransforms;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * Largest extra shift along the drag axis that vertex snapping may add, in workspace units.
     * Vertex pairs farther apart than this along the axis are never snapped together.
     */
    private static final double VERTEX_SNAP_MAX_ALONG_MOVE = 0.125;

    private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;
    private ScaleBehavior scaleBehavior = ScaleBehavior.LOCAL;
    private boolean vertexSnapMode;

    private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up, double focal) {
    }

    private record Ray(Vec3 origin, Vec3 direction) {
    }

    private record ScreenPoint(double x, double y) {
    }

    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }

    private record VertexSnapResult(Vec3 deltaPosition, Vec3 pivotLocal) {
    }

    /**
     * Snaps a MOVE drag so a corner of the primary part lines up with a corner of another part.
     * The extra adjustment lies only along the drag axis, so the part never leaves that axis. When
     * snap mode is off, the tool is not MOVE, or nothing qualifies, it returns the delta unchanged
     * with a null pivot.
     */
    private VertexSnapResult applyVertexSnapDelta(GizmoDragContext context, Vec3 baseDeltaPosition) {
        if (!vertexSnapMode || context == null || context.tool != WorkspaceClientSelection.GizmoTool.MOVE) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        PartSnapshot primarySnapshot = findSnapshot(context.snapshots, context.primaryId);
        if (primarySnapshot == null) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        // Parts being dragged are excluded as targets, so the primary cannot snap onto itself or
        // onto anything moving with it.
        Set<UUID> movingIds = new HashSet<>();
        for (PartSnapshot snapshot : context.snapshots) {
            movingIds.add(snapshot.id);
        }

        // A near-zero drag direction falls back to the fixed unit axis, because it cannot be
        // normalised.
        Vec3 axis = context.axisDirection.m_82556_() < 1.0E-8
                ? unitAxisVector(context.axis)
                : context.axisDirection.m_82541_();

        // Only the primary part's corners are tested. Other selected parts follow the same
        // adjusted delta.
        List<Vec3> movingVertices = transformedPartVertices(
                primarySnapshot.position.m_82549_(baseDeltaPosition),
                primarySnapshot.rotation,
                primarySnapshot.scale
        );

        // This starts at 0.002025, which is 0.045 squared. A pair is accepted only if the corner
        // lands within about 0.045 of the target after moving along the axis.
        double bestErrorSq = 0.002025;
        double bestAlongAbs = Double.POSITIVE_INFINITY;
        Vec3 bestAdjustment = Vec3.f_82478_;
        double bestAlong = 0.0;
        Vec3 bestSnappedVertex = null;
        boolean found = false;

        for (WorkspacePartData candidate : getParts()) {
            if (candidate == null || movingIds.contains(candidate.getId())) {
                continue;
            }
            // Hidden parts and text, image and item display parts are never snap targets.
            if (!candidate.isVisible() || candidate.isTextDisplayPart() || candidate.isImageDisplayPart() || candidate.isItemDisplayPart()) {
                continue;
            }

            List<Vec3> targetVertices = transformedPartVertices(
                    candidate.getPosition(),
                    candidate.getRotation(),
                    candidate.getScale()
            );

            for (Vec3 movingVertex : movingVertices) {
                for (Vec3 targetVertex : targetVertices) {
                    Vec3 rawDelta = targetVertex.m_82546_(movingVertex);
                    double along = rawDelta.m_82526_(axis);
                    if (Math.abs(along) > VERTEX_SNAP_MAX_ALONG_MOVE) {
                        continue;
                    }

                    // The corner moves only by the axis component of the gap. errorSq is the
                    // remaining off-axis distance that the snap cannot close.
                    Vec3 projectedDelta = axis.m_82490_(along);
                    double errorSq = movingVertex.m_82549_(projectedDelta).m_82557_(targetVertex);
                    // The 1e-9 slack lets pairs with equal error reach the tie-break below.
                    if (errorSq > bestErrorSq + 1.0E-9) {
                        continue;
                    }

                    double alongAbs = Math.abs(along);
                    // The first hit always wins. After that, a clearly smaller error wins, and
                    // among equal errors the smaller shift along the axis wins.
                    if (!found || errorSq < bestErrorSq - 1.0E-9 || alongAbs < bestAlongAbs) {
                        bestErrorSq = errorSq;
                        bestAlongAbs = alongAbs;
                        bestAdjustment = projectedDelta;
                        bestAlong = along;
                        bestSnappedVertex = targetVertex;
                        found = true;
                    }
                }
            }
        }

        if (!found) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        Vec3 snappedDelta = baseDeltaPosition.m_82549_(bestAdjustment);
        // The pivot is recomputed from the snapped position, so it sits on the leading face after
        // the adjustment.
        Vec3 snappedPivot = resolveSnappedFacePivot(primarySnapshot, snappedDelta, axis, bestAlong, null);
        return new VertexSnapResult(snappedDelta, snappedPivot);
    }

    /**
     * Returns the first snapshot with a matching id, or null if the list or id is null or nothing
     * matches.
     */
    private PartSnapshot findSnapshot(List<PartSnapshot> snapshots, UUID id) {
        if (snapshots == null || id == null) {
            return null;
        }
        for (PartSnapshot snapshot : snapshots) {
            if (snapshot.id.equals(id)) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Returns one transformed point per UNIT_CUBE_VERTICES entry, in that order, using the current
     * scale mode.
     */
    private List<Vec3> transformedPartVertices(Vec3 position, Vec3 rotation, Vec3 scale) {
        PoseStack poseStack = new PoseStack();
        applyRawPartTransform(poseStack, position, rotation, scale, resolveYuushyaScaleMode());
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        List<Vec3> vertices = new ArrayList<>(UNIT_CUBE_VERTICES.length);
        for (Vec3 vertex : UNIT_CUBE_VERTICES) {
            Vector4f transformed = new Vector4f((float) vertex.f_82479_, (float) vertex.f_82480_, (float) vertex.f_82481_, 1.0f);
            pose.transform(transformed);
            vertices.add(new Vec3(transformed.x(), transformed.y(), transformed.z()));
        }
        return vertices;
    }

    /**
     * Picks the face of the moved part that leads in the direction of travel along the axis. It
     * returns the midpoint of that face's lowest edge. For example, an unrotated cube with corners
     * at 0 and 1 moving +X gives the face x=1, whose lowest corners (1,0,0) and (1,0,1) yield the
     * pivot (1,0,0.5).
     */
    private Vec3 resolveSnappedFacePivot(PartSnapshot primarySnapshot, Vec3 snappedDelta, Vec3 axis, double snappedAlong, Vec3 snappedVertex) {
        if (primarySnapshot == null) {
            return null;
        }

        if (axis.m_82556_() < 1.0E-8) {
            return primarySnapshot.position.m_82549_(snappedDelta);
        }

        Vec3 normalizedAxis = axis.m_82541_();
        List<Vec3> vertices = transformedPartVertices(
                primarySnapshot.position.m_82549_(snappedDelta),
                primarySnapshot.rotation,
                primarySnapshot.scale
        );
        if (vertices.isEmpty()) {
            return primarySnapshot.position.m_82549_(snappedDelta);
        }

        // If the total delta has no component along the axis, the sign of the snap shift decides
        // which face leads.
        double direction = snappedDelta.m_82526_(normalizedAxis);
        if (Math.abs(direction) < 1.0E-8) {
            direction = snappedAlong;
        }
        boolean positiveFace = direction >= 0.0;

        double extreme = positiveFace ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (Vec3 vertex : vertices) {
            double projection = vertex.m_82526_(normalizedAxis);
            if (positiveFace) {
                extreme = Math.max(extreme, projection);
            } else {
                extreme = Math.min(extreme, projection);
            }
        }

        Vec3 sum = Vec3.f_82478_;
        int count = 0;
        List<Vec3> faceVertices = new ArrayList<>(4);
        for (Vec3 vertex : vertices) {
            double projection = vertex.m_82526_(normalizedAxis);
            // The 1e-5 tolerance absorbs float error from the pose matrix, so all corners of a
            // flat face are grouped together.
            if (Math.abs(projection - extreme) <= 1.0E-5) {
                sum = sum.m_82549_(vertex);
                count++;
                faceVertices.add(vertex);
            }
        }

        if (count <= 0) {
            return primarySnapshot.position.m_82549_(snappedDelta);
        }

        Vec3 faceCenter = sum.m_82490_(1.0 / (double) count);
        // A single extreme corner, such as on a rotated part, is used directly as the pivot.
        if (count < 2) {
            return faceCenter;
        }

        double minY = Double.POSITIVE_INFINITY;
        for (Vec3 vertex : faceVertices) {
            minY = Math.min(minY, vertex.f_82480_);
        }
        if (!Double.isFinite(minY)) {
            return faceCenter;
        }

        Vec3 bottomSum = Vec3.f_82478_;
        int bottomCount = 0;
        for (Vec3 vertex : faceVertices) {
            if (Math.abs(vertex.f_82480_ - minY) <= 1.0E-5) {
                bottomSum = bottomSum.m_82549_(vertex);
                bottomCount++;
            }
        }
        if (bottomCount <= 0) {
            return faceCenter;
        }
        return bottomSum.m_82490_(1.0 / (double) bottomCount);
    }

    /**
     * The workspace block entity's setting takes precedence. The screen's own scaleBehavior is
     * used only when no entity is available.
     */
    private boolean resolveYuushyaScaleMode() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        return workspace != null ? workspace.isYuushyaScaleMode() : scaleBehavior == ScaleBehavior.YUUSHA;
    }

    /**
     * In both modes, the -0.5 shift centres the 0..1 cube on the pivot before rotation and scale.
     * In YUUSHA mode, scaling happens about the cube centre first. The position is then divided by
     * the scale, so after scaling it moves the part by exactly the given position.
     */
    private void applyRawPartTransform(PoseStack poseStack, Vec3 position, Vec3 rotation, Vec3 scale, boolean yuushyaScaleMode) {
        if (yuushyaScaleMode) {
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            poseStack.m_85837_(0.5, 0.5, 0.5);
            poseStack.m_85841_((float) scale.f_82479_, (float) scale.f_82480_, (float) scale.f_82481_);
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            poseStack.m_85837_(
                    safeScaleDivide(position.f_82479_, scale.f_82479_),
                    safeScaleDivide(position.f_82480_, scale.f_82480_),
                    safeScaleDivide(position.f_82481_, scale.f_82481_)
            );
            poseStack.m_85837_(0.5, 0.5, 0.5);
            WorkspacePartTransforms.applyEulerRotation(poseStack, rotation);
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            return;
        }

        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        WorkspacePartTransforms.applyEulerRotation(poseStack, rotation);
        poseStack.m_85841_((float) scale.f_82479_, (float) scale.f_82480_, (float) scale.f_82481_);
        poseStack.m_85837_(-0.5, -0.5, -0.5);
    }

    /**
     * A zero, near-zero or non-finite scale or position yields 0. This drops that axis's offset
     * instead of producing an infinite or NaN translation.
     */
    private double safeScaleDivide(double value, double scaleAxis) {
        if (!Double.isFinite(value) || !Double.isFinite(scaleAxis) || Math.abs(scaleAxis) < 1.0E-9) {
            return 0.0;
        }
        return value / scaleAxis;
    }

    private WorkspaceClientSelection.GizmoAxis pickGizmoAxis(double mouseX, double mouseY, WorkspacePartData primary, WorkspaceClientSelection.GizmoTool tool) {
        Vec3 originLocal = resolvePivotAbsoluteLocal(primary);
        if (tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            return pickRotateAxis(mouseX, mouseY, originLocal, primary);
        }

        return pickLinearAxis(mouseX, mouseY, originLocal, primary, tool);
    }

    /**
     * Hit-tests the handle tip at axisLength along each axis. It picks the handle nearest the
     * camera along the ray, and among near-equal depths the one closest to the ray.
     */
    private WorkspaceClientSelection.GizmoAxis pickLinearAxis(
            double mouseX,
            double mouseY,
            Vec3 originLocal,
            WorkspacePartData primary,
            WorkspaceClientSelection.GizmoTool tool
    ) {
        double axisLength = gizmoAxisLengthForTool(tool);
        double hitboxRadius = tool == WorkspaceClientSelection.GizmoTool.SCALE
                ? 0.26
                : 0.24;
        Ray ray = screenRay(mouseX, mouseY);
        if (ray == null) {
            return null;
        }

        WorkspaceClientSelection.GizmoAxis best = null;
        double bestT = Double.POSITIVE_INFINITY;
        double bestDistance = Double.POSITIVE_INFINITY;

        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            Vec3 handleWorld = workspaceLocalToWorld(
                    originLocal.m_82549_(gizmoAxisDirection(primary, axis).m_82490_(axisLength))
            );
            double t = rayParameterToPoint(ray.origin, ray.direction, handleWorld);
            // Negative ray parameters are skipped, so only points at or ahead of the ray origin
            // can be picked.
            if (t < 0.0) {
                continue;
            }

            Vec3 closest = ray.origin.m_82549_(ray.direction.m_82490_(t));
            double distance = closest.m_82554_(handleWorld);
            if (distance > hitboxRadius) {
                continue;
            }

            // Depths within 1e-6 are treated as equal, and the ray distance breaks the tie.
            if (t < bestT || Math.abs(t - bestT) < 1.0E-6 && distance < bestDistance) {
                bestT = t;
                bestDistance = distance;
                best = axis;
            }
        }

        return best;
    }

    /**
     * Rings have radius 0.95 and are drawn as 56 segments. The nearest ring is chosen only if the
     * mouse is within 24 screen units of it.
     */
    private WorkspaceClientSelection.GizmoAxis pickRotateAxis(double mouseX, double mouseY, Vec3 originLocal, WorkspacePartData primary) {
        WorkspaceClientSelection.GizmoAxis best = null;
        double bestDistance = 1.0E9;
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            double distance = distanceToRing(mouseX, mouseY, originLocal, gizmoAxisDirection(primary, axis), 0.95, 56);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = axis;
            }
        }
        if (bestDistance <= 24.0) {
            return best;
        }
        return null;
    }

    private static double gizmoAxisLengthForTool(WorkspaceClientSelection.GizmoTool tool) {
        if (tool == WorkspaceClientSelection.GizmoTool.SCALE) {
            return 0.92;
        }
        return 1.05;
    }

    private Ray screenRay(double mouseX, double mouseY) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return null;
        }

        CameraBasis basis = cameraBasis();
        if (basis == null) {
            return null;
        }

        // These are offsets from the screen centre. Y is flipped because screen Y grows downward.
        double sx = mouseX - (this.f_96543_ * 0.5);
        double sy = (this.f_96544_ * 0.5) - mouseY;
        // Pinhole model: direction = forward + right*sx/focal + up*sy/focal.
        Vec3 direction = basis.forward
                .m_82549_(basis.right.m_82490_(sx / basis.focal))
                .m_82549_(basis.up.m_82490_(sy / basis.focal));
        if (direction.m_82556_() < 1.0E-8) {
            return null;
        }

        Vec3 cameraPos = this.f_96541_.f_91063_.m_109153_().m_90583_();
        return new Ray(cameraPos, direction.m_82541_());
    }

    private CameraBasis cameraBasis() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return null;
        }

        Camera camera = this.f_96541_.f_91063_.m_109153_();
        if (camera == null) {
            return null;
        }

        // Forward is +Z rotated by the camera. Right is the negated rotated +X. Degenerate up and
        // right vectors fall back to the world axes.
        Vector3f lookVec = new Vector3f(0.0f, 0.0f, 1.0f);
        lookVec.rotate(camera.m_253121_());
        Vec3 forward = new Vec3(lookVec.x, lookVec.y, lookVec.z);
        if (forward.m_82556_() < 1.0E-8) {
            return null;
        }
        forward = forward.m_82541_();

        Vector3f upVec = new Vector3f(0.0f, 1.0f, 0.0f);
        upVec.rotate(camera.m_253121_());
        Vec3 up = new Vec3(upVec.x, upVec.y, upVec.z);
        if (up.m_82556_() < 1.0E-8) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.m_82541_();
        }

        Vector3f leftVec = new Vector3f(1.0f, 0.0f, 0.0f);
        leftVec.rotate(camera.m_253121_());
        Vec3 right = new Vec3(-leftVec.x, -leftVec.y, -leftVec.z);
        if (right.m_82556_() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }

        double fovDegrees = (Integer) this.f_96541_.f_91066_.m_231837_().m_231551_();
        // focal is in screen pixels, so that half the screen height spans half the vertical FOV.
        // For example, height 480 and FOV 70 give 240 / tan 35°, about 343. A mouse at the top
        // edge then gives sy/focal = 0.7, which is tan 35°.
        double focal = (this.f_96544_ * 0.5) / Math.tan(Math.toRadians(fovDegrees * 0.5));
        if (focal <= 0.0 || Double.isNaN(focal)) {
            return null;
        }

        return new CameraBasis(forward, right, up, focal);
    }

    /**
     * Returns the minimum distance from the mouse to the projected ring polyline. The loop runs to
     * i == segments so the ring closes. A segment is skipped when either endpoint fails to
     * project. If no segment projects, 1e9 is returned.
     */
    private double distanceToRing(double mouseX, double mouseY, Vec3 originLocal, Vec3 axisNormal, double radius, int segments) {
        ScreenPoint prev = null;
        double minDistance = 1.0E9;
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            Vec3 worldPoint = workspaceLocalToWorld(originLocal.m_82549_(ringPoint(axisNormal, radius, angle)));
            ScreenPoint projected = projectWorldToScreen(worldPoint);
            if (projected != null && prev != null) {
                minDistance = Math.min(minDistance, pointToSegmentDistance(mouseX, mouseY, prev.x, prev.y, projected.x, projected.y));
            }
            prev = projected;
        }
        return minDistance;
    }

    private static Vec3 ringPoint(Vec3 axisNormal, double radius, double angle) {
        Vec3 axis = axisNormal.m_82556_() < 1.0E-8 ? new Vec3(0.0, 1.0, 0.0) : axisNormal.m_82541_();
        // The reference switches to X when the axis is nearly vertical, so the cross product does
        // not collapse.
        Vec3 reference = Math.abs(axis.f_82480_) < 0.98 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 tangent = axis.m_82537_(reference);
        if (tangent.m_82556_() < 1.0E-8) {
            tangent = axis.m_82537_(new Vec3(0.0, 0.0, 1.0));
        }
        tangent = tangent.m_82541_();
        Vec3 bitangent = axis.m_82537_(tangent).m_82541_();
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        return tangent.m_82490_(c).m_82549_(bitangent.m_82490_(s));
    }

    private Vec3 getPartWorldOrigin(WorkspacePartData part) {
        return workspaceLocalToWorld(workspaceBaseLocalCenter().m_82549_(part.getPosition()));
    }

    /**
     * In LOCAL space, the world axis is rotated by the primary part's rotation. Otherwise, or when
     * there is no primary part, the fixed world axis is used.
     */
    private Vec3 gizmoAxisDirection(WorkspacePartData primary, WorkspaceClientSelection.GizmoAxis axis) {
        Vec3 base = unitAxisVector(axis);
        if (transformSpace != WorkspaceClientSelection.TransformSpace.LOCAL || primary == null) {
            return base;
        }

        Vec3 rotated = rotateVectorByEuler(base, primary.getRotation());
        if (rotated.m_82556_() < 1.0E-8) {
            return base;
        }
        return rotated.m_82541_();
    }

    private static Vec3 rotateVectorByEuler(Vec3 vector, Vec3 rotationDegrees) {
        double[] matrix = eulerToMatrixZYX(rotationDegrees);
        return transformVector(matrix, vector);
    }

    private Vec3 resolveTransformAxisVector(Vec3 rotation, WorkspaceClientSelection.GizmoAxis axis) {
        Vec3 base = unitAxisVector(axis);
        if (transformSpace != WorkspaceClientSelection.TransformSpace.LOCAL) {
            return base;
        }

        Vec3 rotated = rotateVectorByEuler(base, rotation);
        return rotated.m_82556_() < 1.0E-8 ? base : rotated.m_82541_();
    }

    /**
     * In local space the delta is applied on the right, so it turns about the part's own axis. In
     * global space it is applied on the left, so it turns about the world axis. Angles below 1e-6
     * return the input unchanged and skip the matrix round trip.
     */
    private static Vec3 composeEulerRotation(Vec3 baseRotation, WorkspaceClientSelection.GizmoAxis axis, double degrees, boolean localSpace) {
        if (Math.abs(degrees) < 1.0E-6) {
            return baseRotation;
        }

        double[] baseMatrix = eulerToMatrixZYX(baseRotation);
        double[] deltaMatrix = axisRotationMatrix(axis, degrees);
        double[] composed = localSpace
                ? multiplyMatrix3(baseMatrix, deltaMatrix)
                : multiplyMatrix3(deltaMatrix, baseMatrix);
        return matrixToEulerZYX(composed);
    }

    /**
     * Row-major 3x3 matrix times column vector.
     */
    private static Vec3 transformVector(double[] matrix, Vec3 vector) {
        return new Vec3(
                matrix[0] * vector.f_82479_ + matrix[1] * vector.f_82480_ + matrix[2] * vector.f_82481_,
                matrix[3] * vector.f_82479_ + matrix[4] * vector.f_82480_ + matrix[5] * vector.f_82481_,
                matrix[6] * vector.f_82479_ + matrix[7] * vector.f_82480_ + matrix[8] * vector.f_82481_
        );
    }

    /**
     * Builds the row-major matrix Rz * Ry * Rx from angles in degrees. Applied to a column vector,
     * X rotation happens first, then Y, then Z.
     */
    private static double[] eulerToMatrixZYX(Vec3 rotationDegrees) {
        double xRad = Math.toRadians(rotationDegrees.f_82479_);
        double yRad = Math.toRadians(rotationDegrees.f_82480_);
        double zRad = Math.toRadians(rotationDegrees.f_82481_);

        double cx = Math.cos(xRad);
        double sx = Math.sin(xRad);
        double cy = Math.cos(yRad);
        double sy = Math.sin(yRad);
        double cz = Math.cos(zRad);
        double sz = Math.sin(zRad);

        return new double[]{
                cz * cy,
                cz * sy * sx - sz * cx,
                cz * sy * cx + sz * sx,
                sz * cy,
                sz * sy * sx + cz * cx,
                sz * sy * cx - cz * sx,
                -sy,
                cy * sx,
                cy * cx
        };
    }

    /**
     * Right-handed, row-major rotation about a single axis, with the angle in degrees.
     */
    private static double[] axisRotationMatrix(WorkspaceClientSelection.GizmoAxis axis, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return switch (axis) {
            case X -> new double[]{1.0, 0.0, 0.0, 0.0, cos, -sin, 0.0, sin, cos};
            case Y -> new double[]{cos, 0.0, sin, 0.0, 1.0, 0.0, -sin, 0.0, cos};
            case Z -> new double[]{cos, -sin, 0.0, sin, cos, 0.0, 0.0, 0.0, 1.0};
        };
    }

    /**
     * Row-major 3x3 product left * right. The order matters: swapping the operands changes between
     * local and global rotation.
     */
    private static double[] multiplyMatrix3(double[] left, double[] right) {
        return new double[]{
                left[0] * right[0] + left[1] * right[3] + left[2] * right[6],
                left[0] * right[1] + left[1] * right[4] + left[2] * right[7],
                left[0] * right[2] + left[1] * right[5] + left[2] * right[8],
                left[3] * right[0] + left[4] * right[3] + left[5] * right[6],
                left[3] * right[1] + left[4] * right[4] + left[5] * right[7],
                left[3] * right[2] + left[4] * right[5] + left[5] * right[8],
                left[6] * right[0] + left[7] * right[3] + left[8] * right[6],
                left[6] * right[1] + left[7] * right[4] + left[8] * right[7],
                left[6] * right[2] + left[7] * right[5] + left[8] * right[8]
        };
    }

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

    /**
     * Transform of one dragged part as captured in its drag snapshot.
     */
    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }

}
