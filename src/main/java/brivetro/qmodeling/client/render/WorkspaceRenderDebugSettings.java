/*
 * Holds process-wide switches for how workspace rendering handles copycat blocks. Rendering code
 * reads them and the debug screen flips them. Nothing is persisted, so every launch starts from
 * the defaults.
 */
package brivetro.qmodeling.client.render;

/**
 * Live-test toggles for workspace rendering.
 *
 * These settings are process-local so changes take effect immediately.
 */
public final class WorkspaceRenderDebugSettings {
    public enum CopycatRenderMode {
        HYBRID,
        YUUSHA_STYLE
    }

    /**
     * Volatile fields make a value written on one thread visible to reads on any other thread
     * without locking. Each flag is independent, so no combined update is needed.
     */
    private static volatile CopycatRenderMode copycatRenderMode = CopycatRenderMode.HYBRID;
    private static volatile boolean useCopycatsApiBridge = true;
    private static volatile boolean useGatherModelData = true;
    private static volatile boolean useSinglePosQueryLevel = true;

    private WorkspaceRenderDebugSettings() {
    }

    public static CopycatRenderMode getCopycatRenderMode() {
        return copycatRenderMode;
    }

    public static void setCopycatRenderMode(CopycatRenderMode mode) {
        // A null mode falls back to HYBRID, so the getter never returns null.
        copycatRenderMode = mode == null ? CopycatRenderMode.HYBRID : mode;
    }

    public static boolean isUseCopycatsApiBridge() {
        return useCopycatsApiBridge;
    }

    public static void setUseCopycatsApiBridge(boolean value) {
        useCopycatsApiBridge = value;
    }

    public static boolean isUseGatherModelData() {
        return useGatherModelData;
    }

    public static void setUseGatherModelData(boolean value) {
        useGatherModelData = value;
    }

    public static boolean isUseSinglePosQueryLevel() {
        return useSinglePosQueryLevel;
    }

    public static void setUseSinglePosQueryLevel(boolean value) {
        useSinglePosQueryLevel = value;
    }

    public static void resetDefaults() {
        // These values must match the field initializers above, so a reset restores exactly the
        // launch state.
        copycatRenderMode = CopycatRenderMode.HYBRID;
        useCopycatsApiBridge = true;
        useGatherModelData = true;
        useSinglePosQueryLevel = true;
    }
}
