/*
 * Represents one part of a workspace model as a mutable value: a block state, a compound of extra
 * data, position, rotation and scale vectors, and display flags such as visibility, brightness,
 * folder, billboard and glow. A part is built from a held item stack (fromOffhand), from one of
 * the create*Part factories, or from saved NBT (fromTag), and toTag writes it back in the form
 * fromTag reads. Parts that are not blocks use air as their block state and are told apart by a
 * marker compound inside blockEntityData, which the is*Part and get*Tag accessors look for. The
 * constructor, fromTag and the setters for brightness, folder, billboard axis, glow mode and glow
 * color all pass values through the same clamps and sanitizers, so those fields stay within their
 * allowed values however the part was made.
 */
package brivetro.qmodeling.block.entity;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.registry.ModBlocks;

public class WorkspacePartData {
    /**
     * Registry lookups built from the built-in registries, so item stacks can be saved and parsed
     * here without a level's registry access.
     */
    private static final HolderLookup.Provider BUILTIN_REGISTRY_PROVIDER = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    /**
     * Top-level keys of the compound that toTag writes and fromTag reads.
     */
    private static final String KEY_ID = "Id";
    private static final String KEY_BLOCK = "Block";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_BLOCK_ENTITY = "BlockEntityData";
    private static final String KEY_POSITION = "Position";
    private static final String KEY_ROTATION = "Rotation";
    private static final String KEY_SCALE = "Scale";
    private static final String KEY_VISIBLE = "Visible";
    private static final String KEY_BRIGHTNESS = "Brightness";
    private static final String KEY_FOLDER = "Folder";
    private static final String KEY_BILLBOARD = "Billboard";
    private static final String KEY_BILLBOARD_AXIS = "BillboardAxis";
    private static final String KEY_GLOWING = "Glowing";
    private static final String KEY_GLOW_MODE = "GlowMode";
    private static final String KEY_GLOW_COLOR = "GlowColor";

    public static final String KEY_CUSTOM_PIVOT_OFFSET = "QModelingPivotOffset";
    public static final String KEY_CUSTOM_PIVOT = "QModelingPivot";

    /**
     * Marker keys inside blockEntityData. Each marker holds a nested compound whose fields use the
     * keys listed under it.
     */
    public static final String KEY_TEXT_DISPLAY = "QModelingTextDisplay";
    public static final String KEY_TEXT_JSON = "Text";
    public static final String KEY_TEXT_OPACITY = "TextOpacity";
    public static final String KEY_TEXT_BACKGROUND = "Background";
    public static final String KEY_TEXT_ALIGNMENT = "Alignment";
    public static final String KEY_TEXT_LINE_WIDTH = "LineWidth";
    public static final String KEY_TEXT_DEFAULT_BACKGROUND = "DefaultBackground";

    public static final String KEY_IMAGE_DISPLAY = "QModelingImageDisplay";
    public static final String KEY_IMAGE_URL = "Url";
    public static final String KEY_IMAGE_OPACITY = "Opacity";
    public static final String KEY_IMAGE_WIDTH = "Width";
    public static final String KEY_IMAGE_HEIGHT = "Height";

    public static final String KEY_ITEM_DISPLAY = "QModelingItemDisplay";
    public static final String KEY_ITEM_STACK = "Stack";
    public static final String KEY_BONE = "QModelingBone";
    public static final String KEY_BONE_NAME = "Name";
    public static final String KEY_BONE_IK_ENABLED = "IkEnabled";
    /**
     * Stored at the top level of blockEntityData rather than inside the bone compound, so a part
     * of any kind can name a parent bone.
     */
    public static final String KEY_PARENT_BONE = "QModelingParentBone";

    private UUID id;
    private BlockState blockState;
    /**
     * Always a private copy. The constructor and setBlockEntityData copy their argument, and the
     * bone setters copy before they write.
     */
    private CompoundTag blockEntityData;
    private Vec3 position;
    private Vec3 rotation;
    private Vec3 scale;
    private boolean visible;
    private int brightness;
    private String folder;
    private boolean billboard;
    /**
     * These four fields are not constructor parameters. They start at these defaults, and fromTag
     * and copyWithNewId assign them after construction.
     */
    private String billboardAxis = "all";
    private boolean glowing;
    private String glowMode = "edge";
    private int glowColor = 0xFFFFFF;

