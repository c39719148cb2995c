/*
 * Lists the collision shapes a workspace block can use. Each constant's stored name is its
 * lowercase constant name, which is also used to build a screen translation key; cycle moves
 * through the shapes in declaration order with wraparound, and fromName reads a name back,
 * defaulting to NONE.
 */
package brivetro.qmodeling.block.entity;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum WorkspaceCollisionMode implements StringRepresentable {
    NONE,
    BLOCK,
    SLAB,
    STAIR,
    LAYER,
    SLOPE_LAYER,
    COPYCAT_STEP;

    /**
     * Lowercases with Locale.ROOT so the stored name does not depend on the system language;
     * SLOPE_LAYER becomes slope_layer.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return serializedName();
    }

    public String translationKey() {
        return "screen.qmodeling.workspace_collision_value." + getSerializedName();
    }

    /**
     * A negative remainder is corrected, so NONE stepped back gives -1 + 7 = 6, COPYCAT_STEP.
     */
    public WorkspaceCollisionMode cycle(int direction) {
        WorkspaceCollisionMode[] values = values();
        int dir = direction >= 0 ? 1 : -1;
        int index = (ordinal() + dir) % values.length;
        if (index < 0) {
            index += values.length;
        }
        return values[index];
    }

    /**
     * Null, blank or unmatched names give NONE.
     */
    public static WorkspaceCollisionMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return NONE;
        }

        for (WorkspaceCollisionMode value : values()) {
            if (value.getSerializedName().equalsIgnoreCase(name) || value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }

        return NONE;
    }
}
