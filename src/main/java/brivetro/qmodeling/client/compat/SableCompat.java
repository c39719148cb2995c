/*
 * Maps a position local to a moving sub-level into world coordinates through an optional external
 * library that is reached only by reflection. toWorldOrNull asks the library's static HELPER for
 * the sub-level containing referencePos, takes its render pose (or its logical pose as a
 * fallback), and calls transformPosition on that pose. Reflective lookups are cached in static
 * fields. The helper lookup runs once, while the per-class method caches are rebuilt whenever a
 * different runtime class shows up. A missing class or method, or any thrown error, yields null.
 */
package brivetro.qmodeling.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableCompat {

    private static final String SABLE_CLASS = "dev.ryanhcode.sable.Sable";
    private static Field helperField;
    private static Method getContainingVec3iMethod;
    private static boolean lookedUp;
    /**
     * Each owner-class and method pair caches the lookup for the last class seen. A null result is
     * cached too, so a class without the method is not searched again until another class appears.
     */
    private static Class<?> renderPoseOwnerClass;
    private static Method renderPoseMethod;
    private static Class<?> logicalPoseOwnerClass;
    private static Method logicalPoseMethod;
    private static Class<?> transformPoseClass;
    private static Method transformPositionMethod;

    private SableCompat() {
    }

    /**
     * Returns localPos unchanged when no transform applies, so the result cannot tell a failed
     * mapping from an identity one.
     */
    public static Vec3 toWorld(Level level, BlockPos referencePos, Vec3 localPos) {
        Vec3 transformed = toWorldOrNull(level, referencePos, localPos);
        return transformed == null ? localPos : transformed;
    }

    public static Vec3 toWorldOrNull(Level level, BlockPos referencePos, Vec3 localPos) {
        if (level == null || referencePos == null || localPos == null) {
            return null;
        }

        Method getContaining = getContainingVec3iMethod();
        Field helper = getHelperField();
        if (helper == null || getContaining == null) {
            return null;
        }

        try {
            Object helperInstance = helper.get(null);
            if (helperInstance == null) {
                return null;
            }
            // BlockPos extends Vec3i, which matches the getContaining(Level, Vec3i) signature
            // found in ensureLookup.
            Object subLevel = getContaining.invoke(helperInstance, level, referencePos);
            if (subLevel == null) {
                return null;
            }

            Object pose = resolveRenderPose(subLevel);
            if (pose == null) {
                return null;
            }

            return transformPosition(pose, localPos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field getHelperField() {
        ensureLookup();
        return helperField;
    }

    private static Method getContainingVec3iMethod() {
        ensureLookup();
        return getContainingVec3iMethod;
    }

    private static void ensureLookup() {
        if (lookedUp) {
            return;
        }
        // The flag is set before the attempt, so a missing library or field is probed only once
        // and its null result is kept.
        lookedUp = true;

        try {
            Class<?> sableClass = Class.forName(SABLE_CLASS);
            // getField finds only public fields. HELPER is later read as a static field through
            // get(null).
            helperField = sableClass.getField("HELPER");

            Class<?> helperClass = helperField.getType();
            getContainingVec3iMethod = helperClass.getMethod("getContaining", Level.class, Vec3i.class);
        } catch (Throwable ignored) {
            helperField = null;
            getContainingVec3iMethod = null;
        }
    }

    private static Object resolveRenderPose(Object subLevel) {
        // Prefers the render pose and falls back to the logical pose when the render pose method
        // is missing, returns null or throws.
        Object pose = invokeNoArgPoseMethod(subLevel, true);
        return pose != null ? pose : invokeNoArgPoseMethod(subLevel, false);
    }

    private static Object invokeNoArgPoseMethod(Object owner, boolean renderPose) {
        if (owner == null) {
            return null;
        }

        try {
            Class<?> ownerClass = owner.getClass();
            Method method;
            if (renderPose) {
                if (renderPoseOwnerClass != ownerClass) {
                    renderPoseOwnerClass = ownerClass;
                    renderPoseMethod = findNoArgMethod(ownerClass, "renderPose");
                }
                method = renderPoseMethod;
            } else {
                if (logicalPoseOwnerClass != ownerClass) {
                    logicalPoseOwnerClass = ownerClass;
                    logicalPoseMethod = findNoArgMethod(ownerClass, "logicalPose");
                }
                method = logicalPoseMethod;
            }

            return method == null ? null : method.invoke(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method findNoArgMethod(Class<?> ownerClass, String name) {
        try {
            return ownerClass.getMethod(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Vec3 transformPosition(Object pose, Vec3 localPos) {
        Method method = getTransformPositionMethod(pose);
        if (method == null) {
            return null;
        }

        try {
            Object result;
            Class<?>[] parameterTypes = method.getParameterTypes();
            // A one-parameter method gets either the Vec3 itself or a JOML copy of it, whichever
            // its parameter accepts. The two-parameter form gets the source vector plus a fresh
            // Vector3d to hold the result.
            if (parameterTypes.length == 1) {
                Object argument = parameterTypes[0].isAssignableFrom(Vec3.class)
                    ? localPos
                    : new Vector3d(localPos.x, localPos.y, localPos.z);
                result = method.invoke(pose, argument);
            } else {
                result = method.invoke(pose, new Vector3d(localPos.x, localPos.y, localPos.z), new Vector3d());
            }
            return asVec3(result);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method getTransformPositionMethod(Object pose) {
        Class<?> poseClass = pose.getClass();
        if (transformPoseClass != poseClass) {
            transformPoseClass = poseClass;
            transformPositionMethod = findTransformPositionMethod(poseClass);
        }
        return transformPositionMethod;
    }

    /**
     * A one-parameter method that accepts Vec3 is returned immediately. Otherwise the two-Vector3d
     * form beats the one-Vector3d form, and the later is used only if no two-parameter form is
     * found.
     */
    private static Method findTransformPositionMethod(Class<?> poseClass) {
        Method vectorMethod = null;
        for (Method method : poseClass.getMethods()) {
            if (!"transformPosition".equals(method.getName())) {
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 1 && parameters[0].isAssignableFrom(Vec3.class)) {
                return method;
            }

            if (parameters.length == 2
                && parameters[0].isAssignableFrom(Vector3d.class)
                && parameters[1].isAssignableFrom(Vector3d.class)) {
                vectorMethod = method;
            } else if (vectorMethod == null && parameters.length == 1 && parameters[0].isAssignableFrom(Vector3d.class)) {
                vectorMethod = method;
            }
        }

        return vectorMethod;
    }

    /**
     * Vector3dc covers both Vector3d and its read-only views. Any other result, including null,
     * maps to null.
     */
    private static Vec3 asVec3(Object value) {
        if (value instanceof Vec3 vec3) {
            return vec3;
        }

        if (value instanceof Vector3dc vector) {
            return new Vec3(vector.x(), vector.y(), vector.z());
        }

        return null;
    }
}
