package brivetro.qmodeling.client.screen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Axis;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.compat.CopycatsModelDataBridge;
import brivetro.qmodeling.client.compat.VS2Compat;
import brivetro.qmodeling.client.render.WorkspacePartTransforms;
import brivetro.qmodeling.client.render.WorkspaceRenderDebugSettings;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.client.widget.StyledEditBox;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.network.WorkspaceActionPacket;
import brivetro.qmodeling.network.WorkspaceNetwork;
import brivetro.qmodeling.util.WorkspaceClipboardCodec;

/**
 * Container screen for the workspace menu, with a left panel of tool rows above a part list and a
 * right panel of transform, theme and property controls.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private PartList partList;
    private Button modeButton;
    private Button gizmoToolButton;
    private Button transformSpaceButton;
    private ScaleBehavior scaleBehavior = ScaleBehavior.LOCAL;
    private Button scaleBehaviorButton;

    /** All live slider widgets; needed to ask whether one is being dragged. */
    private final List<SteppedSlider> sliders = new ArrayList<>();

    private final List<Button> sliderNudgeButtons = new ArrayList<>();
    private final Map<SteppedSlider, Button> sliderMinusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, Button> sliderPlusButtons = new LinkedHashMap<>();
    private final Map<SteppedSlider, EditBox> sliderValueInputs = new LinkedHashMap<>();

    /**
     * Reverse of sliderValueInputs, so that an edited input can find the slider it writes to.
     */
    private final Map<EditBox, SteppedSlider> sliderByValueInput = new LinkedHashMap<>();

    private final Map<SteppedSlider, DoubleConsumer> sliderCallbacks = new LinkedHashMap<>();

    /**
     * These three lists are read at the same index for one row, so they must stay the same length
     * and in the same order.
     */
    private final List<EditBox> numericInputs = new ArrayList<>();

    /**
     * These three lists are parallel: entry i of each is the value, minus and plus button of one
     * row. Rows are read from all three at the same index, so minus and plus must hold at least as
     * many entries as the value list.
     */
    private final List<Button> propertyValueButtons = new ArrayList<>();

    private final List<Button> propertyMinusButtons = new ArrayList<>();
    private final List<Button> propertyPlusButtons = new ArrayList<>();
    private final Map<Button, Runnable> repeatableButtonActions = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private SteppedSlider posX;
    private SteppedSlider posY;
    private SteppedSlider posZ;
    private SteppedSlider rotX;
    private SteppedSlider rotY;
    private SteppedSlider rotZ;
    private SteppedSlider scaleX;
    private SteppedSlider scaleY;
    private SteppedSlider scaleZ;
    private SteppedSlider brightnessSlider;
    private EditBox numPosX;
    private EditBox numPosY;
    private EditBox numPosZ;
    private EditBox numRotX;
    private EditBox numRotY;
    private EditBox numRotZ;
    private EditBox numScaleX;
    private EditBox numScaleY;
    private EditBox numScaleZ;
    private EditBox pivotXInput;
    private EditBox pivotYInput;
    private EditBox pivotZInput;
    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;
    private Button applyValuesButton;
    private Button applyPivotButton;
    private StyledButton vertexSnapButton;
    private StyledButton visibilityButton;
    private StyledButton undoButton;
    private StyledButton redoButton;
    private StyledButton replaceButton;
    private StyledButton folderDeleteButton;
    private StyledButton rotateModelLeftButton;
    private StyledButton rotateModelRightButton;
    private StyledButton codeEditorToggleButton;
    private StyledButton renameEntryButton;
    private EditBox themeHexInput;
    private EditBox folderNameInput;
    private Button applyGuiHexButton;
    private Button applyTextHexButton;

	/**
	 * Stored as six uppercase hex digits without '#'.
	 */
	private String themeHex = "2B2B2B";

    private Layout layout;

    /**
     * Starts empty so the first refresh always builds the list.
     */
    private String listSignature = "";

    private double uiScaleCompensation = 1.0;
    private Button heldRepeatButton;
    private long heldRepeatStartMs;
    private long heldRepeatLastFireMs;

    private TransformMode mode = TransformMode.NORMAL;

    private final List<AbstractWidget> leftPanelWidgets = new ArrayList<>();
    private final List<AbstractWidget> codeEditorWidgets = new ArrayList<>();
    private StyledButton codeEditorModeButton;
    private StyledButton codeEditorCopyButton;
    private StyledButton codeEditorPasteButton;
    private StyledButton codeEditorFindButton;
    private StyledButton codeEditorFindPrevButton;
    private StyledButton codeEditorFindNextButton;
    private StyledButton codeEditorReplaceAllButton;
    private StyledButton codeEditorCloseButton;
    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private int codeEditorAreaX;
    private int codeEditorAreaY;
    private int codeEditorAreaW;
    private int codeEditorAreaH;
    private int codeEditorPanelW;

    /**
     * This is true only while undo or redo replays states. pushHistory ignores every call made in
     * that window, so a replay neither adds an entry nor clears the redo stack.
     */
    private boolean historyApplying;

    /**
     * Guards applySliderValueInput while code writes slider text into a value input, so the write
     * does not feed back into the slider.
     */
    private boolean suppressSliderValueInputSync;
    private int rightPanelResizeStartMouseX;
    private int rightPanelResizeStartWidth;
    private int rightPanelResizePreviewMouseX;

    private StyledButton snakeButton;

    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private CodeEditorMode codeEditorMode = CodeEditorMode.QMODELING;
    private int codeEditorCursor;
    private int codeEditorScrollLine;
    private final List<Integer> codeFindMatches = new ArrayList<>();
    private int codeEditorHorizontalScroll;
    private int codeEditorSelectionAnchor = -1;
    private boolean codeEditorTextSelectionDragging;
    private boolean codeEditorDirty;

    private boolean snakeGameOpen;
    private final List<SnakeCell> snakeSegments = new ArrayList<>();

    /**
     * The renderer still checks for null, so clearing the food is allowed.
     */
    private SnakeCell snakeFood = new SnakeCell(0, 0);

    private int snakeDirX = 1;
    private int snakeDirY = 0;
    private int snakeNextDirX = 1;
    private int snakeNextDirY = 0;
    private int snakeTicksUntilMove;
    private int snakeScore;
    private int snakeBestScore;
    private boolean snakeGameOver;

    private int workspacePropertyVisibleRows = 5;
    private int propertyPanelX;
    private int propertyPanelY;
    private int propertyPanelW;
    private int propertyPanelH;
    private double propertyPanelScroll;
    private boolean propertyPanelScrollbarDragging;

    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Insertion-ordered so selected ids keep the order in which they were picked.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private UUID primarySelectedId;

    /**
     * The part whose values were last loaded into the controls; setting it to null forces a reload
     * on the next refresh.
     */
    private UUID controlsBoundPartId;

    private UUID copyFocusedId;

    private String codeEditorText = "";

    /**
     * Offset of the first character of each line; the first entry is always 0 and each newline
     * adds the offset just after it.
     */
    private final List<Integer> codeEditorLineStarts = new ArrayList<>();
    private final Deque<EditorState> codeEditorUndoStack = new ArrayDeque<>();
    private final Deque<EditorState> codeEditorRedoStack = new ArrayDeque<>();

    /**
     * -1 means no current find match.
     */
    private int codeFindCurrent = -1;
    private String codeFindLowerQuery = "";

    /**
     * Selection bounds use -1 for no selection; setCodeSelection keeps start at or below end.
     */
    private int codeEditorSelectionStart = -1;
    private int codeEditorSelectionEnd = -1;

    private long codeEditorLastEditAtMs;

    private boolean codeEditorVScrollDragging;
    private boolean codeEditorHScrollDragging;
    private int codeEditorScrollDragStartMouse;
    private int codeEditorScrollDragStartValue;

    private int textColor = 0xFFE5E5E5;

    private boolean vertexSnapMode;

    private StyledButton hoveredTooltipButton;
    private long hoveredTooltipStartedAtMs;

    private int panelShadowColor = 0x60000000;
    private int panelColor = 0xC9050505;

    /**
     * An alpha of 89 out of 255 is about 35% opacity.
     */
    private int panelBorderColor = withAlpha(0x00FFFFFF, 89);

    private int panelHeaderColor = withAlpha(0x111315, 0xD8);

    private int mutedTextColor = 0xFF8A8A8A;

    private boolean rightPanelResizeDragging;

    private boolean pivotEditMode;

    private GizmoDragContext gizmoDragContext;
    private boolean rotatingViewDrag;
    private boolean panningViewDrag;

    private String activeFolderName = "";

    private UUID pendingDragPartId;
    private boolean draggingToFolder;
    private String dragTargetFolder;

    /**
     * A tool can be armed with no axis yet; the axis, primary id, input, snapshots and history
     * lists are filled only while an axis edit is in progress.
     */
    private WorkspaceClientSelection.GizmoTool quickTransformTool;

    private double propertyPanelScrollbarDragStartMouseY;
    private double propertyPanelScrollbarDragStartAmount;

	/**
	 * serializeNulls makes null fields written by a mutator appear as null instead of being
	 * dropped.
	 */
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private UUID rangeSelectionAnchorId;

    private final Set<String> collapsedFolders = new HashSet<>();
    private final Map<String, Integer> folderAccentColors = new LinkedHashMap<>();
    private boolean folderCollapseInitialized;

    private final Deque<HistoryEntry> undoStack = new ArrayDeque<>();
    private final Deque<HistoryEntry> redoStack = new ArrayDeque<>();

    private WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.GizmoTool.MOVE;
    private WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.TransformSpace.GLOBAL;

    private WorkspaceClientSelection.GizmoAxis quickTransformAxis;
    private UUID quickTransformPrimaryId;
    private String quickTransformInput = "";
    private List<PartSnapshot> quickTransformSnapshots = List.of();
    private List<TransformState> quickTransformHistoryBefore = List.of();
    private List<TransformState> quickTransformHistoryAfter = List.of();
    private Vec3 quickTransformOpenOffsetStart = Vec3.ZERO;

    private WorkspaceClientSelection.GizmoTool pivotReturnTool = WorkspaceClientSelection.GizmoTool.MOVE;

    /**
     * Only meaningful while hasCustomPivot is true.
     */
    private Vec3 customPivot = Vec3.ZERO;
    private boolean hasCustomPivot;

    /**
     * Both arrays are indexed by property row, so they must keep the same length and order.
     */
    private static final String[] TEXT_STYLE_KEYS = {"bold", "italic", "underlined", "strikethrough"};
    private static final String[] TEXT_STYLE_TRANSLATION_KEYS = {
        "screen.qmodeling.text_style.bold",
        "screen.qmodeling.text_style.italic",
        "screen.qmodeling.text_style.underline",
        "screen.qmodeling.text_style.strike"
    };

    /**
     * The gizmo lists start empty and are reset after each finalize. Empty lists never reach the
     * history.
     */
    private List<TransformState> gizmoHistoryBefore = List.of();
    private List<TransformState> gizmoHistoryAfter = List.of();

    private WorkspaceClientSelection.GizmoAxis activeGizmoAxis;
    private WorkspaceClientSelection.GizmoAxis hoverGizmoAxis;

    /**
     * Largest extra shift along the drag axis that vertex snapping may add, in workspace units.
     * Vertex pairs farther apart than this along the axis are never snapped together.
     */
    private static final double VERTEX_SNAP_MAX_ALONG_MOVE = 0.125;
    private static final Vec3[] UNIT_CUBE_VERTICES = {
        new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(1, 1, 0),
        new Vec3(0, 0, 1), new Vec3(1, 0, 1), new Vec3(0, 1, 1), new Vec3(1, 1, 1)
    };

	private boolean sentFinishPacket = false;

	private int headerTextColor = 0xFFE5E5E5;
	private int listSelectedBgColor = 0xB8161E1E;
	private int listNormalBgColor = 0x55202020;
	private int listHoverBgColor = 0x66303030;
	private int listOffBgColor = 0x4430363D;
	private int selectionOutlineColor = 0xA8FFFFFF;
	private int copyFocusColor = 0xFFD035FF;

	private int hiddenTextColor = 0xFF9AA3AA;
	private int hiddenMutedTextColor = 0xFF727B82;

    private UUID lastClickedId;

    private long lastClickedAtMs;

    /**
     * Chosen from the workspace's isYuushyaScaleMode flag when the screen is built. Otherwise it
     * keeps its current value, LOCAL at first.
     */
    private enum ScaleBehavior {
        LOCAL,
        YUUSHA
    }

    /**
     * Panel rectangles as origin plus width and height. Every widget position in the build method
     * is derived from these.
     */
    private record Layout(int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH, int rightPanelX, int rightPanelY, int rightPanelW, int rightPanelH) {
    }

    /**
     * Editing modes for the screen. FINE uses a step of 0.02 instead of 1. NUMERIC is the only
     * mode flagged numeric, and in it the property rows edit the workspace instead of the selected
     * part.
     */
    private enum TransformMode {
        NORMAL(1D, false),
        FINE(0.02D, false),
        NUMERIC(1D, true);

        private final double step;
        private final boolean numeric;

        TransformMode(double step, boolean numeric) {
            this.step = step;
            this.numeric = numeric;
        }

    }

    private record SnakeCell(int x, int y) {}

    private enum CodeEditorMode {
        QMODELING,
        YUUSHA
    }

    /**
     * Undo/redo snapshot of the text and cursor only; selection is not restored.
     */
    private record EditorState(String text, int cursor) {}

    private record ColoredToken(String text, int color) {}

    private abstract class ListEntryBase extends ObjectSelectionList.Entry<ListEntryBase> {
        abstract String folderForDrop();

    }

    /**
     * These are the starting values captured when an axis edit begins; every typed value is
     * applied relative to them.
     */
    private record PartSnapshot(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
    }

    private record TransformState(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {}

    /**
     * The before list is replayed on undo, and the after list is replayed on redo.
     */
    private record HistoryEntry(List<TransformState> before, List<TransformState> after) {
    }

    private record ScreenPoint(double x, double y) {}

    private record Vec2(double x, double y) {}

    private record VertexSnapResult(Vec3 deltaPosition, Vec3 pivotLocal) {}

    /**
     * Holds everything captured at drag start, so each update depends only on the start state and
     * the current mouse position.
     */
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
        boolean deferredApply
    ) {
    }

    private record CameraBasis(Vec3 forward, Vec3 right, Vec3 up, double focal) {}

    private record Ray(Vec3 origin, Vec3 direction) {}

    private class PartList extends ObjectSelectionList<ListEntryBase> {
        private boolean scrollbarDragging;
        private double scrollbarDragStartMouseY;
        private double scrollbarDragStartAmount;

        public PartList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        // Entries handle their own clicks; the list never keeps a selected entry.
        @Override
        public void setSelected(ListEntryBase entry) {
            // Null is passed whatever the argument is, so clicks never leave a selected entry.
            super.setSelected(null);
        }
        @Override public int getRowWidth() { return this.width - ui(14); }
        @Override public int getRowLeft() { return this.getX(); }

        public int getViewportTop() { return this.getY(); }

        public int getViewportBottom() { return this.getBottom(); }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar track is ui(8) wide, so it ends exactly at getRight().
            return this.getRight() - ui(8);
        }

        private int getViewportHeight() {
            // The height is clamped to at least 1, so the later divisions never see zero.
            return Math.max(1, this.getBottom() - this.getY());
        }

        private int getThumbHeight(int viewportHeight) {
            int maxPosition = Math.max(1, this.getMaxPosition());
            int maxThumb = Math.max(ui(12), viewportHeight - ui(2));
            // The thumb height is viewport squared over content height. For a viewport of 100 and
            // getMaxPosition of 400 that is 25, before it is clamped between ui(12) and viewport minus
            // ui(2).
            int calculated = (int)((float)viewportHeight * viewportHeight / maxPosition);
            return Mth.clamp(calculated, ui(12), maxThumb);
        }

        private int getThumbTop(int viewportHeight, int thumbHeight, int maxScroll) {
            // The thumb travels over the viewport less its own height and a ui(2) margin. For a
            // viewport of 100 and a thumb of 25 with ui(2) = 2, the range is 73. At half scroll
            // that is 36.5, rounded to 37, placed 1 pixel below the viewport top.
            int scrollRange = Math.max(1, viewportHeight - thumbHeight - ui(2));
            return this.getY() + 1 + (maxScroll <= 0 ? 0 : (int)Math.round(scrollRange * (this.getScrollAmount() / maxScroll)));
        }

        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            int trackLeft = this.getScrollbarPosition();
            int trackRight = trackLeft + ui(8);
            return mouseX >= trackLeft && mouseX <= trackRight && mouseY >= this.getY() && mouseY <= this.getBottom();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // While the code editor or snake game is open, the list neither draws nor takes input.
            // It returns false so events pass on.
            if (codeEditorOpen || snakeGameOpen) return;
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
            int trackLeft = this.getScrollbarPosition();
            int trackRight = trackLeft + ui(8);
            int trackTop = this.getY();
            int trackBottom = this.getBottom();

            guiGraphics.fill(trackLeft, trackTop, trackRight, trackBottom, withAlpha(0x0F1113, 244));

            int railLeft = trackLeft + ui(3);
            int railRight = railLeft + ui(2);
            guiGraphics.fill(railLeft - 1, trackTop, railRight + 1, trackBottom, withAlpha(0x000000, 112));

            int maxScroll = this.getMaxScroll();
            // The track is always drawn, but the thumb only appears when there is something to
            // scroll.
            if (maxScroll <= 0) return;

            int viewport = getViewportHeight();
            int thumbHeight = getThumbHeight(viewport);
            int thumbTop = getThumbTop(viewport, thumbHeight, maxScroll);
            int thumbBottom = thumbTop + thumbHeight;
            guiGraphics.fill(trackLeft + ui(1), thumbTop, trackRight - ui(1), thumbBottom, withAlpha(0xD0D0D0, 232));
            drawInsideBorder(guiGraphics, trackLeft + ui(1), thumbTop, trackRight - ui(1), thumbBottom, withAlpha(0xFFFFFF, 68), 1);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
                int maxScroll = this.getMaxScroll();
                // With nothing to scroll, a click on the track resets the amount to 0 and is still
                // consumed.
                if (maxScroll <= 0) {
                    this.setScrollAmount(0.0);
                    return true;
                }
                int viewport = getViewportHeight();
                int thumbHeight = getThumbHeight(viewport);
                int thumbTop = getThumbTop(viewport, thumbHeight, maxScroll);
                int thumbBottom = thumbTop + thumbHeight;
                if (mouseY >= thumbTop && mouseY <= thumbBottom) {
                    // The start mouse Y and start amount are stored so the drag works from total
                    // movement rather than adding up dragY, which avoids drift.
                    this.scrollbarDragging = true;
                    this.scrollbarDragStartMouseY = mouseY;
                    this.scrollbarDragStartAmount = this.getScrollAmount();
                } else {
                    // Clicking the track outside the thumb pages up or down.
                    double page = Math.max(ui(12), viewport * 0.85);
                    double direction = mouseY < thumbTop ? -page : page;
                    this.setScrollAmount(Mth.clamp(this.getScrollAmount() + direction, 0.0, maxScroll));
                }
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && this.scrollbarDragging) {
                // A release is consumed only when it ends a scrollbar drag. Otherwise it goes to
                // the list as usual.
                this.scrollbarDragging = false;
                return true;
            }
            return super.mouseReleased(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (codeEditorOpen || snakeGameOpen) return false;
            if (button == 0 && this.scrollbarDragging) {
                int maxScroll = this.getMaxScroll();
                if (maxScroll <= 0) {
                    this.setScrollAmount(0.0);
                    return true;
                }

                int viewport = getViewportHeight();
                int thumbHeight = getThumbHeight(viewport);
                int scrollRange = Math.max(1, viewport - thumbHeight - ui(2));
                double deltaY = mouseY - this.scrollbarDragStartMouseY;
                // Pixel movement is scaled by maxScroll over scrollRange. Dragging 10 pixels with
                // a range of 73 and maxScroll of 300 scrolls about 41.
                double deltaScroll = deltaY / scrollRange * maxScroll;
                this.setScrollAmount(Mth.clamp(this.scrollbarDragStartAmount + deltaScroll, 0.0, maxScroll));
                return true;
            }

            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
            if (codeEditorOpen || snakeGameOpen) return false;
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }

        // The screen draws the list panel itself, so the list draws no background or separators.
        @Override
        protected void renderListBackground(GuiGraphics guiGraphics) {}

        @Override
        protected void renderListSeparators(GuiGraphics guiGraphics) {}

        public void refreshEntries(List<WorkspacePartData> parts, List<String> folders) {
            // Old entries are cleared first, so each refresh rebuilds the whole list.
            this.clearEntries();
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
                this.addEntry(new FolderEntry(folderName, folderParts.size(), collapsed));
                if (collapsed) continue;
                for (WorkspacePartData part : folderParts) {
                    this.addEntry(new PartEntry(part, folderName));
                }
            }
        }

        public String getFolderAt(double mouseX, double mouseY) {
            ListEntryBase entry = this.getEntryAtPosition(mouseX, mouseY);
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
        public Component getNarration() {
            // A blank name reads as the literal "Root" here, while the drawn row uses a
            // translation key instead.
            return Component.literal(this.folderName.isBlank() ? "Root" : this.folderName);
        }

        @Override
        String folderForDrop() {
            return this.folderName;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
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
                    folderNameInput.setValue(this.folderName);
                }
                return true;
            }
            return false;
        }

        private boolean isCollapseToggleHit(double mouseX) {
            if (WorkspaceScreen.this.partList == null) return false;
            int rowLeft = WorkspaceScreen.this.partList.getRowLeft();
            int rowWidth = WorkspaceScreen.this.partList.getRowWidth();
            // Only X is checked. The rightmost ui(14) of the row toggles the collapse, matching
            // the width removed in getRowWidth.
            int toggleLeft = rowLeft + rowWidth - ui(14);
            return mouseX >= toggleLeft;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            boolean active = normalizeFolderName(activeFolderName).equals(this.folderName);
            int rowBottom = top + height - 1;

            int shadowOffset = ui(2);
            guiGraphics.fill(left, top + shadowOffset, left + width, rowBottom + shadowOffset, withAlpha(0x000000, 112));

            int accentRgb = getFolderAccentColor(this.folderName);
            // Active rows blend less toward the dark base (0.1 against 0.2), and hovered rows are
            // more opaque.
            int folderBg = withAlpha(mixRgb(accentRgb, 0x101417, active ? 0.1 : 0.2), hovering ? 240 : 220);
            // The drop-target highlight replaces the active and hover colours.
            if (draggingToFolder && this.folderName.equals(dragTargetFolder)) {
                folderBg = withAlpha(mixRgb(accentRgb, 0xFFFFFF, 0.18), 240);
            }
            guiGraphics.fill(left, top, left + width, rowBottom, folderBg);
            drawInsideBorder(guiGraphics, left, top, left + width, rowBottom, panelBorderColor, 1);

            String folderTitle = this.folderName.isBlank() ? net.minecraft.network.chat.Component.translatable("screen.qmodeling.folder_ungrouped").getString() : this.folderName;
            String text = folderTitle + " (" + this.partCount + ")";
            String foldSymbol = this.collapsed ? "▸" : "▾";
            // The text is centred vertically but kept at least ui(3) below the row top.
            int textY = top + Math.max(ui(3), (height - font.lineHeight) / 2);

            // Trimming at width minus ui(26) leaves room for the fold symbol drawn ui(12) from the
            // right edge.
            drawShadowedString(guiGraphics, Component.literal(trimWithEllipsis(text, width - ui(26))),
                    left + ui(6),
                    textY,
                    -1);
            drawShadowedString(guiGraphics, Component.literal(foldSymbol),
                    left + width - ui(12),
                    textY,
                    -1);
        }
    }

    private class PartEntry extends ListEntryBase {
        private final WorkspacePartData part;
        private final String folderName;
        private ItemStack iconStack;

        private PartEntry(WorkspacePartData part, String folderName) {
            super();
            this.part = part;
            this.folderName = normalizeFolderName(folderName);
        }

        @Override
        public Component getNarration() {
            return Component.literal(getPartLabel(part));
        }

        @Override
        String folderForDrop() {
            return folderName;
        }

        /**
         * Plain clicks cycle the selection: the sole selected part is deselected unless this is
         * the second click of a double click, a click inside a multi-selection keeps the set and
         * only moves the primary and anchor, and any other click selects just this part. The drag
         * starts after the selection changes, so it carries the updated set.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button == 0) {
                long now = System.currentTimeMillis();
                // Two clicks on the same part within 260 ms count as a double click.
                boolean isDoubleClick = lastClickedId != null
                    && lastClickedId.equals(part.getId())
                    && now - lastClickedAtMs <= 260L;
                // The time is recorded even on the second click, so a third click within 260 ms of
                // the second also counts as a double click.
                lastClickedId = part.getId();
                lastClickedAtMs = now;

                // The range check comes first, so holding both modifiers extends a range and
                // passes the second flag through, rather than toggling.
                if (Screen.hasShiftDown()) {
                    selectRangeTo(part.getId(), Screen.hasControlDown());
                } else if (Screen.hasControlDown()) {
                    toggleSelection(part.getId());
                } else {
                    boolean alreadySingleSelected = selectedIds.size() == 1 && selectedIds.contains(part.getId());
                    if (alreadySingleSelected && !isDoubleClick) {
                        clearPartSelection();
                        rangeSelectionAnchorId = null;
                        controlsBoundPartId = null;
                        updateClientSelection();
                        return true;
                    }
                    boolean keepMultiSelection = selectedIds.size() > 1 && selectedIds.contains(part.getId());
                    if (keepMultiSelection) {
                        primarySelectedId = part.getId();
                        rangeSelectionAnchorId = part.getId();
                        controlsBoundPartId = null;
                        updateClientSelection();
                    } else {
                        selectOnly(part.getId());
                    }
                }
                beginListDrag(part.getId());

                if (isDoubleClick) {
                    copyFocusedId = part.getId();
                    updateClientSelection();
                } else if (!Screen.hasShiftDown() && !Screen.hasControlDown()
                    && copyFocusedId != null && !copyFocusedId.equals(part.getId())) {
                    copyFocusedId = null;
                    updateClientSelection();
                }
                return true;
            }
            return false;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            boolean selected = selectedIds.contains(part.getId());
            boolean copyFocused = copyFocusedId != null && copyFocusedId.equals(part.getId());
            boolean visible = part.isVisible();
            String blockName = getPartLabel(part);
            if (!visible) {
                blockName = "[off] " + blockName;
            }
            if (part.getBrightness() > 0) {
                blockName = blockName + "  *" + part.getBrightness();
            }
            // The folder name is normalized in the constructor, so this blank check decides the
            // indent.
            int indent = folderName.isBlank() ? 0 : ui(10);
            int iconBoxSize = height - ui(6);
            int iconBoxX = left + ui(4) + indent;
            int iconBoxY = top + ui(3);
            int textBoxX = iconBoxX + iconBoxSize + ui(4);
            int textBoxRight = left + width - ui(4);
            int textBoxY = iconBoxY;
            int textBoxH = iconBoxSize;

            int rowFill = selected
                ? WorkspaceScreen.withAlpha(2704736, 216)
                : (hovered ? WorkspaceScreen.withAlpha(1777186, 214) : WorkspaceScreen.withAlpha(0, 128));
            // Hidden rows that are not selected get their own fill, which overrides the hover
            // colour.
            if (!visible && !selected) {
                rowFill = WorkspaceScreen.withAlpha(1185563, 200);
            }
            int outline = selected ? WorkspaceScreen.withAlpha(16777215, 180) : WorkspaceScreen.withAlpha(16777215, 89);
            guiGraphics.fill(iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, rowFill);
            drawInsideBorder(guiGraphics, iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, outline, 1);
            guiGraphics.fill(textBoxX, textBoxY, textBoxRight, textBoxY + textBoxH, rowFill);
            drawInsideBorder(guiGraphics, textBoxX, textBoxY, textBoxRight, textBoxY + textBoxH, outline, 1);
            // The copy-focused part is marked with a thin bar inside the right edge of the text
            // box.
            if (copyFocused) {
                guiGraphics.fill(textBoxRight - ui(3), textBoxY + ui(2), textBoxRight - ui(1), textBoxY + textBoxH - ui(2), copyFocusColor);
            }
            int iconX = iconBoxX;
            int iconY = iconBoxY;
            // Keeps at least ui(12) for text even when the row is very narrow.
            int textW = Math.max(ui(12), textBoxRight - textBoxX - ui(10));
            String shortBlock = trimWithEllipsis(blockName, textW);
            Objects.requireNonNull(WorkspaceScreen.this.font);
            // The name is centred on a 9 px text height, at least 1 px below the box top. For
            // example, an 18 px box gives an offset of 4.
            int textY = textBoxY + Math.max(1, (textBoxH - 9) / 2);
            // This clip region is opened around the row and closed at the end of the method. The
            // two calls must stay paired.
            guiGraphics.enableScissor(
                left + ui(2),
                top + ui(2),
                left + width - ui(2),
                top + height - ui(2)
            );
            renderListPartIcon(guiGraphics, part, getOrCreateIconStack(), iconX, iconY, iconBoxSize);
            int nameColor = visible ? textColor : hiddenTextColor;
            drawShadowedString(guiGraphics, Component.literal(shortBlock), textBoxX + ui(6), textY, nameColor);
            guiGraphics.disableScissor();
        }

        /**
         * The icon is built once per entry. Later changes to the part do not show until the
         * entries are recreated.
         */
        private ItemStack getOrCreateIconStack() {
            if (iconStack == null) {
                iconStack = buildPartIconStack(part);
            }
            return iconStack;
        }
    }

    public WorkspaceScreen(WorkspaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Rebuilds every widget and all per-widget bookkeeping from scratch, then fills them through
     * refreshAll once all exist.
     */
    @Override
    protected void init() {
        super.init();
        clearWidgets();
        // Every tracking collection is emptied before widgets are added, so a repeated run starts
        // empty and keeps no entries for widgets built by an earlier run.
        sliders.clear();
        sliderNudgeButtons.clear();
        sliderMinusButtons.clear();
        sliderPlusButtons.clear();
        sliderValueInputs.clear();
        sliderByValueInput.clear();
        sliderCallbacks.clear();
        numericInputs.clear();
        propertyValueButtons.clear();
        propertyMinusButtons.clear();
        propertyPlusButtons.clear();
        repeatableButtonActions.clear();
        styledButtons.clear();
        // Held-repeat timing is reset along with the buttons, so no button from an earlier run
        // stays recorded as held.
        heldRepeatButton = null;
        heldRepeatStartMs = 0L;
        heldRepeatLastFireMs = 0L;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) {
            // A workspace value replaces the stored hex only when normalizeHex accepts it. On a
            // null result the previous themeHex is kept.
            String workspaceHex = normalizeHex(workspace.getThemeHex());
            if (workspaceHex != null) {
                // Locale.ROOT keeps the upper-casing independent of the user's locale, so hex
                // letters never become locale-specific characters.
                themeHex = workspaceHex.toUpperCase(Locale.ROOT);
            }
            scaleBehavior = workspace.isYuushyaScaleMode() ? ScaleBehavior.YUUSHA : ScaleBehavior.LOCAL;
        }
        applyThemeFromHex(themeHex, false, false);
        // Compensation is set on both widget classes here, before the first StyledButton or
        // SteppedSlider of this run is built.
        uiScaleCompensation = resolveUiScaleCompensation();
        StyledButton.setUiScale(uiScaleCompensation);
        StyledButton.setTextScale(WorkspaceUiTuning.buttonTextScale());
        SteppedSlider.setUiScale(uiScaleCompensation);
        layout = computeLayout();
        Layout panels = layout;
        int panelPad = uiPanelPad();
        uiGap();
        int toolGap = uiToolGap();
        int toolCell = uiToolCell();
        int innerLeft = panels.leftPanelX + panelPad;
        int innerWidth = panels.leftPanelW - panelPad * 2;
        int buttonY = panels.leftPanelY + ui(WorkspaceUiTuning.headerOffset());
        int toolRowStep = toolCell + toolGap;
        int rowStep = uiRowSpacing();
        // Tool columns are spaced by toolCell + toolGap. With toolCell 20 and toolGap 2, col3 =
        // innerLeft + 66 and col5 = innerLeft + 110.
        int col0 = innerLeft;
        int col1 = innerLeft + toolCell + toolGap;
        int col2 = innerLeft + (toolCell + toolGap) * 2;
        int col3 = innerLeft + (toolCell + toolGap) * 3;
        int col4 = innerLeft + (toolCell + toolGap) * 4;
        int col5 = innerLeft + (toolCell + toolGap) * 5;

        // Left panel, first tool row: add / remove / text / image / copy / paste
        tintButton(addLeftButton(Component.literal("+"), col0, buttonY, toolCell, toolCell,
                button -> addPartFromOffhandWithFolderContext()), 5755498,
                tipKey("screen.qmodeling.tooltip.add_block_offhand"));
        tintButton(addLeftButton(Component.literal("-"), col1, buttonY, toolCell, toolCell,
                button -> removeSelected()), 14767959, tipKey("screen.qmodeling.tooltip.remove_selected"));
        neutralButton(addLeftButton(Component.literal("T"), col2, buttonY, toolCell, toolCell,
                button -> addTextPartFromInputWithFolderContext()), tipKey("screen.qmodeling.tooltip.add_text_part"));
        neutralButton(addLeftButton(Component.literal("I"), col3, buttonY, toolCell, toolCell,
                button -> addImagePartFromUrlWithFolderContext()), tipKey("screen.qmodeling.tooltip.add_image_part"));
        neutralButton(addLeftButton(Component.literal("C"), col4, buttonY, toolCell, toolCell,
                button -> copyToClipboard()), tipKey("screen.qmodeling.tooltip.copy_selected"));
        neutralButton(addLeftButton(Component.literal("P"), col5, buttonY, toolCell, toolCell,
                button -> pasteFromClipboard()), tipKey("screen.qmodeling.tooltip.paste_clipboard"));
        buttonY += toolRowStep;

        // Second tool row: replace / visibility / mirror axes / export
        replaceButton = neutralButton(addLeftButton(Component.literal("\u21c4"), col0, buttonY, toolCell, toolCell,
                button -> replaceSelectedFromOffhand()), tipKey("screen.qmodeling.tooltip.replace_selected_offhand"));
        visibilityButton = neutralButton(addLeftButton(Component.literal("\u25ce"), col1, buttonY, toolCell, toolCell,
                button -> toggleVisibilitySelected()), tipKey("screen.qmodeling.tooltip.toggle_selected_visibility"));
        tintButton(addLeftButton(Component.literal("X"), col2, buttonY, toolCell, toolCell, button -> mirror("X")),
                14767959, tipKey("screen.qmodeling.tooltip.mirror_x"));
        tintButton(addLeftButton(Component.literal("Y"), col3, buttonY, toolCell, toolCell, button -> mirror("Y")),
                5755498, tipKey("screen.qmodeling.tooltip.mirror_y"));
        tintButton(addLeftButton(Component.literal("Z"), col4, buttonY, toolCell, toolCell, button -> mirror("Z")),
                5932016, tipKey("screen.qmodeling.tooltip.mirror_z"));
        neutralButton(addLeftButton(Component.literal("Y"), col5, buttonY, toolCell, toolCell,
                button -> exportYuushyaToClipboard()), tipKey("screen.qmodeling.tooltip.export_yuushya"));
        buttonY += toolRowStep;

        // Third row: folder name input and folder actions
        int folderInputW = toolSpanWidth(3);
        folderNameInput = addFolderNameBox(innerLeft, buttonY, folderInputW);
        registerLeftWidget(folderNameInput);
        tintButton(addLeftButton(Component.literal("+"), col3, buttonY, toolCell, toolCell,
                button -> createFolderFromInput()), 5755498, tipKey("screen.qmodeling.tooltip.create_folder"));
        folderDeleteButton = tintButton(addLeftButton(Component.literal("x"), col4, buttonY, toolCell, toolCell,
                button -> deleteFolderFromInputOrActive()), 13065565, tipKey("screen.qmodeling.tooltip.delete_folder"));
        renameEntryButton = neutralButton(addLeftButton(Component.literal("R"), col5, buttonY, toolCell, toolCell,
                button -> renameActiveFolderOrSelectedTextFromInput()), tipKey("screen.qmodeling.tooltip.rename_entry"));
        buttonY += toolRowStep;

        // Fourth row: model rotation, code editor, select all
        rotateModelLeftButton = tintButton(addLeftButton(Component.literal("\u2190"), col0, buttonY, toolCell,
                toolCell, button -> rotateModelYQuarter(1)), 14263866,
                tipKey("screen.qmodeling.tooltip.rotate_model_left"));
        rotateModelRightButton = tintButton(addLeftButton(Component.literal("\u2192"), col1, buttonY, toolCell,
                toolCell, button -> rotateModelYQuarter(-1)), 14263866,
                tipKey("screen.qmodeling.tooltip.rotate_model_right"));
        // The code and ALL buttons each span two tool columns, starting at col2 and col4.
        codeEditorToggleButton = tintButton(addLeftButton(Component.translatable("screen.qmodeling.code"), col2, buttonY,
                toolSpanWidth(2), toolCell, button -> toggleCodeEditor()), 10513128,
                tipKey("screen.qmodeling.tooltip.open_code_editor"));
        tintButton(addLeftButton(Component.literal("ALL"), col4, buttonY, toolSpanWidth(2), toolCell,
                button -> selectAll()), 5755498, tipKey("screen.qmodeling.tooltip.select_all"));

        // Part list below the tool rows, with a minimum viewport height
        int listTop = resolveLeftListViewportTop(panels);
        int listBottom = resolveLeftListViewportBottom(panels);
        // The viewport is never shorter than ui(40). Rows are at least ui(24) tall, or rowStep +
        // ui(2) if that is larger.
        if (listBottom <= listTop + ui(40)) {
            listBottom = listTop + ui(40);
        }
        partList = new PartList(minecraft, innerWidth, listBottom - listTop, listTop, Math.max(ui(24), rowStep + ui(2)));
        partList.setX(panels.leftPanelX + panelPad);
        listSignature = "";
        addRenderableWidget(partList);

        // Right panel, top controls
        int topControlY = panels.rightPanelY + ui(WorkspaceUiTuning.headerOffset());
        int topX = panels.rightPanelX + panelPad;
        int rightInnerW = panels.rightPanelW - panelPad * 2;
        int rightCol0 = topX;
        int rightCol1 = topX + toolCell + toolGap;
        int topWideX = rightCol1 + toolCell + toolGap;
        // The wide area is what remains after two tool cells and two gaps. With rightInnerW 222,
        // toolCell 20 and toolGap 1, topWideW = 180, modeW = 89 and toolW = 90, and each is
        // clamped to its ui minimum.
        int topWideW = Math.max(ui(72), rightInnerW - toolCell * 2 - toolGap * 2);
        int modeW = Math.max(ui(58), (topWideW - toolGap) / 2);
        int toolW = Math.max(ui(58), topWideW - modeW - toolGap);
        int rightCol4 = topWideX + modeW + toolGap;
        int rightCol5 = topX + rightInnerW - toolCell;
        undoButton = tintButton(addStyledButton(Component.literal("\u2039"), rightCol0, topControlY, toolCell,
                toolCell, button -> undoLastTransform()), 13065565, tipKey("screen.qmodeling.tooltip.undo"));
        redoButton = tintButton(addStyledButton(Component.literal("\u203a"), rightCol1, topControlY, toolCell,
                toolCell, button -> redoLastTransform()), 5755498, tipKey("screen.qmodeling.tooltip.redo"));
        modeButton = neutralButton(addStyledButton(Component.empty(), topWideX, topControlY, modeW, toolCell,
                button -> cycleMode()), tipKey("screen.qmodeling.tooltip.cycle_transform_mode"));
        gizmoToolButton = neutralButton(addStyledButton(Component.empty(), rightCol4, topControlY, toolW, toolCell,
                button -> cycleGizmoTool()), tipKey("screen.qmodeling.tooltip.cycle_gizmo_tool"));
        int toggleY = topControlY + toolRowStep;
        // One tool cell and two gaps are reserved for the vertex snap button. With combinedModeW
        // 200, spaceW = round(116.0) = 116 and scaleW = 84, so the row fills exactly 222 when no
        // minimum applies.
        int combinedModeW = Math.max(ui(80), rightInnerW - toolCell - toolGap * 2);
        int spaceW = Math.max(ui(70), (int) Math.round(combinedModeW * 0.58));
        int scaleW = Math.max(ui(52), combinedModeW - spaceW);
        transformSpaceButton = neutralButton(addStyledButton(Component.empty(), topX, toggleY, spaceW, toolCell,
                button -> cycleTransformSpace()), tipKey("screen.qmodeling.tooltip.cycle_transform_space"));
        scaleBehaviorButton = neutralButton(addStyledButton(Component.empty(), topX + spaceW + toolGap, toggleY,
                scaleW, toolCell, button -> cycleScaleBehavior()),
                tipKey("screen.qmodeling.tooltip.cycle_scale_behavior"));
        vertexSnapButton = neutralButton(addStyledButton(Component.literal("V"),
                topX + spaceW + toolGap + scaleW + toolGap, toggleY, toolCell, toolCell,
                button -> toggleVertexSnapMode()), tipKey("screen.qmodeling.tooltip.vertex_snap"));

        // Theme hex input with its apply buttons
        int hexY = topControlY + toolRowStep * 2;
        int hexButtonW = toolCell;
        int hexInputW = Math.max(ui(70), rightInnerW - hexButtonW - toolGap);
        themeHexInput = addThemeHexBox(topX, hexY, hexInputW);
        themeHexInput.setValue(themeHex);
        applyGuiHexButton = tintButton(addStyledButton(Component.literal("HEX"), topX + hexInputW + toolGap, hexY,
                hexButtonW, toolCell, button -> applyThemeFromHex(themeHexInput.getValue(), true, true)), 6007015,
                tipKey("screen.qmodeling.tooltip.apply_interface_color"));
        applyTextHexButton = tintButton(addStyledButton(Component.literal("TXT"),
                topX + hexInputW + toolGap * 2 + hexButtonW, hexY, hexButtonW, toolCell,
                button -> applyTextColorFromHexInput()), 10513128, tipKey("screen.qmodeling.tooltip.apply_text_color"));
        // The HEX button is hidden and the TXT button takes its place
        if (applyGuiHexButton != null) {
            applyGuiHexButton.visible = false;
            applyGuiHexButton.active = false;
        }
        if (applyTextHexButton != null) {
            applyTextHexButton.setX(topX + hexInputW + toolGap);
        }

        // Transform sliders: position, rotation, scale and light
        int sliderY = topControlY + toolRowStep * 3 + ui(4);
        int sliderRowWidth = panels.rightPanelW - panelPad * 2;
        // Position runs -128 to 128 and rotation -180 to 180 degrees, both defaulting to 0.
        posX = addSliderRow(panels.rightPanelX + panelPad, sliderY, sliderRowWidth, "Pos X", -128.0, 128.0, 0.0,
                newValue -> onPositionSlidersChanged());
        posY = addSliderRow(panels.rightPanelX + panelPad, sliderY + rowStep, sliderRowWidth, "Pos Y", -128.0, 128.0, 0.0,
                newValue -> onPositionSlidersChanged());
        posZ = addSliderRow(panels.rightPanelX + panelPad, sliderY + rowStep * 2, sliderRowWidth, "Pos Z", -128.0, 128.0,
                0.0, newValue -> onPositionSlidersChanged());
        int sliderSectionGap = ui(4);
        int rotTop = sliderY + rowStep * 3 + sliderSectionGap;
        rotX = addSliderRow(panels.rightPanelX + panelPad, rotTop, sliderRowWidth, "Rot X", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        rotY = addSliderRow(panels.rightPanelX + panelPad, rotTop + rowStep, sliderRowWidth, "Rot Y", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        rotZ = addSliderRow(panels.rightPanelX + panelPad, rotTop + rowStep * 2, sliderRowWidth, "Rot Z", -180.0, 180.0, 0.0,
                newValue -> onRotationSlidersChanged());
        int scaleTop = rotTop + rowStep * 3 + sliderSectionGap;
        // The scale floor of 0.1 keeps every axis scale above zero. The default of 1.0 means
        // unscaled.
        scaleX = addSliderRow(panels.rightPanelX + panelPad, scaleTop, sliderRowWidth, "Scale X", 0.1, 8.0, 1.0,
                newValue -> onScaleSlidersChanged());
        scaleY = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep, sliderRowWidth, "Scale Y", 0.1, 8.0, 1.0,
                newValue -> onScaleSlidersChanged());
        scaleZ = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep * 2, sliderRowWidth, "Scale Z", 0.1, 8.0,
                1.0, newValue -> onScaleSlidersChanged());
        // Light is 0 to 15, the block light range.
        brightnessSlider = addSliderRow(panels.rightPanelX + panelPad, scaleTop + rowStep * 3, sliderRowWidth, "Light", 0.0,
                15.0, 0.0, newValue -> onBrightnessSliderChanged());
        applyAxisSliderColors();

        // Numeric inputs: position, rotation, scale and pivot rows of three
        int numericY = sliderY;
        int numericGap = uiGap();
        // Three boxes and two gaps share the inner width, each at least ui(48) wide. With
        // rightInnerW 222 and a gap of 2, each box is 72 wide.
        int numericW = Math.max(ui(48), (rightInnerW - numericGap * 2) / 3);
        numPosX = addNumberBox(topX, numericY, numericW);
        numPosY = addNumberBox(topX + numericW + numericGap, numericY, numericW);
        numPosZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY, numericW);
        int numericRowStep = uiBlockSpacing();
        numRotX = addNumberBox(topX, numericY + numericRowStep, numericW);
        numRotY = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep, numericW);
        numRotZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep, numericW);
        numScaleX = addNumberBox(topX, numericY + numericRowStep * 2, numericW);
        numScaleY = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep * 2, numericW);
        numScaleZ = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep * 2, numericW);
        pivotXInput = addNumberBox(topX, numericY + numericRowStep * 3, numericW);
        pivotYInput = addNumberBox(topX + numericW + numericGap, numericY + numericRowStep * 3, numericW);
        pivotZInput = addNumberBox(topX + (numericW + numericGap) * 2, numericY + numericRowStep * 3, numericW);
        int actionW = Math.max(ui(80), (rightInnerW - numericGap) / 2);
        // The pivot and apply-values buttons sit one block step below the pivot row and split the
        // width in two.
        int actionY = numericY + numericRowStep * 4;
        applyPivotButton = tintButton(addStyledButton(Component.translatable("screen.qmodeling.pivot_apply"), topX,
                actionY, actionW, uiControlHeight(), button -> applyCustomPivotFromInputs()), 6007015,
                tipKey("screen.qmodeling.tooltip.apply_pivot"));
        applyValuesButton = tintButton(addStyledButton(Component.translatable("screen.qmodeling.apply_values"),
                topX + actionW + numericGap, actionY, actionW, uiControlHeight(), button -> applyNumericValues()),
                5755498, tipKey("screen.qmodeling.tooltip.apply_values"));

        // Property rows: minus / value / plus, where minus and plus repeat while held
        int propertyY = brightnessSlider.getY() + uiBlockSpacing();
        for (int i = 0; i < 15; i++) {
            // The loop variable is not effectively final. This copy lets each lambda keep its own
            // row index.
            int propertyIndex = i;
            int rowX = panels.rightPanelX + panelPad;
            int rowW = panels.rightPanelW - panelPad * 2;
            int sideW = uiSideButtonWidth();
            int propertyGap = ui(1);
            Button minus = addStyledButton(Component.literal("-"), rowX, propertyY + i * rowStep, sideW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, -1));
            int plusX = rowX + rowW - sideW;
            int valueX = rowX + sideW + propertyGap;
            // The value button fills the space between the two side buttons. With rowW 200, sideW
            // 20 and a gap of 1, valueX = rowX + 21, plusX = rowX + 180 and valueW = 158.
            int valueW = Math.max(ui(24), plusX - valueX - propertyGap);
            Button value = addStyledButton(Component.literal("-"), valueX, propertyY + i * rowStep, valueW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, 0));
            Button plus = addStyledButton(Component.literal("+"), rowX + rowW - sideW, propertyY + i * rowStep, sideW,
                    uiControlHeight(), button -> cycleProperty(propertyIndex, 1));
            // Minus and plus carry the same delta as a click and as a held repeat.
            registerRepeatableButton(minus, () -> cycleProperty(propertyIndex, -1));
            registerRepeatableButton(plus, () -> cycleProperty(propertyIndex, 1));
            propertyMinusButtons.add(minus);
            propertyValueButtons.add(value);
            propertyPlusButtons.add(plus);
        }

        // Workspace stat inputs
        workspaceArmorInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep, ui(84));
        workspaceArmorInput.setHint(Component.translatable("screen.qmodeling.workspace_cbc_armor"));
        workspaceArmorInput.setMaxLength(12);
        workspaceToughnessInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 2, ui(84));
        workspaceToughnessInput.setHint(Component.translatable("screen.qmodeling.workspace_cbc_toughness"));
        workspaceToughnessInput.setMaxLength(12);
        workspaceHardnessInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 3, ui(84));
        workspaceHardnessInput.setHint(Component.translatable("screen.qmodeling.workspace_cbc_hardness"));
        workspaceHardnessInput.setMaxLength(12);
        workspaceBlastResistanceInput = addNumberBox(panels.rightPanelX + panelPad + ui(130), propertyY + rowStep * 4,
                ui(84));
        workspaceBlastResistanceInput.setHint(Component.translatable("screen.qmodeling.workspace_block_blast_resistance"));
        workspaceBlastResistanceInput.setMaxLength(12);
        // Row layout runs only after both the property buttons and the stat inputs exist.
        layoutPropertyRows(propertyY);
        // Code editor widgets are built last. They start hidden while the left panel is shown.
        initCodeEditorWidgets();
        setLeftPanelWidgetsVisible(true);
        setCodeEditorWidgetsVisible(false);
        setCodeFindVisible(true);
        syncCodeEditorWidgetState();
        updateModeWidgets();
        // Runs after every widget field above is assigned, so refreshing values reaches the
        // widgets of this run.
        refreshAll();
    }

    /**
     * Panel height never drops below ui(220), even on a screen shorter than that. Worked overflow:
     * available 330, left 150 (min 150), right 200 (min 160), gap 20 gives total 370 and overflow
     * 40. The right panel absorbs all 40 and ends at 160.
     */
    private Layout computeLayout() {
        int outerMargin = ui(WorkspaceUiTuning.outerMargin());
        int panelY = ui(WorkspaceUiTuning.panelTop());
        int panelHeight = Math.max(ui(220), this.height - panelY - ui(WorkspaceUiTuning.panelBottom()));
        int panelPad = uiPanelPad();

        int leftPanelW = toolSpanWidth(6) + panelPad * 2;
        int rightPanelW = Math.max(ui(WorkspaceUiTuning.rightPanelMinWidth()), toolSpanWidth(6) + panelPad * 2);
        int minLeftW = toolSpanWidth(6) + panelPad * 2;
        // The right minimum is rightPanelMinWidth - 20, but at least 160 before scaling, and never
        // narrower than five tool cells.
        int minRightW = Math.max(ui(Math.max(160, WorkspaceUiTuning.rightPanelMinWidth() - 20)), toolSpanWidth(5) + panelPad * 2);
        int minGap = ui(WorkspaceUiTuning.panelGap());
        int availableWidth = this.width - outerMargin * 2;
        int totalWidth = leftPanelW + rightPanelW + minGap;

        // Shrink the right panel first, then the left panel, then the gap.
        if (totalWidth > availableWidth) {
            int overflow = totalWidth - availableWidth;
            int rightReduction = Math.min(Math.max(0, rightPanelW - minRightW), overflow);
            rightPanelW -= rightReduction;
            overflow -= rightReduction;

            if (overflow > 0) {
                int leftReduction = Math.min(Math.max(0, leftPanelW - minLeftW), overflow);
                leftPanelW -= leftReduction;
                overflow -= leftReduction;
            }

            if (overflow > 0) {
                // The gap shrinks no further than ui(8). Any overflow still left pushes the right
                // panel past the right edge.
                minGap = Math.max(ui(8), minGap - overflow);
            }
        }

        int leftPanelX = outerMargin;
        int rightPanelX = this.width - rightPanelW - outerMargin;
        // The right panel is normally right-aligned. If that would eat into the gap, it is pushed
        // right instead, possibly off screen.
        if (rightPanelX - (leftPanelX + leftPanelW) < minGap) {
            rightPanelX = leftPanelX + leftPanelW + minGap;
        }
        return new Layout(leftPanelX, panelY, leftPanelW, panelHeight, rightPanelX, panelY, rightPanelW, panelHeight);
    }

    /**
     * Falls back to scale 2 when there is no client or window yet. Otherwise the value is rounded
     * and at least 1.
     */
    private int currentGuiScale() {
        if (this.minecraft == null || this.minecraft.getWindow() == null) {
            return 2;
        }
        return Math.max(1, (int) Math.round(this.minecraft.getWindow().getGuiScale()));
    }

    /**
     * Higher GUI scales shrink sizes harder. Above 4 the result is 2.80 / scale with a floor of
     * 0.66, so scale 5 gives 0.66 rather than 0.56.
     */
    private double resolveUiScaleCompensation() {
        int scale = currentGuiScale();
        if (scale <= 1) {
            return 1.0D;
        }
        if (scale == 2) {
            return 0.90D;
        }
        if (scale == 3) {
            return 0.82D;
        }
        if (scale == 4) {
            return 0.72D;
        }
        return Math.max(0.66D, 2.80D / scale);
    }

    /**
     * The result is always at least 1, even for 0 or negative input. Example: ui(220) at factor
     * 0.82 gives 180.
     */
    private int ui(int value) {
        return Math.max(1, (int) Math.round(value * this.uiScaleCompensation));
    }

    private boolean compactUi() {
        return currentGuiScale() >= 3;
    }

    private int uiControlHeight() {
        return uiToolCell();
    }

    private int uiRowSpacing() {
        return Math.max(uiControlHeight() + ui(2), ui(18));
    }

    private int uiBlockSpacing() {
        return Math.max(uiControlHeight() + ui(4), ui(20));
    }

    private int uiSideButtonWidth() {
        return uiControlHeight();
    }

    private int uiGap() {
        return ui(Math.max(1, WorkspaceUiTuning.toolGap()));
    }

    private int uiPanelPad() {
        return ui(WorkspaceUiTuning.panelPad());
    }

    private int uiToolGap() {
        return ui(WorkspaceUiTuning.toolGap());
    }

    private int uiToolCell() {
        return ui(WorkspaceUiTuning.toolCell());
    }

    /**
     * span cells with span - 1 gaps between them. Span 0 gives 0. Example: cell 20 and gap 2 give
     * span 6 = 120 + 10 = 130.
     */
    private int toolSpanWidth(int span) {
        return uiToolCell() * span + uiToolGap() * Math.max(0, span - 1);
    }

    /**
     * Turns a scaled pixel distance back into unscaled units. Example: 45 px at 0.90 gives 50. The
     * 0.001 floor keeps the division finite.
     */
    private int logicalUiDelta(double pixelDelta) {
        double divisor = Math.max(0.001D, this.uiScaleCompensation);
        return (int) Math.round(pixelDelta / divisor);
    }

    private boolean isMouseOverRightPanelResizeHandle(double mouseX, double mouseY) {
        // Uses the cached layout when there is one, otherwise computes one on the spot. The hit
        // area is ui(6) either side of the centre, edges included.
        Layout l = layout == null ? computeLayout() : layout;
        int handleCenter = resolveRightPanelResizeHandleCenterX(l);
        int handleHalf = ui(6);
        int top = resolveRightPanelResizeHandleTop(l);
        int bottom = resolveRightPanelResizeHandleBottom(l);
        return mouseX >= handleCenter - handleHalf && mouseX <= handleCenter + handleHalf
                && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Only records the preview position. The panel width itself is not changed here.
     */
    private void updateRightPanelResize(double mouseX) {
        this.rightPanelResizePreviewMouseX = (int) Math.round(mouseX);
    }

    private int resolveRightPanelResizeWidth(double mouseX) {
        // Delta is start minus current, so dragging left widens the panel. Example: start width
        // 300, start x 500, mouse at 455 with factor 0.90 gives 300 + 50 = 350. The result is kept
        // within 160 to 520.
        int delta = logicalUiDelta(this.rightPanelResizeStartMouseX - mouseX);
        return Mth.clamp(this.rightPanelResizeStartWidth + delta, 160, 520);
    }

    private int resolveRightPanelResizeHandleCenterX(Layout l) {
        // The handle sits ui(6) left of the right panel, inside the gap.
        return l.rightPanelX - ui(6);
    }

    // The resize handle is centered vertically on the screen.
    private int resolveRightPanelResizeHandleTop(Layout l) {
        // A quarter of the panel height, bounded to ui(72)..ui(118).
        // resolveRightPanelResizeHandleBottom repeats this formula, so both must change together.
        int handleHeight = Math.max(ui(72), Math.min(ui(118), l.rightPanelH / 4));
        return (this.height - handleHeight) / 2;
    }

    private int resolveRightPanelResizeHandleBottom(Layout l) {
        int top = resolveRightPanelResizeHandleTop(l);
        int handleHeight = Math.max(ui(72), Math.min(ui(118), l.rightPanelH / 4));
        return top + handleHeight;
    }

    private int resolveLeftToolsContentBottom(Layout l) {
        int contentTop = l.leftPanelY + ui(WorkspaceUiTuning.headerOffset());
        // The tool grid is four rows of cells with three gaps between them.
        return contentTop + uiToolCell() * 4 + uiToolGap() * 3;
    }

    private int resolveLeftToolsPanelBottom(Layout l) {
        return resolveLeftToolsContentBottom(l) + ui(10);
    }

    private int resolveLeftListPanelTop(Layout l) {
        return resolveLeftToolsPanelBottom(l) + ui(10);
    }

    private int resolveLeftListViewportTop(Layout l) {
        return resolveLeftListPanelTop(l) + ui(6);
    }

    private int resolveLeftListViewportBottom(Layout l) {
        return l.leftPanelY + l.leftPanelH - ui(8);
    }

    /**
     * Returns null for a button that is not a StyledButton, leaving it untouched.
     */
    private StyledButton tintButton(Button button, int tintRgb, Component tooltip) {
        if (button instanceof StyledButton styledButton) {
            styledButton.setAccent(true);
            styledButton.setTintRgb(tintRgb);
            styledButton.setHoverTooltip(tooltip);
            return styledButton;
        }
        return null;
    }

    private StyledButton neutralButton(Button button, Component tooltip) {
        if (button instanceof StyledButton styledButton) {
            styledButton.setAccent(false);
            styledButton.setTintRgb(0x898989);
            styledButton.setHoverTooltip(tooltip);
            return styledButton;
        }
        return null;
    }

    private Component tipKey(String key) {
        return Component.translatable(key);
    }

    private Component tipKey(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * A blank or "-" value label clears all three tooltips. Otherwise the minus and plus tooltips
     * embed the trimmed label.
     */
    private void syncPropertyRowTooltips(Button valueButton, Button minusButton, Button plusButton) {
        String label = valueButton == null || valueButton.getMessage() == null
                ? ""
                : valueButton.getMessage().getString().trim();
        Component valueTooltip = label.isBlank() || "-".equals(label)
                ? null
                : valueButton.getMessage();
        if (valueButton instanceof StyledButton valueStyled) {
            valueStyled.setHoverTooltip(valueTooltip);
        }
        if (minusButton instanceof StyledButton minusStyled) {
            minusStyled.setHoverTooltip(valueTooltip == null ? null : tipKey("screen.qmodeling.tooltip.decrease", label));
        }
        if (plusButton instanceof StyledButton plusStyled) {
            plusStyled.setHoverTooltip(valueTooltip == null ? null : tipKey("screen.qmodeling.tooltip.increase", label));
        }
    }

    private SteppedSlider addSlider(int x, int y, int width, String label,
                                    double min, double max, double initial,
                                    DoubleConsumer callback) {
        // The step comes from the mode active when the slider is created.
        SteppedSlider slider = new SteppedSlider(x, y, width, uiControlHeight(), label, min, max, this.mode.step, initial, callback);
        this.sliders.add(slider);
        return this.addRenderableWidget(slider);
    }

    private Button addStyledButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        int adaptedHeight = height;
        // Only the default height 20 is swapped for the scaled control height. Any other height is
        // kept as given.
        if (height == 20) {
            adaptedHeight = uiControlHeight();
        }
        StyledButton button = new StyledButton(x, y, width, adaptedHeight, message, onPress);
        this.styledButtons.add(button);
        return this.addRenderableWidget(button);
    }

    private Button addLeftButton(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        Button button = addStyledButton(message, x, y, width, height, onPress);
        registerLeftWidget(button);
        return button;
    }

    private void registerLeftWidget(AbstractWidget widget) {
        if (widget != null) {
            this.leftPanelWidgets.add(widget);
        }
    }

    private <T extends AbstractWidget> T addCodeEditorWidget(T widget) {
        if (widget != null) {
            this.codeEditorWidgets.add(widget);
        }
        return widget;
    }

    /**
     * Editor panel width prefers the larger of ui(420) and 42% of screen width. It is capped at
     * the space up to ui(20) before the right panel, but never narrower than the left panel.
     */
    private void initCodeEditorWidgets() {
        Layout l = layout == null ? computeLayout() : layout;
        int innerLeft = l.leftPanelX + ui(8);
        int innerTop = l.leftPanelY + ui(20);
        int maxEditorWidth = Math.max(l.leftPanelW, l.rightPanelX - l.leftPanelX - ui(20));
        int preferredWidth = Math.max(ui(420), (int) Math.round(this.width * 0.42D));
        this.codeEditorPanelW = Math.max(l.leftPanelW, Math.min(maxEditorWidth, preferredWidth));
        int innerWidth = this.codeEditorPanelW - ui(16);
        int rowGap = uiGap();
        int rowH = uiControlHeight();

        int closeW = rowH;
        // The casts hold because addStyledButton always builds a StyledButton.
        this.codeEditorModeButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.empty(),
                innerLeft, innerTop, innerWidth - closeW - rowGap, rowH,
                b -> cycleCodeEditorMode()));
        neutralButton(this.codeEditorModeButton, tipKey("screen.qmodeling.tooltip.code_mode"));

        this.codeEditorCloseButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.literal("X"),
                innerLeft + innerWidth - closeW, innerTop, closeW, rowH,
                b -> setCodeEditorOpen(false, true)));
        neutralButton(this.codeEditorCloseButton, tipKey("screen.qmodeling.tooltip.code_close"));

        int smallW = rowH;
        int row2Y = innerTop + rowH + rowGap;
        // Row two holds three large buttons, two arrow buttons and four gaps. The ui(54) floor can
        // make the row wider than innerWidth on narrow panels.
        int largeW = Math.max(ui(54), (innerWidth - smallW * 2 - rowGap * 4) / 3);
        this.codeEditorCopyButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.translatable("screen.qmodeling.code_copy"), innerLeft, row2Y, largeW, rowH, b -> copyCodeEditorText()));
        neutralButton(this.codeEditorCopyButton, tipKey("screen.qmodeling.tooltip.code_copy"));
        this.codeEditorPasteButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.translatable("screen.qmodeling.code_paste"), innerLeft + largeW + rowGap, row2Y, largeW, rowH, b -> pasteCodeEditorTextFromClipboard()));
        neutralButton(this.codeEditorPasteButton, tipKey("screen.qmodeling.tooltip.code_paste"));
        this.codeEditorFindButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.translatable("screen.qmodeling.code_find"), innerLeft + largeW * 2 + rowGap * 2, row2Y, largeW, rowH, b -> toggleCodeFindPanel()));
        neutralButton(this.codeEditorFindButton, tipKey("screen.qmodeling.tooltip.code_find"));

        this.codeEditorFindPrevButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.literal("←"),
                innerLeft + largeW * 3 + rowGap * 3, row2Y, smallW, rowH, b -> jumpFindMatch(-1)));
        neutralButton(this.codeEditorFindPrevButton, tipKey("screen.qmodeling.tooltip.code_find_prev"));
        this.codeEditorFindNextButton = (StyledButton) addCodeEditorWidget(addStyledButton(Component.literal("→"),
                innerLeft + largeW * 3 + rowGap * 4 + smallW, row2Y, smallW, rowH, b -> jumpFindMatch(1)));
        neutralButton(this.codeEditorFindNextButton, tipKey("screen.qmodeling.tooltip.code_find_next"));

        int findY = row2Y + rowH + rowGap;
        int replaceButtonW = Math.max(ui(62), rowH * 2);
        int findFieldW = Math.max(ui(40), innerWidth - replaceButtonW - rowGap);
        this.codeFindInput = addCodeEditorWidget(addCodeFindBox(innerLeft, findY, findFieldW));
        this.codeFindInput.setHint(Component.translatable("screen.qmodeling.code_find_hint"));
        this.codeFindInput.setMaxLength(128);
        // Keeps find text on one line and within the same 128 characters as the length limit.
        this.codeFindInput.setFilter(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));
        // Every edit reruns the match search.
        this.codeFindInput.setResponder(value -> refreshCodeFindMatches(true));

        this.codeEditorReplaceAllButton = (StyledButton) addCodeEditorWidget(addStyledButton(
                Component.literal("Apply"),
                innerLeft + findFieldW + rowGap, findY, replaceButtonW, rowH,
                b -> applyCodeReplaceAll()));
        neutralButton(this.codeEditorReplaceAllButton, tipKey("screen.qmodeling.tooltip.code_replace_all"));

        int replaceY = findY + rowH + rowGap;
        this.codeReplaceInput = addCodeEditorWidget(addCodeFindBox(innerLeft, replaceY, innerWidth));
        this.codeReplaceInput.setHint(Component.literal("Replace with"));
        this.codeReplaceInput.setMaxLength(128);
        this.codeReplaceInput.setFilter(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));

        this.codeEditorAreaX = innerLeft;
        this.codeEditorAreaY = replaceY + rowH + rowGap;
        this.codeEditorAreaW = innerWidth;
        // The editor area takes whatever height is left below the replace row, minus a ui(10)
        // bottom margin.
        this.codeEditorAreaH = l.leftPanelH - (this.codeEditorAreaY - l.leftPanelY) - ui(10);
    }

    /**
     * Places a property control row in one line:
     * [-] [slider] [value input] [+]
     */
    private SteppedSlider addSliderRow(int x, int y, int width, String label,
                                       double min, double max, double initial,
                                       DoubleConsumer callback) {
        int buttonWidth = uiSideButtonWidth();
        int gap = ui(2);
        // At least 42 pixels whatever the scale factor. The slider gets whatever width remains.
        int valueWidth = Math.max(ui(56), 42);
        int sliderX = x + buttonWidth + gap;
        int plusX = x + width - buttonWidth;
        int valueX = plusX - valueWidth - gap;
        int sliderWidth = valueX - sliderX - gap;

        SteppedSlider slider = addSlider(sliderX, y, sliderWidth, label, min, max, initial, callback);
        // Stored so that typed values can fire the same callback the slider uses.
        this.sliderCallbacks.put(slider, callback);
        Button minus = addStyledButton(Component.literal("-"), x, y, buttonWidth, uiControlHeight(), b -> nudgeSlider(slider, -1));
        Button plus = addStyledButton(Component.literal("+"), plusX, y, buttonWidth, uiControlHeight(), b -> nudgeSlider(slider, 1));
        EditBox valueInput = addSliderValueInput(valueX, y, valueWidth, slider);
        // The held-button repeat runs the same nudge as a single click.
        this.registerRepeatableButton(minus, () -> this.nudgeSlider(slider, -1));
        this.registerRepeatableButton(plus, () -> this.nudgeSlider(slider, 1));
        this.sliderNudgeButtons.add(minus);
        this.sliderNudgeButtons.add(plus);
        this.sliderMinusButtons.put(slider, minus);
        this.sliderPlusButtons.put(slider, plus);
        this.sliderValueInputs.put(slider, valueInput);
        this.sliderByValueInput.put(valueInput, slider);
        return slider;
    }

    private void nudgeSlider(SteppedSlider slider, int direction) {
        // Drops focus from value inputs first, so the nudged value can be written back into the
        // box instead of being held off as active editing.
        blurSliderValueInputs();
        slider.nudge(direction);
    }

    private void nudgeSlider(SteppedSlider slider, int direction, double stepOverride) {
        blurSliderValueInputs();
        slider.nudge(direction, stepOverride);
    }

    // Wheel step: brightness always 1.0; with Shift, scale sliders 0.1 and others 1.0; otherwise 0.02.
    private double getHoveredSliderWheelStep(SteppedSlider slider) {
        boolean coarse = hasShiftDown();
        if (slider == brightnessSlider) return 1.0D;
        if (slider == scaleX || slider == scaleY || slider == scaleZ) {
            return coarse ? 0.1D : 0.02D;
        }
        return coarse ? 1.0D : 0.02D;
    }

    private void registerRepeatableButton(Button button, Runnable action) {
        if (button == null || action == null) {
            return;
        }
        this.repeatableButtonActions.put(button, action);
    }

    private void applySliderValueInput(EditBox input, boolean normalizeText) {
        if (input == null || this.suppressSliderValueInputSync) {
            return;
        }
        SteppedSlider slider = this.sliderByValueInput.get(input);
        if (slider == null) {
            return;
        }
        // Unparsable text is ignored: the slider keeps its value and the text is left as typed.
        Double parsed = parseDouble(input.getValue());
        if (parsed == null) {
            return;
        }
        slider.setExternalValue(parsed);
        fireSliderCallback(slider);
        // Rewrites the box with the formatted value, so the shown text matches what the slider
        // accepted.
        if (normalizeText) {
            syncSliderValueInput(slider);
        }
    }

    private void fireSliderCallback(SteppedSlider slider) {
        DoubleConsumer callback = this.sliderCallbacks.get(slider);
        if (callback != null) {
            callback.accept(slider.getCurrentValue());
        }
    }

    private void syncSliderValueInput(SteppedSlider slider) {
        EditBox valueInput = this.sliderValueInputs.get(slider);
        // Text in a focused box the user is typing in is left alone, unless the slider handle is
        // being dragged or history is being applied.
        boolean activelyEditing = valueInput != null
                && valueInput.isFocused()
                && this.getFocused() == valueInput
                && !slider.isDraggingHandle()
                && !historyApplying;
        if (valueInput == null || activelyEditing) {
            return;
        }
        // Blocks applySliderValueInput while the text is replaced, so the formatted value is not
        // parsed back into the slider.
        this.suppressSliderValueInputSync = true;
        valueInput.setValue(format(slider.getCurrentValue()));
        this.suppressSliderValueInputSync = false;
    }

    private void blurSliderValueInputs() {
        boolean clearFocusedWidget = false;
        // Every value input loses focus. Screen focus is cleared only if one of them held it, so
        // other focused widgets keep it.
        for (EditBox valueInput : this.sliderValueInputs.values()) {
            if (valueInput.isFocused() && this.getFocused() == valueInput) {
                clearFocusedWidget = true;
            }
            valueInput.setFocused(false);
        }
        if (clearFocusedWidget) {
            this.setFocused(null);
        }
    }

    private Button findRepeatableButtonAt(double mouseX, double mouseY) {
        // Registration order decides which button wins on overlap. Hidden or inactive buttons
        // never match.
        for (Button button : this.repeatableButtonActions.keySet()) {
            if (button.visible && button.active && button.isMouseOver(mouseX, mouseY)) {
                return button;
            }
        }
        return null;
    }

    private SteppedSlider findSliderAt(double mouseX, double mouseY) {
        for (SteppedSlider slider : this.sliders) {
            if (slider.visible && slider.active && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    /**
     * Visible and active always change together, so a hidden row cannot take clicks or edits.
     */
    private void setSliderRowVisibility(SteppedSlider slider, boolean visible) {
        if (slider == null) {
            return;
        }
        slider.visible = visible;
        slider.active = visible;
        Button minus = this.sliderMinusButtons.get(slider);
        if (minus != null) {
            minus.visible = visible;
            minus.active = visible;
        }
        Button plus = this.sliderPlusButtons.get(slider);
        if (plus != null) {
            plus.visible = visible;
            plus.active = visible;
        }
        EditBox valueInput = this.sliderValueInputs.get(slider);
        if (valueInput != null) {
            valueInput.visible = visible;
            valueInput.active = visible;
            valueInput.setEditable(visible);
        }
    }

    /**
     * Moves the whole row to one y. The x positions are untouched.
     */
    private void setSliderRowY(SteppedSlider slider, int y) {
        if (slider == null) {
            return;
        }
        slider.setY(y);
        Button minus = this.sliderMinusButtons.get(slider);
        if (minus != null) {
            minus.setY(y);
        }
        Button plus = this.sliderPlusButtons.get(slider);
        if (plus != null) {
            plus.setY(y);
        }
        EditBox valueInput = this.sliderValueInputs.get(slider);
        if (valueInput != null) {
            valueInput.setY(y);
        }
    }

    private void layoutPropertyRows(int preferredY) {
        // Falls back to computeLayout() when no layout is stored yet.
        Layout layout = this.layout == null ? computeLayout() : this.layout;
        final int rightPadding = ui(8);
        int rowWidth = layout.rightPanelW - ui(16);
        int sideWidth = uiSideButtonWidth();
        int x = layout.rightPanelX + rightPadding;
        final int rowGap = ui(1);

        // Outside NUMERIC, rows are stacked from preferredY, showing at most 5 and no more than
        // fit. The panel geometry is zeroed, so isMouseOverPropertyPanel is false.
        if (mode != TransformMode.NUMERIC) {
            propertyPanelX = 0;
            propertyPanelY = 0;
            propertyPanelW = 0;
            propertyPanelH = 0;
            propertyPanelScrollbarDragging = false;

            int available = Math.max(uiRowSpacing(), layout.rightPanelY + layout.rightPanelH - ui(10) - preferredY);
            int visibleRows = Mth.clamp(available / uiRowSpacing(), 1, Math.min(5, propertyValueButtons.size()));
            int startY = preferredY;

            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button minus = propertyMinusButtons.get(i);
                Button value = propertyValueButtons.get(i);
                Button plus = propertyPlusButtons.get(i);
                boolean visible = i < visibleRows;
                int y = startY + i * uiRowSpacing();
                minus.visible = visible;
                value.visible = visible;
                plus.visible = visible;
                // Only hidden rows get active cleared. Visible rows keep whatever active they
                // already had, so this loop never re-enables a row.
                if (!visible) {
                    minus.active = false;
                    value.active = false;
                    plus.active = false;
                }
                minus.setX(x);
                minus.setY(y);
                int plusX = x + rowWidth - sideWidth;
                // The value button fills the space between minus and plus, with rowGap on each
                // side and a minimum of ui(24). With rowWidth 200, sideWidth 20 and rowGap 1, it
                // is 158 wide and spans x+21 to x+179, with plus at x+180.
                value.setWidth(Math.max(ui(24), plusX - (x + sideWidth + rowGap) - rowGap));
                value.setX(x + sideWidth + rowGap);
                value.setY(y);
                plus.setX(plusX);
                plus.setY(y);
            }

            // Modes other than NUMERIC also hide the four workspace inputs.
            for (EditBox input : List.of(workspaceArmorInput, workspaceToughnessInput, workspaceHardnessInput, workspaceBlastResistanceInput)) {
                if (input != null) {
                    input.visible = false;
                    input.active = false;
                    input.setEditable(false);
                }
            }
            return;
        }

        propertyPanelX = x;
        propertyPanelY = preferredY;
        propertyPanelW = rowWidth;
        // Panel height is the visible row count, at least one, plus the inset at top and bottom.
        // For example, 5 rows at spacing 22 with inset 2 give 114.
        propertyPanelH = uiRowSpacing() * Math.max(1, workspacePropertyVisibleRows) + propertyPanelContentInsetY() * 2;
        // Pulls the panel up so its bottom stays ui(10) above the right panel's bottom. The panel
        // can sit above preferredY but never below it.
        int maxPanelY = layout.rightPanelY + layout.rightPanelH - propertyPanelH - ui(10);
        propertyPanelY = Math.min(preferredY, maxPanelY);
        // Re-clamped because the row count or the panel height may have shrunk since the last
        // scroll.
        propertyPanelScroll = Mth.clamp(propertyPanelScroll, 0.0, getPropertyPanelMaxScroll());

        int innerPadding = ui(2);
        int scrollbarWidth = ui(6);
        int innerX = propertyPanelX + innerPadding;
        int innerWidth = propertyPanelW - scrollbarWidth - ui(4);
        int inputWidth = ui(84);
        int inputPropertyValueGap = ui(1);

        for (int i = 0; i < propertyValueButtons.size(); i++) {
            int y = propertyPanelY + propertyPanelContentInsetY() + i * uiRowSpacing() - (int) Math.round(propertyPanelScroll);
            // A row counts as visible only if it lies wholly inside the inset viewport. Rows that
            // are partly scrolled out are hidden.
            boolean visibleInPanel = y >= propertyPanelY + propertyPanelContentInsetY()
                    && y + uiControlHeight() <= propertyPanelY + propertyPanelH - propertyPanelContentInsetY();
            Button minus = propertyMinusButtons.get(i);
            Button value = propertyValueButtons.get(i);
            Button plus = propertyPlusButtons.get(i);

            minus.setX(innerX);
            minus.setY(y);
            int plusX = innerX + innerWidth - sideWidth;

            if (isWorkspacePropertyInputRow(i)) {
                // Leaves room for the input box and three gaps, with a minimum of ui(56). With
                // innerWidth 200, sideWidth 20, input 84 and gap 1, this gives 200 - 40 - 84 - 3 =
                // 73.
                int valueWidth = Math.max(ui(56), innerWidth - sideWidth * 2 - inputWidth - inputPropertyValueGap * 3);
                value.setWidth(valueWidth);
                value.setX(innerX + sideWidth + inputPropertyValueGap);
                value.setY(y);

                EditBox input = getWorkspacePropertyInput(i);
                if (input != null) {
                    input.setWidth(inputWidth);
                    input.setX(value.getX() + valueWidth + inputPropertyValueGap);
                    input.setY(y);
                    // mode is always NUMERIC here because the other modes returned earlier.
                    input.visible = visibleInPanel && mode.numeric;
                    input.active = visibleInPanel && mode.numeric;
                    input.setEditable(visibleInPanel && mode.numeric);
                    // An input scrolled out of the viewport also loses focus, and is cleared from
                    // getFocused, so no box outside the panel keeps focus.
                    if (!visibleInPanel && input.isFocused()) {
                        input.setFocused(false);
                        if (getFocused() == input) {
                            this.setFocused(null);
                        }
                    }
                }
            } else {
                value.setWidth(Math.max(ui(24), plusX - (innerX + sideWidth + inputPropertyValueGap) - inputPropertyValueGap));
                value.setX(innerX + sideWidth + inputPropertyValueGap);
                value.setY(y);
            }
            plus.setX(plusX);
            plus.setY(y);
            minus.visible = visibleInPanel;
            value.visible = visibleInPanel;
            plus.visible = visibleInPanel;
        }
    }

    /**
     * Rows 1 to 4 must match the cases in getWorkspacePropertyInput: armor, toughness, hardness
     * and blast resistance.
     */
    private boolean isWorkspacePropertyInputRow(int row) {
        return row >= 1 && row <= 4;
    }

    private EditBox getWorkspacePropertyInput(int row) {
        return switch (row) {
            case 1 -> workspaceArmorInput;
            case 2 -> workspaceToughnessInput;
            case 3 -> workspaceHardnessInput;
            case 4 -> workspaceBlastResistanceInput;
            default -> null;
        };
    }

    private int getPropertyPanelContentHeight() {
        return propertyValueButtons.size() * uiRowSpacing();
    }

    /**
     * The viewport excludes the insets and is at least 1, so the thumb math never divides by zero.
     */
    private int getPropertyPanelViewportHeight() {
        return Math.max(1, propertyPanelH - propertyPanelContentInsetY() * 2);
    }

    private int propertyPanelContentInsetY() {
        return ui(2);
    }

    private int getPropertyPanelMaxScroll() {
        return Math.max(0, getPropertyPanelContentHeight() - getPropertyPanelViewportHeight());
    }

    /**
     * Snaps scroll to whole rows, then clamps again, because rounding can overshoot. With
     * maxScroll 60 and row step 22, a value of 55 rounds to 66 and is clamped back to 60.
     */
    private void setPropertyPanelScroll(double value) {
        int rowStep = uiRowSpacing();
        int maxScroll = getPropertyPanelMaxScroll();
        double clamped = Mth.clamp(value, 0.0, maxScroll);
        if (rowStep > 0) {
            clamped = Math.round(clamped / rowStep) * rowStep;
        }
        propertyPanelScroll = Mth.clamp(clamped, 0.0, maxScroll);
        // Outside NUMERIC, or before the panel is laid out, the scroll is only stored.
        if (mode == TransformMode.NUMERIC && propertyPanelH > 0) {
            layoutPropertyRows(propertyPanelY);
        }
    }

    private boolean isMouseOverPropertyPanel(double mouseX, double mouseY) {
        return mode == TransformMode.NUMERIC
                && propertyPanelW > 0
                && propertyPanelH > 0
                && mouseX >= propertyPanelX && mouseX <= propertyPanelX + propertyPanelW
                && mouseY >= propertyPanelY && mouseY <= propertyPanelY + propertyPanelH;
    }

    /**
     * The scrollbar is the rightmost ui(6) of the panel, matching scrollbarWidth in the layout.
     */
    private boolean isMouseOverPropertyPanelScrollbar(double mouseX, double mouseY) {
        if (!isMouseOverPropertyPanel(mouseX, mouseY)) {
            return false;
        }
        int trackLeft = propertyPanelX + propertyPanelW - ui(6);
        return mouseX >= trackLeft;
    }

    /**
     * Thumb height is proportional to viewport over content, between ui(12) and viewport minus
     * ui(2). Viewport 110 with content 176 gives 68.
     */
    private int getPropertyPanelThumbHeight() {
        int viewport = getPropertyPanelViewportHeight();
        if (viewport <= 0) {
            return 0;
        }
        int content = Math.max(viewport, getPropertyPanelContentHeight());
        return Mth.clamp((int) ((double) viewport * viewport / content), ui(12), viewport - ui(2));
    }

    private int getPropertyPanelThumbTop() {
        int maxScroll = getPropertyPanelMaxScroll();
        int thumbHeight = getPropertyPanelThumbHeight();
        int inset = propertyPanelContentInsetY();
        // The thumb stays at the top when there is nothing to scroll. Otherwise it moves down the
        // track by the scrolled fraction.
        int trackHeight = Math.max(1, getPropertyPanelViewportHeight() - thumbHeight - ui(2));
        return propertyPanelY + inset + 1
                + (maxScroll <= 0 ? 0 : (int) Math.round(trackHeight * (propertyPanelScroll / maxScroll)));
    }

    /**
     * Partial entries such as "-", "." or "-." pass the filter so typing can go on, so readers
     * must tolerate them. The box is listed in numericInputs so toggleSnakeGame can unfocus it.
     */
    private EditBox addNumberBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.font, x, y, width, uiControlHeight(), Component.empty());
        box.setMaxLength(18);
        box.setFilter(value -> value.isBlank() || value.matches("-?[0-9]*([.][0-9]*)?"));
        this.numericInputs.add(box);
        return this.addRenderableWidget(box);
    }

    /**
     * This box is not added to numericInputs. Every edit calls applySliderValueInput.
     */
    private EditBox addSliderValueInput(int x, int y, int width, SteppedSlider slider) {
        EditBox box = new StyledEditBox(this.font, x, y, width, uiControlHeight(), Component.empty());
        box.setMaxLength(18);
        box.setFilter(value -> value.isBlank() || value.matches("-?[0-9]*([.][0-9]*)?"));
        box.setValue(format(slider.getCurrentValue()));
        box.setResponder(value -> applySliderValueInput(box, false));
        return this.addRenderableWidget(box);
    }

    /**
     * The '#' is optional. A maximum of 7 fits '#' plus six hex digits.
     */
    private EditBox addThemeHexBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.font, x, y, width, uiControlHeight(), Component.literal("#RRGGBB"));
        box.setMaxLength(7);
        box.setFilter(value -> value.isBlank() || value.matches("#?[0-9a-fA-F]{0,6}"));
        return this.addRenderableWidget(box);
    }

    /**
     * Line breaks are rejected so a search term stays on one line.
     */
    private EditBox addCodeFindBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.font, x, y, width, uiControlHeight(), Component.translatable("screen.qmodeling.code_find_hint"));
        box.setMaxLength(128);
        box.setFilter(value -> value.length() <= 128 && !value.contains("\n") && !value.contains("\r"));
        return this.addRenderableWidget(box);
    }

    private EditBox addFolderNameBox(int x, int y, int width) {
        EditBox box = new StyledEditBox(this.font, x, y, width, uiControlHeight(), Component.translatable("screen.qmodeling.folder_name"));
        box.setMaxLength(48);
        box.setFilter(value -> value.length() <= 48);
        return this.addRenderableWidget(box);
    }

    private void toggleCodeEditor() {
        setCodeEditorOpen(!this.codeEditorOpen, this.codeEditorOpen);
    }

    /**
     * Opening the game unfocuses the folder, theme and numeric boxes and clears screen focus.
     */
    private void toggleSnakeGame() {
        snakeGameOpen = !snakeGameOpen;
        if (snakeButton != null) {
            snakeButton.setAccent(snakeGameOpen);
        }
        // Resets only when there are no segments, so reopening resumes the old game, including a
        // game-over state.
        if (snakeGameOpen && snakeSegments.isEmpty()) {
            resetSnakeGame();
        }
        if (snakeGameOpen) {
            if (folderNameInput != null) {
                folderNameInput.setFocused(false);
            }
            if (themeHexInput != null) {
                themeHexInput.setFocused(false);
            }
            for (EditBox numericInput : numericInputs) {
                numericInput.setFocused(false);
            }
            this.setFocused(null);
        }
    }

    /**
     * The snake starts three cells long at the grid centre with its head at index 0. On the 12 x
     * 16 grid that is (6, 8), (5, 8), (4, 8), moving right.
     */
    private void resetSnakeGame() {
        snakeSegments.clear();
        int centerX = snakeGridWidth() / 2;
        int centerY = snakeGridHeight() / 2;
        snakeSegments.add(new SnakeCell(centerX, centerY));
        snakeSegments.add(new SnakeCell(centerX - 1, centerY));
        snakeSegments.add(new SnakeCell(centerX - 2, centerY));
        snakeDirX = 1;
        snakeDirY = 0;
        snakeNextDirX = 1;
        snakeNextDirY = 0;
        snakeTicksUntilMove = snakeMoveIntervalTicks();
        snakeScore = 0;
        snakeGameOver = false;
        placeSnakeFood();
    }

    private void tickSnakeGame() {
        // Paused while the code editor is open or after game over.
        if (!snakeGameOpen || codeEditorOpen || snakeGameOver || snakeSegments.isEmpty()) {
            return;
        }

        // The snake moves once every snakeMoveIntervalTicks() ticks, which is 6.
        snakeTicksUntilMove--;
        if (snakeTicksUntilMove > 0) {
            return;
        }
        snakeTicksUntilMove = snakeMoveIntervalTicks();

        // The queued direction takes effect only here, once per move. Of several key presses
        // within one interval, the last accepted one wins.
        snakeDirX = snakeNextDirX;
        snakeDirY = snakeNextDirY;
        SnakeCell head = snakeSegments.get(0);
        SnakeCell next = new SnakeCell(head.x + snakeDirX, head.y + snakeDirY);
        boolean grows = next.equals(snakeFood);

        // Walls are fatal and there is no wrap-around. The best score is updated on every death.
        if (next.x < 0 || next.y < 0 || next.x >= snakeGridWidth() || next.y >= snakeGridHeight()) {
            snakeGameOver = true;
            snakeBestScore = Math.max(snakeBestScore, snakeScore);
            return;
        }

        // The tail cell moves away this tick unless the snake grows, so it is not a collision.
        int collisionLimit = grows ? snakeSegments.size() : snakeSegments.size() - 1;
        for (int i = 0; i < collisionLimit; i++) {
            if (snakeSegments.get(i).equals(next)) {
                snakeGameOver = true;
                snakeBestScore = Math.max(snakeBestScore, snakeScore);
                return;
            }
        }

        snakeSegments.add(0, next);
        if (grows) {
            snakeScore++;
            snakeBestScore = Math.max(snakeBestScore, snakeScore);
            placeSnakeFood();
        } else {
            snakeSegments.remove(snakeSegments.size() - 1);
        }
    }

    /**
     * Picks uniformly among cells not covered by the snake. If the snake fills all 192 cells, the
     * food goes to the centre cell (6, 8).
     */
    private void placeSnakeFood() {
        int width = snakeGridWidth();
        int height = snakeGridHeight();
        List<SnakeCell> free = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                SnakeCell cell = new SnakeCell(x, y);
                if (!snakeSegments.contains(cell)) {
                    free.add(cell);
                }
            }
        }
        if (free.isEmpty()) {
            snakeFood = new SnakeCell(width / 2, height / 2);
            return;
        }
        snakeFood = free.get(ThreadLocalRandom.current().nextInt(free.size()));
    }

    /**
     * A reversal is checked against the direction applied at the last move, not the queued one.
     * Moving right, pressing down and then left within one interval still rejects left, so the
     * snake cannot turn back into itself.
     */
    private void queueSnakeDirection(int dirX, int dirY) {
        if (!snakeGameOpen || codeEditorOpen) {
            return;
        }
        if (dirX == 0 && dirY == 0) {
            return;
        }
        if (!snakeSegments.isEmpty() && dirX == -snakeDirX && dirY == -snakeDirY) {
            return;
        }
        snakeNextDirX = dirX;
        snakeNextDirY = dirY;
    }

    private int snakeGridWidth() {
        return 12;
    }

    private int snakeGridHeight() {
        return 16;
    }

    private int snakeMoveIntervalTicks() {
        return 6;
    }

    /**
     * Bounds are inclusive, and the viewport height is at least 1.
     */
    private boolean isInsideSnakeArea(double mouseX, double mouseY) {
        if (!snakeGameOpen || partList == null || codeEditorOpen) {
            return false;
        }
        int left = partList.getRowLeft();
        int top = partList.getViewportTop();
        int width = partList.getRowWidth();
        int height = Math.max(1, partList.getViewportBottom() - partList.getViewportTop());
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + height;
    }

    /**
     * Does nothing if the editor is already in the requested state. When closing with
     * applyOnClose, a failed apply returns early and the editor stays open with its text kept.
     */
    private void setCodeEditorOpen(boolean open, boolean applyOnClose) {
        if (this.codeEditorOpen == open) {
            return;
        }
        if (!open && applyOnClose && !applyCodeEditorChanges()) {
            return;
        }

        this.codeEditorOpen = open;
        this.codeEditorFocused = open;
        // Left panel widgets and code editor widgets are shown only one set at a time.
        setLeftPanelWidgetsVisible(!open);
        setCodeEditorWidgetsVisible(open);
        setCodeFindVisible(open);
        if (codeEditorToggleButton != null) {
            codeEditorToggleButton.setAccent(open);
        }

        if (open) {
            // Opening always rebuilds the text from the current parts in codeEditorMode, so an
            // earlier buffer is not kept. Scroll, selection and the dirty flag are reset with it.
            setCodeEditorText(buildCodeTextFromCurrentParts(codeEditorMode), true);
            codeEditorHorizontalScroll = 0;
            codeEditorScrollLine = 0;
            clearCodeSelection();
            codeEditorSelectionAnchor = codeEditorCursor;
            codeEditorTextSelectionDragging = false;
            codeEditorDirty = false;
        } else if (getFocused() == codeFindInput || getFocused() == codeReplaceInput) {
            this.setFocused(null);
        }
        syncCodeEditorWidgetState();
    }

    private void setLeftPanelWidgetsVisible(boolean visible) {
        for (AbstractWidget widget : leftPanelWidgets) {
            widget.visible = visible;
            widget.active = visible;
        }
    }

    private void setCodeEditorWidgetsVisible(boolean visible) {
        for (AbstractWidget widget : codeEditorWidgets) {
            widget.visible = visible;
            widget.active = visible;
        }
    }

    private void setCodeFindVisible(boolean visible) {
        if (codeFindInput == null) {
            return;
        }
        // The argument is ANDed with codeEditorOpen, so find widgets can never be shown while the
        // editor is closed.
        boolean effectiveVisible = codeEditorOpen && visible;
        codeFindInput.visible = effectiveVisible;
        codeFindInput.setEditable(effectiveVisible);
        codeFindInput.active = effectiveVisible;
        if (codeReplaceInput != null) {
            codeReplaceInput.visible = effectiveVisible;
            codeReplaceInput.setEditable(effectiveVisible);
            codeReplaceInput.active = effectiveVisible;
            if (!effectiveVisible && getFocused() == codeReplaceInput) {
                clearCodeTextInputFocus();
            }
        }
        if (!effectiveVisible && getFocused() == codeFindInput) {
            clearCodeTextInputFocus();
        }
        if (codeEditorFindPrevButton != null) {
            codeEditorFindPrevButton.visible = effectiveVisible;
            // Prev and next stay inactive until there are matches. Replace-all is active only
            // while the find text is not blank.
            codeEditorFindPrevButton.active = effectiveVisible && !codeFindMatches.isEmpty();
        }
        if (codeEditorFindNextButton != null) {
            codeEditorFindNextButton.visible = effectiveVisible;
            codeEditorFindNextButton.active = effectiveVisible && !codeFindMatches.isEmpty();
        }
        if (codeEditorReplaceAllButton != null) {
            codeEditorReplaceAllButton.visible = effectiveVisible;
            codeEditorReplaceAllButton.active = effectiveVisible && codeFindInput != null && !codeFindInput.getValue().isBlank();
        }
        if (effectiveVisible) {
            refreshCodeFindMatches(false);
        }
    }

    /**
     * This always shows and focuses the find box; it never hides it.
     */
    private void toggleCodeFindPanel() {
        if (codeFindInput == null || !codeEditorOpen) {
            return;
        }
        setCodeFindVisible(true);
        focusCodeTextInput(codeFindInput);
        refreshCodeFindMatches(true);
    }

    /**
     * Takes focus from the text area and from the other find or replace box.
     */
    private void focusCodeTextInput(EditBox input) {
        if (input == null) {
            return;
        }
        codeEditorFocused = false;
        if (codeFindInput != null && codeFindInput != input) {
            codeFindInput.setFocused(false);
        }
        if (codeReplaceInput != null && codeReplaceInput != input) {
            codeReplaceInput.setFocused(false);
        }
        input.setFocused(true);
        this.setFocused(input);
    }

    private void clearCodeTextInputFocus() {
        if (codeFindInput != null) {
            codeFindInput.setFocused(false);
        }
        if (codeReplaceInput != null) {
            codeReplaceInput.setFocused(false);
        }
        if (getFocused() == codeFindInput || getFocused() == codeReplaceInput) {
            this.setFocused(null);
        }
    }

    /**
     * Only visible, active inputs whose bounds contain the click get it; focus moves only when the
     * input reports the click as handled.
     */
    private boolean handleCodeTextInputClick(EditBox input, double mouseX, double mouseY, int button) {
        if (input == null || !input.visible || !input.active) return false;
        if (!input.isMouseOver(mouseX, mouseY)) return false;
        boolean handled = input.mouseClicked(mouseX, mouseY, button);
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
            Component modeValue = Component.translatable("screen.qmodeling.code_mode_value." + codeEditorMode.name().toLowerCase(Locale.ROOT));
            codeEditorModeButton.setMessage(Component.translatable("screen.qmodeling.code_mode", modeValue));
        }
        if (codeEditorFindButton != null) {
            codeEditorFindButton.setAccent(codeEditorOpen);
        }
        if (codeEditorFindPrevButton != null) {
            codeEditorFindPrevButton.active = codeEditorOpen && codeFindInput != null && codeFindInput.visible && !codeFindMatches.isEmpty();
        }
        if (codeEditorFindNextButton != null) {
            codeEditorFindNextButton.active = codeEditorOpen && codeFindInput != null && codeFindInput.visible && !codeFindMatches.isEmpty();
        }
        if (codeEditorReplaceAllButton != null) {
            codeEditorReplaceAllButton.active = codeEditorOpen && codeFindInput != null && codeFindInput.visible && !codeFindInput.getValue().isBlank();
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
            showEditorMessage(Component.translatable("message.qmodeling.code_invalid"));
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
            showEditorMessage(Component.translatable("message.qmodeling.code_invalid"));
            return false;
        }

        boolean explicitEmpty = WorkspaceClipboardCodec.isExplicitEmptyModel(codeEditorText);
        if (!explicitEmpty && WorkspaceClipboardCodec.isNonEmptyModelJsonButDecodedEmpty(codeEditorText, decoded)) {
            showEditorMessage(Component.translatable("message.qmodeling.code_invalid"));
            return false;
        }

        if (!explicitEmpty && decoded.isEmpty()) {
            showEditorMessage(Component.translatable("message.qmodeling.code_invalid"));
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
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.displayClientMessage(message, true);
        }
    }

    /**
     * Copies the selected range, or the whole text when nothing is selected.
     */
    private void copyCodeEditorText() {
        if (this.minecraft == null) return;
        String value;
        if (hasCodeSelection()) {
            int from = Math.min(codeEditorSelectionStart, codeEditorSelectionEnd);
            int to = Math.max(codeEditorSelectionStart, codeEditorSelectionEnd);
            value = codeEditorText.substring(from, to);
        } else {
            value = codeEditorText == null ? "" : codeEditorText;
        }
        this.minecraft.keyboardHandler.setClipboard(value);
    }

    /**
     * A null clipboard becomes empty, which the insert ignores. The second refresh moves the
     * cursor to the first find match, if there is one.
     */
    private void pasteCodeEditorTextFromClipboard() {
        if (this.minecraft == null) return;
        String clipboard = this.minecraft.keyboardHandler.getClipboard();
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
        codeEditorCursor = Mth.clamp(codeEditorCursor, 0, codeEditorText.length());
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
        int clampedStart = Mth.clamp(start, 0, codeEditorText.length());
        int clampedEnd = Mth.clamp(end, 0, codeEditorText.length());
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
        int clamped = Mth.clamp(newCursor, 0, codeEditorText.length());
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
        codeEditorCursor = Mth.clamp(state.cursor, 0, codeEditorText.length());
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
        codeEditorCursor = Mth.clamp(state.cursor, 0, codeEditorText.length());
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
        int cursor = Mth.clamp(codeEditorCursor, 0, codeEditorText.length());
        for (int i = 0; i < codeEditorLineStarts.size(); i++) {
            int start = codeEditorLineStarts.get(i);
            int next = i + 1 < codeEditorLineStarts.size() ? codeEditorLineStarts.get(i + 1) : codeEditorText.length() + 1;
            if (cursor >= start && cursor < next) return i;
        }
        return Math.max(0, codeEditorLineStarts.size() - 1);
    }

    private int codeLineStart(int line) {
        if (codeEditorLineStarts.isEmpty()) return 0;
        int clamped = Mth.clamp(line, 0, codeEditorLineStarts.size() - 1);
        return codeEditorLineStarts.get(clamped);
    }

    /**
     * The end excludes the line's newline; the last line ends at the text length.
     */
    private int codeLineEndExclusive(int line) {
        int clamped = Mth.clamp(line, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        if (clamped + 1 < codeEditorLineStarts.size()) {
            return Math.max(codeLineStart(clamped), codeEditorLineStarts.get(clamped + 1) - 1);
        }
        return codeEditorText.length();
    }

    private int codeColumnForCursor(int line, int cursor) {
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        return Mth.clamp(cursor - lineStart, 0, Math.max(0, lineEnd - lineStart));
    }

    /**
     * Columns past the line end snap to it, e.g. column 9 on a 4-char line gives lineStart + 4.
     */
    private int codeIndexForLineColumn(int line, int column) {
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        int maxColumn = Math.max(0, lineEnd - lineStart);
        return lineStart + Mth.clamp(column, 0, maxColumn);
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
        codeEditorScrollLine = Mth.clamp(codeEditorScrollLine, 0, maxScroll);
    }

    private void scrollCodeEditor(int deltaLines) {
        int visible = codeVisibleLineCount();
        int maxScroll = Math.max(0, codeEditorLineStarts.size() - visible);
        codeEditorScrollLine = Mth.clamp(codeEditorScrollLine + deltaLines, 0, maxScroll);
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

        String query = codeFindInput.getValue();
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
        String query = codeFindInput.getValue();
        if (query == null || query.isBlank()) return;

        String loweredQuery = query.toLowerCase(Locale.ROOT);
        if (loweredQuery.contains("\n") || loweredQuery.contains("\r")) return;

        String loweredText = codeEditorText.toLowerCase(Locale.ROOT);
        if (!loweredText.contains(loweredQuery)) return;
        pushCodeUndoState();

        String replacement = codeReplaceInput.getValue();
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

        codeEditorCursor = Mth.clamp(builder.length(), 0, builder.length());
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
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock());
            String blockName = blockId == null ? "minecraft:air" : blockId.toString();
            if (blockId != null && !"minecraft".equals(blockId.getNamespace())) mods.add(blockId.getNamespace());

            JsonObject state = new JsonObject();
            state.addProperty("Name", blockName);
            JsonObject properties = new JsonObject();
            for (Property<?> property : part.getBlockState().getProperties()) {
                properties.addProperty(property.getName(), getPropertyValue(part.getBlockState(), property));
            }
            state.add("Properties", properties);

            Vec3 pos = part.getPosition();
            Vec3 rot = part.getRotation();
            Vec3 scale = part.getScale();

            // Yuushya expects the position in pixels.
            Vec3 yuushyaPos = toYuushyaPosPixels(pos, scale);

            JsonObject block = new JsonObject();
            block.add("Pos", jsonVec(yuushyaPos.x, yuushyaPos.y, yuushyaPos.z));
            block.add("Rot", jsonVec(rot.x, rot.y, rot.z));
            block.add("Scales", jsonVec(scale.x, scale.y, scale.z));
            block.add("BlockState", state);
            block.addProperty("IsShown", part.isVisible());
            // BlockEntityData is written only when data is present and isEmpty reports false.
            if (part.getBlockEntityData() != null && !part.getBlockEntityData().isEmpty()) {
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
        boolean findFocused = codeFindInput != null && codeFindInput.visible && codeFindInput.isFocused();
        boolean replaceFocused = codeReplaceInput != null && codeReplaceInput.visible && codeReplaceInput.isFocused();
        boolean findUiFocused = findFocused || replaceFocused;

        if (findFocused) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                jumpFindMatch(1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCodeEditorFromKeyboard();
                return true;
            }
            return codeFindInput.keyPressed(keyCode, scanCode, modifiers);
        }

        if (replaceFocused) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                applyCodeReplaceAll();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeCodeEditorFromKeyboard();
                return true;
            }
            return codeReplaceInput.keyPressed(keyCode, scanCode, modifiers);
        }

        // This key mapping closes the editor only when the text area lacks focus, so the same key
        // can still be typed into the code.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode) && !codeEditorFocused) {
            closeCodeEditorFromKeyboard();
            return true;
        }

        if (!findUiFocused && hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            undoCodeEdit();
            return true;
        }
        if (!findUiFocused && hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            redoCodeEdit();
            return true;
        }
        if (!findUiFocused && hasControlDown() && keyCode == GLFW.GLFW_KEY_A) {
            selectAllCode();
            return true;
        }
        if (!findUiFocused && hasControlDown() && keyCode == GLFW.GLFW_KEY_C) {
            copyCodeEditorText();
            return true;
        }
        if (!findUiFocused && hasControlDown() && keyCode == GLFW.GLFW_KEY_V) {
            pasteCodeEditorTextFromClipboard();
            return true;
        }

        // Unlike the shortcuts above, the find toggle also works while the find or replace input
        // has focus.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_F) {
            toggleCodeFindPanel();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeCodeEditorFromKeyboard();
            return true;
        }

        // When the text area is unfocused, every remaining key is swallowed so the screen
        // underneath gets none of them.
        if (!codeEditorFocused) {
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            deleteCodeEditorBackspace();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            deleteCodeEditorForward();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            insertCodeEditorText("\n");
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            insertCodeEditorText("  ");
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            if (codeEditorCursor > 0) moveCodeCursor(codeEditorCursor - 1, hasShiftDown());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (codeEditorCursor < codeEditorText.length()) moveCodeCursor(codeEditorCursor + 1, hasShiftDown());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            int line = codeLineForCursor();
            moveCodeCursor(codeLineStart(line), hasShiftDown());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            int line = codeLineForCursor();
            moveCodeCursor(codeLineEndExclusive(line), hasShiftDown());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            int line = codeLineForCursor();
            if (line > 0) {
                int column = codeColumnForCursor(line, codeEditorCursor);
                moveCodeCursor(codeIndexForLineColumn(line - 1, column), hasShiftDown());
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            int line = codeLineForCursor();
            if (line + 1 < codeEditorLineStarts.size()) {
                int column = codeColumnForCursor(line, codeEditorCursor);
                moveCodeCursor(codeIndexForLineColumn(line + 1, column), hasShiftDown());
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            // Paging moves one line less than a screen, at least one, leaving a line of overlap.
            scrollCodeEditor(-Math.max(1, codeVisibleLineCount() - 1));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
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
        if (!insideLeft) return super.mouseClicked(mouseX, mouseY, button);

        // A new press always ends any text drag still in progress.
        codeEditorTextSelectionDragging = false;

        // The find and replace inputs get the click before the other editor widgets, which skip
        // them below.
        if (handleCodeTextInputClick(codeFindInput, mouseX, mouseY, button)) return true;
        if (handleCodeTextInputClick(codeReplaceInput, mouseX, mouseY, button)) return true;

        for (AbstractWidget widget : codeEditorWidgets) {
            if (widget == codeFindInput || widget == codeReplaceInput) continue;
            if (widget.visible && widget.active && widget.mouseClicked(mouseX, mouseY, button)) return true;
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
            int thumbH = Mth.clamp((int) ((double) visibleLines * trackH / totalLines), 12, trackH);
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
                codeEditorScrollLine = Mth.clamp(codeEditorScrollLine + (mouseY < thumbTop ? -visibleLines : visibleLines), 0, maxVScroll);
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
            int thumbW = Mth.clamp((int) ((contentW - 6) * (double) trackW / Math.max(contentW - 6, maxLineW)), 12, trackW);
            int range = Math.max(1, trackW - thumbW);
            int thumbLeft = left + (maxHScroll == 0 ? 0 : (int) Math.round((double) codeEditorHorizontalScroll / maxHScroll * range));
            if (mouseX >= thumbLeft && mouseX <= thumbLeft + thumbW) {
                codeEditorHScrollDragging = true;
                codeEditorScrollDragStartMouse = (int) Math.round(mouseX);
                codeEditorScrollDragStartValue = codeEditorHorizontalScroll;
            } else {
                // Clicking the horizontal track off the thumb steps 32 px, clamped to
                // 0..maxHScroll.
                codeEditorHorizontalScroll = Mth.clamp(codeEditorHorizontalScroll + (mouseX < thumbLeft ? -32 : 32), 0, maxHScroll);
            }
            return true;
        }

        if (isMouseInsideCodeEditorArea(mouseX, mouseY)) {
            codeEditorFocused = true;
            int clickedCursor = codeCursorFromMouse(mouseX, mouseY);
            if (hasShiftDown()) {
                // With the hasShiftDown modifier held, the selection extends from the existing anchor,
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
        int line = codeEditorScrollLine + Mth.floor((mouseY - codeEditorAreaY - 3D) / 10D);
        line = Mth.clamp(line, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        int lineStart = codeLineStart(line);
        int lineEnd = codeLineEndExclusive(line);
        String lineText = codeEditorText.substring(lineStart, lineEnd);
        int targetX = (int) Math.round(mouseX) - (codeEditorAreaX + 4 - codeEditorHorizontalScroll);
        int cursor = lineStart;
        int x = 0;
        for (int i = 0; i < lineText.length(); i++) {
            int charWidth = this.font.width(String.valueOf(lineText.charAt(i)));
            // The cursor moves past a character only when the click lies beyond half its width.
            // With a 6 px glyph, targetX 2 stays before it and 3 lands after it.
            if (targetX < x + Math.max(1, charWidth / 2)) break;
            x += charWidth;
            cursor = lineStart + i + 1;
        }
        return Mth.clamp(cursor, lineStart, lineEnd);
    }

    private void renderCodeEditorOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = codeEditorAreaX;
        int top = codeEditorAreaY;
        int right = codeEditorAreaX + codeEditorAreaW;
        int bottom = codeEditorAreaY + codeEditorAreaH;
        // The slightly larger rectangle behind the background forms a 1 px border.
        guiGraphics.fill(left - 1, top - 1, right + 1, bottom + 1, withAlpha(0x000000, 0xE0));
        guiGraphics.fill(left, top, right, bottom, withAlpha(0x1E1E1E, 0xF4));

        int contentRight = right - 7;
        int contentBottom = bottom - 7;
        renderCodeEditorText(guiGraphics, left, top, contentRight, contentBottom);

        renderCodeEditorScrollbars(guiGraphics, left, top, right, bottom, contentRight, contentBottom);

        if (codeFindInput != null && codeFindInput.visible) {
            // The counter is 1-based, for example "3/7", and reads 0/0 with no matches.
            String countText = codeFindMatches.isEmpty() ? "0/0" : (codeFindCurrent + 1) + "/" + codeFindMatches.size();
            int countX = codeFindInput.getX() + codeFindInput.getWidth() + 6;
            int countY = codeFindInput.getY() + 6;
            guiGraphics.drawString(this.font, countText, countX, countY, textColor, false);
        }
    }

    private void renderCodeEditorText(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
        int visibleLines = codeVisibleLineCount();
        // The start line is clamped in case the scroll position exceeds the current line count.
        int startLine = Mth.clamp(codeEditorScrollLine, 0, Math.max(0, codeEditorLineStarts.size() - 1));
        int endLine = Math.min(codeEditorLineStarts.size(), startLine + visibleLines);
        int textX = left + 4 - codeEditorHorizontalScroll;
        int y = top + 3;
        int queryLength = codeFindLowerQuery.length();

        // The clip region is inset by 1 px and must be closed by the call at the end of this
        // method.
        guiGraphics.enableScissor(left + 1, top + 1, right - 1, bottom - 1);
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
                    int highlightLeft = textX + this.font.width(lineText.substring(0, localStart));
                    // Highlights are at least 2 px wide so a selection over zero-width text stays
                    // visible.
                    int highlightRight = highlightLeft + Math.max(2, this.font.width(lineText.substring(localStart, localEnd)));
                    guiGraphics.fill(highlightLeft, y, highlightRight, y + 10 - 1, withAlpha(0x2A6EA8, 0x95));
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

                    int highlightLeft = textX + this.font.width(lineText.substring(0, localStart));
                    int highlightRight = highlightLeft + Math.max(2, this.font.width(lineText.substring(localStart, localEnd)));
                    int highlightColor = i == codeFindCurrent ? withAlpha(0xD7BA7D, 0x96) : withAlpha(0x5A5A5A, 0x88);
                    guiGraphics.fill(highlightLeft, y, highlightRight, y + 10 - 1, highlightColor);
                }
            }

            // Text is drawn after the selection and match highlights so it stays on top of them.
            int drawX = textX;
            for (ColoredToken token : tokenizeCodeLine(lineText)) {
                guiGraphics.drawString(this.font, token.text, drawX, y, token.color, false);
                drawX += this.font.width(token.text);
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
                String beforeCursor = codeEditorText.substring(lineStart, Mth.clamp(codeEditorCursor, lineStart, lineEnd));
                int cursorX = textX + this.font.width(beforeCursor);
                int cursorY = top + 3 + ((cursorLine - startLine) * 10);
                guiGraphics.fill(cursorX, cursorY, cursorX + 1, cursorY + 10 - 1, 0xFFE6E6E6);
            }
        }
        guiGraphics.disableScissor();
    }

    private void renderSnakeOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!snakeGameOpen || partList == null || codeEditorOpen) {
            return;
        }
        int areaX = partList.getRowLeft();
        int areaY = partList.getViewportTop();
        int areaW = partList.getRowWidth();
        // Kept at least 1 so the height stays positive when the viewport collapses.
        int areaH = Math.max(1, partList.getViewportBottom() - partList.getViewportTop());
        int hudHeight = ui(28);
        int boardPad = ui(8);
        int gridW = snakeGridWidth();
        int gridH = snakeGridHeight();
        // The cell size is the smaller of the two per-axis fits, but never below ui(8). With area
        // 200x150, hud 28, pad 8 and a 20x15 grid, the fits are 9 and 7. If ui(8) is 8 the cell
        // becomes 8, so the board is 120 high and can overflow the area.
        int cell = Math.max(ui(8), Math.min((areaW - boardPad * 2) / gridW, (areaH - hudHeight - boardPad * 2) / gridH));
        int boardW = cell * gridW;
        int boardH = cell * gridH;
        int boardX = areaX + (areaW - boardW) / 2;
        int boardY = areaY + hudHeight + ui(4);
        // The board background and grid lines stop at the area bottom even when the minimum cell
        // size makes the board taller.
        int boardBottom = Math.min(areaY + areaH - ui(4), boardY + boardH);

        // The mask drops the panel's alpha before mixing, and the result then gets its own alpha
        // of 0xD6.
        guiGraphics.fill(areaX, areaY, areaX + areaW, areaY + areaH, withAlpha(mixRgb(0x05080A, panelColor & 0x00FFFFFF, 0.18), 0xD6));
        guiGraphics.drawString(
                font,
                Component.translatable("screen.qmodeling.snake_score", new Object[]{snakeScore, snakeBestScore}),
                areaX + ui(4),
                areaY + ui(4),
                textColor,
                false
        );
        guiGraphics.drawString(
                font,
                Component.translatable("screen.qmodeling.snake_hint"),
                areaX + ui(4),
                areaY + ui(14),
                mutedTextColor,
                false
        );

        int boardBorder = withAlpha(mixRgb(0x4A4F5C, 0x3EE27A, 0.18), 0xE0);
        int boardBg = withAlpha(0x0A0C10, 0xF2);
        guiGraphics.fill(boardX - 1, boardY - 1, boardX + boardW + 1, boardBottom + 1, boardBorder);
        guiGraphics.fill(boardX, boardY, boardX + boardW, boardBottom, boardBg);

        int gridLine = withAlpha(0x1B2530, 0x78);
        for (int x = 1; x < gridW; x++) {
            int px = boardX + x * cell;
            guiGraphics.fill(px, boardY, px + 1, boardBottom, gridLine);
        }
        for (int y = 1; y < gridH; y++) {
            int py = boardY + y * cell;
            guiGraphics.fill(boardX, py, boardX + boardW, py + 1, gridLine);
        }

        // Drawn tail first, so the head at index 0 is painted last and stays on top where segments
        // overlap.
        for (int i = snakeSegments.size() - 1; i >= 0; i--) {
            SnakeCell cellPos = snakeSegments.get(i);
            int cellX = boardX + cellPos.x * cell;
            int cellY = boardY + cellPos.y * cell;
            boolean head = i == 0;
            int outer = head ? 0xFF8AF2A6 : 0xFF3CCB72;
            int inner = head ? 0xFFC8FFD8 : 0xFF81F0A6;
            guiGraphics.fill(cellX + 1, cellY + 1, cellX + cell - 1, cellY + cell - 1, outer);
            guiGraphics.fill(cellX + 3, cellY + 3, cellX + cell - 3, cellY + cell - 3, inner);
        }

        if (snakeFood != null) {
            int foodX = boardX + snakeFood.x * cell;
            int foodY = boardY + snakeFood.y * cell;
            guiGraphics.fill(foodX + 1, foodY + 1, foodX + cell - 1, foodY + cell - 1, 0xFFE15757);
            guiGraphics.fill(foodX + ui(4), foodY + ui(4), foodX + cell - ui(4), foodY + cell - ui(4), 0xFFFFC2C2);
        }

        if (snakeGameOver) {
            int overlay = withAlpha(0x0A0A0A, 0xC8);
            guiGraphics.fill(boardX + ui(8), boardY + boardH / 2 - ui(22), boardX + boardW - ui(8), boardY + boardH / 2 + ui(22), overlay);
            guiGraphics.drawCenteredString(font, Component.translatable("screen.qmodeling.snake_game_over"), boardX + boardW / 2, boardY + boardH / 2 - ui(10), textColor);
            guiGraphics.drawCenteredString(font, Component.translatable("screen.qmodeling.snake_restart"), boardX + boardW / 2, boardY + boardH / 2 + ui(2), mutedTextColor);
        }
    }

    private void renderCodeEditorScrollbars(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int contentRight, int contentBottom) {
        int trackColor = withAlpha(0x2A2A2A, 0xDD);
        int thumbColor = withAlpha(0x8A8A8A, 0xE6);
        int activeThumb = withAlpha(0xD0D0D0, 0xEE);

        int vTrackLeft = contentRight;
        int vTrackRight = right;
        int vTrackTop = top;
        int vTrackBottom = contentBottom;
        guiGraphics.fill(vTrackLeft, vTrackTop, vTrackRight, vTrackBottom, trackColor);

        int hTrackLeft = left;
        int hTrackRight = contentRight;
        int hTrackTop = contentBottom;
        int hTrackBottom = bottom;
        guiGraphics.fill(hTrackLeft, hTrackTop, hTrackRight, hTrackBottom, trackColor);

        int visibleLines = Math.max(1, codeVisibleLineCount());
        int totalLines = Math.max(1, codeEditorLineStarts.size());
        int vTrackH = Math.max(1, vTrackBottom - vTrackTop);
        // The proportional thumb height is visible/total of the track. 20 visible of 100 lines on
        // a 200 px track gives 40, which is passed with bounds 12 and the track height.
        int vThumbH = Mth.clamp((int) ((double) visibleLines * vTrackH / totalLines), 12, vTrackH);
        int maxVScroll = Math.max(0, totalLines - visibleLines);
        int vScrollRange = Math.max(1, vTrackH - vThumbH);
        // The guard skips the division when everything fits. Otherwise, scroll 40 of a max of 80
        // on a 160 px range puts the thumb 80 px down.
        int vThumbTop = vTrackTop + (maxVScroll == 0 ? 0 : (int) Math.round((double) codeEditorScrollLine / maxVScroll * vScrollRange));
        guiGraphics.fill(vTrackLeft + 1, vThumbTop, vTrackRight - 1, vThumbTop + vThumbH, codeEditorVScrollDragging ? activeThumb : thumbColor);

        int contentW = Math.max(1, contentRight - left);
        int maxLineW = codeMaxLineWidthPx();
        // Subtracts 6 px of text margin. A 300 px pane with a 500 px longest line gives a max
        // scroll of 206.
        int maxHScroll = Math.max(0, maxLineW - (contentW - 6));
        // Reassigned on every draw, so shrinking text or a wider pane pulls the horizontal offset
        // back into range.
        codeEditorHorizontalScroll = Mth.clamp(codeEditorHorizontalScroll, 0, maxHScroll);
        int hTrackW = Math.max(1, hTrackRight - hTrackLeft);
        // The divisor is at least the visible width, so the ratio never exceeds 1 and the thumb
        // never exceeds the track.
        int hThumbW = Mth.clamp((int) ((double) (contentW - 6) * hTrackW / Math.max(contentW - 6, maxLineW)), 12, hTrackW);
        int hScrollRange = Math.max(1, hTrackW - hThumbW);
        int hThumbLeft = hTrackLeft + (maxHScroll == 0 ? 0 : (int) Math.round((double) codeEditorHorizontalScroll / maxHScroll * hScrollRange));
        guiGraphics.fill(hThumbLeft, hTrackTop + 1, hThumbLeft + hThumbW, hTrackBottom - 1, codeEditorHScrollDragging ? activeThumb : thumbColor);
    }

    private void renderWorkspacePropertyPanel(GuiGraphics guiGraphics) {
        // Drawn only in NUMERIC mode and only once the panel has a positive size.
        if (mode != TransformMode.NUMERIC || propertyPanelW <= 0 || propertyPanelH <= 0) {
            return;
        }
        int border = withAlpha(mixRgb(0x8C8C8C, panelColor & 0x00FFFFFF, 0.20), 0xD8);
        int background = withAlpha(mixRgb(0x050505, panelColor & 0x00FFFFFF, 0.08), 0xB8);
        guiGraphics.fill(
                propertyPanelX - 1,
                propertyPanelY - 1,
                propertyPanelX + propertyPanelW + 1,
                propertyPanelY + propertyPanelH + 1,
                border
        );
        guiGraphics.fill(
                propertyPanelX,
                propertyPanelY,
                propertyPanelX + propertyPanelW,
                propertyPanelY + propertyPanelH,
                background
        );

        int trackLeft = propertyPanelX + propertyPanelW - ui(6);
        guiGraphics.fill(trackLeft, propertyPanelY, propertyPanelX + propertyPanelW, propertyPanelY + propertyPanelH, withAlpha(0x111111, 0xC0));
        int maxScroll = getPropertyPanelMaxScroll();
        // The track is always drawn. The thumb appears only when the content actually scrolls.
        if (maxScroll <= 0) {
            return;
        }
        int thumbHeight = getPropertyPanelThumbHeight();
        int thumbTop = getPropertyPanelThumbTop();
        int accent = withAlpha(mixRgb(0x8F969F, panelColor & 0x00FFFFFF, 0.12), 0xE8);
        guiGraphics.fill(trackLeft + 1, thumbTop, propertyPanelX + propertyPanelW - 1, thumbTop + thumbHeight, propertyPanelScrollbarDragging ? 0xFFE0E0E0 : accent);
    }

    private int codeMaxLineWidthPx() {
        int max = 0;
        // Measures every line on each call, so the cost grows with the length of the text.
        for (int line = 0; line < codeEditorLineStarts.size(); line++) {
            int start = codeLineStart(line);
            int end = codeLineEndExclusive(line);
            max = Math.max(max, font.width(codeEditorText.substring(start, end)));
        }
        return max;
    }

    private List<ColoredToken> tokenizeCodeLine(String line) {
        List<ColoredToken> tokens = new ArrayList<>();
        if (line == null || line.isEmpty()) {
            return tokens;
        }
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            if (ch == '"') {
                int start = i++;
                boolean escaped = false;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (c == '"' && !escaped) {
                        i++;
                        break;
                    }
                    if (c == '\\' && !escaped) {
                        escaped = true;
                    } else {
                        escaped = false;
                    }
                    i++;
                }
                // An unterminated string runs to the end of the line and becomes a single token.
                // The lookahead then starts at the line end, so such a string is never treated as
                // a key.
                String token = line.substring(start, Math.min(i, line.length()));
                // A string followed by ':' is an object key
                int lookAhead = i;
                while (lookAhead < line.length() && Character.isWhitespace(line.charAt(lookAhead))) lookAhead++;
                boolean isKey = lookAhead < line.length() && line.charAt(lookAhead) == ':';
                tokens.add(new ColoredToken(token, keywordColorForStringToken(token, isKey)));
                continue;
            }
            // A '-' starts a number only when a digit follows it. Once started, the number also
            // takes '.', '+', '-', 'e' and 'E', so "1-2" or "3e5" stays a single token.
            if ((ch == '-' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1))) || Character.isDigit(ch)) {
                int start = i++;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') break;
                    i++;
                }
                tokens.add(new ColoredToken(line.substring(start, i), 0xB5CEA8));
                continue;
            }
            if (Character.isLetter(ch)) {
                int start = i++;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    // Digits end a word, so "a1" becomes the word "a" followed by the number "1".
                    if (!Character.isLetter(c) && c != '_') break;
                    i++;
                }
                String word = line.substring(start, i);
                int color = "true".equals(word) || "false".equals(word) || "null".equals(word)
                        ? 0x569CD6
                        : textColor;
                tokens.add(new ColoredToken(word, color));
                continue;
            }

            // Any other character becomes its own one-character token. Only the JSON punctuation
            // "{}[]:," gets a separate colour.
            int color = "{}[]:,".indexOf(ch) >= 0 ? 0xCFCFCF : textColor;
            tokens.add(new ColoredToken(String.valueOf(ch), color));
            i++;
        }
        return tokens;
    }

    private int keywordColorForStringToken(String token, boolean isKey) {
        if (!isKey) {
            return 0xCE9178;
        }
        // Keys are matched case-insensitively. Locale.ROOT keeps the lowering independent of the
        // user's locale.
        String value = extractStringValue(token).toLowerCase(Locale.ROOT);
        if ("x".equals(value)) return 0xE15757;
        if ("y".equals(value)) return 0x57D26A;
        if ("z".equals(value)) return 0x5A83F0;
        if ("pos".equals(value) || "position".equals(value) || "rot".equals(value) || "rotation".equals(value) || "scales".equals(value) || "scale".equals(value)) return 0xDCDCAA;
        if ("blockstate".equals(value) || "properties".equals(value) || "name".equals(value) || "parts".equals(value) || "blocks".equals(value) || "mods".equals(value)) {
            return 0x4EC9B0;
        }
        return 0x9CDCFE;
    }

    private static String extractStringValue(String token) {
        // A token shorter than 2 characters, such as a lone quote, yields "" and matches no
        // keyword.
        if (token == null || token.length() < 2) {
            return "";
        }
        // Quotes are stripped only when both ends are quotes. An unterminated key like "\"pos"
        // keeps its leading quote and falls through to the default key colour.
        if (token.charAt(0) == '"' && token.charAt(token.length() - 1) == '"') {
            return token.substring(1, token.length() - 1);
        }
        return token;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshAll();
        // A held button repeats its action after a short delay
        if (heldRepeatButton != null) {
            Runnable repeatAction = repeatableButtonActions.get(heldRepeatButton);
            if (repeatAction != null && heldRepeatButton.visible && heldRepeatButton.active) {
                long now = System.currentTimeMillis();
                if (now - heldRepeatStartMs >= 100L && now - heldRepeatLastFireMs >= 35L) {
                    repeatAction.run();
                    heldRepeatLastFireMs = now;
                }
            } else {
                // The held button is forgotten when it has no action or either flag checked fails,
                // so repeating stops.
                heldRepeatButton = null;
            }
        }
        // Live changes are applied only while the code editor is open.
        if (codeEditorOpen) {
            tryApplyCodeEditorLiveChanges();
        }
        tickSnakeGame();
        tickFreecamMovement();
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {}

    // No dimmed background; the panels are drawn in render
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Falls back to a freshly computed layout when none is stored.
        Layout l = layout == null ? computeLayout() : layout;
        // The code editor may widen the left panel beyond the layout width.
        int leftPanelWidth = codeEditorOpen ? Math.max(l.leftPanelW, codeEditorPanelW) : l.leftPanelW;
        Component leftTitle = codeEditorOpen
                ? Component.translatable("screen.qmodeling.code_editor_title")
                : snakeGameOpen ? Component.translatable("screen.qmodeling.snake_title") : Component.literal("Tools");
        if (!codeEditorOpen && !snakeGameOpen && partList != null) {
            // Tools on top, part list in a separate panel below
            int toolsBottom = resolveLeftToolsPanelBottom(l);
            int listTop = resolveLeftListPanelTop(l);
            drawChromePanel(guiGraphics, l.leftPanelX, l.leftPanelY, leftPanelWidth, toolsBottom - l.leftPanelY, leftTitle);
            // The list panel fills from listTop down to the bottom of the full left panel.
            drawPlainPanel(guiGraphics, l.leftPanelX, listTop, leftPanelWidth, l.leftPanelY + l.leftPanelH - listTop);
        } else {
            drawChromePanel(guiGraphics, l.leftPanelX, l.leftPanelY, leftPanelWidth, l.leftPanelH, leftTitle);
        }
        drawChromePanel(guiGraphics, l.rightPanelX, l.rightPanelY, l.rightPanelW, l.rightPanelH, Component.translatable("screen.qmodeling.transform"));
        renderRightPanelResizeHandle(guiGraphics, mouseX, mouseY);
        renderWorkspacePropertyPanel(guiGraphics);
        if (vertexSnapButton != null) {
            vertexSnapButton.setAccent(vertexSnapMode);
            vertexSnapButton.setTintRgb(vertexSnapMode ? 0x57D26A : 0x898989);
        }
        if (snakeButton != null) {
            snakeButton.setAccent(snakeGameOpen);
        }
        updateHoveredGizmoAxis(mouseX, mouseY);
        // Panels are drawn before the widgets, and the overlays after, so the overlays cover them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // The code editor takes priority; the snake board is never drawn while it is open.
        if (snakeGameOpen && !codeEditorOpen) {
            renderSnakeOverlay(guiGraphics, mouseX, mouseY);
        }
        if (codeEditorOpen) {
            renderCodeEditorOverlay(guiGraphics, mouseX, mouseY);
        }
        renderQuickTransformIndicator(guiGraphics);
        renderGizmoHitboxDebug(guiGraphics);
        // When a button tooltip is drawn, the renderTooltip call is skipped.
        if (!renderButtonTooltip(guiGraphics, mouseX, mouseY)) {
            renderTooltip(guiGraphics, mouseX, mouseY);
        }
    }

    private void drawChromePanel(GuiGraphics guiGraphics, int x, int y, int width, int height, Component title) {
        // The shadow is the same rectangle shifted down by ui(2).
        int shadowOffset = ui(2);
        guiGraphics.fill(x, y + shadowOffset, x + width, y + height + shadowOffset, panelShadowColor);
        guiGraphics.fill(x, y, x + width, y + height, panelColor);
        guiGraphics.fill(x, y, x + width, y + ui(18), panelHeaderColor);
        drawInsideBorder(guiGraphics, x, y, x + width, y + height, panelBorderColor, 1);
        drawShadowedString(guiGraphics, title, x + ui(6), y + ui(5), textColor);
    }

    private void drawPlainPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Skips a collapsed panel, for example a list panel pushed to zero height.
        if (width <= 0 || height <= 0) {
            return;
        }
        int shadowOffset = ui(2);
        guiGraphics.fill(x, y + shadowOffset, x + width, y + height + shadowOffset, panelShadowColor);
        guiGraphics.fill(x, y, x + width, y + height, panelColor);
        drawInsideBorder(guiGraphics, x, y, x + width, y + height, panelBorderColor, 1);
    }

    // Shows a button's tooltip once the cursor has rested on it for a second
    private boolean renderButtonTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Scans from the last button back, so a later-added button wins where two overlap.
        for (int i = styledButtons.size() - 1; i >= 0; i--) {
            StyledButton button = styledButtons.get(i);
            if (button.visible && button.isMouseOver(mouseX, mouseY)) {
                Component tooltip = button.getHoverTooltip();
                if (tooltip != null && !tooltip.getString().isBlank()) {
                    long now = System.currentTimeMillis();
                    // Moving onto a different button restarts the one-second delay.
                    if (hoveredTooltipButton != button) {
                        hoveredTooltipButton = button;
                        hoveredTooltipStartedAtMs = now;
                        return false;
                    }
                    if (now - hoveredTooltipStartedAtMs < 1000L) {
                        return false;
                    }
                    renderTooltipBox(guiGraphics, tooltip, mouseX + ui(10), mouseY - ui(4));
                    return true;
                }
                // A blank or absent tooltip resets hover tracking like an empty spot does.
                hoveredTooltipButton = null;
                hoveredTooltipStartedAtMs = 0L;
                return false;
            }
        }
        hoveredTooltipButton = null;
        hoveredTooltipStartedAtMs = 0L;
        return false;
    }

    private void renderRightPanelResizeHandle(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Layout l = layout == null ? computeLayout() : layout;
        int centerX = resolveRightPanelResizeHandleCenterX(l);
        // The handle is at least 1 px wide even when ui(2) rounds to 0.
        int width = Math.max(1, ui(2));
        int left = centerX - width / 2;
        int right = left + width;
        int top = resolveRightPanelResizeHandleTop(l);
        int bottom = resolveRightPanelResizeHandleBottom(l);
        // The handle darkens while hovered or being dragged.
        int color = isMouseOverRightPanelResizeHandle(mouseX, mouseY) || rightPanelResizeDragging
                ? withAlpha(0x000000, 0xD0)
                : withAlpha(0x000000, 0xA0);
        guiGraphics.fill(left, top, right, bottom, color);
    }

    /**
     * Wraps to at most ui(170) pixels and returns before drawing anything when wrapping yields no
     * lines.
     */
    private void renderTooltipBox(GuiGraphics guiGraphics, Component tooltip, int x, int y) {
        int maxWidth = ui(170);
        List<FormattedCharSequence> lines = font.split(tooltip, maxWidth);
        if (lines.isEmpty()) {
            return;
        }

        int pad = ui(6);
        int lineGap = ui(1);
        int drawW = 0;
        for (FormattedCharSequence line : lines) {
            drawW = Math.max(drawW, font.width(line));
        }
        drawW += pad * 2;
        // Each line takes 9 pixels plus the gap, and the trailing gap is dropped: with pad 6 and
        // gap 1, two lines give 12 + 20 - 1 = 31.
        int drawH = pad * 2 + lines.size() * (9 + lineGap) - lineGap;
        int tooltipX = Mth.clamp(x, ui(4), width - drawW - ui(4));
        int tooltipY = y;
        // A box that would run past the bottom margin is lifted above it. The top check comes
        // second, so a box taller than the screen stays pinned at the top margin.
        if (tooltipY + drawH > height - ui(4)) {
            tooltipY = height - drawH - ui(4);
        }
        if (tooltipY < ui(4)) {
            tooltipY = ui(4);
        }

        int shadowOffset = ui(2);
        // The shadow is drawn first, shifted down, so the opaque box covers all of it except the
        // strip below.
        guiGraphics.fill(tooltipX, tooltipY + shadowOffset, tooltipX + drawW, tooltipY + drawH + shadowOffset, withAlpha(0x000000, 128));
        guiGraphics.fill(tooltipX, tooltipY, tooltipX + drawW, tooltipY + drawH, 0xFF000000);
        drawInsideBorder(guiGraphics, tooltipX, tooltipY, tooltipX + drawW, tooltipY + drawH, panelBorderColor, 1);

        int textY = tooltipY + pad;
        for (FormattedCharSequence line : lines) {
            // Each line is drawn twice: a half-transparent copy one pixel lower, then the white
            // text over it.
            guiGraphics.drawString(font, line, tooltipX + pad, textY + 1, withAlpha(0x000000, 128), false);
            guiGraphics.drawString(font, line, tooltipX + pad, textY, 0xFFFFFFFF, false);
            textY += 9 + lineGap;
        }
    }

    /**
     * The border is painted inside the given rectangle. The side strips run from top + t to bottom
     * - t so the corners are not painted twice, which would darken them with a translucent colour
     * such as panelBorderColor. A thickness below 1 is treated as 1.
     */
    private void drawInsideBorder(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int color, int thickness) {
        int t = Math.max(1, thickness);
        guiGraphics.fill(left, top, right, top + t, color);
        guiGraphics.fill(left, bottom - t, right, bottom, color);
        guiGraphics.fill(left, top + t, left + t, bottom - t, color);
        guiGraphics.fill(right - t, top + t, right, bottom - t, color);
    }

    private void drawShadowedString(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x, y + 1, withAlpha(0x000000, 128), false);
        guiGraphics.drawString(font, text, x, y, color, false);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Drag, view and selection state and the movement keys are reset before super runs.
     * sendFinishAction comes last, after everything local is torn down.
     */
    @Override
    public void removed() {
        clearGizmoDragState();
        rotatingViewDrag = false;
        panningViewDrag = false;
        WorkspaceClientSelection.clear();
        setMovementKeys(false);
        super.removed();
        sendFinishAction();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // An open code editor sees every key first and only passes on the keys it does not
        // consume.
        if (codeEditorOpen && handleCodeEditorKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        boolean typing = isTypingInAnyTextInput();
        // While any text input is typing, that one key mapping is swallowed here so it never
        // reaches the inputs or the shortcuts below.
        if (typing && minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Slider value boxes commit before the folder, colour and workspace inputs, since any
            // of them could hold focus when this key arrives.
            if (getFocused() instanceof EditBox focusedInput && sliderByValueInput.containsKey(focusedInput)) {
                applySliderValueInput(focusedInput, true);
                return true;
            }
        }
        // The same key does one of three things, depending on what is selected: it renames the
        // selected text part, renames the open folder, or creates a new folder.
        if (folderNameInput != null && folderNameInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            WorkspacePartData selected = getPrimarySelectedPart();
            if (selected != null && selected.isTextDisplayPart()) {
                renameSelectedTextFromInput(selected);
            } else if (!activeFolderName.isBlank()) {
                renameActiveFolderFromInput();
            } else {
                createFolderFromInput();
            }
            return true;
        }
        if (themeHexInput != null && themeHexInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            applyTextColorFromHexInput();
            return true;
        }
        if (workspaceArmorInput != null && workspaceArmorInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            applyWorkspaceArmorInput(true);
            return true;
        }
        if (workspaceToughnessInput != null && workspaceToughnessInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            applyWorkspaceToughnessInput(true);
            return true;
        }
        if (workspaceHardnessInput != null && workspaceHardnessInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            applyWorkspaceHardnessInput(true);
            return true;
        }
        if (workspaceBlastResistanceInput != null && workspaceBlastResistanceInput.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            applyWorkspaceBlastResistanceInput(true);
            return true;
        }
        // Modified shortcuts drop any half-typed quick transform first, so the typed value is not
        // applied on top of the undo, redo or duplicate.
        if (!typing && hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            undoLastTransform();
            return true;
        }
        if (!typing && hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            redoLastTransform();
            return true;
        }
        // D with the modifier held is taken here, before the snake branch, which reads D alone as
        // a direction.
        if (!typing && hasControlDown() && keyCode == GLFW.GLFW_KEY_D) {
            if (quickTransformTool != null) {
                clearQuickTransformInput(false);
            }
            duplicateSelected();
            return true;
        }
        // While the game is open and no input is typing, S is taken here as a direction, so the
        // scale tool binding below cannot be reached.
        if (snakeGameOpen && !typing) {
            if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_W) {
                queueSnakeDirection(0, -1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_S) {
                queueSnakeDirection(0, 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_A) {
                queueSnakeDirection(-1, 0);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_D) {
                queueSnakeDirection(1, 0);
                return true;
            }
            if (snakeGameOver && (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
                resetSnakeGame();
                return true;
            }
        }
        // A quick transform in progress gets keys before the tool bindings, so its own input keys
        // do not switch tools.
        if (!typing && handleQuickTransformKeyPressed(keyCode)) return true;
        if (!typing && keyCode == GLFW.GLFW_KEY_V) {
            // In pivot edit mode the tool keys are consumed but change nothing.
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.MOVE);
            return true;
        }
        if (!typing && keyCode == GLFW.GLFW_KEY_R) {
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.ROTATE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.ROTATE);
            return true;
        }
        if (!typing && keyCode == GLFW.GLFW_KEY_S) {
            if (pivotEditMode) {
                return true;
            }
            setGizmoTool(WorkspaceClientSelection.GizmoTool.SCALE);
            armQuickTransformInput(WorkspaceClientSelection.GizmoTool.SCALE);
            return true;
        }
        if (!typing && keyCode == GLFW.GLFW_KEY_G) { cycleTransformSpace(); return true; }
        if (!typing && keyCode == GLFW.GLFW_KEY_T) {
            togglePivotEditMode();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the code editor is open, every character is consumed, even when nothing takes it,
        // so none reach quick transforms or other widgets. Line breaks and control characters are
        // never inserted through this path.
        if (codeEditorOpen) {
            if (codeFindInput != null && codeFindInput.visible && codeFindInput.isFocused()) {
                return codeFindInput.charTyped(codePoint, modifiers);
            }
            if (codeReplaceInput != null && codeReplaceInput.visible && codeReplaceInput.isFocused()) {
                return codeReplaceInput.charTyped(codePoint, modifiers);
            }
            if (codeEditorFocused && codePoint != '\r' && codePoint != '\n') {
                if (!Character.isISOControl(codePoint)) {
                    insertCodeEditorText(String.valueOf(codePoint));
                }
                return true;
            }
            return true;
        }
        if (handleQuickTransformCharTyped(codePoint)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (codeEditorOpen && handleCodeEditorMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // The resize starts from the stored minimum width. The preview follows the mouse until
        // release.
        if (button == 0 && isMouseOverRightPanelResizeHandle(mouseX, mouseY)) {
            rightPanelResizeDragging = true;
            rightPanelResizeStartMouseX = (int) Math.round(mouseX);
            rightPanelResizeStartWidth = WorkspaceUiTuning.rightPanelMinWidth();
            rightPanelResizePreviewMouseX = (int) Math.round(mouseX);
            return true;
        }
        // Any other click cancels a pending quick transform.
        if (quickTransformTool != null) {
            clearQuickTransformInput(false);
        }
        if (button == 0) {
            pendingDragPartId = null;
            draggingToFolder = false;
            dragTargetFolder = null;
        }
        Button repeatButton = button == 0 ? findRepeatableButtonAt(mouseX, mouseY) : null;
        SteppedSlider clickedSlider = button == 0 ? findSliderAt(mouseX, mouseY) : null;
        // Clicking a repeat button or slider takes focus away from the slider value boxes before
        // the click is handled.
        if (button == 0 && (repeatButton != null || clickedSlider != null)) {
            blurSliderValueInputs();
        }
        if (button == 0 && isInsideSnakeArea(mouseX, mouseY)) {
            if (snakeGameOver) {
                resetSnakeGame();
            }
            return true;
        }
        // A click on the thumb starts a drag. A click on the track pages by 85% of the panel
        // height, but never less than one row: a 200-pixel panel moves 170.
        if (button == 0 && isMouseOverPropertyPanelScrollbar(mouseX, mouseY)) {
            int maxScroll = getPropertyPanelMaxScroll();
            if (maxScroll <= 0) {
                setPropertyPanelScroll(0.0D);
                return true;
            }
            int thumbTop = getPropertyPanelThumbTop();
            int thumbBottom = thumbTop + getPropertyPanelThumbHeight();
            if (mouseY >= thumbTop && mouseY <= thumbBottom) {
                propertyPanelScrollbarDragging = true;
                propertyPanelScrollbarDragStartMouseY = mouseY;
                propertyPanelScrollbarDragStartAmount = propertyPanelScroll;
            } else {
                double page = Math.max(uiRowSpacing(), propertyPanelH * 0.85D);
                setPropertyPanelScroll(propertyPanelScroll + (mouseY < thumbTop ? -page : page));
            }
            return true;
        }
        // Clicks in the world area are ignored while a number box is being typed into. A left
        // click that misses the gizmo falls through to the widgets.
        if (!isTypingInEditBox() && isPointerInWorldArea(mouseX, mouseY)) {
            if (button == 0 && tryStartGizmoDrag(mouseX, mouseY)) {
                return true;
            }
            if (button == 1) {
                rotatingViewDrag = true;
                return true;
            }
            if (button == 2) {
                panningViewDrag = true;
                return true;
            }
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Auto-repeat is armed only when super actually handled the click on that button.
        if (handled && button == 0 && repeatButton != null) {
            heldRepeatButton = repeatButton;
            heldRepeatStartMs = System.currentTimeMillis();
            heldRepeatLastFireMs = heldRepeatStartMs;
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            codeEditorVScrollDragging = false;
            codeEditorHScrollDragging = false;
            codeEditorTextSelectionDragging = false;
            propertyPanelScrollbarDragging = false;
            // The new width is saved only when it differs. The layout is then rerun at the current
            // size so the panel takes on the new width.
            if (rightPanelResizeDragging) {
                int nextWidth = resolveRightPanelResizeWidth(mouseX);
                rightPanelResizeDragging = false;
                rightPanelResizePreviewMouseX = 0;
                if (nextWidth != WorkspaceUiTuning.rightPanelMinWidth() && minecraft != null) {
                    WorkspaceUiTuning.mutate(state -> state.rightPanelMinWidth = nextWidth);
                    init(minecraft, width, height);
                }
                return true;
            }
            heldRepeatButton = null;
        }
        // Releases inside the left panel, which is widened to the code editor's width, are
        // consumed so they never reach the part list or sliders under it.
        if (codeEditorOpen && button == 0) {
            Layout currentLayout = layout == null ? computeLayout() : layout;
            int leftPanelWidth = codeEditorOpen ? Math.max(currentLayout.leftPanelW, codeEditorPanelW) : currentLayout.leftPanelW;
            boolean insideLeft = mouseX >= currentLayout.leftPanelX && mouseX <= currentLayout.leftPanelX + leftPanelWidth
                    && mouseY >= currentLayout.leftPanelY && mouseY <= currentLayout.leftPanelY + currentLayout.leftPanelH;
            if (insideLeft) {
                return true;
            }
        }
        boolean handled = false;
        if (partList != null) {
            // The results are OR-ed so every consumer sees the release, not just the first one to
            // claim it.
            handled |= partList.mouseReleased(mouseX, mouseY, button);
        }
        for (SteppedSlider slider : sliders) {
            if (slider.isDraggingHandle()) {
                handled |= slider.mouseReleased(mouseX, mouseY, button);
            }
        }

        // The folder assignment must run before the drag state is cleared on the next line.
        if (button == 0 && draggingToFolder) { handled = true; finishFolderDragAssign(); }

        if (button == 0) { pendingDragPartId = null; draggingToFolder = false; dragTargetFolder = null; }
        if (button == 0 && gizmoDragContext != null) {
            // A deferred drag applies its final position only now, before the history entry is
            // recorded.
            if (gizmoDragContext.deferredApply()) {
                updateGizmoDrag(mouseX, mouseY, true);
            }
            finalizeGizmoHistory();
            clearGizmoDragState();
            handled = true;
            updateClientSelection();
        }
        if (button == 1 && rotatingViewDrag) { rotatingViewDrag = false; handled = true; }
        if (button == 2 && panningViewDrag) { panningViewDrag = false; handled = true; }
        if (handled) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && rightPanelResizeDragging) {
            updateRightPanelResize(mouseX);
            return true;
        }
        if (codeEditorOpen) {
            if (button == 0 && codeEditorVScrollDragging) {
                int left = codeEditorAreaX;
                int top = codeEditorAreaY;
                int right = codeEditorAreaX + codeEditorAreaW;
                int bottom = codeEditorAreaY + codeEditorAreaH;
                // The last 7 pixels on the right and bottom are kept for the scrollbars.
                int contentRight = right - 7;
                int contentBottom = bottom - 7;
                int visibleLines = Math.max(1, codeVisibleLineCount());
                int totalLines = Math.max(1, codeEditorLineStarts.size());
                int trackH = Math.max(1, contentBottom - top);
                // The thumb length is proportional to the visible share and never shorter than 12:
                // a 200-pixel track with 20 of 100 lines gives 40, leaving a range of 160 for 80
                // lines, so 80 pixels of drag scroll 40 lines.
                int thumbH = Mth.clamp((int) (visibleLines * (double) trackH / totalLines), 12, trackH);
                int maxVScroll = Math.max(0, totalLines - visibleLines);
                int range = Math.max(1, trackH - thumbH);
                int deltaMouse = (int) Math.round(mouseY) - codeEditorScrollDragStartMouse;
                // Scroll is measured from the position at drag start rather than summed per event,
                // so rounding does not drift.
                int deltaScroll = (int) Math.round((double) deltaMouse / range * maxVScroll);
                codeEditorScrollLine = Mth.clamp(codeEditorScrollDragStartValue + deltaScroll, 0, maxVScroll);
                return true;
            }
            if (button == 0 && codeEditorHScrollDragging) {
                int left = codeEditorAreaX;
                int top = codeEditorAreaY;
                int right = codeEditorAreaX + codeEditorAreaW;
                int bottom = codeEditorAreaY + codeEditorAreaH;
                int contentRight = right - 7;
                int contentBottom = bottom - 7;
                int contentW = Math.max(1, contentRight - left);
                int maxLineW = codeMaxLineWidthPx();
                // The visible text width is contentW - 6. A line of 500 pixels in 200 visible
                // pixels gives a maximum scroll of 300.
                int maxHScroll = Math.max(0, maxLineW - (contentW - 6));
                int trackW = Math.max(1, contentRight - left);
                int thumbW = Mth.clamp((int) ((double) (contentW - 6) * trackW / Math.max(contentW - 6, maxLineW)), 12, trackW);
                int range = Math.max(1, trackW - thumbW);
                int deltaMouse = (int) Math.round(mouseX) - codeEditorScrollDragStartMouse;
                int deltaScroll = (int) Math.round((double) deltaMouse / range * maxHScroll);
                codeEditorHorizontalScroll = Mth.clamp(codeEditorScrollDragStartValue + deltaScroll, 0, maxHScroll);
                return true;
            }
            if (button == 0 && codeEditorTextSelectionDragging) {
                // The mouse is held inside the text area, away from the scrollbar strip, so
                // dragging outside still extends the selection to the edge.
                double clampedX = Mth.clamp(mouseX, codeEditorAreaX + 1.0D, codeEditorAreaX + codeEditorAreaW - 8.0D);
                double clampedY = Mth.clamp(mouseY, codeEditorAreaY + 1.0D, codeEditorAreaY + codeEditorAreaH - 8.0D);
                int dragCursor = codeCursorFromMouse(clampedX, clampedY);
                codeEditorCursor = dragCursor;
                // A negative anchor means no selection yet, so the first drag position becomes the
                // anchor.
                if (codeEditorSelectionAnchor < 0) {
                    codeEditorSelectionAnchor = dragCursor;
                }
                setCodeSelection(codeEditorSelectionAnchor, dragCursor);
                ensureCodeCursorVisible();
                return true;
            }
            // Other drags over the editor are swallowed so they do not rotate or pan the view.
            if (isMouseInsideCodeEditorArea(mouseX, mouseY)) {
                return true;
            }
        }
        if (button == 0 && propertyPanelScrollbarDragging) {
            int maxScroll = getPropertyPanelMaxScroll();
            if (maxScroll <= 0) {
                setPropertyPanelScroll(0.0D);
                return true;
            }
            int thumbHeight = getPropertyPanelThumbHeight();
            // The thumb moves within the viewport minus its own height and ui(2). The drag offset
            // maps onto the full scroll range from the amount saved at drag start.
            int scrollRange = Math.max(1, getPropertyPanelViewportHeight() - thumbHeight - ui(2));
            double deltaY = mouseY - propertyPanelScrollbarDragStartMouseY;
            double deltaScroll = (deltaY / scrollRange) * maxScroll;
            setPropertyPanelScroll(propertyPanelScrollbarDragStartAmount + deltaScroll);
            return true;
        }

        // Any left drag with a pending part turns into a folder drag. The target is recomputed on
        // each move and is null away from a folder.
        if (button == 0 && pendingDragPartId != null && partList != null) {
            draggingToFolder = true;
            dragTargetFolder = partList.getFolderAt(mouseX, mouseY);
            return true;
        }

        if (partList != null && partList.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        for (SteppedSlider slider : sliders) {
            if (slider.isDraggingHandle() && slider.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        if (button == 0 && gizmoDragContext != null) {
            updateGizmoDrag(mouseX, mouseY);
            return true;
        }
        if (button == 1 && rotatingViewDrag && minecraft != null && minecraft.player != null && !isTypingInEditBox()) {
            double sensitivity = minecraft.options.sensitivity().get();
            // The rotation factor grows with mouse sensitivity: a sensitivity of 0.5 gives 0.12 +
            // 0.275 = 0.395 per pixel.
            double factor = 0.12D + sensitivity * 0.55D;
            minecraft.player.turn((float) (dragX * factor), (float) (dragY * factor));
            return true;
        }
        if (button == 2 && panningViewDrag && minecraft != null && minecraft.player != null && !isTypingInEditBox()) {
            panCameraByMouse(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Wheel events are tried in order: code editor, hovered slider, property panel, world area,
     * then the parent screen. Each branch that handles the event returns true.
     */
    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pDelta) {
        if (this.codeEditorOpen && this.isMouseInsideCodeEditorArea(pMouseX, pMouseY)) {
            // Shift + wheel scrolls the code editor horizontally
            if (this.hasShiftDown()) {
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
                this.codeEditorHorizontalScroll = Mth.clamp(next, 0, maxScroll);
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
            this.setPropertyPanelScroll(this.propertyPanelScroll + Math.signum(-pDelta) * this.uiRowSpacing());
            return true;
        } else if (this.isPointerInWorldArea(pMouseX, pMouseY) && this.minecraft != null && this.minecraft.player != null) {
            // Wheel over the world moves the player along the look direction
            Vec3 look = this.minecraft.player.getLookAngle().normalize();
            // The holding modifier gives finer motion: one notch moves 0.08 units along the
            // normalized look vector instead of 0.24.
            double step = this.hasShiftDown() ? 0.08D : 0.24D;
            Vec3 motion = look.scale(pDelta * step);
            // Yaw and pitch are passed back unchanged, so only the position moves.
            this.minecraft.player.moveTo(
                    this.minecraft.player.getX() + motion.x,
                    this.minecraft.player.getY() + motion.y,
                    this.minecraft.player.getZ() + motion.z,
                    this.minecraft.player.getYRot(),
                    this.minecraft.player.getXRot()
            );
            return true;
        } else {
            return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pDelta);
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
            this.replaceButton.active = selected != null;
        }
        if (this.applyTextHexButton != null) {
            this.applyTextHexButton.active = selected != null && selected.isTextDisplayPart();
        }
        if (this.applyGuiHexButton != null) {
            this.applyGuiHexButton.active = true;
        }
        if (this.transformSpaceButton != null) {
            this.transformSpaceButton.active = selected != null;
        }
        if (this.undoButton != null) {
            this.undoButton.active = !this.undoStack.isEmpty();
        }
        if (this.redoButton != null) {
            this.redoButton.active = !this.redoStack.isEmpty();
        }
        if (this.folderDeleteButton != null) {
            this.folderDeleteButton.active = !this.resolveFolderForDelete().isBlank();
        }
        if (this.renameEntryButton != null) {
            this.renameEntryButton.setMessage(Component.literal("R"));
            this.renameEntryButton.setHoverTooltip(this.tipKey(
                    selected != null && selected.isTextDisplayPart()
                            ? "screen.qmodeling.tooltip.rename_text_display"
                            : "screen.qmodeling.tooltip.rename_active_folder"
            ));
        }
        // While the input reports isFocused it is left untouched. Otherwise it mirrors the selected
        // text part's preview, or the active folder name, and is written only when the value
        // differs.
        if (this.folderNameInput != null && !this.folderNameInput.isFocused()) {
            String targetInputValue = selected != null && selected.isTextDisplayPart()
                    ? this.extractTextPreview(selected)
                    : this.activeFolderName;
            if (!this.folderNameInput.getValue().equals(targetInputValue)) {
                this.folderNameInput.setValue(targetInputValue);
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
                    .append(BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock())).append(',')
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
        // A null from normalizeHex leaves the theme alone. While the hex input reports isFocused,
        // the update is skipped; themeHex still differs, so a later refresh retries it.
        String workspaceHex = normalizeHex(workspace.getThemeHex());
        if (workspaceHex != null && !workspaceHex.equalsIgnoreCase(this.themeHex)) {
            boolean editingHex = this.themeHexInput != null && this.themeHexInput.isFocused();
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
            for (ListEntryBase entry : this.partList.children()) {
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
        payload.put("Ids", this.idsToTag(ids));
        payload.putString("Folder", this.dragTargetFolder);
        this.sendPayload(payload);
    }

    private void selectFolder(String folderName) {
        this.clearGizmoDragState();
        this.activeFolderName = normalizeFolderName(folderName);
        if (this.folderNameInput != null && !this.folderNameInput.isFocused()) {
            this.folderNameInput.setValue(this.activeFolderName);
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
        payload.put("Ids", this.idsToTag(this.selectedIds));
        this.sendPayload(payload);
        this.selectedIds.clear();
        this.primarySelectedId = null;
        this.copyFocusedId = null;
        this.controlsBoundPartId = null;
        this.updateClientSelection();
    }

    private void addPartFromOffhandWithFolderContext() {
        CompoundTag payload = this.basePayload("add_offhand");
        payload.putString("Folder", this.resolveFolderForNewPart());
        this.sendPayload(payload);
    }

    private void addTextPartFromInputWithFolderContext() {
        String folder = this.resolveFolderForNewPart();
        String sourceText = this.folderNameInput == null ? "" : this.folderNameInput.getValue();
        WorkspacePartData textPart = this.createTextPartFromInput(sourceText, folder);
        if (textPart == null) {
            return;
        }
        this.sendPartsAsPastePackets(List.of(textPart));
    }

    private void addImagePartFromUrlWithFolderContext() {
        String folder = this.resolveFolderForNewPart();
        String source = this.folderNameInput == null ? "" : this.folderNameInput.getValue();
        String url = normalizeImageUrl(source);

        // Fall back to the clipboard when the input holds no valid URL
        if (url == null && this.minecraft != null) {
            url = normalizeImageUrl(this.minecraft.keyboardHandler.getClipboard());
        }

        if (url == null) {
            this.showEditorMessage(Component.translatable("message.qmodeling.image_invalid"));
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

    private WorkspacePartData createTextPartFromInput(String input, String folder) {
        WorkspacePartData fromSummon = this.parseTextPartFromSummonCommand(input, folder);
        if (fromSummon != null) {
            return fromSummon;
        }
        // Blank input becomes "Text". Input that is already a JSON array or object is used as is;
        // anything else is wrapped with a white colour.
        String raw = input == null ? "" : input.trim();
        if (raw.isBlank()) {
            raw = "Text";
        }
        String textJson = looksLikeJsonText(raw) ? raw : toSimpleTextJson(raw);
        return WorkspacePartData.createTextPart(textJson, folder);
    }

    private WorkspacePartData parseTextPartFromSummonCommand(String input, String folder) {
        if (input == null) {
            return null;
        }
        String raw = input.trim();
        // A cheap pre-check: "text_display" must appear somewhere, in any case. Parsing runs from
        // the first '{' to the end, so text after the NBT makes parsing fail. The caller then
        // treats the whole string as plain text. The entity a summon command names is the tag's id.
        if (raw.isBlank() || !raw.toLowerCase(Locale.ROOT).contains("text_display")) {
            return null;
        }
        int nbtStart = raw.indexOf('{');
        if (nbtStart < 0) {
            return null;
        }
        try {
            CompoundTag summonNbt = TagParser.parseTag(raw.substring(nbtStart));
            List<String> words = List.of(raw.substring(0, nbtStart).trim().split("\\s+"));
            int summon = Math.max(words.indexOf("summon"), words.indexOf("/summon"));
            if (summon >= 0 && summon + 1 < words.size()) {
                summonNbt.putString("id", words.get(summon + 1));
            }
            CompoundTag textDisplay = findFirstTextDisplayTag(summonNbt);
            if (textDisplay == null) {
                return null;
            }
            // Fields that are missing fall back to defaults: opacity 255, background 0xFF000000,
            // alignment "center", line width 210 and default background false.
            String textJson = textDisplay.contains("text", 8)
                    ? textDisplay.getString("text")
                    : "{\"text\":\"Text\",\"color\":\"#FFFFFF\"}";
            int opacity = textDisplay.contains("text_opacity", 99)
                    ? textDisplay.getInt("text_opacity")
                    : 255;
            int background = textDisplay.contains("background", 99)
                    ? textDisplay.getInt("background")
                    : 0xFF000000;
            String alignment = textDisplay.contains("alignment", 8)
                    ? textDisplay.getString("alignment")
                    : "center";
            int lineWidth = textDisplay.contains("line_width", 99)
                    ? textDisplay.getInt("line_width")
                    : 210;
            boolean defaultBackground = textDisplay.contains("default_background", 1)
                    ? textDisplay.getBoolean("default_background")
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
        if (root.contains("id", 8)) {
            String id = root.getString("id");
            if ("minecraft:text_display".equals(id) || "text_display".equals(id)) {
                return root;
            }
        }
        // Search riding entities recursively
        if (root.contains("Passengers", 9)) {
            ListTag passengers = root.getList("Passengers", 10);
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
        String normalized = normalizeHex(this.themeHexInput.getValue());
        if (normalized == null) {
            return;
        }
        // The part's data is copied before editing it.
        CompoundTag data = selected.getBlockEntityData().copy();
        if (!data.contains("QModelingTextDisplay", 10)) {
            return;
        }
        CompoundTag textTag = data.getCompound("QModelingTextDisplay");
        String rawJson = textTag.getString("Text");
        String updated = this.updateTextJson(rawJson, object -> object.addProperty("color", "#" + normalized.toLowerCase(Locale.ROOT)));
        textTag.putString("Text", updated);
        data.put("QModelingTextDisplay", textTag);
        this.sendTextDataUpdate(selected.getId(), data);
    }

    /**
     * Local part data is updated before the payload is sent. The local part and the payload each
     * get their own copy of the tag.
     */
    private void sendTextDataUpdate(UUID partId, CompoundTag data) {
        this.updateLocalPartTextData(partId, data);
        CompoundTag payload = this.basePayload("text_update");
        payload.putUUID("PartId", partId);
        payload.put("TextData", data.copy());
        this.sendPayload(payload);
    }

    private void updateLocalPartTextData(UUID partId, CompoundTag data) {
        WorkspaceBlockEntity workspace = this.getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        for (WorkspacePartData part : workspace.getPartsView()) {
            if (part.getId().equals(partId)) {
                part.setBlockEntityData(data.copy());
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

    private void replaceSelectedFromOffhand() {
        if (selectedIds.isEmpty()) {
            return;
        }

        CompoundTag payload = basePayload("replace_offhand");
        payload.put("Ids", idsToTag(Set.copyOf(selectedIds)));
        sendPayload(payload);
    }

    private void mirror(String axis) {
        if (selectedIds.isEmpty()) {
            return;
        }

        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) {
            workspace.mirror(axis, Set.copyOf(selectedIds));
        }
        CompoundTag payload = basePayload("mirror");
        payload.putString("Axis", axis);
        payload.put("Ids", idsToTag(selectedIds));
        sendPayload(payload);
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromPart(primary);
            syncPivotInputsFromCurrent();
        }
    }

    private void rotateModelYQuarter(int quarterTurns) {
        // floorMod normalizes negative and large counts: -1 becomes 3 and 5 becomes 1. A full turn
        // does nothing.
        int turns = Math.floorMod(quarterTurns, 4);
        if (turns == 0) {
            return;
        }
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null || workspace.getPartsView().isEmpty()) {
            return;
        }
        // Set.copyOf gives an unmodifiable set. That is fine because the fill loop below runs only
        // on the empty-selection path, which uses a mutable set.
        Set<UUID> targetIds = selectedIds.isEmpty() ? new LinkedHashSet<>() : Set.copyOf(selectedIds);
        if (targetIds.isEmpty()) {
            // With nothing selected, the whole model is rotated.
            for (WorkspacePartData part : workspace.getPartsView()) {
                targetIds.add(part.getId());
            }
        }
        // Before is captured ahead of the local rotation and after once it is applied, so the
        // history entry spans exactly this change.
        List<TransformState> before = captureStates(targetIds);
        workspace.rotateModelYQuarter(turns, targetIds);
        CompoundTag payload = basePayload("rotate_model_y");
        payload.putInt("QuarterTurns", quarterTurns);
        payload.put("Ids", idsToTag(targetIds));
        sendPayload(payload);
        List<TransformState> after = captureStates(targetIds);
        pushHistory(before, after);
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromPart(primary);
            syncPivotInputsFromCurrent();
        }
        updateClientSelection();
    }

    private void toggleVisibilitySelected() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }

        // Every target gets the opposite of the primary part's visibility, so a mixed selection
        // ends up uniform.
        boolean targetVisible = !selected.isVisible();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(selected.getId()) : Set.copyOf(selectedIds);

        CompoundTag payload = basePayload("visibility");
        payload.putBoolean("Visible", targetVisible);
        payload.put("Ids", idsToTag(ids));
        sendPayload(payload);
    }

    private void onBrightnessSliderChanged() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }

        // The value is rounded and clamped to 0..15, so a slider value of 14.6 sends 15.
        int brightness = Mth.clamp((int) Math.round(brightnessSlider.getCurrentValue()), 0, 15);
        syncSliderValueInput(brightnessSlider);

        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(selected.getId()) : Set.copyOf(selectedIds);
        CompoundTag payload = basePayload("brightness");
        payload.put("Ids", idsToTag(ids));
        payload.putInt("Brightness", brightness);
        sendPayload(payload);
    }

    private void createFolderFromInput() {
        if (folderNameInput == null) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.getValue());
        if (folder.isBlank()) {
            return;
        }

        CompoundTag payload = basePayload("folder_create");
        payload.putString("Folder", folder);
        sendPayload(payload);
        // The local active folder follows the request without waiting for a reply.
        activeFolderName = folder;
    }

    /**
     * For a text display part the input field edits its text; otherwise it renames the active
     * folder.
     */
    private void renameActiveFolderOrSelectedTextFromInput() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected != null && selected.isTextDisplayPart()) {
            renameSelectedTextFromInput(selected);
            return;
        }
        renameActiveFolderFromInput();
    }

    private void renameSelectedTextFromInput(WorkspacePartData selected) {
        if (selected == null || !selected.isTextDisplayPart() || folderNameInput == null) {
            return;
        }

        CompoundTag data = selected.getBlockEntityData().copy();
        // Without a text display compound of the expected type, nothing is sent.
        if (!data.contains("QModelingTextDisplay", 10)) {
            return;
        }

        CompoundTag textTag = data.getCompound("QModelingTextDisplay");
        String updated = updateTextJson(
                textTag.getString("Text"),
                object -> object.addProperty("text", folderNameInput.getValue())
        );
        textTag.putString("Text", updated);
        data.put("QModelingTextDisplay", textTag);
        sendTextDataUpdate(selected.getId(), data);
    }

    private void renameActiveFolderFromInput() {
        if (folderNameInput == null || activeFolderName.isBlank()) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.getValue());
        if (folder.isBlank() || folder.equals(activeFolderName)) {
            return;
        }

        CompoundTag payload = basePayload("folder_rename");
        payload.putString("OldFolder", activeFolderName);
        payload.putString("NewFolder", folder);
        sendPayload(payload);
        // The active folder follows the new name locally, as with creation.
        activeFolderName = folder;
    }

    private void deleteFolderFromInputOrActive() {
        String folder = resolveFolderForDelete();
        if (folder.isBlank()) {
            return;
        }

        CompoundTag payload = basePayload("folder_delete");
        payload.putString("Folder", folder);
        sendPayload(payload);

        if (activeFolderName.equals(folder)) {
            activeFolderName = "";
        }
        // Deleting a folder clears the whole selection, including parts outside that folder.
        selectedIds.clear();
        primarySelectedId = null;
        copyFocusedId = null;
        controlsBoundPartId = null;
        updateClientSelection();
    }

    /**
     * A typed name wins over the active folder. With both blank the result is blank and deletion
     * is skipped.
     */
    private String resolveFolderForDelete() {
        if (folderNameInput != null) {
            String fromInput = normalizeFolderName(folderNameInput.getValue());
            if (!fromInput.isBlank()) {
                return fromInput;
            }
        }
        return normalizeFolderName(activeFolderName);
    }

    private void assignSelectedToInputFolder() {
        if (selectedIds.isEmpty() || folderNameInput == null) {
            return;
        }

        String folder = normalizeFolderName(folderNameInput.getValue());
        if (folder.isBlank()) {
            return;
        }

        assignIdsToFolder(Set.copyOf(selectedIds), folder);
        activeFolderName = folder;
    }

    private void assignSelectedToActiveFolder() {
        if (selectedIds.isEmpty() || activeFolderName.isBlank()) {
            return;
        }

        assignIdsToFolder(Set.copyOf(selectedIds), activeFolderName);
    }

    private void clearSelectedFolder() {
        if (selectedIds.isEmpty()) {
            return;
        }

        // An empty folder name removes the selected parts from any folder.
        assignIdsToFolder(Set.copyOf(selectedIds), "");
    }

    private void assignIdsToFolder(Set<UUID> ids, String folder) {
        if (ids.isEmpty()) {
            return;
        }

        CompoundTag payload = basePayload("folder_assign");
        payload.put("Ids", idsToTag(ids));
        // The name is normalized here too, since callers may pass the active folder name as
        // stored.
        payload.putString("Folder", normalizeFolderName(folder));
        sendPayload(payload);
    }

    private void copyToClipboard() {
        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        List<WorkspacePartData> selectedParts = new ArrayList<>();
        // A focused part takes priority over the selection. If it is no longer among the parts,
        // nothing is copied.
        if (copyFocusedId != null) {
            for (WorkspacePartData part : parts) {
                if (copyFocusedId.equals(part.getId())) {
                    selectedParts.add(part);
                    break;
                }
            }
        } else {
            // No selection means every part is copied, in workspace order rather than selection
            // order.
            Set<UUID> sourceIds = selectedIds.isEmpty() ? null : selectedIds;
            for (WorkspacePartData part : parts) {
                if (sourceIds != null && !sourceIds.contains(part.getId())) {
                    continue;
                }
                selectedParts.add(part);
            }
        }
        if (selectedParts.isEmpty()) {
            return;
        }

        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(WorkspaceClipboardCodec.encode(selectedParts));
        }
    }

    private void pasteFromClipboard() {
        if (minecraft == null) {
            return;
        }

        String clipboard = minecraft.keyboardHandler.getClipboard();
        if (clipboard == null || clipboard.isBlank()) {
            return;
        }

        // Clipboard text in the codec's format is pasted as parts; any other text is sent raw as
        // JSON.
        List<WorkspacePartData> decoded = WorkspaceClipboardCodec.decode(clipboard);
        if (!decoded.isEmpty()) {
            sendPartsAsPastePackets(decoded);
            return;
        }

        // The limit counts UTF-8 bytes, not characters: 30000 three-byte characters make 90000
        // bytes and are refused.
        if (clipboard.getBytes(StandardCharsets.UTF_8).length > 60000) {
            showEditorMessage(Component.literal("Clipboard payload is too large to paste"));
            return;
        }

        CompoundTag payload = basePayload("paste");
        payload.putString("Json", clipboard);
        sendPayload(payload);
    }

    private void duplicateSelected() {
        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        Set<UUID> sourceIds = new LinkedHashSet<>();
        // The source precedence is the selection, then the primary part, then the focused part.
        if (!selectedIds.isEmpty()) {
            sourceIds.addAll(selectedIds);
        } else if (primarySelectedId != null) {
            sourceIds.add(primarySelectedId);
        } else if (copyFocusedId != null) {
            sourceIds.add(copyFocusedId);
        }
        if (sourceIds.isEmpty()) {
            return;
        }

        List<WorkspacePartData> selectedParts = new ArrayList<>();
        for (WorkspacePartData part : parts) {
            if (sourceIds.contains(part.getId())) {
                selectedParts.add(part);
            }
        }
        if (selectedParts.isEmpty()) {
            return;
        }

        // Duplication reuses the paste path with the parts' current data.
        sendPartsAsPastePackets(selectedParts);
    }

    private void exportYuushyaToClipboard() {
        if (minecraft == null) {
            return;
        }

        List<WorkspacePartData> parts = getParts();
        if (parts.isEmpty()) {
            return;
        }

        List<WorkspacePartData> exportedParts = new ArrayList<>();
        // No selection exports every part.
        Set<UUID> sourceIds = selectedIds.isEmpty() ? null : selectedIds;
        for (WorkspacePartData part : parts) {
            if (sourceIds != null && !sourceIds.contains(part.getId())) {
                continue;
            }
            exportedParts.add(part);
        }

        if (exportedParts.isEmpty()) {
            return;
        }

        JsonObject root = buildYuushyaJson(exportedParts);
        minecraft.keyboardHandler.setClipboard(GSON.toJson(root));

        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable("message.qmodeling.yuushya_copied"), true);
        }
    }

    private void cycleMode() {
        // The mode cycles NORMAL, FINE, NUMERIC and back to NORMAL.
        if (mode == TransformMode.NORMAL) {
            mode = TransformMode.FINE;
        } else if (mode == TransformMode.FINE) {
            mode = TransformMode.NUMERIC;
        } else {
            mode = TransformMode.NORMAL;
        }
        updateModeWidgets();
    }

    private void cycleGizmoTool() {
        if (gizmoTool == WorkspaceClientSelection.GizmoTool.MOVE) {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.ROTATE);
        } else if (gizmoTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.SCALE);
        } else {
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
        }
    }

    private void setGizmoTool(WorkspaceClientSelection.GizmoTool tool) {
        // Reselecting the current tool returns early, so an active drag is not cleared.
        if (tool == null || gizmoTool == tool) {
            return;
        }
        gizmoTool = tool;
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    /**
     * A null tool ends quick input and commits any applied axis.
     */
    private void armQuickTransformInput(WorkspaceClientSelection.GizmoTool tool) {
        if (tool == null) {
            clearQuickTransformInput(false);
            return;
        }

        // Re-arming the tool that is already armed, with no axis and no input, keeps the current
        // state.
        if (quickTransformTool == tool && quickTransformAxis == null && quickTransformInput.isEmpty()) {
            return;
        }

        // Any axis still in progress is committed to history before the tool changes.
        finishQuickTransformAxis(false);
        quickTransformTool = tool;
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.ZERO;
    }

    private boolean handleQuickTransformKeyPressed(int keyCode) {
        if (quickTransformTool == null) {
            return false;
        }

        // Escape reverts the current axis and Enter keeps it; both end quick input.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            clearQuickTransformInput(true);
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            clearQuickTransformInput(false);
            return true;
        }

        // Backspace trims one character and reapplies. On an empty buffer it restores the starting
        // state but leaves the axis active.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && quickTransformAxis != null) {
            if (!quickTransformInput.isEmpty()) {
                quickTransformInput = quickTransformInput.substring(0, quickTransformInput.length() - 1);
                applyQuickTransformInputFromBuffer();
            } else {
                revertQuickTransformAxis();
            }
            return true;
        }

        // An axis key starts a fresh axis edit and commits the previous one.
        WorkspaceClientSelection.GizmoAxis axis = axisFromKey(keyCode);
        if (axis != null) {
            beginQuickTransformAxis(axis);
            return true;
        }

        // Keys not handled here return false so other key handling still runs.
        return false;
    }

    private boolean handleQuickTransformCharTyped(char codePoint) {
        if (quickTransformTool == null || quickTransformAxis == null) {
            return false;
        }

        // Whitespace and control characters are not consumed, so they reach other handlers.
        if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
            return false;
        }
        if (!isQuickTransformCharacterAllowed(codePoint)) {
            return false;
        }

        String next = quickTransformInput + codePoint;
        // A character that would make the buffer invalid is swallowed: this returns true without
        // changing the input.
        if (!isQuickTransformBufferValid(next)) {
            return true;
        }
        quickTransformInput = next;
        applyQuickTransformInputFromBuffer();
        return true;
    }

    private void beginQuickTransformAxis(WorkspaceClientSelection.GizmoAxis axis) {
        if (quickTransformTool == null || axis == null) {
            return;
        }

        // The previous axis is committed before new snapshots are taken, so each axis becomes its
        // own history step.
        finishQuickTransformAxis(false);

        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            clearQuickTransformInput(false);
            return;
        }

        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<PartSnapshot> snapshots = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            snapshots.add(new PartSnapshot(
                    part.getId(),
                    part.getPosition(),
                    part.getRotation(),
                    part.getScale()
            ));
        }
        // If no listed part matches the selection, the primary part alone becomes the baseline.
        if (snapshots.isEmpty()) {
            snapshots.add(new PartSnapshot(
                    primary.getId(),
                    primary.getPosition(),
                    primary.getRotation(),
                    primary.getScale()
            ));
        }

        quickTransformAxis = axis;
        quickTransformPrimaryId = primary.getId();
        quickTransformInput = "";
        quickTransformSnapshots = List.copyOf(snapshots);
        quickTransformHistoryBefore = snapshotsToStates(snapshots);
        // Until a value is applied, the after states equal the before states.
        quickTransformHistoryAfter = quickTransformHistoryBefore;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        quickTransformOpenOffsetStart = workspace != null ? workspace.getOpenModelOffset() : Vec3.ZERO;
    }

    private void clearQuickTransformInput(boolean revertCurrentAxis) {
        if (revertCurrentAxis) {
            revertQuickTransformAxis();
        } else {
            finishQuickTransformAxis(false);
        }
        quickTransformTool = null;
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.ZERO;
    }

    private void finishQuickTransformAxis(boolean revert) {
        if (revert) {
            revertQuickTransformAxis();
        } else {
            // Without revert, the held before and after states are pushed as one history step; the
            // fields are cleared in both cases.
            pushHistory(quickTransformHistoryBefore, quickTransformHistoryAfter);
        }
        quickTransformAxis = null;
        quickTransformPrimaryId = null;
        quickTransformInput = "";
        quickTransformSnapshots = List.of();
        quickTransformHistoryBefore = List.of();
        quickTransformHistoryAfter = List.of();
        quickTransformOpenOffsetStart = Vec3.ZERO;
    }

    private void revertQuickTransformAxis() {
        // The open offset is restored only for moves made with the workspace root open, which is
        // the only case where a move changed it.
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            setOpenOffsetAbsolute(quickTransformOpenOffsetStart);
        }
        if (!quickTransformHistoryBefore.isEmpty()) {
            // historyApplying is true only while the starting states are reapplied.
            historyApplying = true;
            applyStates(quickTransformHistoryBefore);
            historyApplying = false;
        }

        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
        }
    }

    private void applyQuickTransformInputFromBuffer() {
        if (quickTransformTool == null || quickTransformAxis == null || quickTransformSnapshots.isEmpty()) {
            return;
        }

        // Clearing the buffer restores the starting state and leaves nothing to record.
        if (quickTransformInput.isEmpty()) {
            revertQuickTransformAxis();
            quickTransformHistoryAfter = quickTransformHistoryBefore;
            return;
        }

        // If the buffer does not parse, the last applied values stay in place.
        Double parsedValue = parseDouble(quickTransformInput);
        if (parsedValue == null) {
            return;
        }

        PartSnapshot primarySnapshot = null;
        for (PartSnapshot snapshot : quickTransformSnapshots) {
            if (snapshot.id.equals(quickTransformPrimaryId)) {
                primarySnapshot = snapshot;
                break;
            }
        }
        if (primarySnapshot == null) {
            return;
        }

        WorkspacePartData primaryPart = getPrimarySelectedPart();
        Vec3 pivotLocal = resolvePivotLocal(primaryPart);
        // The axis direction comes from the primary part's starting rotation and is shared by
        // every part in the edit.
        Vec3 axisVector = resolveTransformAxisVector(primarySnapshot.rotation, quickTransformAxis);
        // The typed value is an absolute target for the primary part; every snapshot gets the same delta.
        double delta;
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE) {
            delta = pixelsToBlocks(parsedValue) - axisValue(primarySnapshot.position, quickTransformAxis);
        } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            // For example, a primary rotation of 30 on the axis and a typed 90 give a delta of 60,
            // which every selected part then receives.
            delta = parsedValue - axisValue(primarySnapshot.rotation, quickTransformAxis);
        } else {
            // For example, a primary scale of 2 and a typed 3 give a delta of 1, so another part
            // at 0.5 becomes 1.5 before clamping.
            delta = parsedValue - axisValue(primarySnapshot.scale, quickTransformAxis);
        }

        List<TransformState> after = new ArrayList<>();
        // With the workspace root open, moving shifts the open model offset instead of the parts.
        if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            Vec3 deltaOffset = axisVector.scale(delta);
            setOpenOffsetAbsolute(quickTransformOpenOffsetStart.add(deltaOffset));
            // Only the open offset moves here, so this axis edit records no part history.
            quickTransformHistoryAfter = quickTransformHistoryBefore;
            WorkspacePartData primary = getPrimarySelectedPart();
            if (primary != null) {
                syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
            }
            return;
        }

        // Every keystroke rebuilds from the snapshots taken when the axis began, so repeated edits
        // replace each other instead of accumulating.
        for (PartSnapshot snapshot : quickTransformSnapshots) {
            Vec3 position = snapshot.position;
            Vec3 rotation = snapshot.rotation;
            Vec3 scale = snapshot.scale;

            if (quickTransformTool == WorkspaceClientSelection.GizmoTool.MOVE) {
                position = snapshot.position.add(axisVector.scale(delta));
            } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.ROTATE) {
                // Rotating swings each part's position around the primary part's pivot as well as
                // turning the part itself.
                Vec3 relative = snapshot.position.subtract(pivotLocal);
                Vec3 rotatedRelative = rotateAroundAxis(relative, axisVector, delta);
                position = pivotLocal.add(rotatedRelative);
                rotation = composeEulerRotation(
                        snapshot.rotation,
                        quickTransformAxis,
                        delta,
                        transformSpace == WorkspaceClientSelection.TransformSpace.LOCAL
                );
            } else if (quickTransformTool == WorkspaceClientSelection.GizmoTool.SCALE) {
                scale = clampScale(addAxisDelta(snapshot.scale, quickTransformAxis, delta));
            }

            sendTransformPacket(snapshot.id, position, rotation, scale);
            after.add(new TransformState(snapshot.id, position, rotation, scale));
        }

        quickTransformHistoryAfter = after;
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary != null) {
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), primary.getScale());
        }
    }

    // ─── Quick transform ──────────────────────────────────────────────────────

    private static boolean isQuickTransformCharacterAllowed(char codePoint) {
        // This checks single characters only; where '-' and '.' may sit is checked by
        // isQuickTransformBufferValid.
        return Character.isDigit(codePoint) || codePoint == '-' || codePoint == '.';
    }

    /**
     * Null or empty counts as valid so a half-typed buffer is accepted. A minus is allowed only at
     * index 0 and only once, and at most one dot is allowed. Examples: "-1.5", "-" and "." pass,
     * while "1-2", "--" and "1.2.3" fail.
     */
    private static boolean isQuickTransformBufferValid(String value) {
        if (value == null || value.isEmpty()) return true;
        int minusCount = 0, dotCount = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '-') { minusCount++; if (i != 0 || minusCount > 1) return false; }
            else if (ch == '.') { if (++dotCount > 1) return false; }
            else if (!Character.isDigit(ch)) return false;
        }
        return true;
    }

    /**
     * Returns null for any other key, so callers must handle a non-axis key.
     */
    private static WorkspaceClientSelection.GizmoAxis axisFromKey(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_X) return WorkspaceClientSelection.GizmoAxis.X;
        if (keyCode == GLFW.GLFW_KEY_Y) return WorkspaceClientSelection.GizmoAxis.Y;
        if (keyCode == GLFW.GLFW_KEY_Z) return WorkspaceClientSelection.GizmoAxis.Z;
        return null;
    }

    /**
     * A null axis throws here because switching on a null enum fails.
     */
    private static double axisValue(Vec3 vec, WorkspaceClientSelection.GizmoAxis axis) {
        return switch (axis) { case X -> vec.x; case Y -> vec.y; case Z -> vec.z; };
    }

    private static Vec3 addAxisDelta(Vec3 vec, WorkspaceClientSelection.GizmoAxis axis, double delta) {
        return switch (axis) {
            case X -> new Vec3(vec.x + delta, vec.y,       vec.z);
            case Y -> new Vec3(vec.x,         vec.y + delta, vec.z);
            case Z -> new Vec3(vec.x,         vec.y,       vec.z + delta);
        };
    }

    // ─── Mode / tool / space UI ───────────────────────────────────────────────

    private void cycleTransformSpace() {
        transformSpace = transformSpace == WorkspaceClientSelection.TransformSpace.GLOBAL
            ? WorkspaceClientSelection.TransformSpace.LOCAL
            : WorkspaceClientSelection.TransformSpace.GLOBAL;
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    /**
     * The local block entity is updated only when present, but the new mode is sent to the server
     * either way.
     */
    private void cycleScaleBehavior() {
        scaleBehavior = scaleBehavior == ScaleBehavior.LOCAL
            ? ScaleBehavior.YUUSHA : ScaleBehavior.LOCAL;
        boolean yuushyaMode = scaleBehavior == ScaleBehavior.YUUSHA;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null) workspace.setYuushyaScaleMode(yuushyaMode);
        sendScaleBehaviorToServer(yuushyaMode);
        updateModeWidgets();
    }

    /**
     * With no primary part, pivot editing is forced off. The first entry seeds the custom pivot
     * from the primary position, and hasCustomPivot stays true after leaving.
     */
    private void togglePivotEditMode() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) { pivotEditMode = false; return; }
        if (!hasCustomPivot) { customPivot = primary.getPosition(); hasCustomPivot = true; }
        if (!pivotEditMode) {
            // Entering remembers the current tool and forces MOVE. Leaving restores it, which is
            // only needed when it wasn't MOVE.
            pivotReturnTool = gizmoTool;
            setGizmoTool(WorkspaceClientSelection.GizmoTool.MOVE);
            pivotEditMode = true;
        } else {
            pivotEditMode = false;
            if (pivotReturnTool != WorkspaceClientSelection.GizmoTool.MOVE) setGizmoTool(pivotReturnTool);
        }
        syncPivotInputsFromCurrent();
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    private void toggleVertexSnapMode() {
        vertexSnapMode = !vertexSnapMode;
    }

    /**
     * The boxes hold pixel values that are converted to blocks. If any box is missing or
     * unparsable, nothing changes.
     */
    private void applyCustomPivotFromInputs() {
        Double px = parseDouble(pivotXInput == null ? null : pivotXInput.getValue());
        Double py = parseDouble(pivotYInput == null ? null : pivotYInput.getValue());
        Double pz = parseDouble(pivotZInput == null ? null : pivotZInput.getValue());
        if (px == null || py == null || pz == null) return;
        customPivot = new Vec3(pixelsToBlocks(px), pixelsToBlocks(py), pixelsToBlocks(pz));
        hasCustomPivot = true;
        syncPivotInputsFromCurrent();
        clearGizmoDragState();
        updateModeWidgets();
        updateClientSelection();
    }

    private void syncPivotInputsFromCurrent() {
        if (pivotXInput == null || pivotYInput == null || pivotZInput == null) return;
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) return;
        Vec3 pivot = resolvePivotLocal(primary);
        if (!pivotXInput.isFocused()) pivotXInput.setValue(format(blocksToPixels(pivot.x)));
        if (!pivotYInput.isFocused()) pivotYInput.setValue(format(blocksToPixels(pivot.y)));
        if (!pivotZInput.isFocused()) pivotZInput.setValue(format(blocksToPixels(pivot.z)));
    }

    /** Returns the pivot relative to the workspace block's center. */
    private Vec3 resolvePivotLocal(WorkspacePartData primary) {
        if (primary == null) return Vec3.ZERO;
        if (hasCustomPivot) return customPivot;
        if (selectedIds.size() > 1) {
            Vec3 sum = Vec3.ZERO;
            int count = 0;
            for (WorkspacePartData part : getParts()) {
                if (!selectedIds.contains(part.getId())) continue;
                sum = sum.add(part.getPosition());
                count++;
            }
            if (count > 0) return sum.scale(1.0 / count);
        }
        return primary.getPosition();
    }

    /** The workspace block's center in its local frame. */
    private Vec3 workspaceBaseLocalCenter() {
        return Vec3.atCenterOf(menu.getWorkspacePos());
    }

    private Vec3 resolvePivotAbsoluteLocal(WorkspacePartData primary) {
        return workspaceBaseLocalCenter().add(resolvePivotLocal(primary));
    }

    /**
     * The order matters: make the point relative to the center, add the open offset only while the
     * root is open, apply the block-state transform, restore the center, then map through
     * VS2Compat. The offset is therefore added in the untransformed frame. With no level loaded,
     * the input is returned unchanged.
     */
    private Vec3 workspaceLocalToWorld(Vec3 localPosition) {
        if (minecraft == null || minecraft.level == null) return localPosition;
        Vec3 workspaceCenter = workspaceBaseLocalCenter();
        Vec3 relative = localPosition.subtract(workspaceCenter);
        BlockState workspaceState = minecraft.level.getBlockState(menu.getWorkspacePos());
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace != null && WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState)) {
            relative = relative.add(workspace.getOpenModelOffset());
        }
        Vec3 transformedRelative = WorkspacePartTransforms.transformWorkspaceLocalPoint(relative, workspaceState);
        Vec3 transformedLocal = transformedRelative.add(workspaceCenter);
        return VS2Compat.toWorld(minecraft.level, menu.getWorkspacePos(), transformedLocal);
    }

    private Vec3 resolvePivotWorld(WorkspacePartData primary) {
        return workspaceLocalToWorld(resolvePivotAbsoluteLocal(primary));
    }

    private boolean isWorkspaceRootOpen() {
        if (minecraft == null || minecraft.level == null) return false;
        BlockState workspaceState = minecraft.level.getBlockState(menu.getWorkspacePos());
        return WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState);
    }

    /**
     * Deltas below the 1e-12 threshold are dropped, so negligible moves send no payload.
     */
    private void applyOpenOffsetDelta(Vec3 delta) {
        if (delta == null || delta.lengthSqr() < 1.0E-12) return;
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) return;
        Vec3 next = workspace.getOpenModelOffset().add(delta);
        setOpenOffsetAbsolute(next);
    }

    /**
     * The local entity is updated first, and the server receives the resulting absolute offset
     * rather than the delta.
     */
    private void setOpenOffsetAbsolute(Vec3 next) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null || next == null) return;
        workspace.setOpenModelOffset(next);
        CompoundTag payload = basePayload("open_offset");
        payload.put("Offset", vecTag(next.x, next.y, next.z));
        sendPayload(payload);
    }

    /**
     * modeButton must already exist when this runs; the other buttons are null-checked.
     */
    private void updateModeWidgets() {
        Component modeValue = Component.translatable(
            "screen.qmodeling.mode_value." + mode.name().toLowerCase(java.util.Locale.ROOT));
        modeButton.setMessage(modeValue);

        if (gizmoToolButton != null) {
            Component toolValue = Component.translatable(
                "screen.qmodeling.tool_value." + gizmoTool.name().toLowerCase(java.util.Locale.ROOT));
            gizmoToolButton.setMessage(toolValue);
            gizmoToolButton.active = !pivotEditMode;
        }
        if (transformSpaceButton != null) {
            Component spaceValue = Component.translatable(
                "screen.qmodeling.space_value." + transformSpace.name().toLowerCase(java.util.Locale.ROOT));
            transformSpaceButton.setMessage(spaceValue);
        }
        if (scaleBehaviorButton != null) {
            Component behaviorValue = Component.translatable(
                "screen.qmodeling.scale_behavior_value." + scaleBehavior.name().toLowerCase(java.util.Locale.ROOT));
            scaleBehaviorButton.setMessage(behaviorValue);
            scaleBehaviorButton.active = mode == TransformMode.NUMERIC;
        }

        // If no layout is cached, a fresh one is computed.
        Layout l = layout == null ? computeLayout() : layout;
        int rowHeight = uiRowSpacing();

        if (mode == TransformMode.NUMERIC) {
            // Sliders in list below apply button, fill remaining space above property grid
            List<SteppedSlider> activeSliders = List.of(scaleX, scaleY, scaleZ, brightnessSlider);
            int bottomPadding = ui(10);
            int sectionGap = ui(8);
            int activeRowsHeight = activeSliders.size() * rowHeight;
            int stackBottom = l.rightPanelY + l.rightPanelH - bottomPadding;
            int minSlidersTop = applyValuesButton != null
                ? applyValuesButton.getY() + applyValuesButton.getHeight() + sectionGap
                : l.rightPanelY + ui(194);
            // Worked example: rowHeight 20, stackBottom 400, minSlidersTop 200, gap 8 and four
            // slider rows (80) give available 112, so 5 rows. propertyTop is then 300 and
            // slidersTop is 212.
            int maxVisibleRows = Math.min(15, propertyValueButtons.size());
            // At least one row's height is always offered to the property panel, even when space
            // runs out.
            int availableForPanel = Math.max(rowHeight, stackBottom - minSlidersTop - sectionGap - activeRowsHeight);
            workspacePropertyVisibleRows = Mth.clamp(availableForPanel / rowHeight, 1, maxVisibleRows);
            int propertyRowsHeight = rowHeight * workspacePropertyVisibleRows;
            int propertyTop = stackBottom - propertyRowsHeight;
            int slidersTop = propertyTop - sectionGap - activeRowsHeight;
            // Sliders are never placed above the apply button, even if that pushes them into the
            // property rows.
            slidersTop = Math.max(slidersTop, minSlidersTop);
            layoutPropertyRows(propertyTop);
            for (int i = 0; i < activeSliders.size(); i++) {
                setSliderRowY(activeSliders.get(i), slidersTop + i * rowHeight);
            }
        } else {
            // Normal/fine mode: sliders in pos/rot/scale group layout
            int sectionGap = ui(4);
            int propertyGap = ui(8);
            int bottomPadding = ui(10);

            int defaultTop = l.rightPanelY
                + ui(WorkspaceUiTuning.headerOffset())
                + (uiToolCell() + uiToolGap()) * 3
                + ui(WorkspaceUiTuning.topBlockBottomGap());
            int minTop = defaultTop;
            // Seven rows: three position, three rotation and the single scaleX row, plus two gaps
            // between the groups.
            int slidersStackHeight = rowHeight * 7 + sectionGap * 2;
            int propertyRowsHeight = Math.min(5, propertyValueButtons.size()) * rowHeight;
            int maxTop = l.rightPanelY + l.rightPanelH - (slidersStackHeight + propertyGap + propertyRowsHeight + bottomPadding);
            int clampedTop = Mth.clamp(defaultTop, minTop, Math.max(minTop, maxTop));

            int posTop  = clampedTop;
            int rotTop  = posTop + rowHeight * 3 + sectionGap;
            int scaleTop = rotTop + rowHeight * 3 + sectionGap;

            setSliderRowY(posX, posTop);          setSliderRowY(posY, posTop  + rowHeight);    setSliderRowY(posZ, posTop  + rowHeight * 2);
            setSliderRowY(rotX, rotTop);          setSliderRowY(rotY, rotTop  + rowHeight);    setSliderRowY(rotZ, rotTop  + rowHeight * 2);
            setSliderRowY(scaleX, scaleTop);      setSliderRowY(scaleY, scaleTop + rowHeight); setSliderRowY(scaleZ, scaleTop + rowHeight * 2);
            setSliderRowY(brightnessSlider, scaleTop + rowHeight * 3);
            // Property rows start one row below scaleTop because only scaleX is shown in this
            // mode.
            layoutPropertyRows(scaleTop + rowHeight + propertyGap);
        }

        // Set slider step values and visibility based on mode
        boolean slidersVisible = !mode.numeric;
        for (SteppedSlider slider : sliders) {
            slider.setStep(mode.step);
            slider.setNudgeStep(mode.step);
            setSliderRowVisibility(slider, slidersVisible);
        }
        // Rotation drags snap to 15 in NORMAL and use the mode step otherwise, while rotation
        // nudges are always 1.
        double rotationDragStep = mode == TransformMode.NORMAL ? 15.0 : mode.step;
        rotX.setStep(rotationDragStep); rotY.setStep(rotationDragStep); rotZ.setStep(rotationDragStep);
        rotX.setNudgeStep(1.0);  rotY.setNudgeStep(1.0);  rotZ.setNudgeStep(1.0);
        // The scale step is 0.02 in FINE and 0.1 in every other mode, including NUMERIC.
        double scaleStep = mode == TransformMode.FINE ? 0.02 : 0.1;
        scaleX.setStep(scaleStep); scaleY.setStep(scaleStep); scaleZ.setStep(scaleStep);
        scaleX.setNudgeStep(scaleStep); scaleY.setNudgeStep(scaleStep); scaleZ.setNudgeStep(scaleStep);

        // These run after the loop, so in NUMERIC the scale and brightness rows are shown again
        // after the loop hid all sliders.
        if (mode == TransformMode.NUMERIC) {
            setSliderRowVisibility(scaleX, true);
            setSliderRowVisibility(scaleY, true);
            setSliderRowVisibility(scaleZ, true);
            setSliderRowVisibility(brightnessSlider, true);
        } else {
            // Normal/fine: only scaleX shown
            setSliderRowVisibility(scaleX, true);
            setSliderRowVisibility(scaleY, false);
            setSliderRowVisibility(scaleZ, false);
            setSliderRowVisibility(brightnessSlider, false);
        }

        for (EditBox numericInput : numericInputs) {
            numericInput.visible = mode.numeric;
            numericInput.setEditable(mode.numeric);
            numericInput.setCanLoseFocus(true);
        }
        // The workspace property inputs are always hidden, disabled and non-editable here,
        // whatever the mode.
        for (EditBox input : List.of(workspaceArmorInput, workspaceToughnessInput,
                workspaceHardnessInput, workspaceBlastResistanceInput)) {
            if (input != null) { input.visible = false; input.active = false; input.setEditable(false); }
        }
        if (applyValuesButton != null) {
            applyValuesButton.visible = mode.numeric;
            applyValuesButton.active = mode.numeric;
        }
        if (applyPivotButton != null) {
            applyPivotButton.visible = mode.numeric;
            // Applying a pivot also requires a primary selected part.
            applyPivotButton.active = mode.numeric && getPrimarySelectedPart() != null;
        }
        // Undo and redo are enabled only while their stack holds an entry.
        if (undoButton != null) undoButton.active = !undoStack.isEmpty();
        if (redoButton != null) redoButton.active = !redoStack.isEmpty();
    }

    // ─── Quick transform indicator ────────────────────────────────────────────

    private void renderQuickTransformIndicator(GuiGraphics guiGraphics) {
        if (quickTransformTool == null || quickTransformAxis == null) return;
        SteppedSlider slider = getQuickTransformIndicatorSlider();
        // No highlight is drawn for a hidden slider.
        if (slider == null || !slider.visible) return;

        // Both colours share the same RGB; the glow uses alpha 0x44, the outline is opaque.
        int outlineColor = 0xFFF0D64A;
        int glowColor    = 0x44F0D64A;
        // The box extends 3 px beyond the slider on each side and 2 px above and below. The glow
        // sits one pixel outside the box.
        int left   = slider.getX() - 3;
        int top    = slider.getY() - 2;
        int right  = slider.getX() + slider.getWidth() + 3;
        int bottom = slider.getY() + slider.getHeight() + 2;

        guiGraphics.fill(left - 1, top - 1,    right + 1, top,          glowColor);   // top glow
        guiGraphics.fill(left - 1, bottom,     right + 1, bottom + 1,   glowColor);   // bottom glow
        guiGraphics.fill(left - 1, top,        left,      bottom,        glowColor);   // left glow
        guiGraphics.fill(right,    top,        right + 1, bottom,        glowColor);   // right glow
        guiGraphics.fill(left,     top,        right,     top + 1,       outlineColor); // outline
        guiGraphics.fill(left,     bottom - 1, right,     bottom,        outlineColor);
        guiGraphics.fill(left,     top,        left + 1,  bottom,        outlineColor);
        guiGraphics.fill(right - 1, top,       right,     bottom,        outlineColor);
    }

    private SteppedSlider getQuickTransformIndicatorSlider() {
        if (quickTransformTool == null || quickTransformAxis == null) return null;
        return switch (quickTransformTool) {
            case MOVE -> switch (quickTransformAxis) { case X -> posX; case Y -> posY; case Z -> posZ; };
            case ROTATE -> switch (quickTransformAxis) { case X -> rotX; case Y -> rotY; case Z -> rotZ; };
            // Outside NUMERIC only scaleX is visible, so every scale axis highlights it.
            case SCALE -> mode == TransformMode.NUMERIC ? switch (quickTransformAxis) {
                case X -> scaleX; case Y -> scaleY; case Z -> scaleZ;
            } : scaleX;
        };
    }

    private void onPositionSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        // Sliders work in pixels while parts store blocks. The controls are synced to the new
        // target before it is applied, so the other controls mirror it.
        Vec3 targetPosition = new Vec3(
            pixelsToBlocks(posX.getCurrentValue()),
            pixelsToBlocks(posY.getCurrentValue()),
            pixelsToBlocks(posZ.getCurrentValue()));
        syncSliderValueInput(posX);
        syncSliderValueInput(posY);
        syncSliderValueInput(posZ);
        syncControlsFromValues(targetPosition, primary.getRotation(), primary.getScale());
        applyPositionToSelection(targetPosition);
    }

    private void onRotationSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        Vec3 targetRotation = new Vec3(rotX.getCurrentValue(), rotY.getCurrentValue(), rotZ.getCurrentValue());
        syncSliderValueInput(rotX);
        syncSliderValueInput(rotY);
        syncSliderValueInput(rotZ);
        syncControlsFromValues(primary.getPosition(), targetRotation, primary.getScale());
        applyRotationToSelection(targetRotation);
    }

    private void onScaleSlidersChanged() {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        // Outside numeric mode the X slider drives a uniform scale on all axes
        if (mode != TransformMode.NUMERIC) {
            // Y and Z are overwritten here, so in non-numeric modes any earlier values on those
            // axes are lost.
            double uniform = scaleX.getCurrentValue();
            scaleY.setExternalValue(uniform);
            scaleZ.setExternalValue(uniform);
            Vec3 targetScale = new Vec3(uniform, uniform, uniform);
            syncSliderValueInput(scaleX);
            syncSliderValueInput(scaleY);
            syncSliderValueInput(scaleZ);
            syncControlsFromValues(primary.getPosition(), primary.getRotation(), targetScale);
            applyScaleToSelection(targetScale);
            return;
        }
        Vec3 targetScale = new Vec3(scaleX.getCurrentValue(), scaleY.getCurrentValue(), scaleZ.getCurrentValue());
        syncSliderValueInput(scaleX);
        syncSliderValueInput(scaleY);
        syncSliderValueInput(scaleZ);
        syncControlsFromValues(primary.getPosition(), primary.getRotation(), targetScale);
        applyScaleToSelection(targetScale);
    }

    /**
     * The four workspace inputs are applied first and always. If any of the nine transform boxes
     * fails to parse, the transform is skipped entirely, while those inputs stay applied.
     */
    private void applyNumericValues() {
        applyWorkspaceArmorInput(true);
        applyWorkspaceToughnessInput(true);
        applyWorkspaceHardnessInput(true);
        applyWorkspaceBlastResistanceInput(true);

        Double px = parseDouble(numPosX.getValue());
        Double py = parseDouble(numPosY.getValue());
        Double pz = parseDouble(numPosZ.getValue());
        Double rx = parseDouble(numRotX.getValue());
        Double ry = parseDouble(numRotY.getValue());
        Double rz = parseDouble(numRotZ.getValue());
        Double sx = parseDouble(numScaleX.getValue());
        Double sy = parseDouble(numScaleY.getValue());
        Double sz = parseDouble(numScaleZ.getValue());
        if (px == null || py == null || pz == null || rx == null || ry == null || rz == null || sx == null || sy == null || sz == null) {
            return;
        }
        // Position boxes are in pixels and are converted to blocks. Rotation and scale are passed
        // through unchanged, and the whole change forms one history entry.
        applyTransformToSelection(
            new Vec3(pixelsToBlocks(px), pixelsToBlocks(py), pixelsToBlocks(pz)),
            new Vec3(rx, ry, rz),
            new Vec3(sx, sy, sz));
    }

    private void applyTransformToSelection(Vec3 targetPosition, Vec3 targetRotation, Vec3 targetScale) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        // The set is copied so the loop reads a fixed selection. An empty selection falls back to
        // the primary part alone.
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        // Both before and all three deltas are read from the parts before the loop, because
        // sendTransformPacket rewrites each part's local data, the primary's included, as the loop
        // runs.
        Vec3 deltaPosition = targetPosition.subtract(primary.getPosition());
        Vec3 deltaRotation = targetRotation.subtract(primary.getRotation());
        Vec3 deltaScale = clampScale(targetScale).subtract(primary.getScale());

        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 position;
            Vec3 rotation;
            Vec3 scale;
            // Only the primary takes the exact targets. Every other selected part is derived from
            // its own current values and the deltas, with scale clamped per part.
            if (part.getId().equals(primary.getId())) {
                position = targetPosition;
                rotation = targetRotation;
                scale = clampScale(targetScale);
            } else {
                position = part.getPosition().add(deltaPosition);
                rotation = part.getRotation().add(deltaRotation);
                scale = clampScale(part.getScale().add(deltaScale));
            }
            sendTransformPacket(part.getId(), position, rotation, scale);
            after.add(new TransformState(part.getId(), position, rotation, scale));
        }
        // One call makes a single history entry covering every affected part.
        pushHistory(before, after);
    }

    private void applyPositionToSelection(Vec3 targetPosition) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        Vec3 delta = targetPosition.subtract(primary.getPosition());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 position = part.getId().equals(primary.getId()) ? targetPosition : part.getPosition().add(delta);
            sendTransformPacket(part.getId(), position, part.getRotation(), part.getScale());
            after.add(new TransformState(part.getId(), position, part.getRotation(), part.getScale()));
        }
        pushHistory(before, after);
    }

    private void applyRotationToSelection(Vec3 targetRotation) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        Vec3 delta = targetRotation.subtract(primary.getRotation());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 rotation = part.getId().equals(primary.getId()) ? targetRotation : part.getRotation().add(delta);
            sendTransformPacket(part.getId(), part.getPosition(), rotation, part.getScale());
            after.add(new TransformState(part.getId(), part.getPosition(), rotation, part.getScale()));
        }
        pushHistory(before, after);
    }

    private void applyScaleToSelection(Vec3 targetScale) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return;
        }
        controlsBoundPartId = primary.getId();
        List<WorkspacePartData> parts = getParts();
        Set<UUID> ids = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<TransformState> before = captureStates(ids);
        List<TransformState> after = new ArrayList<>();
        // The delta is taken from the clamped target, so other parts follow the change the primary
        // actually gets. Each of them is clamped again on its own.
        Vec3 clampedTarget = clampScale(targetScale);
        Vec3 delta = clampedTarget.subtract(primary.getScale());
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            Vec3 scale = part.getId().equals(primary.getId()) ? clampedTarget : clampScale(part.getScale().add(delta));
            sendTransformPacket(part.getId(), part.getPosition(), part.getRotation(), scale);
            after.add(new TransformState(part.getId(), part.getPosition(), part.getRotation(), scale));
        }
        pushHistory(before, after);
    }

    /**
     * Results follow the order of getParts, not selection order, and ids with no matching part are
     * dropped. The after lists are built in the same order, which statesEqual relies on.
     */
    private List<TransformState> captureStates(Set<UUID> ids) {
        List<TransformState> states = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            states.add(new TransformState(part.getId(), part.getPosition(), part.getRotation(), part.getScale()));
        }
        return states;
    }

    /**
     * A snapshot maps field for field onto a TransformState, keeping the list order.
     */
    private List<TransformState> snapshotsToStates(List<PartSnapshot> snapshots) {
        List<TransformState> states = new ArrayList<>();
        for (PartSnapshot snapshot : snapshots) {
            states.add(new TransformState(snapshot.id, snapshot.position, snapshot.rotation, snapshot.scale));
        }
        return states;
    }

    /**
     * Empty lists, replays and edits that changed nothing within tolerance leave the history
     * untouched. Any recorded edit clears redo, so a redo is only possible straight after an undo.
     */
    private void pushHistory(List<TransformState> before, List<TransformState> after) {
        if (historyApplying || before.isEmpty() || after.isEmpty() || statesEqual(before, after)) {
            return;
        }
        // Both lists are copied so that later changes to the caller's lists cannot alter the
        // entry.
        undoStack.addLast(new HistoryEntry(List.copyOf(before), List.copyOf(after)));
        // Keep at most 80 undo steps, dropping the oldest
        while (undoStack.size() > 80) {
            undoStack.removeFirst();
        }
        redoStack.clear();
    }

    private void finalizeGizmoHistory() {
        pushHistory(gizmoHistoryBefore, gizmoHistoryAfter);
        gizmoHistoryBefore = List.of();
        gizmoHistoryAfter = List.of();
    }

    private void undoLastTransform() {
        if (undoStack.isEmpty()) {
            return;
        }
        // The entry moves to the redo stack. Controls are then refreshed from the restored parts,
        // because replaying skips the slider callbacks.
        HistoryEntry entry = undoStack.removeLast();
        historyApplying = true;
        applyStates(entry.before);
        historyApplying = false;
        redoStack.addLast(entry);
        updateModeWidgets();
        syncControlsFromCurrentSelection();
    }

    private void redoLastTransform() {
        if (redoStack.isEmpty()) {
            return;
        }
        HistoryEntry entry = redoStack.removeLast();
        historyApplying = true;
        applyStates(entry.after);
        historyApplying = false;
        undoStack.addLast(entry);
        updateModeWidgets();
        syncControlsFromCurrentSelection();
    }

    private void applyStates(List<TransformState> states) {
        for (TransformState state : states) {
            sendTransformPacket(state.id, state.position, state.rotation, state.scale);
        }
    }

    private void syncControlsFromCurrentSelection() {
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }
        controlsBoundPartId = selected.getId();
        syncControlsFromPart(selected);
    }

    /**
     * The comparison is by index, so both lists must hold the same parts in the same order. A
     * reordered but otherwise identical pair counts as different.
     */
    private static boolean statesEqual(List<TransformState> first, List<TransformState> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            TransformState left = first.get(i);
            TransformState right = second.get(i);
            if (!left.id.equals(right.id)) {
                return false;
            }
            if (!vecNearlyEqual(left.position, right.position)) {
                return false;
            }
            if (!vecNearlyEqual(left.rotation, right.rotation)) {
                return false;
            }
            if (!vecNearlyEqual(left.scale, right.scale)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tolerance is absolute and per axis. For example, 1.000004 and 1.0 count as equal, but
     * 1.00002 and 1.0 do not.
     */
    private static boolean vecNearlyEqual(Vec3 first, Vec3 second) {
        return Math.abs(first.x - second.x) <= 0.00001
            && Math.abs(first.y - second.y) <= 0.00001
            && Math.abs(first.z - second.z) <= 0.00001;
    }

    /**
     * The local part data is updated before the payload is built, so reads through the workspace
     * entity see the new transform without waiting on a reply.
     */
    private void sendTransformPacket(UUID partId, Vec3 position, Vec3 rotation, Vec3 scale) {
        updateLocalPartTransform(partId, position, rotation, scale);
        CompoundTag payload = basePayload("transform");
        payload.putUUID("PartId", partId);
        payload.put("Position", vecTag(position.x, position.y, position.z));
        payload.put("Rotation", vecTag(rotation.x, rotation.y, rotation.z));
        payload.put("Scale", vecTag(scale.x, scale.y, scale.z));
        sendPayload(payload);
    }

    /**
     * This does nothing if there is no workspace entity or no part with this id. Only the first
     * part with the id is updated.
     */
    private void updateLocalPartTransform(UUID partId, Vec3 position, Vec3 rotation, Vec3 scale) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        for (WorkspacePartData part : workspace.getPartsView()) {
            if (part.getId().equals(partId)) {
                part.setPosition(position);
                part.setRotation(rotation);
                part.setScale(scale);
                break;
            }
        }
    }

    /**
     * Each axis has a floor of 0.05 and no ceiling. For example, (0.01, 1, -2) becomes (0.05, 1,
     * 0.05).
     */
    private static Vec3 clampScale(Vec3 scale) {
        return new Vec3(Math.max(0.05, scale.x), Math.max(0.05, scale.y), Math.max(0.05, scale.z));
    }

    private void syncControlsFromPart(WorkspacePartData selected) {
        syncControlsFromValues(selected.getPosition(), selected.getRotation(), selected.getScale());
        // The brightness slider may be absent. The transform sliders and boxes are assumed to
        // exist.
        if (brightnessSlider != null) {
            brightnessSlider.setExternalValue(selected.getBrightness());
            syncSliderValueInput(brightnessSlider);
        }
    }

    private void syncControlsFromValues(Vec3 position, Vec3 rotation, Vec3 scale) {
        posX.setExternalValue(blocksToPixels(position.x));
        posY.setExternalValue(blocksToPixels(position.y));
        posZ.setExternalValue(blocksToPixels(position.z));
        rotX.setExternalValue(rotation.x);
        rotY.setExternalValue(rotation.y);
        rotZ.setExternalValue(rotation.z);
        scaleX.setExternalValue(scale.x);
        scaleY.setExternalValue(scale.y);
        scaleZ.setExternalValue(scale.z);
        syncSliderValueInput(posX);
        syncSliderValueInput(posY);
        syncSliderValueInput(posZ);
        syncSliderValueInput(rotX);
        syncSliderValueInput(rotY);
        syncSliderValueInput(rotZ);
        syncSliderValueInput(scaleX);
        syncSliderValueInput(scaleY);
        syncSliderValueInput(scaleZ);

        // Leave numeric boxes alone while the user is typing in them
        if (!numPosX.isFocused()) {
            numPosX.setValue(format(blocksToPixels(position.x)));
        }
        if (!numPosY.isFocused()) {
            numPosY.setValue(format(blocksToPixels(position.y)));
        }
        if (!numPosZ.isFocused()) {
            numPosZ.setValue(format(blocksToPixels(position.z)));
        }
        if (!numRotX.isFocused()) {
            numRotX.setValue(format(rotation.x));
        }
        if (!numRotY.isFocused()) {
            numRotY.setValue(format(rotation.y));
        }
        if (!numRotZ.isFocused()) {
            numRotZ.setValue(format(rotation.z));
        }
        if (!numScaleX.isFocused()) {
            numScaleX.setValue(format(scale.x));
        }
        if (!numScaleY.isFocused()) {
            numScaleY.setValue(format(scale.y));
        }
        if (!numScaleZ.isFocused()) {
            numScaleZ.setValue(format(scale.z));
        }
    }

    /**
     * The three button lists are indexed together and must be the same size. Numeric mode hands
     * off entirely, and no selection disables every row.
     */
    private void updatePropertyButtons(WorkspacePartData selected) {
        if (mode == TransformMode.NUMERIC) {
            updateWorkspaceNumericButtons();
            return;
        }
        if (selected == null) {
            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button valueButton = propertyValueButtons.get(i);
                valueButton.active = false;
                valueButton.setMessage(Component.literal("-"));
                Button minusButton = propertyMinusButtons.get(i);
                Button plusButton = propertyPlusButtons.get(i);
                minusButton.active = false;
                plusButton.active = false;
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            return;
        }

        // For text display parts, rows 0 to 3 map to TEXT_STYLE_KEYS and read their state from the
        // Text JSON. Any rows past those four are disabled.
        if (selected.isTextDisplayPart()) {
            CompoundTag textTag = selected.getTextDisplayTag();
            String rawJson = textTag.getString("Text");
            for (int i = 0; i < propertyValueButtons.size(); i++) {
                Button valueButton = propertyValueButtons.get(i);
                Button minusButton = propertyMinusButtons.get(i);
                Button plusButton = propertyPlusButtons.get(i);
                if (i < TEXT_STYLE_KEYS.length) {
                    boolean enabled = readTextStyle(rawJson, TEXT_STYLE_KEYS[i]);
                    String stateLabel = enabled
                        ? Component.translatable("screen.qmodeling.state.on").getString()
                        : Component.translatable("screen.qmodeling.state.off").getString();
                    valueButton.active = true;
                    minusButton.active = true;
                    plusButton.active = true;
                    valueButton.setMessage(Component.literal(Component.translatable(TEXT_STYLE_TRANSLATION_KEYS[i]).getString() + ": " + stateLabel));
                } else {
                    valueButton.active = false;
                    valueButton.setMessage(Component.literal("-"));
                    minusButton.active = false;
                    plusButton.active = false;
                }
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            return;
        }

        // The property list is copied into an ArrayList so rows can read it by index.
        List<Property<?>> properties = new ArrayList<>(selected.getBlockState().getProperties());
        boolean billboardSupported = supportsBillboardProperty(selected);
        // When billboard is supported it takes the first row and block properties shift down by one
        for (int i = 0; i < propertyValueButtons.size(); i++) {
            Button valueButton = propertyValueButtons.get(i);
            Button minusButton = propertyMinusButtons.get(i);
            Button plusButton = propertyPlusButtons.get(i);
            if (billboardSupported && i == 0) {
                valueButton.active = true;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable(
                    "screen.qmodeling.part_billboard",
                    Component.translatable(selected.isBillboard() ? "screen.qmodeling.state.on" : "screen.qmodeling.state.off")));
            } else {
                // For example, with billboard supported, row 3 shows property 2. Rows beyond the
                // property count are disabled and show "-".
                int propertyIndex = billboardSupported ? i - 1 : i;
                if (propertyIndex < 0 || propertyIndex >= properties.size()) {
                    valueButton.active = false;
                    valueButton.setMessage(Component.literal("-"));
                    minusButton.active = false;
                    plusButton.active = false;
                } else {
                    Property<?> property = properties.get(propertyIndex);
                    valueButton.active = true;

                    minusButton.active = true;
                    plusButton.active = true;
                    valueButton.setMessage(Component.literal(property.getName() + ": " + getPropertyValue(selected.getBlockState(), property)));
                }
            }
            syncPropertyRowTooltips(valueButton, minusButton, plusButton);
        }
    }

    /**
     * Refreshes the rows and edit boxes for numeric mode from the workspace entity. The row
     * meanings (0 collision, 1-4 numeric stats, 5-11 redstone, 12-14 collision details) must stay
     * in step with cycleWorkspaceNumericProperty. Any row past 14 is switched off and shows "-".
     */
    private void updateWorkspaceNumericButtons() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        // With no workspace entity, every row is switched off and shows "-". Edit boxes are
        // cleared unless isFocused reports true for them.
        if (workspace == null) {
            for (int i = 0; i < this.propertyValueButtons.size(); i++) {
                Button valueButton = this.propertyValueButtons.get(i);
                valueButton.active = false;
                valueButton.setMessage(Component.literal("-"));
                Button minusButton = this.propertyMinusButtons.get(i);
                Button plusButton = this.propertyPlusButtons.get(i);
                minusButton.active = false;
                plusButton.active = false;
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            for (EditBox input : Arrays.<EditBox>asList(this.workspaceArmorInput, this.workspaceToughnessInput,
                    this.workspaceHardnessInput, this.workspaceBlastResistanceInput)) {
                if (input != null && !input.isFocused()) {
                    input.setValue("");
                }
            }
            return;
        }

        for (int i = 0; i < this.propertyValueButtons.size(); i++) {
            Button valueButton = this.propertyValueButtons.get(i);
            Button minusButton = this.propertyMinusButtons.get(i);
            Button plusButton = this.propertyPlusButtons.get(i);
            if (i == 0) {
                valueButton.active = true;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_collision",
                        Component.translatable(workspace.getCollisionMode().translationKey())));
            } else if (i == 1) {
                // Rows 1-4 only carry a label; their numbers live in the four edit boxes filled at
                // the end of this method.
                valueButton.active = false;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_cbc_armor_row"));
            } else if (i == 2) {
                valueButton.active = false;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_cbc_toughness_row"));
            } else if (i == 3) {
                valueButton.active = false;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_cbc_hardness_row"));
            } else if (i == 4) {
                valueButton.active = false;
                minusButton.active = true;
                plusButton.active = true;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_block_blast_resistance_row"));
            } else if (i == 5) {
                valueButton.active = true;
                minusButton.active = true;
                plusButton.active = true;
                Component powered = Component.translatable(workspace.isRedstonePoweredLive()
                        ? "screen.qmodeling.workspace_redstone_signal.powered"
                        : "screen.qmodeling.workspace_redstone_signal.unpowered");
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_mode_setting",
                        Component.translatable(workspace.getRedstoneModeSetting().translationKey()), powered));
            } else if (i == 6) {
                // active is always true here, so the "-" branch of rows 6 and 7 is never taken.
                boolean active = true;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_side_setting",
                            Component.translatable(workspace.getRedstoneSignalSide().translationKey()),
                            Component.literal(Integer.toString(workspace.getRedstoneSignalLevelLive()))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 7) {
                boolean active = true;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_variant",
                            redstoneModelLabel(workspace.getRedstoneEditingModelIndex())));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 8) {
                // Row 8 is switched off in every mode and only shows a label in BINARY mode.
                // Clicks on it are ignored as well.
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.BINARY;
                valueButton.active = false;
                minusButton.active = false;
                plusButton.active = false;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_binary_by_side"));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 9) {
                // Rows 9 and 10 show the level bounds of the model currently being edited, and
                // only in LEVELS mode.
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_level_min",
                            Component.literal(Integer.toString(workspace.getRedstoneLevelMin(workspace.getRedstoneEditingModelIndex())))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 10) {
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_level_max",
                            Component.literal(Integer.toString(workspace.getRedstoneLevelMax(workspace.getRedstoneEditingModelIndex())))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 11) {
                // Row 11 is read-only and reports the model being rendered, which can differ from
                // the one being edited in row 7.
                valueButton.active = false;
                minusButton.active = false;
                plusButton.active = false;
                valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_redstone_active_model",
                        redstoneModelLabel(workspace.getActiveRenderedModelIndex())));
            } else if (i == 12) {
                WorkspaceCollisionMode workspaceMode = workspace.getCollisionMode();
                // Row 12 is enabled for the five shaped collision modes. SLAB has only this one
                // setting, so row 13 leaves it out.
                boolean active = workspaceMode == WorkspaceCollisionMode.SLAB
                        || workspaceMode == WorkspaceCollisionMode.STAIR
                        || workspaceMode == WorkspaceCollisionMode.LAYER
                        || workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER
                        || workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (workspaceMode == WorkspaceCollisionMode.SLAB) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_slab_half",
                            Component.translatable(halfTranslationKey(workspace.getSlabHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.STAIR) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_stair_facing",
                            Component.translatable(directionTranslationKey(workspace.getStairFacing()))));
                } else if (workspaceMode == WorkspaceCollisionMode.LAYER) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_layer_direction",
                            Component.translatable(directionTranslationKey(workspace.getLayerDirection()))));
                } else if (workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_slope_layer_facing",
                            Component.translatable(directionTranslationKey(workspace.getSlopeLayerFacing()))));
                } else if (workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_copycat_step_facing",
                            Component.translatable(directionTranslationKey(workspace.getCopycatStepFacing()))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 13) {
                WorkspaceCollisionMode workspaceMode = workspace.getCollisionMode();
                boolean active = workspaceMode == WorkspaceCollisionMode.STAIR
                        || workspaceMode == WorkspaceCollisionMode.LAYER
                        || workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER
                        || workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (workspaceMode == WorkspaceCollisionMode.STAIR) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_stair_half",
                            Component.translatable(halfTranslationKey(workspace.getStairHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.LAYER) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_layer_count",
                            Component.literal(Integer.toString(workspace.getLayerCount()))));
                } else if (workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_slope_layer_half",
                            Component.translatable(halfTranslationKey(workspace.getSlopeLayerHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_copycat_step_half",
                            Component.translatable(halfTranslationKey(workspace.getCopycatStepHalf()))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else if (i == 14) {
                // Row 14 exists only for SLOPE_LAYER, which has a third setting (its layer count).
                boolean active = workspace.getCollisionMode() == WorkspaceCollisionMode.SLOPE_LAYER;
                valueButton.active = active;
                minusButton.active = active;
                plusButton.active = active;
                if (active) {
                    valueButton.setMessage(Component.translatable("screen.qmodeling.workspace_slope_layer_count",
                            Component.literal(Integer.toString(workspace.getSlopeLayerCount()))));
                } else {
                    valueButton.setMessage(Component.literal("-"));
                }
            } else {
                valueButton.active = false;
                minusButton.active = false;
                plusButton.active = false;
                valueButton.setMessage(Component.literal("-"));
            }
            syncPropertyRowTooltips(valueButton, minusButton, plusButton);
        }
        // An edit box for which isFocused returns true keeps its current text instead of being
        // overwritten from the entity on every refresh.
        if (this.workspaceArmorInput != null && !this.workspaceArmorInput.isFocused()) {
            this.workspaceArmorInput.setValue(format(workspace.getCbcArmor()));
        }
        if (this.workspaceToughnessInput != null && !this.workspaceToughnessInput.isFocused()) {
            this.workspaceToughnessInput.setValue(format(workspace.getCbcToughness()));
        }
        if (this.workspaceHardnessInput != null && !this.workspaceHardnessInput.isFocused()) {
            this.workspaceHardnessInput.setValue(format(workspace.getCbcHardness()));
        }
        if (this.workspaceBlastResistanceInput != null && !this.workspaceBlastResistanceInput.isFocused()) {
            this.workspaceBlastResistanceInput.setValue(format(workspace.getBlockBlastResistance()));
        }
    }

    /**
     * With nothing selected, the button is switched off, loses its accent and shows the filled
     * glyph. Otherwise the accent and glyph follow the part's visibility.
     */
    private void updateVisibilityButton(WorkspacePartData selected) {
        if (this.visibilityButton == null) {
            return;
        }
        if (selected == null) {
            this.visibilityButton.active = false;
            this.visibilityButton.setAccent(false);
            this.visibilityButton.setMessage(Component.literal("◎"));
            return;
        }
        boolean visible = selected.isVisible();
        this.visibilityButton.active = true;
        this.visibilityButton.setAccent(visible);
        this.visibilityButton.setMessage(Component.literal(visible ? "◎" : "○"));
    }

    /**
     * Raw Property type, so any property of the state can be passed. Returns the property's string
     * form of its current value.
     */
    private static String getPropertyValue(BlockState state, Property property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Billboarding is offered only for block parts: not text, image or item display parts, and not
     * states for which isAir is true. When offered, it takes row 0 of the property list.
     */
    private boolean supportsBillboardProperty(WorkspacePartData selected) {
        return selected != null
                && !selected.isTextDisplayPart()
                && !selected.isImageDisplayPart()
                && !selected.isItemDisplayPart()
                && !selected.getBlockState().isAir();
    }

    /**
     * Does nothing when the flag already matches, so repeated clicks send no payload. The part is
     * updated locally before the payload goes out, and the rows are then rebuilt to show it.
     */
    private void setSelectedPartBillboard(WorkspacePartData selected, boolean enabled) {
        if (selected == null || selected.isBillboard() == enabled) {
            return;
        }
        selected.setBillboard(enabled);
        CompoundTag payload = basePayload("billboard");
        payload.putUUID("PartId", selected.getId());
        payload.putBoolean("Enabled", enabled);
        sendPayload(payload);
        updatePropertyButtons(selected);
    }

    /**
     * In NUMERIC mode the rows belong to the workspace itself. Otherwise they belong to the
     * primary selected part, and text parts have their own row handling.
     */
    private void cycleProperty(int propertyIndex, int direction) {
        if (this.mode == TransformMode.NUMERIC) {
            cycleWorkspaceNumericProperty(propertyIndex, direction);
            return;
        }
        WorkspacePartData selected = getPrimarySelectedPart();
        if (selected == null) {
            return;
        }
        if (selected.isTextDisplayPart()) {
            cycleTextProperty(selected, propertyIndex, direction);
            return;
        }
        if (supportsBillboardProperty(selected) && propertyIndex == 0) {
            setSelectedPartBillboard(selected, !selected.isBillboard());
            return;
        }
        List<Property<?>> properties = new ArrayList<>(selected.getBlockState().getProperties());
        // Row 0 is taken by the billboard toggle when the part supports it.
        int actualPropertyIndex = supportsBillboardProperty(selected) ? propertyIndex - 1 : propertyIndex;
        // Out-of-range rows are ignored. For example, with billboarding offered, row 3 maps to
        // block property 2, and any row at or past size + 1 does nothing.
        if (actualPropertyIndex < 0 || actualPropertyIndex >= properties.size()) {
            return;
        }
        Property property = properties.get(actualPropertyIndex);
        List possibleValues = new ArrayList<>(property.getPossibleValues());
        if (possibleValues.isEmpty()) {
            return;
        }
        Comparable current = selected.getBlockState().getValue(property);
        // If the current value is not among the listed values, the cycle restarts at the first
        // one.
        int index = possibleValues.indexOf(current);
        int nextIndex;
        if (index < 0) {
            nextIndex = 0;
        } else {
            int size = possibleValues.size();
            // Only the sign of direction counts, and 0 counts as forward. Java's % keeps the sign
            // of the dividend, so stepping back is wrapped by hand: index 0, dir -1, size 4 gives
            // -1, then 3.
            int dir = direction >= 0 ? 1 : -1;
            nextIndex = (index + dir) % size;
            if (nextIndex < 0) {
                nextIndex += size;
            }
        }
        Comparable next = (Comparable) possibleValues.get(nextIndex);
        // Unlike billboarding, the part's state is not changed locally here; only the payload
        // carries the new value.
        CompoundTag payload = basePayload("property");
        payload.putUUID("PartId", selected.getId());
        payload.putString("Property", property.getName());
        payload.putString("Value", property.getName(next));
        sendPayload(payload);
    }

    // A direction of 0 comes from clicking the value button itself rather than minus/plus.
    private void cycleWorkspaceNumericProperty(int propertyIndex, int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        if (propertyIndex == 0) {
            int cycleDirection = direction == 0 ? 1 : direction;
            WorkspaceCollisionMode next = workspace.getCollisionMode().cycle(cycleDirection);
            workspace.setCollisionMode(next);
            CompoundTag payload = basePayload("collision_mode");
            payload.putString("Mode", next.serializedName());
            sendPayload(payload);
            return;
        }
        if (propertyIndex == 1) {
            // For rows 1-4, clicking the value button moves input to the matching edit box instead
            // of changing the number. Minus and plus add the direction to the current value, e.g.
            // armor 5 with -1 becomes 4.
            if (direction == 0) {
                if (this.workspaceArmorInput != null) {
                    this.workspaceArmorInput.setFocused(true);
                    setFocused(this.workspaceArmorInput);
                }
                return;
            }
            setWorkspaceArmorAbsolute(workspace.getCbcArmor() + direction);
            return;
        }
        if (propertyIndex == 2) {
            if (direction == 0) {
                if (this.workspaceToughnessInput != null) {
                    this.workspaceToughnessInput.setFocused(true);
                    setFocused(this.workspaceToughnessInput);
                }
                return;
            }
            setWorkspaceToughnessAbsolute(workspace.getCbcToughness() + direction);
            return;
        }
        if (propertyIndex == 3) {
            if (direction == 0) {
                if (this.workspaceHardnessInput != null) {
                    this.workspaceHardnessInput.setFocused(true);
                    setFocused(this.workspaceHardnessInput);
                }
                return;
            }
            setWorkspaceHardnessAbsolute(workspace.getCbcHardness() + direction);
            return;
        }
        if (propertyIndex == 4) {
            if (direction == 0) {
                if (this.workspaceBlastResistanceInput != null) {
                    this.workspaceBlastResistanceInput.setFocused(true);
                    setFocused(this.workspaceBlastResistanceInput);
                }
                return;
            }
            setWorkspaceBlastResistanceAbsolute(workspace.getBlockBlastResistance() + direction);
            return;
        }
        if (propertyIndex == 5) {
            // Redstone mode and signal side cycle through their enums with the same 0-as-forward
            // rule.
            WorkspaceRedstoneMode next = direction == 0 ? workspace.getRedstoneModeSetting().cycle(1)
                    : workspace.getRedstoneModeSetting().cycle(direction);
            setWorkspaceRedstoneMode(next);
            return;
        }
        if (propertyIndex == 6) {
            WorkspaceRedstoneSide next = direction == 0 ? workspace.getRedstoneSignalSide().cycle(1)
                    : workspace.getRedstoneSignalSide().cycle(direction);
            setWorkspaceRedstoneSignalSide(next);
            return;
        }
        if (propertyIndex == 7) {
            // The editing model index is stepped here without bounds. Any range limit is left to
            // setWorkspaceRedstoneEditingModelIndex.
            int next = workspace.getRedstoneEditingModelIndex() + (direction == 0 ? 1 : direction);
            setWorkspaceRedstoneEditingModelIndex(next);
            return;
        }
        // Row 8 is display-only.
        if (propertyIndex == 8) {
            return;
        }
        if (propertyIndex == 9) {
            // The level bounds can only change in LEVELS mode, matching when rows 9 and 10 are
            // shown as enabled. Both read and write the bounds of the model being edited.
            if (workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS) {
                setWorkspaceRedstoneLevelMin(workspace.getRedstoneEditingModelIndex(),
                        workspace.getRedstoneLevelMin(workspace.getRedstoneEditingModelIndex())
                        + (direction == 0 ? 1 : direction));
            }
            return;
        }
        if (propertyIndex == 10) {
            if (workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS) {
                setWorkspaceRedstoneLevelMax(workspace.getRedstoneEditingModelIndex(),
                        workspace.getRedstoneLevelMax(workspace.getRedstoneEditingModelIndex())
                        + (direction == 0 ? 1 : direction));
            }
            return;
        }
        // Row 11 is display-only.
        if (propertyIndex == 11) {
            return;
        }
        // What row 12 changes depends on the collision mode, mirroring its label. In modes without
        // a row 12 setting, clicks do nothing.
        if (propertyIndex == 12) {
            if (workspace.getCollisionMode() == WorkspaceCollisionMode.SLAB) {
                cycleWorkspaceSlabHalf(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.STAIR) {
                cycleWorkspaceStairFacing(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.LAYER) {
                cycleWorkspaceLayerDirection(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.SLOPE_LAYER) {
                cycleWorkspaceSlopeLayerFacing(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.COPYCAT_STEP) {
                cycleWorkspaceCopycatStepFacing(direction == 0 ? 1 : direction);
            }
            return;
        }
        // Row 13 follows the same per-mode split. LAYER adjusts a count rather than cycling a
        // value.
        if (propertyIndex == 13) {
            if (workspace.getCollisionMode() == WorkspaceCollisionMode.STAIR) {
                cycleWorkspaceStairHalf(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.LAYER) {
                setWorkspaceLayerCount(workspace.getLayerCount() + (direction == 0 ? 1 : direction));
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.SLOPE_LAYER) {
                cycleWorkspaceSlopeLayerHalf(direction == 0 ? 1 : direction);
            } else if (workspace.getCollisionMode() == WorkspaceCollisionMode.COPYCAT_STEP) {
                cycleWorkspaceCopycatStepHalf(direction == 0 ? 1 : direction);
            }
            return;
        }
        // Row 14 reacts only in SLOPE_LAYER mode, the only mode that shows it.
        if (propertyIndex == 14 && workspace.getCollisionMode() == WorkspaceCollisionMode.SLOPE_LAYER) {
            setWorkspaceSlopeLayerCount(workspace.getSlopeLayerCount() + (direction == 0 ? 1 : direction));
        }
    }

    /**
     * Text that does not parse sends nothing. With normalizeText it resets the box to the stored
     * value. Parsed text is applied, and the box is then refilled from the entity's getter, so it
     * shows what was stored rather than what was typed. The three methods below follow the same
     * rule.
     */
    private void applyWorkspaceArmorInput(boolean normalizeText) {
        if (workspaceArmorInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceArmorInput.getValue());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceArmorInput.setValue(format(workspace.getCbcArmor()));
            }
            return;
        }
        setWorkspaceArmorAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceArmorInput.setValue(format(workspace.getCbcArmor()));
            }
        }
    }

    private void setWorkspaceArmorAbsolute(double value) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setCbcArmor(value);
        CompoundTag payload = basePayload("cbc_armor");
        // Sends the value read back from the entity, not the raw argument, so any change the
        // setter makes also reaches the server.
        payload.putDouble("Armor", workspace.getCbcArmor());
        sendPayload(payload);
    }

    private void applyWorkspaceToughnessInput(boolean normalizeText) {
        if (workspaceToughnessInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceToughnessInput.getValue());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceToughnessInput.setValue(format(workspace.getCbcToughness()));
            }
            return;
        }
        setWorkspaceToughnessAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceToughnessInput.setValue(format(workspace.getCbcToughness()));
            }
        }
    }

    private void setWorkspaceToughnessAbsolute(double value) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setCbcToughness(value);
        CompoundTag payload = basePayload("cbc_toughness");
        payload.putDouble("Toughness", workspace.getCbcToughness());
        sendPayload(payload);
    }

    private void applyWorkspaceHardnessInput(boolean normalizeText) {
        if (workspaceHardnessInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceHardnessInput.getValue());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceHardnessInput.setValue(format(workspace.getCbcHardness()));
            }
            return;
        }
        setWorkspaceHardnessAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceHardnessInput.setValue(format(workspace.getCbcHardness()));
            }
        }
    }

    private void setWorkspaceHardnessAbsolute(double value) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setCbcHardness(value);
        CompoundTag payload = basePayload("cbc_hardness");
        payload.putDouble("Hardness", workspace.getCbcHardness());
        sendPayload(payload);
    }

    private void applyWorkspaceBlastResistanceInput(boolean normalizeText) {
        if (workspaceBlastResistanceInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceBlastResistanceInput.getValue());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceBlastResistanceInput.setValue(format(workspace.getBlockBlastResistance()));
            }
            return;
        }
        setWorkspaceBlastResistanceAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceBlastResistanceInput.setValue(format(workspace.getBlockBlastResistance()));
            }
        }
    }

    private void setWorkspaceBlastResistanceAbsolute(double value) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setBlockBlastResistance(value);
        CompoundTag payload = basePayload("block_blast_resistance");
        payload.putDouble("BlastResistance", workspace.getBlockBlastResistance());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneMode(WorkspaceRedstoneMode mode) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setRedstoneMode(mode);
        CompoundTag payload = basePayload("redstone_mode");
        payload.putString("Mode", workspace.getRedstoneModeSetting().getSerializedName());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneSignalSide(WorkspaceRedstoneSide side) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setRedstoneSignalSide(side);
        CompoundTag payload = basePayload("redstone_signal_side");
        // The side is sent together with the model index currently being edited.
        payload.putInt("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.putString("Side", workspace.getRedstoneSignalSide().getSerializedName());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneEditingModelIndex(int modelIndex) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setRedstoneEditingModelIndex(modelIndex);
        CompoundTag payload = basePayload("redstone_edit_model");
        payload.putInt("ModelIndex", workspace.getRedstoneEditingModelIndex());
        sendPayload(payload);
        // The part selection is cleared and everything refreshed after the edited model changes,
        // so no selection carries over to the newly edited model.
        clearPartSelection();
        refreshAll();
    }

    private void setWorkspaceRedstonePoweredModelIndex(int modelIndex) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // Outside BINARY mode this changes nothing and sends nothing.
        if (workspace.getRedstoneModeSetting() != WorkspaceRedstoneMode.BINARY) {
            return;
        }
        workspace.setRedstonePoweredModelIndex(modelIndex);
        CompoundTag payload = basePayload("redstone_powered_model");
        payload.putInt("ModelIndex", workspace.getRedstonePoweredModelIndex());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneLevelMin(int modelIndex, int min) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // Only the minimum changes; the current maximum for that model index is passed through
        // unchanged.
        workspace.setRedstoneLevelRange(modelIndex, min, workspace.getRedstoneLevelMax(modelIndex));
        CompoundTag payload = basePayload("redstone_level_range");
        // Min and Max are read back after setRedstoneLevelRange, so they carry whatever the entity
        // stored.
        payload.putInt("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.putInt("Min", workspace.getRedstoneLevelMin(modelIndex));
        payload.putInt("Max", workspace.getRedstoneLevelMax(modelIndex));
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneLevelMax(int modelIndex, int max) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // Only the maximum changes; the current minimum is passed through unchanged.
        workspace.setRedstoneLevelRange(modelIndex, workspace.getRedstoneLevelMin(modelIndex), max);
        CompoundTag payload = basePayload("redstone_level_range");
        payload.putInt("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.putInt("Min", workspace.getRedstoneLevelMin(modelIndex));
        payload.putInt("Max", workspace.getRedstoneLevelMax(modelIndex));
        sendPayload(payload);
    }

    private void cycleWorkspaceSlabHalf(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // Takes max(1, |direction|) toggles, so 0 still flips once and the sign is ignored.
        // Direction -3 gives three toggles, ending on the opposite half. Direction 2 ends where it
        // started.
        int steps = Math.max(1, Math.abs(direction));
        Half next = workspace.getSlabHalf();
        for (int i = 0; i < steps; i++) {
            next = next == Half.TOP ? Half.BOTTOM : Half.TOP;
        }
        setWorkspaceSlabHalf(next);
    }

    private void setWorkspaceSlabHalf(Half half) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setSlabHalf(half);
        CompoundTag payload = basePayload("slab_half");
        payload.putString("Half", workspace.getSlabHalf().getSerializedName());
        sendPayload(payload);
    }

    private void cycleWorkspaceStairFacing(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // The step count is max(1, |direction|), and the sign picks the rotation. Zero counts as
        // forward and takes one step, while -2 takes two getCounterClockWise steps.
        int steps = Math.max(1, Math.abs(direction));
        Direction next = workspace.getStairFacing();
        for (int i = 0; i < steps; i++) {
            next = direction >= 0 ? next.getClockWise() : next.getCounterClockWise();
        }
        setWorkspaceStairFacing(next);
    }

    private void setWorkspaceStairFacing(Direction facing) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setStairFacing(facing);
        CompoundTag payload = basePayload("stair_facing");
        payload.putString("Facing", workspace.getStairFacing().getSerializedName());
        sendPayload(payload);
    }

    private void cycleWorkspaceStairHalf(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        int steps = Math.max(1, Math.abs(direction));
        Half next = workspace.getStairHalf();
        for (int i = 0; i < steps; i++) {
            next = next == Half.TOP ? Half.BOTTOM : Half.TOP;
        }
        setWorkspaceStairHalf(next);
    }

    private void setWorkspaceStairHalf(Half half) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setStairHalf(half);
        CompoundTag payload = basePayload("stair_half");
        payload.putString("Half", workspace.getStairHalf().getSerializedName());
        sendPayload(payload);
    }

    private void cycleWorkspaceLayerDirection(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // Same step rule as the other cycles, but it walks the six-direction layer order rather
        // than rotating.
        int steps = Math.max(1, Math.abs(direction));
        Direction next = workspace.getLayerDirection();
        for (int i = 0; i < steps; i++) {
            next = direction >= 0 ? nextLayerDirection(next) : previousLayerDirection(next);
        }
        setWorkspaceLayerDirection(next);
    }

    private void setWorkspaceLayerDirection(Direction direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setLayerDirection(direction);
        CompoundTag payload = basePayload("layer_direction");
        payload.putString("Direction", workspace.getLayerDirection().getSerializedName());
        sendPayload(payload);
    }

    private void setWorkspaceLayerCount(int layerCount) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setLayerCount(layerCount);
        CompoundTag payload = basePayload("layer_count");
        payload.putInt("Count", workspace.getLayerCount());
        sendPayload(payload);
    }

    private void cycleWorkspaceSlopeLayerFacing(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        int steps = Math.max(1, Math.abs(direction));
        Direction next = workspace.getSlopeLayerFacing();
        for (int i = 0; i < steps; i++) {
            next = direction >= 0 ? next.getClockWise() : next.getCounterClockWise();
        }
        setWorkspaceSlopeLayerFacing(next);
    }

    private void setWorkspaceSlopeLayerFacing(Direction facing) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setSlopeLayerFacing(facing);
        CompoundTag payload = basePayload("slope_layer_facing");
        payload.putString("Facing", workspace.getSlopeLayerFacing().getSerializedName());
        sendPayload(payload);
    }

    private void cycleWorkspaceSlopeLayerHalf(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        int steps = Math.max(1, Math.abs(direction));
        Half next = workspace.getSlopeLayerHalf();
        for (int i = 0; i < steps; i++) {
            next = next == Half.TOP ? Half.BOTTOM : Half.TOP;
        }
        setWorkspaceSlopeLayerHalf(next);
    }

    private void setWorkspaceSlopeLayerHalf(Half half) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setSlopeLayerHalf(half);
        CompoundTag payload = basePayload("slope_layer_half");
        payload.putString("Half", workspace.getSlopeLayerHalf().getSerializedName());
        sendPayload(payload);
    }

    private void setWorkspaceSlopeLayerCount(int layerCount) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setSlopeLayerCount(layerCount);
        CompoundTag payload = basePayload("slope_layer_count");
        payload.putInt("Count", workspace.getSlopeLayerCount());
        sendPayload(payload);
    }

    private void cycleWorkspaceCopycatStepFacing(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        int steps = Math.max(1, Math.abs(direction));
        Direction next = workspace.getCopycatStepFacing();
        for (int i = 0; i < steps; i++) {
            next = direction >= 0 ? next.getClockWise() : next.getCounterClockWise();
        }
        setWorkspaceCopycatStepFacing(next);
    }

    private void setWorkspaceCopycatStepFacing(Direction facing) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setCopycatStepFacing(facing);
        CompoundTag payload = basePayload("copycat_step_facing");
        payload.putString("Facing", workspace.getCopycatStepFacing().getSerializedName());
        sendPayload(payload);
    }

    private void cycleWorkspaceCopycatStepHalf(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        int steps = Math.max(1, Math.abs(direction));
        Half next = workspace.getCopycatStepHalf();
        for (int i = 0; i < steps; i++) {
            next = next == Half.TOP ? Half.BOTTOM : Half.TOP;
        }
        setWorkspaceCopycatStepHalf(next);
    }

    private void setWorkspaceCopycatStepHalf(Half half) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setCopycatStepHalf(half);
        CompoundTag payload = basePayload("copycat_step_half");
        payload.putString("Half", workspace.getCopycatStepHalf().getSerializedName());
        sendPayload(payload);
    }

    /**
     * A null direction falls back to NORTH, so a key string is always built.
     */
    private static String directionTranslationKey(Direction direction) {
        Direction safe = direction == null ? Direction.NORTH : direction;
        return "screen.qmodeling.direction." + safe.getSerializedName();
    }

    /**
     * Fixed six-step cycle: DOWN, UP, NORTH, SOUTH, WEST, EAST, then back to DOWN.
     * previousLayerDirection must stay its exact inverse. Every value is covered, so no default is
     * needed. A null direction throws, as any enum switch does.
     */
    private static Direction nextLayerDirection(Direction direction) {
        return switch (direction) {
            case DOWN -> Direction.UP;
            case UP -> Direction.NORTH;
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.EAST;
            case EAST -> Direction.DOWN;
        };
    }

    /**
     * Inverse of nextLayerDirection; change both together.
     */
    private static Direction previousLayerDirection(Direction direction) {
        return switch (direction) {
            case DOWN -> Direction.EAST;
            case UP -> Direction.DOWN;
            case NORTH -> Direction.UP;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.WEST;
        };
    }

    /**
     * The displayed number is one more than the computed index.
     */
    private static Component redstoneModelLabel(int modelIndex) {
        return Component.translatable("screen.qmodeling.workspace_redstone_model_index",
                Component.literal(Integer.toString(Mth.clamp(modelIndex, 0, 14) + 1)));
    }

    /**
     * A null half falls back to BOTTOM.
     */
    private static String halfTranslationKey(Half half) {
        Half safe = half == null ? Half.BOTTOM : half;
        return "screen.qmodeling.half." + safe.getSerializedName();
    }

    /**
     * Indexes outside TEXT_STYLE_KEYS are ignored. A negative direction sets the style to false, a
     * positive one sets it to true, and 0 toggles it. Nothing happens when the part's data has no
     * QModelingTextDisplay compound.
     */
    private void cycleTextProperty(WorkspacePartData selected, int propertyIndex, int direction) {
        if (propertyIndex < 0 || propertyIndex >= TEXT_STYLE_KEYS.length) {
            return;
        }
        CompoundTag data = selected.getBlockEntityData().copy();
        // 10 is the NBT compound tag type
        if (!data.contains("QModelingTextDisplay", 10)) {
            return;
        }
        CompoundTag textTag = data.getCompound("QModelingTextDisplay");
        String styleKey = TEXT_STYLE_KEYS[propertyIndex];
        String rawJson = textTag.getString("Text");
        boolean current = readTextStyle(rawJson, styleKey);
        boolean next = direction < 0 ? false : direction > 0 ? true : !current;
        String updated = updateTextJson(rawJson, object -> object.addProperty(styleKey, next));
        textTag.putString("Text", updated);
        // The edited text tag is put back into data before the whole compound is sent for the
        // part's id.
        data.put("QModelingTextDisplay", textTag);
        sendTextDataUpdate(selected.getId(), data);
    }

    /**
     * Returns null when nothing is selected or when the selected id no longer matches any part,
     * for example after the part was removed. This is a linear search over the current parts.
     */
    private WorkspacePartData getPrimarySelectedPart() {
        UUID id = primarySelectedId;
        if (id == null) {
            return null;
        }
        for (WorkspacePartData part : getParts()) {
            if (part.getId().equals(id)) {
                return part;
            }
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when the workspace block entity is absent.
     */
    private List<WorkspacePartData> getParts() {
        WorkspaceBlockEntity blockEntity = getWorkspaceEntity();
        return blockEntity != null ? blockEntity.getPartsView() : List.of();
    }

    /**
     * Returns an empty list, never null, when the workspace block entity is absent.
     */
    private List<String> getFolders() {
        WorkspaceBlockEntity blockEntity = getWorkspaceEntity();
        return blockEntity != null ? blockEntity.getFoldersView() : List.of();
    }

    /**
     * Returns null when either field is null, or when the block entity at getWorkspacePos() is
     * missing or is not a WorkspaceBlockEntity. Every caller must handle null.
     */
    private WorkspaceBlockEntity getWorkspaceEntity() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getWorkspacePos());
        return blockEntity instanceof WorkspaceBlockEntity workspace ? workspace : null;
    }

    /**
     * True while any slider handle is being dragged.
     */
    private boolean isAnySliderDragging() {
        for (SteppedSlider slider : sliders) {
            if (slider.isDraggingHandle()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTypingInEditBox() {
        return getFocused() instanceof EditBox;
    }

    /**
     * The find and replace boxes count only when both checked flags hold. The code editor counts
     * only while it is open and focused.
     */
    private boolean isTypingInAnyTextInput() {
        if (getFocused() instanceof EditBox) {
            return true;
        }
        if (codeFindInput != null && codeFindInput.visible && codeFindInput.isFocused()) {
            return true;
        }
        if (codeReplaceInput != null && codeReplaceInput.visible && codeReplaceInput.isFocused()) {
            return true;
        }
        return codeEditorOpen && codeEditorFocused;
    }

    private boolean isPointerInWorldArea(double mouseX, double mouseY) {
        // Falls back to computeLayout() when no layout is cached yet, so this can be called before
        // one is stored.
        Layout l = layout == null ? computeLayout() : layout;
        // While the code editor is open, the left hit area takes the wider of the panel and the
        // editor, so clicks on the editor never reach the world.
        int leftW = codeEditorOpen ? Math.max(l.leftPanelW, codeEditorPanelW) : l.leftPanelW;
        // Both panels are widened by a 2-pixel margin on every side, with inclusive bounds. With
        // leftPanelX 10 and width 100, x from 8 to 112 counts as the left panel. Only points
        // outside both padded rectangles count as world area.
        boolean onLeft = mouseX >= l.leftPanelX - 2 && mouseX <= l.leftPanelX + leftW + 2
                && mouseY >= l.leftPanelY - 2 && mouseY <= l.leftPanelY + l.leftPanelH + 2;
        boolean onRight = mouseX >= l.rightPanelX - 2 && mouseX <= l.rightPanelX + l.rightPanelW + 2
                && mouseY >= l.rightPanelY - 2 && mouseY <= l.rightPanelY + l.rightPanelH + 2;
        return !onLeft && !onRight;
    }

    /**
     * The hover axis is left alone, so the highlight stays until the next hover update.
     */
    private void clearGizmoDragState() {
        gizmoDragContext = null;
        activeGizmoAxis = null;
    }

    private void renderGizmoHitboxDebug(GuiGraphics guiGraphics) {
    }

    private void renderLinearHitboxDebug(GuiGraphics guiGraphics, WorkspacePartData primary, Vec3 originLocal,
            WorkspaceClientSelection.GizmoAxis highlightedAxis) {
        double axisLength = gizmoAxisLengthForTool(gizmoTool);
        // Scale handles get a 26-pixel hit circle and other tools get 24.
        int radius = (int) Math.round(gizmoTool == WorkspaceClientSelection.GizmoTool.SCALE ? 26.0D : 24.0D);
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            Vec3 axisDir = gizmoAxisDirection(primary, axis);
            Vec3 handleWorld = workspaceLocalToWorld(originLocal.add(axisDir.scale(axisLength)));
            ScreenPoint end = projectWorldToScreen(handleWorld);
            if (end == null) {
                continue;
            }
            boolean highlighted = axis == highlightedAxis;
            int fillColor = axisDebugFillColor(axis, highlighted);
            int strokeColor = highlighted ? -419438490 : axisDebugStrokeColor(axis);
            drawCircleFilled(guiGraphics, (int) Math.round(end.x), (int) Math.round(end.y), radius, fillColor);
            drawCircleOutline(guiGraphics, (int) Math.round(end.x), (int) Math.round(end.y), radius, strokeColor);
        }
    }

    private void renderRotateHitboxDebug(GuiGraphics guiGraphics, WorkspacePartData primary, Vec3 originLocal,
            WorkspaceClientSelection.GizmoAxis highlightedAxis) {
        // Each ring is sampled at 56 points at 0.95 of its radius. Points that fail to project are
        // skipped.
        int segments = 56;
        int radius = 24;
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            boolean highlighted = axis == highlightedAxis;
            int fillColor = axisDebugFillColor(axis, highlighted);
            int strokeColor = highlighted ? -419438490 : axisDebugStrokeColor(axis);
            Vec3 axisNormal = gizmoAxisDirection(primary, axis);
            for (int i = 0; i < segments; i++) {
                double angle = 6.283185307179586D * i / segments;
                Vec3 ringWorldPoint = workspaceLocalToWorld(originLocal.add(ringPoint(axisNormal, 0.95D, angle)));
                ScreenPoint point = projectWorldToScreen(ringWorldPoint);
                if (point == null) {
                    continue;
                }
                int cx = (int) Math.round(point.x);
                int cy = (int) Math.round(point.y);
                drawCircleFilled(guiGraphics, cx, cy, 4, fillColor);
                drawCircleOutline(guiGraphics, cx, cy, 4, strokeColor);
            }
        }
        // The highlighted ring is drawn again with radius-24 outlines on top of the small markers.
        if (highlightedAxis != null) {
            Vec3 highlightedNormal = gizmoAxisDirection(primary, highlightedAxis);
            for (int i = 0; i < segments; i++) {
                double angle = 6.283185307179586D * i / segments;
                Vec3 ringWorldPoint = workspaceLocalToWorld(originLocal.add(ringPoint(highlightedNormal, 0.95D, angle)));
                ScreenPoint point = projectWorldToScreen(ringWorldPoint);
                if (point == null) {
                    continue;
                }
                drawCircleOutline(guiGraphics, (int) Math.round(point.x), (int) Math.round(point.y), radius, 872407142);
            }
        }
    }

    private static int axisDebugFillColor(WorkspaceClientSelection.GizmoAxis axis, boolean highlighted) {
        if (highlighted) {
            return 1392500838;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return 1090469952;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return 1077739324;
        }
        return 1077960959;
    }

    private static int axisDebugStrokeColor(WorkspaceClientSelection.GizmoAxis axis) {
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return -1593868160;
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return -1602158720;
        }
        return -1602182913;
    }

    private void updateHoveredGizmoAxis(double mouseX, double mouseY) {
        WorkspaceClientSelection.GizmoAxis newHover = null;
        if (gizmoDragContext != null) {
            newHover = gizmoDragContext.axis;
        } else if (!isTypingInEditBox() && isPointerInWorldArea(mouseX, mouseY)) {
            WorkspacePartData primary = getPrimarySelectedPart();
            if (primary != null) {
                // Hover uses the same tool choice as starting a drag, so the highlighted handle is
                // the one that would be grabbed.
                WorkspaceClientSelection.GizmoTool hoverTool = pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : gizmoTool;
                newHover = pickGizmoAxis(mouseX, mouseY, primary, hoverTool);
            }
        }
        // The selection is refreshed only when the hovered axis actually changes.
        if (newHover != hoverGizmoAxis) {
            hoverGizmoAxis = newHover;
            updateClientSelection();
        }
    }

    private void panCameraByMouse(double dragX, double dragY) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        Vec3 forward = minecraft.player.getLookAngle();
        if (forward.lengthSqr() < 1.0E-6D) {
            return;
        }
        forward = forward.normalize();
        // Right comes from world up and the look direction. Looking straight up or down makes it
        // zero, so X is used instead.
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward);
        if (right.lengthSqr() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = forward.cross(right).normalize();
        double factor = hasShiftDown() ? 0.0045D : 0.0105D;
        // The camera moves opposite to a horizontal drag and with a vertical one, and it keeps its
        // yaw and pitch.
        Vec3 offset = right.scale(-dragX * factor).add(up.scale(dragY * factor));
        minecraft.player.moveTo(
            minecraft.player.getX() + offset.x,
            minecraft.player.getY() + offset.y,
            minecraft.player.getZ() + offset.z,
            minecraft.player.getYRot(),
            minecraft.player.getXRot()
        );
    }

    private boolean tryStartGizmoDrag(double mouseX, double mouseY) {
        WorkspacePartData primary = getPrimarySelectedPart();
        if (primary == null) {
            return false;
        }
        // Pivot editing always picks and drags with the move handles, whatever tool is chosen.
        WorkspaceClientSelection.GizmoTool dragTool = pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : gizmoTool;
        WorkspaceClientSelection.GizmoAxis axis = pickGizmoAxis(mouseX, mouseY, primary, dragTool);
        if (axis == null) {
            return false;
        }
        Vec3 pivotLocal = resolvePivotLocal(primary);
        Vec3 originLocal = workspaceBaseLocalCenter().add(pivotLocal);
        ScreenPoint center = projectWorldToScreen(workspaceLocalToWorld(originLocal));
        double axisHandleLength = gizmoAxisLengthForTool(dragTool);
        Vec3 axisDirection = gizmoAxisDirection(primary, axis);
        ScreenPoint axisPoint = projectWorldToScreen(workspaceLocalToWorld(originLocal.add(axisDirection.scale(axisHandleLength))));
        if (center == null || axisPoint == null) {
            return false;
        }
        double axisDx = axisPoint.x - center.x;
        double axisDy = axisPoint.y - center.y;
        double axisLength = Math.sqrt((axisDx * axisDx) + (axisDy * axisDy));
        // An axis that projects to almost a point cannot be dragged along, so no drag starts.
        if (axisLength < 1.0E-4D) {
            return false;
        }
        Vec2 axisDir = new Vec2(axisDx / axisLength, axisDy / axisLength);
        double radialX = mouseX - center.x;
        double radialY = mouseY - center.y;
        double radialLength = Math.sqrt((radialX * radialX) + (radialY * radialY));
        Vec2 tangent;
        if (radialLength > 1.0E-4D) {
            // The tangent is perpendicular to the line from the gizmo centre to the click. A click
            // exactly on the centre uses the projected axis instead.
            tangent = new Vec2(-radialY / radialLength, radialX / radialLength);
        } else {
            tangent = new Vec2(-axisDir.y, axisDir.x);
        }
        // The rotate tangent is flipped to point right, or down when vertical. This keeps the sign
        // of the drag-to-rotation mapping consistent wherever the ring was grabbed.
        if (dragTool == WorkspaceClientSelection.GizmoTool.ROTATE
            && (tangent.x < 0.0D || (Math.abs(tangent.x) < 1.0E-6D && tangent.y < 0.0D))) {
            tangent = new Vec2(-tangent.x, -tangent.y);
        }

        // With no selection only the primary part moves. Snapshots follow the order of getParts(),
        // not the selection order.
        Set<UUID> transformIds = selectedIds.isEmpty() ? Set.of(primary.getId()) : Set.copyOf(selectedIds);
        List<PartSnapshot> snapshots = new ArrayList<>();
        for (WorkspacePartData part : getParts()) {
            if (transformIds.contains(part.getId())) {
                snapshots.add(new PartSnapshot(part.getId(), part.getPosition(), part.getRotation(), part.getScale()));
            }
        }
        // If no selected id matches a current part, the primary part is still snapshotted so a
        // drag always has a target.
        if (snapshots.isEmpty()) {
            snapshots.add(new PartSnapshot(primary.getId(), primary.getPosition(), primary.getRotation(), primary.getScale()));
        }

        // Before and after start out equal, so a drag that never applies anything records no
        // change.
        gizmoHistoryBefore = snapshotsToStates(snapshots);
        gizmoHistoryAfter = gizmoHistoryBefore;

        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        Vec3 openOffsetStart = workspace != null ? workspace.getOpenModelOffset() : Vec3.ZERO;
        // Pixels per unit is the projected handle length divided by the handle length, never below
        // 4. Example: a 1.2-unit handle drawn 60 px long gives 50 px per unit. An axis seen almost
        // end-on, at 3 px, would give 2.5, which the floor lifts to 4.
        gizmoDragContext = new GizmoDragContext(
            dragTool,
            axis,
            mouseX,
            mouseY,
            Math.max(axisLength / Math.max(axisHandleLength, 0.1D), 4.0D),
            axisDir,
            tangent,
            axisDirection,
            pivotLocal,
            pivotEditMode,
            primary.getId(),
            primary.getPosition(),
            primary.getRotation(),
            primary.getScale(),
            List.copyOf(snapshots),
            openOffsetStart,
            shouldDeferLargeModelGizmoApply()
        );
        activeGizmoAxis = axis;
        controlsBoundPartId = primary.getId();
        updateClientSelection();
        return true;
    }

    private void updateGizmoDrag(double mouseX, double mouseY) {
        updateGizmoDrag(mouseX, mouseY, false);
    }

    /**
     * commitDeferred forces a deferred drag to apply its final delta.
     */
    private void updateGizmoDrag(double mouseX, double mouseY, boolean commitDeferred) {
        GizmoDragContext context = gizmoDragContext;
        if (context == null) {
            return;
        }
        double dx = mouseX - context.startMouseX;
        double dy = mouseY - context.startMouseY;
        Vec3 deltaPosition = Vec3.ZERO;
        Vec3 deltaRotation = Vec3.ZERO;
        Vec3 deltaScale = Vec3.ZERO;
        Vec3 axis = context.axisDirection;
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE) {
            double alongPixels = (dx * context.axisScreenDirection.x) + (dy * context.axisScreenDirection.y);
            double deltaBlocksRaw = alongPixels / context.axisPixelsPerUnit;
            // Move snapping works in sixteenths of a block. Example: 0.30 blocks raw is 4.8
            // sixteenths. NORMAL (step 1) rounds this to 5, giving 0.3125 blocks. FINE (step 0.02)
            // keeps 4.8, giving 0.30 blocks.
            double deltaPixelsSnapped = Math.round((deltaBlocksRaw * 16.0D) / mode.step) * mode.step;
            double deltaBlocks = deltaPixelsSnapped / 16.0D;
            deltaPosition = axis.scale(deltaBlocks);
        } else if (context.tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            double aroundPixels = (dx * context.rotateTangent.x) + (dy * context.rotateTangent.y);
            double deltaDegreesRaw = aroundPixels * 1.5D;
            // NORMAL snaps rotation to 15 degrees instead of its step of 1. Example: 25 px along
            // the tangent is 37.5 degrees, which rounds to 2.5 steps, then 3 steps, so 45 degrees.
            double rotationSnapStep = mode == TransformMode.NORMAL ? 15.0D : mode.step;
            double deltaDegrees = Math.round(deltaDegreesRaw / rotationSnapStep) * rotationSnapStep;
            deltaRotation = axis.scale(deltaDegrees);
        } else if (context.tool == WorkspaceClientSelection.GizmoTool.SCALE) {
            double alongPixels = (dx * context.axisScreenDirection.x) + (dy * context.axisScreenDirection.y);
            double deltaScaleRaw = alongPixels / context.axisPixelsPerUnit;
            // Scale snaps to 0.02 in FINE mode and 0.1 in every other mode.
            double scaleStep = mode == TransformMode.FINE ? 0.02D : 0.1D;
            double deltaScaleValue = Math.round(deltaScaleRaw / scaleStep) * scaleStep;
            deltaScale = hasShiftDown()
                ? new Vec3(deltaScaleValue, deltaScaleValue, deltaScaleValue)
                : axis.scale(deltaScaleValue);
        }

        // Large models only apply the transform when the drag is committed
        if (context.deferredApply && !commitDeferred) {
            return;
        }

        // Vertex snapping applies only when moving parts, never during pivot editing or with the
        // root open. It may also replace the pivot.
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE && !context.pivotEditing && !isWorkspaceRootOpen()) {
            VertexSnapResult snapResult = applyVertexSnapDelta(context, deltaPosition);
            deltaPosition = snapResult.deltaPosition();
            if (snapResult.pivotLocal() != null) {
                customPivot = snapResult.pivotLocal();
                hasCustomPivot = true;
                syncPivotInputsFromCurrent();
                updateClientSelection();
            }
        }

        // Pivot editing moves only the pivot, measured from its drag-start position. No part is
        // transformed and no packet is sent.
        if (context.pivotEditing) {
            customPivot = context.pivotLocal.add(deltaPosition);
            hasCustomPivot = true;
            syncPivotInputsFromCurrent();
            updateClientSelection();
            return;
        }

        // Uniform scaling applies only to the scale tool while hasShiftDown() is true.
        applyDeltaToSelectionFromSnapshot(context, deltaPosition, deltaRotation, deltaScale, hasShiftDown() && context.tool == WorkspaceClientSelection.GizmoTool.SCALE);
        WorkspacePartData primaryNow = getPrimarySelectedPart();
        if (primaryNow != null) {
            syncControlsFromValues(primaryNow.getPosition(), primaryNow.getRotation(), primaryNow.getScale());
        }
    }

    /**
     * Models with more than 100 parts apply the transform only when the drag is committed.
     */
    private boolean shouldDeferLargeModelGizmoApply() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return false;
        }
        return workspace.getPartsView().size() > 100;
    }

    private void applyDeltaToSelectionFromSnapshot(GizmoDragContext context, Vec3 deltaPosition, Vec3 deltaRotation, Vec3 deltaScale, boolean uniformScale) {
        // With the root open, a move shifts the open offset from its drag-start value, and no part
        // history is recorded.
        if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE && isWorkspaceRootOpen()) {
            setOpenOffsetAbsolute(context.openOffsetStart.add(deltaPosition));
            gizmoHistoryAfter = gizmoHistoryBefore;
            return;
        }

        List<TransformState> after = new ArrayList<>();
        // A near-zero axis falls back to the named unit axis so the later projections stay
        // defined.
        Vec3 axis = context.axisDirection.lengthSqr() < 1.0E-8D ? unitAxisVector(context.axis) : context.axisDirection.normalize();
        double rotationDegrees = deltaRotation.dot(axis);
        double scaleAmount = uniformScale ? deltaScale.x : deltaScale.dot(axis);
        for (PartSnapshot snapshot : context.snapshots) {
            Vec3 position = snapshot.position;
            Vec3 rotation = snapshot.rotation;
            Vec3 scale = snapshot.scale;

            if (context.tool == WorkspaceClientSelection.GizmoTool.MOVE) {
                position = snapshot.position.add(deltaPosition);
            } else if (context.tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
                Vec3 relative = snapshot.position.subtract(context.pivotLocal);
                Vec3 rotatedRelative = rotateAroundAxis(relative, axis, rotationDegrees);
                position = context.pivotLocal.add(rotatedRelative);
                rotation = composeEulerRotation(
                    snapshot.rotation,
                    context.axis,
                    rotationDegrees,
                    transformSpace == WorkspaceClientSelection.TransformSpace.LOCAL
                );
            } else if (context.tool == WorkspaceClientSelection.GizmoTool.SCALE) {
                // The factor is floored at 0.05, so parts never collapse onto the pivot or pass
                // through it. Example: a scale amount of -1.2 gives -0.2, which becomes 0.05.
                double factor = Math.max(0.05D, 1.0D + scaleAmount);
                Vec3 relative = snapshot.position.subtract(context.pivotLocal);
                if (uniformScale) {
                    position = context.pivotLocal.add(relative.scale(factor));
                } else {
                    // For non-uniform scaling only the offset along the axis is stretched. The
                    // perpendicular part of the offset is kept.
                    double parallel = relative.dot(axis);
                    Vec3 orthogonal = relative.subtract(axis.scale(parallel));
                    Vec3 scaledRelative = orthogonal.add(axis.scale(parallel * factor));
                    position = context.pivotLocal.add(scaledRelative);
                }
                // The part's own scale is offset additively by the delta, while its position uses
                // the multiplicative factor above.
                scale = clampScale(snapshot.scale.add(deltaScale));
            }
            // Every update recomputes each part from its drag-start snapshot and sends it again.
            // Repeated mouse moves replace earlier results instead of adding to them.
            sendTransformPacket(snapshot.id, position, rotation, scale);
            after.add(new TransformState(snapshot.id, position, rotation, scale));
        }
        gizmoHistoryAfter = after;
    }

    /**
     * Draws one 1-pixel row per y, and a radius of zero or less draws nothing. Example: radius 4
     * gives a 9-pixel row at y = 0 and a single pixel at y = ±4.
     */
    private static void drawCircleFilled(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        int r2 = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            int x = (int) Math.floor(Math.sqrt(Math.max(0, r2 - y * y)));
            guiGraphics.fill(cx - x, cy + y, cx + x + 1, cy + y + 1, color);
        }
    }

    /**
     * Draws the band between radius and radius - 1 as a left and a right segment per row. Rows
     * where both widths match are skipped. Example: radius 4 at y = 0 fills only columns cx - 4
     * and cx + 4.
     */
    private static void drawCircleOutline(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        int inner = Math.max(0, radius - 1);
        int r2 = radius * radius;
        int in2 = inner * inner;
        for (int y = -radius; y <= radius; y++) {
            int outX = (int) Math.floor(Math.sqrt(Math.max(0, r2 - y * y)));
            int inX = (int) Math.floor(Math.sqrt(Math.max(0, in2 - y * y)));
            if (outX > inX) {
                guiGraphics.fill(cx - outX, cy + y, cx - inX, cy + y + 1, color);
                guiGraphics.fill(cx + inX + 1, cy + y, cx + outX + 1, cy + y + 1, color);
            }
        }
    }

    /**
     * Snaps a MOVE drag so a corner of the primary part lines up with a corner of another part.
     * The extra adjustment lies only along the drag axis, so the part never leaves that axis. When
     * snap mode is off, the tool is not MOVE, or nothing qualifies, it returns the delta unchanged
     * with a null pivot.
     */
    private VertexSnapResult applyVertexSnapDelta(GizmoDragContext context, Vec3 baseDeltaPosition) {
        if (!vertexSnapMode || context == null || context.tool != WorkspaceClientSelection.GizmoTool.MOVE) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        PartSnapshot primarySnapshot = findSnapshot(context.snapshots, context.primaryId);
        if (primarySnapshot == null) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        // Parts being dragged are excluded as targets, so the primary cannot snap onto itself or
        // onto anything moving with it.
        Set<UUID> movingIds = new HashSet<>();
        for (PartSnapshot snapshot : context.snapshots) {
            movingIds.add(snapshot.id);
        }

        // A near-zero drag direction falls back to the fixed unit axis, because it cannot be
        // normalised.
        Vec3 axis = context.axisDirection.lengthSqr() < 1.0E-8
                ? unitAxisVector(context.axis)
                : context.axisDirection.normalize();

        // Only the primary part's corners are tested. Other selected parts follow the same
        // adjusted delta.
        List<Vec3> movingVertices = transformedPartVertices(
                primarySnapshot.position.add(baseDeltaPosition),
                primarySnapshot.rotation,
                primarySnapshot.scale
        );

        // This starts at 0.002025, which is 0.045 squared. A pair is accepted only if the corner
        // lands within about 0.045 of the target after moving along the axis.
        double bestErrorSq = 0.002025;
        double bestAlongAbs = Double.POSITIVE_INFINITY;
        Vec3 bestAdjustment = Vec3.ZERO;
        double bestAlong = 0.0;
        Vec3 bestSnappedVertex = null;
        boolean found = false;

        for (WorkspacePartData candidate : getParts()) {
            if (candidate == null || movingIds.contains(candidate.getId())) {
                continue;
            }
            // Hidden parts and text, image and item display parts are never snap targets.
            if (!candidate.isVisible() || candidate.isTextDisplayPart() || candidate.isImageDisplayPart() || candidate.isItemDisplayPart()) {
                continue;
            }

            List<Vec3> targetVertices = transformedPartVertices(
                    candidate.getPosition(),
                    candidate.getRotation(),
                    candidate.getScale()
            );

            for (Vec3 movingVertex : movingVertices) {
                for (Vec3 targetVertex : targetVertices) {
                    Vec3 rawDelta = targetVertex.subtract(movingVertex);
                    double along = rawDelta.dot(axis);
                    if (Math.abs(along) > VERTEX_SNAP_MAX_ALONG_MOVE) {
                        continue;
                    }

                    // The corner moves only by the axis component of the gap. errorSq is the
                    // remaining off-axis distance that the snap cannot close.
                    Vec3 projectedDelta = axis.scale(along);
                    double errorSq = movingVertex.add(projectedDelta).distanceToSqr(targetVertex);
                    // The 1e-9 slack lets pairs with equal error reach the tie-break below.
                    if (errorSq > bestErrorSq + 1.0E-9) {
                        continue;
                    }

                    double alongAbs = Math.abs(along);
                    // The first hit always wins. After that, a clearly smaller error wins, and
                    // among equal errors the smaller shift along the axis wins.
                    if (!found || errorSq < bestErrorSq - 1.0E-9 || alongAbs < bestAlongAbs) {
                        bestErrorSq = errorSq;
                        bestAlongAbs = alongAbs;
                        bestAdjustment = projectedDelta;
                        bestAlong = along;
                        bestSnappedVertex = targetVertex;
                        found = true;
                    }
                }
            }
        }

        if (!found) {
            return new VertexSnapResult(baseDeltaPosition, null);
        }

        Vec3 snappedDelta = baseDeltaPosition.add(bestAdjustment);
        // The pivot is recomputed from the snapped position, so it sits on the leading face after
        // the adjustment.
        Vec3 snappedPivot = resolveSnappedFacePivot(primarySnapshot, snappedDelta, axis, bestAlong, null);
        return new VertexSnapResult(snappedDelta, snappedPivot);
    }

    /**
     * Returns the first snapshot with a matching id, or null if the list or id is null or nothing
     * matches.
     */
    private PartSnapshot findSnapshot(List<PartSnapshot> snapshots, UUID id) {
        if (snapshots == null || id == null) {
            return null;
        }
        for (PartSnapshot snapshot : snapshots) {
            if (snapshot.id.equals(id)) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Returns one transformed point per UNIT_CUBE_VERTICES entry, in that order, using the current
     * scale mode.
     */
    private List<Vec3> transformedPartVertices(Vec3 position, Vec3 rotation, Vec3 scale) {
        PoseStack poseStack = new PoseStack();
        applyRawPartTransform(poseStack, position, rotation, scale, resolveYuushyaScaleMode());
        Matrix4f pose = poseStack.last().pose();
        List<Vec3> vertices = new ArrayList<>(UNIT_CUBE_VERTICES.length);
        for (Vec3 vertex : UNIT_CUBE_VERTICES) {
            Vector4f transformed = new Vector4f((float) vertex.x, (float) vertex.y, (float) vertex.z, 1.0f);
            pose.transform(transformed);
            vertices.add(new Vec3(transformed.x(), transformed.y(), transformed.z()));
        }
        return vertices;
    }

    /**
     * Picks the face of the moved part that leads in the direction of travel along the axis. It
     * returns the midpoint of that face's lowest edge. For example, an unrotated cube with corners
     * at 0 and 1 moving +X gives the face x=1, whose lowest corners (1,0,0) and (1,0,1) yield the
     * pivot (1,0,0.5).
     */
    private Vec3 resolveSnappedFacePivot(PartSnapshot primarySnapshot, Vec3 snappedDelta, Vec3 axis, double snappedAlong, Vec3 snappedVertex) {
        if (primarySnapshot == null) {
            return null;
        }

        if (axis.lengthSqr() < 1.0E-8) {
            return primarySnapshot.position.add(snappedDelta);
        }

        Vec3 normalizedAxis = axis.normalize();
        List<Vec3> vertices = transformedPartVertices(
                primarySnapshot.position.add(snappedDelta),
                primarySnapshot.rotation,
                primarySnapshot.scale
        );
        if (vertices.isEmpty()) {
            return primarySnapshot.position.add(snappedDelta);
        }

        // If the total delta has no component along the axis, the sign of the snap shift decides
        // which face leads.
        double direction = snappedDelta.dot(normalizedAxis);
        if (Math.abs(direction) < 1.0E-8) {
            direction = snappedAlong;
        }
        boolean positiveFace = direction >= 0.0;

        double extreme = positiveFace ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (Vec3 vertex : vertices) {
            double projection = vertex.dot(normalizedAxis);
            if (positiveFace) {
                extreme = Math.max(extreme, projection);
            } else {
                extreme = Math.min(extreme, projection);
            }
        }

        Vec3 sum = Vec3.ZERO;
        int count = 0;
        List<Vec3> faceVertices = new ArrayList<>(4);
        for (Vec3 vertex : vertices) {
            double projection = vertex.dot(normalizedAxis);
            // The 1e-5 tolerance absorbs float error from the pose matrix, so all corners of a
            // flat face are grouped together.
            if (Math.abs(projection - extreme) <= 1.0E-5) {
                sum = sum.add(vertex);
                count++;
                faceVertices.add(vertex);
            }
        }

        if (count <= 0) {
            return primarySnapshot.position.add(snappedDelta);
        }

        Vec3 faceCenter = sum.scale(1.0 / count);
        // A single extreme corner, such as on a rotated part, is used directly as the pivot.
        if (count < 2) {
            return faceCenter;
        }

        double minY = Double.POSITIVE_INFINITY;
        for (Vec3 vertex : faceVertices) {
            minY = Math.min(minY, vertex.y);
        }
        if (!Double.isFinite(minY)) {
            return faceCenter;
        }

        Vec3 bottomSum = Vec3.ZERO;
        int bottomCount = 0;
        for (Vec3 vertex : faceVertices) {
            if (Math.abs(vertex.y - minY) <= 1.0E-5) {
                bottomSum = bottomSum.add(vertex);
                bottomCount++;
            }
        }
        if (bottomCount <= 0) {
            return faceCenter;
        }
        return bottomSum.scale(1.0 / bottomCount);
    }

    /**
     * The workspace block entity's setting takes precedence. The screen's own scaleBehavior is
     * used only when no entity is available.
     */
    private boolean resolveYuushyaScaleMode() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        return workspace != null ? workspace.isYuushyaScaleMode() : scaleBehavior == ScaleBehavior.YUUSHA;
    }

    /**
     * In both modes, the -0.5 shift centres the 0..1 cube on the pivot before rotation and scale.
     * In YUUSHA mode, scaling happens about the cube centre first. The position is then divided by
     * the scale, so after scaling it moves the part by exactly the given position.
     */
    private void applyRawPartTransform(PoseStack poseStack, Vec3 position, Vec3 rotation, Vec3 scale, boolean yuushyaScaleMode) {
        if (yuushyaScaleMode) {
            poseStack.translate(-0.5, -0.5, -0.5);
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.scale((float) scale.x, (float) scale.y, (float) scale.z);
            poseStack.translate(-0.5, -0.5, -0.5);
            poseStack.translate(
                    safeScaleDivide(position.x, scale.x),
                    safeScaleDivide(position.y, scale.y),
                    safeScaleDivide(position.z, scale.z)
            );
            poseStack.translate(0.5, 0.5, 0.5);
            WorkspacePartTransforms.applyEulerRotation(poseStack, rotation);
            poseStack.translate(-0.5, -0.5, -0.5);
            return;
        }

        poseStack.translate(position.x, position.y, position.z);
        WorkspacePartTransforms.applyEulerRotation(poseStack, rotation);
        poseStack.scale((float) scale.x, (float) scale.y, (float) scale.z);
        poseStack.translate(-0.5, -0.5, -0.5);
    }

    /**
     * A zero, near-zero or non-finite scale or position yields 0. This drops that axis's offset
     * instead of producing an infinite or NaN translation.
     */
    private double safeScaleDivide(double value, double scaleAxis) {
        if (!Double.isFinite(value) || !Double.isFinite(scaleAxis) || Math.abs(scaleAxis) < 1.0E-9) {
            return 0.0;
        }
        return value / scaleAxis;
    }

    private WorkspaceClientSelection.GizmoAxis pickGizmoAxis(double mouseX, double mouseY, WorkspacePartData primary, WorkspaceClientSelection.GizmoTool tool) {
        Vec3 originLocal = resolvePivotAbsoluteLocal(primary);
        if (tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            return pickRotateAxis(mouseX, mouseY, originLocal, primary);
        }

        return pickLinearAxis(mouseX, mouseY, originLocal, primary, tool);
    }

    /**
     * Hit-tests the handle tip at axisLength along each axis. It picks the handle nearest the
     * camera along the ray, and among near-equal depths the one closest to the ray.
     */
    private WorkspaceClientSelection.GizmoAxis pickLinearAxis(
            double mouseX,
            double mouseY,
            Vec3 originLocal,
            WorkspacePartData primary,
            WorkspaceClientSelection.GizmoTool tool
    ) {
        double axisLength = gizmoAxisLengthForTool(tool);
        double hitboxRadius = tool == WorkspaceClientSelection.GizmoTool.SCALE
                ? 0.26
                : 0.24;
        Ray ray = screenRay(mouseX, mouseY);
        if (ray == null) {
            return null;
        }

        WorkspaceClientSelection.GizmoAxis best = null;
        double bestT = Double.POSITIVE_INFINITY;
        double bestDistance = Double.POSITIVE_INFINITY;

        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            Vec3 handleWorld = workspaceLocalToWorld(
                    originLocal.add(gizmoAxisDirection(primary, axis).scale(axisLength))
            );
            double t = rayParameterToPoint(ray.origin, ray.direction, handleWorld);
            // Negative ray parameters are skipped, so only points at or ahead of the ray origin
            // can be picked.
            if (t < 0.0) {
                continue;
            }

            Vec3 closest = ray.origin.add(ray.direction.scale(t));
            double distance = closest.distanceTo(handleWorld);
            if (distance > hitboxRadius) {
                continue;
            }

            // Depths within 1e-6 are treated as equal, and the ray distance breaks the tie.
            if (Math.abs(t - bestT) < 1.0E-6 ? distance < bestDistance : t < bestT) {
                bestT = t;
                bestDistance = distance;
                best = axis;
            }
        }

        return best;
    }

    /**
     * Rings have radius 0.95 and are drawn as 56 segments. The nearest ring is chosen only if the
     * mouse is within 24 screen units of it.
     */
    private WorkspaceClientSelection.GizmoAxis pickRotateAxis(double mouseX, double mouseY, Vec3 originLocal, WorkspacePartData primary) {
        WorkspaceClientSelection.GizmoAxis best = null;
        double bestDistance = 1.0E9;
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            double distance = distanceToRing(mouseX, mouseY, originLocal, gizmoAxisDirection(primary, axis), 0.95, 56);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = axis;
            }
        }
        if (bestDistance <= 24.0) {
            return best;
        }
        return null;
    }

    private static double gizmoAxisLengthForTool(WorkspaceClientSelection.GizmoTool tool) {
        if (tool == WorkspaceClientSelection.GizmoTool.SCALE) {
            return 0.92;
        }
        return 1.05;
    }

    private Ray screenRay(double mouseX, double mouseY) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return null;
        }

        CameraBasis basis = cameraBasis();
        if (basis == null) {
            return null;
        }

        // These are offsets from the screen centre. Y is flipped because screen Y grows downward.
        double sx = mouseX - (this.width * 0.5);
        double sy = (this.height * 0.5) - mouseY;
        // Pinhole model: direction = forward + right*sx/focal + up*sy/focal.
        Vec3 direction = basis.forward
                .add(basis.right.scale(sx / basis.focal))
                .add(basis.up.scale(sy / basis.focal));
        if (direction.lengthSqr() < 1.0E-8) {
            return null;
        }

        Vec3 cameraPos = this.minecraft.gameRenderer.getMainCamera().getPosition();
        return new Ray(cameraPos, direction.normalize());
    }

    private CameraBasis cameraBasis() {
        if (this.minecraft == null || this.minecraft.player == null) {
            return null;
        }

        Camera camera = this.minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }

        // Forward is -Z rotated by the camera. Right is the negated rotated -X. Degenerate up and
        // right vectors fall back to the world axes.
        Vector3f lookVec = new Vector3f(0.0f, 0.0f, -1.0f);
        lookVec.rotate(camera.rotation());
        Vec3 forward = new Vec3(lookVec.x, lookVec.y, lookVec.z);
        if (forward.lengthSqr() < 1.0E-8) {
            return null;
        }
        forward = forward.normalize();

        Vector3f upVec = new Vector3f(0.0f, 1.0f, 0.0f);
        upVec.rotate(camera.rotation());
        Vec3 up = new Vec3(upVec.x, upVec.y, upVec.z);
        if (up.lengthSqr() < 1.0E-8) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }

        Vector3f leftVec = new Vector3f(-1.0f, 0.0f, 0.0f);
        leftVec.rotate(camera.rotation());
        Vec3 right = new Vec3(-leftVec.x, -leftVec.y, -leftVec.z);
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        double fovDegrees = this.minecraft.options.fov().get();
        // focal is in screen pixels, so that half the screen height spans half the vertical FOV.
        // For example, height 480 and FOV 70 give 240 / tan 35°, about 343. A mouse at the top
        // edge then gives sy/focal = 0.7, which is tan 35°.
        double focal = (this.height * 0.5) / Math.tan(Math.toRadians(fovDegrees * 0.5));
        if (focal <= 0.0 || Double.isNaN(focal)) {
            return null;
        }

        return new CameraBasis(forward, right, up, focal);
    }

    /**
     * Returns the minimum distance from the mouse to the projected ring polyline. The loop runs to
     * i == segments so the ring closes. A segment is skipped when either endpoint fails to
     * project. If no segment projects, 1e9 is returned.
     */
    private double distanceToRing(double mouseX, double mouseY, Vec3 originLocal, Vec3 axisNormal, double radius, int segments) {
        ScreenPoint prev = null;
        double minDistance = 1.0E9;
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            Vec3 worldPoint = workspaceLocalToWorld(originLocal.add(ringPoint(axisNormal, radius, angle)));
            ScreenPoint projected = projectWorldToScreen(worldPoint);
            if (projected != null && prev != null) {
                minDistance = Math.min(minDistance, pointToSegmentDistance(mouseX, mouseY, prev.x, prev.y, projected.x, projected.y));
            }
            prev = projected;
        }
        return minDistance;
    }

    private static Vec3 ringPoint(Vec3 axisNormal, double radius, double angle) {
        Vec3 axis = axisNormal.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 1.0, 0.0) : axisNormal.normalize();
        // The reference switches to X when the axis is nearly vertical, so the cross product does
        // not collapse.
        Vec3 reference = Math.abs(axis.y) < 0.98 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 tangent = axis.cross(reference);
        if (tangent.lengthSqr() < 1.0E-8) {
            tangent = axis.cross(new Vec3(0.0, 0.0, 1.0));
        }
        tangent = tangent.normalize();
        Vec3 bitangent = axis.cross(tangent).normalize();
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        return tangent.scale(c).add(bitangent.scale(s));
    }

    private Vec3 getPartWorldOrigin(WorkspacePartData part) {
        return workspaceLocalToWorld(workspaceBaseLocalCenter().add(part.getPosition()));
    }

    /**
     * In LOCAL space, the world axis is rotated by the primary part's rotation. Otherwise, or when
     * there is no primary part, the fixed world axis is used.
     */
    private Vec3 gizmoAxisDirection(WorkspacePartData primary, WorkspaceClientSelection.GizmoAxis axis) {
        Vec3 base = unitAxisVector(axis);
        if (transformSpace != WorkspaceClientSelection.TransformSpace.LOCAL || primary == null) {
            return base;
        }

        Vec3 rotated = rotateVectorByEuler(base, primary.getRotation());
        if (rotated.lengthSqr() < 1.0E-8) {
            return base;
        }
        return rotated.normalize();
    }

    private static Vec3 rotateVectorByEuler(Vec3 vector, Vec3 rotationDegrees) {
        double[] matrix = eulerToMatrixZYX(rotationDegrees);
        return transformVector(matrix, vector);
    }

    private Vec3 resolveTransformAxisVector(Vec3 rotation, WorkspaceClientSelection.GizmoAxis axis) {
        Vec3 base = unitAxisVector(axis);
        if (transformSpace != WorkspaceClientSelection.TransformSpace.LOCAL) {
            return base;
        }

        Vec3 rotated = rotateVectorByEuler(base, rotation);
        return rotated.lengthSqr() < 1.0E-8 ? base : rotated.normalize();
    }

    /**
     * In local space the delta is applied on the right, so it turns about the part's own axis. In
     * global space it is applied on the left, so it turns about the world axis. Angles below 1e-6
     * return the input unchanged and skip the matrix round trip.
     */
    private static Vec3 composeEulerRotation(Vec3 baseRotation, WorkspaceClientSelection.GizmoAxis axis, double degrees, boolean localSpace) {
        if (Math.abs(degrees) < 1.0E-6) {
            return baseRotation;
        }

        double[] baseMatrix = eulerToMatrixZYX(baseRotation);
        double[] deltaMatrix = axisRotationMatrix(axis, degrees);
        double[] composed = localSpace
                ? multiplyMatrix3(baseMatrix, deltaMatrix)
                : multiplyMatrix3(deltaMatrix, baseMatrix);
        return matrixToEulerZYX(composed);
    }

    /**
     * Row-major 3x3 matrix times column vector.
     */
    private static Vec3 transformVector(double[] matrix, Vec3 vector) {
        return new Vec3(
                matrix[0] * vector.x + matrix[1] * vector.y + matrix[2] * vector.z,
                matrix[3] * vector.x + matrix[4] * vector.y + matrix[5] * vector.z,
                matrix[6] * vector.x + matrix[7] * vector.y + matrix[8] * vector.z
        );
    }

    /**
     * Builds the row-major matrix Rz * Ry * Rx from angles in degrees. Applied to a column vector,
     * X rotation happens first, then Y, then Z.
     */
    private static double[] eulerToMatrixZYX(Vec3 rotationDegrees) {
        double xRad = Math.toRadians(rotationDegrees.x);
        double yRad = Math.toRadians(rotationDegrees.y);
        double zRad = Math.toRadians(rotationDegrees.z);

        double cx = Math.cos(xRad);
        double sx = Math.sin(xRad);
        double cy = Math.cos(yRad);
        double sy = Math.sin(yRad);
        double cz = Math.cos(zRad);
        double sz = Math.sin(zRad);

        return new double[]{
                cz * cy,
                cz * sy * sx - sz * cx,
                cz * sy * cx + sz * sx,
                sz * cy,
                sz * sy * sx + cz * cx,
                sz * sy * cx - cz * sx,
                -sy,
                cy * sx,
                cy * cx
        };
    }

    /**
     * Right-handed, row-major rotation about a single axis, with the angle in degrees.
     */
    private static double[] axisRotationMatrix(WorkspaceClientSelection.GizmoAxis axis, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return switch (axis) {
            case X -> new double[]{1.0, 0.0, 0.0, 0.0, cos, -sin, 0.0, sin, cos};
            case Y -> new double[]{cos, 0.0, sin, 0.0, 1.0, 0.0, -sin, 0.0, cos};
            case Z -> new double[]{cos, -sin, 0.0, sin, cos, 0.0, 0.0, 0.0, 1.0};
        };
    }

    /**
     * Row-major 3x3 product left * right. The order matters: swapping the operands changes between
     * local and global rotation.
     */
    private static double[] multiplyMatrix3(double[] left, double[] right) {
        return new double[]{
                left[0] * right[0] + left[1] * right[3] + left[2] * right[6],
                left[0] * right[1] + left[1] * right[4] + left[2] * right[7],
                left[0] * right[2] + left[1] * right[5] + left[2] * right[8],
                left[3] * right[0] + left[4] * right[3] + left[5] * right[6],
                left[3] * right[1] + left[4] * right[4] + left[5] * right[7],
                left[3] * right[2] + left[4] * right[5] + left[5] * right[8],
                left[6] * right[0] + left[7] * right[3] + left[8] * right[6],
                left[6] * right[1] + left[7] * right[4] + left[8] * right[7],
                left[6] * right[2] + left[7] * right[5] + left[8] * right[8]
        };
    }

// Helpers for projection, vector math, packet sending, theme and text JSON handling, and folder colors.
	/**
	 * Angles come out in degrees. When cos(ry) is within 1e-6 of zero, x and z rotation cannot be
	 * told apart, so rz is fixed at 0 and the whole remaining turn is put into rx.
	 */
	private static Vec3 matrixToEulerZYX(double[] m) {
		double r20 = m[6];
		double sy = Mth.clamp(-r20, -1.0, 1.0);
		double ry = Math.asin(sy);
		double cy = Math.cos(ry);

		double rx;
		double rz;
		if (Math.abs(cy) > 1.0E-6) {
			rx = Math.atan2(m[7], m[8]);
			rz = Math.atan2(m[3], m[0]);
		} else {
			// Gimbal lock fallback.
			if (m[6] < 0.0) {
				rx = Math.atan2(m[1], m[4]);
			} else {
				rx = Math.atan2(-m[1], m[4]);
			}
			rz = 0.0;
		}

		return new Vec3(
				wrapDegrees(Math.toDegrees(rx)),
				wrapDegrees(Math.toDegrees(ry)),
				wrapDegrees(Math.toDegrees(rz))
		);
	}

	private static double wrapDegrees(double degrees) {
		// The float cast keeps only about 7 significant digits of the angle.
		return Mth.wrapDegrees((float) degrees);
	}

	/**
	 * The three-term sum has the form of Rodrigues' rotation formula. An angle under 1e-6 degrees
	 * or an axis too short to normalize returns the input vector itself.
	 */
	private static Vec3 rotateAroundAxis(Vec3 vector, Vec3 axisNormal, double degrees) {
		if (Math.abs(degrees) < 1.0E-6 || axisNormal.lengthSqr() < 1.0E-8) {
			return vector;
		}
		Vec3 axis = axisNormal.normalize();
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		return vector.scale(cos)
				.add(axis.cross(vector).scale(sin))
				.add(axis.scale(axis.dot(vector) * (1.0 - cos)));
	}

	/**
	 * Any axis other than X or Y, null included, maps to +Z.
	 */
	private static Vec3 unitAxisVector(WorkspaceClientSelection.GizmoAxis axis) {
		if (axis == WorkspaceClientSelection.GizmoAxis.X) {
			return new Vec3(1.0, 0.0, 0.0);
		}
		if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
			return new Vec3(0.0, 1.0, 0.0);
		}
		return new Vec3(0.0, 0.0, 1.0);
	}

	/**
	 * Returns null when there is no player, no camera basis, or the point is not in front of the
	 * camera. Example: with width = 800, x = 1, z = 2 and focal = 400, sx = 400 + 0.5 * 400 =
	 * 600.
	 */
	private ScreenPoint projectWorldToScreen(Vec3 worldPos) {
		if (this.minecraft == null || this.minecraft.player == null) {
			return null;
		}

		CameraBasis basis = cameraBasis();
		if (basis == null) {
			return null;
		}

		// Project the camera-relative offset onto the current camera basis.
		Vec3 cameraPos = this.minecraft.gameRenderer.getMainCamera().getPosition();
		Vec3 relative = worldPos.subtract(cameraPos);
		double x = relative.dot(basis.right);
		double y = relative.dot(basis.up);
		double z = relative.dot(basis.forward);

		// Points at or behind 0.04 along forward are rejected, because x / z would flip sign or
		// grow without bound there.
		if (z <= 0.04) {
			return null;
		}

		double sx = this.width * 0.5 + (x / z) * basis.focal;
		// Subtracted because screen y grows downward while the up axis points upward.
		double sy = this.height * 0.5 - (y / z) * basis.focal;
		return new ScreenPoint(sx, sy);
	}

	private static double pointToSegmentDistance(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lengthSq = dx * dx + dy * dy;
		// A segment shorter than about 3e-5 counts as a single point, so the projection never
		// divides by almost zero.
		if (lengthSq <= 1.0E-9) {
			double sx = px - x1;
			double sy = py - y1;
			return Math.sqrt(sx * sx + sy * sy);
		}
		double t = ((px - x1) * dx + (py - y1) * dy) / lengthSq;
		t = Mth.clamp(t, 0.0, 1.0);
		double cx = x1 + t * dx;
		double cy = y1 + t * dy;
		double sx = px - cx;
		double sy = py - cy;
		return Math.sqrt(sx * sx + sy * sy);
	}

	private static double pointDistance(double x1, double y1, double x2, double y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns t such that origin + t * direction is the point on the line closest to point. A
	 * zero-length direction yields -1, which looks the same as a point behind origin.
	 */
	private static double rayParameterToPoint(Vec3 origin, Vec3 direction, Vec3 point) {
		double dirLenSq = direction.lengthSqr();
		if (dirLenSq < 1.0E-9) {
			return -1.0;
		}
		return point.subtract(origin).dot(direction) / dirLenSq;
	}

	private void sendSimpleAction(String action) {
		sendPayload(basePayload(action));
	}

	/**
	 * Finish is sent at most once per screen instance, because the flag is never cleared.
	 */
	private void sendFinishAction() {
		if (sentFinishPacket) {
			return;
		}
		sentFinishPacket = true;
		sendPayload(basePayload("finish"));
	}

	private void sendPayload(CompoundTag payload) {
		WorkspaceNetwork.sendToServer(new WorkspaceActionPacket(this.menu.getWorkspacePos(), payload));
	}

	/**
	 * Parts go out in order in batches of at most 64 parts or about 48000 characters of tag text.
	 * A single part above the limit still goes alone, because a batch is only flushed when it is
	 * non-empty. For example, 150 small parts are sent as 64, 64 and 22. An empty list sends
	 * nothing.
	 */
	private void sendPartsAsPastePackets(List<WorkspacePartData> parts) {
		if (parts.isEmpty()) {
			return;
		}
		ListTag chunk = new ListTag();
		int chunkChars = 0;
		for (WorkspacePartData part : parts) {
			CompoundTag partTag = part.toTag();
			int partChars = partTag.toString().length();
			if (!chunk.isEmpty() && (chunk.size() >= 64 || chunkChars + partChars > 48000)) {
				sendPastePartChunk(chunk);
				chunk = new ListTag();
				chunkChars = 0;
			}
			chunk.add(partTag);
			chunkChars += partChars;
		}
		if (!chunk.isEmpty()) {
			sendPastePartChunk(chunk);
		}
	}

	private void sendPastePartChunk(ListTag chunk) {
		CompoundTag payload = basePayload("paste");
		payload.put("Parts", chunk.copy());
		sendPayload(payload);
	}

	/**
	 * The first packet carries Reset=true and the last carries Final=true, so a model that fits in
	 * one chunk sends both on the same packet. An empty model still sends exactly one packet, with
	 * both flags set and no parts.
	 */
	private void sendSetModelPackets(List<WorkspacePartData> parts, boolean explicitEmpty) {
		if (explicitEmpty || parts.isEmpty()) {
			CompoundTag payload = basePayload("set_model");
			payload.putBoolean("Reset", true);
			payload.putBoolean("Final", true);
			payload.put("Parts", new ListTag());
			sendPayload(payload);
			return;
		}

		ListTag chunk = new ListTag();
		int chunkChars = 0;
		boolean firstChunk = true;

		for (WorkspacePartData part : parts) {
			CompoundTag partTag = part.toTag();
			int partChars = partTag.toString().length();

			if (!chunk.isEmpty() && (chunk.size() >= 64 || chunkChars + partChars > 48000)) {
				sendSetModelChunk(chunk, firstChunk, false);
				firstChunk = false;
				chunk = new ListTag();
				chunkChars = 0;
			}

			chunk.add(partTag);
			chunkChars += partChars;
		}

		// parts is non-empty here, so this last chunk always holds at least one part.
		sendSetModelChunk(chunk, firstChunk, true);
	}

	private void sendSetModelChunk(ListTag chunk, boolean reset, boolean isFinal) {
		CompoundTag payload = basePayload("set_model");
		payload.putBoolean("Reset", reset);
		payload.putBoolean("Final", isFinal);
		payload.put("Parts", chunk.copy());
		sendPayload(payload);
	}

	private void sendThemeHexToServer(String normalizedHex) {
		CompoundTag payload = basePayload("theme");
		payload.putString("Hex", normalizedHex);
		sendPayload(payload);
	}

	private void sendScaleBehaviorToServer(boolean yuushyaMode) {
		CompoundTag payload = basePayload("scale_behavior");
		payload.putBoolean("YuushyaMode", yuushyaMode);
		sendPayload(payload);
	}

	/**
	 * && binds tighter than ||, so this blocks keys when the snake game is open or when both a
	 * quick tool and an axis are set.
	 */
	private void tickFreecamMovement() {
		// Block movement keys while the snake mini-game owns keyboard, or while a quick transform with an axis lock is active.
		if (snakeGameOpen || quickTransformTool != null && quickTransformAxis != null) {
			setMovementKeys(false);
			return;
		}
		if (this.minecraft == null || this.minecraft.player == null) {
			return;
		}

		// Keys are released while typing, so typed letters do not move the camera.
		boolean typing = isTypingInAnyTextInput();
		if (typing) {
			setMovementKeys(false);
			return;
		}

		// While visible, keep feeding movement keys from physical key state.
		this.minecraft.options.keyUp.setDown(isMappingPressed(this.minecraft.options.keyUp));
		this.minecraft.options.keyDown.setDown(isMappingPressed(this.minecraft.options.keyDown));
		this.minecraft.options.keyLeft.setDown(isMappingPressed(this.minecraft.options.keyLeft));
		this.minecraft.options.keyRight.setDown(isMappingPressed(this.minecraft.options.keyRight));

		this.minecraft.options.keyJump.setDown(isMappingPressed(this.minecraft.options.keyJump));
		this.minecraft.options.keyShift.setDown(isMappingPressed(this.minecraft.options.keyShift));
		this.minecraft.options.keySprint.setDown(isMappingPressed(this.minecraft.options.keySprint));
	}

	private void setMovementKeys(boolean down) {
		if (this.minecraft == null) {
			return;
		}
		this.minecraft.options.keyUp.setDown(down);
		this.minecraft.options.keyDown.setDown(down);
		this.minecraft.options.keyLeft.setDown(down);
		this.minecraft.options.keyRight.setDown(down);

		this.minecraft.options.keyJump.setDown(down);
		this.minecraft.options.keyShift.setDown(down);
		this.minecraft.options.keySprint.setDown(down);
	}

	/**
	 * Only KEYSYM and SCANCODE mappings are polled; any other key type always reads as not
	 * pressed.
	 */
	private boolean isMappingPressed(KeyMapping mapping) {
		if (this.minecraft == null) {
			return false;
		}

		InputConstants.Key key = mapping.getKey();
		long windowHandle = this.minecraft.getWindow().getWindow();
		if (key.getType() == InputConstants.Type.KEYSYM) {
			return InputConstants.isKeyDown(windowHandle, key.getValue());
		}
		if (key.getType() == InputConstants.Type.SCANCODE) {
			return GLFW.glfwGetKey(windowHandle, key.getValue()) == GLFW.GLFW_PRESS;
		}
		return false;
	}

	/**
	 * The active axis takes priority over the hovered one. Pivot edit mode always draws the MOVE
	 * gizmo, and with no primary part Vec3.ZERO is used as the pivot.
	 */
	private void updateClientSelection() {
		WorkspaceClientSelection.setSelection(this.menu.getWorkspacePos(), this.selectedIds, this.copyFocusedId, this.primarySelectedId);
		WorkspaceClientSelection.GizmoAxis renderedAxis = this.activeGizmoAxis != null ? this.activeGizmoAxis : this.hoverGizmoAxis;
		WorkspacePartData primary = getPrimarySelectedPart();
		Vec3 pivot = primary == null ? Vec3.ZERO : resolvePivotLocal(primary);
		WorkspaceClientSelection.GizmoTool renderedTool = this.pivotEditMode ? WorkspaceClientSelection.GizmoTool.MOVE : this.gizmoTool;
		WorkspaceClientSelection.setGizmo(this.menu.getWorkspacePos(), renderedTool, renderedAxis, this.transformSpace, pivot);
	}

	private CompoundTag basePayload(String action) {
		CompoundTag payload = new CompoundTag();
		payload.putString("Action", action);
		return payload;
	}

	private static CompoundTag vecTag(double x, double y, double z) {
		CompoundTag tag = new CompoundTag();
		tag.putDouble("X", x);
		tag.putDouble("Y", y);
		tag.putDouble("Z", z);
		return tag;
	}

	private static ListTag idsToTag(Set<UUID> ids) {
		ListTag listTag = new ListTag();
		for (UUID id : ids) {
			listTag.add(StringTag.valueOf(id.toString()));
		}
		return listTag;
	}

	private static JsonArray jsonVec(double x, double y, double z) {
		JsonArray array = new JsonArray();
		array.add(toPreciseJsonNumber(x));
		array.add(toPreciseJsonNumber(y));
		array.add(toPreciseJsonNumber(z));
		return array;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.100000000000000 rather
	 * than its binary expansion. NaN and infinities are written as zero.
	 */
	private static BigDecimal toPreciseJsonNumber(double value) {
		if (!Double.isFinite(value)) {
			return BigDecimal.ZERO.setScale(15, RoundingMode.HALF_UP);
		}
		return BigDecimal.valueOf(value).setScale(15, RoundingMode.HALF_UP);
	}

	private static Vec3 toYuushyaPosPixels(Vec3 blocksPosition, Vec3 scale) {
		return new Vec3(
				toYuushyaAxisPixels(blocksPosition.x, scale.x),
				toYuushyaAxisPixels(blocksPosition.y, scale.y),
				toYuushyaAxisPixels(blocksPosition.z, scale.z)
		);
	}

	/**
	 * Example: 0.5 blocks at an axis scale of 2 gives 8 / 2 = 4 pixels. Non-finite input, or a
	 * scale within 1e-9 of zero, gives 0 instead of dividing.
	 */
	private static double toYuushyaAxisPixels(double blocksPosition, double axisScale) {
		if (!Double.isFinite(blocksPosition) || !Double.isFinite(axisScale)) {
			return 0.0;
		}
		if (Math.abs(axisScale) < 1.0E-9) {
			return 0.0;
		}
		return blocksToPixels(blocksPosition) / axisScale;
	}

	private static double blocksToPixels(double blocks) {
		return blocks * 16.0;
	}

	private static double pixelsToBlocks(double pixels) {
		return pixels / 16.0;
	}

	/**
	 * Examples: 1.50 gives "1.5", 2 gives "2.0", 1e20 gives a plain digit string without an
	 * exponent, and anything under 5e-16 rounds to "0.0".
	 */
	private static String format(double value) {
		if (!Double.isFinite(value)) {
			return "0.0";
		}
		BigDecimal normalized = BigDecimal.valueOf(value)
				.setScale(15, RoundingMode.HALF_UP)
				.stripTrailingZeros();
		String text = normalized.toPlainString();
		if (!text.contains(".")) {
			return text + ".0";
		}
		return text;
	}

	/**
	 * Double.parseDouble also accepts surrounding whitespace, "NaN", "Infinity" and a trailing d
	 * or f, so callers can receive non-finite values.
	 */
	private static Double parseDouble(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Only a JSON boolean true counts; the string "true" reads as false.
	 */
	private static boolean readTextStyle(String rawJson, String key) {
		JsonObject object = resolveEditableTextObject(rawJson, false);
		if (object == null || !object.has(key)) {
			return false;
		}
		JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
	}

	/**
	 * Rules by input shape. A null mutator returns the raw text unchanged, or "" for null. Blank,
	 * unparsable or JSON null input is discarded and replaced by {"text":"Text"}. An object is
	 * edited in place. For an array, its first element is edited, and a new text object is
	 * inserted or put over a first element that is not an object. Any other primitive becomes an
	 * object whose text is the raw string exactly as given.
	 */
	private static String updateTextJson(String rawJson, Consumer<JsonObject> mutator) {
		if (mutator == null) {
			return rawJson == null ? "" : rawJson;
		}

		JsonElement root = null;
		if (rawJson != null && !rawJson.isBlank()) {
			try {
				root = JsonParser.parseString(rawJson);
			} catch (Exception ignored) {
			}
		}

		if (root == null || root.isJsonNull()) {
			JsonObject created = new JsonObject();
			created.addProperty("text", "Text");
			mutator.accept(created);
			return GSON.toJson(created);
		}

		if (root.isJsonObject()) {
			JsonObject object = root.getAsJsonObject();
			mutator.accept(object);
			return GSON.toJson(object);
		}

		if (root.isJsonArray()) {
			JsonArray array = root.getAsJsonArray();
			JsonObject target = null;
			if (!array.isEmpty() && array.get(0).isJsonObject()) {
				target = array.get(0).getAsJsonObject();
			} else {
				target = new JsonObject();
				target.addProperty("text", "Text");
				if (array.isEmpty()) {
					array.add(target);
				} else {
					array.set(0, target);
				}
			}
			mutator.accept(target);
			return GSON.toJson(array);
		}

		JsonObject fallback = new JsonObject();
		fallback.addProperty("text", rawJson == null ? "Text" : rawJson);
		mutator.accept(fallback);
		return GSON.toJson(fallback);
	}

	/**
	 * Differs from updateTextJson on unparsable input: with createIfMissing it keeps the raw
	 * string as the text instead of discarding it. For an array without a leading object it
	 * returns a new object that is not added to the array.
	 */
	private static JsonObject resolveEditableTextObject(String rawJson, boolean createIfMissing) {
		if (rawJson == null || rawJson.isBlank()) {
			if (!createIfMissing) {
				return null;
			}
			JsonObject created = new JsonObject();
			created.addProperty("text", "Text");
			return created;
		}

		try {
			JsonElement root = JsonParser.parseString(rawJson);
			if (root.isJsonObject()) {
				return root.getAsJsonObject();
			}
			if (root.isJsonArray()) {
				JsonArray array = root.getAsJsonArray();
				if (!array.isEmpty() && array.get(0).isJsonObject()) {
					return array.get(0).getAsJsonObject();
				}
				if (createIfMissing) {
					JsonObject created = new JsonObject();
					created.addProperty("text", "Text");
					return created;
				}
			}
		} catch (Exception ignored) {
		}

		if (!createIfMissing) {
			return null;
		}

		JsonObject fallback = new JsonObject();
		fallback.addProperty("text", rawJson);
		return fallback;
	}

	private void applyThemeFromHex(String raw, boolean updateInput) {
		applyThemeFromHex(raw, updateInput, false);
	}

	/**
	 * Invalid hex leaves everything unchanged. The colors set below are constants; the hex itself
	 * is only stored, shown and synced. A change is detected ignoring case, so a case-only edit is
	 * never re-sent to the server.
	 */
	private void applyThemeFromHex(String raw, boolean updateInput, boolean syncServer) {
		String normalized = normalizeHex(raw);
		if (normalized == null) {
			return;
		}

		boolean changed = !normalized.equalsIgnoreCase(this.themeHex);
		this.themeHex = normalized.toUpperCase(Locale.ROOT);
		if (updateInput && this.themeHexInput != null) {
			this.themeHexInput.setValue(this.themeHex);
		}

		int panelRgb = 0x14181C;
		int headerRgb = 0xF2F2F2;
		int selectedRgb = 0x294560;
		int hoverRgb = 0x1A1E22;
		int offRgb = 0x0F1316;
		int copyRgb = 0xA06AE8;

		this.panelShadowColor = withAlpha(0, 0x80);
		this.panelColor = withAlpha(panelRgb, 0xBC);
		this.panelBorderColor = withAlpha(0xFFFFFF, 0x59);
		this.panelHeaderColor = withAlpha(0x0E1013, 0xE4);
		this.textColor = 0xFFE5E5E5;
		this.headerTextColor = withAlpha(headerRgb, 0xFF);
		this.listSelectedBgColor = withAlpha(selectedRgb, 0xD8);
		this.listNormalBgColor = withAlpha(0x000000, 0x80);
		this.listHoverBgColor = withAlpha(hoverRgb, 0xD8);
		this.listOffBgColor = withAlpha(offRgb, 0xC0);
		this.selectionOutlineColor = withAlpha(0xFFFFFF, 0x33);
		this.copyFocusColor = withAlpha(copyRgb, 0xFF);
		this.mutedTextColor = 0xFF8A8A8A;
		this.hiddenTextColor = 0xFF9AA3AA;
		this.hiddenMutedTextColor = 0xFF727B82;
		StyledButton.applyTheme(0x898989);
		SteppedSlider.applyTheme(0x57A9F5);
		applyAxisSliderColors();
		if (syncServer && changed) {
			sendThemeHexToServer(this.themeHex);
		}
	}

	/**
	 * Trims whitespace, drops one leading '#' and expands three digits, so "#0F8" becomes
	 * "00FF88". Exactly six hex digits are required, and letter case is kept.
	 */
	private static String normalizeHex(String raw) {
		if (raw == null) {
			return null;
		}
		String value = raw.trim();
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		if (value.length() == 3) {
			value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
		}
		if (value.length() != 6 || !value.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		return value;
	}

	/**
	 * Folder keys are trimmed and cut to 48 characters, so names that match up to that length
	 * share collapse state and accent color.
	 */
	private static String normalizeFolderName(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		if (value.length() > 48) {
			value = value.substring(0, 48);
		}
		return value;
	}

	/**
	 * Blank names get a fixed grey that is never cached. Any other name is cached on first use.
	 */
	private int getFolderAccentColor(String folderName) {
		String normalized = normalizeFolderName(folderName);
		if (normalized.isBlank()) {
			return 0x6A727A;
		}
		return this.folderAccentColors.computeIfAbsent(normalized, WorkspaceScreen::randomFolderColor);
	}

	/**
	 * The color depends only on the name's hash. Hue comes from the low 16 bits, saturation falls
	 * between 0.55 and 0.80, and brightness between 0.80 and 0.92. The mask drops the top byte, so
	 * the caller must add alpha.
	 */
	private static int randomFolderColor(String folderName) {
		int hash = folderName == null ? 0 : folderName.hashCode();
		float hue = ((hash & 0xFFFF) / 65535.0f);
		float sat = 0.55f + (((hash >>> 16) & 0x3F) / 256.0f);
		float bri = 0.80f + (((hash >>> 22) & 0x1F) / 256.0f);
		return Mth.hsvToRgb(hue, Math.min(0.85f, sat), Math.min(0.95f, bri)) & 0xFFFFFF;
	}

	private boolean isFolderCollapsed(String folderName) {
		return this.collapsedFolders.contains(normalizeFolderName(folderName));
	}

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
            if (font.width(value) <= maxWidth) {
                return value;
            }
            String suffix = "...";
            int suffixW = font.width(suffix);
            // When "..." alone is wider than maxWidth, the value is cut to maxWidth with no
            // suffix.
            if (suffixW >= maxWidth) {
                return font.plainSubstrByWidth(value, maxWidth);
            }
            String base = font.plainSubstrByWidth(value, maxWidth - suffixW);
            return base + suffix;
        }
        // A null or empty value, or a width of zero or less, always gives "".
        return "";
    }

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

    private static ItemStack buildPartIconStack(WorkspacePartData part) {
        if (part.isTextDisplayPart()) {
            ItemStack icon = new ItemStack(Items.NAME_TAG);
            String preview = extractTextPreview(part);
            if (!preview.isBlank()) {
                icon.set(DataComponents.CUSTOM_NAME, Component.literal(preview));
            }
            return icon;
        }
        if (part.isImageDisplayPart()) {
            ItemStack icon = new ItemStack(Items.PAINTING);
            String preview = extractImagePreview(part);
            if (!preview.isBlank()) {
                icon.set(DataComponents.CUSTOM_NAME, Component.literal(preview));
            }
            return icon;
        }
        if (part.isItemDisplayPart()) {
            ItemStack displayStack = part.getItemDisplayStack();
            // An empty display stack gets the fallback item icon. Otherwise the copy is set to a
            // count of 1.
            if (displayStack.isEmpty()) {
                return new ItemStack(Items.BARRIER);
            }
            ItemStack icon = displayStack.copy();
            icon.setCount(1);
            return icon;
        }

        BlockState state = part.getBlockState();
        ItemStack icon = new ItemStack(state.getBlock().asItem());
        // Blocks without an item form get the same fallback icon.
        if (icon.isEmpty()) {
            return new ItemStack(Items.BARRIER);
        }

        // Each property is written twice: as a string in the block state component, and as a
        // typed value directly on the root of the custom data.
        CompoundTag rootTag = new CompoundTag();
        Map<String, String> blockStateValues = new LinkedHashMap<>();
        for (Property<?> property : state.getProperties()) {
            String propertyName = property.getName();
            String value = getPropertyValue(state, property);
            blockStateValues.put(propertyName, value);
            putBestEffortTagValue(rootTag, propertyName, value);
        }
        if (!blockStateValues.isEmpty()) {
            icon.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(blockStateValues));
        }
        CompoundTag blockEntityData = part.getBlockEntityData();
        // The block entity data is attached as the block entity component and under
        // BlockEntityData, and also merged into the root. Root keys it shares with block state
        // properties are overwritten by it.
        if (state.hasBlockEntity() && blockEntityData != null && !blockEntityData.isEmpty()) {
            icon.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(blockEntityData.copy()));
            rootTag.put("BlockEntityData", blockEntityData.copy());
            mergeCompoundInto(rootTag, blockEntityData);
        }
        icon.set(DataComponents.CUSTOM_DATA, CustomData.of(rootTag));
        return icon;
    }

    private void renderListPartIcon(GuiGraphics guiGraphics, WorkspacePartData part, ItemStack fallbackStack, int iconX, int iconY, int iconBoxSize) {
        // Display parts never go through the block renderer. They always use the prebuilt item
        // stack.
        if (part.isTextDisplayPart() || part.isImageDisplayPart() || part.isItemDisplayPart()) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }
        if (this.minecraft == null) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }

        BlockState state = part.getBlockState();
        if (state == null || state.isAir()) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }

        // The block is drawn isometrically. Negative Y scale flips model space to the downward
        // screen axis, and the final -0.5 shift centres the unit block on the pivot. For example,
        // a compensation of 1.0 gives a scale of 10.75, while 0.5 is floored to 0.82, giving about
        // 8.8.
        try {
            guiGraphics.pose().pushPose();
            float iconScale = (float) Math.max(0.82D, uiScaleCompensation);
            float blockScale = 10.75F * iconScale;
            float centerX = iconX + iconBoxSize / 2.0F;
            float centerY = iconY + iconBoxSize / 2.0F + ui(1);

            guiGraphics.pose().translate(centerX, centerY, 110.0F);
            guiGraphics.pose().scale(blockScale, -blockScale, blockScale);
            guiGraphics.pose().mulPose(Axis.XP.rotationDegrees(30.0F));
            guiGraphics.pose().mulPose(Axis.YP.rotationDegrees(225.0F));
            guiGraphics.pose().translate(-0.5F, -0.5F, -0.5F);

            BlockRenderDispatcher blockRenderer = this.minecraft.getBlockRenderer();
            ModelData modelData = resolveListModelData(part);
            RenderType renderType = ItemBlockRenderTypes.getRenderType(state);
            blockRenderer.renderSingleBlock(
                state,
                guiGraphics.pose(),
                guiGraphics.bufferSource(),
                15728880,
                OverlayTexture.NO_OVERLAY,
                modelData,
                renderType
            );
            guiGraphics.flush();
            guiGraphics.pose().popPose();
        } catch (Exception ignored) {
            // Any failure pops the pose pushed above and falls back to the flat item icon.
            guiGraphics.pose().popPose();
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
        }
    }

    /**
     * The scale is floored at 0.82, so the drawn item is never below about 13 px. Example: a scale
     * of 1.5 gives 24 px; in a 20 px box the offset clamps to 0, so it overflows right and down
     * instead of centring.
     */
    private void renderScaledListItem(GuiGraphics guiGraphics, ItemStack stack, int iconX, int iconY, int iconBoxSize) {
        float itemScale = (float) Math.max(0.82D, uiScaleCompensation);
        int drawSize = Math.max(1, Math.round(16.0F * itemScale));
        int drawX = iconX + Math.max(0, (iconBoxSize - drawSize) / 2);
        int drawY = iconY + Math.max(0, (iconBoxSize - drawSize) / 2);
        // Within 0.01 of 1 the item is drawn directly, with no pose change.
        if (Math.abs(itemScale - 1.0F) < 0.01F) {
            guiGraphics.renderItem(stack, drawX, drawY);
            return;
        }

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(drawX, drawY, 110.0F);
        guiGraphics.pose().scale(itemScale, itemScale, 1.0F);
        guiGraphics.renderItem(stack, 0, 0);
        guiGraphics.pose().popPose();
    }

    /**
     * Order matters: the bridge result is used only when it is not the EMPTY instance (an identity
     * check). Otherwise a throwaway block entity is built at the origin and its model data is
     * read. Any failure yields ModelData.EMPTY.
     */
    private ModelData resolveListModelData(WorkspacePartData part) {
        BlockState state = part.getBlockState();
        if (state == null || !state.hasBlockEntity()) {
            return ModelData.EMPTY;
        }
        if (WorkspaceRenderDebugSettings.isUseCopycatsApiBridge()) {
            ModelData apiData = CopycatsModelDataBridge.resolveModelDataFromApi(
                state,
                part.getBlockEntityData(),
                this.minecraft == null ? null : this.minecraft.level,
                BlockPos.ZERO
            );
            if (apiData != ModelData.EMPTY) {
                return apiData;
            }
        }
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return ModelData.EMPTY;
        }

        BlockEntity temp = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        if (temp == null) {
            return ModelData.EMPTY;
        }
        try {
            if (this.minecraft != null && this.minecraft.level != null) {
                temp.setLevel(this.minecraft.level);
            }
            CompoundTag data = CopycatsModelDataBridge.buildBlockEntityLoadTag(state, part.getBlockEntityData());
            if (!data.isEmpty()) {
                // The position is forced to the origin so it matches where the temporary block
                // entity was created.
                CompoundTag loadTag = data.copy();
                loadTag.putInt("x", 0);
                loadTag.putInt("y", 0);
                loadTag.putInt("z", 0);
                // 8 is the string tag type.
                if (!loadTag.contains("id", 8)) {
                    ResourceLocation typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(temp.getType());
                    if (typeId != null) {
                        loadTag.putString("id", typeId.toString());
                    }
                }
                temp.loadWithComponents(loadTag, registryProvider());
            }
            // With no stored data this is the model data of a freshly created block entity.
            return temp.getModelData();
        } catch (Exception ignored) {
            return ModelData.EMPTY;
        }
    }

    private static CompoundTag buildListBlockEntityLoadTag(CompoundTag storedData) {
        CompoundTag loadData = new CompoundTag();
        if (storedData == null || storedData.isEmpty()) {
            return loadData;
        }

        // 10 is the compound tag type.
        if (storedData.contains("BlockEntityTag", 10)) {
            mergeCompoundInto(loadData, storedData.getCompound("BlockEntityTag"));
        }
        if (storedData.contains("BlockEntityData", 10)) {
            mergeCompoundInto(loadData, storedData.getCompound("BlockEntityData"));
        }

        for (String key : storedData.getAllKeys()) {
            if ("BlockEntityTag".equals(key) || "BlockEntityData".equals(key) || isItemOnlyNbtKey(key)) {
                continue;
            }
            Tag value = storedData.get(key);
            if (value != null) {
                loadData.put(key, value.copy());
            }
        }
        return loadData;
    }

    private static boolean isItemOnlyNbtKey(String key) {
        return "BlockStateTag".equals(key)
            || "Damage".equals(key)
            || "RepairCost".equals(key)
            || "display".equals(key)
            || "Enchantments".equals(key)
            || "HideFlags".equals(key)
            || "AttributeModifiers".equals(key)
            || "CanDestroy".equals(key)
            || "CanPlaceOn".equals(key);
    }

    /**
     * Copies every key of source into target, replacing same-named keys. A null on either side
     * does nothing.
     */
    private static void mergeCompoundInto(CompoundTag target, CompoundTag source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }

    /**
     * Values are typed by their text: "true" or "FALSE" become booleans, "15" or "-3" an int,
     * "0.5" or ".5" a double. "1." and "1e3" stay strings. A digit run too large for int throws,
     * is caught, and is stored as a string.
     */
    private static void putBestEffortTagValue(CompoundTag tag, String key, String value) {
        if (tag == null || key == null || value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            tag.putBoolean(key, Boolean.parseBoolean(trimmed));
            return;
        }
        try {
            if (trimmed.matches("[-+]?\\d+")) {
                tag.putInt(key, Integer.parseInt(trimmed));
                return;
            }
            if (trimmed.matches("[-+]?\\d*\\.\\d+")) {
                tag.putDouble(key, Double.parseDouble(trimmed));
                return;
            }
        } catch (NumberFormatException ignored) {
            // Fall back to a string tag when the value is not numeric.
        }
        tag.putString(key, trimmed);
    }


    /**
     * Each kind of part has a fallback label for when its preview text or registry key is missing.
     */
    private static String getPartLabel(WorkspacePartData part) {
        if (part.isTextDisplayPart()) {
            String preview = extractTextPreview(part);
            if (preview.isBlank()) {
                return "minecraft:text_display";
            }
            return "text: " + preview;
        }
        if (part.isImageDisplayPart()) {
            String preview = extractImagePreview(part);
            if (preview.isBlank()) {
                return "image";
            }
            return "image: " + preview;
        }
        if (part.isItemDisplayPart()) {
            ItemStack stack = part.getItemDisplayStack();
            if (stack.isEmpty()) {
                return "minecraft:item_display";
            }
            ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return itemKey == null ? "minecraft:item_display" : "item: " + itemKey;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock());
        return key == null ? "minecraft:air" : key.toString();
    }

    private static String extractTextPreview(WorkspacePartData part) {
        if (!part.isTextDisplayPart()) {
            return "";
        }
        CompoundTag textTag = part.getTextDisplayTag();
        String rawJson = textTag.getString("Text");
        if (rawJson == null || rawJson.isBlank()) {
            return "";
        }
        try {
            // The Text value is read as a JSON chat component. If that fails or yields null, the
            // trimmed raw string is shown instead.
            Component component = Component.Serializer.fromJson(rawJson, registryProvider());
            if (component != null) {
                return component.getString().trim();
            }
        } catch (Exception ignored) {
            // Keep raw JSON fallback below.
        }
        return rawJson.trim();
    }

    /**
     * Uses the client level's registries when a level is loaded, otherwise the built-in registries
     * only.
     */
    private static HolderLookup.Provider registryProvider() {
        Level level = Minecraft.getInstance().level;
        return level == null
                ? RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                : level.registryAccess();
    }

    private static String extractImagePreview(WorkspacePartData part) {
        if (!part.isImageDisplayPart()) {
            return "";
        }
        CompoundTag imageTag = part.getImageDisplayTag();
        String url = imageTag.getString("Url");
        if (url == null || url.isBlank()) {
            return "";
        }
        return url.trim();
    }
}
