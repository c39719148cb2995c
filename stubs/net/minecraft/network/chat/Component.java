// Stand-in for Minecraft's Component (host), written from qmodeling's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;

public interface Component extends FormattedText {
	/** The plain text, translations resolved. */
	@Override
	String getString();

	MutableComponent copy();

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	static MutableComponent empty() {
		return literal("");
	}

	/**
	 * Reads the JSON text format: a string; an array, the first element followed by the others;
	 * or an object with "text" or "translate" (and "with"), followed by its "extra". Styles are
	 * not kept.
	 */
	class Serializer {
		private Serializer() {
		}

		public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
			return json == null ? null : fromJson(JsonParser.parseString(json), registries);
		}

		public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) {
			if (json == null || json.isJsonNull()) {
				return null;
			}
			if (json.isJsonPrimitive()) {
				return literal(json.getAsString());
			}
			if (json.isJsonArray()) {
				MutableComponent first = null;
				for (JsonElement element : json.getAsJsonArray()) {
					MutableComponent part = fromJson(element, registries);
					first = first == null ? part : first.append(part);
				}
				if (first == null) {
					throw new JsonParseException("Unexpected empty array of components");
				}
				return first;
			}
			JsonObject object = json.getAsJsonObject();
			MutableComponent component;
			if (object.has("text")) {
				component = literal(object.get("text").getAsString());
			} else if (object.has("translate")) {
				JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
				Object[] args = new Object[with.size()];
				for (int i = 0; i < args.length; i++) {
					args[i] = fromJson(with.get(i), registries);
				}
				// Any "fallback" key is ignored here, while Minecraft shows the fallback when the
				// key has no translation.
				component = translatable(object.get("translate").getAsString(), args);
			} else {
				// Objects with only score, selector, keybind or nbt content end up here, though
				// Minecraft parses them.
				throw new JsonParseException("Don't know how to turn " + json + " into a Component");
			}
			if (object.has("extra")) {
				for (JsonElement extra : object.getAsJsonArray("extra")) {
					component.append(fromJson(extra, registries));
				}
			}
			return component;
		}
	}
}
