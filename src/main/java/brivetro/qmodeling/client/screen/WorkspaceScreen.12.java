package brivetro.qmodeling.client.screen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.client.widget.StyledButton;
import brivetro.qmodeling.menu.WorkspaceMenu;

/**
 * Container screen for the workspace menu. Its property rows are identified only by index, and the
 * same index means the same row in the display code and in the click handling.
 */
public class WorkspaceScreen extends AbstractContainerScreen<WorkspaceMenu> {
    private TransformMode mode = TransformMode.NORMAL;

    /**
     * These three lists are parallel: entry i of each is the value, minus and plus button of one
     * row. Rows are read from all three at the same index, so minus and plus must hold at least as
     * many entries as the value list.
     */
    private final List<Button> propertyValueButtons = new ArrayList<>();
    private final List<Button> propertyMinusButtons = new ArrayList<>();
    private final List<Button> propertyPlusButtons = new ArrayList<>();

    private EditBox workspaceArmorInput;
    private EditBox workspaceToughnessInput;
    private EditBox workspaceHardnessInput;
    private EditBox workspaceBlastResistanceInput;
    private StyledButton visibilityButton;

    /**
     * Refreshes the rows and edit boxes for numeric mode from the workspace entity. The row
     * meanings (0 collision, 1-4 numeric stats, 5-11 redstone, 12-14 collision details) must stay
     * in step with cycleWorkspaceNumericProperty. Any row past 14 is switched off and shows "-".
     */
    private void updateWorkspaceNumericButtons() {
        WorkspaceBlockEntity workspace = getWorkspaceEntity();
        // With no workspace entity, every row is switched off and shows "-". Edit boxes are
        // cleared unless m_93696_ reports true for them.
        if (workspace == null) {
            for (int i = 0; i < this.propertyValueButtons.size(); i++) {
                Button valueButton = this.propertyValueButtons.get(i);
                valueButton.f_93623_ = false;
                valueButton.m_93666_(Component.m_237113_("-"));
                Button minusButton = this.propertyMinusButtons.get(i);
                Button plusButton = this.propertyPlusButtons.get(i);
                minusButton.f_93623_ = false;
                plusButton.f_93623_ = false;
                syncPropertyRowTooltips(valueButton, minusButton, plusButton);
            }
            for (EditBox input : Arrays.<EditBox>asList(this.workspaceArmorInput, this.workspaceToughnessInput,
                    this.workspaceHardnessInput, this.workspaceBlastResistanceInput)) {
                if (input != null && !input.m_93696_()) {
                    input.m_94144_("");
                }
            }
            return;
        }

        for (int i = 0; i < this.propertyValueButtons.size(); i++) {
            Button valueButton = this.propertyValueButtons.get(i);
            Button minusButton = this.propertyMinusButtons.get(i);
            Button plusButton = this.propertyPlusButtons.get(i);
            if (i == 0) {
                valueButton.f_93623_ = true;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_collision",
                        Component.m_237115_(workspace.getCollisionMode().translationKey())));
            } else if (i == 1) {
                // Rows 1-4 only carry a label; their numbers live in the four edit boxes filled at
                // the end of this method.
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237115_("screen.qmodeling.workspace_cbc_armor_row"));
            } else if (i == 2) {
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237115_("screen.qmodeling.workspace_cbc_toughness_row"));
            } else if (i == 3) {
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237115_("screen.qmodeling.workspace_cbc_hardness_row"));
            } else if (i == 4) {
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                valueButton.m_93666_(Component.m_237115_("screen.qmodeling.workspace_block_blast_resistance_row"));
            } else if (i == 5) {
                valueButton.f_93623_ = true;
                minusButton.f_93623_ = true;
                plusButton.f_93623_ = true;
                Component powered = Component.m_237115_(workspace.isRedstonePoweredLive()
                        ? "screen.qmodeling.workspace_redstone_signal.powered"
                        : "screen.qmodeling.workspace_redstone_signal.unpowered");
                valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_mode_setting",
                        Component.m_237115_(workspace.getRedstoneModeSetting().translationKey()), powered));
            } else if (i == 6) {
                // active is always true here, so the "-" branch of rows 6 and 7 is never taken.
                boolean active = true;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (active) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_side_setting",
                            Component.m_237115_(workspace.getRedstoneSignalSide().translationKey()),
                            Component.m_237113_(Integer.toString(workspace.getRedstoneSignalLevelLive()))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 7) {
                boolean active = true;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (active) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_variant",
                            redstoneModelLabel(workspace.getRedstoneEditingModelIndex())));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 8) {
                // Row 8 is switched off in every mode and only shows a label in BINARY mode.
                // Clicks on it are ignored as well.
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.BINARY;
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = false;
                plusButton.f_93623_ = false;
                if (active) {
                    valueButton.m_93666_(Component.m_237115_("screen.qmodeling.workspace_redstone_binary_by_side"));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 9) {
                // Rows 9 and 10 show the level bounds of the model currently being edited, and
                // only in LEVELS mode.
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (active) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_level_min",
                            Component.m_237113_(Integer.toString(workspace.getRedstoneLevelMin(workspace.getRedstoneEditingModelIndex())))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 10) {
                boolean active = workspace.getRedstoneModeSetting() == WorkspaceRedstoneMode.LEVELS;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (active) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_level_max",
                            Component.m_237113_(Integer.toString(workspace.getRedstoneLevelMax(workspace.getRedstoneEditingModelIndex())))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 11) {
                // Row 11 is read-only and reports the model being rendered, which can differ from
                // the one being edited in row 7.
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = false;
                plusButton.f_93623_ = false;
                valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_redstone_active_model",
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
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (workspaceMode == WorkspaceCollisionMode.SLAB) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_slab_half",
                            Component.m_237115_(halfTranslationKey(workspace.getSlabHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.STAIR) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_stair_facing",
                            Component.m_237115_(directionTranslationKey(workspace.getStairFacing()))));
                } else if (workspaceMode == WorkspaceCollisionMode.LAYER) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_layer_direction",
                            Component.m_237115_(directionTranslationKey(workspace.getLayerDirection()))));
                } else if (workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_slope_layer_facing",
                            Component.m_237115_(directionTranslationKey(workspace.getSlopeLayerFacing()))));
                } else if (workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_copycat_step_facing",
                            Component.m_237115_(directionTranslationKey(workspace.getCopycatStepFacing()))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 13) {
                WorkspaceCollisionMode workspaceMode = workspace.getCollisionMode();
                boolean active = workspaceMode == WorkspaceCollisionMode.STAIR
                        || workspaceMode == WorkspaceCollisionMode.LAYER
                        || workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER
                        || workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (workspaceMode == WorkspaceCollisionMode.STAIR) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_stair_half",
                            Component.m_237115_(halfTranslationKey(workspace.getStairHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.LAYER) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_layer_count",
                            Component.m_237113_(Integer.toString(workspace.getLayerCount()))));
                } else if (workspaceMode == WorkspaceCollisionMode.SLOPE_LAYER) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_slope_layer_half",
                            Component.m_237115_(halfTranslationKey(workspace.getSlopeLayerHalf()))));
                } else if (workspaceMode == WorkspaceCollisionMode.COPYCAT_STEP) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_copycat_step_half",
                            Component.m_237115_(halfTranslationKey(workspace.getCopycatStepHalf()))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else if (i == 14) {
                // Row 14 exists only for SLOPE_LAYER, which has a third setting (its layer count).
                boolean active = workspace.getCollisionMode() == WorkspaceCollisionMode.SLOPE_LAYER;
                valueButton.f_93623_ = active;
                minusButton.f_93623_ = active;
                plusButton.f_93623_ = active;
                if (active) {
                    valueButton.m_93666_(Component.m_237110_("screen.qmodeling.workspace_slope_layer_count",
                            Component.m_237113_(Integer.toString(workspace.getSlopeLayerCount()))));
                } else {
                    valueButton.m_93666_(Component.m_237113_("-"));
                }
            } else {
                valueButton.f_93623_ = false;
                minusButton.f_93623_ = false;
                plusButton.f_93623_ = false;
                valueButton.m_93666_(Component.m_237113_("-"));
            }
            syncPropertyRowTooltips(valueButton, minusButton, plusButton);
        }
        // An edit box for which m_93696_ returns true keeps its current text instead of being
        // overwritten from the entity on every refresh.
        if (this.workspaceArmorInput != null && !this.workspaceArmorInput.m_93696_()) {
            this.workspaceArmorInput.m_94144_(format(workspace.getCbcArmor()));
        }
        if (this.workspaceToughnessInput != null && !this.workspaceToughnessInput.m_93696_()) {
            this.workspaceToughnessInput.m_94144_(format(workspace.getCbcToughness()));
        }
        if (this.workspaceHardnessInput != null && !this.workspaceHardnessInput.m_93696_()) {
            this.workspaceHardnessInput.m_94144_(format(workspace.getCbcHardness()));
        }
        if (this.workspaceBlastResistanceInput != null && !this.workspaceBlastResistanceInput.m_93696_()) {
            this.workspaceBlastResistanceInput.m_94144_(format(workspace.getBlockBlastResistance()));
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
            this.visibilityButton.f_93623_ = false;
            this.visibilityButton.setAccent(false);
            this.visibilityButton.m_93666_(Component.m_237113_("◎"));
            return;
        }
        boolean visible = selected.isVisible();
        this.visibilityButton.f_93623_ = true;
        this.visibilityButton.setAccent(visible);
        this.visibilityButton.m_93666_(Component.m_237113_(visible ? "◎" : "○"));
    }

    /**
     * Raw Property type, so any property of the state can be passed. Returns the property's string
     * form of its current value.
     */
    private static String getPropertyValue(BlockState state, Property property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /**
     * Billboarding is offered only for block parts: not text, image or item display parts, and not
     * states for which m_60795_ is true. When offered, it takes row 0 of the property list.
     */
    private boolean supportsBillboardProperty(WorkspacePartData selected) {
        return selected != null
                && !selected.isTextDisplayPart()
                && !selected.isImageDisplayPart()
                && !selected.isItemDisplayPart()
                && !selected.getBlockState().m_60795_();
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
        payload.m_128362_("PartId", selected.getId());
        payload.m_128379_("Enabled", enabled);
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
        List<Property<?>> properties = new ArrayList<>(selected.getBlockState().m_61147_());
        // Row 0 is taken by the billboard toggle when the part supports it.
        int actualPropertyIndex = supportsBillboardProperty(selected) ? propertyIndex - 1 : propertyIndex;
        // Out-of-range rows are ignored. For example, with billboarding offered, row 3 maps to
        // block property 2, and any row at or past size + 1 does nothing.
        if (actualPropertyIndex < 0 || actualPropertyIndex >= properties.size()) {
            return;
        }
        Property property = properties.get(actualPropertyIndex);
        List possibleValues = new ArrayList<>(property.m_6908_());
        if (possibleValues.isEmpty()) {
            return;
        }
        Comparable current = selected.getBlockState().m_61143_(property);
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
        payload.m_128362_("PartId", selected.getId());
        payload.m_128359_("Property", property.m_61708_());
        payload.m_128359_("Value", property.m_6940_(next));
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
            payload.m_128359_("Mode", next.serializedName());
            sendPayload(payload);
            return;
        }
        if (propertyIndex == 1) {
            // For rows 1-4, clicking the value button moves input to the matching edit box instead
            // of changing the number. Minus and plus add the direction to the current value, e.g.
            // armor 5 with -1 becomes 4.
            if (direction == 0) {
                if (this.workspaceArmorInput != null) {
                    this.workspaceArmorInput.m_93692_(true);
                    m_7522_(this.workspaceArmorInput);
                }
                return;
            }
            setWorkspaceArmorAbsolute(workspace.getCbcArmor() + direction);
            return;
        }
        if (propertyIndex == 2) {
            if (direction == 0) {
                if (this.workspaceToughnessInput != null) {
                    this.workspaceToughnessInput.m_93692_(true);
                    m_7522_(this.workspaceToughnessInput);
                }
                return;
            }
            setWorkspaceToughnessAbsolute(workspace.getCbcToughness() + direction);
            return;
        }
        if (propertyIndex == 3) {
            if (direction == 0) {
                if (this.workspaceHardnessInput != null) {
                    this.workspaceHardnessInput.m_93692_(true);
                    m_7522_(this.workspaceHardnessInput);
                }
                return;
            }
            setWorkspaceHardnessAbsolute(workspace.getCbcHardness() + direction);
            return;
        }
        if (propertyIndex == 4) {
            if (direction == 0) {
                if (this.workspaceBlastResistanceInput != null) {
                    this.workspaceBlastResistanceInput.m_93692_(true);
                    m_7522_(this.workspaceBlastResistanceInput);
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
}
