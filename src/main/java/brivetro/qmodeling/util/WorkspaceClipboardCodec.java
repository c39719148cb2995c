/*
 * Converts lists of WorkspacePartData to and from clipboard text. encode writes a JSON object
 * whose "parts" array holds each part's NBT as an SNBT string. decode tries three forms in turn:
 * that "parts" array, then a "Blocks" array with pixel positions and loosely matched block-state
 * properties, then a summon command for a text_display. Each later stage runs only when the
 * earlier ones produced no parts. Two predicates let callers tell a deliberately empty model apart
 * from one whose entries all failed to decode.
 */
package brivetro.qmodeling.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import brivetro.qmodeling.block.entity.WorkspacePartData;

public final class WorkspaceClipboardCodec {

    private static final Gson GSON = new Gson();

    private WorkspaceClipboardCodec() {}

    public static String encode(List<WorkspacePartData> parts) {
        JsonObject root = new JsonObject();
        JsonArray data = new JsonArray();

        for (WorkspacePartData part : parts) {
            JsonObject item = new JsonObject();
            // Each part is stored as its CompoundTag's SNBT text, which decode reads back through
            // TagParser.parseTag.
            item.addProperty("nbt", part.toTag().toString());
            data.add(item);
        }

        root.add("parts", data);
        return GSON.toJson(root);
    }

    /**
     * Null or blank input gives an empty list. Text that Gson cannot parse goes straight to the
     * summon-command form. JSON that parses but is not an object, such as an array, returns an
     * empty list and skips all fallbacks.
     */
    public static List<WorkspacePartData> decode(String json) {
        List<WorkspacePartData> parts = new ArrayList<>();

        if (json == null || json.isBlank()) {
            return parts;
        }

        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (Exception ignored) {
            return decodeSummonCommand(json);
        }
        if (!parsed.isJsonObject()) {
            return parts;
        }

        JsonObject root = parsed.getAsJsonObject();
        JsonArray array = root.getAsJsonArray("parts");
        if (array != null) {
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject object = element.getAsJsonObject();
                // An entry without "nbt", or with an empty string, is skipped. SNBT that fails to
                // parse is dropped quietly, so one bad entry does not lose the rest.
                String nbtString = object.has("nbt") ? object.get("nbt").getAsString() : "";
                if (nbtString.isEmpty()) {
                    continue;
                }

                try {
                    CompoundTag tag = TagParser.parseTag(nbtString);
                    parts.add(WorkspacePartData.fromTag(tag));
                } catch (CommandSyntaxException ignored) {
                }
            }
        }

        // Because the fallbacks test only for an empty result, a "parts" array whose entries all
        // fail falls through to "Blocks" and then to summon parsing of the raw text.
        if (parts.isEmpty()) {
            parts.addAll(decodeYuushya(root));
        }
        if (parts.isEmpty()) {
            parts.addAll(decodeSummonCommand(json));
        }

