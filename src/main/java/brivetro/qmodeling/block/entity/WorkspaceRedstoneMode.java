/*
 * Redstone behaviour choices for a workspace, each holding the name it is serialized under and a
 * translation key for screen text. cycle steps through declaration order with wrap-around, and
 * fromName maps stored names back leniently.
 */
package brivetro.qmodeling.block.entity;

import net.minecraft.util.StringRepresentable;

public enum WorkspaceRedstoneMode implements StringRepresentable {
    OFF("off", "screen.qmodeling.workspace_redstone_mode.off"),
    /**
     * The serialized name "redstone" differs from the constant name, so fromName accepts both.
     */
    BINARY("redstone", "screen.qmodeling.workspace_redstone_mode.binary"),
    LEVELS("levels", "screen.qmodeling.workspace_redstone_mode.levels");

    private final String serializedName;
    private final String translationKey;

    WorkspaceRedstoneMode(String serializedName, String translationKey) {
        this.serializedName = serializedName;
        this.translationKey = translationKey;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Any non-negative direction, including 0, moves one step forward and any negative one moves
     * one back; the size is ignored. OFF with -1 gives LEVELS.
     */
    public WorkspaceRedstoneMode cycle(int direction) {
        WorkspaceRedstoneMode[] values = values();
        int current = ordinal();
        int next = Math.floorMod(current + (direction >= 0 ? 1 : -1), values.length);
        return values[next];
    }

    /**
     * Compares against serialized and constant names ignoring case; null or an unknown name gives
     * OFF.
     */
    public static WorkspaceRedstoneMode fromName(String name) {
        if (name == null) {
            return OFF;
        }

        for (WorkspaceRedstoneMode mode : values()) {
            if (mode.serializedName.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }

        return OFF;
    }
}
