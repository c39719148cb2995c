package brivetro.qmodeling.client.screen;
import com.mojang.math.Axis;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.client.model.data.ModelData;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.compat.CopycatsModelDataBridge;
import brivetro.qmodeling.client.render.WorkspaceRenderDebugSettings;
import brivetro.qmodeling.menu.WorkspaceMenu;

public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * Insertion order is kept, so iteration follows the order in which parts were selected.
     */
    private final Set<UUID> selectedIds = new LinkedHashSet<>();
    private UUID primarySelectedId;
    private UUID controlsBoundPartId;
    private UUID copyFocusedId;
    private UUID lastClickedId;
    private UUID rangeSelectionAnchorId;
    private long lastClickedAtMs;
    private int textColor = -1710619;
    private int copyFocusColor = -3131905;
    private int hiddenTextColor = -6642774;
    private double uiScaleCompensation = 1.0;

    private abstract class ListEntryBase extends ObjectSelectionList.Entry<ListEntryBase> {
        abstract String folderForDrop();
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

        public Component m_142172_() {
            return Component.m_237113_(getPartLabel(part));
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
        public boolean m_6375_(double mouseX, double mouseY, int button) {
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
                if (Screen.m_96638_()) {
                    selectRangeTo(part.getId(), Screen.m_96637_());
                } else if (Screen.m_96637_()) {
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
                } else if (!Screen.m_96638_() && !Screen.m_96637_()
                    && copyFocusedId != null && !copyFocusedId.equals(part.getId())) {
                    copyFocusedId = null;
                    updateClientSelection();
                }
                return true;
            }
            return false;
        }

        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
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
            guiGraphics.m_280509_(iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, rowFill);
            drawInsideBorder(guiGraphics, iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, outline, 1);
            guiGraphics.m_280509_(textBoxX, textBoxY, textBoxRight, textBoxY + textBoxH, rowFill);
            drawInsideBorder(guiGraphics, textBoxX, textBoxY, textBoxRight, textBoxY + textBoxH, outline, 1);
            // The copy-focused part is marked with a thin bar inside the right edge of the text
            // box.
            if (copyFocused) {
                guiGraphics.m_280509_(textBoxRight - ui(3), textBoxY + ui(2), textBoxRight - ui(1), textBoxY + textBoxH - ui(2), copyFocusColor);
            }
            int iconX = iconBoxX;
            int iconY = iconBoxY;
            // Keeps at least ui(12) for text even when the row is very narrow.
            int textW = Math.max(ui(12), textBoxRight - textBoxX - ui(10));
            String shortBlock = trimWithEllipsis(blockName, textW);
            Objects.requireNonNull(WorkspaceScreen.this.f_96547_);
            // The name is centred on a 9 px text height, at least 1 px below the box top. For
            // example, an 18 px box gives an offset of 4.
            int textY = textBoxY + Math.max(1, (textBoxH - 9) / 2);
            // This clip region is opened around the row and closed at the end of the method. The
            // two calls must stay paired.
            guiGraphics.m_280588_(
                left + ui(2),
                top + ui(2),
                left + width - ui(2),
                top + height - ui(2)
            );
            renderListPartIcon(guiGraphics, part, getOrCreateIconStack(), iconX, iconY, iconBoxSize);
            int nameColor = visible ? textColor : hiddenTextColor;
            drawShadowedString(guiGraphics, Component.m_237113_(shortBlock), textBoxX + ui(6), textY, nameColor);
            guiGraphics.m_280618_();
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

    private record Layout(int leftPanelX, int leftPanelY, int leftPanelW, int leftPanelH, int rightPanelX,
            int rightPanelY, int rightPanelW, int rightPanelH) {}

    private record SnakeCell(int x, int y) {}

    private static ItemStack buildPartIconStack(WorkspacePartData part) {
        if (part.isTextDisplayPart()) {
            ItemStack icon = new ItemStack(Items.f_42656_);
            String preview = extractTextPreview(part);
            if (!preview.isBlank()) {
                icon.m_41714_(Component.m_237113_(preview));
            }
            return icon;
        }
        if (part.isImageDisplayPart()) {
            ItemStack icon = new ItemStack(Items.f_42487_);
            String preview = extractImagePreview(part);
            if (!preview.isBlank()) {
                icon.m_41714_(Component.m_237113_(preview));
            }
            return icon;
        }
        if (part.isItemDisplayPart()) {
            ItemStack displayStack = part.getItemDisplayStack();
            // An empty display stack gets the fallback item icon. Otherwise the copy is set to a
            // count of 1.
            if (displayStack.m_41619_()) {
                return new ItemStack(Items.f_42127_);
            }
            ItemStack icon = displayStack.m_41777_();
            icon.m_41764_(1);
            return icon;
        }

        BlockState state = part.getBlockState();
        ItemStack icon = new ItemStack(state.m_60734_().m_5456_());
        // Blocks without an item form get the same fallback icon.
        if (icon.m_41619_()) {
            return new ItemStack(Items.f_42127_);
        }

        // Each property is written twice: as a string inside BlockStateTag, and as a typed value
        // directly on the root tag.
        CompoundTag rootTag = icon.m_41784_();
        CompoundTag blockStateTag = new CompoundTag();
        for (Property<?> property : state.m_61147_()) {
            String propertyName = property.m_61708_();
            String value = getPropertyValue(state, property);
            blockStateTag.m_128359_(propertyName, value);
            putBestEffortTagValue(rootTag, propertyName, value);
        }
        if (!blockStateTag.m_128456_()) {
            icon.m_41700_("BlockStateTag", blockStateTag);
        }
        CompoundTag blockEntityData = part.getBlockEntityData();
        // The block entity data is attached under both tag names and also merged into the root.
        // Root keys it shares with block state properties are overwritten by it.
        if (state.m_155947_() && blockEntityData != null && !blockEntityData.m_128456_()) {
            icon.m_41700_("BlockEntityTag", blockEntityData.m_6426_());
            icon.m_41700_("BlockEntityData", blockEntityData.m_6426_());
            mergeCompoundInto(rootTag, blockEntityData);
        }
        return icon;
    }

    private void renderListPartIcon(GuiGraphics guiGraphics, WorkspacePartData part, ItemStack fallbackStack, int iconX, int iconY, int iconBoxSize) {
        // Display parts never go through the block renderer. They always use the prebuilt item
        // stack.
        if (part.isTextDisplayPart() || part.isImageDisplayPart() || part.isItemDisplayPart()) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }
        if (this.f_96541_ == null) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }

        BlockState state = part.getBlockState();
        if (state == null || state.m_60795_()) {
            renderScaledListItem(guiGraphics, fallbackStack, iconX, iconY, iconBoxSize);
            return;
        }

        // The block is drawn isometrically. Negative Y scale flips model space to the downward
        // screen axis, and the final -0.5 shift centres the unit block on the pivot. For example,
        // a compensation of 1.0 gives a scale of 10.75, while 0.5 is floored to 0.82, giving about
        // 8.8.
        try {
            guiGraphics.m_280168_().m_85836_();
            float iconScale = (float) Math.max(0.82D, uiScaleCompensation);
            float blockScale = 10.75F * iconScale;
            float centerX = iconX + iconBoxSize / 2.0F;
            float centerY = iconY + iconBoxSize / 2.0F + ui(1);

            guiGraphics.m_280168_().m_252880_(centerX, centerY, 110.0F);
            guiGraphics.m_280168_().m_85841_(blockScale, -blockScale, blockScale);
            guiGraphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(30.0F));
            guiGraphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(225.0F));
            guiGraphics.m_280168_().m_252880_(-0.5F, -0.5F, -0.5F);

            BlockRenderDispatcher blockRenderer = this.f_96541_.m_91289_();
            ModelData modelData = resolveListModelData(part);
            RenderType renderType = ItemBlockRenderTypes.m_109284_(state, false);
            blockRenderer.renderSingleBlock(
                state,
                guiGraphics.m_280168_(),
                guiGraphics.m_280091_(),
                15728880,
                OverlayTexture.f_118083_,
                modelData,
                renderType
            );
            guiGraphics.m_280262_();
            guiGraphics.m_280168_().m_85849_();
        } catch (Exception ignored) {
            // Any failure pops the pose pushed above and falls back to the flat item icon.
            guiGraphics.m_280168_().m_85849_();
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
            guiGraphics.m_280480_(stack, drawX, drawY);
            return;
        }

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(drawX, drawY, 110.0F);
        guiGraphics.m_280168_().m_85841_(itemScale, itemScale, 1.0F);
        guiGraphics.m_280480_(stack, 0, 0);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Order matters: the bridge result is used only when it is not the EMPTY instance (an identity
     * check). Otherwise a throwaway block entity is built at the origin and its model data is
     * read. Any failure yields ModelData.EMPTY.
     */
    private ModelData resolveListModelData(WorkspacePartData part) {
        BlockState state = part.getBlockState();
        if (state == null || !state.m_155947_()) {
            return ModelData.EMPTY;
        }
        if (WorkspaceRenderDebugSettings.isUseCopycatsApiBridge()) {
            ModelData apiData = CopycatsModelDataBridge.resolveModelDataFromApi(
                state,
                part.getBlockEntityData(),
                this.f_96541_ == null ? null : this.f_96541_.f_91073_,
                BlockPos.f_121853_
            );
            if (apiData != ModelData.EMPTY) {
                return apiData;
            }
        }
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) {
            return ModelData.EMPTY;
        }

        BlockEntity temp = entityBlock.m_142194_(BlockPos.f_121853_, state);
        if (temp == null) {
            return ModelData.EMPTY;
        }
        try {
            if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
                temp.m_142339_(this.f_96541_.f_91073_);
            }
            CompoundTag data = CopycatsModelDataBridge.buildBlockEntityLoadTag(state, part.getBlockEntityData());
            if (!data.m_128456_()) {
                // The position is forced to the origin so it matches where the temporary block
                // entity was created.
                CompoundTag loadTag = data.m_6426_();
                loadTag.m_128405_("x", 0);
                loadTag.m_128405_("y", 0);
                loadTag.m_128405_("z", 0);
                // 8 is the string tag type.
                if (!loadTag.m_128425_("id", 8)) {
                    ResourceLocation typeId = BuiltInRegistries.f_257049_.m_7981_(temp.m_58903_());
                    if (typeId != null) {
                        loadTag.m_128359_("id", typeId.toString());
                    }
                }
                temp.m_142466_(loadTag);
            }
            // With no stored data this is the model data of a freshly created block entity.
            return temp.getModelData();
        } catch (Exception ignored) {
            return ModelData.EMPTY;
        }
    }

    private static CompoundTag buildListBlockEntityLoadTag(CompoundTag storedData) {
        CompoundTag loadData = new CompoundTag();
        if (storedData == null || storedData.m_128456_()) {
            return loadData;
        }

        // 10 is the compound tag type.
        if (storedData.m_128425_("BlockEntityTag", 10)) {
            mergeCompoundInto(loadData, storedData.m_128469_("BlockEntityTag"));
        }
        if (storedData.m_128425_("BlockEntityData", 10)) {
            mergeCompoundInto(loadData, storedData.m_128469_("BlockEntityData"));
        }

        for (String key : storedData.m_128431_()) {
            if ("BlockEntityTag".equals(key) || "BlockEntityData".equals(key) || isItemOnlyNbtKey(key)) {
                continue;
            }
            Tag value = storedData.m_128423_(key);
            if (value != null) {
                loadData.m_128365_(key, value.m_6426_());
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
        for (String key : source.m_128431_()) {
            Tag value = source.m_128423_(key);
            if (value != null) {
                target.m_128365_(key, value.m_6426_());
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
            tag.m_128379_(key, Boolean.parseBoolean(trimmed));
            return;
        }
        try {
            if (trimmed.matches("[-+]?\\d+")) {
                tag.m_128405_(key, Integer.parseInt(trimmed));
                return;
            }
            if (trimmed.matches("[-+]?\\d*\\.\\d+")) {
                tag.m_128347_(key, Double.parseDouble(trimmed));
                return;
            }
        } catch (NumberFormatException ignored) {
            // Fall back to a string tag when the value is not numeric.
        }
        tag.m_128359_(key, trimmed);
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
            if (stack.m_41619_()) {
                return "minecraft:item_display";
            }
            ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            return itemKey == null ? "minecraft:item_display" : "item: " + itemKey;
        }
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(part.getBlockState().m_60734_());
        return key == null ? "minecraft:air" : key.toString();
    }

    private static String extractTextPreview(WorkspacePartData part) {
        if (!part.isTextDisplayPart()) {
            return "";
        }
        CompoundTag textTag = part.getTextDisplayTag();
        String rawJson = textTag.m_128461_("Text");
        if (rawJson == null || rawJson.isBlank()) {
            return "";
        }
        try {
            // The Text value is read as a JSON chat component. If that fails or yields null, the
            // trimmed raw string is shown instead.
            Component component = Component.Serializer.m_130701_(rawJson);
            if (component != null) {
                return component.getString().trim();
            }
        } catch (Exception ignored) {
            // Keep raw JSON fallback below.
        }
        return rawJson.trim();
    }

    private static String extractImagePreview(WorkspacePartData part) {
        if (!part.isImageDisplayPart()) {
            return "";
        }
        CompoundTag imageTag = part.getImageDisplayTag();
        String url = imageTag.m_128461_("Url");
        if (url == null || url.isBlank()) {
            return "";
        }
        return url.trim();
    }

}
