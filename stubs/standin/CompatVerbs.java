// Stand-in host: the other mods that the compat code reaches (their stand-ins are under stubs/), and the verb that asks for a block's armor as createbigcannons does.
package standin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesSerializer;

/**
 * The mod list holds createbigcannons, valkyrienskies and copycats unless the game starts
 * without them (console flag --without-compat, or leaveOut() before the host loads), so that the
 * compat code takes its fall-back paths.
 */
public final class CompatVerbs {
	public static final List<String> MOD_IDS = List.of("createbigcannons", "valkyrienskies", "copycats");
	private static boolean leftOut;

	private CompatVerbs() {
	}

	/** Starts the game without the compat mods; takes effect only before the host loads. */
	public static void leaveOut() {
		leftOut = true;
	}

	static void addLoadedMods() {
		if (!leftOut) {
			MOD_IDS.forEach(ModList.get()::add);
		}
	}

	static void register() {
		Console.add("cbcarmor", "cbcarmor [x y z]",
			"with no position, list the block armor serializers registered with createbigcannons; else ask the block's registered armor properties for its hardness and toughness at x y z",
			(host, args) -> {
				if (args.size() < 2) {
					Map<Block, BlockArmorPropertiesSerializer> serializers = BlockArmorPropertiesHandler.customSerializers();
					if (serializers.isEmpty()) {
						Host.print("no armor serializers registered");
					}
					serializers.forEach((block, serializer) -> Host.print(BuiltInRegistries.BLOCK.getKey(block) + ": " + serializer));
					return;
				}
				BlockPos pos = ServerVerbs.pos(args, 1);
				BlockState state = host.serverLevel.getBlockState(pos);
				BlockArmorPropertiesProvider properties = BlockArmorPropertiesHandler.getProperties(state);
				String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + ServerVerbs.text(pos);
				if (properties == null) {
					Host.print(block + ": no armor properties registered");
					return;
				}
				Host.print(block + ": hardness " + ServerVerbs.number(properties.hardness(host.serverLevel, state, pos))
					+ ", toughness " + ServerVerbs.number(properties.toughness(host.serverLevel, state, pos))
					+ ", contains " + properties.containedBlockStates(host.serverLevel, state, pos));
			});
	}
}
