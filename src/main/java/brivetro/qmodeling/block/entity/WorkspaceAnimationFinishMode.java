/*
 * Lists two ways a finished animation can end, each with a lowercase name for storage. cycle steps
 * between them with wraparound, and fromName maps stored text back, defaulting to HOLD_LAST.
 */
package brivetro.qmodeling.block.entity;

public enum WorkspaceAnimationFinishMode {
	HOLD_LAST("hold_last"),
	RESET_TO_START("reset_to_start");

	private final String serializedName;

	WorkspaceAnimationFinishMode(String serializedName) {
		this.serializedName = serializedName;
	}

	public String getSerializedName() {
		return serializedName;
	}

	/**
	 * A direction of 0 counts as forward; floorMod wraps RESET_TO_START forward to HOLD_LAST and
	 * HOLD_LAST back to RESET_TO_START.
	 */
	public WorkspaceAnimationFinishMode cycle(int direction) {
		WorkspaceAnimationFinishMode[] values = values();
		if (values.length == 0) {
			return this;
		}
		int delta = direction >= 0 ? 1 : -1;
		return values[Math.floorMod(ordinal() + delta, values.length)];
	}

	/**
	 * Trims the input and matches it without regard to case; null or unknown text gives HOLD_LAST.
	 */
	public static WorkspaceAnimationFinishMode fromName(String raw) {
		if (raw != null) {
			for (WorkspaceAnimationFinishMode value : values()) {
				if (value.serializedName.equalsIgnoreCase(raw.trim())) {
					return value;
				}
			}
		}
		return HOLD_LAST;
	}
}
