/*
 * Turns a flat list of workspace parts, where a part may name a bone part as its parent, into
 * world-space poses. resolvePoseMap indexes parts by id, groups children under their bone parents,
 * and walks each tree depth-first through resolveRecursive. At each step the parent's basis is
 * multiplied by the part's local matrix, and decompose splits the result into position, Euler
 * rotation in degrees and scale. A bone's bone children attach at its tip, one bone length along
 * its local y axis. resolveHierarchy applies the poses to rebuilt parts, and computeLocalPose runs
 * the product backwards to get a local pose from world poses.
 */
package brivetro.qmodeling.client.render;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import brivetro.qmodeling.block.entity.WorkspacePartData;

public final class WorkspaceBoneRig {
   /**
    * Threshold below which a decomposed axis length counts as zero, or cos y counts as gimbal
    * lock.
    */
   private static final double EPSILON = 1.0E-6;

   private WorkspaceBoneRig() {
   }

   /**
    * Returns one entry per source part, in source order; null or empty input gives an immutable
    * empty list. Each posed entry is rebuilt from the part's tag, and the setters are called on
    * that rebuilt part.
    */
   public static List<WorkspacePartData> resolveHierarchy(List<WorkspacePartData> source) {
      if (source == null || source.isEmpty()) {
         return List.of();
      } else {
         Map<UUID, WorkspaceBoneRig.ResolvedPose> poses = resolvePoseMap(source);
         List<WorkspacePartData> resolved = new ArrayList<>(source.size());

         for (WorkspacePartData part : source) {
            WorkspaceBoneRig.ResolvedPose pose = poses.get(part.getId());
            if (pose == null) {
               resolved.add(part);
            } else {
               WorkspacePartData copy = WorkspacePartData.fromTag(part.toTag());
               copy.setPosition(pose.position());
               copy.setRotation(pose.rotation());
               // A bone's matrix carries no scale, so it keeps its own, whose y is its length.
               copy.setScale(part.isBonePart() ? part.getScale() : pose.scale());
               resolved.add(copy);
            }
         }

         return resolved;
      }
   }

   /**
    * Returns a world pose for each non-null part, keyed by id. For a repeated id, lookups use the
    * last part with that id, while the stored pose is from whichever part is resolved first.
    */
   public static Map<UUID, WorkspaceBoneRig.ResolvedPose> resolvePoseMap(List<WorkspacePartData> source) {
      Map<UUID, WorkspacePartData> partsById = new LinkedHashMap<>();

      for (WorkspacePartData part : source) {
         if (part != null) {
            partsById.put(part.getId(), part);
         }
      }

      Map<UUID, List<WorkspacePartData>> children = new LinkedHashMap<>();

      for (WorkspacePartData part : source) {
         if (part != null) {
            children.put(part.getId(), new ArrayList<>());
         }
      }

      // A child is listed only under a bone parent other than itself, the same test
      // hasValidBoneParent applies, so a part with any other parent id is walked as a root.
      for (WorkspacePartData part : source) {
         if (part != null) {
            UUID parentId = part.getParentBoneId();
            WorkspacePartData parent = parentId == null ? null : partsById.get(parentId);
            if (parent != null && parent.isBonePart() && !parent.getId().equals(part.getId())) {
               children.computeIfAbsent(parent.getId(), ignored -> new ArrayList<>()).add(part);
            }
         }
      }

      Map<UUID, WorkspaceBoneRig.ResolvedPose> resolved = new LinkedHashMap<>();
      Set<UUID> resolving = new HashSet<>();
      // Basis for roots; it is only read, since every use copies it before multiplying.
      Matrix4f identity = new Matrix4f().identity();

      // Roots first, then anything left over (e.g. parts caught in a parent cycle).
      for (WorkspacePartData part : source) {
         if (part != null && !hasValidBoneParent(part, partsById)) {
            resolveRecursive(part, identity, children, partsById, resolved, resolving);
         }
      }

      for (WorkspacePartData part : source) {
         if (part != null && !resolved.containsKey(part.getId())) {
            resolveRecursive(part, identity, children, partsById, resolved, resolving);
         }
      }

      return resolved;
   }

   /**
    * Computes local = inverse(parentWorld) × childWorld and decomposes it, without any bone-tip
    * offset. With no parent the world pose already is the local one and comes back as is; a null
    * child gives null.
    */
   public static WorkspaceBoneRig.ResolvedPose computeLocalPose(
      WorkspaceBoneRig.ResolvedPose parentWorldPose, WorkspaceBoneRig.ResolvedPose childWorldPose
   ) {
      if (childWorldPose == null) {
         return null;
      } else if (parentWorldPose == null) {
         return childWorldPose;
      } else {
         Matrix4f localMatrix = new Matrix4f(parentWorldPose.matrix()).invert().mul(childWorldPose.matrix());
         return decompose(localMatrix);
      }
   }

