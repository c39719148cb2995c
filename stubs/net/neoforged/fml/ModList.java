// Stand-in for NeoForge's ModList (host), written from qmodeling's calls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the loaded mods: the host's "minecraft" and "neoforge", and each mod it loads. */
public final class ModList {
	private static final ModList INSTANCE = new ModList();
	private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

	private ModList() {
	}

	public static ModList get() {
		return INSTANCE;
	}

	public boolean isLoaded(String modId) {
		return loaded.contains(modId);
	}

	public void add(String modId) {
		loaded.add(modId);
	}
}
