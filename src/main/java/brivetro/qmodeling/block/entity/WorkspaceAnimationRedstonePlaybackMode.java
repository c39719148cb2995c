/*
 * Lists how a redstone signal drives playback, each with a lowercase stored name. cycle moves
 * between the modes with wraparound, and fromName reads a stored name back, defaulting to
 * HOLD_SIGNAL.
 */
package brivetro.qmodeling.block.entity;

public enum WorkspaceAnimationRedstonePlaybackMode {
    HOLD_SIGNAL("hold_signal"),
    TRIGGER_ONCE("trigger_once");

    private final String serializedName;

    WorkspaceAnimationRedstonePlaybackMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return this.serializedName;
    }

    /**
     * Java's remainder can be negative: stepping back from HOLD_SIGNAL gives -1 % 2 = -1, which
     * the correction turns into 1, TRIGGER_ONCE.
     */
    public WorkspaceAnimationRedstonePlaybackMode cycle(int direction) {
        WorkspaceAnimationRedstonePlaybackMode[] values = values();
        int step = direction >= 0 ? 1 : -1;
        int next = (this.ordinal() + step) % values.length;
        if (next < 0) {
            next += values.length;
        }
        return values[next];
    }

    /**
     * Matching ignores case but not surrounding spaces, so " trigger_once" falls back to
     * HOLD_SIGNAL, as do null and unknown names.
     */
    public static WorkspaceAnimationRedstonePlaybackMode fromName(String raw) {
        if (raw != null) {
            for (WorkspaceAnimationRedstonePlaybackMode value : values()) {
                if (value.serializedName.equalsIgnoreCase(raw)) {
                    return value;
                }
            }
        }
        return HOLD_SIGNAL;
    }
}