   /**
    * Inverts the basis the child actually hangs from, so for a bone under a bone the parent's
    * world matrix is first moved to its tip. It returns the child's pose relative to that basis. A
    * missing parent pose or part returns the world pose unchanged.
    */
   public static WorkspaceBoneRig.ResolvedPose computeLocalPose(
      WorkspaceBoneRig.ResolvedPose parentWorldPose,
      WorkspacePartData parentPart,
      WorkspacePartData childPart,
      WorkspaceBoneRig.ResolvedPose childWorldPose
   ) {
      if (childWorldPose == null) {
         return null;
      } else if (parentWorldPose != null && parentPart != null) {
         Matrix4f parentBasis = createChildBasisMatrix(parentWorldPose, parentPart, childPart);
         Matrix4f localMatrix = new Matrix4f(parentBasis).invert().mul(childWorldPose.matrix());
         return decompose(localMatrix);
      } else {
         return childWorldPose;
      }
   }

   /**
    * False makes the part a root: the id must name a mapped bone part that is not the part itself.
    */
   private static boolean hasValidBoneParent(WorkspacePartData part, Map<UUID, WorkspacePartData> partsById) {
      UUID parentId = part.getParentBoneId();
      if (parentId == null) {
         return false;
      } else {
         WorkspacePartData parent = partsById.get(parentId);
         return parent != null && parent.isBonePart() && !parent.getId().equals(part.getId());
      }
   }

   /**
    * Stores the world pose of part, then of its subtree. resolving holds the ids on the current
    * recursion path, so meeting one again means the parent chain loops back.
    */
   private static void resolveRecursive(
      WorkspacePartData part,
      Matrix4f parentMatrix,
      Map<UUID, List<WorkspacePartData>> children,
      Map<UUID, WorkspacePartData> partsById,
      Map<UUID, WorkspaceBoneRig.ResolvedPose> resolved,
      Set<UUID> resolving
   ) {
      if (part != null && !resolved.containsKey(part.getId())) {
         // Example: bones A and B naming each other are both non-roots. The leftover loop starts
         // at A, which resolves B, which reaches A again. That inner visit stores A against the
         // identity basis, B is placed from it, and the outer visit then overwrites A relative to
         // B.
         if (!resolving.add(part.getId())) {
            // Cycle detected: resolve against the given matrix without following the parent again.
            resolved.put(part.getId(), decompose(new Matrix4f(parentMatrix).mul(createLocalMatrix(part))));
         } else {
            UUID parentId = part.getParentBoneId();
            WorkspacePartData parent = parentId == null ? null : partsById.get(parentId);
            Matrix4f basis = parentMatrix;
            if (parent != null && parent.isBonePart() && !parent.getId().equals(part.getId())) {
               WorkspaceBoneRig.ResolvedPose parentPose = resolved.get(parent.getId());
               // This happens for parts reached from the leftover loop; the parent is resolved
               // first, with this part's basis as its fallback.
               if (parentPose == null) {
                  resolveRecursive(parent, parentMatrix, children, partsById, resolved, resolving);
                  parentPose = resolved.get(parent.getId());
               }

               if (parentPose != null) {
                  basis = createChildBasisMatrix(parentPose, parent, part);
               }
            }

            Matrix4f worldMatrix = new Matrix4f(basis).mul(createLocalMatrix(part));
            WorkspaceBoneRig.ResolvedPose pose = decompose(worldMatrix);
            resolved.put(part.getId(), pose);

            // Each child finds this pose already stored and rebuilds the same basis itself. The
            // matrix passed here is used only if the child takes the cycle branch.
            for (WorkspacePartData child : children.getOrDefault(part.getId(), List.of())) {
               resolveRecursive(child, createChildBasisMatrix(pose, part, child), children, partsById, resolved, resolving);
            }

            resolving.remove(part.getId());
         }
      }
   }

   /**
    * Builds T·Rz·Ry·Rx·S from position, rotation in degrees and scale: a point is scaled, rotated
    * about x, then y, then z, then moved. Bones skip S because their y scale is a length, applied
    * through createChildBasisMatrix instead.
    */
   private static Matrix4f createLocalMatrix(WorkspacePartData part) {
      Matrix4f matrix = new Matrix4f().identity();
      matrix.translate((float)part.getPosition().x, (float)part.getPosition().y, (float)part.getPosition().z);
      matrix.rotateZ((float)Math.toRadians(part.getRotation().z));
      matrix.rotateY((float)Math.toRadians(part.getRotation().y));
      matrix.rotateX((float)Math.toRadians(part.getRotation().x));
      if (!part.isBonePart()) {
         matrix.scale((float)part.getScale().x, (float)part.getScale().y, (float)part.getScale().z);
      }

      return matrix;
   }

