/*
 * Computes the pose-stack transforms, and matching point transforms, that place workspace parts
 * and the block hosting them. A part is moved to its position, rotated Z·Y·X in degrees, scaled,
 * then shifted so a unit block model is centered on that pivot. Root transforms apply only when
 * the block state carries trapdoor or door properties, and they swing the frame about the hinge.
 * Each PoseStack helper has a Vec3 twin with the same pivots and angles, so rendering and point
 * queries agree only while both are changed together.
 */
package brivetro.qmodeling.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspacePartData;

public final class WorkspacePartTransforms {
    /**
     * Tolerance below which a value counts as zero, whether a door hinge angle in radians or a
     * divisor.
     */
    private static final double EPSILON = 1.0E-9D;
    /**
     * Offset from the block center to a door panel's center: 6.5/16 = 0.40625 blocks, which is
     * 8/16 minus 1.5/16.
     */
    private static final double DOOR_CENTER_OFFSET = 6.5D / 16.0D;

    private WorkspacePartTransforms() {
    }

    /**
     * The Yuushya-style branch delegates to the local-style transform, so both flag values yield
     * identical matrices.
     */
    public static void applyPartTransform(PoseStack poseStack, WorkspacePartData part, boolean yuushyaScaleMode) {
        if (yuushyaScaleMode) {
            applyYuushyaStyleTransform(poseStack, part);
            return;
        }

        applyLocalStyleTransform(poseStack, part);
    }

