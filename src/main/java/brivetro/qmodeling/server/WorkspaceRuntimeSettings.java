/*
 * Keeps server-wide upper limits for cbc armor, toughness, hardness and blast resistance, plus the
 * survival seat flag, in volatile statics. Setters pass each new limit through sanitizeMax. The
 * clamp methods bound an incoming value to the range from zero to whichever limit was stored last,
 * so changing a limit changes every later clamp. Non-finite input to either a setter or a clamp
 * method falls back to the matching DEFAULT constant.
 */
package brivetro.qmodeling.server;

import net.minecraft.util.Mth;

public final class WorkspaceRuntimeSettings {
    public static final double DEFAULT_CBC_ARMOR = 50.0D;
    public static final double DEFAULT_CBC_TOUGHNESS = 2.0D;
    public static final double DEFAULT_CBC_HARDNESS = 5.0D;
    public static final double DEFAULT_BLOCK_BLAST_RESISTANCE = 10.0D;

    private static volatile double maxCbcArmor = DEFAULT_CBC_ARMOR;
    private static volatile double maxCbcToughness = DEFAULT_CBC_TOUGHNESS;
    private static volatile double maxCbcHardness = DEFAULT_CBC_HARDNESS;
    private static volatile double maxBlastResistance = DEFAULT_BLOCK_BLAST_RESISTANCE;
    /**
     * Starts false, so survival players can move a seat only when they have permission level 2,
     * until this is switched on.
     */
    private static volatile boolean seatPositionAllowedInSurvival = false;

    private WorkspaceRuntimeSettings() {}

    public static double getMaxCbcArmor() {
        return maxCbcArmor;
    }

    public static void setMaxCbcArmor(double value) {
        maxCbcArmor = sanitizeMax(value, DEFAULT_CBC_ARMOR);
    }

    public static double getMaxCbcToughness() {
        return maxCbcToughness;
    }

    public static void setMaxCbcToughness(double value) {
        maxCbcToughness = sanitizeMax(value, DEFAULT_CBC_TOUGHNESS);
    }

    public static double getMaxCbcHardness() {
        return maxCbcHardness;
    }

    public static void setMaxCbcHardness(double value) {
        maxCbcHardness = sanitizeMax(value, DEFAULT_CBC_HARDNESS);
    }

    public static double getMaxBlastResistance() {
        return maxBlastResistance;
    }

    public static void setMaxBlastResistance(double value) {
        maxBlastResistance = sanitizeMax(value, DEFAULT_BLOCK_BLAST_RESISTANCE);
    }

    public static boolean isSeatPositionAllowedInSurvival() {
        return seatPositionAllowedInSurvival;
    }

    public static void setSeatPositionAllowedInSurvival(boolean allowed) {
        seatPositionAllowedInSurvival = allowed;
    }

    /**
     * A non-finite value returns the default, not the limit, so the result can exceed the limit:
     * with max armor set to 20, clampCbcArmor(80) gives 20.0 but clampCbcArmor(NaN) gives 50.0.
     */
    public static double clampCbcArmor(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_ARMOR;
        }
        return Mth.clamp(value, 0.0D, maxCbcArmor);
    }

    public static double clampCbcToughness(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_TOUGHNESS;
        }
        return Mth.clamp(value, 0.0D, maxCbcToughness);
    }

    public static double clampCbcHardness(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_HARDNESS;
        }
        return Mth.clamp(value, 0.0D, maxCbcHardness);
    }

    public static double clampBlastResistance(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_BLOCK_BLAST_RESISTANCE;
        }
        return Mth.clamp(value, 0.0D, maxBlastResistance);
    }

    /**
     * A NaN or infinite limit reverts to the fallback and a negative one becomes 0, which shrinks
     * the clamp range to one point: setMaxCbcHardness(-3) stores 0, after which every finite
     * hardness clamps to 0.0.
     */
    private static double sanitizeMax(double value, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(0.0D, value);
    }
}