   /**
    * Returns a new matrix and leaves the pose's matrix unchanged. A non-bone child of a bone sits
    * at the bone's origin.
    */
   private static Matrix4f createChildBasisMatrix(
      WorkspaceBoneRig.ResolvedPose parentPose, WorkspacePartData parentPart, WorkspacePartData childPart
   ) {
      Matrix4f basis = new Matrix4f(parentPose.matrix());
      // Bone children attach at the tip of the parent bone.
      if (parentPart != null && parentPart.isBonePart() && childPart != null && childPart.isBonePart()) {
         basis.translate(0.0F, (float)boneLength(parentPart), 0.0F);
      }

      return basis;
   }

   /**
    * Example: scale.y = -2.5 gives 2.5, and 0.05 gives 1.0, as does a null part.
    */
   public static double boneLength(WorkspacePartData part) {
      if (part == null) {
         return 1.0;
      } else {
         double raw = Math.abs(part.getScale().y);
         return raw < 0.1 ? 1.0 : raw;
      }
   }

   /**
    * Translation is the last column; each axis scale is the length of one of the first three
    * columns, and rotation is those columns divided by their scales. A column shorter than EPSILON
    * gets scale 1.0, so there is no division by zero. Example: a pure scale (2, 3, 4) yields scale
    * (2, 3, 4) and rotation (0, 0, 0).
    */
   private static WorkspaceBoneRig.ResolvedPose decompose(Matrix4f source) {
      Vector3f translation = source.getTranslation(new Vector3f());
      // JOML's mCR() is column C, row R; the transposed copy lets mRC() below read row R, column C.
      Matrix4f matrix = new Matrix4f(source).transpose3x3();
      double sx = Math.sqrt(matrix.m00() * matrix.m00() + matrix.m10() * matrix.m10() + matrix.m20() * matrix.m20());
      double sy = Math.sqrt(matrix.m01() * matrix.m01() + matrix.m11() * matrix.m11() + matrix.m21() * matrix.m21());
      double sz = Math.sqrt(matrix.m02() * matrix.m02() + matrix.m12() * matrix.m12() + matrix.m22() * matrix.m22());
      Vec3 scale = new Vec3(sx < EPSILON ? 1.0 : sx, sy < EPSILON ? 1.0 : sy, sz < EPSILON ? 1.0 : sz);
      double r00 = matrix.m00() / scale.x;
      double r01 = matrix.m01() / scale.y;
      double r02 = matrix.m02() / scale.z;
      double r10 = matrix.m10() / scale.x;
      double r11 = matrix.m11() / scale.y;
      double r12 = matrix.m12() / scale.z;
      double r20 = matrix.m20() / scale.x;
      double r21 = matrix.m21() / scale.y;
      double r22 = matrix.m22() / scale.z;
      Vec3 rotation = matrixToEulerZYX(r00, r01, r02, r10, r11, r12, r20, r21, r22);
      // The pose holds its own copy of the source matrix.
      return new WorkspaceBoneRig.ResolvedPose(new Vec3(translation.x, translation.y, translation.z), rotation, scale, new Matrix4f(source));
   }

   /**
    * Reads angles from R = Rz·Ry·Rx, the order createLocalMatrix uses, where m20 = -sin y, m21 =
    * cos y sin x, m22 = cos y cos x, m10 = sin z cos y and m00 = cos z cos y. Returns degrees as
    * (x, y, z).
    */
   private static Vec3 matrixToEulerZYX(
      double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22
   ) {
      // Clamping keeps rounding just past ±1 from making asin return NaN; y stays within ±90
      // degrees.
      double sy = Mth.clamp(-m20, -1.0, 1.0);
      double yRad = Math.asin(sy);
      double cy = Math.cos(yRad);
      double xRad;
      double zRad;
      if (Math.abs(cy) > EPSILON) {
         xRad = Math.atan2(m21, m22);
         zRad = Math.atan2(m10, m00);
      } else {
         // At y = ±90 the x and z turns share an axis, so z is set to 0 and x takes the combined
         // angle. At y = 90, m01 = sin x and m11 = cos x; at y = -90, m01 = -sin x.
         xRad = m20 < 0.0 ? Math.atan2(m01, m11) : Math.atan2(-m01, m11);
         zRad = 0.0;
      }

      return new Vec3(wrapDegrees(Math.toDegrees(xRad)), wrapDegrees(Math.toDegrees(yRad)), wrapDegrees(Math.toDegrees(zRad)));
   }

   /**
    * Maps any angle into [-180, 180); Java's % keeps the dividend's sign, so the shifts handle
    * both ends. Example: 190 gives -170, -190 gives 170, 540 gives 180 and then -180.
    */
   private static double wrapDegrees(double value) {
      double wrapped = value % 360.0;
      if (wrapped >= 180.0) {
         wrapped -= 360.0;
      }

      if (wrapped < -180.0) {
         wrapped += 360.0;
      }

      return wrapped;
   }

   /**
    * Rotation is in degrees as (x, y, z); matrix is the full world transform that child bases and
    * computeLocalPose read.
    */
   public record ResolvedPose(Vec3 position, Vec3 rotation, Vec3 scale, Matrix4f matrix) {
   }
}
