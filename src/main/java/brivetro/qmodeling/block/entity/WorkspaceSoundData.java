/*
 * Reads, writes and normalizes sound-emitter settings nested under one key of block-entity NBT.
 * Both accessors copy the tag and pass it through sanitizeInPlace, which corrects fields in place
 * and keeps any other keys the tag holds. Copying first is what keeps caller and stored data
 * unchanged, since the sanitizer mutates its argument.
 */
package brivetro.qmodeling.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class WorkspaceSoundData {
    public static final String KEY_SOUND_EMITTER = "QModelingSoundEmitter";
    public static final String KEY_SOUND = "Sound";
    public static final String KEY_VOLUME = "Volume";
    public static final String KEY_PITCH = "Pitch";
    public static final String KEY_INTERVAL = "Interval";
    public static final String KEY_ENABLED = "Enabled";

    private static final String DEFAULT_SOUND = "minecraft:block.note_block.harp";
    private static final float DEFAULT_VOLUME = 1.0F;
    private static final float DEFAULT_PITCH = 1.0F;
    private static final int DEFAULT_INTERVAL = 20;

    private WorkspaceSoundData() {
    }

    public static CompoundTag createDefaultEmitterTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_SOUND, DEFAULT_SOUND);
        tag.putFloat(KEY_VOLUME, DEFAULT_VOLUME);
        tag.putFloat(KEY_PITCH, DEFAULT_PITCH);
        tag.putInt(KEY_INTERVAL, DEFAULT_INTERVAL);
        tag.putBoolean(KEY_ENABLED, true);
        return tag;
    }

    /**
     * Only a compound under the key counts; null data gives false.
     */
    public static boolean isSoundEmitter(CompoundTag data) {
        return data != null && data.contains(KEY_SOUND_EMITTER, Tag.TAG_COMPOUND);
    }

    /**
     * Sanitizes a copy so the stored compound is not mutated; missing entries yield defaults
     * rather than null.
     */
    public static CompoundTag getSoundEmitterTag(CompoundTag data) {
        if (!isSoundEmitter(data)) {
            return createDefaultEmitterTag();
        }

        CompoundTag emitter = data.getCompound(KEY_SOUND_EMITTER).copy();
        sanitizeInPlace(emitter);
        return emitter;
    }

    /**
     * data is copied, or replaced by a new tag when null, and keeps its other keys; a null emitter
     * is stored as defaults.
     */
    public static CompoundTag withSoundEmitterTag(CompoundTag data, CompoundTag emitter) {
        CompoundTag copy = data == null ? new CompoundTag() : data.copy();
        CompoundTag sanitized = emitter == null ? createDefaultEmitterTag() : emitter.copy();
        sanitizeInPlace(sanitized);
        copy.put(KEY_SOUND_EMITTER, sanitized);
        return copy;
    }

    /**
     * Mutates the argument, which must not be null. Example: Volume 1.5 becomes 1.0, Pitch -1
     * becomes 0.0, and Interval 0 becomes 1, since Interval has a lower bound of 1. An existing
     * byte Enabled is left as is; a missing or non-byte one is set to true.
     */
    public static void sanitizeInPlace(CompoundTag emitter) {
        emitter.putString(KEY_SOUND, sanitizeSoundId(emitter.getString(KEY_SOUND)));
        emitter.putFloat(KEY_VOLUME, (float) clampDouble(emitter.contains(KEY_VOLUME, Tag.TAG_ANY_NUMERIC) ? emitter.getDouble(KEY_VOLUME) : DEFAULT_VOLUME, 0.0D, 1.0D));
        emitter.putFloat(KEY_PITCH, (float) clampDouble(emitter.contains(KEY_PITCH, Tag.TAG_ANY_NUMERIC) ? emitter.getDouble(KEY_PITCH) : DEFAULT_PITCH, 0.0D, 2.0D));
        emitter.putInt(KEY_INTERVAL, clampInt(emitter.contains(KEY_INTERVAL, Tag.TAG_ANY_NUMERIC) ? emitter.getInt(KEY_INTERVAL) : DEFAULT_INTERVAL, 1, 12000));
        if (!emitter.contains(KEY_ENABLED, Tag.TAG_BYTE)) {
            emitter.putBoolean(KEY_ENABLED, true);
        }
    }

    /**
     * Only trims: no lowercasing or length limit, and blank or null input gives the harp default.
     */
    public static String sanitizeSoundId(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        return trimmed.isBlank() ? DEFAULT_SOUND : trimmed;
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NaN or infinite values map to min, so a NaN volume becomes 0.
     */
    public static double clampDouble(double value, double min, double max) {
        return !Double.isFinite(value) ? min : Math.max(min, Math.min(max, value));
    }
}
