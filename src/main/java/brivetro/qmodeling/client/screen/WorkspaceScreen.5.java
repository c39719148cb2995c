package brivetro.qmodeling.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.util.WorkspaceClipboardCodec;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private UUID controlsBoundPartId;

    private final List<AbstractWidget> codeEditorWidgets = new ArrayList<>();

    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private String codeEditorText = "";
    private int codeEditorCursor;
    private int codeEditorScrollLine;
    private final List<Integer> codeEditorLineStarts = new ArrayList<>();
    private final List<Integer> codeFindMatches = new ArrayList<>();
    private int codeFindCurrent = -1;
    private String codeFindLowerQuery = "";

    private int codeEditorAreaX;
    private int codeEditorAreaY;
    private int codeEditorAreaW;
    private int codeEditorAreaH;
    private int codeEditorPanelW;
    private int codeEditorHorizontalScroll;
    private boolean codeEditorVScrollDragging;
    private boolean codeEditorHScrollDragging;
    private int codeEditorScrollDragStartMouse;
    private int codeEditorScrollDragStartValue;
    private int codeEditorSelectionStart = -1;
    private int codeEditorSelectionEnd = -1;
    private int codeEditorSelectionAnchor = -1;
    private boolean codeEditorTextSelectionDragging;
    private boolean codeEditorDirty;
    private long codeEditorLastEditAtMs;

    private int textColor = 0xFFE5E5E5;

    private Layout layout;

    private record ColoredToken(String text, int color) {
    }

    private record Layout(int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH,
                          int rightPanelX, int rightPanelY, int rightPanelW, int rightPanelH) {
    }

    /**
     * Pushes editor text to the model only once it is dirty and at least 180 ms have passed since
     * the last edit. Called repeatedly, each call either applies the text or returns early.
     */
    private void tryApplyCodeEditorLiveChanges() {
        if (!codeEditorDirty) return;

        // Debounce: apply only after typing has paused briefly.
        long now = System.currentTimeMillis();
        if (now - codeEditorLastEditAtMs < 180L) return;

        List<WorkspacePartData> decoded = parseCodeEditorTextForCurrentMode();
        // The dirty flag is cleared before the null check, so text that fails to parse is not
        // retried until the next edit marks it dirty again.
        codeEditorDirty = false;
        if (decoded == null) return;

        boolean explicitEmpty = WorkspaceClipboardCodec.isExplicitEmptyModel(codeEditorText);
        // Unless the text explicitly asks for an empty model, a decode that yields no parts is
        // dropped rather than applied. This keeps half-typed or partly unreadable text from wiping
        // every part.
        if (!explicitEmpty
                && WorkspaceClipboardCodec.isNonEmptyModelJsonButDecodedEmpty(codeEditorText, decoded)) {
            return;
        }
        if (!explicitEmpty && decoded.isEmpty()) return;

        sendSetModelPackets(decoded, explicitEmpty);

        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) {
            workspace.replaceAllParts(decoded);
        }

        // Every part was just replaced, so the id bound to the controls may no longer name a live
        // part.
        controlsBoundPartId = null;
        updateClientSelection();
    }

    /**
     * Builds the export object. Mods lists each non-minecraft namespace once, in first-seen order,
     * and a part whose id is null is written as minecraft:air.
     */
    private JsonObject buildYuushyaJson(List<WorkspacePartData> parts) {
        JsonArray blocksArray = new JsonArray();
        Set<String> mods = new LinkedHashSet<>();

        for (WorkspacePartData part : parts) {
            ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(part.getBlockState().m_60734_());
            String blockName = blockId == null ? "minecraft:air" : blockId.toString();
            if (blockId != null && !"minecraft".equals(blockId.m_135827_())) mods.add(blockId.m_135827_());

            JsonObject state = new JsonObject();
            state.addProperty("Name", blockName);
            JsonObject properties = new JsonObject();
            for (Property<?> property : part.getBlockState().m_61147_()) {
                properties.addProperty(property.m_61708_(), getPropertyValue(part.getBlockState(), property));
            }
            state.add("Properties", properties);

            Vec3 pos = part.getPosition();
            Vec3 rot = part.getRotation();
            Vec3 scale = part.getScale();

            // Yuushya expects the position in pixels.
            Vec3 yuushyaPos = toYuushyaPosPixels(pos, scale);

            JsonObject block = new JsonObject();
            block.add("Pos", jsonVec(yuushyaPos.f_82479_, yuushyaPos.f_82480_, yuushyaPos.f_82481_));
            block.add("Rot", jsonVec(rot.f_82479_, rot.f_82480_, rot.f_82481_));
            block.add("Scales", jsonVec(scale.f_82479_, scale.f_82480_, scale.f_82481_));
            block.add("BlockState", state);
            block.addProperty("IsShown", part.isVisible());
            // BlockEntityData is written only when data is present and m_128456_ reports false.
            if (part.getBlockEntityData() != null && !part.getBlockEntityData().m_128456_()) {
                block.addProperty("BlockEntityData", part.getBlockEntityData().toString());
            }
            blocksArray.add(block);
        }

        JsonArray modsArray = new JsonArray();
        for (String mod : mods) modsArray.add(mod);
        JsonObject root = new JsonObject();
        root.add("Mods", modsArray);
        root.add("Blocks", blocksArray);
        return root;
    }

    /**
     * Key codes follow GLFW: 257/335 are Enter, 256 is Escape, and 259/261 are Backspace/Delete.
     * 263/262/265/264 are the arrow keys, 268/269 are Home/End, and 266/267 are Page Up/Down.
     * Shortcuts use the letter codes 90, 89, 65, 67, 86 and 70.
     */
    private boolean handleCodeEditorKeyPressed(int keyCode, int scanCode, int modifiers) {
        boolean findFocused = codeFindInput != null && codeFindInput.f_93624_ && codeFindInput.m_93696_();
        boolean replaceFocused = codeReplaceInput != null && codeReplaceInput.f_93624_ && codeReplaceInput.m_93696_();
        boolean findUiFocused = findFocused || replaceFocused;

        if (findFocused) {
            if (keyCode == 257 || keyCode == 335) {
                jumpFindMatch(1);
                return true;
            }
            if (keyCode == 256) {
                closeCodeEditorFromKeyboard();
                return true;
            }
            return codeFindInput.m_7933_(keyCode, scanCode, modifiers);
        }

        if (replaceFocused) {
            if (keyCode == 257 || keyCode == 335) {
                applyCodeReplaceAll();
                return true;
            }
            if (keyCode == 256) {
                closeCodeEditorFromKeyboard();
                return true;
            }
            return codeReplaceInput.m_7933_(keyCode, scanCode, modifiers);
        }

        // This key mapping closes the editor only when the text area lacks focus, so the same key
        // can still be typed into the code.
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode) && !codeEditorFocused) {
            closeCodeEditorFromKeyboard();
            return true;
        }

        if (!findUiFocused && m_96637_() && keyCode == 90) {
            undoCodeEdit();
            return true;
        }
        if (!findUiFocused && m_96637_() && keyCode == 89) {
            redoCodeEdit();
            return true;
        }
        if (!findUiFocused && m_96637_() && keyCode == 65) {
            selectAllCode();
            return true;
        }
        if (!findUiFocused && m_96637_() && keyCode == 67) {
            copyCodeEditorText();
            return true;
        }
        if (!findUiFocused && m_96637_() && keyCode == 86) {
            pasteCodeEditorTextFromClipboard();
            return true;
        }

        // Unlike the shortcuts above, the find toggle also works while the find or replace input
        // has focus.
        if (m_96637_() && keyCode == 70) {
            toggleCodeFindPanel();
            return true;
        }
        if (keyCode == 256) {
            closeCodeEditorFromKeyboard();
            return true;
        }

        // When the text area is unfocused, every remaining key is swallowed so the screen
        // underneath gets none of them.
        if (!codeEditorFocused) {
            return true;
        }

        if (keyCode == 259) {
            deleteCodeEditorBackspace();
            return true;
        }
        if (keyCode == 261) {
            deleteCodeEditorForward();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            insertCodeEditorText("\n");
            return true;
        }
        if (keyCode == 258) {
            insertCodeEditorText("  ");
            return true;
        }
        if (keyCode == 263) {
            if (codeEditorCursor > 0) moveCodeCursor(codeEditorCursor - 1, m_96638_());
            return true;
        }
        if (keyCode == 262) {
            if (codeEditorCursor < codeEditorText.length()) moveCodeCursor(codeEditorCursor + 1, m_96638_());
            return true;
        }
        if (keyCode == 268) {
            int line = codeLineForCursor();
            moveCodeCursor(codeLineStart(line), m_96638_());
            return true;
        }
        if (keyCode == 269) {
            int line = codeLineForCursor();
            moveCodeCursor(codeLineEndExclusive(line), m_96638_());
            return true;
        }
        if (keyCode == 265) {
            int line = codeLineForCursor();
            if (line > 0) {
                int column = codeColumnForCursor(line, codeEditorCursor);
                moveCodeCursor(codeIndexForLineColumn(line - 1, column), m_96638_());
            }
            return true;
        }
        if (keyCode == 264) {
            int line = codeLineForCursor();
            if (line + 1 < codeEditorLineStarts.size()) {
                int column = codeColumnForCursor(line, codeEditorCursor);
                moveCodeCursor(codeIndexForLineColumn(line + 1, column), m_96638_());
            }
            return true;
        }
        if (keyCode == 266) {
            // Paging moves one line less than a screen, at least one, leaving a line of overlap.
            scrollCodeEditor(-Math.max(1, codeVisibleLineCount() - 1));
            return true;
        }
        if (keyCode == 267) {
            scrollCodeEditor(Math.max(1, codeVisibleLineCount() - 1));
            return true;
        }
        // Unhandled keys are still consumed so they never reach the container screen.
        return true;
    }

    private void closeCodeEditorFromKeyboard() {
        if (!codeEditorOpen) return;
        setCodeEditorOpen(false, true);
        // Applying on close may keep the editor open; close it without applying then.
        if (codeEditorOpen) setCodeEditorOpen(false, false);
    }

    private boolean handleCodeEditorMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        Layout l = layout == null ? computeLayout() : layout;
        // While the editor is open, the left panel widens to the editor panel width so clicks on
        // the wider area still count as inside.
        int leftPanelWidth = codeEditorOpen ? Math.max(l.leftPanelW, codeEditorPanelW) : l.leftPanelW;
        boolean insideLeft = mouseX >= l.leftPanelX && mouseX <= l.leftPanelX + leftPanelWidth
                && mouseY >= l.leftPanelY && mouseY <= l.leftPanelY + l.leftPanelH;
        if (!insideLeft) return super.m_6375_(mouseX, mouseY, button);

        // A new press always ends any text drag still in progress.
        codeEditorTextSelectionDragging = false;

        // The find and replace inputs get the click before the other editor widgets, which skip
        // them below.
        if (handleCodeTextInputClick(codeFindInput, mouseX, mouseY, button)) return true;
        if (handleCodeTextInputClick(codeReplaceInput, mouseX, mouseY, button)) return true;

        for (AbstractWidget widget : codeEditorWidgets) {
            if (widget == codeFindInput || widget == codeReplaceInput) continue;
            if (widget.f_93624_ && widget.f_93623_ && widget.m_6375_(mouseX, mouseY, button)) return true;
        }

        int left = codeEditorAreaX;
        int top = codeEditorAreaY;
        int right = codeEditorAreaX + codeEditorAreaW;
        int bottom = codeEditorAreaY + codeEditorAreaH;
        // The 7 px strips at the right and bottom edges are reserved for the scrollbars and are
        // hit-tested before the text area.
        int contentRight = right - 7;
        int contentBottom = bottom - 7;
        if (mouseX >= contentRight && mouseX <= right && mouseY >= top && mouseY <= contentBottom) {
            int visibleLines = Math.max(1, codeVisibleLineCount());
            int totalLines = Math.max(1, codeEditorLineStarts.size());
            int trackH = Math.max(1, contentBottom - top);
            // The thumb height is visible/total of the track, clamped to at least 12 px. With 20
            // of 100 lines visible on a 200 px track it is 40 px; with 10 of 1000 it would be 2 px
            // and is raised to 12.
            int thumbH = Mth.m_14045_((int) ((double) visibleLines * trackH / totalLines), 12, trackH);
            int maxVScroll = Math.max(0, totalLines - visibleLines);
            int range = Math.max(1, trackH - thumbH);
            // The thumb offset is scroll / maxScroll of the free range. For example, scroll 40 of
            // 80 with range 160 puts it 80 px down. When maxScroll is 0 the thumb sits at the top,
            // avoiding a division by zero.
            int thumbTop = top + (maxVScroll == 0 ? 0 : (int) Math.round((double) codeEditorScrollLine / maxVScroll * range));
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbH) {
                codeEditorVScrollDragging = true;
                codeEditorScrollDragStartMouse = (int) Math.round(mouseY);
                codeEditorScrollDragStartValue = codeEditorScrollLine;
            } else {
                // Clicking the track off the thumb pages by one screen of lines, clamped to
                // 0..maxVScroll.
                codeEditorScrollLine = Mth.m_14045_(codeEditorScrollLine + (mouseY < thumbTop ? -visibleLines : visibleLines), 0, maxVScroll);
            }
            return true;
        }

        if (mouseX >= left && mouseX <= contentRight && mouseY >= contentBottom && mouseY <= bottom) {
            int contentW = Math.max(1, contentRight - left);
            int maxLineW = codeMaxLineWidthPx();
            // The 6 px subtracted is horizontal text padding, so scrolling stops once the widest
            // line's end is visible.
            int maxHScroll = Math.max(0, maxLineW - (contentW - 6));
            int trackW = Math.max(1, contentRight - left);
            int thumbW = Mth.m_14045_((int) ((contentW - 6) * (double) trackW / Math.max(contentW - 6, maxLineW)), 12, trackW);
            int range = Math.max(1, trackW - thumbW);
            int thumbLeft = left + (maxHScroll == 0 ? 0 : (int) Math.round((double) codeEditorHorizontalScroll / maxHScroll * range));
            if (mouseX >= thumbLeft && mouseX <= thumbLeft + thumbW) {
                codeEditorHScrollDragging = true;
                codeEditorScrollDragStartMouse = (int) Math.round(mouseX);
                codeEditorScrollDragStartValue = codeEditorHorizontalScroll;
            } else {
                // Clicking the horizontal track off the thumb steps 32 px, clamped to
                // 0..maxHScroll.
                codeEditorHorizontalScroll = Mth.m_14045_(codeEditorHorizontalScroll + (mouseX < thumbLeft ? -32 : 32), 0, maxHScroll);
            }
            return true;
        }

        if (isMouseInsideCodeEditorArea(mouseX, mouseY)) {
            codeEditorFocused = true;
            int clickedCursor = codeCursorFromMouse(mouseX, mouseY);
            if (m_96638_()) {
                // With the m_96638_ modifier held, the selection extends from the existing anchor,
                // or from the current cursor when no anchor is set.
                if (codeEditorSelectionAnchor < 0) codeEditorSelectionAnchor = codeEditorCursor;
                setCodeSelection(codeEditorSelectionAnchor, clickedCursor);
            } else {
                clearCodeSelection();
                codeEditorSelectionAnchor = clickedCursor;
            }
            codeEditorCursor = clickedCursor;
            codeEditorTextSelectionDragging = true;
            ensureCodeCursorVisible();
            clearCodeTextInputFocus();
            return true;
        }

        // A click inside the panel that misses the editor still unfocuses the text and is
        // consumed.
        codeEditorFocused = false;
        return true;
    }

    private boolean isMouseInsideCodeEditorArea(double mouseX, double mouseY) {
        return mouseX >= codeEditorAreaX && mouseX <= codeEditorAreaX + codeEditorAreaW
                && mouseY >= codeEditorAreaY && mouseY <= codeEditorAreaY + codeEditorAreaH;
    }

    /**
     * Lines are 10 px tall, with 3 px top and 4 px left padding. For example, mouseY = areaY + 25
     * gives floor(22 / 10) = 2, so the cursor lands on scroll line + 2.
     */
    private int codeCursorFromMouse(double mouseX, double mouseY) {
        int line = codeEditorScrollLine + Mth.m_14107_((mouseY - codeEditorAreaY - 3D) / 10D);
        line = Mth.m_14045_(line, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        String lineText = codeEditorText.substring(lineStart, lineEnd);
        int targetX = (int) Math.round(mouseX) - (codeEditorAreaX + 4 - codeEditorHorizontalScroll);
        int cursor = lineStart;
        int x = 0;
        for (int i = 0; i < lineText.length(); i++) {
            int charWidth = this.f_96547_.m_92895_(String.valueOf(lineText.charAt(i)));
            // The cursor moves past a character only when the click lies beyond half its width.
            // With a 6 px glyph, targetX 2 stays before it and 3 lands after it.
            if (targetX < x + Math.max(1, charWidth / 2)) break;
            x += charWidth;
            cursor = lineStart + i + 1;
        }
        return Mth.m_14045_(cursor, lineStart, lineEnd);
    }

    private void renderCodeEditorOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = codeEditorAreaX;
        int top = codeEditorAreaY;
        int right = codeEditorAreaX + codeEditorAreaW;
        int bottom = codeEditorAreaY + codeEditorAreaH;
        // The slightly larger rectangle behind the background forms a 1 px border.
        guiGraphics.m_280509_(left - 1, top - 1, right + 1, bottom + 1, withAlpha(0x000000, 0xE0));
        guiGraphics.m_280509_(left, top, right, bottom, withAlpha(0x1E1E1E, 0xF4));

        int contentRight = right - 7;
        int contentBottom = bottom - 7;
        renderCodeEditorText(guiGraphics, left, top, contentRight, contentBottom);

        renderCodeEditorScrollbars(guiGraphics, left, top, right, bottom, contentRight, contentBottom);

        if (codeFindInput != null && codeFindInput.f_93624_) {
            // The counter is 1-based, for example "3/7", and reads 0/0 with no matches.
            String countText = codeFindMatches.isEmpty() ? "0/0" : (codeFindCurrent + 1) + "/" + codeFindMatches.size();
            int countX = codeFindInput.m_252754_() + codeFindInput.m_5711_() + 6;
            int countY = codeFindInput.m_252907_() + 6;
            guiGraphics.m_280056_(this.f_96547_, countText, countX, countY, textColor, false);
        }
    }

    private void renderCodeEditorText(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
        int visibleLines = codeVisibleLineCount();
        // The start line is clamped in case the scroll position exceeds the current line count.
        int startLine = Mth.m_14045_(codeEditorScrollLine, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        int endLine = Math.min(codeEditorLineStarts.size(), startLine + visibleLines);
        int textX = left + 4 - codeEditorHorizontalScroll;
        int y = top + 3;
        int queryLength = codeFindLowerQuery.length();

        // The clip region is inset by 1 px and must be closed by the call at the end of this
        // method.
        guiGraphics.m_280588_(left + 1, top + 1, right - 1, bottom - 1);
        for (int line = startLine; line < endLine; line++) {
            int lineStart = codeLineStart(line);
            int lineEnd = codeLineEndExclusive(line);
            String lineText = codeEditorText.substring(lineStart, lineEnd);

            if (hasCodeSelection()) {
                int selStart = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
                int selEnd = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
                int intersectionStart = Math.max(lineStart, selStart);
                int intersectionEnd = Math.min(lineEnd, selEnd);
                if (intersectionEnd > intersectionStart) {
                    int localStart = intersectionStart - lineStart;
                    int localEnd = intersectionEnd - lineStart;
                    int highlightLeft = textX + this.f_96547_.m_92895_(lineText.substring(0, localStart));
                    // Highlights are at least 2 px wide so a selection over zero-width text stays
                    // visible.
                    int highlightRight = highlightLeft + Math.max(2, this.f_96547_.m_92895_(lineText.substring(localStart, localEnd)));
                    guiGraphics.m_280509_(highlightLeft, y, highlightRight, y + 10 - 1, withAlpha(0x2A6EA8, 0x95));
                }
            }

            if (queryLength > 0 && !codeFindMatches.isEmpty()) {
                for (int i = 0; i < codeFindMatches.size(); i++) {
                    int matchStart = codeFindMatches.get(i);
                    // This relies on codeFindMatches being in ascending order. Once a match starts
                    // at or past this line's end, no later match can fall on this line.
                    if (matchStart >= lineEnd) break;
                    if (matchStart < lineStart) continue;
                    int localStart = matchStart - lineStart;
                    // A match that runs past the line end is clipped, so only the part on this
                    // line is highlighted.
                    int localEnd = Math.min(lineText.length(), localStart + queryLength);
                    if (localStart >= localEnd) continue;

                    int highlightLeft = textX + this.f_96547_.m_92895_(lineText.substring(0, localStart));
                    int highlightRight = highlightLeft + Math.max(2, this.f_96547_.m_92895_(lineText.substring(localStart, localEnd)));
                    int highlightColor = i == codeFindCurrent ? withAlpha(0xD7BA7D, 0x96) : withAlpha(0x5A5A5A, 0x88);
                    guiGraphics.m_280509_(highlightLeft, y, highlightRight, y + 10 - 1, highlightColor);
                }
            }

            // Text is drawn after the selection and match highlights so it stays on top of them.
            int drawX = textX;
            for (ColoredToken token : tokenizeCodeLine(lineText)) {
                guiGraphics.m_280056_(this.f_96547_, token.text, drawX, y, token.color, false);
                drawX += this.f_96547_.m_92895_(token.text);
            }
            y += 10;
        }

        // The cursor blinks in 530 ms phases, drawn on even phases only.
        boolean blink = ((System.currentTimeMillis() / 530L) % 2L) == 0L;
        if (codeEditorFocused && blink) {
            int cursorLine = codeLineForCursor();
            if (cursorLine >= startLine && cursorLine < endLine) {
                int lineStart = codeLineStart(cursorLine);
                int lineEnd = codeLineEndExclusive(cursorLine);
                String beforeCursor = codeEditorText.substring(lineStart, Mth.m_14045_(codeEditorCursor, lineStart, lineEnd));
                int cursorX = textX + this.f_96547_.m_92895_(beforeCursor);
                int cursorY = top + 3 + ((cursorLine - startLine) * 10);
                guiGraphics.m_280509_(cursorX, cursorY, cursorX + 1, cursorY + 10 - 1, 0xFFE6E6E6);
            }
        }
        guiGraphics.m_280618_();
    }

}