    /**
     * Angles are in degrees. Each mulPose right-multiplies, so a vertex is rotated about X first,
     * then Y, then Z; rotateLocalVector in the emitter builds its quaternion in the same order.
     */
    public static void applyEulerRotation(PoseStack poseStack, Vec3 rotation) {
        // Rotation order: Z * Y * X.
        poseStack.mulPose(Axis.ZP.rotationDegrees((float) rotation.z));
        poseStack.mulPose(Axis.YP.rotationDegrees((float) rotation.y));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) rotation.x));
    }

    /**
     * Trapdoor detection is checked first, so a state carrying both property sets is treated as a
     * trapdoor. States with neither set leave the pose stack untouched.
     */
    public static void applyWorkspaceRootTransform(PoseStack poseStack, BlockState state) {
        if (isTrapdoorRoot(state)) {
            applyTrapdoorRootTransform(poseStack, state);
        } else if (isDoorRoot(state)) {
            applyDoorRootTransform(poseStack, state);
        }
    }

    /**
     * Point counterpart of applyWorkspaceRootTransform, returning the input unchanged for other
     * states; each branch must stay in step with its pose-stack version.
     */
    public static Vec3 transformWorkspaceLocalPoint(Vec3 localPoint, BlockState state) {
        if (isTrapdoorRoot(state)) {
            return transformTrapdoorLocalPoint(localPoint, state);
        }
        return isDoorRoot(state) ? transformDoorLocalPoint(localPoint, state) : localPoint;
    }

    public static boolean isWorkspaceRootOpen(BlockState state) {
        return isTrapdoorRoot(state) ? state.getValue(TrapDoorBlock.OPEN) : isDoorRoot(state) && state.getValue(DoorBlock.OPEN);
    }

    /**
     * Roots are detected by the presence of properties rather than by block class, so any block
     * exposing all three properties qualifies.
     */
    private static boolean isTrapdoorRoot(BlockState state) {
        return state.hasProperty(TrapDoorBlock.HALF)
                && state.hasProperty(TrapDoorBlock.FACING)
                && state.hasProperty(TrapDoorBlock.OPEN);
    }

    private static boolean isDoorRoot(BlockState state) {
        return state.hasProperty(DoorBlock.HINGE)
                && state.hasProperty(DoorBlock.FACING)
                && state.hasProperty(DoorBlock.OPEN);
    }

    /**
     * Closed trapdoors get no transform. Pivots are in block-centered coordinates: hingeY -0.5 is
     * the bottom face for a BOTTOM half and 0.5 the top face for TOP, and halfSign flips the swing
     * for top halves. For example, NORTH with BOTTOM rotates +90° about X through y = -0.5, z =
     * 0.5.
     */
    private static void applyTrapdoorRootTransform(PoseStack poseStack, BlockState state) {
        if (!state.getValue(TrapDoorBlock.OPEN)) {
            return;
        }

        Direction facing = state.hasProperty(TrapDoorBlock.FACING) ? state.getValue(TrapDoorBlock.FACING) : Direction.NORTH;
        Half half = state.hasProperty(TrapDoorBlock.HALF) ? state.getValue(TrapDoorBlock.HALF) : Half.BOTTOM;
        float halfSign = half == Half.TOP ? -1.0F : 1.0F;
        double hingeY = half == Half.TOP ? 0.5D : -0.5D;

        switch (facing) {
            case NORTH -> rotateAroundX(poseStack, 90.0F * halfSign, hingeY, 0.5D);
            case SOUTH -> rotateAroundX(poseStack, -90.0F * halfSign, hingeY, -0.5D);
            case EAST -> rotateAroundZ(poseStack, 90.0F * halfSign, -0.5D, hingeY);
            case WEST -> rotateAroundZ(poseStack, -90.0F * halfSign, 0.5D, hingeY);
            default -> {
            }
        }
    }

    /**
     * Worked example for an open NORTH BOTTOM trapdoor: the point (0, -0.5, 0) has offsets y 0 and
     * z -0.5, and with cos 0 and sin 1 it maps to (0, 0, 0.5). Non-horizontal facings return the
     * point unchanged.
     */
    private static Vec3 transformTrapdoorLocalPoint(Vec3 localPoint, BlockState state) {
        if (!state.getValue(TrapDoorBlock.OPEN)) {
            return localPoint;
        }

        Direction facing = state.hasProperty(TrapDoorBlock.FACING) ? state.getValue(TrapDoorBlock.FACING) : Direction.NORTH;
        Half half = state.hasProperty(TrapDoorBlock.HALF) ? state.getValue(TrapDoorBlock.HALF) : Half.BOTTOM;
        float halfSign = half == Half.TOP ? -1.0F : 1.0F;
        double hingeY = half == Half.TOP ? 0.5D : -0.5D;

        return switch (facing) {
            case NORTH -> rotateAroundX(localPoint, Math.toRadians(90.0D * halfSign), hingeY, 0.5D);
            case SOUTH -> rotateAroundX(localPoint, Math.toRadians(-90.0D * halfSign), hingeY, -0.5D);
            case EAST -> rotateAroundZ(localPoint, Math.toRadians(90.0D * halfSign), -0.5D, hingeY);
            case WEST -> rotateAroundZ(localPoint, Math.toRadians(-90.0D * halfSign), 0.5D, hingeY);
            default -> localPoint;
        };
    }

    /**
     * When open, the yaw is the facing's closed yaw plus 90° for a LEFT hinge or -90° for a RIGHT
     * hinge. Translating before rotating makes the rotation act about the panel center. NORTH,
     * LEFT, open gives 360° and offset (-0.40625, 0, 0). Rotation is skipped when the yaw is near
     * zero, as for a closed EAST door or an open SOUTH door with a RIGHT hinge.
     */
    private static void applyDoorRootTransform(PoseStack poseStack, BlockState state) {
        Direction facing = state.hasProperty(DoorBlock.FACING) ? state.getValue(DoorBlock.FACING) : Direction.NORTH;
        DoorHingeSide hingeSide = state.hasProperty(DoorBlock.HINGE) ? state.getValue(DoorBlock.HINGE) : DoorHingeSide.LEFT;
        boolean open = state.getValue(DoorBlock.OPEN);
        float rotationDegrees = doorClosedYawDegrees(facing) + (open ? (hingeSide == DoorHingeSide.LEFT ? 90.0F : -90.0F) : 0.0F);
        Vec3 centerOffset = doorPanelCenterOffset(facing, hingeSide, open);
        poseStack.translate(centerOffset.x, centerOffset.y, centerOffset.z);
        if (Math.abs(rotationDegrees) > 1.0E-4F) {
            rotateAroundY(poseStack, rotationDegrees, 0.0D, 0.0D);
        }
    }

    /**
     * Rotates about the local origin first and then adds the panel offset, matching the
     * translate-then-rotate order of applyDoorRootTransform.
     */
    private static Vec3 transformDoorLocalPoint(Vec3 localPoint, BlockState state) {
        Direction facing = state.hasProperty(DoorBlock.FACING) ? state.getValue(DoorBlock.FACING) : Direction.NORTH;
        DoorHingeSide hingeSide = state.hasProperty(DoorBlock.HINGE) ? state.getValue(DoorBlock.HINGE) : DoorHingeSide.LEFT;
        boolean open = state.getValue(DoorBlock.OPEN);
        double hingeAngle = Math.toRadians(doorClosedYawDegrees(facing) + (open ? (hingeSide == DoorHingeSide.LEFT ? 90.0D : -90.0D) : 0.0D));

        Vec3 rotatedPoint = Math.abs(hingeAngle) > EPSILON
                ? rotateAroundY(localPoint, hingeAngle, 0.0D, 0.0D)
                : localPoint;

        return rotatedPoint.add(doorPanelCenterOffset(facing, hingeSide, open));
    }

    /**
     * Closed panels shift toward the side opposite the facing. Open panels shift sideways:
     * counter-clockwise of the facing for a LEFT hinge, clockwise for RIGHT. Only X and Z change,
     * each by ±0.40625 or 0.
     */
    private static Vec3 doorPanelCenterOffset(Direction facing, DoorHingeSide hingeSide, boolean open) {
        Direction panelOffsetDirection = !open
                ? facing.getOpposite()
                : hingeSide == DoorHingeSide.LEFT
                ? facing.getCounterClockWise()
                : facing.getClockWise();

        return new Vec3(
                panelOffsetDirection.getStepX() * DOOR_CENTER_OFFSET,
                0.0D,
                panelOffsetDirection.getStepZ() * DOOR_CENTER_OFFSET
        );
    }

    /**
     * EAST and any non-horizontal direction map to 0°, and the other facings step by 90°.
     */
    private static float doorClosedYawDegrees(Direction facing) {
        return switch (facing) {
            case SOUTH -> 90.0F;
            case WEST -> 180.0F;
            case NORTH -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * The order matters. The final -0.5 shift centers a 0..1 block model on the origin, so
     * rotation and scale act about the part's center, and position names where that center lands.
     */
    private static void applyLocalStyleTransform(PoseStack poseStack, WorkspacePartData part) {
        Vec3 position = part.getPosition();
        poseStack.translate(position.x, position.y, position.z);
        applyEulerRotation(poseStack, part.getRotation());
        poseStack.scale((float) part.getScale().x, (float) part.getScale().y, (float) part.getScale().z);
        poseStack.translate(-0.5D, -0.5D, -0.5D);
    }

    private static void applyYuushyaStyleTransform(PoseStack poseStack, WorkspacePartData part) {
        applyLocalStyleTransform(poseStack, part);
    }

    private static double safeDivide(double value, double scaleAxis) {
        if (!Double.isFinite(value) || !Double.isFinite(scaleAxis) || Math.abs(scaleAxis) < EPSILON) {
            return 0.0D;
        }

        return value / scaleAxis;
    }

    /**
     * Translating to the pivot, rotating, then translating back rotates about a line through the
     * pivot. The Vec3 overloads below do the same with explicit sine and cosine.
     */
    private static void rotateAroundX(PoseStack poseStack, float degrees, double pivotY, double pivotZ) {
        poseStack.translate(0.0D, pivotY, pivotZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(degrees));
        poseStack.translate(0.0D, -pivotY, -pivotZ);
    }

    private static void rotateAroundZ(PoseStack poseStack, float degrees, double pivotX, double pivotY) {
        poseStack.translate(pivotX, pivotY, 0.0D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(degrees));
        poseStack.translate(-pivotX, -pivotY, 0.0D);
    }

    private static void rotateAroundY(PoseStack poseStack, float degrees, double pivotX, double pivotZ) {
        poseStack.translate(pivotX, 0.0D, pivotZ);
        poseStack.mulPose(Axis.YP.rotationDegrees(degrees));
        poseStack.translate(-pivotX, 0.0D, -pivotZ);
    }

    private static Vec3 rotateAroundX(Vec3 point, double radians, double pivotY, double pivotZ) {
        double offsetY = point.y - pivotY;
        double offsetZ = point.z - pivotZ;
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(
                point.x,
                offsetY * cosine - offsetZ * sine + pivotY,
                offsetY * sine + offsetZ * cosine + pivotZ
        );
    }

    private static Vec3 rotateAroundZ(Vec3 point, double radians, double pivotX, double pivotY) {
        double offsetX = point.x - pivotX;
        double offsetY = point.y - pivotY;
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(
                offsetX * cosine - offsetY * sine + pivotX,
                offsetX * sine + offsetY * cosine + pivotY,
                point.z
        );
    }

    /**
     * The sign pattern differs from the X and Z helpers because a positive rotation about Y sends
     * +Z toward +X, as Axis.YP does; at +90°, (0, 0, 1) becomes (1, 0, 0).
     */
    private static Vec3 rotateAroundY(Vec3 point, double radians, double pivotX, double pivotZ) {
        double offsetX = point.x - pivotX;
        double offsetZ = point.z - pivotZ;
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(
                offsetX * cosine + offsetZ * sine + pivotX,
                point.y,
                -offsetX * sine + offsetZ * cosine + pivotZ
        );
    }
}
