// Stand-in for the createbigcannons mod's BlockArmorPropertiesSerializer (another mod, not the host), written from qmodeling's calls.
package rbasamoyai.createbigcannons.block_armor_properties;

import com.google.gson.JsonObject;

import net.minecraft.world.level.block.Block;

public interface BlockArmorPropertiesSerializer {
	BlockArmorPropertiesProvider loadBlockArmorPropertiesFromJson(Block block, JsonObject json);
}
