// Stand-in for Minecraft's RenderType (host), written from qmodeling's calls. A render type is only its name here.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name, unlike Minecraft's, which carries vertex format, draw mode and render state;
 * equal names share one instance.
 */
public final class RenderType {
	private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

	private final String name;

	private RenderType(String name) {
		this.name = name;
	}

	private static RenderType named(String name) {
		return TYPES.computeIfAbsent(name, RenderType::new);
	}

	public static RenderType solid() {
		return named("solid");
	}

	public static RenderType lines() {
		return named("lines");
	}

	public static RenderType entityTranslucent(ResourceLocation texture) {
		return named("entity_translucent[" + texture + "]");
	}

	public static RenderType outline(ResourceLocation texture) {
		return named("outline[" + texture + "]");
	}

	@Override
	public String toString() {
		return name;
	}
}
