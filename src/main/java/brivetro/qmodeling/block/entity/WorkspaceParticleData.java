/*
 * Reads, writes and normalizes particle-emitter settings kept as a nested compound under one key
 * of block-entity NBT. Both getParticleEmitterTag and withParticleEmitterTag pass the emitter
 * through sanitize, which starts from a full default tag and overwrites each field with a trimmed,
 * clamped or whitelisted value from the input, so callers always get every field. The text, range
 * and colour helpers are public and are also used by sanitize. Nothing is stored between calls.
 */
package brivetro.qmodeling.block.entity;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class WorkspaceParticleData {

    /**
     * Key of the emitter compound inside block-entity data; the other KEY_ constants name fields
     * inside that compound.
     */
    public static final String KEY_PARTICLE_EMITTER = "QModelingParticleEmitter";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_RENDER_MODE = "RenderMode";
    public static final String KEY_COUNT = "Count";
    public static final String KEY_SPEED = "Speed";
    public static final String KEY_SPREAD_X = "SpreadX";
    public static final String KEY_SPREAD_Y = "SpreadY";
    public static final String KEY_SPREAD_Z = "SpreadZ";
    public static final String KEY_COLOR_PRIMARY = "ColorPrimary";
    public static final String KEY_COLOR_SECONDARY = "ColorSecondary";
    public static final String KEY_SIZE = "Size";
    public static final String KEY_RESOURCE = "Resource";
    public static final String KEY_EXTRA = "Extra";
    public static final String KEY_DELAY = "Delay";
    public static final String KEY_LIFETIME = "Lifetime";
    public static final String KEY_ENABLED = "Enabled";

    public static final String MODE_NORMAL = "normal";
    public static final String MODE_ALWAYS_VISIBLE = "always_visible";
    public static final String MODE_LOW_DETAIL = "low_detail";
    /**
     * Whitelist checked by sanitizeMode; a mode missing from this list is rewritten to normal.
     */
    public static final List<String> MODES = List.of(MODE_NORMAL, MODE_ALWAYS_VISIBLE, MODE_LOW_DETAIL);

    /**
     * These defaults fill new tags and replace fields that sanitize finds missing or non-numeric.
     * The Resource default has no constant and lives only in createDefaultEmitterTag.
     */
    private static final String DEFAULT_TYPE = "minecraft:smoke";
    private static final int DEFAULT_COUNT = 4;
    private static final double DEFAULT_SPEED = 0.0D;
    private static final double DEFAULT_SPREAD = 0.0D;
    private static final int DEFAULT_COLOR = 0xFFFFFF;
    private static final float DEFAULT_SIZE = 1.0F;
    private static final int DEFAULT_DELAY = 0;
    private static final int DEFAULT_LIFETIME = 0;

    private WorkspaceParticleData() {
    }

    /**
     * Writes every field that sanitize sets, so sanitizing an empty tag still yields a complete
     * emitter.
     */
    public static CompoundTag createDefaultEmitterTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_TYPE, DEFAULT_TYPE);
        tag.putString(KEY_RENDER_MODE, MODE_NORMAL);
        tag.putInt(KEY_COUNT, DEFAULT_COUNT);
        tag.putDouble(KEY_SPEED, DEFAULT_SPEED);
        tag.putDouble(KEY_SPREAD_X, DEFAULT_SPREAD);
        tag.putDouble(KEY_SPREAD_Y, DEFAULT_SPREAD);
        tag.putDouble(KEY_SPREAD_Z, DEFAULT_SPREAD);
        tag.putInt(KEY_COLOR_PRIMARY, DEFAULT_COLOR);
        tag.putInt(KEY_COLOR_SECONDARY, DEFAULT_COLOR);
        tag.putFloat(KEY_SIZE, DEFAULT_SIZE);
        tag.putString(KEY_RESOURCE, "minecraft:stone");
        tag.putString(KEY_EXTRA, "");
        tag.putInt(KEY_DELAY, DEFAULT_DELAY);
        tag.putInt(KEY_LIFETIME, DEFAULT_LIFETIME);
        tag.putBoolean(KEY_ENABLED, true);
        return tag;
    }

    /**
     * Only a compound at the key counts; a null root or another tag type under the key gives
     * false.
     */
    public static boolean isParticleEmitter(CompoundTag blockEntityData) {
        return blockEntityData != null && blockEntityData.contains(KEY_PARTICLE_EMITTER, Tag.TAG_COMPOUND);
    }

    /**
     * Never returns null: without an emitter entry it returns defaults, otherwise a sanitized copy
     * that callers can edit without touching blockEntityData.
     */
    public static CompoundTag getParticleEmitterTag(CompoundTag blockEntityData) {
        if (!isParticleEmitter(blockEntityData)) {
            return createDefaultEmitterTag();
        }

        return sanitize(blockEntityData.getCompound(KEY_PARTICLE_EMITTER).copy());
    }

    /**
     * The input root is not modified; a copy (or a new tag for null) gets its emitter entry
     * replaced and keeps all other keys. A null emitterTag is stored as defaults.
     */
    public static CompoundTag withParticleEmitterTag(CompoundTag blockEntityData, CompoundTag emitterTag) {
        CompoundTag root = blockEntityData == null ? new CompoundTag() : blockEntityData.copy();
        root.put(KEY_PARTICLE_EMITTER, sanitize(emitterTag));
        return root;
    }

    /**
     * Keys the input has beyond the known fields are dropped. Example: Count 1000 becomes 256,
     * Count -3 becomes 0, Speed NaN becomes 0.0, and SpreadX stored as a string is not numeric and
     * becomes 0.0.
     */
    public static CompoundTag sanitize(CompoundTag emitterTag) {
        CompoundTag input = emitterTag == null ? new CompoundTag() : emitterTag.copy();
        CompoundTag sanitized = createDefaultEmitterTag();

        // A missing Type reads as an empty string and so becomes the default type.
        sanitized.putString(KEY_TYPE, sanitizeType(input.getString(KEY_TYPE)));
        sanitized.putString(KEY_RENDER_MODE, sanitizeMode(input.getString(KEY_RENDER_MODE)));
        sanitized.putInt(KEY_COUNT, clampInt(input.contains(KEY_COUNT, Tag.TAG_ANY_NUMERIC) ? input.getInt(KEY_COUNT) : DEFAULT_COUNT, 0, 256));
        sanitized.putDouble(KEY_SPEED, clampDouble(input.contains(KEY_SPEED, Tag.TAG_ANY_NUMERIC) ? input.getDouble(KEY_SPEED) : DEFAULT_SPEED, 0.0D, 16.0D));
        sanitized.putDouble(KEY_SPREAD_X, clampDouble(input.contains(KEY_SPREAD_X, Tag.TAG_ANY_NUMERIC) ? input.getDouble(KEY_SPREAD_X) : DEFAULT_SPREAD, 0.0D, 32.0D));
        sanitized.putDouble(KEY_SPREAD_Y, clampDouble(input.contains(KEY_SPREAD_Y, Tag.TAG_ANY_NUMERIC) ? input.getDouble(KEY_SPREAD_Y) : DEFAULT_SPREAD, 0.0D, 32.0D));
        sanitized.putDouble(KEY_SPREAD_Z, clampDouble(input.contains(KEY_SPREAD_Z, Tag.TAG_ANY_NUMERIC) ? input.getDouble(KEY_SPREAD_Z) : DEFAULT_SPREAD, 0.0D, 32.0D));
        // Colours are masked, not clamped: 0xFF112233 becomes 0x112233 and -1 becomes 0xFFFFFF.
        sanitized.putInt(KEY_COLOR_PRIMARY, clampColor(input.contains(KEY_COLOR_PRIMARY, Tag.TAG_ANY_NUMERIC) ? input.getInt(KEY_COLOR_PRIMARY) : DEFAULT_COLOR));
        sanitized.putInt(KEY_COLOR_SECONDARY, clampColor(input.contains(KEY_COLOR_SECONDARY, Tag.TAG_ANY_NUMERIC) ? input.getInt(KEY_COLOR_SECONDARY) : DEFAULT_COLOR));
        // Clamped as a double, then narrowed to float; Size alone has a lower bound above zero, so
        // 0 becomes 0.01.
        sanitized.putFloat(KEY_SIZE, (float) clampDouble(input.contains(KEY_SIZE, Tag.TAG_ANY_NUMERIC) ? input.getDouble(KEY_SIZE) : DEFAULT_SIZE, 0.01D, 16.0D));
        // Resource keeps the stone default only when absent or not a string; a present blank
        // string stays as "" after trimming. Extra has no such check, so a missing Extra becomes
        // "".
        sanitized.putString(KEY_RESOURCE, input.contains(KEY_RESOURCE, Tag.TAG_STRING) ? sanitizeText(input.getString(KEY_RESOURCE), 256) : sanitized.getString(KEY_RESOURCE));
        sanitized.putString(KEY_EXTRA, sanitizeText(input.getString(KEY_EXTRA), 512));
        sanitized.putInt(KEY_DELAY, clampInt(input.contains(KEY_DELAY, Tag.TAG_ANY_NUMERIC) ? input.getInt(KEY_DELAY) : DEFAULT_DELAY, 0, 12000));
        sanitized.putInt(KEY_LIFETIME, clampInt(input.contains(KEY_LIFETIME, Tag.TAG_ANY_NUMERIC) ? input.getInt(KEY_LIFETIME) : DEFAULT_LIFETIME, 0, 12000));
        // Enabled stays true unless stored as a byte, the type putBoolean writes; a string "false"
        // is ignored.
        sanitized.putBoolean(KEY_ENABLED, !input.contains(KEY_ENABLED, Tag.TAG_BYTE) || input.getBoolean(KEY_ENABLED));
        return sanitized;
    }

    /**
     * Trimmed, cut to 128 characters and lowercased, but not checked further: "  Minecraft:Flame "
     * becomes "minecraft:flame", and blank input becomes smoke.
     */
    public static String sanitizeType(String rawType) {
        String value = sanitizeText(rawType, 128).toLowerCase(Locale.ROOT);
        return value.isBlank() ? DEFAULT_TYPE : value;
    }

    /**
     * Matching ignores case after trimming, so "ALWAYS_VISIBLE" yields always_visible; null or any
     * other value yields normal.
     */
    public static String sanitizeMode(String rawMode) {
        String value = sanitizeText(rawMode, 64).toLowerCase(Locale.ROOT);
        return MODES.contains(value) ? value : MODE_NORMAL;
    }

    /**
     * Trimming happens before truncation, so surrounding whitespace does not count toward
     * maxLength; maxLength must not be negative or substring throws.
     */
    public static String sanitizeText(String raw, int maxLength) {
        if (raw == null) {
            return "";
        }

        String value = raw.trim();
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public static int clampColor(int color) {
        return color & 0xFFFFFF;
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Non-finite input maps to min even for +Infinity, which does not reach max.
     */
    public static double clampDouble(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }

        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pads to six uppercase digits after masking: 0xABC gives "000ABC".
     */
    public static String formatHex(int rgb) {
        return String.format(Locale.ROOT, "%06X", clampColor(rgb));
    }
}
