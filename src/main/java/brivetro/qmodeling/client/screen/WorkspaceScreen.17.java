package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {

    /**
     * The alpha is masked to its low 8 bits and the high byte of rgb is dropped, so
     * withAlpha(0x00FFFFFF, 89) gives 0x59FFFFFF.
     */
    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }

    // Linear blend between two RGB colors; t is clamped to [0, 1].
    private static int mixRgb(int fromRgb, int toRgb, double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        int fr = (fromRgb >> 16) & 0xFF;
        int fg = (fromRgb >> 8) & 0xFF;
        int fb = fromRgb & 0xFF;
        int tr = (toRgb >> 16) & 0xFF;
        int tg = (toRgb >> 8) & 0xFF;
        int tb = toRgb & 0xFF;
        // Each channel is rounded on its own. Blending 0x000000 toward 0xFFFFFF at t = 0.18 gives
        // 45.9, which rounds to 46 (0x2E), so the result is 0x2E2E2E.
        int r = (int) Math.round(fr + (tr - fr) * clamped);
        int g = (int) Math.round(fg + (tg - fg) * clamped);
        int b = (int) Math.round(fb + (tb - fb) * clamped);
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    private void applyAxisSliderColors() {
        // X column: red
        setAxisColor(this.posX, 0xE15757);
        setAxisColor(this.rotX, 0xE15757);
        setAxisColor(this.scaleX, 0xE15757);

        // Y column: green
        setAxisColor(this.posY, 0x57D26A);
        setAxisColor(this.rotY, 0x57D26A);
        setAxisColor(this.scaleY, 0x57D26A);

        // Z column: blue
        setAxisColor(this.posZ, 0x5A83F0);
        setAxisColor(this.rotZ, 0x5A83F0);
        setAxisColor(this.scaleZ, 0x5A83F0);
    }

    private static void setAxisColor(SteppedSlider slider, int rgb) {
        if (slider != null) {
            slider.setFixedFillRgb(rgb);
        }
    }

    // Cuts the text to fit maxWidth pixels, ending it with "..." when shortened.
    private String trimWithEllipsis(String value, int maxWidth) {
        if (value != null && !value.isEmpty() && maxWidth > 0) {
            if (f_96547_.m_92895_(value) <= maxWidth) {
                return value;
            }
            String suffix = "...";
            int suffixW = f_96547_.m_92895_(suffix);
            // When "..." alone is wider than maxWidth, the value is cut to maxWidth with no
            // suffix.
            if (suffixW >= maxWidth) {
                return f_96547_.m_92834_(value, maxWidth);
            }
            String base = f_96547_.m_92834_(value, maxWidth - suffixW);
            return base + suffix;
        }
        // A null or empty value, or a width of zero or less, always gives "".
        return "";
    }

    private boolean codeEditorOpen;

    private PartList partList;
    private SteppedSlider posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ;
    private EditBox folderNameInput;
    private String activeFolderName = "";

    private final Set<String> collapsedFolders = new HashSet<>();

    private void toggleFolderCollapsed(String folderName) {
        String normalized = normalizeFolderName(folderName);
        // A blank name is ignored, so the root group can never be toggled through this method.
        if (normalized.isBlank()) return;
        if (this.collapsedFolders.contains(normalized)) {
            this.collapsedFolders.remove(normalized);
        } else {
            this.collapsedFolders.add(normalized);
        }
        // The reset follows every successful toggle, so listSignature never keeps the value it had
        // before the collapse change.
        this.listSignature = "";
    }

    private boolean snakeGameOpen;
    private boolean draggingToFolder;
    private String dragTargetFolder;
    /**
     * An alpha of 89 out of 255 is about 35% opacity.
     */
    private int panelBorderColor = withAlpha(0x00FFFFFF, 89);

    private String listSignature = "";

    private record Vec2(double x, double y) {}

    private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up, double focal) {}

    private record Ray(Vec3 origin, Vec3 direction) {}

    private record ScreenPoint(double x, double y) {}

    private record VertexSnapResult(Vec3 deltaPosition, Vec3 pivotLocal) {}

    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {}

    private record TransformState(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {}

    private record HistoryEntry(List<TransformState> before, List<TransformState> after) {}

    private record GizmoDragContext(
            WorkspaceClientSelection.GizmoTool tool,
            WorkspaceClientSelection.GizmoAxis axis,
            double startMouseX,
            double startMouseY,
            double axisPixelsPerUnit,
            Vec2 axisScreenDirection,
            Vec2 rotateTangent,
            Vec3 axisDirection,
            Vec3 pivotLocal,
            boolean pivotEditing,
            UUID primaryId,
            Vec3 primaryStartPosition,
            Vec3 primaryStartRotation,
            Vec3 primaryStartScale,
            List<PartSnapshot> snapshots,
            Vec3 openOffsetStart,
            boolean deferredApply) {}

    private record EditorState(String text, int cursor) {}

    private record ColoredToken(String text, int color) {}

    private enum CodeEditorMode {
        QMODELING,
        YUUSHA
    }

    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }

    private enum TransformMode {
        NORMAL(1.0, false),
        FINE(0.02, false),
        NUMERIC(1.0, true);

        private final double step;
        private final boolean numeric;

        TransformMode(double step, boolean numeric) {
            this.step = step;
            this.numeric = numeric;
        }
    }

    private abstract class ListEntryBase extends ObjectSelectionList.Entry<ListEntryBase> {
        abstract String folderForDrop();

    }

    private class PartList extends ObjectSelectionList<ListEntryBase> {
        private boolean scrollbarDragging;
        private double scrollbarDragStartMouseY;
        private double scrollbarDragStartAmount;

        public PartList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        // Entries handle their own clicks; the list never keeps a selected entry.
        @Override
        public void m_6987_(ListEntryBase entry) {
            // Null is passed whatever the argument is, so clicks never leave a selected entry.
            super.m_6987_(null);
        }
        @Override public int m_5759_() { return this.f_93388_ - ui(14); }
        @Override public int m_5747_() { return this.f_93393_; }

        public int getViewportTop() { return this.f_93390_; }

        public int getViewportBottom() { return this.f_93391_; }

        @Override
        protected int m_5756_() {
            // The scrollbar track is ui(8) wide, so it ends exactly at f_93392_.
            return this.f_93392_ - ui(8);
        }

        private int getViewportHeight() {
            // The height is clamped to at least 1, so the later divisions never see zero.
            return Math.max(1, this.f_93391_ - this.f_93390_);
        }

        private int getThumbHeight(int viewportHeight) {
            int maxPosition = Math.max(1, this.m_5775_());
            int maxThumb = Math.max(ui(12), viewportHeight - ui(2));
            // The thumb height is viewport squared over content height. For a viewport of 100 and
            // m_5775_ of 400 that is 25, before it is clamped between ui(12) and viewport minus
            // ui(2).
            int calculated = (int)((float)viewportHeight * (float)viewportHeight / (float)maxPosition);
            return Mth.m_14045_(calculated, ui(12), maxThumb);
        }

        private int getThumbTop(int viewportHeight, int thumbHeight, int maxScroll) {
            // The thumb travels over the viewport less its own height and a ui(2) margin. For a
            // viewport of 100 and a thumb of 25 with ui(2) = 2, the range is 73. At half scroll
            // that is 36.5, rounded to 37, placed 1 pixel below the viewport top.
            int scrollRange = Math.max(1, viewportHeight - thumbHeight - ui(2));
            return this.f_93390_ + 1 + (maxScroll <= 0 ? 0 : (int)Math.round((double)scrollRange * ((double)this.m_93517_() / (double)maxScroll)));
        }

        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            int trackLeft = this.m_5756_();
            int trackRight = trackLeft + ui(8);
            return mouseX >= (double)trackLeft && mouseX <= (double)trackRight && mouseY >= (double)this.f_93390_ && mouseY <= (double)this.f_93391_;
        }

        @Override
        public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // While the code editor or snake game is open, the list neither draws nor takes input.
            // It returns false so events pass on.
            if (codeEditorOpen || snakeGameOpen) return;
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            int trackLeft = this.m_5756_();
            int trackRight = trackLeft + ui(8);
            int trackTop = this.f_93390_;
            int trackBottom = this.f_93391_;

            guiGraphics.m_280509_(trackLeft, trackTop, trackRight, trackBottom, withAlpha(0x0F1113, 244));

            int railLeft = trackLeft + ui(3);
            int railRight = railLeft + ui(2);
            guiGraphics.m_280509_(railLeft - 1, trackTop, railRight + 1, trackBottom, withAlpha(0x000000, 112));

            int maxScroll = this.m_93518_();
            // The track is always drawn, but the thumb only appears when there is something to
            // scroll.
            if (maxScroll <= 0) return;

            int viewport = getViewportHeight();
            int thumbHeight = getThumbHeight(viewport);
            int thumbTop = getThumbTop(viewport, thumbHeight, maxScroll);
            int thumbBottom = thumbTop + thumbHeight;
            guiGraphics.m_280509_(trackLeft + ui(1), thumbTop, trackRight - ui(1), thumbBottom, withAlpha(0xD0D0D0, 232));
            drawInsideBorder(guiGraphics, trackLeft + ui(1), thumbTop, trackRight - ui(1), thumbBottom, withAlpha(0xFFFFFF, 68), 1);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
                int maxScroll = this.m_93518_();
                // With nothing to scroll, a click on the track resets the amount to 0 and is still
                // consumed.
                if (maxScroll <= 0) {
                    this.m_93410_(0.0);
                    return true;
                }
                int viewport = getViewportHeight();
                int thumbHeight = getThumbHeight(viewport);
                int thumbTop = getThumbTop(viewport, thumbHeight, maxScroll);
                int thumbBottom = thumbTop + thumbHeight;
                if (mouseY >= (double)thumbTop && mouseY <= (double)thumbBottom) {
                    // The start mouse Y and start amount are stored so the drag works from total
                    // movement rather than adding up dragY, which avoids drift.
                    this.scrollbarDragging = true;
                    this.scrollbarDragStartMouseY = mouseY;
                    this.scrollbarDragStartAmount = this.m_93517_();
                } else {
                    // Clicking the track outside the thumb pages up or down.
                    double page = Math.max(ui(12), viewport * 0.85);
                    double direction = mouseY < (double)thumbTop ? -page : page;
                    this.m_93410_(Mth.m_14008_(this.m_93517_() + direction, 0.0, maxScroll));
                }
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && this.scrollbarDragging) {
                // A release is consumed only when it ends a scrollbar drag. Otherwise it goes to
                // the list as usual.
                this.scrollbarDragging = false;
                return true;
            }
            return super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && this.scrollbarDragging) {
                int maxScroll = this.m_93518_();
                if (maxScroll <= 0) {
                    this.m_93410_(0.0);
                    return true;
                }

                int viewport = getViewportHeight();
                int thumbHeight = getThumbHeight(viewport);
                int scrollRange = Math.max(1, viewport - thumbHeight - ui(2));
                double deltaY = mouseY - this.scrollbarDragStartMouseY;
                // Pixel movement is scaled by maxScroll over scrollRange. Dragging 10 pixels with
                // a range of 73 and maxScroll of 300 scrolls about 41.
                double deltaScroll = deltaY / (double)scrollRange * (double)maxScroll;
                this.m_93410_(Mth.m_14008_(this.scrollbarDragStartAmount + deltaScroll, 0.0, maxScroll));
                return true;
            }

            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (codeEditorOpen || snakeGameOpen) return false;
            return super.m_6050_(mouseX, mouseY, delta);
        }

        public void refreshEntries(List<WorkspacePartData> parts, List<String> folders) {
            // Old entries are cleared first, so each refresh rebuilds the whole list.
            this.m_93516_();
            Map<String, List<WorkspacePartData>> grouped = new LinkedHashMap<>();
            // The root group is added first, so it always leads the list even when empty.
            // LinkedHashMap keeps root first, then the listed folders in the given order, then
            // folders seen only on parts.
            grouped.put("", new ArrayList<>());
            for (String folder : folders) {
                String normalized = normalizeFolderName(folder);
                // Blank names are skipped here, and names that normalize to the same value merge
                // into one group.
                if (!normalized.isBlank()) {
                    grouped.computeIfAbsent(normalized, ignored -> new ArrayList<>());
                }
            }
            for (WorkspacePartData part : parts) {
                String folder = normalizeFolderName(part.getFolder());
                grouped.computeIfAbsent(folder, ignored -> new ArrayList<>()).add(part);
            }
            for (Map.Entry<String, List<WorkspacePartData>> entry : grouped.entrySet()) {
                String folderName = entry.getKey();
                List<WorkspacePartData> folderParts = entry.getValue();
                // The header is always added, and its count includes parts hidden by a collapse.
                boolean collapsed = isFolderCollapsed(folderName);
                this.m_7085_(new FolderEntry(folderName, folderParts.size(), collapsed));
                if (collapsed) continue;
                for (WorkspacePartData part : folderParts) {
                    this.m_7085_(new PartEntry(part, folderName));
                }
            }
        }

        public String getFolderAt(double mouseX, double mouseY) {
            ListEntryBase entry = this.m_93412_(mouseX, mouseY);
            // Null means no entry lies under the point, so there is no drop folder.
            if (entry == null) {
                return null;
            }
            return entry.folderForDrop();
        }

    }

    private class FolderEntry extends ListEntryBase {
        private final String folderName;
        private final int partCount;
        private final boolean collapsed;

        private FolderEntry(String folderName, int partCount, boolean collapsed) {
            // The name is normalized again so the comparisons with activeFolderName and
            // dragTargetFolder are made on normalized forms.
            this.folderName = normalizeFolderName(folderName);
            this.partCount = partCount;
            this.collapsed = collapsed;
        }

        @Override
        public Component m_142172_() {
            // A blank name reads as the literal "Root" here, while the drawn row uses a
            // translation key instead.
            return Component.m_237113_(this.folderName.isBlank() ? "Root" : this.folderName);
        }

        @Override
        String folderForDrop() {
            return this.folderName;
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button == 0) {
                if (isCollapseToggleHit(mouseX)) {
                    toggleFolderCollapsed(this.folderName);
                    return true;
                }
                selectFolder(this.folderName);
                return true;
            }
            // A right click only marks the folder active and copies its name into the input. It
            // does not select the folder.
            if (button == 1) {
                activeFolderName = this.folderName;
                if (folderNameInput != null) {
                    folderNameInput.m_94144_(this.folderName);
                }
                return true;
            }
            return false;
        }

        private boolean isCollapseToggleHit(double mouseX) {
            if (WorkspaceScreen.this.partList == null) return false;
            int rowLeft = WorkspaceScreen.this.partList.m_5747_();
            int rowWidth = WorkspaceScreen.this.partList.m_5759_();
            // Only X is checked. The rightmost ui(14) of the row toggles the collapse, matching
            // the width removed in m_5759_.
            int toggleLeft = rowLeft + rowWidth - ui(14);
            return mouseX >= (double)toggleLeft;
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            boolean active = normalizeFolderName(activeFolderName).equals(this.folderName);
            int rowBottom = top + height - 1;

            int shadowOffset = ui(2);
            guiGraphics.m_280509_(left, top + shadowOffset, left + width, rowBottom + shadowOffset, withAlpha(0x000000, 112));

            int accentRgb = getFolderAccentColor(this.folderName);
            // Active rows blend less toward the dark base (0.1 against 0.2), and hovered rows are
            // more opaque.
            int folderBg = withAlpha(mixRgb(accentRgb, 0x101417, active ? 0.1 : 0.2), hovering ? 240 : 220);
            // The drop-target highlight replaces the active and hover colours.
            if (draggingToFolder && this.folderName.equals(dragTargetFolder)) {
                folderBg = withAlpha(mixRgb(accentRgb, 0xFFFFFF, 0.18), 240);
            }
            guiGraphics.m_280509_(left, top, left + width, rowBottom, folderBg);
            drawInsideBorder(guiGraphics, left, top, left + width, rowBottom, panelBorderColor, 1);

            String folderTitle = this.folderName.isBlank() ? net.minecraft.network.chat.Component.m_237115_("screen.qmodeling.folder_ungrouped").getString() : this.folderName;
            String text = folderTitle + " (" + this.partCount + ")";
            String foldSymbol = this.collapsed ? "▸" : "▾";
            // The text is centred vertically but kept at least ui(3) below the row top.
            int textY = top + Math.max(ui(3), (height - f_96547_.f_92712_) / 2);

            // Trimming at width minus ui(26) leaves room for the fold symbol drawn ui(12) from the
            // right edge.
            drawShadowedString(guiGraphics, Component.m_237113_(trimWithEllipsis(text, width - ui(26))),
                    left + ui(6),
                    textY,
                    -1);
            drawShadowedString(guiGraphics, Component.m_237113_(foldSymbol),
                    left + width - ui(12),
                    textY,
                    -1);
        }
    }
}
