// Stand-in host: the console that lets a person play the host's part, one verb per line.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads lines from stdin and prints each verb's result, one result per line. Verbs live in a table
 * that each area fills with add (ServerVerbs now; client, screen and render verbs register the
 * same way). Tests call run(line) and read the returned text.
 */
public final class Console {
	private static final Map<String, Verb> VERBS = new LinkedHashMap<>();
	private static final Map<String, String> USAGE = new LinkedHashMap<>();

	static {
		ServerVerbs.register();
		CompatVerbs.register();
		ClientVerbs.register();
		ScreenVerbs.register();
		PacketVerbs.register();
		add("help", "help", "list the verbs", (host, args) -> USAGE.values().forEach(Host::print));
	}

	private Console() {
	}

	/** What a verb does with the host and the words of its line (words[0] is the verb). */
	@FunctionalInterface
	public interface Verb {
		void run(Host host, Args args) throws Exception;
	}

	/** The line and its words, with number parsing that names the bad word. */
	public record Args(String line, String[] words) {
		public int size() {
			return words.length;
		}

		public String word(int index) {
			if (index >= words.length) {
				throw new IllegalArgumentException("missing argument " + index + "; usage: " + USAGE.get(words[0]));
			}
			return words[index];
		}

		public String word(int index, String fallback) {
			return index < words.length ? words[index] : fallback;
		}

		public int integer(int index) {
			try {
				return Integer.parseInt(word(index));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("not a whole number: " + words[index]);
			}
		}

		public double number(int index) {
			try {
				return Double.parseDouble(word(index));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("not a number: " + words[index]);
			}
		}

		/** The text after the first n words. */
		public String rest(int n) {
			String text = line.strip();
			for (int i = 0; i < n && !text.isEmpty(); i++) {
				int space = text.indexOf(' ');
				text = space < 0 ? "" : text.substring(space + 1).stripLeading();
			}
			return text;
		}
	}

	/** Adds a verb; usage is its syntax, shown by help with the description. */
	public static void add(String name, String usage, String description, Verb verb) {
		VERBS.put(name, verb);
		USAGE.put(name, usage + " - " + description);
	}

	/** Runs one line on the host's current world and answers what it printed, one result per line. */
	public static String run(String line) {
		return String.join("\n", runLines(line));
	}

	public static List<String> runLines(String line) {
		Host host = Host.get();
		Host.takeOutput();
		String trimmed = line.strip();
		if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
			String[] words = trimmed.startsWith("/") ? new String[] {"/"} : trimmed.split("\\s+");
			Verb verb = VERBS.get(words[0]);
			try {
				if (verb == null) {
					Host.print("error: unknown verb " + words[0] + " (try help)");
				} else {
					verb.run(host, new Args(trimmed, words));
				}
			} catch (Exception e) {
				Host.print("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			}
			host.sync();
		}
		return Host.takeOutput();
	}

	/** Flags: --without-compat starts the game without the compat mods (see CompatVerbs). */
	public static void main(String[] argv) throws IOException {
		if (Arrays.asList(argv).contains("--without-compat")) {
			CompatVerbs.leaveOut();
		}
		Host.get();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null && !line.strip().equals("quit")) {
			for (String result : runLines(line)) {
				System.out.println(result);
			}
			System.out.flush();
		}
	}
}