    /**
     * The shorter constructors delegate with defaults: visible true, brightness 0, empty folder,
     * billboard false.
     */
    public WorkspacePartData(
            UUID id,
            BlockState blockState,
            CompoundTag blockEntityData,
            Vec3 position,
            Vec3 rotation,
            Vec3 scale) {
        this(id, blockState, blockEntityData, position, rotation, scale, true, 0, "");
    }

    public WorkspacePartData(
            UUID id,
            BlockState blockState,
            CompoundTag blockEntityData,
            Vec3 position,
            Vec3 rotation,
            Vec3 scale,
            boolean visible) {
        this(id, blockState, blockEntityData, position, rotation, scale, visible, 0, "");
    }

    public WorkspacePartData(
            UUID id,
            BlockState blockState,
            CompoundTag blockEntityData,
            Vec3 position,
            Vec3 rotation,
            Vec3 scale,
            boolean visible,
            int brightness,
            String folder) {
        this(id, blockState, blockEntityData, position, rotation, scale, visible, brightness, folder, false);
    }

    /**
     * id and blockState must not be null, and blockEntityData must not be null because it is
     * copied here. Brightness is clamped to 0..15 and the folder is trimmed and cut to 48
     * characters.
     */
    public WorkspacePartData(
            UUID id,
            BlockState blockState,
            CompoundTag blockEntityData,
            Vec3 position,
            Vec3 rotation,
            Vec3 scale,
            boolean visible,
            int brightness,
            String folder,
            boolean billboard) {
        this.id = Objects.requireNonNull(id);
        this.blockState = Objects.requireNonNull(blockState);
        this.blockEntityData = blockEntityData.copy();
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.visible = visible;
        this.brightness = clampBrightness(brightness);
        this.folder = normalizeFolder(folder);
        this.billboard = billboard;
    }

    /**
     * Returns null for an empty stack or a forbidden workspace block. Any other item becomes a
     * part at the origin with unit scale and a fresh random id.
     */
    public static WorkspacePartData fromOffhand(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // A stack that is not a block item becomes an item-display part: the block state is air
        // and the stack is kept under the item-display marker.
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            CompoundTag data = new CompoundTag();
            CompoundTag itemDisplay = new CompoundTag();
            // The stack is copied and set to a count of 1, so the caller's stack is not changed
            // and the saved stack is always a single item.
            ItemStack displayStack = stack.copy();
            displayStack.setCount(1);
            itemDisplay.put(KEY_ITEM_STACK, displayStack.save(BUILTIN_REGISTRY_PROVIDER));
            data.put(KEY_ITEM_DISPLAY, itemDisplay);
            return new WorkspacePartData(
                    UUID.randomUUID(),
                    Blocks.AIR.defaultBlockState(),
                    data,
                    Vec3.ZERO,
                    Vec3.ZERO,
                    new Vec3(1.0, 1.0, 1.0));
        }

        BlockState state = blockItem.getBlock().defaultBlockState();
        // The check uses the block's default state, before the stack's block-state component is
        // applied.
        if (isForbiddenWorkspaceBlock(state.getBlock())) {
            return null;
        }
        // Properties from the stack's block-state component override the defaults. A stack without
        // the component keeps the default state.
        state = stack.getOrDefault(net.minecraft.core.component.DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).apply(state);

