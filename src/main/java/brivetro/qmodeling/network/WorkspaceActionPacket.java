/*
 * Receives one workspace-editor action from a client as a block position plus an NBT compound, and
 * applies it on the server. The compound's "Action" string picks the operation. The codec writes
 * the position and then the NBT, and reads them back in that order. handle checks, in order, that
 * the sender is a server player, that its editor session is on the packed position and that it may
 * still open the editor. It then either moves the freecam or finds the loaded workspace block
 * entity and sends the action to one of its methods. Large model replacements may arrive over
 * several SET_MODEL packets, staged per player in a shared static map until a final chunk applies
 * them.
 */
package brivetro.qmodeling.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import brivetro.qmodeling.block.entity.WorkspaceAnimationEasing;
import brivetro.qmodeling.block.entity.WorkspaceAnimationFinishMode;
import brivetro.qmodeling.block.entity.WorkspaceAnimationRedstonePlaybackMode;
import brivetro.qmodeling.block.entity.WorkspaceAnimationTriggerMode;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspaceCollisionMode;
import brivetro.qmodeling.block.entity.WorkspaceHatchInteractionMode;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.server.WorkspaceAccessController;
import brivetro.qmodeling.session.WorkspaceSessionManager;
import brivetro.qmodeling.util.WorkspaceClipboardCodec;

/**
 * Pairs a workspace position with an action payload; the payload keys each action reads are set by
 * the branch in handle that matches its action name.
 */
