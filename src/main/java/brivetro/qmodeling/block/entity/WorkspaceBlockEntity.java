/*
 * Holds a block-attached model built from placed block parts, saves it as NBT and chooses what to
 * render from redstone input, door or trapdoor open state and keyframe animation slots. Edits go
 * through the parts list, a working copy of one of fifteen stored models chosen by the editing
 * index; markChanged writes that copy back into its model and rebuilds it from a fresh copy.
 * serverTick ends finished redstone animations, polls neighbour signals to switch models and start
 * or stop animations, and plays the sounds of visible emitter parts. Clients receive the whole
 * saved tag and only re-render.
 */
package brivetro.qmodeling.block.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import brivetro.qmodeling.block.WorkspaceBlock;
import brivetro.qmodeling.item.WorkspaceBlockItem;
import brivetro.qmodeling.menu.WorkspaceMenu;
import brivetro.qmodeling.registry.ModBlockEntities;
import brivetro.qmodeling.server.WorkspaceRuntimeSettings;

/**
 * One instance per placed workspace block; as a menu provider it opens WorkspaceMenu for that
 * block, and its redstone and animation storage is filled with defaults before any data is loaded.
 */
public class WorkspaceBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Key of the top-level part list, which holds the parts of the editing model as they stood at
     * the last save.
     */
    private static final String KEY_PARTS = "Parts";

    private static final String KEY_FOLDERS = "Folders";
    private static final String KEY_FOLDER_COLORS = "FolderColors";
    private static final String KEY_THEME_HEX = "ThemeHex";
    private static final String KEY_SCALE_BEHAVIOR = "ScaleBehavior";
    private static final String KEY_OPEN_OFFSET = "OpenOffset";
    private static final String KEY_HATCH_INTERACTION_MODE = "HatchInteractionMode";
    private static final String KEY_COLLISION_MODE = "CollisionMode";
    private static final String KEY_SLAB_HALF = "SlabHalf";
    private static final String KEY_STAIR_FACING = "StairFacing";
    private static final String KEY_STAIR_HALF = "StairHalf";
    private static final String KEY_LAYER_DIRECTION = "LayerDirection";
    private static final String KEY_LAYER_COUNT = "LayerCount";
    private static final String KEY_SLOPE_LAYER_FACING = "SlopeLayerFacing";
    private static final String KEY_SLOPE_LAYER_HALF = "SlopeLayerHalf";
    private static final String KEY_SLOPE_LAYER_COUNT = "SlopeLayerCount";
    private static final String KEY_COPYCAT_STEP_FACING = "CopycatStepFacing";
    private static final String KEY_COPYCAT_STEP_HALF = "CopycatStepHalf";
    private static final String KEY_CBC_ARMOR = "CbcArmor";
    private static final String KEY_CBC_TOUGHNESS = "CbcToughness";
    private static final String KEY_CBC_HARDNESS = "CbcHardness";
    private static final String KEY_BLOCK_BLAST_RESISTANCE = "BlockBlastResistance";
    private static final String KEY_SEAT_OFFSET = "SeatOffset";
    private static final String KEY_REDSTONE_MODE = "RedstoneMode";
    private static final String KEY_REDSTONE_POWERED = "RedstonePowered";
    private static final String KEY_REDSTONE_EDITING_SECONDARY = "RedstoneEditingSecondary";
    private static final String KEY_REDSTONE_PRIMARY_PARTS = "RedstonePrimaryParts";
    private static final String KEY_REDSTONE_SECONDARY_PARTS = "RedstoneSecondaryParts";
    private static final String KEY_REDSTONE_MODELS = "RedstoneModels";
    /**
     * Same text as KEY_PARTS, but it is used inside each entry of the RedstoneModels list, so the
     * two keys never share a compound.
     */
    private static final String KEY_REDSTONE_MODEL_PARTS = "Parts";
    private static final String KEY_REDSTONE_MODEL_SIDE = "Side";
    private static final String KEY_REDSTONE_MODEL_MIN = "Min";
    private static final String KEY_REDSTONE_MODEL_MAX = "Max";
    private static final String KEY_REDSTONE_EDITING_MODEL_INDEX = "RedstoneEditingModelIndex";
    private static final String KEY_REDSTONE_POWERED_MODEL_INDEX = "RedstonePoweredModelIndex";
    private static final String KEY_REDSTONE_ACTIVE_MODEL_INDEX = "RedstoneActiveModelIndex";
    private static final String KEY_REDSTONE_SIGNAL_SIDE = "RedstoneSignalSide";
    private static final String KEY_REDSTONE_SIGNAL_LEVEL = "RedstoneSignalLevel";
    private static final String KEY_ANIMATION_SETTINGS = "AnimationSettings";
    private static final String KEY_ANIMATION_START = "Start";
    private static final String KEY_ANIMATION_END = "End";
    private static final String KEY_ANIMATION_DURATION = "Duration";
    private static final String KEY_ANIMATION_LOOP = "Loop";
    private static final String KEY_ANIMATION_TRIGGER = "Trigger";
    private static final String KEY_ANIMATION_FINISH = "Finish";
    private static final String KEY_ANIMATION_REDSTONE_PLAYBACK = "RedstonePlayback";
    private static final String KEY_ANIMATION_SIGNAL_SIDE = "SignalSide";
    private static final String KEY_ANIMATION_SIGNAL_MIN = "SignalMin";
    private static final String KEY_ANIMATION_SIGNAL_MAX = "SignalMax";
    private static final String KEY_ANIMATION_PLAYING = "AnimationPlaying";
    private static final String KEY_ANIMATION_ACTIVE_SLOT = "AnimationActiveSlot";
    private static final String KEY_ANIMATION_START_TICK = "AnimationStartTick";
    private static final String KEY_LIVE_MIRROR_X = "LiveMirrorX";
    private static final String KEY_LIVE_MIRROR_Y = "LiveMirrorY";
    private static final String KEY_LIVE_MIRROR_Z = "LiveMirrorZ";
    /**
     * Six hex digits without a leading '#', in the form normalizeThemeHex produces; used whenever
     * a stored or entered theme fails to parse.
     */
    private static final String DEFAULT_THEME_HEX = "2B2B2B";
    /**
     * Passed to sendBlockUpdated by markChanged and refreshModelVisuals; syncCollisionBlockState
     * gives the same value to setBlock.
     */
    private static final int MODEL_RERENDER_FLAGS = 11;
    /**
     * Fifteen models, so that with the default ranges from initializeRedstoneModelStorage each
     * model below the last answers one signal level and the last one answers levels 14 and 15.
     */
    public static final int REDSTONE_MODEL_COUNT = 15;
    /**
     * Number of keyframe animation slots; every per-slot array below has this length.
     */
    public static final int ANIMATION_SLOT_COUNT = 8;

    /**
     * Any folder name starting with this prefix counts as generated: mirror skips its parts, and
     * extractSourceParts drops them whenever parts are copied.
     */
    private static final String MIRROR_FOLDER_PREFIX = "MIRROR_";
    private static final String MIRROR_FOLDER_X = "MIRROR_X";
    private static final String MIRROR_FOLDER_Y = "MIRROR_Y";
    private static final String MIRROR_FOLDER_Z = "MIRROR_Z";
    private static final double DEFAULT_CBC_VALUE = 0.0D;
    private static final double DEFAULT_BLOCK_BLAST_RESISTANCE = 0.0D;
    private static final double MIN_CBC_VALUE = 0.0D;
    private static final double MIN_BLOCK_BLAST_RESISTANCE = 0.0D;
    /**
     * Layer counts stay between 1 and 16, slope layer counts between 1 and 8.
     */
    private static final int MIN_LAYER_COUNT = 1;
    private static final int MAX_LAYER_COUNT = 16;
    private static final int MIN_SLOPE_LAYER_COUNT = 1;
    private static final int MAX_SLOPE_LAYER_COUNT = 8;
    /**
     * Limit in blocks on each axis of the seat offset, so the seat stays within four blocks of the
     * block centre.
     */
    private static final double MAX_SEAT_OFFSET = 4.0D;
    private static final Vec3 DEFAULT_SEAT_OFFSET = new Vec3(0.0D, 0.0D, 0.0D);
    private static final int DEFAULT_ANIMATION_DURATION = 100;
    private static final int DEFAULT_ANIMATION_START = 0;
    private static final int DEFAULT_ANIMATION_END = 100;
    private static final int MIN_ANIMATION_DURATION = 1;
    /**
     * Caps both the length of a slot and every start or end frame, so no frame goes past 12000
     * ticks.
     */
    private static final int MAX_ANIMATION_DURATION = 12_000;
    /**
     * Divisor of the game time in shouldPollRedstoneOnServer; at 1 the server reads redstone on
     * every tick, at 5 it would read on ticks 0, 5, 10 and so on.
     */
    private static final int REDSTONE_POLL_INTERVAL_TICKS = 1;

    /**
     * Working copy of the model under edit. markChanged rebuilds it from redstoneModels, so part
     * objects taken from it go stale after any edit.
     */
    private final List<WorkspacePartData> parts = new ArrayList<>();
    /**
     * Folder names in insertion order, trimmed and at most 48 characters long; a folder may stay
     * listed with no part in it.
     */
    private final Set<String> folders = new LinkedHashSet<>();
    /**
     * Maps a folder name to a 24-bit RGB colour; entries are created lazily by ensureFolderColor.
     */
    private final Map<String, Integer> folderColors = new LinkedHashMap<>();
    private String themeHex = DEFAULT_THEME_HEX;
    private boolean yuushyaScaleMode = false;
    private Vec3 openModelOffset = Vec3.ZERO;
    private WorkspaceHatchInteractionMode hatchInteractionMode = WorkspaceHatchInteractionMode.MODEL_SWITCH;
    private WorkspaceCollisionMode collisionMode = WorkspaceCollisionMode.NONE;
    private Half slabHalf = Half.BOTTOM;
    private Direction stairFacing = Direction.NORTH;
    private Half stairHalf = Half.BOTTOM;
    private Direction layerDirection = Direction.DOWN;
    private int layerCount = 1;
    private Direction slopeLayerFacing = Direction.NORTH;
    private Half slopeLayerHalf = Half.BOTTOM;
    private int slopeLayerCount = 1;
    private Direction copycatStepFacing = Direction.NORTH;
    private Half copycatStepHalf = Half.BOTTOM;
    private double cbcArmor = DEFAULT_CBC_VALUE;
    private double cbcToughness = DEFAULT_CBC_VALUE;
    private double cbcHardness = DEFAULT_CBC_VALUE;
    private double blockBlastResistance = DEFAULT_BLOCK_BLAST_RESISTANCE;
    private Vec3 seatOffset = DEFAULT_SEAT_OFFSET;
    private WorkspaceRedstoneMode redstoneMode = WorkspaceRedstoneMode.OFF;
    private boolean redstonePowered = false;
    /**
     * Signal level from 0 to 15, read on the editing model's side at the last refresh.
     */
    private int redstoneSignalLevel = 0;
    /**
     * Which of the fifteen models the parts list is a copy of.
     */
    private int redstoneEditingModelIndex = 0;
    private int redstonePoweredModelIndex = 1;
    /**
     * Model shown when redstone decides; on the client this is the value the server saved.
     */
    private int redstoneActiveModelIndex = 0;
    /**
     * Fifteen part lists, one per model; index 0 is where saves that hold only top-level parts get
     * their parts copied.
     */
    private final List<List<WorkspacePartData>> redstoneModels = new ArrayList<>();
    /**
     * Per-model side, minimum and maximum; in LEVELS mode a model matches when the signal on its
     * side lies within its inclusive range.
     */
    private final WorkspaceRedstoneSide[] redstoneModelSides = new WorkspaceRedstoneSide[REDSTONE_MODEL_COUNT];
    private final int[] redstoneLevelMin = new int[REDSTONE_MODEL_COUNT];
    private final int[] redstoneLevelMax = new int[REDSTONE_MODEL_COUNT];
    /**
     * Per-slot animation settings, all indexed 0 to 7; the accessors clamp the slot index into
     * that range.
     */
    private final int[] animationDurations = new int[ANIMATION_SLOT_COUNT];
    private final int[] animationStarts = new int[ANIMATION_SLOT_COUNT];
    private final int[] animationEnds = new int[ANIMATION_SLOT_COUNT];
    private final boolean[] animationLoops = new boolean[ANIMATION_SLOT_COUNT];
    private final WorkspaceAnimationTriggerMode[] animationTriggers = new WorkspaceAnimationTriggerMode[ANIMATION_SLOT_COUNT];
    private final WorkspaceAnimationFinishMode[] animationFinishModes = new WorkspaceAnimationFinishMode[ANIMATION_SLOT_COUNT];
    private final WorkspaceAnimationRedstonePlaybackMode[] animationRedstonePlaybackModes = new WorkspaceAnimationRedstonePlaybackMode[ANIMATION_SLOT_COUNT];
    private final WorkspaceRedstoneSide[] animationSignalSides = new WorkspaceRedstoneSide[ANIMATION_SLOT_COUNT];
    private final int[] animationSignalMins = new int[ANIMATION_SLOT_COUNT];
    private final int[] animationSignalMaxs = new int[ANIMATION_SLOT_COUNT];
    /**
     * Last tick each sound emitter played, keyed by part id; an entry is dropped when its part
     * turns hidden.
     */
    private final Map<UUID, Long> soundEmitterLastPlayTicks = new LinkedHashMap<>();
    /**
     * Visibility each emitter had on the previous sound pass, used to spot the step from hidden to
     * visible.
     */
    private final Map<UUID, Boolean> soundEmitterLastVisibleStates = new LinkedHashMap<>();
    private boolean animationPlaying = false;
    /**
     * -1 means no slot. 0 to 7 is the slot shown, even after playback has ended if its finish mode
     * holds the last frame.
     */
    private int activeAnimationSlot = -1;
    /**
     * Game time at which playAnimation started the active slot; elapsed ticks are counted from
     * here.
     */
    private long activeAnimationStartTick = 0L;
    private boolean liveMirrorX = false;
    private boolean liveMirrorY = false;
    private boolean liveMirrorZ = false;

    /**
     * Storage is filled before any load, so redstoneModels always holds fifteen lists and every
     * per-slot array holds defaults.
     */
    public WorkspaceBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.WORKSPACE.get(), pos, blockState);
        initializeRedstoneModelStorage();
        initializeAnimationSettings();
    }

    /**
     * Writes every setting; enum-like values are stored by serialized name so loadAdditional can
     * parse them back through fromName, byName or parseHalf.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        ListTag list = new ListTag();
        for (WorkspacePartData part : parts) {
            list.add(part.toTag());
        }
        tag.put(KEY_PARTS, list);

        ListTag folderList = new ListTag();
        for (String folder : folders) {
            // Blank folder names are never written.
            if (!folder.isBlank()) {
                folderList.add(StringTag.valueOf(folder));
            }
        }
        tag.put(KEY_FOLDERS, folderList);

        CompoundTag folderColorTag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : folderColors.entrySet()) {
            if (!entry.getKey().isBlank()) {
                // Only the low 24 bits are kept, dropping any alpha bits the stored int may carry.
                folderColorTag.putInt(entry.getKey(), entry.getValue() & 0xFFFFFF);
            }
        }
        tag.put(KEY_FOLDER_COLORS, folderColorTag);
        tag.putString(KEY_THEME_HEX, themeHex);
        tag.putBoolean(KEY_SCALE_BEHAVIOR, yuushyaScaleMode);
        writeVec3(tag, KEY_OPEN_OFFSET, openModelOffset);
        tag.putString(KEY_HATCH_INTERACTION_MODE, hatchInteractionMode.getSerializedName());
        tag.putString(KEY_COLLISION_MODE, collisionMode.serializedName());
        tag.putString(KEY_SLAB_HALF, slabHalf.getSerializedName());
        tag.putString(KEY_STAIR_FACING, stairFacing.getSerializedName());
        tag.putString(KEY_STAIR_HALF, stairHalf.getSerializedName());
        tag.putString(KEY_LAYER_DIRECTION, layerDirection.getSerializedName());
        tag.putInt(KEY_LAYER_COUNT, layerCount);
        tag.putString(KEY_SLOPE_LAYER_FACING, slopeLayerFacing.getSerializedName());
        tag.putString(KEY_SLOPE_LAYER_HALF, slopeLayerHalf.getSerializedName());
        tag.putInt(KEY_SLOPE_LAYER_COUNT, slopeLayerCount);
        tag.putString(KEY_COPYCAT_STEP_FACING, copycatStepFacing.getSerializedName());
        tag.putString(KEY_COPYCAT_STEP_HALF, copycatStepHalf.getSerializedName());
        tag.putDouble(KEY_CBC_ARMOR, cbcArmor);
        tag.putDouble(KEY_CBC_TOUGHNESS, cbcToughness);
        tag.putDouble(KEY_CBC_HARDNESS, cbcHardness);
        tag.putDouble(KEY_BLOCK_BLAST_RESISTANCE, blockBlastResistance);
        writeVec3(tag, KEY_SEAT_OFFSET, seatOffset);
        tag.putString(KEY_REDSTONE_MODE, redstoneMode.getSerializedName());
        tag.putBoolean(KEY_REDSTONE_POWERED, redstonePowered);
        tag.putInt(KEY_REDSTONE_SIGNAL_LEVEL, redstoneSignalLevel);
        tag.putInt(KEY_REDSTONE_EDITING_MODEL_INDEX, redstoneEditingModelIndex);
        tag.putInt(KEY_REDSTONE_POWERED_MODEL_INDEX, redstonePoweredModelIndex);
        tag.putInt(KEY_REDSTONE_ACTIVE_MODEL_INDEX, redstoneActiveModelIndex);
        // The side stored here is the editing model's side; loadAdditional reads it back as the
        // default for models that lack a side of their own.
        tag.putString(KEY_REDSTONE_SIGNAL_SIDE, getRedstoneSignalSide().getSerializedName());
        // One compound per slot, always all eight, in slot order.
        ListTag animationSettings = new ListTag();
        for (int i = 0; i < ANIMATION_SLOT_COUNT; i++) {
            CompoundTag animationTag = new CompoundTag();
            animationTag.putInt(KEY_ANIMATION_START, animationStarts[i]);
            animationTag.putInt(KEY_ANIMATION_END, animationEnds[i]);
            animationTag.putInt(KEY_ANIMATION_DURATION, animationDurations[i]);
            animationTag.putBoolean(KEY_ANIMATION_LOOP, animationLoops[i]);
            animationTag.putString(KEY_ANIMATION_TRIGGER, animationTriggers[i].getSerializedName());
            animationTag.putString(KEY_ANIMATION_FINISH, animationFinishModes[i].getSerializedName());
            animationTag.putString(KEY_ANIMATION_REDSTONE_PLAYBACK, animationRedstonePlaybackModes[i].getSerializedName());
            animationTag.putString(KEY_ANIMATION_SIGNAL_SIDE, animationSignalSides[i].getSerializedName());
            animationTag.putInt(KEY_ANIMATION_SIGNAL_MIN, animationSignalMins[i]);
            animationTag.putInt(KEY_ANIMATION_SIGNAL_MAX, animationSignalMaxs[i]);
            animationSettings.add(animationTag);
        }
        tag.put(KEY_ANIMATION_SETTINGS, animationSettings);
        tag.putBoolean(KEY_ANIMATION_PLAYING, animationPlaying);
        tag.putInt(KEY_ANIMATION_ACTIVE_SLOT, activeAnimationSlot);
        tag.putLong(KEY_ANIMATION_START_TICK, activeAnimationStartTick);
        tag.putBoolean(KEY_LIVE_MIRROR_X, false);
        tag.putBoolean(KEY_LIVE_MIRROR_Y, false);
        tag.putBoolean(KEY_LIVE_MIRROR_Z, false);

        // Models 0 and 1 are also written under the older primary and secondary keys together with
        // the secondary flag; loadAdditional reads those when RedstoneModels is absent.
        tag.putBoolean(KEY_REDSTONE_EDITING_SECONDARY, redstoneEditingModelIndex == 1);
        ListTag modelList = new ListTag();
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            CompoundTag modelTag = new CompoundTag();
            modelTag.putString(KEY_REDSTONE_MODEL_SIDE, redstoneModelSides[i].getSerializedName());
            modelTag.putInt(KEY_REDSTONE_MODEL_MIN, redstoneLevelMin[i]);
            modelTag.putInt(KEY_REDSTONE_MODEL_MAX, redstoneLevelMax[i]);
            modelTag.put(KEY_REDSTONE_MODEL_PARTS, writePartsList(redstoneModels.get(i)));
            modelList.add(modelTag);
        }
        tag.put(KEY_REDSTONE_MODELS, modelList);
        tag.put(KEY_REDSTONE_PRIMARY_PARTS, writePartsList(redstoneModels.get(0)));
        tag.put(KEY_REDSTONE_SECONDARY_PARTS, writePartsList(redstoneModels.get(1)));
    }

    /**
     * Resets every list and array to defaults first, so a key missing from the tag leaves its
     * default rather than the previous value.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        parts.clear();
        folders.clear();
        folderColors.clear();
        initializeRedstoneModelStorage();
        initializeAnimationSettings();

        // Folders named by parts are registered first; random colours made here are replaced below
        // by any saved colour.
        ListTag list = tag.getList(KEY_PARTS, Tag.TAG_COMPOUND);
        for (Tag entry : list) {
            if (entry instanceof CompoundTag partTag) {
                WorkspacePartData part = WorkspacePartData.fromTag(partTag);
                parts.add(part);
                if (!part.getFolder().isBlank()) {
                    String folder = normalizeFolderName(part.getFolder());
                    folders.add(folder);
                    ensureFolderColor(folder);
                }
            }
        }

        ListTag folderList = tag.getList(KEY_FOLDERS, Tag.TAG_STRING);
        for (Tag entry : folderList) {
            if (entry instanceof StringTag stringTag) {
                String folder = normalizeFolderName(stringTag.getAsString());
                if (!folder.isBlank()) {
                    folders.add(folder);
                    ensureFolderColor(folder);
                }
            }
        }

        // Each saved colour key also creates its folder, and put overrides any colour made in the
        // loops above.
        if (tag.contains(KEY_FOLDER_COLORS, Tag.TAG_COMPOUND)) {
            CompoundTag folderColorTag = tag.getCompound(KEY_FOLDER_COLORS);
            for (String key : folderColorTag.getAllKeys()) {
                String folder = normalizeFolderName(key);
                if (folder.isBlank()) {
                    continue;
                }
                folders.add(folder);
                folderColors.put(folder, folderColorTag.getInt(key) & 0xFFFFFF);
            }
        }

        // Folders still without a saved colour get a random one.
        for (String folder : folders) {
            ensureFolderColor(folder);
        }
        themeHex = normalizeThemeHex(tag.getString(KEY_THEME_HEX));
        yuushyaScaleMode = tag.getBoolean(KEY_SCALE_BEHAVIOR);
        openModelOffset = readVec3(tag, KEY_OPEN_OFFSET, Vec3.ZERO);
        hatchInteractionMode = WorkspaceHatchInteractionMode.fromName(tag.getString(KEY_HATCH_INTERACTION_MODE));
        collisionMode = WorkspaceCollisionMode.fromName(tag.getString(KEY_COLLISION_MODE));
        slabHalf = clampHalf(parseHalf(tag.getString(KEY_SLAB_HALF)));
        // Direction.byName returns null for an unknown name, which clampHorizontalDirection turns
        // into NORTH and clampAnyDirection into DOWN; parseHalf returns null for a blank name,
        // which clampHalf turns into BOTTOM.
        stairFacing = clampHorizontalDirection(Direction.byName(tag.getString(KEY_STAIR_FACING)));
        stairHalf = clampHalf(parseHalf(tag.getString(KEY_STAIR_HALF)));
        layerDirection = clampAnyDirection(Direction.byName(tag.getString(KEY_LAYER_DIRECTION)));
        // getInt gives 0 for a missing key, which clampLayerCount raises to 1; a stored 20 would
        // be cut to 16.
        layerCount = clampLayerCount(tag.getInt(KEY_LAYER_COUNT));
        slopeLayerFacing = clampHorizontalDirection(Direction.byName(tag.getString(KEY_SLOPE_LAYER_FACING)));
        slopeLayerHalf = clampHalf(parseHalf(tag.getString(KEY_SLOPE_LAYER_HALF)));
        slopeLayerCount = clampSlopeLayerCount(tag.getInt(KEY_SLOPE_LAYER_COUNT));
        copycatStepFacing = clampHorizontalDirection(Direction.byName(tag.getString(KEY_COPYCAT_STEP_FACING)));
        copycatStepHalf = clampHalf(parseHalf(tag.getString(KEY_COPYCAT_STEP_HALF)));
        // A missing or non-numeric value takes the default; the clamp then maps NaN or infinity to
        // 0 and applies the runtime limits.
        cbcArmor = clampCbcArmor(tag.contains(KEY_CBC_ARMOR, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(KEY_CBC_ARMOR) : DEFAULT_CBC_VALUE);
        cbcToughness = clampCbcToughness(tag.contains(KEY_CBC_TOUGHNESS, Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble(KEY_CBC_TOUGHNESS) : DEFAULT_CBC_VALUE);
        cbcHardness = clampCbcHardness(tag.contains(KEY_CBC_HARDNESS, Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble(KEY_CBC_HARDNESS) : DEFAULT_CBC_VALUE);
        blockBlastResistance = clampBlockBlastResistance(tag.contains(KEY_BLOCK_BLAST_RESISTANCE, Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble(KEY_BLOCK_BLAST_RESISTANCE) : DEFAULT_BLOCK_BLAST_RESISTANCE);
        // Each axis of the stored seat offset is cut to plus or minus 4.
        seatOffset = clampSeatOffset(readVec3(tag, KEY_SEAT_OFFSET, DEFAULT_SEAT_OFFSET));
        // A string here is the current format; otherwise the key is read as a boolean, true giving
        // BINARY and false or absent giving OFF.
        if (tag.contains(KEY_REDSTONE_MODE, Tag.TAG_STRING)) {
            redstoneMode = WorkspaceRedstoneMode.fromName(tag.getString(KEY_REDSTONE_MODE));
        } else {
            redstoneMode = tag.getBoolean(KEY_REDSTONE_MODE) ? WorkspaceRedstoneMode.BINARY : WorkspaceRedstoneMode.OFF;
        }
        redstonePowered = tag.getBoolean(KEY_REDSTONE_POWERED);
        // Without a stored level the powered flag decides: powered gives 15, unpowered gives 0.
        redstoneSignalLevel = Mth.clamp(tag.contains(KEY_REDSTONE_SIGNAL_LEVEL, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(KEY_REDSTONE_SIGNAL_LEVEL)
                : (redstonePowered ? 15 : 0), 0, 15);
        // Without a stored index the older secondary flag picks model 1, and its absence picks
        // model 0.
        redstoneEditingModelIndex = clampRedstoneModelIndex(tag.contains(KEY_REDSTONE_EDITING_MODEL_INDEX, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(KEY_REDSTONE_EDITING_MODEL_INDEX)
                : (tag.getBoolean(KEY_REDSTONE_EDITING_SECONDARY) ? 1 : 0));
        redstonePoweredModelIndex = clampBinaryPoweredModelIndex(tag.contains(KEY_REDSTONE_POWERED_MODEL_INDEX, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(KEY_REDSTONE_POWERED_MODEL_INDEX)
                : 1);
        // Side used for model entries with no Side of their own and for both models of an older
        // save; ALL when absent.
        WorkspaceRedstoneSide legacySignalSide = WorkspaceRedstoneSide.fromName(
                tag.contains(KEY_REDSTONE_SIGNAL_SIDE, Tag.TAG_STRING)
                    ? tag.getString(KEY_REDSTONE_SIGNAL_SIDE)
                    : WorkspaceRedstoneSide.ALL.getSerializedName());

        if (tag.contains(KEY_ANIMATION_SETTINGS, Tag.TAG_LIST)) {
            ListTag animationSettings = tag.getList(KEY_ANIMATION_SETTINGS, Tag.TAG_COMPOUND);
            // Entries beyond the eighth are ignored, and slots with no entry keep their defaults.
            for (int i = 0; i < Math.min(animationSettings.size(), ANIMATION_SLOT_COUNT); i++) {
                CompoundTag animationTag = animationSettings.getCompound(i);
                int start = animationTag.contains(KEY_ANIMATION_START, Tag.TAG_ANY_NUMERIC) ? animationTag.getInt(KEY_ANIMATION_START) : DEFAULT_ANIMATION_START;
                // Without End, a stored Duration is used as the end frame; with start 0 and
                // duration 60 the range becomes 0 to 60.
                int end = animationTag.contains(KEY_ANIMATION_END, Tag.TAG_ANY_NUMERIC)
                        ? animationTag.getInt(KEY_ANIMATION_END)
                        : animationTag.contains(KEY_ANIMATION_DURATION, Tag.TAG_ANY_NUMERIC)
                        ? animationTag.getInt(KEY_ANIMATION_DURATION)
                        : DEFAULT_ANIMATION_END;
                animationStarts[i] = clampAnimationFrame(start);
                // The end is forced at least one frame past the start before the cap, so start 10
                // with end 5 gives 10 to 11; at start 12000 both frames sit at 12000 and the
                // duration clamps to 1.
                animationEnds[i] = clampAnimationFrame(Math.max(animationStarts[i] + 1, end));
                animationDurations[i] = clampAnimationDuration(animationEnds[i] - animationStarts[i]);
                animationLoops[i] = animationTag.getBoolean(KEY_ANIMATION_LOOP);
                animationTriggers[i] = WorkspaceAnimationTriggerMode.fromName(animationTag.getString(KEY_ANIMATION_TRIGGER));
                animationFinishModes[i] = WorkspaceAnimationFinishMode.fromName(animationTag.getString(KEY_ANIMATION_FINISH));
                animationRedstonePlaybackModes[i] = WorkspaceAnimationRedstonePlaybackMode.fromName(animationTag.getString(KEY_ANIMATION_REDSTONE_PLAYBACK));
                animationSignalSides[i] = WorkspaceRedstoneSide.fromName(animationTag.getString(KEY_ANIMATION_SIGNAL_SIDE));
                animationSignalMins[i] = clampSignalLevel(animationTag.contains(KEY_ANIMATION_SIGNAL_MIN, Tag.TAG_ANY_NUMERIC)
                        ? animationTag.getInt(KEY_ANIMATION_SIGNAL_MIN)
                        : 1);
                animationSignalMaxs[i] = clampSignalLevel(animationTag.contains(KEY_ANIMATION_SIGNAL_MAX, Tag.TAG_ANY_NUMERIC)
                        ? animationTag.getInt(KEY_ANIMATION_SIGNAL_MAX)
                        : 15);
            }
        }
        animationPlaying = tag.getBoolean(KEY_ANIMATION_PLAYING);
        // A negative value stays -1, meaning no slot; 9 becomes 7.
        activeAnimationSlot = clampAnimationSlotOrNone(tag.contains(KEY_ANIMATION_ACTIVE_SLOT, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(KEY_ANIMATION_ACTIVE_SLOT)
                : -1);
        activeAnimationStartTick = tag.contains(KEY_ANIMATION_START_TICK, Tag.TAG_ANY_NUMERIC) ? tag.getLong(KEY_ANIMATION_START_TICK) : 0L;
        liveMirrorX = false;
        liveMirrorY = false;
        liveMirrorZ = false;

        // Up to fifteen model entries are read; a Min or Max missing from an entry reads as 0.
        if (tag.contains(KEY_REDSTONE_MODELS, Tag.TAG_LIST)) {
            ListTag modelList = tag.getList(KEY_REDSTONE_MODELS, Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(modelList.size(), REDSTONE_MODEL_COUNT); i++) {
                CompoundTag modelTag = modelList.getCompound(i);
                redstoneModelSides[i] = WorkspaceRedstoneSide.fromName(modelTag.contains(KEY_REDSTONE_MODEL_SIDE, Tag.TAG_STRING)
                    ? modelTag.getString(KEY_REDSTONE_MODEL_SIDE)
                    : legacySignalSide.getSerializedName());
                redstoneLevelMin[i] = clampSignalLevel(modelTag.getInt(KEY_REDSTONE_MODEL_MIN));
                redstoneLevelMax[i] = clampSignalLevel(modelTag.getInt(KEY_REDSTONE_MODEL_MAX));
                redstoneModels.get(i).addAll(readPartsList(modelTag.getList(KEY_REDSTONE_MODEL_PARTS, Tag.TAG_COMPOUND)));
            }
        } else {
            // Older layout with only primary and secondary lists; both models take the legacy
            // side.
            redstoneModels.get(0).addAll(readPartsList(tag.getList(KEY_REDSTONE_PRIMARY_PARTS, Tag.TAG_COMPOUND)));
            redstoneModels.get(1).addAll(readPartsList(tag.getList(KEY_REDSTONE_SECONDARY_PARTS, Tag.TAG_COMPOUND)));
            redstoneModelSides[0] = legacySignalSide;
            redstoneModelSides[1] = legacySignalSide;
        }

        // Folder names used by any model are registered, so the folder list covers every model and
        // not only the editing one.
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            ensureFoldersForParts(redstoneModels.get(i));
        }

        // A save holding only top-level parts gets them copied into model 0 before generated
        // mirror folders are cleared.
        backfillLegacyPrimaryModelIfNeeded();
        removeGeneratedMirrorFolders();
        if (redstoneMode != WorkspaceRedstoneMode.OFF) {
            ensureRedstoneModelsInitialized();
        }
        // Starts from the editing index; on the server refreshRedstoneSignalState later replaces
        // it with the signal-driven choice.
        redstoneActiveModelIndex = clampRedstoneModelIndex(redstoneEditingModelIndex);
        // A client copy has no signal refresh of its own, so it takes the server's choice.
        if (level != null && level.isClientSide && tag.contains(KEY_REDSTONE_ACTIVE_MODEL_INDEX, Tag.TAG_ANY_NUMERIC)) {
            redstoneActiveModelIndex = clampRedstoneModelIndex(tag.getInt(KEY_REDSTONE_ACTIVE_MODEL_INDEX));
        }
    }

    /**
     * Runs once the block entity has its level, so the world-dependent steps happen here: the
     * block state is matched to the collision settings, parts are rebuilt from the editing model,
     * and signal and visuals are refreshed.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        syncCollisionBlockState();
        backfillLegacyPrimaryModelIfNeeded();
        if (redstoneMode != WorkspaceRedstoneMode.OFF) {
            ensureRedstoneModelsInitialized();
        }
        loadCurrentPartsFromEditingModel();
        refreshRedstoneSignalState();
        refreshModelVisuals();
    }

    /**
     * Recomputes signal level, powered flag and active model from the world, then drives the
     * redstone and idle animation slots; with no level it returns at once. On a rising edge the
     * matching redstone slot starts; on a falling edge the active slot stops if it is a
     * HOLD_SIGNAL redstone slot or if some redstone slot still matches.
     */
    public void refreshRedstoneSignalState() {
        Level level = getLevel();
        if (level == null) {
            return;
        }

        // The previous values let the end of the method save and re-render only when something
        // computed here actually changed.
        int previousLevel = redstoneSignalLevel;
        boolean previousPowered = redstonePowered;
        int previousActiveModelIndex = redstoneActiveModelIndex;
        redstoneSignalLevel = resolveSignalLevel(level, worldPosition, getRedstoneModelSide(redstoneEditingModelIndex));
        redstonePowered = resolveDisplayedPowered(level);
        redstoneActiveModelIndex = resolveActiveRenderedModelIndex(level, worldPosition);
        // Both searches pick the lowest-numbered slot that has keyframes: the first REDSTONE slot
        // whose side signal lies in its range, and the first IDLE slot.
        int triggeredAnimationSlot = findTriggeredAnimationSlot();
        int idleAnimationSlot = findIdleAnimationSlot();

        if (!previousPowered && redstonePowered) {
            if (triggeredAnimationSlot >= 0) {
                playAnimation(triggeredAnimationSlot);
            }
        } else if (previousPowered && !redstonePowered) {
            boolean activeSlotUsesRedstone = activeAnimationSlot >= 0
                    && activeAnimationSlot < ANIMATION_SLOT_COUNT
                    && getAnimationTriggerMode(activeAnimationSlot) == WorkspaceAnimationTriggerMode.REDSTONE;
            boolean interruptOnSignalLoss = activeSlotUsesRedstone
                    && getAnimationRedstonePlaybackMode(activeAnimationSlot) == WorkspaceAnimationRedstonePlaybackMode.HOLD_SIGNAL;
            // When a redstone slot still matches after the falling edge, it is stopped here and
            // then restarted from the current tick by the block below.
            if (interruptOnSignalLoss || triggeredAnimationSlot >= 0) {
                stopAnimation();
            }
        }

        // A matching redstone slot wins over the idle slot; it starts unless it is already the
        // playing slot, so a steady signal does not restart it on every tick.
        if (triggeredAnimationSlot >= 0) {
            if (!animationPlaying || activeAnimationSlot != triggeredAnimationSlot) {
                playAnimation(triggeredAnimationSlot);
            }
        } else {
            // A TRIGGER_ONCE redstone animation that is still playing is left to finish even
            // though its signal no longer matches.
            boolean keepTriggeredRedstoneAnimation = activeAnimationSlot >= 0
                    && activeAnimationSlot < ANIMATION_SLOT_COUNT
                    && getAnimationTriggerMode(activeAnimationSlot) == WorkspaceAnimationTriggerMode.REDSTONE
                    && getAnimationRedstonePlaybackMode(activeAnimationSlot) == WorkspaceAnimationRedstonePlaybackMode.TRIGGER_ONCE
                    && animationPlaying;
            if (triggeredAnimationSlot < 0 && idleAnimationSlot >= 0 && !keepTriggeredRedstoneAnimation) {
                // The idle slot is forced to loop and restarted when nothing plays, another slot
                // is active, or it was not looping; once it plays as the looping active slot it is
                // left alone.
                if (!animationPlaying || activeAnimationSlot != idleAnimationSlot || !isAnimationLooping(idleAnimationSlot)) {
                    setAnimationLoop(idleAnimationSlot, true);
                    playAnimation(idleAnimationSlot);
                }
            }
        }

        // Uses setChanged and refreshModelVisuals rather than markChanged, so a signal change
        // never rewrites the parts list.
        if (previousLevel != redstoneSignalLevel || previousPowered != redstonePowered || previousActiveModelIndex != redstoneActiveModelIndex) {
            setChanged();
            refreshModelVisuals();
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, WorkspaceBlockEntity workspace) {
    }

    /**
     * Order matters: a finished redstone animation is stopped before polling, so the same tick can
     * start an idle slot in its place, and sounds then use the pose left after both steps.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WorkspaceBlockEntity workspace) {
        if (level == null || workspace == null) {
            return;
        }
        workspace.finishCompletedRedstoneAnimation(level);
        if (workspace.shouldPollRedstoneOnServer(level)) {
            workspace.refreshRedstoneSignalState();
        }
        workspace.tickSoundEmitters(level);
    }

    /**
     * Client copies never poll. With redstone mode off, polling still runs while some REDSTONE or
     * IDLE slot has keyframes, because those slots need the signal or an idle restart.
     */
    private boolean shouldPollRedstoneOnServer(Level level) {
        if (level.isClientSide) {
            return false;
        }
        if ((level.getGameTime() % REDSTONE_POLL_INTERVAL_TICKS) != 0L) {
            return false;
        }
        if (redstoneMode != WorkspaceRedstoneMode.OFF) {
            return true;
        }
        for (int i = 0; i < ANIMATION_SLOT_COUNT; i++) {
            if ((animationTriggers[i] == WorkspaceAnimationTriggerMode.REDSTONE
                    || animationTriggers[i] == WorkspaceAnimationTriggerMode.IDLE)
                    && hasAnimationContent(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only non-looping REDSTONE slots end here; a manual slot keeps animationPlaying set, and
     * getActiveAnimationTime pins it at its end or start frame once the elapsed time reaches its
     * duration.
     */
    private void finishCompletedRedstoneAnimation(Level level) {
        if (!animationPlaying || activeAnimationSlot < 0 || activeAnimationSlot >= ANIMATION_SLOT_COUNT) {
            return;
        }
        if (isAnimationLooping(activeAnimationSlot)) {
            return;
        }
        if (getAnimationTriggerMode(activeAnimationSlot) != WorkspaceAnimationTriggerMode.REDSTONE) {
            return;
        }

        int start = getAnimationStart(activeAnimationSlot);
        int end = getAnimationEnd(activeAnimationSlot);
        int duration = Math.max(1, end - start);
        // Example: start 20, end 80, started at tick 1000; at tick 1060 the elapsed time is 60,
        // equal to the duration, so playback ends.
        long elapsed = (level != null ? level.getGameTime() : activeAnimationStartTick) - activeAnimationStartTick;
        if (elapsed < duration) {
            return;
        }

        // The slot stays set, so HOLD_LAST keeps showing its end frame.
        animationPlaying = false;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * For each rendered sound-emitter part, plays its configured sound at the part's animated
     * position when the part is visible, the emitter is enabled and its interval has passed. Reads
     * the emitter tag keys Enabled, Interval, Sound, Volume and Pitch.
     */
    private void tickSoundEmitters(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }

        List<WorkspacePartData> rendered = getRenderedPartsView();
        // Sound positions start from the block centre shifted by the open-model offset, then add
        // the pose position of each part.
        Vec3 center = Vec3.atCenterOf(worldPosition).add(getOpenModelOffset());
        long gameTime = level.getGameTime();
        int animationSlot = getRenderableAnimationSlot();
        // The pose is taken at the current tick with no partial tick, for the same slot
        // getRenderableAnimationSlot reports as shown.
        float animationTime = animationSlot >= 0 ? getActiveAnimationTime(0.0F) : 0.0F;
        for (WorkspacePartData part : rendered) {
            if (part == null || !part.isSoundEmitterPart()) {
                continue;
            }
            WorkspaceAnimationData.AnimatedPose pose = animationSlot >= 0
                    ? WorkspaceAnimationData.evaluatePose(part, animationSlot, animationTime)
                    : WorkspaceAnimationData.AnimatedPose.fromPart(part);
            boolean visibleNow = pose.visible();
            // Visibility is recorded each pass so the step from hidden to visible can be seen; a
            // part never seen before counts as hidden.
            boolean visibleBefore = soundEmitterLastVisibleStates.getOrDefault(part.getId(), false);
            soundEmitterLastVisibleStates.put(part.getId(), visibleNow);

            if (!visibleNow) {
                // Hiding clears the last play time, so the next appearance starts fresh.
                soundEmitterLastPlayTicks.remove(part.getId());
                continue;
            }
            if (!pose.visible()) {
                continue;
            }

            CompoundTag emitter = part.getSoundEmitterTag();
            if (!emitter.getBoolean("Enabled")) {
                continue;
            }
            int interval = emitter.getInt("Interval");
            // Intervals of 0 or below act as 1, so an emitter plays at most once per tick.
            long safeInterval = Math.max(1, interval);
            if (!visibleBefore) {
                // Backdating by one interval makes a newly visible emitter play at once. Example:
                // interval 20, visible at tick 100: the last play is set to 80, 100 minus 80 is
                // not below 20, so it plays and the next play is due at tick 120.
                soundEmitterLastPlayTicks.put(part.getId(), gameTime - safeInterval);
            }
            Long lastPlayTick = soundEmitterLastPlayTicks.get(part.getId());
            if (lastPlayTick != null && (gameTime - lastPlayTick) < safeInterval) {
                continue;
            }

            // An id that does not parse is skipped, and so is one for which the registry lookup
            // gives null.
            ResourceLocation soundId = ResourceLocation.tryParse(emitter.getString("Sound"));
            if (soundId == null) {
                continue;
            }
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(soundId);
            if (sound == null) {
                continue;
            }

            Vec3 worldSoundPos = center.add(pose.position());
            // With a null player the sound is sent to every nearby player.
            level.playSound(
                    null,
                    worldSoundPos.x,
                    worldSoundPos.y,
                    worldSoundPos.z,
                    sound,
                    SoundSource.BLOCKS,
                    emitter.getFloat("Volume"),
                    emitter.getFloat("Pitch"));
            soundEmitterLastPlayTicks.put(part.getId(), gameTime);
        }
    }

    /**
     * Unknown ids are ignored; all five values are written with no change check, so markChanged
     * runs on every call with a known id.
     */
    public void setDisplaySettings(UUID id, boolean billboard, String axis, boolean glowing, String glowMode, int glowColor) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        part.setBillboard(billboard);
        part.setBillboardAxis(axis);
        part.setGlowing(glowing);
        part.setGlowMode(glowMode);
        part.setGlowColor(glowColor);
        markChanged();
    }

    /**
     * The full saved tag, parts and all fifteen models included, is what the client receives on
     * chunk load and block updates.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return saveWithoutMetadata(provider);
    }

    /**
     * The packet carries the getUpdateTag content and goes out after sendBlockUpdated.
     */
    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * After the base class has loaded the packet's tag, only a re-render follows; no parts are
     * rewritten on the client.
     */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
        super.onDataPacket(connection, packet, provider);
        refreshModelVisuals();
    }

    /**
     * Lets WorkspaceBlockItem re-encode the data left after component removal; when the encoding
     * differs, the tag's whole content is replaced by it.
     */
    @Override
    @Deprecated
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        CompoundTag encoded = WorkspaceBlockItem.encodeBlockEntityData(tag);
        if (encoded.equals(tag)) {
            return;
        }

        // The keys are copied first, because removing entries while iterating the live key set
        // would fail.
        for (String key : List.copyOf(tag.getAllKeys())) {
            tag.remove(key);
        }

        tag.merge(encoded);
    }

    /**
     * Same as onDataPacket: load through the base class, then re-render.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        super.handleUpdateTag(tag, provider);
        refreshModelVisuals();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.qmodeling.workspace");
    }

    /**
     * The menu is built from the block position rather than from this instance.
     */
    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new WorkspaceMenu(containerId, inventory, worldPosition);
    }

    /**
     * Box covering every model, not only the shown one, so switching models never leaves parts
     * outside the culling box. It starts 1.25 blocks around the centre and grows by the reach of
     * each part.
     */
    public AABB getRenderBoundingBox() {
        Vec3 workspaceCenter = Vec3.atCenterOf(worldPosition);
        double[] bounds = new double[] {
                workspaceCenter.x - 1.25, workspaceCenter.y - 1.25, workspaceCenter.z - 1.25,
                workspaceCenter.x + 1.25, workspaceCenter.y + 1.25, workspaceCenter.z + 1.25
        };

        appendBoundsForParts(parts, workspaceCenter, bounds);
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            // buildDisplayParts deep-copies each model, so every call builds fifteen copied lists.
            appendBoundsForParts(buildDisplayParts(redstoneModels.get(i)), workspaceCenter, bounds);
        }

        return new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
    }

    /**
     * Each part reaches half its scale diagonal plus 1.35 from its position. Example: scale 1, 1,
     * 1 gives half of the square root of 3, about 0.87, plus 1.35, about 2.22 blocks.
     */
    private static void appendBoundsForParts(List<WorkspacePartData> source, Vec3 workspaceCenter, double[] bounds) {
        for (WorkspacePartData part : source) {
            Vec3 position = part.getPosition();
            Vec3 scale = part.getScale();
            double radius = 0.5D * Math.sqrt(scale.x * scale.x + scale.y * scale.y + scale.z * scale.z) + 1.35D;

            double cx = workspaceCenter.x + position.x;
            double cy = workspaceCenter.y + position.y;
            double cz = workspaceCenter.z + position.z;
            bounds[0] = Math.min(bounds[0], cx - radius);
            bounds[1] = Math.min(bounds[1], cy - radius);
            bounds[2] = Math.min(bounds[2], cz - radius);
            bounds[3] = Math.max(bounds[3], cx + radius);
            bounds[4] = Math.max(bounds[4], cy + radius);
            bounds[5] = Math.max(bounds[5], cz + radius);
        }
    }

    /**
     * A new unmodifiable list holding the same part objects as the working list; those objects are
     * replaced on the next markChanged.
     */
    public List<WorkspacePartData> getPartsView() {
        return List.copyOf(parts);
    }

    /**
     * With redstone off, an open door or trapdoor state may show model 1 in place of the edited
     * parts; otherwise the working parts are returned. With redstone on, the model from
     * getActiveRenderedModelIndex is copied and filtered.
     */
    public List<WorkspacePartData> getRenderedPartsView() {
        if (redstoneMode == WorkspaceRedstoneMode.OFF) {
            int rootModel = resolveRootStateRenderedModelIndex();
            if (rootModel != redstoneEditingModelIndex) {
                return List.copyOf(buildDisplayParts(redstoneModels.get(rootModel)));
            }
            return List.copyOf(parts);
        }
        return List.copyOf(buildDisplayParts(redstoneModels.get(getActiveRenderedModelIndex())));
    }

    public String getThemeHex() {
        return themeHex;
    }

    public boolean isYuushyaScaleMode() {
        return yuushyaScaleMode;
    }

    public List<String> getFoldersView() {
        return List.copyOf(folders);
    }

    public WorkspaceCollisionMode getCollisionMode() {
        return collisionMode;
    }

    public net.minecraft.world.level.block.state.properties.Half getSlabHalf() {
        return slabHalf;
    }

    public Direction getStairFacing() {
        return stairFacing;
    }

    public net.minecraft.world.level.block.state.properties.Half getStairHalf() {
        return stairHalf;
    }

    public Direction getLayerDirection() {
        return layerDirection;
    }

    public int getLayerCount() {
        return layerCount;
    }

    public Direction getSlopeLayerFacing() {
        return slopeLayerFacing;
    }

    public Half getSlopeLayerHalf() {
        return slopeLayerHalf;
    }

    public int getSlopeLayerCount() {
        return slopeLayerCount;
    }

    public Direction getCopycatStepFacing() {
        return copycatStepFacing;
    }

    public net.minecraft.world.level.block.state.properties.Half getCopycatStepHalf() {
        return copycatStepHalf;
    }

    /**
     * Getters apply the clamp again, including the runtime limits from WorkspaceRuntimeSettings,
     * instead of returning the field as stored.
     */
    public double getCbcArmor() {
        return clampCbcArmor(cbcArmor);
    }

    public double getCbcToughness() {
        return clampCbcToughness(cbcToughness);
    }

    public double getCbcHardness() {
        return clampCbcHardness(cbcHardness);
    }

    public double getBlockBlastResistance() {
        return clampBlockBlastResistance(blockBlastResistance);
    }

    public Vec3 getSeatOffset() {
        return seatOffset;
    }

    /**
     * Example: block at 10, 64, -3 with offset 0, 0.5, 0 gives 10.5, 65.0, -2.5.
     */
    public Vec3 getSeatWorldPosition() {
        Vec3 center = Vec3.atCenterOf(worldPosition);
        return center.add(seatOffset.x, seatOffset.y, seatOffset.z);
    }

    public boolean isRedstoneMode() {
        return redstoneMode != WorkspaceRedstoneMode.OFF;
    }

    public boolean isRedstonePowered() {
        return redstonePowered;
    }

    /**
     * On the server this reads the world now; on the client or with no level it returns the stored
     * flag.
     */
    public boolean isRedstonePoweredLive() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return redstonePowered;
        }
        return resolveDisplayedPowered(level);
    }

    /**
     * True only when model 1 is the editing model, matching the older two-model flag.
     */
    public boolean isEditingRedstoneSecondary() {
        return redstoneEditingModelIndex == 1;
    }

    public WorkspaceRedstoneMode getRedstoneModeSetting() {
        return redstoneMode;
    }

    public int getRedstoneSignalLevel() {
        return redstoneSignalLevel;
    }

    public int getRedstoneSignalLevelLive() {
        return getRedstoneSignalLevelLive(redstoneEditingModelIndex);
    }

    public WorkspaceRedstoneSide getRedstoneSignalSide() {
        return getRedstoneModelSide(redstoneEditingModelIndex);
    }

    /**
     * On the server, the live level on the given model's side; elsewhere the stored level, which
     * belongs to the editing model's side whatever index is passed.
     */
    public int getRedstoneSignalLevelLive(int modelIndex) {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return redstoneSignalLevel;
        }
        return resolveSignalLevel(level, worldPosition, getRedstoneModelSide(modelIndex));
    }

    /**
     * Out-of-range indices are clamped, so 20 reads model 14 and -1 reads model 0.
     */
    public WorkspaceRedstoneSide getRedstoneModelSide(int index) {
        return redstoneModelSides[clampRedstoneModelIndex(index)];
    }

    public int getRedstonePoweredModelIndex() {
        return redstonePoweredModelIndex;
    }

    public int getRedstoneEditingModelIndex() {
        return redstoneEditingModelIndex;
    }

    public int getRedstoneLevelMin(int index) {
        return redstoneLevelMin[clampRedstoneModelIndex(index)];
    }

    public int getRedstoneLevelMax(int index) {
        return redstoneLevelMax[clampRedstoneModelIndex(index)];
    }

    /**
     * The server computes the index from the world on each call; the client returns the stored
     * index, except with redstone off, where it gives the editing index.
     */
    public int getActiveRenderedModelIndex() {
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            return resolveActiveRenderedModelIndex(level, worldPosition);
        }
        if (redstoneMode == WorkspaceRedstoneMode.BINARY) {
            return redstoneActiveModelIndex;
        }
        return redstoneMode == WorkspaceRedstoneMode.OFF ? redstoneEditingModelIndex : redstoneActiveModelIndex;
    }

    /**
     * Slot accessors clamp the index, so slot 9 reads slot 7 and slot -1 reads slot 0.
     */
    public int getAnimationDuration(int slot) {
        return animationDurations[clampAnimationSlot(slot)];
    }

    public int getAnimationStart(int slot) {
        return animationStarts[clampAnimationSlot(slot)];
    }

    public int getAnimationEnd(int slot) {
        return animationEnds[clampAnimationSlot(slot)];
    }

    public boolean isAnimationLooping(int slot) {
        return animationLoops[clampAnimationSlot(slot)];
    }

    public WorkspaceAnimationTriggerMode getAnimationTriggerMode(int slot) {
        return animationTriggers[clampAnimationSlot(slot)];
    }

    public WorkspaceRedstoneSide getAnimationSignalSide(int slot) {
        return animationSignalSides[clampAnimationSlot(slot)];
    }

    public int getAnimationSignalMin(int slot) {
        return animationSignalMins[clampAnimationSlot(slot)];
    }

    public int getAnimationSignalMax(int slot) {
        return animationSignalMaxs[clampAnimationSlot(slot)];
    }

    public WorkspaceAnimationFinishMode getAnimationFinishMode(int slot) {
        return animationFinishModes[clampAnimationSlot(slot)];
    }

    public WorkspaceAnimationRedstonePlaybackMode getAnimationRedstonePlaybackMode(int slot) {
        return animationRedstonePlaybackModes[clampAnimationSlot(slot)];
    }

    /**
     * True only while a valid slot is set and playback has not been ended.
     */
    public boolean isAnimationPlaying() {
        return animationPlaying && activeAnimationSlot >= 0 && activeAnimationSlot < ANIMATION_SLOT_COUNT;
    }

    public int getActiveAnimationSlot() {
        return activeAnimationSlot;
    }

    /**
     * Frame to show for the active slot, with partialTick added for smooth rendering; ended
     * playback shows the end frame under HOLD_LAST and the start frame otherwise. Example: start
     * 10, end 50, elapsed 45: looping gives 10 plus 45 mod 40, which is 15; not looping gives 50,
     * or 10 under RESET_TO_START.
     */
    public float getActiveAnimationTime(float partialTick) {
        if (activeAnimationSlot < 0 || activeAnimationSlot >= ANIMATION_SLOT_COUNT) {
            return 0.0F;
        }
        if (!animationPlaying) {
            return getAnimationFinishMode(activeAnimationSlot) == WorkspaceAnimationFinishMode.HOLD_LAST
                    ? getAnimationEnd(activeAnimationSlot)
                    : getAnimationStart(activeAnimationSlot);
        }
        Level level = getLevel();
        // With no level the game-time part is zero and only partialTick counts.
        float elapsed = ((level != null ? level.getGameTime() : activeAnimationStartTick) - activeAnimationStartTick) + partialTick;
        int start = getAnimationStart(activeAnimationSlot);
        int end = getAnimationEnd(activeAnimationSlot);
        int duration = Math.max(1, end - start);
        if (duration <= 0) {
            return start;
        }
        if (isAnimationLooping(activeAnimationSlot)) {
            return start + (elapsed % duration);
        }
        if (elapsed >= duration) {
            return getAnimationFinishMode(activeAnimationSlot) == WorkspaceAnimationFinishMode.RESET_TO_START ? start : end;
        }
        return Math.min(start + elapsed, end);
    }

    /**
     * -1 means render the plain pose; an ended slot is still rendered only when it holds its last
     * frame.
     */
    public int getRenderableAnimationSlot() {
        if (activeAnimationSlot < 0 || activeAnimationSlot >= ANIMATION_SLOT_COUNT) {
            return -1;
        }
        if (!animationPlaying) {
            return getAnimationFinishMode(activeAnimationSlot) == WorkspaceAnimationFinishMode.HOLD_LAST
                    ? activeAnimationSlot
                    : -1;
        }
        if (isAnimationLooping(activeAnimationSlot)) {
            return activeAnimationSlot;
        }
        return activeAnimationSlot;
    }

    /**
     * Keeps the start and moves the end. Example: start 20 with duration 50 gives end 70; start
     * 11990 with duration 50 caps the end at 12000 while the stored duration stays 50.
     */
    public void setAnimationDuration(int slot, int duration) {
        int safeSlot = clampAnimationSlot(slot);
        int safeDuration = clampAnimationDuration(duration);
        if (animationDurations[safeSlot] == safeDuration) {
            return;
        }
        animationDurations[safeSlot] = safeDuration;
        animationEnds[safeSlot] = clampAnimationFrame(animationStarts[safeSlot] + safeDuration);
        // Animation settings leave the parts alone, so setChanged and a re-render suffice;
        // markChanged is not needed here or in the setters below.
        setChanged();
        refreshModelVisuals();
    }

    /**
     * Example: start 30, end 20 becomes 30 to 31 with duration 1.
     */
    public void setAnimationRange(int slot, int start, int end) {
        int safeSlot = clampAnimationSlot(slot);
        int safeStart = clampAnimationFrame(start);
        int safeEnd = clampAnimationFrame(Math.max(safeStart + 1, end));
        if (animationStarts[safeSlot] == safeStart && animationEnds[safeSlot] == safeEnd) {
            return;
        }
        animationStarts[safeSlot] = safeStart;
        animationEnds[safeSlot] = safeEnd;
        animationDurations[safeSlot] = clampAnimationDuration(safeEnd - safeStart);
        setChanged();
        refreshModelVisuals();
    }

    /**
     * refreshRedstoneSignalState also calls this to force an idle slot to loop, and that flag is
     * saved with the slot.
     */
    public void setAnimationLoop(int slot, boolean loop) {
        int safeSlot = clampAnimationSlot(slot);
        if (animationLoops[safeSlot] == loop) {
            return;
        }
        animationLoops[safeSlot] = loop;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * A null mode means MANUAL.
     */
    public void setAnimationTriggerMode(int slot, WorkspaceAnimationTriggerMode triggerMode) {
        int safeSlot = clampAnimationSlot(slot);
        WorkspaceAnimationTriggerMode next = triggerMode == null ? WorkspaceAnimationTriggerMode.MANUAL : triggerMode;
        if (animationTriggers[safeSlot] == next) {
            return;
        }
        animationTriggers[safeSlot] = next;
        setChanged();
        refreshModelVisuals();
    }

    public void setAnimationSignalSide(int slot, WorkspaceRedstoneSide side) {
        int safeSlot = clampAnimationSlot(slot);
        WorkspaceRedstoneSide next = side == null ? WorkspaceRedstoneSide.ALL : side;
        if (animationSignalSides[safeSlot] == next) {
            return;
        }
        animationSignalSides[safeSlot] = next;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * The max is raised to the min, so 10 and 5 give 10 to 10; both stay within 0 to 15.
     */
    public void setAnimationSignalRange(int slot, int min, int max) {
        int safeSlot = clampAnimationSlot(slot);
        int nextMin = clampSignalLevel(min);
        int nextMax = clampSignalLevel(Math.max(nextMin, max));
        if (animationSignalMins[safeSlot] == nextMin && animationSignalMaxs[safeSlot] == nextMax) {
            return;
        }
        animationSignalMins[safeSlot] = nextMin;
        animationSignalMaxs[safeSlot] = nextMax;
        setChanged();
        refreshModelVisuals();
    }

    public void setAnimationFinishMode(int slot, WorkspaceAnimationFinishMode finishMode) {
        int safeSlot = clampAnimationSlot(slot);
        WorkspaceAnimationFinishMode next = finishMode == null ? WorkspaceAnimationFinishMode.HOLD_LAST : finishMode;
        if (animationFinishModes[safeSlot] == next) {
            return;
        }
        animationFinishModes[safeSlot] = next;
        setChanged();
        refreshModelVisuals();
    }

    public void setAnimationRedstonePlaybackMode(int slot, WorkspaceAnimationRedstonePlaybackMode playbackMode) {
        int safeSlot = clampAnimationSlot(slot);
        WorkspaceAnimationRedstonePlaybackMode next = playbackMode == null ? WorkspaceAnimationRedstonePlaybackMode.HOLD_SIGNAL : playbackMode;
        if (animationRedstonePlaybackModes[safeSlot] == next) {
            return;
        }
        animationRedstonePlaybackModes[safeSlot] = next;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * Does nothing for a slot with no keyframes in the parts or in any model. Otherwise it
     * restarts from the current game time, even when that slot is already playing.
     */
    public void playAnimation(int slot) {
        int safeSlot = clampAnimationSlot(slot);
        if (safeSlot < 0 || !hasAnimationContent(safeSlot)) {
            return;
        }
        Level level = getLevel();
        activeAnimationSlot = safeSlot;
        animationPlaying = true;
        activeAnimationStartTick = level != null ? level.getGameTime() : 0L;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * Also clears the slot, so unlike finishCompletedRedstoneAnimation nothing is held and the
     * plain pose renders again.
     */
    public void stopAnimation() {
        if (!animationPlaying && activeAnimationSlot < 0) {
            return;
        }
        animationPlaying = false;
        activeAnimationSlot = -1;
        activeAnimationStartTick = 0L;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * Keyframes live in the part's block entity data and are rewritten through
     * WorkspaceAnimationData; only parts of the editing model can be keyed, and markChanged copies
     * the change into that model.
     */
    public void setAnimationKeyframe(UUID id, int slot, int time, Vec3 position, Vec3 rotation, Vec3 scale, boolean visible, int brightness) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        part.setBlockEntityData(WorkspaceAnimationData.setKeyframe(part.getBlockEntityData(), slot, time, position, rotation, scale, visible, brightness));
        markChanged();
    }

    public void removeAnimationKeyframe(UUID id, int slot, int time) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        part.setBlockEntityData(WorkspaceAnimationData.removeKeyframe(part.getBlockEntityData(), slot, time));
        markChanged();
    }

    public void setAnimationEasing(UUID id, int slot, int time, WorkspaceAnimationEasing easing) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        part.setBlockEntityData(WorkspaceAnimationData.setSegmentEasing(part.getBlockEntityData(), slot, time, easing));
        markChanged();
    }

    /**
     * Blank names give the fixed grey 56616B; other names get a colour that is created and stored
     * on first request without marking the block changed.
     */
    public int getFolderColor(String rawFolderName) {
        String folder = normalizeFolderName(rawFolderName);
        if (folder.isBlank()) {
            return 0x56616B;
        }
        return ensureFolderColor(folder);
    }

    public boolean addPartFromPlayerOffhand(Player player) {
        return addPartFromPlayerOffhand(player, "");
    }

    /**
     * Returns false, changing nothing, when the offhand yields no part or a forbidden block; the
     * folder is registered only when it is not blank.
     */
    public boolean addPartFromPlayerOffhand(Player player, String rawFolderName) {
        WorkspacePartData part = WorkspacePartData.fromOffhand(player.getOffhandItem());
        if (part == null) {
            return false;
        }
        if (WorkspacePartData.isForbiddenWorkspaceBlock(part.getBlockState().getBlock())) {
            return false;
        }
        String folder = normalizeFolderName(rawFolderName);
        part.setFolder(folder);
        if (!folder.isBlank()) {
            folders.add(folder);
            ensureFolderColor(folder);
        }
        parts.add(part);
        markChanged();
        return true;
    }

    /**
     * Folders of the removed parts stay in the folder list.
     */
    public void removeParts(Collection<UUID> ids) {
        if (ids.isEmpty()) {
            return;
        }
        parts.removeIf(part -> ids.contains(part.getId()));
        markChanged();
    }

    /**
     * Mirrors the listed parts, or every part when the id set is empty, across the block centre on
     * the given axis; parts in generated mirror folders are left untouched. An unknown axis name
     * leaves positions and rotations as they are.
     */
    public void mirror(String axis, Set<UUID> ids) {
        for (WorkspacePartData part : parts) {
            if (isGeneratedMirrorFolder(part.getFolder())) {
                continue;
            }
            if (!ids.isEmpty() && !ids.contains(part.getId())) {
                continue;
            }
            applyMirrorToPart(part, axis);
        }
        markChanged();
    }

    public void rotateModelYQuarter(int quarterTurns) {
        rotateModelYQuarter(quarterTurns, Set.of());
    }

    /**
     * Turns the chosen parts, or all parts when the id set is null or empty, about the vertical
     * axis through their centroid.
     */
    public void rotateModelYQuarter(int quarterTurns, Set<UUID> ids) {
        // floorMod maps -1 to 3 and 5 to 1, so any count becomes 0 to 3 quarter turns.
        int steps = Math.floorMod(quarterTurns, 4);
        if (steps == 0 || parts.isEmpty()) {
            return;
        }

        List<WorkspacePartData> targets = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            targets.addAll(parts);
        } else {
            for (WorkspacePartData part : parts) {
                if (ids.contains(part.getId())) {
                    targets.add(part);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        // The pivot is the mean position of the chosen parts; parts at 0, 0, 0 and 2, 0, 0 turn
        // about 1, 0, 0.
        Vec3 pivot = Vec3.ZERO;
        for (WorkspacePartData part : targets) {
            pivot = pivot.add(part.getPosition());
        }
        pivot = pivot.scale(1.0D / targets.size());

        for (WorkspacePartData part : targets) {
            Vec3 position = part.getPosition().subtract(pivot);
            for (int i = 0; i < steps; i++) {
                // Each step maps x, y, z to z, y, -x; a part at 1, 0, 0 from the pivot moves to 0,
                // 0, -1 after one step.
                position = new Vec3(position.z, position.y, -position.x);
            }
            part.setPosition(position.add(pivot));
            // The rotation is turned by the same step count so each part keeps its orientation
            // relative to its new place; the facing properties of its block state are not changed.
            part.setRotation(rotateEulerAroundWorldY(part.getRotation(), steps));
        }
        markChanged();
    }

    /**
     * Values are taken as given, with no clamping.
     */
    public void updateTransform(UUID id, Vec3 position, Vec3 rotation, Vec3 scale) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }

        part.setPosition(position);
        part.setRotation(rotation);
        part.setScale(scale);
        markChanged();
    }

    /**
     * Property names unknown to the part's block are ignored, as are value names the property
     * cannot parse.
     */
    public void setProperty(UUID id, String propertyName, String valueName) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }

        BlockState state = part.getBlockState();
        Property<?> property = state.getBlock().getStateDefinition().getProperty(propertyName);
        if (property == null) {
            return;
        }

        part.setBlockState(setProperty(state, property, valueName));
        markChanged();
    }

    public void setBillboard(UUID id, boolean billboard) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        if (part.isBillboard() == billboard) {
            return;
        }

        part.setBillboard(billboard);
        markChanged();
    }

    /**
     * Each import is copied with a fresh id, and a forbidden block becomes an air part with empty
     * data rather than being dropped.
     */
    public void appendParts(List<WorkspacePartData> importedParts) {
        if (importedParts.isEmpty()) {
            return;
        }

        for (WorkspacePartData imported : importedParts) {
            WorkspacePartData copy = imported.copyWithNewId();
            copy = sanitizeForbiddenBlockPart(copy);
            parts.add(copy);
            if (!copy.getFolder().isBlank() && !isGeneratedMirrorFolder(copy.getFolder())) {
                String folder = normalizeFolderName(copy.getFolder());
                folders.add(folder);
                ensureFolderColor(folder);
            }
        }
        markChanged();
    }

    /**
     * Clears folders and colours, but markChanged then registers folders used by any stored model,
     * so folders of other models return with new random colours.
     */
    public void replaceAllParts(List<WorkspacePartData> importedParts) {
        parts.clear();
        folders.clear();
        folderColors.clear();
        for (WorkspacePartData imported : importedParts) {
            WorkspacePartData copy = imported.copyWithNewId();
            copy = sanitizeForbiddenBlockPart(copy);
            parts.add(copy);
            if (!copy.getFolder().isBlank() && !isGeneratedMirrorFolder(copy.getFolder())) {
                String folder = normalizeFolderName(copy.getFolder());
                folders.add(folder);
                ensureFolderColor(folder);
            }
        }
        markChanged();
    }

    /**
     * Invalid input resets the theme to the default, which counts as a change when the theme was
     * something else.
     */
    public void setThemeHex(String rawHex) {
        String normalized = normalizeThemeHex(rawHex);
        if (normalized.equals(themeHex)) {
            return;
        }
        themeHex = normalized;
        markChanged();
    }

    public void setYuushyaScaleMode(boolean enabled) {
        if (yuushyaScaleMode == enabled) {
            return;
        }
        yuushyaScaleMode = enabled;
        markChanged();
    }

    public Vec3 getOpenModelOffset() {
        return openModelOffset;
    }

    public WorkspaceHatchInteractionMode getHatchInteractionMode() {
        return hatchInteractionMode;
    }

    /**
     * An offset within 1e-6 blocks of the current one counts as no change.
     */
    public void setOpenModelOffset(Vec3 value) {
        Vec3 next = value == null ? Vec3.ZERO : value;
        if (next.distanceToSqr(openModelOffset) < 1.0E-12D) {
            return;
        }
        openModelOffset = next;
        markChanged();
    }

    public void setHatchInteractionMode(WorkspaceHatchInteractionMode mode) {
        WorkspaceHatchInteractionMode next = mode == null ? WorkspaceHatchInteractionMode.MODEL_SWITCH : mode;
        if (hatchInteractionMode == next) {
            return;
        }
        hatchInteractionMode = next;
        markChanged();
    }

    /**
     * markChanged pushes the new mode into the block state through syncCollisionBlockState, as it
     * does for every collision setter below.
     */
    public void setCollisionMode(WorkspaceCollisionMode mode) {
        WorkspaceCollisionMode next = mode == null ? WorkspaceCollisionMode.NONE : mode;
        if (collisionMode == next) {
            return;
        }
        collisionMode = next;
        markChanged();
    }

    public void setSlabHalf(net.minecraft.world.level.block.state.properties.Half half) {
        net.minecraft.world.level.block.state.properties.Half next = clampHalf(half);
        if (slabHalf == next) {
            return;
        }
        slabHalf = next;
        markChanged();
    }

    public void setStairFacing(Direction direction) {
        Direction next = clampHorizontalDirection(direction);
        if (stairFacing == next) {
            return;
        }
        stairFacing = next;
        markChanged();
    }

    public void setStairHalf(net.minecraft.world.level.block.state.properties.Half half) {
        net.minecraft.world.level.block.state.properties.Half next = clampHalf(half);
        if (stairHalf == next) {
            return;
        }
        stairHalf = next;
        markChanged();
    }

    public void setLayerDirection(Direction direction) {
        Direction next = clampAnyDirection(direction);
        if (layerDirection == next) {
            return;
        }
        layerDirection = next;
        markChanged();
    }

    /**
     * Clamped to 1 to 16; 0 and below become 1.
     */
    public void setLayerCount(int count) {
        int next = clampLayerCount(count);
        if (layerCount == next) {
            return;
        }
        layerCount = next;
        markChanged();
    }

    public void setSlopeLayerFacing(Direction direction) {
        Direction next = clampHorizontalDirection(direction);
        if (slopeLayerFacing == next) {
            return;
        }
        slopeLayerFacing = next;
        markChanged();
    }

    public void setSlopeLayerHalf(Half half) {
        Half next = clampHalf(half);
        if (slopeLayerHalf == next) {
            return;
        }
        slopeLayerHalf = next;
        markChanged();
    }

    /**
     * Clamped to 1 to 8; 0 and below become 1.
     */
    public void setSlopeLayerCount(int count) {
        int next = clampSlopeLayerCount(count);
        if (slopeLayerCount == next) {
            return;
        }
        slopeLayerCount = next;
        markChanged();
    }

    public void setCopycatStepFacing(Direction direction) {
        Direction next = clampHorizontalDirection(direction);
        if (copycatStepFacing == next) {
            return;
        }
        copycatStepFacing = next;
        markChanged();
    }

    public void setCopycatStepHalf(net.minecraft.world.level.block.state.properties.Half half) {
        net.minecraft.world.level.block.state.properties.Half next = clampHalf(half);
        if (copycatStepHalf == next) {
            return;
        }
        copycatStepHalf = next;
        markChanged();
    }

    /**
     * After clamping, changes smaller than 1e-9 are ignored.
     */
    public void setCbcArmor(double value) {
        double next = clampCbcArmor(value);
        if (Math.abs(next - cbcArmor) < 1.0E-9D) {
            return;
        }
        cbcArmor = next;
        markChanged();
    }

    public void setCbcToughness(double value) {
        double next = clampCbcToughness(value);
        if (Math.abs(next - cbcToughness) < 1.0E-9D) {
            return;
        }
        cbcToughness = next;
        markChanged();
    }

    public void setCbcHardness(double value) {
        double next = clampCbcHardness(value);
        if (Math.abs(next - cbcHardness) < 1.0E-9D) {
            return;
        }
        cbcHardness = next;
        markChanged();
    }

    public void setBlockBlastResistance(double value) {
        double next = clampBlockBlastResistance(value);
        if (Math.abs(next - blockBlastResistance) < 1.0E-9D) {
            return;
        }
        blockBlastResistance = next;
        markChanged();
    }

    /**
     * Null resets the offset to zero; each axis is cut to plus or minus 4.
     */
    public void setSeatOffset(Vec3 value) {
        Vec3 next = clampSeatOffset(value == null ? DEFAULT_SEAT_OFFSET : value);
        if (next.distanceToSqr(seatOffset) < 1.0E-12D) {
            return;
        }
        seatOffset = next;
        markChanged();
    }

    /**
     * Example: y at 3.8 plus 0.5 is cut to 4.0; a zero delta does nothing.
     */
    public void adjustSeatOffset(Vec3 delta) {
        if (delta == null || delta.lengthSqr() < 1.0E-12D) {
            return;
        }
        setSeatOffset(seatOffset.add(delta));
    }

    /**
     * Leaving redstone mode first saves the parts into the editing model; entering it clamps the
     * editing and powered indices and reloads parts from the editing model. The signal is
     * refreshed before markChanged saves and re-renders.
     */
    public void setRedstoneMode(WorkspaceRedstoneMode mode) {
        WorkspaceRedstoneMode next = mode == null ? WorkspaceRedstoneMode.OFF : mode;
        if (redstoneMode == next) {
            return;
        }
        WorkspaceRedstoneMode previous = redstoneMode;
        if (previous != WorkspaceRedstoneMode.OFF && next == WorkspaceRedstoneMode.OFF) {
            syncCurrentPartsToEditingModel();
        }
        redstoneMode = next;
        if (next != WorkspaceRedstoneMode.OFF) {
            ensureRedstoneModelsInitialized();
            redstoneEditingModelIndex = clampRedstoneModelIndex(redstoneEditingModelIndex);
            redstonePoweredModelIndex = clampBinaryPoweredModelIndex(redstonePoweredModelIndex);
            loadCurrentPartsFromEditingModel();
        }
        refreshRedstoneSignalState();
        markChanged();
    }

    public void setRedstoneMode(boolean enabled) {
        setRedstoneMode(enabled ? WorkspaceRedstoneMode.BINARY : WorkspaceRedstoneMode.OFF);
    }

    /**
     * The current parts are stored into the old model before the index moves, and only then is the
     * new model loaded into parts; swapping these steps would overwrite the new model with the old
     * parts.
     */
    public void setRedstoneEditingModelIndex(int modelIndex) {
        ensureRedstoneModelsInitialized();
        int next = clampRedstoneModelIndex(modelIndex);
        if (redstoneEditingModelIndex == next) {
            return;
        }
        syncCurrentPartsToEditingModel();
        redstoneEditingModelIndex = next;
        loadCurrentPartsFromEditingModel();
        refreshRedstoneSignalState();
        markChanged();
    }

    public void setRedstoneEditingSecondary(boolean editingSecondary) {
        setRedstoneEditingModelIndex(editingSecondary ? 1 : 0);
    }

    /**
     * The target toggles between 0 and 1: editing model 0 writes model 1, editing any other index
     * writes model 0. Parts are copied as they stand, without the mirror-folder filter.
     */
    public void copyCurrentPartsToOtherRedstoneModel() {
        if (redstoneMode == WorkspaceRedstoneMode.OFF) {
            return;
        }
        int targetIndex = redstoneEditingModelIndex == 0 ? 1 : 0;
        List<WorkspacePartData> target = redstoneModels.get(targetIndex);
        replacePartsInList(target, parts);
        ensureFoldersForParts(target);
        markChanged();
    }

    /**
     * Copies the filtered parts into any model; targeting the editing model itself rewrites the
     * same content.
     */
    public void copyCurrentPartsToRedstoneModel(int modelIndex) {
        if (redstoneMode == WorkspaceRedstoneMode.OFF) {
            return;
        }
        int targetIndex = clampRedstoneModelIndex(modelIndex);
        List<WorkspacePartData> target = redstoneModels.get(targetIndex);
        replacePartsInList(target, extractSourceParts(parts));
        ensureFoldersForParts(target);
        markChanged();
    }

    public void setRedstonePoweredModelIndex(int modelIndex) {
        // Model 0 is excluded, so the powered index stays between 1 and 14.
        int next = clampBinaryPoweredModelIndex(modelIndex);
        if (redstonePoweredModelIndex == next) {
            return;
        }
        redstonePoweredModelIndex = next;
        refreshRedstoneSignalState();
        markChanged();
    }

    public void setRedstoneSignalSide(WorkspaceRedstoneSide side) {
        setRedstoneModelSide(redstoneEditingModelIndex, side);
    }

    /**
     * A null side means ALL, which takes the strongest signal of the six neighbours.
     */
    public void setRedstoneModelSide(int modelIndex, WorkspaceRedstoneSide side) {
        int safeIndex = clampRedstoneModelIndex(modelIndex);
        WorkspaceRedstoneSide next = side == null ? WorkspaceRedstoneSide.ALL : side;
        if (redstoneModelSides[safeIndex] == next) {
            return;
        }
        redstoneModelSides[safeIndex] = next;
        refreshRedstoneSignalState();
        markChanged();
    }

    /**
     * Min and max are clamped to 0 to 15 but not ordered; a range whose min exceeds its max never
     * matches in resolveActiveRenderedModelIndex.
     */
    public void setRedstoneLevelRange(int modelIndex, int min, int max) {
        int safeIndex = clampRedstoneModelIndex(modelIndex);
        int nextMin = clampSignalLevel(min);
        int nextMax = clampSignalLevel(max);
        if (redstoneLevelMin[safeIndex] == nextMin && redstoneLevelMax[safeIndex] == nextMax) {
            return;
        }
        redstoneLevelMin[safeIndex] = nextMin;
        redstoneLevelMax[safeIndex] = nextMax;
        refreshRedstoneSignalState();
        markChanged();
    }

    public void setLiveMirrorX(boolean enabled) {
        if (!liveMirrorX) {
            return;
        }
        liveMirrorX = false;
        loadCurrentPartsFromEditingModel();
        markChanged();
    }

    public void setLiveMirrorY(boolean enabled) {
        if (!liveMirrorY) {
            return;
        }
        liveMirrorY = false;
        loadCurrentPartsFromEditingModel();
        markChanged();
    }

    public void setLiveMirrorZ(boolean enabled) {
        if (!liveMirrorZ) {
            return;
        }
        liveMirrorZ = false;
        loadCurrentPartsFromEditingModel();
        markChanged();
    }

    /**
     * Sets flag and level by hand: powered raises the level to at least 1, unpowered sets 0. The
     * next refreshRedstoneSignalState recomputes both from the world.
     */
    public void setRedstonePowered(boolean powered) {
        if (redstonePowered == powered) {
            return;
        }
        if (redstoneMode != WorkspaceRedstoneMode.OFF) {
            ensureRedstoneModelsInitialized();
            syncCurrentPartsToEditingModel();
        }
        redstonePowered = powered;
        redstoneSignalLevel = powered ? Math.max(redstoneSignalLevel, 1) : 0;
        setChanged();
        refreshModelVisuals();
    }

    /**
     * An empty id set means every part. Emitter bookkeeping follows the change: showing backdates
     * the last play by one interval so the sound plays at once, hiding forgets the part.
     */
    public void setVisibility(Set<UUID> ids, boolean visible) {
        boolean changed = false;
        long gameTime = level != null ? level.getGameTime() : 0L;
        for (WorkspacePartData part : parts) {
            if (!ids.isEmpty() && !ids.contains(part.getId())) {
                continue;
            }
            if (part.isVisible() == visible) {
                continue;
            }
            part.setVisible(visible);
            if (part.isSoundEmitterPart()) {
                if (visible) {
                    CompoundTag emitter = part.getSoundEmitterTag();
                    long safeInterval = Math.max(1, emitter.getInt("Interval"));
                    soundEmitterLastPlayTicks.put(part.getId(), gameTime - safeInterval);
                    soundEmitterLastVisibleStates.put(part.getId(), true);
                } else {
                    soundEmitterLastPlayTicks.remove(part.getId());
                    soundEmitterLastVisibleStates.remove(part.getId());
                }
            }
            changed = true;
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * Unlike setVisibility, an empty id set selects nothing and returns false. Each chosen part
     * takes the offhand block, keeping the matching property values of its old state, along with
     * the offhand block's entity data.
     */
    public boolean replacePartsFromPlayerOffhand(Player player, Set<UUID> ids) {
        if (ids.isEmpty()) {
            return false;
        }
        WorkspacePartData template = WorkspacePartData.fromOffhand(player.getOffhandItem());
        if (template == null) {
            return false;
        }
        if (WorkspacePartData.isForbiddenWorkspaceBlock(template.getBlockState().getBlock())) {
            return false;
        }

        boolean changed = false;
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }

            BlockState merged = mergeBlockStateKeepingProperties(part.getBlockState(), template.getBlockState());
            part.setBlockState(merged);
            part.setBlockEntityData(template.getBlockEntityData());
            changed = true;
        }

        if (changed) {
            markChanged();
        }
        return changed;
    }

    public void setBrightness(Set<UUID> ids, int brightness) {
        if (ids.isEmpty()) {
            return;
        }

        // Example: 20 becomes 15 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(15, brightness));
        boolean changed = false;
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            if (part.getBrightness() == clamped) {
                continue;
            }

            part.setBrightness(clamped);
            changed = true;
        }

        if (changed) {
            markChanged();
        }
    }

    /**
     * Null data becomes an empty tag.
     */
    public void setPartBlockEntityData(UUID id, CompoundTag data) {
        WorkspacePartData part = findPart(id);
        if (part == null) {
            return;
        }
        part.setBlockEntityData(data == null ? new CompoundTag() : data);
        markChanged();
    }

    /**
     * A colour is made even when the folder already exists; only a newly added folder marks the
     * block changed.
     */
    public void createFolder(String rawName) {
        String name = normalizeFolderName(rawName);
        if (name.isBlank()) {
            return;
        }

        ensureFolderColor(name);
        if (folders.add(name)) {
            markChanged();
        }
    }

    /**
     * The old folder's colour moves to the new name, overwriting any colour the new name had;
     * parts are matched by their exact folder string.
     */
    public void renameFolder(String rawOldName, String rawNewName) {
        String oldName = normalizeFolderName(rawOldName);
        String newName = normalizeFolderName(rawNewName);
        if (oldName.isBlank() || newName.isBlank() || oldName.equals(newName)) {
            return;
        }

        boolean changed = false;
        if (folders.remove(oldName)) {
            folders.add(newName);
            changed = true;
        }
        if (folderColors.containsKey(oldName)) {
            int color = folderColors.remove(oldName);
            folderColors.put(newName, color);
            changed = true;
        } else {
            ensureFolderColor(newName);
        }

        for (WorkspacePartData part : parts) {
            if (!oldName.equals(part.getFolder())) {
                continue;
            }

            part.setFolder(newName);
            changed = true;
        }

        if (changed) {
            markChanged();
        }
    }

    /**
     * A blank name takes the chosen parts out of any folder; folders emptied by the move stay
     * listed.
     */
    public void assignFolder(Set<UUID> ids, String rawFolderName) {
        if (ids.isEmpty()) {
            return;
        }

        String folderName = normalizeFolderName(rawFolderName);
        boolean changed = false;
        for (WorkspacePartData part : parts) {
            if (!ids.contains(part.getId())) {
                continue;
            }
            if (part.getFolder().equals(folderName)) {
                continue;
            }
            part.setFolder(folderName);
            changed = true;
        }

        if (!folderName.isBlank()) {
            folders.add(folderName);
            ensureFolderColor(folderName);
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * Parts in the folder move to no folder; the parts themselves are kept.
     */
    public void deleteFolder(String rawFolderName) {
        String folderName = normalizeFolderName(rawFolderName);
        if (folderName.isBlank()) {
            return;
        }

        boolean changed = false;
        if (folders.remove(folderName)) {
            changed = true;
        }
        if (folderColors.remove(folderName) != null) {
            changed = true;
        }

        for (WorkspacePartData part : parts) {
            if (!folderName.equals(part.getFolder())) {
                continue;
            }

            part.setFolder("");
            changed = true;
        }

        if (changed) {
            markChanged();
        }
    }

    /**
     * Parses the value by name and returns the state unchanged when the name is unknown; raw types
     * let one method set properties of any value type.
     */
    private static BlockState setProperty(BlockState state, Property property, String valueName) {
        Optional value = property.getValue(valueName);
        if (value.isPresent()) {
            return (BlockState) state.setValue(property, (Comparable) value.get());
        }
        return state;
    }

    /**
     * Linear search; null when no part has the id.
     */
    private WorkspacePartData findPart(UUID id) {
        for (WorkspacePartData part : parts) {
            if (part.getId().equals(id)) {
                return part;
            }
        }
        return null;
    }

    /**
     * Starts from the replacement state and copies over each property value the original has under
     * the same name, with facing and horizontal_facing treated as one. Example: oak stairs facing
     * east, half top, replaced by stone stairs gives stone stairs facing east, half top.
     */
    private static BlockState mergeBlockStateKeepingProperties(BlockState original, BlockState replacement) {
        BlockState out = replacement;

        for (Property<?> replacementProperty : replacement.getProperties()) {
            Property<?> originalProperty = findCompatibleProperty(original, replacementProperty.getName());
            if (originalProperty == null) {
                continue;
            }

            out = copyPropertyValue(original, originalProperty, out, replacementProperty);
        }
        return out;
    }

    private static Property<?> findCompatibleProperty(BlockState state, String propertyName) {
        Property<?> direct = state.getBlock().getStateDefinition().getProperty(propertyName);
        if (direct != null) {
            return direct;
        }
        if ("facing".equals(propertyName)) {
            return state.getBlock().getStateDefinition().getProperty("horizontal_facing");
        }
        if ("horizontal_facing".equals(propertyName)) {
            return state.getBlock().getStateDefinition().getProperty("facing");
        }
        return null;
    }

    /**
     * The value travels by its name, so it transfers between properties of different types when
     * the names agree; otherwise the target state is kept.
     */
    private static BlockState copyPropertyValue(BlockState fromState, Property fromProperty, BlockState toState, Property toProperty) {
        Comparable fromValue = (Comparable) fromState.getValue(fromProperty);
        String valueName = fromProperty.getName(fromValue);
        Optional parsed = toProperty.getValue(valueName);
        if (parsed.isPresent()) {
            return (BlockState) toState.setValue(toProperty, (Comparable) parsed.get());
        }
        return toState;
    }

    /**
     * Flips each direction property on the axis; a flipped value the property does not allow, such
     * as UP on a property without it, leaves the old value in place.
     */
    private static BlockState mirrorFacingProperties(BlockState state, String axis) {
        BlockState output = state;
        for (Property<?> property : state.getProperties()) {
            if (!(property instanceof DirectionProperty directionProperty)) {
                continue;
            }

            Direction current = output.getValue(directionProperty);
            Direction mirrored = mirrorDirection(current, axis);
            if (mirrored == current) {
                continue;
            }
            if (!directionProperty.getPossibleValues().contains(mirrored)) {
                continue;
            }

            output = output.setValue(directionProperty, mirrored);
        }
        return output;
    }

    /**
     * Swaps the pair on the given axis; other directions and unknown axis names pass through
     * unchanged.
     */
    private static Direction mirrorDirection(Direction direction, String axis) {
        if ("X".equals(axis)) {
            if (direction == Direction.WEST) {
                return Direction.EAST;
            }
            if (direction == Direction.EAST) {
                return Direction.WEST;
            }
            return direction;
        }
        if ("Y".equals(axis)) {
            if (direction == Direction.UP) {
                return Direction.DOWN;
            }
            if (direction == Direction.DOWN) {
                return Direction.UP;
            }
            return direction;
        }
        if ("Z".equals(axis)) {
            if (direction == Direction.NORTH) {
                return Direction.SOUTH;
            }
            if (direction == Direction.SOUTH) {
                return Direction.NORTH;
            }
            return direction;
        }
        return direction;
    }

    private static BlockState rotateFacingPropertiesY(BlockState state, int steps) {
        BlockState output = state;
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty directionProperty) {
                Direction current = output.getValue(directionProperty);
                Direction rotated = rotateDirectionY(current, steps);
                if (rotated == current) {
                    continue;
                }
                if (!directionProperty.getPossibleValues().contains(rotated)) {
                    continue;
                }

                output = output.setValue(directionProperty, rotated);
                continue;
            }

            if ("axis".equals(property.getName())) {
                output = rotateAxisLikeProperty(output, property, steps);
            }
        }
        return output;
    }

    private static BlockState rotateAxisLikeProperty(BlockState state, Property<?> property, int steps) {
        Property rawProperty = property;
        Comparable value = state.getValue(rawProperty);
        String currentName = rawProperty.getName(value);
        String rotatedName = currentName;

        if ((steps & 1) == 1) {
            if ("x".equals(currentName)) {
                rotatedName = "z";
            } else if ("z".equals(currentName)) {
                rotatedName = "x";
            }
        }

        if (rotatedName.equals(currentName)) {
            return state;
        }

        Optional parsed = rawProperty.getValue(rotatedName);
        if (parsed.isPresent()) {
            return (BlockState) state.setValue(rawProperty, (Comparable) parsed.get());
        }
        return state;
    }

    private static Direction rotateDirectionY(Direction direction, int steps) {
        if (!direction.getAxis().isHorizontal()) {
            return direction;
        }

        Direction result = direction;
        for (int i = 0; i < steps; i++) {
            result = result.getCounterClockWise();
        }
        return result;
    }

    /**
     * Changes and returns the same part object rather than a copy.
     */
    private static WorkspacePartData sanitizeForbiddenBlockPart(WorkspacePartData part) {
        if (!WorkspacePartData.isForbiddenWorkspaceBlock(part.getBlockState().getBlock())) {
            return part;
        }

        part.setBlockState(Blocks.AIR.defaultBlockState());
        part.setBlockEntityData(new CompoundTag());
        return part;
    }

    private static double wrapDegrees(double value) {
        return Mth.wrapDegrees((float) value);
    }

    /**
     * Builds the rotation matrix from Euler degrees in Z, Y, X order, multiplies it on the left by
     * a turn of 90 degrees per step about world Y, and reads Euler angles back. Example: rotation
     * 0, 0, 0 with one step gives 0, 90, 0.
     */
    private static Vec3 rotateEulerAroundWorldY(Vec3 rotation, int steps) {
        double xRad = Math.toRadians(rotation.x);
        double yRad = Math.toRadians(rotation.y);
        double zRad = Math.toRadians(rotation.z);

        double cx = Math.cos(xRad);
        double sx = Math.sin(xRad);
        double cy = Math.cos(yRad);
        double sy = Math.sin(yRad);
        double cz = Math.cos(zRad);
        double sz = Math.sin(zRad);

        double r00 = cz * cy;
        double r01 = cz * sy * sx - sz * cx;
        double r02 = cz * sy * cx + sz * sx;

        double r10 = sz * cy;
        double r11 = sz * sy * sx + cz * cx;
        double r12 = sz * sy * cx - cz * sx;

        double r20 = -sy;
        double r21 = cy * sx;
        double r22 = cy * cx;

        double angle = Math.toRadians(90.0D * steps);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        double m00 = cos * r00 + sin * r20;
        double m01 = cos * r01 + sin * r21;
        double m02 = cos * r02 + sin * r22;

        double m10 = r10;
        double m11 = r11;
        double m12 = r12;

        double m20 = -sin * r00 + cos * r20;
        double m21 = -sin * r01 + cos * r21;
        double m22 = -sin * r02 + cos * r22;

        return matrixToEulerZYX(m00, m01, m02, m10, m11, m12, m20, m21, m22);
    }

    /**
     * Y comes from the asin of -m20, clamped so rounding cannot leave the domain of asin. Near Y
     * of plus or minus 90 degrees X and Z are coupled, so Z is set to 0 and X takes the whole
     * turn; in the one-step example cos Y is about 6e-17, so this branch runs and X comes out 0.
     * Results are wrapped into -180 to 180.
     */
    private static Vec3 matrixToEulerZYX(
            double m00, double m01, double m02,
            double m10, double m11, double m12,
            double m20, double m21, double m22) {
        double sy = Mth.clamp(-m20, -1.0D, 1.0D);
        double yRad = Math.asin(sy);
        double cy = Math.cos(yRad);

        double xRad;
        double zRad;
        if (Math.abs(cy) > 0.000001D) {
            xRad = Math.atan2(m21, m22);
            zRad = Math.atan2(m10, m00);
        } else {
            xRad = m20 < 0 ? Math.atan2(m01, m11) : Math.atan2(-m01, m11);
            zRad = 0.0D;
        }

        return new Vec3(wrapDegrees(Math.toDegrees(xRad)), wrapDegrees(Math.toDegrees(yRad)), wrapDegrees(Math.toDegrees(zRad)));
    }

    /**
     * A missing or non-compound key gives the fallback; a missing X, Y or Z reads as 0.
     */
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            return fallback;
        }
        CompoundTag vec = tag.getCompound(key);
        return new Vec3(vec.getDouble("X"), vec.getDouble("Y"), vec.getDouble("Z"));
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 vec3) {
        CompoundTag vec = new CompoundTag();
        vec.putDouble("X", vec3.x);
        vec.putDouble("Y", vec3.y);
        vec.putDouble("Z", vec3.z);
        tag.put(key, vec);
    }

    /**
     * Example: '#abc' loses its '#', is doubled to 'aabbcc' and returned as 'AABBCC'; '12345' or
     * 'zzzzzz' give the default.
     */
    private static String normalizeThemeHex(String raw) {
        if (raw == null) {
            return DEFAULT_THEME_HEX;
        }

        String value = raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }

        if (value.length() == 3) {
            value = "" + value.charAt(0) + value.charAt(0)
                    + value.charAt(1) + value.charAt(1)
                    + value.charAt(2) + value.charAt(2);
        }

        if (!value.matches("[0-9a-fA-F]{6}")) {
            return DEFAULT_THEME_HEX;
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Null becomes empty; names are trimmed and cut to their first 48 characters, so two long
     * names sharing that prefix name the same folder.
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
     * NaN and infinities give 0 and negatives rise to 0; the upper limit comes from
     * WorkspaceRuntimeSettings.
     */
    private static double clampCbcArmor(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_VALUE;
        }
        return WorkspaceRuntimeSettings.clampCbcArmor(Math.max(MIN_CBC_VALUE, value));
    }

    private static double clampCbcToughness(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_VALUE;
        }
        return WorkspaceRuntimeSettings.clampCbcToughness(Math.max(MIN_CBC_VALUE, value));
    }

    private static double clampCbcHardness(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_CBC_VALUE;
        }
        return WorkspaceRuntimeSettings.clampCbcHardness(Math.max(MIN_CBC_VALUE, value));
    }

    private static double clampBlockBlastResistance(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_BLOCK_BLAST_RESISTANCE;
        }
        return WorkspaceRuntimeSettings.clampBlastResistance(Math.max(MIN_BLOCK_BLAST_RESISTANCE, value));
    }

    /**
     * UP, DOWN and null become NORTH.
     */
    private static Direction clampHorizontalDirection(@Nullable Direction direction) {
        if (direction == null || !direction.getAxis().isHorizontal()) {
            return Direction.NORTH;
        }
        return direction;
    }

    private static Direction clampAnyDirection(@Nullable Direction direction) {
        return direction == null ? Direction.DOWN : direction;
    }

    private static net.minecraft.world.level.block.state.properties.Half clampHalf(@Nullable net.minecraft.world.level.block.state.properties.Half half) {
        return half == null ? net.minecraft.world.level.block.state.properties.Half.BOTTOM : half;
    }

    private static int clampLayerCount(int count) {
        return Mth.clamp(count <= 0 ? MIN_LAYER_COUNT : count, MIN_LAYER_COUNT, MAX_LAYER_COUNT);
    }

    private static int clampSlopeLayerCount(int count) {
        return Mth.clamp(count <= 0 ? MIN_SLOPE_LAYER_COUNT : count, MIN_SLOPE_LAYER_COUNT, MAX_SLOPE_LAYER_COUNT);
    }

    /**
     * Accepts the serialized or enum name in any case, such as 'top' or 'TOP'; blank and unknown
     * names give null.
     */
    @Nullable
    private static net.minecraft.world.level.block.state.properties.Half parseHalf(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (net.minecraft.world.level.block.state.properties.Half half : net.minecraft.world.level.block.state.properties.Half.values()) {
            if (half.getSerializedName().equalsIgnoreCase(name) || half.name().equalsIgnoreCase(name)) {
                return half;
            }
        }
        return null;
    }

    private static Vec3 clampSeatOffset(Vec3 value) {
        return new Vec3(
                Mth.clamp(value.x, -MAX_SEAT_OFFSET, MAX_SEAT_OFFSET),
                Mth.clamp(value.y, -MAX_SEAT_OFFSET, MAX_SEAT_OFFSET),
                Mth.clamp(value.z, -MAX_SEAT_OFFSET, MAX_SEAT_OFFSET));
    }

    /**
     * Returns the stored colour, creating a random one on first use; blank names give the fixed
     * grey without storing anything.
     */
    private int ensureFolderColor(String folderName) {
        String normalized = normalizeFolderName(folderName);
        if (normalized.isBlank()) {
            return 0x56616B;
        }

        Integer existing = folderColors.get(normalized);
        if (existing != null) {
            return existing;
        }

        int color = randomFolderColor();
        folderColors.put(normalized, color);
        return color;
    }

    /**
     * Hue is uniform, saturation lies between 0.55 and 0.80 and brightness between 0.80 and 0.96,
     * so colours come out fairly bright and saturated.
     */
    private static int randomFolderColor() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float hue = random.nextFloat();
        float sat = 0.55F + random.nextFloat() * 0.25F;
        float bri = 0.80F + random.nextFloat() * 0.16F;
        return Mth.hsvToRgb(hue, sat, bri) & 0xFFFFFF;
    }

    /**
     * Every part edit ends here. Parts are written into the editing model without generated mirror
     * parts, folders of all models are registered, and parts is rebuilt from a fresh copy of that
     * model, so both hold equal content but different objects. The block state then follows the
     * collision settings, the data is marked for saving and the block is re-sent to clients.
     */
    private void markChanged() {
        syncCurrentPartsToEditingModel();
        ensureRedstoneModelsInitialized();
        replacePartsInList(parts, buildDisplayParts(redstoneModels.get(clampRedstoneModelIndex(redstoneEditingModelIndex))));
        syncCollisionBlockState();
        setChanged();
        requestModelDataUpdate();
        Level level = getLevel();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), MODEL_RERENDER_FLAGS);
        }
    }

    /**
     * Re-render and client resend only; nothing is marked for saving.
     */
    private void refreshModelVisuals() {
        requestModelDataUpdate();
        Level level = getLevel();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), MODEL_RERENDER_FLAGS);
        }
    }

    /**
     * Server only. WorkspaceBlock.applyCollisionSettings derives a state from the collision
     * fields, and setBlock runs only when it hands back a different state object.
     */
    private void syncCollisionBlockState() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        BlockState currentState = level.getBlockState(worldPosition);
        BlockState syncedState = WorkspaceBlock.applyCollisionSettings(
                currentState,
                collisionMode,
                slabHalf,
                stairFacing,
                stairHalf,
                layerDirection,
                layerCount,
                slopeLayerFacing,
                slopeLayerHalf,
                slopeLayerCount,
                copycatStepFacing,
                copycatStepHalf);
        if (syncedState != currentState) {
            level.setBlock(worldPosition, syncedState, 11);
        }
    }

    /**
     * Registers folders named by any model and then drops the generated mirror folders; the model
     * lists themselves exist from construction.
     */
    private void ensureRedstoneModelsInitialized() {
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            ensureFoldersForParts(redstoneModels.get(i));
        }
        removeGeneratedMirrorFolders();
    }

    /**
     * Overwrites the editing model with a filtered deep copy of parts.
     */
    private void syncCurrentPartsToEditingModel() {
        List<WorkspacePartData> target = redstoneModels.get(clampRedstoneModelIndex(redstoneEditingModelIndex));
        replacePartsInList(target, extractSourceParts(parts));
        ensureFoldersForParts(target);
    }

    /**
     * Rebuilds parts from the editing model, first filling model 0 from parts when every model is
     * empty so an older save's parts are not wiped.
     */
    private void loadCurrentPartsFromEditingModel() {
        ensureRedstoneModelsInitialized();
        backfillLegacyPrimaryModelIfNeeded();
        List<WorkspacePartData> source = redstoneModels.get(clampRedstoneModelIndex(redstoneEditingModelIndex));
        replacePartsInList(parts, buildDisplayParts(source));
        ensureFoldersForParts(parts);
    }

    private boolean hasAnyRedstoneModelContent() {
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            if (!redstoneModels.get(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when all fifteen models are empty and parts is not.
     */
    private void backfillLegacyPrimaryModelIfNeeded() {
        if (!hasAnyRedstoneModelContent() && !parts.isEmpty()) {
            replacePartsInList(redstoneModels.get(0), extractSourceParts(parts));
            ensureFoldersForParts(redstoneModels.get(0));
            redstoneEditingModelIndex = clampRedstoneModelIndex(redstoneEditingModelIndex);
        }
    }

    /**
     * Generated mirror folders get no colour; the exact names MIRROR_X, MIRROR_Y and MIRROR_Z are
     * then dropped, while other prefixed names stay listed without a colour.
     */
    private void ensureFoldersForParts(Collection<WorkspacePartData> source) {
        for (WorkspacePartData part : source) {
            if (part == null || part.getFolder().isBlank()) {
                continue;
            }
            String folder = normalizeFolderName(part.getFolder());
            if (!folder.isBlank()) {
                folders.add(folder);
                if (!isGeneratedMirrorFolder(folder)) {
                    ensureFolderColor(folder);
                }
            }
        }
        removeGeneratedMirrorFolders();
    }

    /**
     * Default ranges: model 0 answers level 0, model i answers level i for 1 to 13, and model 14
     * answers levels 14 and 15.
     */
    private void initializeRedstoneModelStorage() {
        redstoneModels.clear();
        liveMirrorX = false;
        liveMirrorY = false;
        liveMirrorZ = false;
        for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
            redstoneModels.add(new ArrayList<>());
            redstoneModelSides[i] = WorkspaceRedstoneSide.ALL;
            redstoneLevelMin[i] = i;
            redstoneLevelMax[i] = i;
        }
        redstonePoweredModelIndex = 1;
        redstoneActiveModelIndex = 0;
        redstoneLevelMin[0] = 0;
        redstoneLevelMax[0] = 0;
        redstoneLevelMin[14] = 14;
        redstoneLevelMax[14] = 15;
    }

    /**
     * Each slot defaults to frames 0 to 100, manual start, no looping, holding the last frame,
     * following the signal, on any side and for any level from 1 to 15.
     */
    private void initializeAnimationSettings() {
        animationPlaying = false;
        activeAnimationSlot = -1;
        activeAnimationStartTick = 0L;
        for (int i = 0; i < ANIMATION_SLOT_COUNT; i++) {
            animationDurations[i] = DEFAULT_ANIMATION_DURATION;
            animationStarts[i] = DEFAULT_ANIMATION_START;
            animationEnds[i] = DEFAULT_ANIMATION_END;
            animationLoops[i] = false;
            animationTriggers[i] = WorkspaceAnimationTriggerMode.MANUAL;
            animationFinishModes[i] = WorkspaceAnimationFinishMode.HOLD_LAST;
            animationRedstonePlaybackModes[i] = WorkspaceAnimationRedstonePlaybackMode.HOLD_SIGNAL;
            animationSignalSides[i] = WorkspaceRedstoneSide.ALL;
            animationSignalMins[i] = 1;
            animationSignalMaxs[i] = 15;
        }
    }

    /**
     * Deep copies through toTag and fromTag, skipping nulls and parts in MIRROR_ folders, so edits
     * to the result never reach the source.
     */
    private List<WorkspacePartData> extractSourceParts(Collection<WorkspacePartData> source) {
        List<WorkspacePartData> extracted = new ArrayList<>();
        for (WorkspacePartData part : source) {
            if (part == null) {
                continue;
            }
            if (isGeneratedMirrorFolder(part.getFolder())) {
                continue;
            }
            extracted.add(WorkspacePartData.fromTag(part.toTag()));
        }
        return extracted;
    }

    private List<WorkspacePartData> buildDisplayParts(Collection<WorkspacePartData> source) {
        return extractSourceParts(source);
    }

    /**
     * Negates the position on the axis and the two rotation angles about the other axes, then
     * flips direction properties. Example for X: position 1, 2, 3 becomes -1, 2, 3 and rotation
     * 10, 20, 30 becomes 10, -20, -30.
     */
    private static void applyMirrorToPart(WorkspacePartData part, String axis) {
        Vec3 position = part.getPosition();
        Vec3 rotation = part.getRotation();

        if ("X".equals(axis)) {
            part.setPosition(new Vec3(-position.x, position.y, position.z));
            part.setRotation(new Vec3(rotation.x, -rotation.y, -rotation.z));
        } else if ("Y".equals(axis)) {
            part.setPosition(new Vec3(position.x, -position.y, position.z));
            part.setRotation(new Vec3(-rotation.x, rotation.y, -rotation.z));
        } else if ("Z".equals(axis)) {
            part.setPosition(new Vec3(position.x, position.y, -position.z));
            part.setRotation(new Vec3(-rotation.x, -rotation.y, rotation.z));
        }

        part.setBlockState(mirrorFacingProperties(part.getBlockState(), axis));
    }

    /**
     * Removes only the three exact generated names, from both the folder list and the colour map.
     */
    private void removeGeneratedMirrorFolders() {
        folders.remove(MIRROR_FOLDER_X);
        folders.remove(MIRROR_FOLDER_Y);
        folders.remove(MIRROR_FOLDER_Z);
        folderColors.remove(MIRROR_FOLDER_X);
        folderColors.remove(MIRROR_FOLDER_Y);
        folderColors.remove(MIRROR_FOLDER_Z);
    }

    /**
     * Any name that starts with MIRROR_ after trimming counts, including one a player typed.
     */
    private static boolean isGeneratedMirrorFolder(String folderName) {
        String normalized = normalizeFolderName(folderName);
        return normalized.startsWith(MIRROR_FOLDER_PREFIX);
    }

    private static int clampSignalLevel(int value) {
        return Mth.clamp(value, 0, 15);
    }

    private static int clampAnimationDuration(int value) {
        return Mth.clamp(value, MIN_ANIMATION_DURATION, MAX_ANIMATION_DURATION);
    }

    private static int clampAnimationFrame(int value) {
        return Mth.clamp(value, 0, MAX_ANIMATION_DURATION);
    }

    private static int clampAnimationSlot(int slot) {
        return Mth.clamp(slot, 0, ANIMATION_SLOT_COUNT - 1);
    }

    /**
     * Example: -5 gives -1, meaning no slot; 20 gives 7.
     */
    private static int clampAnimationSlotOrNone(int slot) {
        return slot < 0 ? -1 : clampAnimationSlot(slot);
    }

    private static int clampBinaryPoweredModelIndex(int modelIndex) {
        return Mth.clamp(modelIndex, 1, REDSTONE_MODEL_COUNT - 1);
    }

    private static int clampRedstoneModelIndex(int modelIndex) {
        return Mth.clamp(modelIndex, 0, REDSTONE_MODEL_COUNT - 1);
    }

    /**
     * BINARY: powered when any model from 1 to 14 sees a signal on its side. LEVELS: when any
     * model's side sees one. OFF: when the stored level, just read on the editing model's side, is
     * above 0.
     */
    private boolean resolveDisplayedPowered(Level level) {
        if (redstoneMode == WorkspaceRedstoneMode.BINARY) {
            return resolveBinaryActiveModelIndex(level, worldPosition) != 0;
        }
        if (redstoneMode == WorkspaceRedstoneMode.LEVELS) {
            for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
                if (resolveSignalLevel(level, worldPosition, getRedstoneModelSide(i)) > 0) {
                    return true;
                }
            }
            return false;
        }
        return redstoneSignalLevel > 0;
    }

    /**
     * LEVELS picks the first model whose inclusive range holds the signal on its side; with
     * default ranges, level 15 picks model 14 and level 0 picks model 0. When nothing matches,
     * model 0 is shown.
     */
    private int resolveActiveRenderedModelIndex(Level level, BlockPos pos) {
        if (redstoneMode == WorkspaceRedstoneMode.OFF) {
            return resolveRootStateRenderedModelIndex();
        }
        if (redstoneMode == WorkspaceRedstoneMode.BINARY) {
            return resolveBinaryActiveModelIndex(level, pos);
        }
        if (redstoneMode == WorkspaceRedstoneMode.LEVELS) {
            for (int i = 0; i < REDSTONE_MODEL_COUNT; i++) {
                int signalLevel = resolveSignalLevel(level, pos, getRedstoneModelSide(i));
                int min = redstoneLevelMin[i];
                int max = redstoneLevelMax[i];
                if (min <= max && signalLevel >= min && signalLevel <= max) {
                    return i;
                }
            }
            return 0;
        }
        return clampRedstoneModelIndex(redstoneEditingModelIndex);
    }

    /**
     * Only for blocks carrying a door or trapdoor open property under MODEL_SWITCH: open shows
     * model 1, or model 0 when model 1 is empty, and closed shows model 0. Any other block shows
     * the editing model.
     */
    private int resolveRootStateRenderedModelIndex() {
        BlockState state = getBlockState();
        if (supportsRootStateModelSwap(state) && hatchInteractionMode == WorkspaceHatchInteractionMode.MODEL_SWITCH) {
            boolean open = false;
            if (state.hasProperty(TrapDoorBlock.OPEN)) {
                open = state.getValue(TrapDoorBlock.OPEN);
            } else if (state.hasProperty(DoorBlock.OPEN)) {
                open = state.getValue(DoorBlock.OPEN);
            }
            int candidate = open ? 1 : 0;
            if (candidate > 0 && redstoneModels.get(candidate).isEmpty()) {
                return 0;
            }
            return clampRedstoneModelIndex(candidate);
        }
        return clampRedstoneModelIndex(redstoneEditingModelIndex);
    }

    private static boolean supportsRootStateModelSwap(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.hasProperty(TrapDoorBlock.OPEN) || state.hasProperty(DoorBlock.OPEN);
    }

    /**
     * Lowest model from 1 up whose side has any signal, or model 0 when none has; with every side
     * at ALL, any signal picks model 1.
     */
    private int resolveBinaryActiveModelIndex(Level level, BlockPos pos) {
        for (int i = 1; i < REDSTONE_MODEL_COUNT; i++) {
            if (resolveSignalLevel(level, pos, getRedstoneModelSide(i)) > 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * ALL takes the strongest reading over the six neighbours; a side with no direction reads 0.
     */
    private static int resolveSignalLevel(Level level, BlockPos pos, WorkspaceRedstoneSide side) {
        WorkspaceRedstoneSide safeSide = side == null ? WorkspaceRedstoneSide.ALL : side;
        if (safeSide == WorkspaceRedstoneSide.ALL) {
            int max = 0;
            for (Direction direction : Direction.values()) {
                max = Math.max(max, resolveSignalLevelFromSide(level, pos, direction));
            }
            return max;
        }
        Direction direction = safeSide.direction();
        return direction == null ? 0 : resolveSignalLevelFromSide(level, pos, direction);
    }

    /**
     * Takes the highest of twelve readings: the neighbour state's weak and strong signals toward
     * and away from the workspace, the level's view of both at the neighbour, and the level's
     * signals at the workspace itself in both directions. Any single source above 0 counts as a
     * signal.
     */
    private static int resolveSignalLevelFromSide(Level level, BlockPos pos, Direction direction) {
        BlockPos neighborPos = pos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);
        Direction towardWorkspace = direction.getOpposite();

        int emittedTowardWorkspace = neighborState.getSignal(level, neighborPos, towardWorkspace);
        int emittedAlongSide = neighborState.getSignal(level, neighborPos, direction);
        int directTowardWorkspace = neighborState.getDirectSignal(level, neighborPos, towardWorkspace);
        int directAlongSide = neighborState.getDirectSignal(level, neighborPos, direction);

        int worldNeighborTowardWorkspace = level.getSignal(neighborPos, towardWorkspace);
        int worldNeighborAlongSide = level.getSignal(neighborPos, direction);
        int worldNeighborDirectTowardWorkspace = level.getDirectSignal(neighborPos, towardWorkspace);
        int worldNeighborDirectAlongSide = level.getDirectSignal(neighborPos, direction);

        int worldPosTowardSide = level.getSignal(pos, direction);
        int worldPosOppositeSide = level.getSignal(pos, towardWorkspace);
        int worldPosDirectTowardSide = level.getDirectSignal(pos, direction);
        int worldPosDirectOppositeSide = level.getDirectSignal(pos, towardWorkspace);

        int max = 0;
        max = Math.max(max, emittedTowardWorkspace);
        max = Math.max(max, emittedAlongSide);
        max = Math.max(max, directTowardWorkspace);
        max = Math.max(max, directAlongSide);
        max = Math.max(max, worldNeighborTowardWorkspace);
        max = Math.max(max, worldNeighborAlongSide);
        max = Math.max(max, worldNeighborDirectTowardWorkspace);
        max = Math.max(max, worldNeighborDirectAlongSide);
        max = Math.max(max, worldPosTowardSide);
        max = Math.max(max, worldPosOppositeSide);
        max = Math.max(max, worldPosDirectTowardSide);
        max = Math.max(max, worldPosDirectOppositeSide);
        return max;
    }

    /**
     * The target is cleared before copying, so target and source must be different lists or the
     * result comes out empty.
     */
    private static void replacePartsInList(List<WorkspacePartData> target, Collection<WorkspacePartData> source) {
        target.clear();
        for (WorkspacePartData part : source) {
            if (part != null) {
                target.add(WorkspacePartData.fromTag(part.toTag()));
            }
        }
    }

    private int findTriggeredAnimationSlot() {
        for (int i = 0; i < ANIMATION_SLOT_COUNT; i++) {
            if (animationTriggers[i] != WorkspaceAnimationTriggerMode.REDSTONE) {
                continue;
            }
            if (!hasAnimationContent(i)) {
                continue;
            }
            if (isAnimationSignalMatched(i)) {
                return i;
            }
        }
        return -1;
    }

    private int findIdleAnimationSlot() {
        for (int i = 0; i < ANIMATION_SLOT_COUNT; i++) {
            if (animationTriggers[i] != WorkspaceAnimationTriggerMode.IDLE) {
                continue;
            }
            if (hasAnimationContent(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The range is inclusive; the default 1 to 15 matches any signal above 0.
     */
    private boolean isAnimationSignalMatched(int slot) {
        Level level = getLevel();
        if (level == null) {
            return false;
        }
        int signal = resolveSignalLevel(level, worldPosition, getAnimationSignalSide(slot));
        int min = getAnimationSignalMin(slot);
        int max = getAnimationSignalMax(slot);
        return min <= max && signal >= min && signal <= max;
    }

    /**
     * A slot has content when any part, in the working list or in any model, carries a track for
     * it.
     */
    private boolean hasAnimationContent(int slot) {
        if (slot < 0 || slot >= ANIMATION_SLOT_COUNT) {
            return false;
        }
        for (WorkspacePartData part : parts) {
            if (WorkspaceAnimationData.hasTrack(part.getBlockEntityData(), slot)) {
                return true;
            }
        }
        for (List<WorkspacePartData> model : redstoneModels) {
            for (WorkspacePartData part : model) {
                if (WorkspaceAnimationData.hasTrack(part.getBlockEntityData(), slot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null parts are skipped.
     */
    private static ListTag writePartsList(Collection<WorkspacePartData> source) {
        ListTag list = new ListTag();
        for (WorkspacePartData part : source) {
            if (part != null) {
                list.add(part.toTag());
            }
        }
        return list;
    }

    /**
     * Entries that are not compounds are skipped.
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
}
