/*
 * Switches a player to spectator mode while they work at a workspace block and restores their
 * earlier mode afterwards. Two concurrent maps keyed by player UUID hold the saved mode and the
 * block position. beginSession fills both maps and endSession empties both. Logout and respawn
 * events drop both entries without touching the game mode. isInSession and getSessionBlock read
 * only the block map.
 */
package brivetro.qmodeling.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class WorkspaceSessionManager {

    private static final Map<UUID, GameType> PREVIOUS_GAME_MODES = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> SESSION_BLOCKS = new ConcurrentHashMap<>();

    public static void beginSession(ServerPlayer player, BlockPos workspacePos) {
        UUID id = player.getUUID();
        // putIfAbsent keeps the first saved mode, so calling beginSession again without
        // endSession, for example at another block, does not replace a saved survival mode with
        // spectator.
        PREVIOUS_GAME_MODES.putIfAbsent(id, player.gameMode.getGameModeForPlayer());
        // Stored immutably so that later changes to a mutable position passed by the caller cannot
        // move the session block.
        SESSION_BLOCKS.put(id, workspacePos.immutable());

        if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
            player.setGameMode(GameType.SPECTATOR);
        }
    }

    public static void endSession(ServerPlayer player) {
        UUID id = player.getUUID();
        GameType previous = PREVIOUS_GAME_MODES.remove(id);
        SESSION_BLOCKS.remove(id);

        // Restores only when a mode was saved and the player is still in spectator; a mode
        // switched to in mid-session, such as creative, is left as it is.
        if (previous != null && player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            player.setGameMode(previous);
        }
    }

    public static boolean isInSession(UUID playerId) {
        return SESSION_BLOCKS.containsKey(playerId);
    }

    public static BlockPos getSessionBlock(UUID playerId) {
        return SESSION_BLOCKS.get(playerId);
    }

    /**
     * These are instance methods, so an instance must be registered on an event bus for them to
     * run, while the maps they clear are static and shared.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PREVIOUS_GAME_MODES.remove(player.getUUID());
            SESSION_BLOCKS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PREVIOUS_GAME_MODES.remove(player.getUUID());
            SESSION_BLOCKS.remove(player.getUUID());
        }
    }
}
