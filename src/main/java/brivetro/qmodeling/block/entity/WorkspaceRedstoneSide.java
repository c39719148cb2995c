/*
 * Side choices for redstone input: ALL, which has no Direction, plus the six directions, each with
 * a serialized name and a translation key. cycle moves one step through declaration order with
 * wrap-around, and fromName maps stored names back, falling back to ALL.
 */
package brivetro.qmodeling.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

public enum WorkspaceRedstoneSide implements StringRepresentable {
    /**
     * ALL is the only constant whose direction is null.
     */
    ALL(null, "all", "screen.qmodeling.workspace_redstone_side.all"),
    NORTH(Direction.NORTH, "north", "screen.qmodeling.direction.north"),
    SOUTH(Direction.SOUTH, "south", "screen.qmodeling.direction.south"),
    WEST(Direction.WEST, "west", "screen.qmodeling.direction.west"),
    EAST(Direction.EAST, "east", "screen.qmodeling.direction.east"),
    UP(Direction.UP, "up", "screen.qmodeling.direction.up"),
    DOWN(Direction.DOWN, "down", "screen.qmodeling.direction.down");

    @Nullable
    private final Direction direction;
    private final String serializedName;
    private final String translationKey;

    WorkspaceRedstoneSide(@Nullable Direction direction, String serializedName, String translationKey) {
        this.direction = direction;
        this.serializedName = serializedName;
        this.translationKey = translationKey;
    }

    /**
     * Callers must handle null, which is returned only for ALL.
     */
    @Nullable
    public Direction direction() {
        return direction;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Only the sign matters and 0 counts as forward; DOWN forward wraps to ALL, and ALL backward
     * gives DOWN.
     */
    public WorkspaceRedstoneSide cycle(int directionStep) {
        WorkspaceRedstoneSide[] values = values();
        int current = ordinal();
        int next = Math.floorMod(current + (directionStep >= 0 ? 1 : -1), values.length);
        return values[next];
    }

    /**
     * Matches serialized name or constant name ignoring case, so "north" and "NORTH" both give
     * NORTH; null or unknown input gives ALL.
     */
    public static WorkspaceRedstoneSide fromName(String name) {
        if (name == null) {
            return ALL;
        }

        for (WorkspaceRedstoneSide side : values()) {
            if (side.serializedName.equalsIgnoreCase(name) || side.name().equalsIgnoreCase(name)) {
                return side;
            }
        }

        return ALL;
    }
}