        return parts;
    }

    /**
     * True only for a JSON object whose "parts" array, or, when "parts" is absent, whose "Blocks"
     * array is present and empty. "parts" is checked first, so {"parts":[],"Blocks":[{}]} counts
     * as empty.
     */
    public static boolean isExplicitEmptyModel(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }

        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return false;
            }

            JsonObject root = parsed.getAsJsonObject();
            JsonArray parts = root.getAsJsonArray("parts");
            if (parts != null) {
                return parts.size() == 0;
            }

            JsonArray blocks = root.getAsJsonArray("Blocks");
            if (blocks != null) {
                return blocks.size() == 0;
            }
        } catch (Exception ignored) {
            return false;
        }

        return false;
    }

    /**
     * Uses the same lookup order as isExplicitEmptyModel. It reports true when nothing was decoded
     * but the chosen array had entries, e.g. {"parts":[{"nbt":"{bad"}]} together with an empty
     * decoded list. A non-empty decoded list returns false before any parsing.
     */
    public static boolean isNonEmptyModelJsonButDecodedEmpty(String json, List<WorkspacePartData> decoded) {
        if (decoded != null && !decoded.isEmpty()) {
            return false;
        }
        if (json == null || json.isBlank()) {
            return false;
        }

        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return false;
            }

            JsonObject root = parsed.getAsJsonObject();
            JsonArray parts = root.getAsJsonArray("parts");
            if (parts != null) {
                return parts.size() > 0;
            }

            JsonArray blocks = root.getAsJsonArray("Blocks");
            if (blocks != null) {
                return blocks.size() > 0;
            }
        } catch (Exception ignored) {
            return false;
        }

        return false;
    }

    /**
     * Each "Blocks" entry needs a BlockState object with a Name. IsShown defaults to visible. An
     * id that is unparseable, unregistered or forbidden becomes air instead of being dropped, so
     * the entry's position, rotation and scale are still kept. Every part gets a fresh random
     * UUID.
     */
    private static List<WorkspacePartData> decodeYuushya(JsonObject root) {
        List<WorkspacePartData> parts = new ArrayList<>();
        JsonArray blocks = root.getAsJsonArray("Blocks");
        if (blocks == null) {
            return parts;
        }

        for (JsonElement element : blocks) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject block = element.getAsJsonObject();
            boolean visible = !block.has("IsShown") || block.get("IsShown").getAsBoolean();
            JsonObject stateJson = block.getAsJsonObject("BlockState");
            if (stateJson == null || !stateJson.has("Name")) {
                continue;
            }

            String blockName = stateJson.get("Name").getAsString();
            // Only hidden air is skipped; visible air and hidden non-air blocks still become
            // parts.
            if (!visible && "minecraft:air".equals(blockName)) {
                continue;
            }

            ResourceLocation id = ResourceLocation.tryParse(blockName);
            Block mcBlock = id == null || WorkspacePartData.isForbiddenWorkspaceBlock(id)
                    ? Blocks.AIR
                    : BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.AIR);

            BlockState state = mcBlock.defaultBlockState();
            JsonObject props = stateJson.getAsJsonObject("Properties");
            if (props != null) {
                state = applyYuushyaProperties(state, props);
            }

            Vec3 posPixels = readVec3(block.get("Pos"), Vec3.ZERO);
            Vec3 rot = readVec3(block.get("Rot"), Vec3.ZERO);
            // A missing or short scale defaults to 1 on each axis, which also leaves the
            // pixel-to-block conversion below unscaled.
            Vec3 scale = readVec3(block.get("Scales"), new Vec3(1.0D, 1.0D, 1.0D));

            // Pos is read in pixels and converted with the per-axis scale before being stored in
            // block units.
            Vec3 posBlocks = fromYuushyaPosPixels(posPixels, scale);

            CompoundTag blockEntityData = new CompoundTag();
            // BlockEntityData is used only when it is a JSON string holding SNBT. Any other JSON
            // type, or SNBT that fails to parse, leaves an empty tag.
            if (block.has("BlockEntityData") && block.get("BlockEntityData").isJsonPrimitive()) {
                String nbtString = block.get("BlockEntityData").getAsString();
                try {
                    blockEntityData = TagParser.parseTag(nbtString);
                } catch (CommandSyntaxException ignored) {
                }
            }

            parts.add(new WorkspacePartData(
                    UUID.randomUUID(),
                    state,
                    blockEntityData,
                    posBlocks,
                    rot,
                    scale,
                    visible
            ));
        }

        return parts;
    }

    private static Vec3 fromYuushyaPosPixels(Vec3 yuushyaPosPixels, Vec3 scale) {
        return new Vec3(
                fromYuushyaAxisPixels(yuushyaPosPixels.x, scale.x),
                fromYuushyaAxisPixels(yuushyaPosPixels.y, scale.y),
                fromYuushyaAxisPixels(yuushyaPosPixels.z, scale.z)
        );
    }

    /**
     * Multiplies the pixels by the scale and divides by 16: 8 pixels at scale 0.5 gives 8 × 0.5 /
     * 16 = 0.25 blocks. A non-finite input, or a scale within 1e-9 of zero, gives 0.
     */
    private static double fromYuushyaAxisPixels(double yuushyaPosPixels, double axisScale) {
        if (!Double.isFinite(yuushyaPosPixels) || !Double.isFinite(axisScale)) {
            return 0.0D;
        }
        if (Math.abs(axisScale) < 1.0E-9D) {
            return 0.0D;
        }
        return (yuushyaPosPixels * axisScale) / 16.0D;
    }

    /**
     * Needs an array with at least three elements, and any elements past the third are ignored. A
     * non-numeric element throws inside the try, and the fallback is returned.
     */
    private static Vec3 readVec3(JsonElement element, Vec3 fallback) {
        if (element == null || !element.isJsonArray()) {
            return fallback;
        }

        JsonArray array = element.getAsJsonArray();
        if (array.size() < 3) {
            return fallback;
        }

        try {
            return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static BlockState applyYuushyaProperties(BlockState state, JsonObject props) {
        BlockState out = state;
        for (Map.Entry<String, JsonElement> entry : props.entrySet()) {
            String key = entry.getKey();
            // A JSON null becomes an empty string, which applyPropertyFlexible treats as no
            // change.
            String value = entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString();
            Property<?> property = findPropertyFlexible(out, key);
            if (property == null) {
                continue;
            }
            // Each property is applied to the already-updated state, so the values set earlier in
            // the loop carry forward.
            out = applyPropertyFlexible(out, property, value);
        }
        return out;
    }

    /**
     * Lookup order: the exact property name, then a case-insensitive match, then a swap between
     * "facing" and "horizontal_facing" for blocks that use the other name. Null, blank or
     * unmatched keys return null and are skipped by the caller.
     */
    private static Property<?> findPropertyFlexible(BlockState state, String key) {
        if (key == null || key.isBlank()) {
            return null;
        }

        Property<?> direct = state.getBlock().getStateDefinition().getProperty(key);
        if (direct != null) {
            return direct;
        }

        String normalized = key.toLowerCase(Locale.ROOT);
        for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
            if (property.getName().equalsIgnoreCase(normalized)) {
                return property;
            }
        }

        // The swap compares the lowercased key, so "FACING" is also redirected to
        // horizontal_facing.
        if ("facing".equals(normalized)) {
            Property<?> horizontal = state.getBlock().getStateDefinition().getProperty("horizontal_facing");
            if (horizontal != null) {
                return horizontal;
            }
        }
        if ("horizontal_facing".equals(normalized)) {
            Property<?> facing = state.getBlock().getStateDefinition().getProperty("facing");
            if (facing != null) {
                return facing;
            }
        }

        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState applyPropertyFlexible(BlockState state, Property property, String rawValue) {
        if (rawValue == null) {
            return state;
        }

        String value = rawValue.trim();
        if (value.isEmpty()) {
            return state;
        }

        Optional<?> direct = property.getValue(value);
        if (direct.isPresent()) {
            return (BlockState) state.setValue(property, (Comparable) direct.get());
        }

        String lower = value.toLowerCase(Locale.ROOT);
        Optional<?> lowerParsed = property.getValue(lower);
        if (lowerParsed.isPresent()) {
            return (BlockState) state.setValue(property, (Comparable) lowerParsed.get());
        }

        // The remap returns its input string unchanged when it does not apply, so this equality
        // check skips the two extra parses in that case.
        String remapped = remapYuushyaDirectionValue(property, value);
        if (!remapped.equals(value)) {
            Optional<?> remappedDirect = property.getValue(remapped);
            if (remappedDirect.isPresent()) {
                return (BlockState) state.setValue(property, (Comparable) remappedDirect.get());
            }

            Optional<?> remappedLower = property.getValue(remapped.toLowerCase(Locale.ROOT));
            if (remappedLower.isPresent()) {
                return (BlockState) state.setValue(property, (Comparable) remappedLower.get());
            }
        }

        return state;
    }

    /**
     * Swaps north with south and east with west, but only when the property's possible values
     * include at least one horizontal direction. For a facing property, "East" gives "west"; for a
     * non-directional property the value is returned as it was given. A swapped result is always
     * lowercase.
     */
    private static String remapYuushyaDirectionValue(Property property, String value) {
        String lowerValue = value.toLowerCase(Locale.ROOT);
        if (!"north".equals(lowerValue) && !"south".equals(lowerValue) && !"east".equals(lowerValue) && !"west".equals(lowerValue)) {
            return value;
        }

        boolean directional = false;
        for (Object candidate : property.getPossibleValues()) {
            if (!(candidate instanceof Comparable<?> comparable)) {
                continue;
            }
            String candidateName = property.getName(comparable).toLowerCase(Locale.ROOT);
            if ("north".equals(candidateName) || "south".equals(candidateName) || "east".equals(candidateName) || "west".equals(candidateName)) {
                directional = true;
                break;
            }
        }
        if (!directional) {
            return value;
        }

        return switch (lowerValue) {
            case "north" -> "south";
            case "south" -> "north";
            case "east" -> "west";
            case "west" -> "east";
            default -> value;
        };
    }

    /**
     * Produces at most one text part, taken from the first text_display found in the tag or its
     * passengers. Any SNBT syntax error yields an empty list.
     */
    private static List<WorkspacePartData> decodeSummonCommand(String source) {
        List<WorkspacePartData> parts = new ArrayList<>();
        if (source == null) {
            return parts;
        }

        String raw = source.trim();
        // Only text mentioning text_display is tried. Parsing starts at the first '{'; the entity
        // a leading "/summon minecraft:text_display ~ ~ ~ " names becomes the tag's id.
        if (raw.isBlank() || !raw.toLowerCase(Locale.ROOT).contains("text_display")) {
            return parts;
        }

        int nbtStart = raw.indexOf('{');
        if (nbtStart < 0) {
            return parts;
        }

        try {
            CompoundTag summonNbt = TagParser.parseTag(raw.substring(nbtStart));
            List<String> words = List.of(raw.substring(0, nbtStart).trim().split("\\s+"));
            // Math.max picks the position of whichever of "summon" or "/summon" is present. When
            // neither is present, or nothing follows it, the tag keeps its own id, so a bare tag
            // that carries an id of text_display still matches.
            int summon = Math.max(words.indexOf("summon"), words.indexOf("/summon"));
            if (summon >= 0 && summon + 1 < words.size()) {
                summonNbt.putString("id", words.get(summon + 1));
            }
            CompoundTag textDisplay = findFirstTextDisplayTag(summonNbt);
            if (textDisplay == null) {
                return parts;
            }

            // A field of the wrong type falls back to its default.
            String textJson = textDisplay.contains("text", Tag.TAG_STRING)
                    ? textDisplay.getString("text")
                    : "[{\"text\":\"Text\",\"color\":\"#FFFFFF\",\"bold\":false,\"italic\":false,\"underlined\":false,\"strikethrough\":false,\"obfuscated\":false,\"font\":\"minecraft:uniform\"}]";
            int opacity = textDisplay.contains("text_opacity", Tag.TAG_ANY_NUMERIC) ? textDisplay.getInt("text_opacity") : 255;
            int background = textDisplay.contains("background", Tag.TAG_ANY_NUMERIC) ? textDisplay.getInt("background") : -16777216;
            String alignment = textDisplay.contains("alignment", Tag.TAG_STRING) ? textDisplay.getString("alignment") : "center";
            int lineWidth = textDisplay.contains("line_width", Tag.TAG_ANY_NUMERIC) ? textDisplay.getInt("line_width") : 210;
            // The flag must be stored as a byte tag, which SNBT true and false produce; when it is
            // missing it is false.
            boolean defaultBackground = textDisplay.contains("default_background", Tag.TAG_BYTE)
                    && textDisplay.getBoolean("default_background");

            parts.add(WorkspacePartData.createTextPart(
                    textJson,
                    opacity,
                    background,
                    alignment,
                    lineWidth,
                    defaultBackground,
                    ""
            ));
        } catch (CommandSyntaxException ignored) {
        }

        return parts;
    }

    /**
     * Depth-first search: the current tag is tested before its Passengers, which are visited in
     * list order, so the outermost and earliest text_display wins. Both the namespaced id and the
     * bare id are accepted.
     */
    private static CompoundTag findFirstTextDisplayTag(CompoundTag root) {
        if (root == null) {
            return null;
        }

        if (root.contains("id", Tag.TAG_STRING)) {
            String id = root.getString("id");
            if ("minecraft:text_display".equals(id) || "text_display".equals(id)) {
                return root;
            }
        }

        if (root.contains("Passengers", Tag.TAG_LIST)) {
            ListTag passengers = root.getList("Passengers", Tag.TAG_COMPOUND);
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
}
