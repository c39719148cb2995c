/*
 * Converts a position local to a moving structure into world coordinates through an optional
 * external utility's static getWorldCoordinates(Level, BlockPos, Vector3d), which is found once by
 * reflection. Every failure path returns localPos unchanged.
 */
package brivetro.qmodeling.client.compat;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class VS2Compat {

    private static final String VS_UTIL_CLASS = "org.valkyrienskies.mod.common.VSGameUtilsKt";

    private static Method getWorldCoordinatesMethod;
    private static boolean lookedUp;

    private VS2Compat() {
    }

    public static Vec3 toWorld(Level level, BlockPos referencePos, Vec3 localPos) {
        if (level == null || referencePos == null || localPos == null) {
            return localPos;
        }

        Method method = getWorldCoordinatesMethod();
        if (method == null) {
            return localPos;
        }

        try {
            // The Vec3 is converted into a JOML Vector3d for the call and back again afterwards. A
            // result that is not a Vector3d is treated as no transform.
            Object transformed = method.invoke(null, level, referencePos, new Vector3d(localPos.x, localPos.y, localPos.z));
            if (!(transformed instanceof Vector3d vector)) {
                return localPos;
            }
            return new Vec3(vector.x, vector.y, vector.z);
        } catch (Throwable ignored) {
            return localPos;
        }
    }

    private static Method getWorldCoordinatesMethod() {
        if (lookedUp) {
            return getWorldCoordinatesMethod;
        }

        // The flag is set before the attempt, so a missing class is probed only once and later
        // calls return the cached null.
        lookedUp = true;
        try {
            Class<?> cls = Class.forName(VS_UTIL_CLASS);
            getWorldCoordinatesMethod = cls.getMethod(
                "getWorldCoordinates",
                Level.class,
                BlockPos.class,
                Vector3d.class
            );
        } catch (Throwable ignored) {
            getWorldCoordinatesMethod = null;
        }

        return getWorldCoordinatesMethod;
    }
}
