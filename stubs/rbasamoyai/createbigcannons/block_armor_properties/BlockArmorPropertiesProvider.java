// Stand-in for the createbigcannons mod's BlockArmorPropertiesProvider (another mod, not the host), written from qmodeling's calls.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block's armor at a position. */
public interface BlockArmorPropertiesProvider {
	double hardness(Level level, BlockState state, BlockPos pos);

	double toughness(Level level, BlockState state, BlockPos pos);

	List<BlockState> containedBlockStates(Level level, BlockState state, BlockPos pos);
}
