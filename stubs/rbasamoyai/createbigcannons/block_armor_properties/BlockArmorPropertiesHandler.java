// Stand-in for the createbigcannons mod's BlockArmorPropertiesHandler (another mod, not the host), written from qmodeling's calls.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps the serializer registered for each block; a block's armor properties are what its serializer loads. */
public final class BlockArmorPropertiesHandler {
	private static final Map<Block, BlockArmorPropertiesSerializer> CUSTOM_SERIALIZERS = new LinkedHashMap<>();

	private BlockArmorPropertiesHandler() {
	}

	public static void registerCustomSerializer(Block block, BlockArmorPropertiesSerializer serializer) {
		CUSTOM_SERIALIZERS.put(block, serializer);
	}

	public static Map<Block, BlockArmorPropertiesSerializer> customSerializers() {
		return Collections.unmodifiableMap(CUSTOM_SERIALIZERS);
	}

	/** The provider that the block's serializer loads (from an empty object: the stand-in has no data packs), or null. */
	public static BlockArmorPropertiesProvider getProperties(BlockState state) {
		BlockArmorPropertiesSerializer serializer = CUSTOM_SERIALIZERS.get(state.getBlock());
		return serializer == null ? null : serializer.loadBlockArmorPropertiesFromJson(state.getBlock(), new JsonObject());
	}
}
