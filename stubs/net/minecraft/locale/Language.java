// Stand-in for Minecraft's Language (host), written from qmodeling's calls.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** English text from the mod's lang file on the classpath and the one vanilla key the mod uses; a missing key answers itself. */
public class Language {
	private static Language instance;
	private final Map<String, String> entries = new HashMap<>();

	private Language() {
		entries.put("gui.done", "Done");
		try (InputStream input = Language.class.getResourceAsStream("/assets/qmodeling/lang/en_us.json")) {
			if (input != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
					entries.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable lang file", e);
		}
	}

	public static Language getInstance() {
		if (instance == null) {
			instance = new Language();
		}
		return instance;
	}

	public boolean has(String key) {
		return entries.containsKey(key);
	}

	public String getOrDefault(String key) {
		return getOrDefault(key, key);
	}

	public String getOrDefault(String key, String fallback) {
		return entries.getOrDefault(key, fallback);
	}
}
