/*
 * Removes a leftover override datapack folder from the world's datapacks directory when the server
 * is about to start. It also exposes a check for whether Valkyrien Skies is loaded.
 */
package brivetro.qmodeling.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class Vs2CollisionController {
    private static final String VS2_MOD_ID = "valkyrienskies";
    /**
     * Folder name inside the world's datapacks directory.
     */
    private static final String PACK_FOLDER = "qmodeling_vs2_collision_override";

    private Vs2CollisionController() {
    }

    public static boolean isVs2Loaded() {
        return ModList.get().isLoaded(VS2_MOD_ID);
    }

    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        cleanupLegacyOverridePack(event.getServer());
    }

    private static Path getPackRoot(MinecraftServer server) {
        // DATAPACK_DIR resolves to the world's datapacks folder.
        return server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK_FOLDER);
    }

    private static void cleanupLegacyOverridePack(MinecraftServer server) {
        Path packRoot = getPackRoot(server);
        // Nothing to do on worlds that never had the folder.
        if (!Files.exists(packRoot)) {
            return;
        }

        // Reverse order deletes children before their directories.
        try (Stream<Path> stream = Files.walk(packRoot)) {
            // Each failed delete is swallowed, so one undeletable file also leaves its parent
            // directories behind, since deleting a non-empty directory throws.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
