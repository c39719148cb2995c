/*
 * Stores and plays back keyframe animation inside a part's NBT data. The data sits under one root
 * compound holding up to eight track compounds, one per slot 0..7. Each track holds a keyframe
 * list and may also hold a track-level easing string, which is used when a keyframe has none of
 * its own. Readers parse a track through getKeyframesFromTrack, which clamps and defaults every
 * field and sorts by time; evaluatePose then blends the keyframes around a time. Writers work on
 * copies of the part tag, root and track, then rebuild the list and return the new tag.
 */
package brivetro.qmodeling.block.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public final class WorkspaceAnimationData {
	/**
	 * Public key of the root compound inside a part's data; every per-slot track compound is
	 * stored under it.
	 */
	public static final String KEY_ANIMATIONS = "QModelingAnimations";

	private static final String KEY_TRACK_PREFIX = "Track";
	private static final String KEY_KEYFRAMES = "Keyframes";
	private static final String KEY_EASING = "Easing";
	private static final String KEY_TIME = "Time";
	private static final String KEY_VISIBLE = "Visible";
	private static final String KEY_BRIGHTNESS = "Brightness";
	/**
	 * Allows eight slots, 0 through 7, whose tracks are stored as Track0 to Track7.
	 */
	private static final int MAX_SLOT = 7;
	private static final int MIN_TIME = 0;
	/**
	 * Inclusive time range; every time that is stored, compared or queried is clamped into
	 * 0..12000 first.
	 */
	private static final int MAX_TIME = 12_000;

	private WorkspaceAnimationData() {
	}

	/**
	 * Returns the part's own unanimated pose when the part is null, the slot is out of range, or
	 * the slot has no readable keyframes. Otherwise it holds the first or last keyframe outside
	 * the keyframe range, or eases between the two keyframes that bracket the time.
	 */
	public static AnimatedPose evaluatePose(WorkspacePartData part, int slot, float timeTicks) {
		if (part == null || !isValidSlot(slot)) {
			return AnimatedPose.fromPart(part);
		}

		// Keyframes stored without a Brightness entry take the part's current brightness here, not
		// the 0 used by the public readers.
		List<Keyframe> keyframes = getKeyframes(part.getBlockEntityData(), slot, part.getBrightness());
		if (keyframes.isEmpty()) {
			return AnimatedPose.fromPart(part);
		}

		// A time outside the range is moved to the nearest end, so -3 is evaluated as 0.
		float safeTime = clampTimeFloat(timeTicks);
		Keyframe exact = null;
		Keyframe previous = null;
		Keyframe next = null;
		for (Keyframe keyframe : keyframes) {
			// Only a time exactly on a keyframe returns its pose unblended. With keyframes at 0 and
			// 10, time 9.6 blends the two.
			if (keyframe.time == safeTime) {
				exact = keyframe;
				break;
			}
			// The list is sorted, so this keeps the last keyframe at or before the time, and the
			// loop stops at the first keyframe after it, which becomes next.
			if (keyframe.time <= safeTime) {
				previous = keyframe;
			}
			if (keyframe.time >= safeTime) {
				next = keyframe;
				if (keyframe.time > safeTime) {
					break;
				}
			}
		}

		if (exact != null) {
			return exact.pose;
		}

		// The time lies before the first keyframe, for example 4 with keyframes at 10 and 30, so
		// the first pose is held.
		if (previous == null) {
			return keyframes.get(0).pose;
		}
		// Past the last keyframe, the last pose is held instead of extrapolating.
		if (next == null) {
			return keyframes.get(keyframes.size() - 1).pose;
		}
		if (previous.time == next.time) {
			return previous.pose;
		}

		// Gives the fraction of the segment that has passed: with keyframes at 20 and 60 and time
		// 30, alpha = 10 / 40 = 0.25.
		float alpha = Mth.clamp((safeTime - previous.time) / (float) (next.time - previous.time), 0.0F, 1.0F);
		// The segment uses the easing stored on its earlier keyframe.
		return lerp(previous.pose, next.pose, previous.easingToNext, alpha);
	}

	/**
	 * A track that holds only a track-level easing string and no keyframes counts as no track.
	 */
	public static boolean hasTrack(CompoundTag partData, int slot) {
		return !getKeyframes(partData, slot).isEmpty();
	}

	public static int getKeyframeCount(CompoundTag partData, int slot) {
		return getKeyframes(partData, slot).size();
	}

	/**
	 * The query time is clamped as well, so asking for 15000 finds a keyframe stored at 12000.
	 */
	public static boolean hasKeyframeAt(CompoundTag partData, int slot, int time) {
		int clampedTime = clampTime(time);
		for (Keyframe keyframe : getKeyframes(partData, slot)) {
			if (keyframe.time == clampedTime) {
				return true;
			}
		}
		return false;
	}

	public static Keyframe getKeyframeAt(CompoundTag partData, int slot, int time) {
		int clampedTime = clampTime(time);
		for (Keyframe keyframe : getKeyframes(partData, slot)) {
			if (keyframe.time == clampedTime) {
				return keyframe;
			}
		}
		return null;
	}

	/**
	 * Returns the last keyframe time strictly before the clamped time. With keyframes 0, 20 and
	 * 40, time 40 gives 20, and time 0 gives the fallback.
	 */
	public static int findPreviousKeyframeTime(CompoundTag partData, int slot, int time, int fallback) {
		int target = clampTime(time);
		int result = fallback;
		for (Keyframe keyframe : getKeyframes(partData, slot)) {
			if (keyframe.time >= target) {
				break;
			}
			result = keyframe.time;
		}
		return result;
	}

	/**
	 * Returns the first keyframe time strictly after the clamped time. With keyframes 0, 20 and
	 * 40, time 20 gives 40, and time 40 gives the fallback.
	 */
	public static int findNextKeyframeTime(CompoundTag partData, int slot, int time, int fallback) {
		int target = clampTime(time);
		for (Keyframe keyframe : getKeyframes(partData, slot)) {
			if (keyframe.time > target) {
				return keyframe.time;
			}
		}
		return fallback;
	}

	/**
	 * Adds a keyframe, or replaces the one at the clamped time, in the slot's track, creating the
	 * root and the track when they are absent. An invalid slot returns an unchanged copy of the
	 * data.
	 */
	public static CompoundTag setKeyframe(
		CompoundTag partData,
		int slot,
		int time,
		net.minecraft.world.phys.Vec3 position,
		net.minecraft.world.phys.Vec3 rotation,
		net.minecraft.world.phys.Vec3 scale,
		boolean visible,
		int brightness
	) {
		// Works on a copy, so the caller's tag is never modified.
		CompoundTag updated = partData == null ? new CompoundTag() : partData.copy();
		if (!isValidSlot(slot)) {
			return updated;
		}

		CompoundTag root = updated.contains(KEY_ANIMATIONS, Tag.TAG_COMPOUND)
			? updated.getCompound(KEY_ANIMATIONS).copy()
			: new CompoundTag();
		CompoundTag track = root.contains(trackKey(slot), Tag.TAG_COMPOUND)
			? root.getCompound(trackKey(slot)).copy()
			: new CompoundTag();

		List<Keyframe> keyframes = getKeyframesFromTrack(track, 0);
		int clampedTime = clampTime(time);
		// The replacement keeps the easing already set at that time, or takes the track-level
		// easing for a new time, so rewriting a pose does not reset its curve.
		Keyframe replacement = new Keyframe(
			clampedTime,
			new AnimatedPose(
				position,
				rotation,
				clampScale(scale),
				visible,
				clampBrightness(brightness),
				true
			),
			resolveExistingEasing(keyframes, clampedTime, getLegacyTrackEasing(track))
		);

		// Replacing in place keeps at most one keyframe written by this method per time.
		boolean replaced = false;
		for (int i = 0; i < keyframes.size(); i++) {
			if (keyframes.get(i).time == clampedTime) {
				keyframes.set(i, replacement);
				replaced = true;
				break;
			}
		}
		if (!replaced) {
			keyframes.add(replacement);
		}

		// The sort restores time order after an append.
		keyframes.sort(Comparator.comparingInt(Keyframe::time));
		track.put(KEY_KEYFRAMES, writeKeyframes(keyframes));
		root.put(trackKey(slot), track);
		updated.put(KEY_ANIMATIONS, root);
		return updated;
	}

	/**
	 * Deletes the keyframe at the clamped time. When the last keyframe goes, the whole track goes
	 * with it, including its track-level easing, and an empty root is removed.
	 */
	public static CompoundTag removeKeyframe(CompoundTag partData, int slot, int time) {
		CompoundTag updated = partData == null ? new CompoundTag() : partData.copy();
		if (!updated.contains(KEY_ANIMATIONS, Tag.TAG_COMPOUND) || !isValidSlot(slot)) {
			return updated;
		}

		CompoundTag root = updated.getCompound(KEY_ANIMATIONS).copy();
		if (!root.contains(trackKey(slot), Tag.TAG_COMPOUND)) {
			return updated;
		}

		CompoundTag track = root.getCompound(trackKey(slot)).copy();
		List<Keyframe> keyframes = getKeyframesFromTrack(track, 0);
		int clampedTime = clampTime(time);
		// Removes every keyframe at that time, including duplicates.
		keyframes.removeIf(keyframe -> keyframe.time == clampedTime);

		if (keyframes.isEmpty()) {
			root.remove(trackKey(slot));
		} else {
			track.put(KEY_KEYFRAMES, writeKeyframes(keyframes));
			root.put(trackKey(slot), track);
		}

		if (root.isEmpty()) {
			updated.remove(KEY_ANIMATIONS);
		} else {
			updated.put(KEY_ANIMATIONS, root);
		}
		return updated;
	}

	/**
	 * Reads the easing of the segment that starts at time 0, or of the first keyframe when none
	 * sits at 0.
	 */
	public static WorkspaceAnimationEasing getTrackEasing(CompoundTag partData, int slot) {
		return getSegmentEasing(partData, slot, 0);
	}

	/**
	 * Returns the easing of the segment that contains the time: keyframes 0, 20 and 40 with time
	 * 25 give keyframe 20's easing. A time before the first keyframe uses the first keyframe's
	 * easing.
	 */
	public static WorkspaceAnimationEasing getSegmentEasing(CompoundTag partData, int slot, int time) {
		if (partData == null || !partData.contains(KEY_ANIMATIONS, Tag.TAG_COMPOUND) || !isValidSlot(slot)) {
			return WorkspaceAnimationEasing.LINEAR;
		}

		CompoundTag root = partData.getCompound(KEY_ANIMATIONS);
		if (!root.contains(trackKey(slot), Tag.TAG_COMPOUND)) {
			return WorkspaceAnimationEasing.LINEAR;
		}

		CompoundTag track = root.getCompound(trackKey(slot));
		List<Keyframe> keyframes = getKeyframesFromTrack(track, 0);
		// With no keyframes, the track-level string is the only easing stored.
		if (keyframes.isEmpty()) {
			return getLegacyTrackEasing(track);
		}

		int clampedTime = clampTime(time);
		Keyframe exact = null;
		Keyframe previous = null;
		for (Keyframe keyframe : keyframes) {
			if (keyframe.time == clampedTime) {
				exact = keyframe;
				break;
			}
			if (keyframe.time > clampedTime) {
				break;
			}
			previous = keyframe;
		}

		if (exact != null) {
			return exact.easingToNext;
		}
		if (previous != null) {
			return previous.easingToNext;
		}
		return keyframes.get(0).easingToNext;
	}

	public static CompoundTag setTrackEasing(CompoundTag partData, int slot, WorkspaceAnimationEasing easing) {
		return setSegmentEasing(partData, slot, 0, easing);
	}

	/**
	 * Sets the easing of the keyframe that getSegmentEasing would read for the same time, so the
	 * two methods stay in agreement. A track with no keyframes stores the easing as the
	 * track-level string instead.
	 */
	public static CompoundTag setSegmentEasing(CompoundTag partData, int slot, int time, WorkspaceAnimationEasing easing) {
		CompoundTag updated = partData == null ? new CompoundTag() : partData.copy();
		if (!isValidSlot(slot)) {
			return updated;
		}

		CompoundTag root = updated.contains(KEY_ANIMATIONS, Tag.TAG_COMPOUND)
			? updated.getCompound(KEY_ANIMATIONS).copy()
			: new CompoundTag();
		CompoundTag track = root.contains(trackKey(slot), Tag.TAG_COMPOUND)
			? root.getCompound(trackKey(slot)).copy()
			: new CompoundTag();
		List<Keyframe> keyframes = getKeyframesFromTrack(track, 0);
		if (keyframes.isEmpty()) {
			track.putString(KEY_EASING, (easing == null ? WorkspaceAnimationEasing.LINEAR : easing).getSerializedName());
		} else {
			int clampedTime = clampTime(time);
			// targetIndex ends as the keyframe exactly at the time, or the last one before it; a
			// time before every keyframe leaves -1, which is then changed to 0.
			int targetIndex = -1;
			for (int i = 0; i < keyframes.size(); i++) {
				if (keyframes.get(i).time == clampedTime) {
					targetIndex = i;
					break;
				}
				if (keyframes.get(i).time >= clampedTime) {
					break;
				}
				targetIndex = i;
			}
			if (targetIndex < 0) {
				targetIndex = 0;
			}
			Keyframe current = keyframes.get(targetIndex);
			keyframes.set(targetIndex, new Keyframe(
				current.time,
				current.pose,
				easing == null ? WorkspaceAnimationEasing.LINEAR : easing
			));
			track.put(KEY_KEYFRAMES, writeKeyframes(keyframes));
			// Each keyframe is now written with its own easing, so the track-level fallback is no
			// longer read and is dropped.
			track.remove(KEY_EASING);
		}
		root.put(trackKey(slot), track);
		updated.put(KEY_ANIMATIONS, root);
		return updated;
	}

	public static List<Keyframe> getKeyframes(CompoundTag partData, int slot) {
		return getKeyframes(partData, slot, 0);
	}

	/**
	 * Returns an empty list for missing data, a missing root or track, or an invalid slot.
	 * Keyframes without a Brightness entry get fallbackBrightness.
	 */
	private static List<Keyframe> getKeyframes(CompoundTag partData, int slot, int fallbackBrightness) {
		if (partData == null || !partData.contains(KEY_ANIMATIONS, Tag.TAG_COMPOUND) || !isValidSlot(slot)) {
			return List.of();
		}

		CompoundTag root = partData.getCompound(KEY_ANIMATIONS);
		if (!root.contains(trackKey(slot), Tag.TAG_COMPOUND)) {
			return List.of();
		}
		return getKeyframesFromTrack(root.getCompound(trackKey(slot)), fallbackBrightness);
	}

	public static int clampTime(int time) {
		return Mth.clamp(time, MIN_TIME, MAX_TIME);
	}

	public static float clampTimeFloat(float time) {
		return Mth.clamp(time, MIN_TIME, MAX_TIME);
	}

	public static boolean isValidSlot(int slot) {
		return slot >= 0 && slot <= MAX_SLOT;
	}

	/**
	 * Clamps the slot, so an out-of-range value still maps to Track0 or Track7; the public methods
	 * check isValidSlot before they reach this.
	 */
	public static String trackKey(int slot) {
		return KEY_TRACK_PREFIX + Mth.clamp(slot, 0, MAX_SLOT);
	}

	/**
	 * Returns a new mutable list, which setKeyframe and removeKeyframe edit in place. Entries that
	 * are not compounds are skipped, and missing vectors default to zero position, zero rotation
	 * and unit scale.
	 */
	private static List<Keyframe> getKeyframesFromTrack(CompoundTag track, int fallbackBrightness) {
		if (track == null || !track.contains(KEY_KEYFRAMES, Tag.TAG_LIST)) {
			return new ArrayList<>();
		}

		List<Keyframe> keyframes = new ArrayList<>();
		ListTag list = track.getList(KEY_KEYFRAMES, Tag.TAG_COMPOUND);
		for (Tag entry : list) {
			if (!(entry instanceof CompoundTag keyTag)) {
				continue;
			}

			int time = clampTime(keyTag.getInt(KEY_TIME));
			net.minecraft.world.phys.Vec3 position = readVec3(keyTag, "Position", net.minecraft.world.phys.Vec3.ZERO);
			net.minecraft.world.phys.Vec3 rotation = readVec3(keyTag, "Rotation", net.minecraft.world.phys.Vec3.ZERO);
			net.minecraft.world.phys.Vec3 scale = clampScale(readVec3(keyTag, "Scale", new net.minecraft.world.phys.Vec3(1.0D, 1.0D, 1.0D)));
			// A keyframe without a Visible byte counts as visible.
			boolean visible = !keyTag.contains(KEY_VISIBLE, Tag.TAG_BYTE) || keyTag.getBoolean(KEY_VISIBLE);
			// Any numeric tag type is accepted for brightness, which is then clamped to 0..15.
			int brightness = keyTag.contains(KEY_BRIGHTNESS, Tag.TAG_ANY_NUMERIC)
				? keyTag.getInt(KEY_BRIGHTNESS)
				: fallbackBrightness;
			// A keyframe without its own easing string inherits the track-level easing.
			WorkspaceAnimationEasing easing = keyTag.contains(KEY_EASING, Tag.TAG_STRING)
				? WorkspaceAnimationEasing.byName(keyTag.getString(KEY_EASING))
				: getLegacyTrackEasing(track);

			keyframes.add(new Keyframe(
				time,
				new AnimatedPose(
					position,
					rotation,
					scale,
					visible,
				clampBrightness(brightness),
				true
				),
				easing
			));
		}

		// List.sort is stable, so keyframes that share a time keep their stored order.
		keyframes.sort(Comparator.comparingInt(Keyframe::time));
		return keyframes;
	}

	/**
	 * Writes every field explicitly, clamped again, so a later read needs no fallbacks; a null
	 * easing is written as LINEAR.
	 */
	private static ListTag writeKeyframes(List<Keyframe> keyframes) {
		ListTag list = new ListTag();
		for (Keyframe keyframe : keyframes) {
			CompoundTag tag = new CompoundTag();
			tag.putInt(KEY_TIME, clampTime(keyframe.time));
			writeVec3(tag, "Position", keyframe.pose.position);
			writeVec3(tag, "Rotation", keyframe.pose.rotation);
			writeVec3(tag, "Scale", clampScale(keyframe.pose.scale));
			tag.putBoolean(KEY_VISIBLE, keyframe.pose.visible);
			tag.putInt(KEY_BRIGHTNESS, clampBrightness(keyframe.pose.brightness));
			tag.putString(KEY_EASING, (keyframe.easingToNext == null ? WorkspaceAnimationEasing.LINEAR : keyframe.easingToNext).getSerializedName());
			list.add(tag);
		}
		return list;
	}

	private static WorkspaceAnimationEasing getLegacyTrackEasing(CompoundTag track) {
		return track == null ? WorkspaceAnimationEasing.LINEAR : WorkspaceAnimationEasing.byName(track.getString(KEY_EASING));
	}

	/**
	 * Returns the easing of the first keyframe at that time, otherwise the fallback, with null
	 * becoming LINEAR.
	 */
	private static WorkspaceAnimationEasing resolveExistingEasing(List<Keyframe> keyframes, int time, WorkspaceAnimationEasing fallback) {
		for (Keyframe keyframe : keyframes) {
			if (keyframe.time == time) {
				return keyframe.easingToNext;
			}
		}
		return fallback == null ? WorkspaceAnimationEasing.LINEAR : fallback;
	}

	/**
	 * Applies the easing to alpha once and uses the eased value for every field. Position and
	 * scale blend linearly, while each rotation axis blends through rotLerp along the wrapped
	 * difference: from 350 to 10 at 0.5 it gives 350 + 0.5 * 20 = 360 rather than 180.
	 */
	private static AnimatedPose lerp(AnimatedPose from, AnimatedPose to, WorkspaceAnimationEasing easing, float alpha) {
		float eased = (easing == null ? WorkspaceAnimationEasing.LINEAR : easing).apply(alpha);
		return new AnimatedPose(
			from.position.lerp(to.position, eased),
			new net.minecraft.world.phys.Vec3(
				Mth.rotLerp(eased, (float) from.rotation.x, (float) to.rotation.x),
				Mth.rotLerp(eased, (float) from.rotation.y, (float) to.rotation.y),
				Mth.rotLerp(eased, (float) from.rotation.z, (float) to.rotation.z)
			),
			from.scale.lerp(to.scale, eased),
			eased < 0.5F ? from.visible : to.visible,
			Math.round(Mth.lerp(eased, from.brightness, to.brightness)),
			true
		);
	}

	private static int clampBrightness(int value) {
		return Mth.clamp(value, 0, 15);
	}

	/**
	 * Raises each axis to at least 0.05, so (0, 2, -1) becomes (0.05, 2, 0.05); null becomes unit
	 * scale.
	 */
	private static net.minecraft.world.phys.Vec3 clampScale(net.minecraft.world.phys.Vec3 scale) {
		net.minecraft.world.phys.Vec3 safe = scale == null ? new net.minecraft.world.phys.Vec3(1.0D, 1.0D, 1.0D) : scale;
		return new net.minecraft.world.phys.Vec3(
			Math.max(0.05D, safe.x),
			Math.max(0.05D, safe.y),
			Math.max(0.05D, safe.z)
		);
	}

	/**
	 * Returns the fallback only when the whole compound is absent; a present compound with missing
	 * X, Y or Z reads those axes as 0.
	 */
	private static net.minecraft.world.phys.Vec3 readVec3(CompoundTag tag, String key, net.minecraft.world.phys.Vec3 fallback) {
		if (!tag.contains(key, Tag.TAG_COMPOUND)) {
			return fallback;
		}
		CompoundTag vec = tag.getCompound(key);
		return new net.minecraft.world.phys.Vec3(vec.getDouble("X"), vec.getDouble("Y"), vec.getDouble("Z"));
	}

	private static void writeVec3(CompoundTag tag, String key, net.minecraft.world.phys.Vec3 vec3) {
		CompoundTag vec = new CompoundTag();
		vec.putDouble("X", vec3.x);
		vec.putDouble("Y", vec3.y);
		vec.putDouble("Z", vec3.z);
		tag.put(key, vec);
	}

	/**
	 * Holds a resolved pose. animated is true for poses read from or blended between keyframes,
	 * and false for poses taken directly from the part.
	 */
	public record AnimatedPose(
		net.minecraft.world.phys.Vec3 position,
		net.minecraft.world.phys.Vec3 rotation,
		net.minecraft.world.phys.Vec3 scale,
		boolean visible,
		int brightness,
		boolean animated
	) {
		/**
		 * A null part gives the origin, zero rotation, unit scale, visible and brightness 0.
		 */
		public static AnimatedPose fromPart(WorkspacePartData part) {
			if (part == null) {
				return new AnimatedPose(
					net.minecraft.world.phys.Vec3.ZERO,
					net.minecraft.world.phys.Vec3.ZERO,
					new net.minecraft.world.phys.Vec3(1.0D, 1.0D, 1.0D),
					true,
					0,
					false
				);
			}
			return new AnimatedPose(
				part.getPosition(),
				part.getRotation(),
				part.getScale(),
				part.isVisible(),
				part.getBrightness(),
				false
			);
		}
	}

	/**
	 * One point on a track; easingToNext shapes the segment from this keyframe to the next.
	 */
	public record Keyframe(int time, AnimatedPose pose, WorkspaceAnimationEasing easingToNext) {
	}
}
