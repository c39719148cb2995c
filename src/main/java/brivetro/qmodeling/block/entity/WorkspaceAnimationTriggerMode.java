/*
 * Lists three ways an animation can be started, each with a lowercase stored name. cycle steps
 * through them with wraparound, and fromName maps stored text back, defaulting to MANUAL.
 */
package brivetro.qmodeling.block.entity;

public enum WorkspaceAnimationTriggerMode {
	MANUAL("manual"),
	REDSTONE("redstone"),
	IDLE("idle");

	private final String serializedName;

	WorkspaceAnimationTriggerMode(String serializedName) {
		this.serializedName = serializedName;
	}

	public String getSerializedName() {
		return serializedName;
	}

	/**
	 * Any non-negative direction steps forward; IDLE wraps forward to MANUAL, and MANUAL wraps
	 * back to IDLE.
	 */
	public WorkspaceAnimationTriggerMode cycle(int direction) {
		WorkspaceAnimationTriggerMode[] values = values();
		if (values.length == 0) {
			return this;
		}

		int index = this.ordinal();
		int delta = direction >= 0 ? 1 : -1;
		int next = Math.floorMod(index + delta, values.length);
		return values[next];
	}

	/**
	 * Trims the input and ignores case; null or unmatched text gives MANUAL.
	 */
	public static WorkspaceAnimationTriggerMode fromName(String raw) {
		if (raw != null) {
			for (WorkspaceAnimationTriggerMode value : values()) {
				if (value.serializedName.equalsIgnoreCase(raw.trim())) {
					return value;
				}
			}
		}
		return MANUAL;
	}
}
