// Stand-in for Minecraft's RegistryAccess (host), written from qmodeling's calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
	Frozen EMPTY = new Frozen() {
	};

	static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
		return new Frozen() {
		};
	}

	interface Frozen extends RegistryAccess {
	}
}
