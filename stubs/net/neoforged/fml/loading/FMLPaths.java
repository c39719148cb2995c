// Stand-in for FML's FMLPaths (host), written from qmodeling's calls. The game folder is -Dstandin.gamedir, or run/ in the working folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR(""),
	CONFIGDIR("config");

	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public Path get() {
		return Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().resolve(relative);
	}
}