public class WorkspaceActionPacket implements CustomPacketPayload {
    public static final Type<WorkspaceActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("qmodeling", "workspace_action"));
    /**
     * ofMember calls encode with the packet and buffer and builds packets through decode, so both
     * must keep the position-before-NBT order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkspaceActionPacket> STREAM_CODEC = StreamCodec.ofMember(WorkspaceActionPacket::encode, WorkspaceActionPacket::decode);

    /**
     * Key under which the action name is stored; the constants from ADD_OFFHAND to LIVE_MIRROR are
     * the values handle compares it against with equals.
     */
    public static final String ACTION = "Action";
    public static final String ADD_OFFHAND = "add_offhand";
    public static final String REMOVE = "remove";
    public static final String TRANSFORM = "transform";
    public static final String MIRROR = "mirror";
    public static final String ROTATE_MODEL_Y = "rotate_model_y";
    public static final String PASTE = "paste";
    public static final String PROPERTY = "property";
    public static final String BILLBOARD = "billboard";
    public static final String VISIBILITY = "visibility";
    public static final String THEME = "theme";
    public static final String SCALE_BEHAVIOR = "scale_behavior";
    public static final String REPLACE_OFFHAND = "replace_offhand";

    public static final String BRIGHTNESS = "brightness";
    public static final String TEXT_UPDATE = "text_update";
    public static final String FOLDER_CREATE = "folder_create";
    public static final String FOLDER_RENAME = "folder_rename";
    public static final String FOLDER_ASSIGN = "folder_assign";
    public static final String FOLDER_DELETE = "folder_delete";

    public static final String FREECAM_MOVE = "freecam_move";
    public static final String FINISH = "finish";
    public static final String SET_MODEL = "set_model";

    public static final String OPEN_OFFSET = "open_offset";
    public static final String HATCH_INTERACTION_MODE = "hatch_interaction_mode";

    public static final String COLLISION_MODE = "collision_mode";
    public static final String SLAB_HALF = "slab_half";
    public static final String STAIR_FACING = "stair_facing";
    public static final String STAIR_HALF = "stair_half";
    public static final String LAYER_DIRECTION = "layer_direction";
    public static final String LAYER_COUNT = "layer_count";
    public static final String SLOPE_LAYER_FACING = "slope_layer_facing";
    public static final String SLOPE_LAYER_HALF = "slope_layer_half";
    public static final String SLOPE_LAYER_COUNT = "slope_layer_count";
    public static final String COPYCAT_STEP_FACING = "copycat_step_facing";
    public static final String COPYCAT_STEP_HALF = "copycat_step_half";
    public static final String CBC_ARMOR = "cbc_armor";
    public static final String CBC_TOUGHNESS = "cbc_toughness";
    public static final String CBC_HARDNESS = "cbc_hardness";
    public static final String BLOCK_BLAST_RESISTANCE = "block_blast_resistance";
    public static final String SEAT_OFFSET = "seat_offset";
    public static final String REDSTONE_MODE = "redstone_mode";
    public static final String REDSTONE_EDIT_MODEL = "redstone_edit_model";
    public static final String REDSTONE_COPY_TO_OTHER = "redstone_copy_to_other";
    public static final String REDSTONE_POWERED_MODEL = "redstone_powered_model";
    public static final String REDSTONE_SIGNAL_SIDE = "redstone_signal_side";
    public static final String REDSTONE_LEVEL_RANGE = "redstone_level_range";
    public static final String ANIMATION_SETTINGS = "animation_settings";
    public static final String ANIMATION_PLAY = "animation_play";
    public static final String ANIMATION_STOP = "animation_stop";
    public static final String ANIMATION_KEYFRAME_SET = "animation_keyframe_set";
    public static final String ANIMATION_KEYFRAME_REMOVE = "animation_keyframe_remove";
    public static final String ANIMATION_EASING = "animation_easing";

    public static final String LIVE_MIRROR = "live_mirror";

    /**
     * Payload keys for model transfer: Parts holds a list of part compounds, Json a string for
     * WorkspaceClipboardCodec, and Reset and Final are byte flags read by the chunked SET_MODEL
     * path.
     */
    private static final String KEY_PARTS = "Parts";
    private static final String KEY_JSON = "Json";
    private static final String KEY_RESET = "Reset";
    private static final String KEY_FINAL = "Final";
    /**
     * Parts staged per player UUID for chunked SET_MODEL. An entry is removed on FINISH, on a
     * session mismatch or lost access in handle, on overflow, and when a Final chunk applies it.
     */
    private static final Map<UUID, List<WorkspacePartData>> PENDING_SET_MODEL = new HashMap<>();
    // Far more parts than one block entity can send to clients; staging beyond it is dropped.
    private static final int MAX_PENDING_SET_MODEL_PARTS = 16384;

    private final BlockPos workspacePos;
    private final CompoundTag payload;

    public WorkspaceActionPacket(BlockPos workspacePos, CompoundTag payload) {
        this.workspacePos = workspacePos;
        this.payload = payload;
    }

    @Override
    public Type<WorkspaceActionPacket> type() {
        return TYPE;
    }

    /**
     * Reads the position first and then the NBT compound, the reverse of encode's writes.
     */
    public static WorkspaceActionPacket decode(FriendlyByteBuf buffer) {
        return new WorkspaceActionPacket(buffer.readBlockPos(), buffer.readNbt());
    }

    public static void encode(WorkspaceActionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.workspacePos);
        buffer.writeNbt(packet.payload);
    }

    /**
     * Dispatches one action. An action name that matches no branch, or a part action without a
     * PartId UUID, falls through every branch and changes nothing.
     */
    public static void handle(WorkspaceActionPacket packet, IPayloadContext context) {
        // Any sender that is not a server player drops the packet.
        if (!(context.player() instanceof ServerPlayer sender)) return;
        String action = packet.payload.getString(ACTION);
        // FINISH is handled before the session check, so a client can always close its session and
        // discard a half-sent model.
        if (FINISH.equals(action)) {
            PENDING_SET_MODEL.remove(sender.getUUID());
            WorkspaceSessionManager.endSession(sender);
            return;
        }
        // The packet position must equal the block of the sender's open session. No session or a
        // mismatch also clears staged parts, so a later chunk cannot add to a model meant for
        // another block.
        BlockPos sessionPos = WorkspaceSessionManager.getSessionBlock(sender.getUUID());
        if (sessionPos == null || !sessionPos.equals(packet.workspacePos)) {
            PENDING_SET_MODEL.remove(sender.getUUID());
            return;
        }
        // Access is checked on every packet; losing it mid-session ends the session and drops
        // staged parts instead of only ignoring this action.
        if (!WorkspaceAccessController.canOpenWorkspaceEditor(sender)) {
            PENDING_SET_MODEL.remove(sender.getUUID());
            WorkspaceSessionManager.endSession(sender);
            return;
        }
        // Freecam movement needs only the session position, so it runs before the chunk and
        // block-entity lookup.
        if (FREECAM_MOVE.equals(action)) {
            handleFreecamMove(sender, sessionPos, packet.payload);
            return;
        }
        // An unloaded chunk, or a block at the position that is not a WorkspaceBlockEntity, drops
        // the action silently.
        if (!sender.level().hasChunkAt(packet.workspacePos)) return;
        BlockEntity blockEntity = sender.level().getBlockEntity(packet.workspacePos);
        if (!(blockEntity instanceof WorkspaceBlockEntity workspace)) return;

        if (ADD_OFFHAND.equals(action)) {
            // Folder is read as a string and passed on with the sender; a missing key gives the
            // empty string.
            workspace.addPartFromPlayerOffhand(sender, packet.payload.getString("Folder"));
        } else if (REMOVE.equals(action)) {
            // Actions on several parts take their targets from readIds, so an absent or malformed
            // Ids list yields an empty set, not an error.
            workspace.removeParts(readIds(packet.payload));
        } else if (MIRROR.equals(action)) {
            workspace.mirror(packet.payload.getString("Axis"), readIds(packet.payload));
        } else if (ROTATE_MODEL_Y.equals(action)) {
            // QuarterTurns is passed as read, with no range check here; a missing key gives 0.
            workspace.rotateModelYQuarter(packet.payload.getInt("QuarterTurns"), readIds(packet.payload));
        } else if (OPEN_OFFSET.equals(action)) {
            // A missing or non-compound Offset is passed as Vec3.ZERO.
            workspace.setOpenModelOffset(readVec3(packet.payload, "Offset", Vec3.ZERO));
        } else if (HATCH_INTERACTION_MODE.equals(action)) {
            workspace.setHatchInteractionMode(WorkspaceHatchInteractionMode.fromName(packet.payload.getString("Mode")));
        } else if (COLLISION_MODE.equals(action)) {
            workspace.setCollisionMode(WorkspaceCollisionMode.fromName(packet.payload.getString("Mode")));
        } else if (SLAB_HALF.equals(action)) {
            // parseHalf turns unknown or blank names into BOTTOM, so each half setter here
            // receives a Half value, never null.
            workspace.setSlabHalf(parseHalf(packet.payload.getString("Half")));
        } else if (STAIR_FACING.equals(action)) {
            // Facing names go through Direction.byName with no fallback in this class, unlike the
            // half names.
            workspace.setStairFacing(Direction.byName(packet.payload.getString("Facing")));
        } else if (STAIR_HALF.equals(action)) {
            workspace.setStairHalf(parseHalf(packet.payload.getString("Half")));
        } else if (LAYER_DIRECTION.equals(action)) {
            workspace.setLayerDirection(Direction.byName(packet.payload.getString("Direction")));
        } else if (LAYER_COUNT.equals(action)) {
            // Count is passed unchecked; any range limit is left to the block entity.
            workspace.setLayerCount(packet.payload.getInt("Count"));
        } else if (SLOPE_LAYER_FACING.equals(action)) {
            workspace.setSlopeLayerFacing(Direction.byName(packet.payload.getString("Facing")));
        } else if (SLOPE_LAYER_HALF.equals(action)) {
            workspace.setSlopeLayerHalf(parseHalf(packet.payload.getString("Half")));
        } else if (SLOPE_LAYER_COUNT.equals(action)) {
            workspace.setSlopeLayerCount(packet.payload.getInt("Count"));
        } else if (COPYCAT_STEP_FACING.equals(action)) {
            workspace.setCopycatStepFacing(Direction.byName(packet.payload.getString("Facing")));
        } else if (COPYCAT_STEP_HALF.equals(action)) {
            workspace.setCopycatStepHalf(parseHalf(packet.payload.getString("Half")));
        } else if (CBC_ARMOR.equals(action)) {
            // The armor, toughness, hardness and blast values are read with getDouble, so a
            // missing key gives 0.0.
            workspace.setCbcArmor(packet.payload.getDouble("Armor"));
        } else if (CBC_TOUGHNESS.equals(action)) {
            workspace.setCbcToughness(packet.payload.getDouble("Toughness"));
        } else if (CBC_HARDNESS.equals(action)) {
            workspace.setCbcHardness(packet.payload.getDouble("Hardness"));
        } else if (BLOCK_BLAST_RESISTANCE.equals(action)) {
            workspace.setBlockBlastResistance(packet.payload.getDouble("BlastResistance"));
        } else if (SEAT_OFFSET.equals(action)) {
            workspace.setSeatOffset(readVec3(packet.payload, "Offset", Vec3.ZERO));
        } else if (REDSTONE_MODE.equals(action)) {
            // A string Mode takes precedence; without it the boolean Enabled form of
            // setRedstoneMode is called.
            if (packet.payload.contains("Mode", Tag.TAG_STRING)) {
                workspace.setRedstoneMode(WorkspaceRedstoneMode.fromName(packet.payload.getString("Mode")));
            } else {
                workspace.setRedstoneMode(packet.payload.getBoolean("Enabled"));
            }
        } else if (REDSTONE_EDIT_MODEL.equals(action)) {
            // TAG_ANY_NUMERIC accepts a byte, short, int or other numeric tag, so any numeric
            // ModelIndex selects the indexed form; otherwise the Secondary boolean is used.
            if (packet.payload.contains("ModelIndex", Tag.TAG_ANY_NUMERIC)) {
                workspace.setRedstoneEditingModelIndex(packet.payload.getInt("ModelIndex"));
            } else {
                workspace.setRedstoneEditingSecondary(packet.payload.getBoolean("Secondary"));
            }
        } else if (REDSTONE_COPY_TO_OTHER.equals(action)) {
            // With a numeric ModelIndex the current parts are copied to that model; without one
            // the no-argument copy is called.
            if (packet.payload.contains("ModelIndex", Tag.TAG_ANY_NUMERIC)) {
                workspace.copyCurrentPartsToRedstoneModel(packet.payload.getInt("ModelIndex"));
            } else {
                workspace.copyCurrentPartsToOtherRedstoneModel();
            }
        } else if (REDSTONE_POWERED_MODEL.equals(action)) {
            workspace.setRedstonePoweredModelIndex(packet.payload.getInt("ModelIndex"));
        } else if (REDSTONE_SIGNAL_SIDE.equals(action)) {
            // Side is parsed once, then applied either to one model index or to the single signal
            // side.
            WorkspaceRedstoneSide side = WorkspaceRedstoneSide.fromName(packet.payload.getString("Side"));
            if (packet.payload.contains("ModelIndex", Tag.TAG_ANY_NUMERIC)) {
                workspace.setRedstoneModelSide(packet.payload.getInt("ModelIndex"), side);
            } else {
                workspace.setRedstoneSignalSide(side);
            }
        } else if (REDSTONE_LEVEL_RANGE.equals(action)) {
            // ModelIndex, Min and Max are passed unchecked; each missing key reads as 0.
            workspace.setRedstoneLevelRange(packet.payload.getInt("ModelIndex"), packet.payload.getInt("Min"), packet.payload.getInt("Max"));
        } else if (ANIMATION_SETTINGS.equals(action)) {
            // Each animation setting is applied only when its key is present with the right tag
            // type, so a client can send only the fields it changed. A missing Slot reads as 0.
            int slot = packet.payload.getInt("Slot");
            // Start and End go into one range call, and the absent end keeps the slot's current
            // value. Example: with a current range of 0 to 40 and only Start 10 sent, this calls
            // setAnimationRange(slot, 10, 40).
            if (packet.payload.contains("Start", Tag.TAG_ANY_NUMERIC) || packet.payload.contains("End", Tag.TAG_ANY_NUMERIC)) {
                int start = packet.payload.contains("Start", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("Start") : workspace.getAnimationStart(slot);
                int end = packet.payload.contains("End", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("End") : workspace.getAnimationEnd(slot);
                workspace.setAnimationRange(slot, start, end);
            }
            if (packet.payload.contains("Duration", Tag.TAG_ANY_NUMERIC)) workspace.setAnimationDuration(slot, packet.payload.getInt("Duration"));
            // Loop must be a byte tag, the type that CompoundTag.putBoolean writes.
            if (packet.payload.contains("Loop", Tag.TAG_BYTE)) workspace.setAnimationLoop(slot, packet.payload.getBoolean("Loop"));
            if (packet.payload.contains("Trigger", Tag.TAG_STRING)) workspace.setAnimationTriggerMode(slot, WorkspaceAnimationTriggerMode.fromName(packet.payload.getString("Trigger")));
            if (packet.payload.contains("RedstonePlayback", Tag.TAG_STRING)) workspace.setAnimationRedstonePlaybackMode(slot, WorkspaceAnimationRedstonePlaybackMode.fromName(packet.payload.getString("RedstonePlayback")));
            if (packet.payload.contains("SignalSide", Tag.TAG_STRING)) workspace.setAnimationSignalSide(slot, WorkspaceRedstoneSide.fromName(packet.payload.getString("SignalSide")));
            // Signal bounds are merged like Start and End. Example: with a current range of 0 to
            // 15 and only SignalMax 7 sent, this calls setAnimationSignalRange(slot, 0, 7).
            if (packet.payload.contains("SignalMin", Tag.TAG_ANY_NUMERIC) || packet.payload.contains("SignalMax", Tag.TAG_ANY_NUMERIC)) {
                workspace.setAnimationSignalRange(slot,
                        packet.payload.contains("SignalMin", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("SignalMin") : workspace.getAnimationSignalMin(slot),
                        packet.payload.contains("SignalMax", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("SignalMax") : workspace.getAnimationSignalMax(slot));
            }
            if (packet.payload.contains("Finish", Tag.TAG_STRING)) workspace.setAnimationFinishMode(slot, WorkspaceAnimationFinishMode.fromName(packet.payload.getString("Finish")));
        } else if (ANIMATION_PLAY.equals(action)) {
            workspace.playAnimation(packet.payload.getInt("Slot"));
        } else if (ANIMATION_STOP.equals(action)) {
            workspace.stopAnimation();
        } else if (ANIMATION_KEYFRAME_SET.equals(action) && packet.payload.hasUUID("PartId")) {
            workspace.setAnimationKeyframe(packet.payload.getUUID("PartId"), packet.payload.getInt("Slot"), packet.payload.getInt("Time"),
                    readVec3(packet.payload, "Position", Vec3.ZERO),
                    readVec3(packet.payload, "Rotation", Vec3.ZERO),
                    readVec3(packet.payload, "Scale", new Vec3(1.0D, 1.0D, 1.0D)),
                    !packet.payload.contains("Visible", Tag.TAG_BYTE) || packet.payload.getBoolean("Visible"),
                    packet.payload.contains("Brightness", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("Brightness") : 0);
        } else if (ANIMATION_KEYFRAME_REMOVE.equals(action) && packet.payload.hasUUID("PartId")) {
            // Slot and Time are read with getInt, so a missing Time targets the keyframe at time
            // 0.
            workspace.removeAnimationKeyframe(packet.payload.getUUID("PartId"), packet.payload.getInt("Slot"), packet.payload.getInt("Time"));
        } else if (ANIMATION_EASING.equals(action) && packet.payload.hasUUID("PartId")) {
            // Time falls back to 0 when absent, and the Easing name is resolved by
            // WorkspaceAnimationEasing.byName.
            workspace.setAnimationEasing(packet.payload.getUUID("PartId"), packet.payload.getInt("Slot"),
                    packet.payload.contains("Time", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("Time") : 0,
                    WorkspaceAnimationEasing.byName(packet.payload.getString("Easing")));
        } else if (LIVE_MIRROR.equals(action)) {
            // Accepted but ignored on the server.
        } else if (TRANSFORM.equals(action) && packet.payload.hasUUID("PartId")) {
            // All three vectors are sent to updateTransform. An absent one is passed as zero, or
            // as 1,1,1 for scale, rather than as the part's current value.
            workspace.updateTransform(packet.payload.getUUID("PartId"),
                    readVec3(packet.payload, "Position", Vec3.ZERO),
                    readVec3(packet.payload, "Rotation", Vec3.ZERO),
                    readVec3(packet.payload, "Scale", new Vec3(1.0D, 1.0D, 1.0D)));
        } else if (PROPERTY.equals(action) && packet.payload.hasUUID("PartId")) {
            // Property and Value are free-form strings passed straight through to setProperty.
            workspace.setProperty(packet.payload.getUUID("PartId"), packet.payload.getString("Property"), packet.payload.getString("Value"));
        } else if (BILLBOARD.equals(action) && packet.payload.hasUUID("PartId")) {
            UUID partId = packet.payload.getUUID("PartId");
            boolean enabled = packet.payload.getBoolean("Enabled");
            // Any of Axis, Glowing or GlowColor selects the full display call, with defaults of
            // axis "all", glowing false, mode "edge" and colour 0xFFFFFF. GlowMode alone does not
            // select it, and a payload with only Enabled uses setBillboard.
            if (packet.payload.contains("Axis", Tag.TAG_STRING) || packet.payload.contains("Glowing", Tag.TAG_BYTE) || packet.payload.contains("GlowColor", Tag.TAG_ANY_NUMERIC)) {
                workspace.setDisplaySettings(partId, enabled,
                        packet.payload.contains("Axis", Tag.TAG_STRING) ? packet.payload.getString("Axis") : "all",
                        packet.payload.contains("Glowing", Tag.TAG_BYTE) && packet.payload.getBoolean("Glowing"),
                        packet.payload.contains("GlowMode", Tag.TAG_STRING) ? packet.payload.getString("GlowMode") : "edge",
                        packet.payload.contains("GlowColor", Tag.TAG_ANY_NUMERIC) ? packet.payload.getInt("GlowColor") : 0xFFFFFF);
            } else {
                workspace.setBillboard(partId, enabled);
            }
        } else if (VISIBILITY.equals(action)) {
            // Visible applies to every id from readIds; a missing key reads as false.
            workspace.setVisibility(readIds(packet.payload), packet.payload.getBoolean("Visible"));
        } else if (REPLACE_OFFHAND.equals(action)) {
            workspace.replacePartsFromPlayerOffhand(sender, readIds(packet.payload));
        } else if (BRIGHTNESS.equals(action)) {
            // One Brightness value from getInt is applied to every listed part.
            workspace.setBrightness(readIds(packet.payload), packet.payload.getInt("Brightness"));
        } else if (TEXT_UPDATE.equals(action) && packet.payload.hasUUID("PartId")) {
            // A missing or non-compound TextData becomes an empty compound, so the part's data is
            // still set rather than skipped.
            CompoundTag textData = packet.payload.contains("TextData", Tag.TAG_COMPOUND) ? packet.payload.getCompound("TextData") : new CompoundTag();
            workspace.setPartBlockEntityData(packet.payload.getUUID("PartId"), textData);
        } else if (FOLDER_CREATE.equals(action)) {
            workspace.createFolder(packet.payload.getString("Folder"));
        } else if (FOLDER_RENAME.equals(action)) {
            // Old and new folder names are passed as read, with no check in this class that they
            // differ or exist.
            workspace.renameFolder(packet.payload.getString("OldFolder"), packet.payload.getString("NewFolder"));
        } else if (FOLDER_ASSIGN.equals(action)) {
            workspace.assignFolder(readIds(packet.payload), packet.payload.getString("Folder"));
        } else if (FOLDER_DELETE.equals(action)) {
            workspace.deleteFolder(packet.payload.getString("Folder"));
        } else if (THEME.equals(action)) {
            // The Hex string is passed on unvalidated.
            workspace.setThemeHex(packet.payload.getString("Hex"));
        } else if (SCALE_BEHAVIOR.equals(action)) {
            workspace.setYuushyaScaleMode(packet.payload.getBoolean("YuushyaMode"));
        } else if (PASTE.equals(action)) {
            // PASTE takes either a Parts list or a Json string. Only the Json form is checked with
            // isNonEmptyModelJsonButDecodedEmpty, and if that returns true the paste is dropped
            // rather than appending nothing.
            List<WorkspacePartData> imported = readPartsFromPayload(packet.payload);
            if (!packet.payload.contains(KEY_PARTS, Tag.TAG_LIST)
                    && WorkspaceClipboardCodec.isNonEmptyModelJsonButDecodedEmpty(packet.payload.getString(KEY_JSON), imported)) {
                return;
            }
            // When isImageEnabled is false, image display parts are stripped before appending;
            // both SET_MODEL paths apply the same filter.
            if (!WorkspaceAccessController.isImageEnabled()) imported.removeIf(WorkspacePartData::isImageDisplayPart);
            workspace.appendParts(imported);
        } else if (SET_MODEL.equals(action)) {
            // Any of Parts, Reset or Final selects the chunked path; only a packet with none of
            // them is read as one Json model.
            if (packet.payload.contains(KEY_PARTS, Tag.TAG_LIST) || packet.payload.contains(KEY_RESET, Tag.TAG_BYTE) || packet.payload.contains(KEY_FINAL, Tag.TAG_BYTE)) {
                handleSetModelChunks(sender, workspace, packet.payload);
                return;
            }
            String rawJson = packet.payload.getString(KEY_JSON);
            // explicitEmpty lets a client clear the model on purpose. Otherwise a failed decode,
            // or a list left empty after image filtering, returns early so replaceAllParts is not
            // called with nothing.
            boolean explicitEmpty = WorkspaceClipboardCodec.isExplicitEmptyModel(rawJson);
            List<WorkspacePartData> imported = WorkspaceClipboardCodec.decode(rawJson);
            if (!explicitEmpty && WorkspaceClipboardCodec.isNonEmptyModelJsonButDecodedEmpty(rawJson, imported)) {
                return;
            }
            if (!WorkspaceAccessController.isImageEnabled()) imported.removeIf(WorkspacePartData::isImageDisplayPart);
            if (!explicitEmpty && imported.isEmpty()) return;
            workspace.replaceAllParts(imported);
        }
    }

    /**
     * Moves the player by a relative Movement vector and applies the sent view angles. Yaw and
     * Pitch fall back to the player's current rotation unless they are float tags.
     */
    private static void handleFreecamMove(ServerPlayer sender, BlockPos sessionPos, CompoundTag payload) {
        Vec3 movement = readVec3(payload, "Movement", Vec3.ZERO);
        float yaw = payload.contains("Yaw", Tag.TAG_FLOAT) ? payload.getFloat("Yaw") : sender.getYRot();
        float pitch = payload.contains("Pitch", Tag.TAG_FLOAT) ? payload.getFloat("Pitch") : sender.getXRot();
        // A move may not leave the editor's reach (16 blocks from the block centre, as the menu
        // requires); a farther one only turns the player and puts it back where it was.
        if (movement.lengthSqr() > 0.000001D && sender.position().add(movement).distanceToSqr(sessionPos.getCenter()) <= 256.0D) {
            sender.moveTo(sender.getX() + movement.x, sender.getY() + movement.y, sender.getZ() + movement.z, yaw, pitch);
        } else {
            sender.setYRot(yaw);
            sender.setXRot(pitch);
            sender.connection.resetPosition();
        }
        // Head and body yaw are set after either branch, so they follow the sent yaw whether or
        // not the move was accepted.
        sender.yHeadRot = yaw;
        sender.setYBodyRot(yaw);
    }

    /**
     * Returns fallback only when the key is absent or not a compound; a present compound missing
     * X, Y or Z reads that axis as 0.0.
     */
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.contains(key, Tag.TAG_COMPOUND)) return fallback;
        CompoundTag vec = tag.getCompound(key);
        return new Vec3(vec.getDouble("X"), vec.getDouble("Y"), vec.getDouble("Z"));
    }

    /**
     * Matches either the serialized name or the enum constant name, ignoring case, so "top" and
     * "TOP" both give TOP; null, blank and unknown names give BOTTOM.
     */
    private static Half parseHalf(String name) {
        if (name == null || name.isBlank()) return Half.BOTTOM;
        for (Half half : Half.values()) {
            if (half.getSerializedName().equalsIgnoreCase(name) || half.name().equalsIgnoreCase(name)) return half;
        }
        return Half.BOTTOM;
    }

    /**
     * Collects ids into a set, so duplicates collapse; non-string entries and strings that
     * UUID.fromString rejects are skipped without error.
     */
    private static Set<UUID> readIds(CompoundTag tag) {
        Set<UUID> ids = new HashSet<>();
        if (!tag.contains("Ids", Tag.TAG_LIST)) return ids;
        ListTag list = tag.getList("Ids", Tag.TAG_STRING);
        for (Tag entry : list) {
            if (entry instanceof StringTag stringTag) {
                try {
                    ids.add(UUID.fromString(stringTag.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return ids;
    }

    /**
     * A Parts list takes precedence over Json when both are present; either source may produce an
     * empty list.
     */
    private static List<WorkspacePartData> readPartsFromPayload(CompoundTag payload) {
        if (payload.contains(KEY_PARTS, Tag.TAG_LIST)) {
            return readPartsList(payload.getList(KEY_PARTS, Tag.TAG_COMPOUND));
        }
        return WorkspaceClipboardCodec.decode(payload.getString(KEY_JSON));
    }

    /**
     * Non-compound entries are skipped, and each compound becomes one part through
     * WorkspacePartData.fromTag, in list order.
     */
    private static List<WorkspacePartData> readPartsList(ListTag listTag) {
        List<WorkspacePartData> imported = new ArrayList<>();
        for (Tag entry : listTag) {
            if (entry instanceof CompoundTag partTag) {
                imported.add(WorkspacePartData.fromTag(partTag));
            }
        }
        return imported;
    }

    /**
     * Gathers parts across packets: Reset clears this player's staging, Parts appends, and Final
     * applies the result and forgets it. One packet may carry all three to replace the model at
     * once. Example: chunks of 5000, 5000, 5000 and 2000 parts reach 17000 on the fourth, over
     * 16384, so everything staged is dropped and that chunk's Final is ignored.
     */
    private static void handleSetModelChunks(ServerPlayer sender, WorkspaceBlockEntity workspace, CompoundTag payload) {
        UUID playerId = sender.getUUID();
        // computeIfAbsent returns the list stored in the map, so the clear and addAll below change
        // the staged entry in place.
        List<WorkspacePartData> staged = PENDING_SET_MODEL.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        if (payload.getBoolean(KEY_RESET)) {
            staged.clear();
        }
        if (payload.contains(KEY_PARTS, Tag.TAG_LIST)) {
            staged.addAll(readPartsList(payload.getList(KEY_PARTS, Tag.TAG_COMPOUND)));
        }
        // Overflow drops all staged parts, not only the latest chunk, and returns before Final is
        // read; a later chunk starts from a new empty list.
        if (staged.size() > MAX_PENDING_SET_MODEL_PARTS) {
            PENDING_SET_MODEL.remove(playerId);
            return;
        }
        // Without Final, the parts stay staged for the next packet.
        if (!payload.getBoolean(KEY_FINAL)) return;
        // The entry is removed before filtering, and the local list is used from here on. Unlike
        // the Json path, an empty final list is still passed to replaceAllParts.
        PENDING_SET_MODEL.remove(playerId);
        if (!WorkspaceAccessController.isImageEnabled()) {
            staged.removeIf(WorkspacePartData::isImageDisplayPart);
        }
        workspace.replaceAllParts(staged);
    }
}
