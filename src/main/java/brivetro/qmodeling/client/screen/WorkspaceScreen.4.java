package brivetro.qmodeling.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.util.WorkspaceClipboardCodec;

/**
 * Container screen for the workspace with a text code editor that shows the parts as JSON in one
 * of two modes and can write the edited text back as the new part list.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Insertion-ordered so selected ids keep the order in which they were picked.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private UUID primarySelectedId;
    private UUID controlsBoundPartId;
    private UUID copyFocusedId;

    private StyledButton codeEditorModeButton;
    private StyledButton codeEditorFindButton;
    private StyledButton codeEditorFindPrevButton;
    private StyledButton codeEditorFindNextButton;
    private StyledButton codeEditorReplaceAllButton;
    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private CodeEditorMode codeEditorMode = CodeEditorMode.QMODELING;
    private String codeEditorText = "";
    private int codeEditorCursor;
    private int codeEditorScrollLine;
    /**
     * Offset of the first character of each line; the first entry is always 0 and each newline
     * adds the offset just after it.
     */
    private final List<Integer> codeEditorLineStarts = new ArrayList<>();
    private final Deque<EditorState> codeEditorUndoStack = new ArrayDeque<>();
    private final Deque<EditorState> codeEditorRedoStack = new ArrayDeque<>();
    private final List<Integer> codeFindMatches = new ArrayList<>();
    /**
     * -1 means no current find match.
     */
    private int codeFindCurrent = -1;
    private String codeFindLowerQuery = "";
    private int codeEditorAreaH;
    /**
     * Selection bounds use -1 for no selection; setCodeSelection keeps start at or below end.
     */
    private int codeEditorSelectionStart = -1;
    private int codeEditorSelectionEnd = -1;
    private int codeEditorSelectionAnchor = -1;
    private boolean codeEditorDirty;
    private long codeEditorLastEditAtMs;

    private enum CodeEditorMode {
        QMODELING,
        YUUSHA
    }

    /**
     * Only visible, active inputs whose bounds contain the click get it; focus moves only when the
     * input reports the click as handled.
     */
    private boolean handleCodeTextInputClick(EditBox input, double mouseX, double mouseY, int button) {
        if (input == null || !input.f_93624_ || !input.f_93623_) return false;
        if (!input.m_5953_(mouseX, mouseY)) return false;
        boolean handled = input.m_6375_(mouseX, mouseY, button);
        if (handled) {
            focusCodeTextInput(input);
        }
        return handled;
    }

    /**
     * Prev/next need at least one match, but replace-all only needs a non-blank query.
     */
    private void syncCodeEditorWidgetState() {
        if (codeEditorModeButton != null) {
            Component modeValue = Component.m_237115_("screen.qmodeling.code_mode_value." + codeEditorMode.name().toLowerCase(Locale.ROOT));
            codeEditorModeButton.m_93666_(Component.m_237110_("screen.qmodeling.code_mode", modeValue));
        }
        if (codeEditorFindButton != null) {
            codeEditorFindButton.setAccent(codeEditorOpen);
        }
        if (codeEditorFindPrevButton != null) {
            codeEditorFindPrevButton.f_93623_ = codeEditorOpen && codeFindInput != null && codeFindInput.f_93624_ && !codeFindMatches.isEmpty();
        }
        if (codeEditorFindNextButton != null) {
            codeEditorFindNextButton.f_93623_ = codeEditorOpen && codeFindInput != null && codeFindInput.f_93624_ && !codeFindMatches.isEmpty();
        }
        if (codeEditorReplaceAllButton != null) {
            codeEditorReplaceAllButton.f_93623_ = codeEditorOpen && codeFindInput != null && codeFindInput.f_93624_ && !codeFindInput.m_94155_().isBlank();
        }
    }

    /**
     * The text is parsed under the current mode before switching, so invalid text keeps its mode
     * and contents instead of being reformatted. History is cleared because undo would restore
     * text in the other format.
     */
    private void cycleCodeEditorMode() {
        List<WorkspacePartData> parsed = parseCodeEditorTextForCurrentMode();
        if (parsed == null) {
            showEditorMessage(Component.m_237115_("message.qmodeling.code_invalid"));
            return;
        }
        codeEditorMode = codeEditorMode == CodeEditorMode.QMODELING ? CodeEditorMode.YUUSHA : CodeEditorMode.QMODELING;
        setCodeEditorText(formatPartsForCodeEditor(parsed, codeEditorMode), true);
        syncCodeEditorWidgetState();
    }

    private String buildCodeTextFromCurrentParts(CodeEditorMode mode) {
        return formatPartsForCodeEditor(getParts(), mode);
    }

    /**
     * The QMODELING output is re-parsed only to pretty-print it; if the codec output is not valid
     * JSON it is returned as is.
     */
    private String formatPartsForCodeEditor(List<WorkspacePartData> parts, CodeEditorMode mode) {
        if (mode == CodeEditorMode.YUUSHA) {
            return PRETTY_GSON.toJson(buildYuushyaJson(parts));
        }

        try {
            JsonElement parsed = JsonParser.parseString(WorkspaceClipboardCodec.encode(parts));
            return PRETTY_GSON.toJson(parsed);
        } catch (Exception ignored) {
            return WorkspaceClipboardCodec.encode(parts);
        }
    }

    /**
     * Only checks for a top-level object with the mode's key ("parts" or "Blocks"); the contents
     * are left to the decoder.
     */
    private boolean validateCodeEditorJsonForMode(String source, CodeEditorMode mode) {
        if (source == null || source.isBlank()) return false;
        try {
            JsonElement parsed = JsonParser.parseString(source);
            if (!parsed.isJsonObject()) return false;
            JsonObject object = parsed.getAsJsonObject();
            return mode == CodeEditorMode.QMODELING ? object.has("parts") : object.has("Blocks");
        } catch (Exception ignored) {
            return false;
        }
    }

    private List<WorkspacePartData> parseCodeEditorTextForCurrentMode() {
        if (!validateCodeEditorJsonForMode(codeEditorText, codeEditorMode)) return null;
        return WorkspaceClipboardCodec.decode(codeEditorText);
    }

    /**
     * Returns false and leaves the workspace untouched on any rejection. An empty part list is
     * accepted only when the text is an explicit empty model, so a typo cannot silently wipe every
     * part.
     */
    private boolean applyCodeEditorChanges() {
        List<WorkspacePartData> decoded = parseCodeEditorTextForCurrentMode();
        if (decoded == null) {
            showEditorMessage(Component.m_237115_("message.qmodeling.code_invalid"));
            return false;
        }

        boolean explicitEmpty = WorkspaceClipboardCodec.isExplicitEmptyModel(codeEditorText);
        if (!explicitEmpty && WorkspaceClipboardCodec.isNonEmptyModelJsonButDecodedEmpty(codeEditorText, decoded)) {
            showEditorMessage(Component.m_237115_("message.qmodeling.code_invalid"));
            return false;
        }

        if (!explicitEmpty && decoded.isEmpty()) {
            showEditorMessage(Component.m_237115_("message.qmodeling.code_invalid"));
            return false;
        }

        // Packets go out before the local copy is replaced, with the explicit-empty flag passed
        // along.
        sendSetModelPackets(decoded, explicitEmpty);

        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) {
            workspace.replaceAllParts(decoded);
        }

        // Selection and focus ids are dropped because they may point at parts that no longer
        // exist.
        codeEditorDirty = false;
        selectedIds.clear();
        primarySelectedId = null;
        copyFocusedId = null;
        controlsBoundPartId = null;
        updateClientSelection();
        return true;
    }

    /**
     * Does nothing when there is no client or player to show the message to.
     */
    private void showEditorMessage(Component message) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(message, true);
        }
    }

    /**
     * Copies the selected range, or the whole text when nothing is selected.
     */
    private void copyCodeEditorText() {
        if (this.f_96541_ == null) return;
        String value;
        if (hasCodeSelection()) {
            int from = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
            int to = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
            value = codeEditorText.substring(from, to);
        } else {
            value = codeEditorText == null ? "" : codeEditorText;
        }
        this.f_96541_.f_91068_.m_90911_(value);
    }

    /**
     * A null clipboard becomes empty, which the insert ignores. The second refresh moves the
     * cursor to the first find match, if there is one.
     */
    private void pasteCodeEditorTextFromClipboard() {
        if (this.f_96541_ == null) return;
        String clipboard = this.f_96541_.f_91068_.m_90876_();
        if (clipboard == null) {
            clipboard = "";
        }
        insertCodeEditorText(clipboard);
        codeEditorFocused = true;
        refreshCodeFindMatches(true);
    }

    /**
     * "\r\n" is replaced before lone '\r', so "a\r\nb" becomes "a\nb" rather than two newlines.
     * The old cursor is clamped into the new text, and line starts are rebuilt before the scroll
     * check that reads them.
     */
    private void setCodeEditorText(String text, boolean clearHistory) {
        codeEditorText = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        codeEditorCursor = Mth.m_14045_(codeEditorCursor, 0, codeEditorText.length());
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        if (clearHistory) {
            codeEditorUndoStack.clear();
            codeEditorRedoStack.clear();
        }
    }

    private void clearCodeSelection() {
        codeEditorSelectionStart = -1;
        codeEditorSelectionEnd = -1;
    }

    /**
     * An empty range counts as no selection.
     */
    private boolean hasCodeSelection() {
        return codeEditorSelectionStart >= 0 && codeEditorSelectionEnd >= 0 && codeEditorSelectionStart != codeEditorSelectionEnd;
    }

    /**
     * Collapsed ranges are stored as no selection, e.g. (4, 4) leaves both bounds at -1.
     */
    private void setCodeSelection(int start, int end) {
        int clampedStart = Mth.m_14045_(start, 0, codeEditorText.length());
        int clampedEnd = Mth.m_14045_(end, 0, codeEditorText.length());
        codeEditorSelectionStart = Math.min(clampedStart, clampedEnd);
        codeEditorSelectionEnd = Math.max(clampedStart, clampedEnd);
        if (codeEditorSelectionStart == codeEditorSelectionEnd) {
            clearCodeSelection();
        }
    }

    /**
     * On empty text a 0..0 selection would be empty, so none is set. Otherwise the anchor sits at
     * 0 and the cursor at the end.
     */
    private void selectAllCode() {
        if (codeEditorText.isEmpty()) {
            codeEditorCursor = 0;
            clearCodeSelection();
            codeEditorSelectionAnchor = 0;
            return;
        }

        codeEditorSelectionStart = 0;
        codeEditorSelectionEnd = codeEditorText.length();
        codeEditorSelectionAnchor = 0;
        codeEditorCursor = codeEditorText.length();
        ensureCodeCursorVisible();
    }

    /**
     * When extending, a missing anchor starts at the old cursor; without extending, the anchor
     * follows the cursor for the next shift-move.
     */
    private void moveCodeCursor(int newCursor, boolean extendSelection) {
        int clamped = Mth.m_14045_(newCursor, 0, codeEditorText.length());
        if (extendSelection) {
            if (codeEditorSelectionAnchor < 0) {
                codeEditorSelectionAnchor = codeEditorCursor;
            }
            setCodeSelection(codeEditorSelectionAnchor, clamped);
        } else {
            clearCodeSelection();
            codeEditorSelectionAnchor = clamped;
        }
        codeEditorCursor = clamped;
        ensureCodeCursorVisible();
    }

    /**
     * For "ab\ncd\n" this gives [0, 3, 6]; a trailing newline yields an empty last line.
     */
    private void rebuildCodeEditorLineStarts() {
        codeEditorLineStarts.clear();
        codeEditorLineStarts.add(0);
        for (int i = 0; i < codeEditorText.length(); i++) {
            if (codeEditorText.charAt(i) == '\n') codeEditorLineStarts.add(i + 1);
        }
    }

    /**
     * Skips a snapshot identical to the last one, keeps at most 200 by dropping the oldest, and
     * any new edit clears redo.
     */
    private void pushCodeUndoState() {
        if (!codeEditorUndoStack.isEmpty()) {
            EditorState last = codeEditorUndoStack.peekLast();
            if (last != null && last.text.equals(codeEditorText) && last.cursor == codeEditorCursor) {
                return;
            }
        }
        codeEditorUndoStack.addLast(new EditorState(codeEditorText, codeEditorCursor));
        while (codeEditorUndoStack.size() > 200) {
            codeEditorUndoStack.removeFirst();
        }
        codeEditorRedoStack.clear();
    }

    /**
     * The current state moves to redo before the snapshot is restored, so redo can return to it.
     */
    private void undoCodeEdit() {
        if (codeEditorUndoStack.isEmpty()) return;
        codeEditorRedoStack.addLast(new EditorState(codeEditorText, codeEditorCursor));
        EditorState state = codeEditorUndoStack.removeLast();
        codeEditorText = state.text;
        codeEditorCursor = Mth.m_14045_(state.cursor, 0, codeEditorText.length());
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        markCodeEditorDirty();
    }

    private void redoCodeEdit() {
        if (codeEditorRedoStack.isEmpty()) return;
        codeEditorUndoStack.addLast(new EditorState(codeEditorText, codeEditorCursor));
        EditorState state = codeEditorRedoStack.removeLast();
        codeEditorText = state.text;
        codeEditorCursor = Mth.m_14045_(state.cursor, 0, codeEditorText.length());
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        markCodeEditorDirty();
    }

    /**
     * Replaces the selection if there is one and puts the cursor after the inserted text, e.g.
     * "hello" with 1..3 selected and "XY" gives "hXYlo", cursor 3.
     */
    private void insertCodeEditorText(String inserted) {
        if (inserted == null || inserted.isEmpty()) return;
        pushCodeUndoState();
        String normalized = inserted.replace("\r\n", "\n").replace('\r', '\n');
        int insertStart = codeEditorCursor;
        int insertEnd = codeEditorCursor;
        if (hasCodeSelection()) {
            insertStart = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
            insertEnd = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
        }
        codeEditorText = codeEditorText.substring(0, insertStart) + normalized + codeEditorText.substring(insertEnd);
        codeEditorCursor = insertStart + normalized.length();
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        markCodeEditorDirty();
    }

    /**
     * With no selection this removes the one char before the cursor; nothing happens at offset 0.
     */
    private void deleteCodeEditorBackspace() {
        if (codeEditorText.isEmpty()) return;
        if (!hasCodeSelection() && codeEditorCursor <= 0) return;
        pushCodeUndoState();
        if (hasCodeSelection()) {
            int from = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
            int to = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
            codeEditorText = codeEditorText.substring(0, from) + codeEditorText.substring(to);
            codeEditorCursor = from;
        } else {
            codeEditorText = codeEditorText.substring(0, codeEditorCursor - 1) + codeEditorText.substring(codeEditorCursor);
            codeEditorCursor--;
        }
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        markCodeEditorDirty();
    }

    /**
     * Forward delete keeps the cursor where it is; nothing happens at the end of the text.
     */
    private void deleteCodeEditorForward() {
        if (codeEditorText.isEmpty()) return;
        if (!hasCodeSelection() && codeEditorCursor >= codeEditorText.length()) return;
        pushCodeUndoState();
        if (hasCodeSelection()) {
            int from = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
            int to = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
            codeEditorText = codeEditorText.substring(0, from) + codeEditorText.substring(to);
            codeEditorCursor = from;
        } else {
            codeEditorText = codeEditorText.substring(0, codeEditorCursor) + codeEditorText.substring(codeEditorCursor + 1);
        }
        clearCodeSelection();
        codeEditorSelectionAnchor = codeEditorCursor;
        rebuildCodeEditorLineStarts();
        ensureCodeCursorVisible();
        refreshCodeFindMatches(false);
        markCodeEditorDirty();
    }

    /**
     * The last line's bound is length + 1 so a cursor at the very end still maps to the last line.
     */
    private int codeLineForCursor() {
        int cursor = Mth.m_14045_(codeEditorCursor, 0, codeEditorText.length());
        for (int i = 0; i < codeEditorLineStarts.size(); i++) {
            int start = codeEditorLineStarts.get(i);
            int next = i + 1 < codeEditorLineStarts.size() ? codeEditorLineStarts.get(i + 1) : codeEditorText.length() + 1;
            if (cursor >= start && cursor < next) return i;
        }
        return Math.max(0, codeEditorLineStarts.size() - 1);
    }

    private int codeLineStart(int line) {
        if (codeEditorLineStarts.isEmpty()) return 0;
        int clamped = Mth.m_14045_(line, 0, codeEditorLineStarts.size() - 1);
        return codeEditorLineStarts.get(clamped);
    }

    /**
     * The end excludes the line's newline; the last line ends at the text length.
     */
    private int codeLineEndExclusive(int line) {
        int clamped = Mth.m_14045_(line, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        if (clamped + 1 < codeEditorLineStarts.size()) {
            return Math.max(codeLineStart(clamped), codeEditorLineStarts.get(clamped + 1) - 1);
        }
        return codeEditorText.length();
    }

    private int codeColumnForCursor(int line, int cursor) {
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        return Mth.m_14045_(cursor - lineStart, 0, Math.max(0, lineEnd - lineStart));
    }

    /**
     * Columns past the line end snap to it, e.g. column 9 on a 4-char line gives lineStart + 4.
     */
    private int codeIndexForLineColumn(int line, int column) {
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        int maxColumn = Math.max(0, lineEnd - lineStart);
        return lineStart + Mth.m_14045_(column, 0, maxColumn);
    }

    /**
     * At least one line, e.g. codeEditorAreaH 113 gives (113 - 13) / 10 = 10 lines.
     */
    private int codeVisibleLineCount() {
        return Math.max(1, (codeEditorAreaH - 13) / 10);
    }

    /**
     * Scrolls only as far as needed to show the cursor line, then clamps so the last page is never
     * past the last line.
     */
    private void ensureCodeCursorVisible() {
        int line = codeLineForCursor();
        int visible = codeVisibleLineCount();
        if (line < codeEditorScrollLine) {
            codeEditorScrollLine = line;
        } else if (line >= codeEditorScrollLine + visible) {
            codeEditorScrollLine = line - visible + 1;
        }
        int maxScroll = Math.max(0, codeEditorLineStarts.size() - visible);
        codeEditorScrollLine = Mth.m_14045_(codeEditorScrollLine, 0, maxScroll);
    }

    private void scrollCodeEditor(int deltaLines) {
        int visible = codeVisibleLineCount();
        int maxScroll = Math.max(0, codeEditorLineStarts.size() - visible);
        codeEditorScrollLine = Mth.m_14045_(codeEditorScrollLine + deltaLines, 0, maxScroll);
    }

    /**
     * Matching is case-insensitive via Locale.ROOT lowercasing; blank or multi-line queries give
     * no matches. Search resumes at index + 1, so overlapping matches count: "aa" in "aaa" gives 0
     * and 1.
     */
    private void refreshCodeFindMatches(boolean jumpToFirst) {
        codeFindMatches.clear();
        codeFindCurrent = -1;
        codeFindLowerQuery = "";
        if (codeFindInput == null) {
            syncCodeEditorWidgetState();
            return;
        }

        String query = codeFindInput.m_94155_();
        if (query == null || query.isBlank()) {
            syncCodeEditorWidgetState();
            return;
        }
        String loweredQuery = query.toLowerCase(Locale.ROOT);
        if (loweredQuery.contains("\n") || loweredQuery.contains("\r")) {
            syncCodeEditorWidgetState();
            return;
        }
        String loweredText = codeEditorText.toLowerCase(Locale.ROOT);
        int index = loweredText.indexOf(loweredQuery);
        while (index >= 0) {
            codeFindMatches.add(index);
            index = loweredText.indexOf(loweredQuery, index + 1);
        }
        codeFindLowerQuery = loweredQuery;
        if (!codeFindMatches.isEmpty()) {
            if (jumpToFirst) {
                codeFindCurrent = 0;
                focusCurrentFindMatch();
            } else {
                // Without a jump, the current match is the last one starting at or before the
                // cursor, else the first.
                int cursorMatch = -1;
                for (int i = 0; i < codeFindMatches.size(); i++) {
                    if (codeFindMatches.get(i) <= codeEditorCursor) {
                        cursorMatch = i;
                    } else {
                        break;
                    }
                }
                codeFindCurrent = cursorMatch >= 0 ? cursorMatch : 0;
            }
        }
        syncCodeEditorWidgetState();
    }

    /**
     * Wraps both ways, e.g. 3 matches, current 0, direction -1 gives 2.
     */
    private void jumpFindMatch(int direction) {
        if (codeFindMatches.isEmpty()) return;
        int size = codeFindMatches.size();
        int next = codeFindCurrent + direction;
        while (next < 0) next += size;
        codeFindCurrent = next % size;
        focusCurrentFindMatch();
    }

    /**
     * Moves the cursor to the match start without selecting it.
     */
    private void focusCurrentFindMatch() {
        if (codeFindCurrent < 0 || codeFindCurrent >= codeFindMatches.size()) return;
        codeEditorCursor = codeFindMatches.get(codeFindCurrent);
        ensureCodeCursorVisible();
    }

    /**
     * Unlike find, replacement resumes after each match, so matches never overlap: "aa" in "aaa"
     * with "b" gives "ba". The undo snapshot is pushed first and history is kept, so the whole
     * replace undoes in one step.
     */
    private void applyCodeReplaceAll() {
        if (codeFindInput == null || codeReplaceInput == null) return;
        String query = codeFindInput.m_94155_();
        if (query == null || query.isBlank()) return;

        String loweredQuery = query.toLowerCase(Locale.ROOT);
        if (loweredQuery.contains("\n") || loweredQuery.contains("\r")) return;

        String loweredText = codeEditorText.toLowerCase(Locale.ROOT);
        if (!loweredText.contains(loweredQuery)) return;
        pushCodeUndoState();

        String replacement = codeReplaceInput.m_94155_();
        StringBuilder builder = new StringBuilder(codeEditorText.length());
        int cursor = 0;
        int index = loweredText.indexOf(loweredQuery);
        while (index >= 0) {
            builder.append(codeEditorText, cursor, index);
            builder.append(replacement);
            cursor = index + query.length();
            index = loweredText.indexOf(loweredQuery, cursor);
        }
        builder.append(codeEditorText.substring(cursor));

        codeEditorCursor = Mth.m_14045_(builder.length(), 0, builder.length());
        setCodeEditorText(builder.toString(), false);
        markCodeEditorDirty();
        // The cursor ends at the first remaining match if the replacement still contains the
        // query, otherwise at the end of the text.
        refreshCodeFindMatches(true);
    }

    private void markCodeEditorDirty() {
        codeEditorDirty = true;
        codeEditorLastEditAtMs = System.currentTimeMillis();
    }

    /**
     * Undo/redo snapshot of the text and cursor only; selection is not restored.
     */
    private record EditorState(String text, int cursor) {}

}
