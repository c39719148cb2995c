// Stand-in for Minecraft's ResourceLocation (host), written from qmodeling's calls.
package net.minecraft.resources;

/** A namespaced id "namespace:path"; a bare path takes the "minecraft" namespace. */
public final class ResourceLocation implements Comparable<ResourceLocation> {
	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		if (!validNamespace(namespace) || !validPath(path)) {
			// This stub throws an IllegalArgumentException here, where Minecraft throws a
			// ResourceLocationException.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		}
		return new ResourceLocation(namespace, path);
	}

	public static ResourceLocation withDefaultNamespace(String path) {
		return fromNamespaceAndPath("minecraft", path);
	}

	public static ResourceLocation parse(String text) {
		ResourceLocation location = tryParse(text);
		if (location == null) {
			// This stub throws an IllegalArgumentException here, where Minecraft throws a
			// ResourceLocationException.
			throw new IllegalArgumentException("Invalid resource location: " + text);
		}
		return location;
	}

	public static ResourceLocation tryParse(String text) {
		if (text == null) {
			return null;
		}
		int colon = text.indexOf(':');
		String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
		String path = colon >= 0 ? text.substring(colon + 1) : text;
		if (namespace.isEmpty()) {
			namespace = "minecraft";
		}
		return validNamespace(namespace) && validPath(path) ? new ResourceLocation(namespace, path) : null;
	}

	private static boolean validNamespace(String namespace) {
		return namespace != null && namespace.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-');
	}

	private static boolean validPath(String path) {
		return path != null && path.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/');
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation location && location.namespace.equals(namespace) && location.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation other) {
		int result = path.compareTo(other.path);
		return result != 0 ? result : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
