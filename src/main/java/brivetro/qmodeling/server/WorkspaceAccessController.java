/*
 * Holds two server-wide switches, for images and for the workspace, in volatile statics so that
 * every thread reads the latest value, and answers per-player permission checks from them.
 * Permission level 2 lets a player open the editor even when the workspace switch is off. Seat
 * adjustment also accepts creative mode or the survival flag in WorkspaceRuntimeSettings.
 */
package brivetro.qmodeling.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class WorkspaceAccessController {
    private static volatile boolean imageEnabled = true;
    private static volatile boolean workspaceEnabled = true;

    private WorkspaceAccessController() {}

    public static boolean isImageEnabled() {
        return imageEnabled;
    }

    public static void setImageEnabled(boolean enabled) {
        imageEnabled = enabled;
    }

    public static boolean isWorkspaceEnabled() {
        return workspaceEnabled;
    }

    public static void setWorkspaceEnabled(boolean enabled) {
        workspaceEnabled = enabled;
    }

    public static boolean canOpenWorkspaceEditor(Player player) {
        return workspaceEnabled || isOperator(player);
    }

    public static boolean canAdjustSeatPosition(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer.hasPermissions(2)
                    || serverPlayer.isCreative()
                    || WorkspaceRuntimeSettings.isSeatPositionAllowedInSurvival();
        }
        // Any player that is not a ServerPlayer, such as a client-side instance, is refused.
        return false;
    }

    private static boolean isOperator(Player player) {
        return player instanceof ServerPlayer serverPlayer && serverPlayer.hasPermissions(2);
    }
}
