/*
 * Lists what interacting with the hatch does, either switching models or running an animation.
 * Each mode has a lowercase stored name and a screen translation key built from it; cycle toggles
 * between the modes, and fromName reads a name back, defaulting to MODEL_SWITCH.
 */
package brivetro.qmodeling.block.entity;

public enum WorkspaceHatchInteractionMode {
    MODEL_SWITCH("model_switch"),
    ANIMATION("animation");

    private final String serializedName;

    private WorkspaceHatchInteractionMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return this.serializedName;
    }

    public String translationKey() {
        return "screen.qmodeling.workspace_hatch_interaction_mode." + this.serializedName;
    }

    /**
     * With two modes, both directions land on the other mode; floorMod keeps a step back from
     * index 0 at index 1.
     */
    public WorkspaceHatchInteractionMode cycle(int direction) {
        WorkspaceHatchInteractionMode[] values = values();
        int length = values.length;
        int index = this.ordinal();
        int next = Math.floorMod(index + (direction >= 0 ? 1 : -1), length);
        return values[next];
    }

    /**
     * Accepts either the stored name or the constant name, ignoring case; null, blank or unknown
     * input gives MODEL_SWITCH.
     */
    public static WorkspaceHatchInteractionMode fromName(String name) {
        if (name != null && !name.isBlank()) {
            for (WorkspaceHatchInteractionMode mode : values()) {
                if (!mode.serializedName.equalsIgnoreCase(name) && !mode.name().equalsIgnoreCase(name)) {
                    continue;
                }
                return mode;
            }
        }
        return MODEL_SWITCH;
    }
}
