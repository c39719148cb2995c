// Stand-in for Minecraft's BlockStateProperties (host), written from qmodeling's calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only five of Minecraft's many block state properties exist here.
 */
public final class BlockStateProperties {
	public static final BooleanProperty OPEN = BooleanProperty.create("open");
	public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
	public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
	public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
	public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

	private BlockStateProperties() {
	}
}
