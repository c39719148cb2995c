/*
 * Keeps the workspace UI layout numbers in one State object and persists them as pretty-printed
 * JSON in the config directory. load() reads the file or writes defaults when it is missing.
 * mutate() edits a copy, clamps it through sanitize and saves it. The getters read the live state.
 * The live State is only ever replaced, never edited in place, and snapshot() hands out copies, so
 * outside code cannot change a value without passing through sanitize. Nothing here is
 * synchronized.
 */
package brivetro.qmodeling.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

public final class WorkspaceUiTuning {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class is first loaded.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("qmodeling-ui-lab.json");

    /**
     * Until load() runs, every getter returns the defaults.
     */
    private static State state = defaults();

    private WorkspaceUiTuning() {}

    public static void load() {
        // On a first run the default file is written, so it can be edited by hand.
        if (!Files.exists(CONFIG_PATH)) {
            state = defaults();
            save();
            return;
        }

        try {
            String raw = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            // Fields absent from the JSON stay at Java's 0 and are then clamped, not defaulted. A
            // missing toolCell becomes 14, not 23. A file holding only null parses to null and
            // falls back to defaults.
            State parsed = GSON.fromJson(raw, State.class);
            state = sanitize(parsed == null ? defaults() : parsed);
        } catch (Exception ignored) {
            state = defaults();
        }
    }

    /**
     * Write errors are swallowed, so the in-memory state stays in effect even when the file cannot
     * be updated.
     */
    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public static void reset() {
        state = defaults();
        save();
    }

    /**
     * The mutator works on a copy, and only the clamped result is published. Setting panelPad to 0
     * stores 2, and the getters never see the raw value.
     */
    public static void mutate(Consumer<State> mutator) {
        State next = copyOf(state);
        mutator.accept(next);
        state = sanitize(next);
        save();
    }

    /**
     * A fresh copy each call, so changes to the returned object do not touch the live state.
     */
    public static State snapshot() {
        return copyOf(state);
    }

    /**
     * Same format as the config file, taken from the live state without copying.
     */
    public static String toJson() {
        return GSON.toJson(state);
    }

    public static String toJavaSnippet() {
        // Produces source for a defaults() method from the current values. buttonTextScale is
        // rounded to two decimals, e.g. 0.875 becomes 0.88, with a point whatever the locale.
        return String.format(Locale.ROOT, """
            // qModeling UI Lab export
            private static WorkspaceUiTuning.State defaults() {
                WorkspaceUiTuning.State defaults = new WorkspaceUiTuning.State();
                defaults.outerMargin = %d;
                defaults.panelTop = %d;
                defaults.panelBottom = %d;
                defaults.panelGap = %d;
                defaults.panelPad = %d;
                defaults.toolGap = %d;
                defaults.toolCell = %d;
                defaults.headerOffset = %d;
                defaults.listGap = %d;
                defaults.topBlockBottomGap = %d;
                defaults.rightPanelMinWidth = %d;
                defaults.buttonTextScale = %.2fD;
                return defaults;
            }
            """,
            state.outerMargin,
            state.panelTop,
            state.panelBottom,
            state.panelGap,
            state.panelPad,
            state.toolGap,
            state.toolCell,
            state.headerOffset,
            state.listGap,
            state.topBlockBottomGap,
            state.rightPanelMinWidth,
            state.buttonTextScale
        );
    }

    public static String configPathString() {
        return CONFIG_PATH.toString();
    }

    public static int outerMargin() {
        return state.outerMargin;
    }

    public static int panelTop() {
        return state.panelTop;
    }

    public static int panelBottom() {
        return state.panelBottom;
    }

    public static int panelGap() {
        return state.panelGap;
    }

    public static int panelPad() {
        return state.panelPad;
    }

    public static int toolGap() {
        return state.toolGap;
    }

    public static int toolCell() {
        return state.toolCell;
    }

    public static int headerOffset() {
        return state.headerOffset;
    }

    public static int listGap() {
        return state.listGap;
    }

    public static int topBlockBottomGap() {
        return state.topBlockBottomGap;
    }

    public static int rightPanelMinWidth() {
        return state.rightPanelMinWidth;
    }

    public static double buttonTextScale() {
        return state.buttonTextScale;
    }

    /**
     * These values also come back through reset() and through load() when the file is missing or
     * unreadable.
     */
    private static State defaults() {
        State defaults = new State();
        defaults.outerMargin = 4;
        defaults.panelTop = 4;
        defaults.panelBottom = 8;
        defaults.panelGap = 12;
        defaults.panelPad = 6;
        defaults.toolGap = 4;
        defaults.toolCell = 23;
        defaults.headerOffset = 21;
        defaults.listGap = 10;
        defaults.topBlockBottomGap = 4;
        defaults.rightPanelMinWidth = 212;
        defaults.buttonTextScale = 1.0D;
        return defaults;
    }

    private static State copyOf(State source) {
        State copy = new State();
        copy.outerMargin = source.outerMargin;
        copy.panelTop = source.panelTop;
        copy.panelBottom = source.panelBottom;
        copy.panelGap = source.panelGap;
        copy.panelPad = source.panelPad;
        copy.toolGap = source.toolGap;
        copy.toolCell = source.toolCell;
        copy.headerOffset = source.headerOffset;
        copy.listGap = source.listGap;
        copy.topBlockBottomGap = source.topBlockBottomGap;
        copy.rightPanelMinWidth = source.rightPanelMinWidth;
        copy.buttonTextScale = source.buttonTextScale;
        return copy;
    }

    /**
     * Works on a copy, so the argument is left as it was. Each field is clamped to its own range:
     * rightPanelMinWidth 600 becomes 520, and buttonTextScale 0.3 becomes 0.5.
     */
    private static State sanitize(State raw) {
        State clean = copyOf(raw);
        clean.outerMargin = Mth.clamp(clean.outerMargin, 0, 32);
        clean.panelTop = Mth.clamp(clean.panelTop, 0, 32);
        clean.panelBottom = Mth.clamp(clean.panelBottom, 0, 32);
        clean.panelGap = Mth.clamp(clean.panelGap, 0, 64);
        clean.panelPad = Mth.clamp(clean.panelPad, 2, 24);
        clean.toolGap = Mth.clamp(clean.toolGap, 0, 16);
        clean.toolCell = Mth.clamp(clean.toolCell, 14, 48);
        clean.headerOffset = Mth.clamp(clean.headerOffset, 14, 48);
        clean.listGap = Mth.clamp(clean.listGap, 2, 24);
        clean.topBlockBottomGap = Mth.clamp(clean.topBlockBottomGap, 0, 24);
        clean.rightPanelMinWidth = Mth.clamp(clean.rightPanelMinWidth, 120, 520);
        clean.buttonTextScale = Mth.clamp(clean.buttonTextScale, 0.50D, 1.20D);
        return clean;
    }

    /**
     * Gson maps each public field to a JSON key of the same name. Any field added here must also
     * be added to copyOf, sanitize, defaults and toJavaSnippet, or it will be dropped or left
     * unclamped.
     */
    public static final class State {
        public int outerMargin;
        public int panelTop;
        public int panelBottom;
        public int panelGap;
        public int panelPad;
        public int toolGap;
        public int toolCell;
        public int headerOffset;
        public int listGap;
        public int topBlockBottomGap;
        public int rightPanelMinWidth;
        public double buttonTextScale;
    }
}