        CompoundTag blockEntityTag = collectBlockEntityData(stack);
        return new WorkspacePartData(
                UUID.randomUUID(),
                state,
                blockEntityTag,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0)
        );
    }

    /**
     * Uses opacity 255, background 0, center alignment, line width 210 and the default background.
     */
    public static WorkspacePartData createTextPart(String rawTextJson, String folder) {
        return createTextPart(rawTextJson, 255, 0, "center", 210, true, folder);
    }

    public static WorkspacePartData createTextPart(
            String rawTextJson,
            int textOpacity,
            int background,
            String alignment,
            int lineWidth,
            boolean defaultBackground,
            String folder) {
        CompoundTag data = new CompoundTag();
        CompoundTag textDisplay = new CompoundTag();
        // A null or blank text becomes a fixed placeholder JSON. Any other text is stored as given
        // and is not parsed here.
        textDisplay.putString(KEY_TEXT_JSON, sanitizeTextJson(rawTextJson));
        // Opacity is clamped to 0..255 and the line width is raised to at least 1; for example, an
        // opacity of 300 becomes 255 and a width of 0 becomes 1. Background is stored unchecked.
        textDisplay.putInt(KEY_TEXT_OPACITY, clampByte(textOpacity));
        textDisplay.putInt(KEY_TEXT_BACKGROUND, background);
        textDisplay.putString(KEY_TEXT_ALIGNMENT, normalizeAlignment(alignment));
        textDisplay.putInt(KEY_TEXT_LINE_WIDTH, Math.max(1, lineWidth));
        textDisplay.putBoolean(KEY_TEXT_DEFAULT_BACKGROUND, defaultBackground);
        data.put(KEY_TEXT_DISPLAY, textDisplay);
        return new WorkspacePartData(
                UUID.randomUUID(),
                Blocks.AIR.defaultBlockState(),
                data,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0),
                true,
                0,
                folder
        );
    }

    /**
     * Uses opacity 255 and a 16 by 16 size.
     */
    public static WorkspacePartData createImagePart(String rawUrl, String folder) {
        return createImagePart(rawUrl, 255, 16, 16, folder);
    }

    public static WorkspacePartData createImagePart(String rawUrl, int opacity, int width, int height, String folder) {
        CompoundTag data = new CompoundTag();
        CompoundTag imageDisplay = new CompoundTag();
        // The URL is only trimmed, with null stored as an empty string. Width and height are
        // raised to at least 1 and opacity is clamped to 0..255.
        imageDisplay.putString(KEY_IMAGE_URL, sanitizeImageUrl(rawUrl));
        imageDisplay.putInt(KEY_IMAGE_OPACITY, clampByte(opacity));
        imageDisplay.putInt(KEY_IMAGE_WIDTH, Math.max(1, width));
        imageDisplay.putInt(KEY_IMAGE_HEIGHT, Math.max(1, height));
        data.put(KEY_IMAGE_DISPLAY, imageDisplay);
        return new WorkspacePartData(
                UUID.randomUUID(),
                Blocks.AIR.defaultBlockState(),
                data,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0),
                true,
                0,
                folder
        );
    }

    /**
     * The marker key is written here as a literal, and the emitter's default contents come from
     * WorkspaceParticleData.
     */
    public static WorkspacePartData createParticleEmitterPart(String folder) {
        CompoundTag data = new CompoundTag();
        data.put("QModelingParticleEmitter", WorkspaceParticleData.createDefaultEmitterTag());
        return new WorkspacePartData(
                UUID.randomUUID(),
                Blocks.AIR.defaultBlockState(),
                data,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0),
                true,
                0,
                folder
        );
    }

    /**
     * The marker key is written here as a literal, and the emitter's default contents come from
     * WorkspaceSoundData.
     */
    public static WorkspacePartData createSoundEmitterPart(String folder) {
        CompoundTag data = new CompoundTag();
        data.put("QModelingSoundEmitter", WorkspaceSoundData.createDefaultEmitterTag());
        return new WorkspacePartData(
                UUID.randomUUID(),
                Blocks.AIR.defaultBlockState(),
                data,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0),
                true,
                0,
                folder
        );
    }

    public static WorkspacePartData createBonePart(String folder, String boneName) {
        CompoundTag data = new CompoundTag();
        CompoundTag boneTag = new CompoundTag();
        // A null or blank name becomes "Bone", and any other name is trimmed, so " Arm " is stored
        // as "Arm".
        boneTag.putString(KEY_BONE_NAME, boneName == null || boneName.isBlank() ? "Bone" : boneName.trim());
        data.put(KEY_BONE, boneTag);
        return new WorkspacePartData(
                UUID.randomUUID(),
                Blocks.AIR.defaultBlockState(),
                data,
                Vec3.ZERO,
                Vec3.ZERO,
                new Vec3(1.0, 1.0, 1.0),
                true,
                0,
                folder
        );
    }

    /**
     * Merges the stack's custom data and block-entity data into one compound. On a shared key, the
     * block-entity value wins because it is copied last.
     */
    private static CompoundTag collectBlockEntityData(ItemStack stack) {
        CompoundTag combined = new CompoundTag();
        CompoundTag rootTag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!rootTag.isEmpty()) {
            copyTagEntries(combined, rootTag);
        }

        CustomData blockEntityComponent = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (blockEntityComponent != null) {
            CompoundTag blockEntityTag = blockEntityComponent.copyTag();
            // The block-entity data is kept three ways: nested under "BlockEntityTag", flattened
            // into the top level, and under KEY_BLOCK_ENTITY.
            combined.put("BlockEntityTag", blockEntityTag.copy());
            copyTagEntries(combined, blockEntityTag);
            combined.put(KEY_BLOCK_ENTITY, blockEntityTag.copy());
        }
        return combined;
    }

    /**
     * Copies each entry of source into target, replacing any entry with the same key. Every value
     * is copied, so the two tags never share nested tags.
     */
    private static void copyTagEntries(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value == null) {
                continue;
            }
            target.put(key, value.copy());
        }
    }

    /**
     * Missing or mistyped fields fall back to defaults: a random id, air, origin position and
     * rotation, unit scale, and the field defaults. A block id that cannot be parsed, is not
     * registered, or names a forbidden workspace block loads as air.
     */
    public static WorkspacePartData fromTag(CompoundTag tag) {
        UUID id = tag.hasUUID(KEY_ID) ? tag.getUUID(KEY_ID) : UUID.randomUUID();
        String blockId = tag.getString(KEY_BLOCK);
        net.minecraft.resources.ResourceLocation blockLocation = net.minecraft.resources.ResourceLocation.tryParse(blockId);
        Block block = isForbiddenWorkspaceBlock(blockLocation)
                ? Blocks.AIR
                : blockLocation == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getOptional(blockLocation).orElse(Blocks.AIR);

        BlockState state = block.defaultBlockState();
        // A missing Properties compound reads as empty, which leaves the default state unchanged.
        CompoundTag propertiesTag = tag.getCompound(KEY_PROPERTIES);
        state = applyStateTag(state, propertiesTag);

        // Any tag other than a compound at this key loads as empty data.
        CompoundTag blockEntityData = tag.contains(KEY_BLOCK_ENTITY, Tag.TAG_COMPOUND) ? tag.getCompound(KEY_BLOCK_ENTITY).copy() : new CompoundTag();
        Vec3 position = readVec3(tag, KEY_POSITION, Vec3.ZERO);
        Vec3 rotation = readVec3(tag, KEY_ROTATION, Vec3.ZERO);
        Vec3 scale = readVec3(tag, KEY_SCALE, new Vec3(1.0, 1.0, 1.0));
        // Booleans are stored as byte tags. A missing Visible counts as true,
        // while a missing Billboard counts as false.
        boolean visible = !tag.contains(KEY_VISIBLE, Tag.TAG_BYTE) || tag.getBoolean(KEY_VISIBLE);
        // Any numeric tag is read. The constructor then clamps the value to 0..15.
        int brightness = tag.contains(KEY_BRIGHTNESS, Tag.TAG_ANY_NUMERIC) ? tag.getInt(KEY_BRIGHTNESS) : 0;
        // A folder longer than 48 characters is cut to 48 by the constructor.
        String folder = tag.contains(KEY_FOLDER, Tag.TAG_STRING) ? tag.getString(KEY_FOLDER) : "";
        boolean billboard = tag.contains(KEY_BILLBOARD, Tag.TAG_BYTE) && tag.getBoolean(KEY_BILLBOARD);

        WorkspacePartData part = new WorkspacePartData(
                id,
                state,
                blockEntityData,
                position,
                rotation,
                scale,
                visible,
                brightness,
                folder,
                billboard
        );
        // These are assigned after construction through the same sanitizers as the setters, so an
        // unknown axis or mode reads as "all" or "edge", and the color keeps only its low 24 bits.
        part.billboardAxis = sanitizeBillboardAxis(tag.contains(KEY_BILLBOARD_AXIS, Tag.TAG_STRING) ? tag.getString(KEY_BILLBOARD_AXIS) : "all");
        part.glowing = tag.contains(KEY_GLOWING, Tag.TAG_BYTE) && tag.getBoolean(KEY_GLOWING);
        part.glowMode = sanitizeGlowMode(tag.contains(KEY_GLOW_MODE, Tag.TAG_STRING) ? tag.getString(KEY_GLOW_MODE) : "edge");
        part.glowColor = sanitizeGlowColor(tag.contains(KEY_GLOW_COLOR, Tag.TAG_ANY_NUMERIC) ? tag.getInt(KEY_GLOW_COLOR) : 0xFFFFFF);
        return part;
    }

    /**
     * A null block is not forbidden. Otherwise the check is done on the block's registry id.
     */
    public static boolean isForbiddenWorkspaceBlock(Block block) {
        if (block == null) {
            return false;
        }
        return isForbiddenWorkspaceBlock(BuiltInRegistries.BLOCK.getKey(block));
    }

    /**
     * True only when the id equals the registry id of one of the four workspace blocks: workspace,
     * hatch, door or seat. A null id returns false.
     */
    public static boolean isForbiddenWorkspaceBlock(net.minecraft.resources.ResourceLocation blockId) {
        if (blockId == null) {
            return false;
        }
        return blockId.equals(BuiltInRegistries.BLOCK.getKey(ModBlocks.WORKSPACE.get()))
                || blockId.equals(BuiltInRegistries.BLOCK.getKey(ModBlocks.WORKSPACE_HATCH.get()))
                || blockId.equals(BuiltInRegistries.BLOCK.getKey(ModBlocks.WORKSPACE_DOOR.get()))
                || blockId.equals(BuiltInRegistries.BLOCK.getKey(ModBlocks.WORKSPACE_SEAT.get()));
    }

    /**
     * Every block-state property is written by value name, so fromTag can rebuild the state from
     * the block id plus Properties.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY_ID, id);
        net.minecraft.resources.ResourceLocation blockKey = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        tag.putString(KEY_BLOCK, blockKey == null ? "minecraft:air" : blockKey.toString());

        CompoundTag propertiesTag = new CompoundTag();
        for (Property<?> property : blockState.getProperties()) {
            propertiesTag.putString(property.getName(), getPropertyValueName(blockState, property));
        }
        tag.put(KEY_PROPERTIES, propertiesTag);

        tag.put(KEY_BLOCK_ENTITY, blockEntityData.copy());
        tag.putBoolean(KEY_VISIBLE, visible);
        tag.putInt(KEY_BRIGHTNESS, brightness);
        // Folder, billboard, billboard axis and glow are written only when they differ from the
        // defaults that fromTag uses. Glow mode and glow color are written only for a glowing
        // part, so a part that is not glowing reloads with "edge" and 0xFFFFFF whatever it held
        // before.
        if (!folder.isBlank()) {
            tag.putString(KEY_FOLDER, folder);
        }
        if (billboard) {
            tag.putBoolean(KEY_BILLBOARD, true);
        }
        if (!"all".equals(billboardAxis)) {
            tag.putString(KEY_BILLBOARD_AXIS, billboardAxis);
        }
        if (glowing) {
            tag.putBoolean(KEY_GLOWING, true);
            if (!"edge".equals(glowMode)) {
                tag.putString(KEY_GLOW_MODE, glowMode);
            }
            tag.putInt(KEY_GLOW_COLOR, glowColor);
        }
        writeVec3(tag, KEY_POSITION, position);
        writeVec3(tag, KEY_ROTATION, rotation);
        writeVec3(tag, KEY_SCALE, scale);
        return tag;
    }

    /**
     * Produces the same part under a new random id. The constructor copies the data compound, so
     * the copy and the original do not share it.
     */
    public WorkspacePartData copyWithNewId() {
        WorkspacePartData copy = new WorkspacePartData(
                UUID.randomUUID(),
                blockState,
                blockEntityData,
                position,
                rotation,
                scale,
                visible,
                brightness,
                folder,
                billboard
        );
        copy.billboardAxis = billboardAxis;
        copy.glowing = glowing;
        copy.glowMode = glowMode;
        copy.glowColor = glowColor;
        return copy;
    }

    /**
     * Property names the block does not define are skipped, and so are values the property cannot
     * parse. For example, {facing:"north", bogus:"1"} sets only facing.
     */
    public static BlockState applyStateTag(BlockState state, CompoundTag propertiesTag) {
        BlockState output = state;
        for (String propertyName : propertiesTag.getAllKeys()) {
            // setValue keeps the same block, so looking up properties on output instead of on
            // state gives the same result.
            Property<?> property = output.getBlock().getStateDefinition().getProperty(propertyName);
            if (property == null) {
                continue;
            }
            output = applyProperty(output, property, propertiesTag.getString(propertyName));
        }
        return output;
    }

    /**
     * The generic helper lets the parsed value and the property share one type T, which setValue
     * requires.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> property, String valueName) {
        Optional<T> value = property.getValue(valueName);
        if (value.isPresent()) {
            return state.setValue(property, value.get());
        }
        return state;
    }

    /**
     * A missing or non-compound entry gives the fallback. Inside the compound, an axis key that is
     * missing reads as 0.0.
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
     * Writes the value as the property's own name for it, the form that applyProperty parses back
     * through getValue.
     */
    private static <T extends Comparable<T>> String getPropertyValueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /**
     * Returns the stored compound itself, not a copy, so writes through it change this part
     * directly.
     */
    public CompoundTag getBlockEntityData() {
        return blockEntityData;
    }

    /**
     * Stores a copy, so later changes to the argument do not reach this part. A null argument
     * throws.
     */
    public void setBlockEntityData(CompoundTag blockEntityData) {
        this.blockEntityData = blockEntityData.copy();
    }

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getRotation() {
        return rotation;
    }

    public void setRotation(Vec3 rotation) {
        this.rotation = rotation;
    }

    public Vec3 getScale() {
        return scale;
    }

    public void setScale(Vec3 scale) {
        this.scale = scale;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Clamped the same way as in the constructor. For example, 20 is stored as 15 and -3 as 0.
     */
    public void setBrightness(int brightness) {
        this.brightness = clampBrightness(brightness);
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = normalizeFolder(folder);
    }

    public boolean isBillboard() {
        return billboard;
    }

    public void setBillboard(boolean billboard) {
        this.billboard = billboard;
    }

    public String getBillboardAxis() {
        return billboardAxis;
    }

    public void setBillboardAxis(String billboardAxis) {
        this.billboardAxis = sanitizeBillboardAxis(billboardAxis);
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public int getGlowColor() {
        return glowColor;
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = sanitizeGlowColor(glowColor);
    }

    public String getGlowMode() {
        return glowMode;
    }

    public void setGlowMode(String glowMode) {
        this.glowMode = sanitizeGlowMode(glowMode);
    }

    /**
     * The is*Part checks are independent of each other. A data compound that holds several markers
     * answers true to each of them.
     */
    public boolean isTextDisplayPart() {
        return blockEntityData != null && blockEntityData.contains(KEY_TEXT_DISPLAY, Tag.TAG_COMPOUND);
    }

    /**
     * When the marker is present, this returns the live nested compound, so changes made through
     * it are kept. Otherwise it returns a fresh empty compound, and changes to that are lost.
     */
    public CompoundTag getTextDisplayTag() {
        if (!isTextDisplayPart()) {
            return new CompoundTag();
        }
        return blockEntityData.getCompound(KEY_TEXT_DISPLAY);
    }

    public boolean isImageDisplayPart() {
        return blockEntityData != null && blockEntityData.contains(KEY_IMAGE_DISPLAY, Tag.TAG_COMPOUND);
    }

    public CompoundTag getImageDisplayTag() {
        if (!isImageDisplayPart()) {
            return new CompoundTag();
        }
        return blockEntityData.getCompound(KEY_IMAGE_DISPLAY);
    }

    public boolean isItemDisplayPart() {
        return blockEntityData != null && blockEntityData.contains(KEY_ITEM_DISPLAY, Tag.TAG_COMPOUND);
    }

    public CompoundTag getItemDisplayTag() {
        if (!isItemDisplayPart()) {
            return new CompoundTag();
        }
        return blockEntityData.getCompound(KEY_ITEM_DISPLAY);
    }

    /**
     * Returns ItemStack.EMPTY when the marker or its stack compound is missing. Otherwise the
     * stack is parsed with the built-in registry lookups, as it was saved.
     */
    public ItemStack getItemDisplayStack() {
        if (!isItemDisplayPart()) {
            return ItemStack.EMPTY;
        }
        CompoundTag itemTag = getItemDisplayTag();
        if (!itemTag.contains(KEY_ITEM_STACK, Tag.TAG_COMPOUND)) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(BUILTIN_REGISTRY_PROVIDER, itemTag.getCompound(KEY_ITEM_STACK));
    }

    public boolean isParticleEmitterPart() {
        return WorkspaceParticleData.isParticleEmitter(blockEntityData);
    }

    public CompoundTag getParticleEmitterTag() {
        return WorkspaceParticleData.getParticleEmitterTag(blockEntityData);
    }

    public boolean isSoundEmitterPart() {
        return WorkspaceSoundData.isSoundEmitter(blockEntityData);
    }

    public CompoundTag getSoundEmitterTag() {
        return WorkspaceSoundData.getSoundEmitterTag(blockEntityData);
    }

    public boolean isBonePart() {
        return blockEntityData != null && blockEntityData.contains(KEY_BONE, Tag.TAG_COMPOUND);
    }

    public CompoundTag getBoneTag() {
        if (!isBonePart()) {
            return new CompoundTag();
        }
        return blockEntityData.getCompound(KEY_BONE);
    }

    /**
     * For a part without a bone marker, or a bone with a blank or missing name, this returns
     * "Bone".
     */
    public String getBoneName() {
        CompoundTag boneTag = getBoneTag();
        String name = boneTag.getString(KEY_BONE_NAME);
        return name == null || name.isBlank() ? "Bone" : name;
    }

    public boolean isBoneIkEnabled() {
        CompoundTag boneTag = getBoneTag();
        return boneTag.getBoolean(KEY_BONE_IK_ENABLED);
    }

    /**
     * Accepts the UUID form that putUUID writes, or a string form. A string that is not a valid
     * UUID gives null.
     */
    public UUID getParentBoneId() {
        if (blockEntityData == null) {
            return null;
        }
        if (blockEntityData.hasUUID(KEY_PARENT_BONE)) {
            return blockEntityData.getUUID(KEY_PARENT_BONE);
        }
        if (blockEntityData.contains(KEY_PARENT_BONE, Tag.TAG_STRING)) {
            try {
                return UUID.fromString(blockEntityData.getString(KEY_PARENT_BONE));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a changed copy of the data and then replaces the field, so a compound obtained
     * earlier from getBlockEntityData no longer belongs to this part. Passing null removes the
     * link.
     */
    public void setParentBoneId(UUID parentBoneId) {
        CompoundTag data = blockEntityData == null ? new CompoundTag() : blockEntityData.copy();
        if (parentBoneId == null) {
            data.remove(KEY_PARENT_BONE);
        } else {
            data.putUUID(KEY_PARENT_BONE, parentBoneId);
        }
        this.blockEntityData = data;
    }

    /**
     * Does nothing unless the part already carries the bone marker. The bone compound is copied
     * before it is written, so the old data compound is left as it was.
     */
    public void setBoneIkEnabled(boolean enabled) {
        if (!isBonePart()) {
            return;
        }
        CompoundTag data = blockEntityData == null ? new CompoundTag() : blockEntityData.copy();
        CompoundTag boneTag = data.contains(KEY_BONE, Tag.TAG_COMPOUND) ? data.getCompound(KEY_BONE).copy() : new CompoundTag();
        boneTag.putBoolean(KEY_BONE_IK_ENABLED, enabled);
        data.put(KEY_BONE, boneTag);
        this.blockEntityData = data;
    }

    private static int clampBrightness(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Limits a value to 0..255, the range used for text and image opacity.
     */
    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static String sanitizeTextJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return "{\"text\":\"Text\",\"color\":\"#FFFFFF\"}";
        }
        return raw;
    }

    /**
     * Trims and lowercases the input, so " LEFT " becomes "left". Anything other than left, right
     * or center, including null, becomes "center".
     */
    private static String normalizeAlignment(String raw) {
        if (raw == null) {
            return "center";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if ("left".equals(value) || "right".equals(value) || "center".equals(value)) {
            return value;
        }
        return "center";
    }

    private static String sanitizeImageUrl(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim();
    }

    /**
     * Null becomes an empty string. Other values are trimmed and then cut to their first 48
     * characters, so a 60-character name keeps 48.
     */
    private static String normalizeFolder(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.length() > 48) {
            out = out.substring(0, 48);
        }
        return out;
    }

    /**
     * Trims and lowercases the input, so " Y " becomes "y". Any value other than x, y or z,
     * including null or "xy", becomes "all".
     */
    private static String sanitizeBillboardAxis(String raw) {
        String safe = raw == null ? "all" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (safe) {
            case "x", "y", "z" -> safe;
            default -> "all";
        };
    }

    /**
     * Keeps the low 24 bits, so 0xFF123456 becomes 0x123456 and negative values become
     * non-negative.
     */
    private static int sanitizeGlowColor(int value) {
        return value & 0xFFFFFF;
    }

    /**
     * Trims and lowercases the input. Only "glow" is kept, and every other value, including null,
     * becomes "edge".
     */
    private static String sanitizeGlowMode(String raw) {
        String safe = raw == null ? "edge" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (safe) {
            case "glow" -> "glow";
            default -> "edge";
        };
    }
}
