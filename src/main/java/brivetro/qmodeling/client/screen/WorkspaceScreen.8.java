package brivetro.qmodeling.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Insertion order matters: whenever the primary is lost, the first remaining id is promoted.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private UUID primarySelectedId;
    private PartList partList;
    private Button transformSpaceButton;
    private ScaleBehavior scaleBehavior = ScaleBehavior.LOCAL;
    /**
     * The part whose values were last loaded into the controls; setting it to null forces a reload
     * on the next refresh.
     */
    private UUID controlsBoundPartId;
    private UUID copyFocusedId;
    private UUID rangeSelectionAnchorId;
    private GizmoDragContext gizmoDragContext;

    private StyledButton undoButton;
    private StyledButton redoButton;
    private StyledButton replaceButton;
    private StyledButton folderDeleteButton;
    private StyledButton renameEntryButton;
    private EditBox themeHexInput;
    private EditBox folderNameInput;
    private Button applyGuiHexButton;
    private Button applyTextHexButton;
    private boolean codeEditorOpen;
    private int codeEditorAreaX;
    private int codeEditorAreaW;
    private int codeEditorHorizontalScroll;

    private String activeFolderName = "";
    private final Set<String> collapsedFolders = new HashSet<>();
    private final Map<String, Integer> folderAccentColors = new LinkedHashMap<>();
    private boolean folderCollapseInitialized;
    private UUID pendingDragPartId;
    private boolean draggingToFolder;
    private String dragTargetFolder;
    private String themeHex = "2B2B2B";
    private final Deque<HistoryEntry> undoStack = new ArrayDeque<>();
    private final Deque<HistoryEntry> redoStack = new ArrayDeque<>();
    /**
     * Starts empty so the first refresh always builds the list.
     */
    private String listSignature = "";
    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }
    private double propertyPanelScroll;

    private abstract class ListEntryBase extends ObjectSelectionList.Entry<ListEntryBase> {
        abstract String folderForDrop();
    }

    /**
     * Wheel events are tried in order: code editor, hovered slider, property panel, world area,
     * then the parent screen. Each branch that handles the event returns true.
     */
    @Override
    public boolean m_6050_(double pMouseX, double pMouseY, double pDelta) {
        if (this.codeEditorOpen && this.isMouseInsideCodeEditorArea(pMouseX, pMouseY)) {
            // Shift + wheel scrolls the code editor horizontally
            if (this.m_96638_()) {
                int contentLeft = this.codeEditorAreaX;
                int contentRight = this.codeEditorAreaX + this.codeEditorAreaW;
                // The right 7 px are excluded from the text width, and 6 px more slack is taken
                // below. With a 200 px area and a 400 px widest line, textWidth is 193 and
                // maxScroll is 400 - 187 = 213.
                int textAreaRight = contentRight - 7;
                int textWidth = Math.max(1, textAreaRight - contentLeft);
                int maxLineWidth = this.codeMaxLineWidthPx();
                int maxScroll = Math.max(0, maxLineWidth - (textWidth - 6));
                // Each notch moves 18 px. A negative delta scrolls right, so a delta of -1 adds 18
                // before clamping to [0, maxScroll].
                int next = this.codeEditorHorizontalScroll + (int)Math.round(-pDelta * 18.0D);
                this.codeEditorHorizontalScroll = Mth.m_14045_(next, 0, maxScroll);
            } else {
                // Only the sign of the delta is used, so one event moves one step however large
                // the delta is.
                this.scrollCodeEditor((int)Math.signum(-pDelta));
            }
            return true;
        }
        SteppedSlider hoveredSlider = this.findSliderAt(pMouseX, pMouseY);
        if (hoveredSlider != null && pDelta != 0.0D) {
            // A zero delta skips the slider and falls through to the later branches.
            this.nudgeSlider(hoveredSlider, pDelta > 0.0D ? 1 : -1, this.getHoveredSliderWheelStep(hoveredSlider));
            return true;
        } else if (this.isMouseOverPropertyPanel(pMouseX, pMouseY)) {
            // The panel moves one row spacing per event, regardless of the delta's magnitude.
            this.setPropertyPanelScroll(this.propertyPanelScroll + Math.signum(-pDelta) * (double)this.uiRowSpacing());
            return true;
        } else if (this.isPointerInWorldArea(pMouseX, pMouseY) && this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            // Wheel over the world moves the player along the look direction
            Vec3 look = this.f_96541_.f_91074_.m_20154_().m_82541_();
            // The holding modifier gives finer motion: one notch moves 0.08 units along the
            // normalized look vector instead of 0.24.
            double step = this.m_96638_() ? 0.08D : 0.24D;
            Vec3 motion = look.m_82490_(pDelta * step);
            // Yaw and pitch are passed back unchanged, so only the position moves.
            this.f_96541_.f_91074_.m_7678_(
                    this.f_96541_.f_91074_.m_20185_() + motion.f_82479_,
                    this.f_96541_.f_91074_.m_20186_() + motion.f_82480_,
                    this.f_96541_.f_91074_.m_20189_() + motion.f_82481_,
                    this.f_96541_.f_91074_.m_146908_(),
                    this.f_96541_.f_91074_.m_146909_()
            );
            return true;
        } else {
            return super.m_6050_(pMouseX, pMouseY, pDelta);
        }
    }

    /**
     * With no workspace, parts and folders are treated as empty, which empties the selection
     * through retainSelection.
     */
    private void refreshAll() {
        WorkspaceBlockEntity workspace = this.getWorkspaceEntity();
        this.syncThemeFromWorkspace(workspace);
        this.syncScaleBehaviorFromWorkspace(workspace);
        List<WorkspacePartData> parts = workspace != null ? workspace.getPartsView() : List.of();
        List<String> folders = workspace != null ? workspace.getFoldersView() : List.of();
        this.syncFolderVisualState(folders, workspace);
        // Rebuild the list entries only when parts or folders changed
        String signature = buildListSignature(parts, folders);
        if (!signature.equals(this.listSignature)) {
            this.partList.refreshEntries(parts, folders);
            this.listSignature = signature;
        }
        // The active folder is reset when it no longer exists.
        if (!this.activeFolderName.isBlank() && !folders.contains(this.activeFolderName)) {
            this.activeFolderName = "";
        }
        // This must run before the primary part is read below, so primarySelectedId never names a
        // part that no longer exists.
        this.retainSelection(parts);

        WorkspacePartData selected = this.getPrimarySelectedPart();
        // While a gizmo or slider drag is in progress, the controls are not reloaded from the
        // part, so the dragged values are not overwritten. controlsBoundPartId stays unchanged, so
        // the reload happens on the first refresh after the drag ends.
        boolean controlsBusy = this.gizmoDragContext != null || this.isAnySliderDragging();
        if (selected == null) {
            this.controlsBoundPartId = null;
        } else if (!controlsBusy && !selected.getId().equals(this.controlsBoundPartId)) {
            this.syncControlsFromPart(selected);
            this.controlsBoundPartId = selected.getId();
        }

        this.updatePropertyButtons(selected);
        this.updateVisibilityButton(selected);
        this.syncPivotInputsFromCurrent();
        if (this.replaceButton != null) {
            this.replaceButton.f_93623_ = selected != null;
        }
        if (this.applyTextHexButton != null) {
            this.applyTextHexButton.f_93623_ = selected != null && selected.isTextDisplayPart();
        }
        if (this.applyGuiHexButton != null) {
            this.applyGuiHexButton.f_93623_ = true;
        }
        if (this.transformSpaceButton != null) {
            this.transformSpaceButton.f_93623_ = selected != null;
        }
        if (this.undoButton != null) {
            this.undoButton.f_93623_ = !this.undoStack.isEmpty();
        }
        if (this.redoButton != null) {
            this.redoButton.f_93623_ = !this.redoStack.isEmpty();
        }
        if (this.folderDeleteButton != null) {
            this.folderDeleteButton.f_93623_ = !this.resolveFolderForDelete().isBlank();
        }
        if (this.renameEntryButton != null) {
            this.renameEntryButton.m_93666_(Component.m_237113_("R"));
            this.renameEntryButton.setHoverTooltip(this.tipKey(
                    selected != null && selected.isTextDisplayPart()
                            ? "screen.qmodeling.tooltip.rename_text_display"
                            : "screen.qmodeling.tooltip.rename_active_folder"
            ));
        }
        // While the input reports m_93696_ it is left untouched. Otherwise it mirrors the selected
        // text part's preview, or the active folder name, and is written only when the value
        // differs.
        if (this.folderNameInput != null && !this.folderNameInput.m_93696_()) {
            String targetInputValue = selected != null && selected.isTextDisplayPart()
                    ? this.extractTextPreview(selected)
                    : this.activeFolderName;
            if (!this.folderNameInput.m_94155_().equals(targetInputValue)) {
                this.folderNameInput.m_94144_(targetInputValue);
            }
        }
        this.syncCodeEditorWidgetState();
        this.updateClientSelection();
    }

    /**
     * Accent colours and the collapsed set are kept to the current non-blank normalized folder
     * names. With a workspace, its colour overwrites the local one on every sync, masked to 24
     * bits, e.g. 0xFF336699 becomes 0x336699. Without one, a colour is generated once per name and
     * then kept.
     */
    private void syncFolderVisualState(List<String> folders, WorkspaceBlockEntity workspace) {
        Set<String> normalized = new LinkedHashSet<>();
        for (String folder : folders) {
            String name = normalizeFolderName(folder);
            if (name.isBlank()) {
                continue;
            }
            normalized.add(name);
            if (workspace != null) {
                this.folderAccentColors.put(name, workspace.getFolderColor(name) & 0x00FFFFFF);
            } else {
                this.folderAccentColors.computeIfAbsent(name, key -> this.randomFolderColor(name));
            }
        }
        this.folderAccentColors.keySet().removeIf(name -> !normalized.contains(name));
        // Folders start collapsed the first time they are seen
        if (!this.folderCollapseInitialized) {
            this.collapsedFolders.clear();
            this.collapsedFolders.addAll(normalized);
            this.folderCollapseInitialized = true;
        } else {
            this.collapsedFolders.removeIf(name -> !normalized.contains(name));
        }
    }

    /**
     * The signature covers only what a list entry shows: folder names, then each part's id, block
     * id, block state, folder, brightness and visibility, all in list order. Reordering changes
     * it, but edits to any other part field do not trigger a rebuild. The builder capacity is only
     * a size hint.
     */
    private static String buildListSignature(List<WorkspacePartData> parts, List<String> folders) {
        StringBuilder builder = new StringBuilder(parts.size() * 48 + folders.size() * 12);
        builder.append("F:");
        for (String folder : folders) {
            builder.append(normalizeFolderName(folder)).append('|');
        }
        builder.append(";P:");
        for (WorkspacePartData part : parts) {
            builder.append(part.getId()).append(',')
                    .append(BuiltInRegistries.f_256975_.m_7981_(part.getBlockState().m_60734_())).append(',')
                    .append(part.getBlockState()).append(',')
                    .append(normalizeFolderName(part.getFolder())).append(',')
                    .append(part.getBrightness()).append(',')
                    .append(part.isVisible() ? '1' : '0').append(';');
        }
        return builder.toString();
    }

    private void syncThemeFromWorkspace(WorkspaceBlockEntity workspace) {
        if (workspace == null) {
            return;
        }
        // A null from normalizeHex leaves the theme alone. While the hex input reports m_93696_,
        // the update is skipped; themeHex still differs, so a later refresh retries it.
        String workspaceHex = normalizeHex(workspace.getThemeHex());
        if (workspaceHex != null && !workspaceHex.equalsIgnoreCase(this.themeHex)) {
            boolean editingHex = this.themeHexInput != null && this.themeHexInput.m_93696_();
            if (!editingHex) {
                this.applyThemeFromHex(workspaceHex, true, false);
            }
            return;
        }
    }

    private void syncScaleBehaviorFromWorkspace(WorkspaceBlockEntity workspace) {
        if (workspace == null) {
            return;
        }
        ScaleBehavior workspaceBehavior = workspace.isYuushyaScaleMode() ? ScaleBehavior.YUUSHA : ScaleBehavior.LOCAL;
        if (workspaceBehavior == this.scaleBehavior) {
            return;
        }
        this.scaleBehavior = workspaceBehavior;
        this.updateModeWidgets();
    }

    /**
     * Ids of parts that no longer exist are dropped. A lost primary falls back to the first
     * remaining id in insertion order, or null.
     */
    private void retainSelection(List<WorkspacePartData> parts) {
        Set<UUID> validIds = new HashSet<>();
        for (WorkspacePartData part : parts) {
            validIds.add(part.getId());
        }

        this.selectedIds.retainAll(validIds);
        if (this.copyFocusedId != null && !validIds.contains(this.copyFocusedId)) {
            this.copyFocusedId = null;
        }

        if (this.primarySelectedId == null || !validIds.contains(this.primarySelectedId)) {
            this.primarySelectedId = this.selectedIds.stream().findFirst().orElse(null);
        }
    }

    private void selectOnly(UUID id) {
        this.clearGizmoDragState();
        this.selectedIds.clear();
        this.selectedIds.add(id);
        this.primarySelectedId = id;
        this.rangeSelectionAnchorId = id;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    private void clearPartSelection() {
        this.clearGizmoDragState();
        this.selectedIds.clear();
        this.primarySelectedId = null;
        this.copyFocusedId = null;
        this.controlsBoundPartId = null;
        this.rangeSelectionAnchorId = null;
        this.updateClientSelection();
    }

    private void toggleSelection(UUID id) {
        this.clearGizmoDragState();
        if (this.selectedIds.contains(id)) {
            this.selectedIds.remove(id);
            // Deselecting the primary promotes the first remaining selected id.
            if (id.equals(this.primarySelectedId)) {
                this.primarySelectedId = this.selectedIds.stream().findFirst().orElse(null);
            }
        } else {
            this.selectedIds.add(id);
            this.primarySelectedId = id;
        }
        // The anchor follows the toggled id even when the toggle deselected it.
        this.rangeSelectionAnchorId = id;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    /**
     * Ranges follow the order of part entries currently in the list; folder rows are skipped. The
     * anchor is the last clicked or toggled id, else the primary. With anchor at index 5 and
     * target at 2, indices 2 to 5 are selected and the target becomes primary. The anchor is not
     * moved, so repeated range clicks pivot around the same part.
     */
    private void selectRangeTo(UUID targetId, boolean additive) {
        if (targetId == null) {
            return;
        }
        UUID anchorId = this.rangeSelectionAnchorId != null ? this.rangeSelectionAnchorId : this.primarySelectedId;
        if (anchorId == null) {
            this.selectOnly(targetId);
            return;
        }

        List<UUID> visiblePartIds = new ArrayList<>();
        if (this.partList != null) {
            for (ListEntryBase entry : this.partList.m_6702_()) {
                if (entry instanceof PartEntry partEntry) {
                    visiblePartIds.add(partEntry.part.getId());
                }
            }
        }

        int anchorIndex = visiblePartIds.indexOf(anchorId);
        int targetIndex = visiblePartIds.indexOf(targetId);
        // An anchor or target absent from the list cannot bound a range.
        if (anchorIndex < 0 || targetIndex < 0) {
            // Anchor or target not visible in the list: fall back to single selection
            if (additive) {
                this.toggleSelection(targetId);
            } else {
                this.selectOnly(targetId);
            }
            return;
        }

        int from = Math.min(anchorIndex, targetIndex);
        int to = Math.max(anchorIndex, targetIndex);
        this.clearGizmoDragState();
        if (!additive) {
            this.selectedIds.clear();
        }
        for (int i = from; i <= to; i++) {
            this.selectedIds.add(visiblePartIds.get(i));
        }
        this.primarySelectedId = targetId;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    private void beginListDrag(UUID partId) {
        this.pendingDragPartId = partId;
        this.draggingToFolder = false;
        this.dragTargetFolder = null;
    }

    private void finishFolderDragAssign() {
        if (this.dragTargetFolder == null || this.pendingDragPartId == null) {
            return;
        }
        // Dragging a selected part moves the whole selection
        Set<UUID> ids;
        // Dragging a selected part moves the whole selection. An unselected part moves alone. The
        // set is copied so later selection edits do not alter it.
        if (this.selectedIds.contains(this.pendingDragPartId)) {
            ids = Set.copyOf(this.selectedIds);
        } else {
            ids = Set.of(this.pendingDragPartId);
        }
        if (ids.isEmpty()) {
            return;
        }
        CompoundTag payload = this.basePayload("folder_assign");
        payload.m_128365_("Ids", this.idsToTag(ids));
        payload.m_128359_("Folder", this.dragTargetFolder);
        this.sendPayload(payload);
    }

    private void selectFolder(String folderName) {
        this.clearGizmoDragState();
        this.activeFolderName = normalizeFolderName(folderName);
        if (this.folderNameInput != null && !this.folderNameInput.m_93696_()) {
            this.folderNameInput.m_94144_(this.activeFolderName);
        }
        this.selectedIds.clear();
        for (WorkspacePartData part : this.getParts()) {
            if (normalizeFolderName(part.getFolder()).equals(this.activeFolderName)) {
                this.selectedIds.add(part.getId());
            }
        }
        this.primarySelectedId = this.selectedIds.stream().findFirst().orElse(null);
        this.copyFocusedId = null;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    private void selectAll() {
        this.clearGizmoDragState();
        List<WorkspacePartData> parts = this.getParts();
        this.selectedIds.clear();
        for (WorkspacePartData part : parts) {
            this.selectedIds.add(part.getId());
        }
        this.primarySelectedId = this.selectedIds.stream().findFirst().orElse(null);
        this.copyFocusedId = null;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    /**
     * The selection is cleared locally right after the remove payload is sent.
     */
    private void removeSelected() {
        if (this.selectedIds.isEmpty()) {
            return;
        }
        this.clearGizmoDragState();
        CompoundTag payload = this.basePayload("remove");
        payload.m_128365_("Ids", this.idsToTag(this.selectedIds));
        this.sendPayload(payload);
        this.selectedIds.clear();
        this.primarySelectedId = null;
        this.copyFocusedId = null;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    private void addPartFromOffhandWithFolderContext() {
        CompoundTag payload = this.basePayload("add_offhand");
        payload.m_128359_("Folder", this.resolveFolderForNewPart());
        this.sendPayload(payload);
    }

    private void addTextPartFromInputWithFolderContext() {
        String folder = this.resolveFolderForNewPart();
        String sourceText = this.folderNameInput == null ? "" : this.folderNameInput.m_94155_();
        WorkspacePartData textPart = this.createTextPartFromClipboard(sourceText, folder);
        if (textPart == null) {
            return;
        }
        this.sendPartsAsPastePackets(List.of(textPart));
    }

    private void addImagePartFromUrlWithFolderContext() {
        String folder = this.resolveFolderForNewPart();
        String source = this.folderNameInput == null ? "" : this.folderNameInput.m_94155_();
        String url = normalizeImageUrl(source);

        // Fall back to the clipboard when the input holds no valid URL
        if (url == null && this.f_96541_ != null) {
            url = normalizeImageUrl(this.f_96541_.f_91068_.m_90876_());
        }

        if (url == null) {
            this.showEditorMessage(Component.m_237115_("message.qmodeling.image_invalid"));
            return;
        }

        WorkspacePartData imagePart = WorkspacePartData.createImagePart(url, folder);
        this.sendPartsAsPastePackets(List.of(imagePart));
    }

    /**
     * Only absolute http or https URIs are accepted, compared case-insensitively. The input is
     * trimmed first. Any parse failure gives null. The result is normalized, which removes dot
     * segments from the path.
     */
    private static String normalizeImageUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null) return null;
            String lower = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(lower) && !"https".equals(lower)) return null;
            return uri.normalize().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private WorkspacePartData createTextPartFromClipboard(String clipboard, String folder) {
        WorkspacePartData fromSummon = this.parseTextPartFromSummonCommand(clipboard, folder);
        if (fromSummon != null) {
            return fromSummon;
        }
        // Blank input becomes "Text". Input that is already a JSON array or object is used as is;
        // anything else is wrapped with a white colour.
        String raw = clipboard == null ? "" : clipboard.trim();
        if (raw.isBlank()) {
            raw = "Text";
        }
        String textJson = looksLikeJsonText(raw) ? raw : toSimpleTextJson(raw);
        return WorkspacePartData.createTextPart(textJson, folder);
    }

    private WorkspacePartData parseTextPartFromSummonCommand(String clipboard, String folder) {
        if (clipboard == null) {
            return null;
        }
        String raw = clipboard.trim();
        // A cheap pre-check: "text_display" must appear somewhere, in any case. Parsing runs from
        // the first '{' to the end, so text after the NBT makes parsing fail. The caller then
        // treats the whole string as plain text.
        if (raw.isBlank() || !raw.toLowerCase(Locale.ROOT).contains("text_display")) {
            return null;
        }
        int nbtStart = raw.indexOf('{');
        if (nbtStart < 0) {
            return null;
        }
        try {
            CompoundTag summonNbt = TagParser.m_129359_(raw.substring(nbtStart));
            CompoundTag textDisplay = findFirstTextDisplayTag(summonNbt);
            if (textDisplay == null) {
                return null;
            }
            // Fields that are missing fall back to defaults: opacity 255, background 0xFF000000,
            // alignment "center", line width 210 and default background false.
            String textJson = textDisplay.m_128425_("text", 8)
                    ? textDisplay.m_128461_("text")
                    : "{\"text\":\"Text\",\"color\":\"#FFFFFF\"}";
            int opacity = textDisplay.m_128425_("text_opacity", 99)
                    ? textDisplay.m_128451_("text_opacity")
                    : 255;
            int background = textDisplay.m_128425_("background", 99)
                    ? textDisplay.m_128451_("background")
                    : 0xFF000000;
            String alignment = textDisplay.m_128425_("alignment", 8)
                    ? textDisplay.m_128461_("alignment")
                    : "center";
            int lineWidth = textDisplay.m_128425_("line_width", 99)
                    ? textDisplay.m_128451_("line_width")
                    : 210;
            boolean defaultBackground = textDisplay.m_128425_("default_background", 1)
                    ? textDisplay.m_128471_("default_background")
                    : false;
            return WorkspacePartData.createTextPart(textJson, opacity, background, alignment, lineWidth, defaultBackground, folder);
        } catch (CommandSyntaxException ignored) {
            return null;
        }
    }

    /**
     * The search is depth-first: the root is checked before its passengers, and passengers are
     * checked in list order. The first match wins, and both the namespaced and the bare id are
     * accepted.
     */
    private static CompoundTag findFirstTextDisplayTag(CompoundTag root) {
        if (root == null) {
            return null;
        }
        if (root.m_128425_("id", 8)) {
            String id = root.m_128461_("id");
            if ("minecraft:text_display".equals(id) || "text_display".equals(id)) {
                return root;
            }
        }
        // Search riding entities recursively
        if (root.m_128425_("Passengers", 9)) {
            ListTag passengers = root.m_128437_("Passengers", 10);
            for (Tag tag : passengers) {
                if (tag instanceof CompoundTag passenger) {
                    CompoundTag found = findFirstTextDisplayTag(passenger);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only arrays and objects count, so a bare JSON string or number is wrapped as plain text.
     */
    private static boolean looksLikeJsonText(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (!trimmed.startsWith("[") && !trimmed.startsWith("{")) {
            return false;
        }
        try {
            JsonElement parsed = JsonParser.parseString(trimmed);
            return parsed.isJsonArray() || parsed.isJsonObject();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String toSimpleTextJson(String text) {
        JsonObject item = new JsonObject();
        item.addProperty("text", text);
        item.addProperty("color", "#FFFFFF");
        return GSON.toJson(item);
    }

    /**
     * Nothing happens unless the primary part is a text part, the hex is valid and the
     * QModelingTextDisplay compound exists. The colour is stored lowercase with '#', e.g. "FF00AA"
     * becomes "#ff00aa".
     */
    private void applyTextColorFromHexInput() {
        WorkspacePartData selected = this.getPrimarySelectedPart();
        if (selected == null || !selected.isTextDisplayPart() || this.themeHexInput == null) {
            return;
        }
        String normalized = normalizeHex(this.themeHexInput.m_94155_());
        if (normalized == null) {
            return;
        }
        // The part's data is copied before editing it.
        CompoundTag data = selected.getBlockEntityData().m_6426_();
        if (!data.m_128425_("QModelingTextDisplay", 10)) {
            return;
        }
        CompoundTag textTag = data.m_128469_("QModelingTextDisplay");
        String rawJson = textTag.m_128461_("Text");
        String updated = this.updateTextJson(rawJson, object -> object.addProperty("color", "#" + normalized.toLowerCase(Locale.ROOT)));
        textTag.m_128359_("Text", updated);
        data.m_128365_("QModelingTextDisplay", textTag);
        this.sendTextDataUpdate(selected.getId(), data);
    }

    /**
     * Local part data is updated before the payload is sent. The local part and the payload each
     * get their own copy of the tag.
     */
    private void sendTextDataUpdate(UUID partId, CompoundTag data) {
        this.updateLocalPartTextData(partId, data);
        CompoundTag payload = this.basePayload("text_update");
        payload.m_128362_("PartId", partId);
        payload.m_128365_("TextData", data.m_6426_());
        this.sendPayload(payload);
    }

    private void updateLocalPartTextData(UUID partId, CompoundTag data) {
        WorkspaceBlockEntity workspace = this.getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        for (WorkspacePartData part : workspace.getPartsView()) {
            if (part.getId().equals(partId)) {
                part.setBlockEntityData(data.m_6426_());
                break;
            }
        }
    }

    /**
     * The folder for new parts comes from the primary part's folder, else the first selected part
     * in workspace order, else the active folder.
     */
    private String resolveFolderForNewPart() {
        WorkspacePartData primary = this.getPrimarySelectedPart();
        if (primary != null) {
            return normalizeFolderName(primary.getFolder());
        }
        if (!this.selectedIds.isEmpty()) {
            for (WorkspacePartData part : this.getParts()) {
                if (this.selectedIds.contains(part.getId())) {
                    return normalizeFolderName(part.getFolder());
                }
            }
        }
        return normalizeFolderName(this.activeFolderName);
    }
}
