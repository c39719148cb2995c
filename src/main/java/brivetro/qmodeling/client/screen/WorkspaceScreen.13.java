package brivetro.qmodeling.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Half;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.menu.WorkspaceMenu;

/**
 * Client screen for a workspace block. Each setter below first changes the local block entity and
 * then sends a payload holding the value read back from it. That way the text boxes, the local
 * state and the server all see the value the entity actually stored.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    /**
     * The position in this array is the propertyIndex used by cycleTextProperty.
     */
    private static final String[] TEXT_STYLE_KEYS = {"bold", "italic", "underlined", "strikethrough"};

    private UUID primarySelectedId;

    /** All live slider widgets; needed to ask whether one is being dragged. */
    private final List<SteppedSlider> sliders = new ArrayList<>();

    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;

    private EditBox codeFindInput;
    private EditBox codeReplaceInput;
    private boolean codeEditorOpen;
    private boolean codeEditorFocused;
    private int codeEditorPanelW;

    private Layout layout;

    /**
     * Screen rectangles of the two side panels, used for hit testing.
     */
    private record Layout(
            int leftPanelX,
            int leftPanelY,
            int leftPanelW,
            int leftPanelH,
            int rightPanelX,
            int rightPanelY,
            int rightPanelW,
            int rightPanelH
    ) {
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
        Double parsed = parseDouble(workspaceArmorInput.m_94155_());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceArmorInput.m_94144_(format(workspace.getCbcArmor()));
            }
            return;
        }
        setWorkspaceArmorAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceArmorInput.m_94144_(format(workspace.getCbcArmor()));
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
        payload.m_128347_("Armor", workspace.getCbcArmor());
        sendPayload(payload);
    }

    private void applyWorkspaceToughnessInput(boolean normalizeText) {
        if (workspaceToughnessInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceToughnessInput.m_94155_());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceToughnessInput.m_94144_(format(workspace.getCbcToughness()));
            }
            return;
        }
        setWorkspaceToughnessAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceToughnessInput.m_94144_(format(workspace.getCbcToughness()));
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
        payload.m_128347_("Toughness", workspace.getCbcToughness());
        sendPayload(payload);
    }

    private void applyWorkspaceHardnessInput(boolean normalizeText) {
        if (workspaceHardnessInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceHardnessInput.m_94155_());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceHardnessInput.m_94144_(format(workspace.getCbcHardness()));
            }
            return;
        }
        setWorkspaceHardnessAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceHardnessInput.m_94144_(format(workspace.getCbcHardness()));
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
        payload.m_128347_("Hardness", workspace.getCbcHardness());
        sendPayload(payload);
    }

    private void applyWorkspaceBlastResistanceInput(boolean normalizeText) {
        if (workspaceBlastResistanceInput == null) {
            return;
        }
        Double parsed = parseDouble(workspaceBlastResistanceInput.m_94155_());
        if (parsed == null) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (normalizeText && workspace != null) {
                workspaceBlastResistanceInput.m_94144_(format(workspace.getBlockBlastResistance()));
            }
            return;
        }
        setWorkspaceBlastResistanceAbsolute(parsed);
        if (normalizeText) {
            WorkspaceBlockEntity workspace = getWorkspaceEntity();
            if (workspace != null) {
                workspaceBlastResistanceInput.m_94144_(format(workspace.getBlockBlastResistance()));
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
        payload.m_128347_("BlastResistance", workspace.getBlockBlastResistance());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneMode(WorkspaceRedstoneMode mode) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setRedstoneMode(mode);
        CompoundTag payload = basePayload("redstone_mode");
        payload.m_128359_("Mode", workspace.getRedstoneModeSetting().m_7912_());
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
        payload.m_128405_("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.m_128359_("Side", workspace.getRedstoneSignalSide().m_7912_());
        sendPayload(payload);
    }

    private void setWorkspaceRedstoneEditingModelIndex(int modelIndex) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setRedstoneEditingModelIndex(modelIndex);
        CompoundTag payload = basePayload("redstone_edit_model");
        payload.m_128405_("ModelIndex", workspace.getRedstoneEditingModelIndex());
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
        payload.m_128405_("ModelIndex", workspace.getRedstonePoweredModelIndex());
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
        payload.m_128405_("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.m_128405_("Min", workspace.getRedstoneLevelMin(modelIndex));
        payload.m_128405_("Max", workspace.getRedstoneLevelMax(modelIndex));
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
        payload.m_128405_("ModelIndex", workspace.getRedstoneEditingModelIndex());
        payload.m_128405_("Min", workspace.getRedstoneLevelMin(modelIndex));
        payload.m_128405_("Max", workspace.getRedstoneLevelMax(modelIndex));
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
        payload.m_128359_("Half", workspace.getSlabHalf().m_7912_());
        sendPayload(payload);
    }

    private void cycleWorkspaceStairFacing(int direction) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        // The step count is max(1, |direction|), and the sign picks the rotation. Zero counts as
        // forward and takes one step, while -2 takes two m_122428_ steps.
        int steps = Math.max(1, Math.abs(direction));
        Direction next = workspace.getStairFacing();
        for (int i = 0; i < steps; i++) {
            next = direction >= 0 ? next.m_122427_() : next.m_122428_();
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
        payload.m_128359_("Facing", workspace.getStairFacing().m_7912_());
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
        payload.m_128359_("Half", workspace.getStairHalf().m_7912_());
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
        payload.m_128359_("Direction", workspace.getLayerDirection().m_7912_());
        sendPayload(payload);
    }

    private void setWorkspaceLayerCount(int layerCount) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setLayerCount(layerCount);
        CompoundTag payload = basePayload("layer_count");
        payload.m_128405_("Count", workspace.getLayerCount());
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
            next = direction >= 0 ? next.m_122427_() : next.m_122428_();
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
        payload.m_128359_("Facing", workspace.getSlopeLayerFacing().m_7912_());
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
        payload.m_128359_("Half", workspace.getSlopeLayerHalf().m_7912_());
        sendPayload(payload);
    }

    private void setWorkspaceSlopeLayerCount(int layerCount) {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        if (workspace == null) {
            return;
        }
        workspace.setSlopeLayerCount(layerCount);
        CompoundTag payload = basePayload("slope_layer_count");
        payload.m_128405_("Count", workspace.getSlopeLayerCount());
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
            next = direction >= 0 ? next.m_122427_() : next.m_122428_();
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
        payload.m_128359_("Facing", workspace.getCopycatStepFacing().m_7912_());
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
        payload.m_128359_("Half", workspace.getCopycatStepHalf().m_7912_());
        sendPayload(payload);
    }

    /**
     * A null direction falls back to NORTH, so a key string is always built.
     */
    private static String directionTranslationKey(Direction direction) {
        Direction safe = direction == null ? Direction.NORTH : direction;
        return "screen.qmodeling.direction." + safe.m_7912_();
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
        return Component.m_237110_("screen.qmodeling.workspace_redstone_model_index",
                Component.m_237113_(Integer.toString(Mth.m_14045_(modelIndex, 0, 14) + 1)));
    }

    /**
     * A null half falls back to BOTTOM.
     */
    private static String halfTranslationKey(Half half) {
        Half safe = half == null ? Half.BOTTOM : half;
        return "screen.qmodeling.half." + safe.m_7912_();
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
        CompoundTag data = selected.getBlockEntityData().m_6426_();
        // 10 is the NBT compound tag type
        if (!data.m_128425_("QModelingTextDisplay", 10)) {
            return;
        }
        CompoundTag textTag = data.m_128469_("QModelingTextDisplay");
        String styleKey = TEXT_STYLE_KEYS[propertyIndex];
        String rawJson = textTag.m_128461_("Text");
        boolean current = readTextStyle(rawJson, styleKey);
        boolean next = direction < 0 ? false : direction > 0 ? true : !current;
        String updated = updateTextJson(rawJson, object -> object.addProperty(styleKey, next));
        textTag.m_128359_("Text", updated);
        // The edited text tag is put back into data before the whole compound is sent for the
        // part's id.
        data.m_128365_("QModelingTextDisplay", textTag);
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
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }
        BlockEntity blockEntity = f_96541_.f_91073_.m_7702_(f_97732_.getWorkspacePos());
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

    /**
     * Any focused EditBox counts, not only numeric ones.
     */
    private boolean isTypingInNumberBox() {
        return m_7222_() instanceof EditBox;
    }

    /**
     * The find and replace boxes count only when both checked flags hold. The code editor counts
     * only while it is open and focused.
     */
    private boolean isTypingInAnyTextInput() {
        if (m_7222_() instanceof EditBox) {
            return true;
        }
        if (codeFindInput != null && codeFindInput.f_93624_ && codeFindInput.m_93696_()) {
            return true;
        }
        if (codeReplaceInput != null && codeReplaceInput.f_93624_ && codeReplaceInput.m_93696_()) {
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
}
