package brivetro.qmodeling.block.entity;

/**
 * How a keyframe segment moves from its pose to the next one. Stored names differ from constant
 * names, and byName accepts either, so "ease_in" and "EASE_IN" both resolve.
 */
public enum WorkspaceAnimationEasing {
    LINEAR("linear"),
    EASE_IN("ease_in"),
    EASE_OUT("ease_out"),
    EASE_IN_OUT("ease_in_out");

    private final String serializedName;

    private WorkspaceAnimationEasing(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return this.serializedName;
    }

    /**
     * Maps the segment's progress in [0, 1] to eased progress. Every curve gives 0 at 0 and 1 at
     * 1, so poses meet their keyframes exactly. EASE_IN_OUT gives 0.5 at 0.5.
     */
    public float apply(float alpha) {
        return switch (this) {
            case LINEAR -> alpha;
            case EASE_IN -> alpha * alpha;
            case EASE_OUT -> 1.0F - (1.0F - alpha) * (1.0F - alpha);
            case EASE_IN_OUT -> alpha < 0.5F
                    ? 2.0F * alpha * alpha
                    : 1.0F - 2.0F * (1.0F - alpha) * (1.0F - alpha);
        };
    }

    /**
     * A null, blank or unknown name gives LINEAR.
     */
    public static WorkspaceAnimationEasing byName(String name) {
        if (name != null && !name.isBlank()) {
            for (WorkspaceAnimationEasing easing : values()) {
                if (!easing.serializedName.equalsIgnoreCase(name) && !easing.name().equalsIgnoreCase(name)) {
                    continue;
                }
                return easing;
            }
        }
        return LINEAR;
    }
}
