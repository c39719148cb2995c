// Stand-in for Minecraft's GameType (host), written from qmodeling's calls.
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
	SURVIVAL("survival"),
	CREATIVE("creative"),
	ADVENTURE("adventure"),
	SPECTATOR("spectator");

	private final String name;

	GameType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	public boolean isCreative() {
		return this == CREATIVE;
	}

	public static GameType byName(String name) {
		for (GameType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		// Unknown names give null here, while Minecraft's byName falls back to SURVIVAL.
		return null;
	}
}
