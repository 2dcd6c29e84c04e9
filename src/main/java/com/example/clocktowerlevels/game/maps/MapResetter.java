package com.example.clocktowerlevels.game.maps;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.game.flow.RecoveryState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Pristine copies of the BotC map dimensions: snapshots a map's dimension folder to
 * {@code <gameDir>/pristine-maps/<map>/}, queues maps for restoration, and at the next start
 * (before the worlds load) puts each queued map's pristine copy back in place.
 */
public final class MapResetter {

    private MapResetter() {}

    /** Map ids restored by {@link #restoreBeforeWorldsLoad} whose pending wipe is cleared once the overworld exists. */
    private static final Set<String> RESTORED = new LinkedHashSet<>();

    /**
     * Saves the server, then copies the map's dimension folder to its pristine folder off the server thread.
     * Completes with true on success.
     */
    public static CompletableFuture<Boolean> snapshotPristine(MinecraftServer server, BotcMap map) {
        server.method_3723(true, true, true);
        Path source = dimensionFolder(worldDir(server), map);
        Path target = pristineFolder(map);
        return CompletableFuture.supplyAsync(() -> {
            try {
                deleteDirectory(target);
                copyDirectory(source, target);
                ClocktowerLevelsMod.LOGGER.info("[{}] snapshot of '{}' saved to {}", "clocktower_levels", map.id, target);
                return true;
            } catch (IOException e) {
                ClocktowerLevelsMod.LOGGER.error("[{}] snapshot of '{}' failed: {}", "clocktower_levels", map.id, e.getMessage(), e);
                return false;
            }
        });
    }

    /** Queues the map for restoration at the next server start. No live files are changed. */
    public static void resetDimension(MinecraftServer server, BotcMap map) {
        RecoveryState.get(server).addPendingWipe(map.id);
        ClocktowerLevelsMod.LOGGER.info("[{}] queued '{}' for pristine restoration at the next start",
                "clocktower_levels", map.id);
    }

    /**
     * SERVER_STARTING: reads the pending wipes from the saved recovery state file (the overworld is not loaded yet)
     * and replaces each queued map's dimension folder with its pristine copy. A map with no pristine copy stays queued.
     */
    public static void restoreBeforeWorldsLoad(MinecraftServer server) {
        RESTORED.clear();
        Path worldDir = worldDir(server);
        Path stateFile = worldDir.resolve("data").resolve(RecoveryState.STORAGE_KEY + ".dat");
        if (!Files.isRegularFile(stateFile)) return;

        class_2499 pending;
        try {
            class_2487 nbt = class_2507.method_30613(stateFile, class_2505.method_53898());
            // Saved states keep their fields under "data" (10 = compound tag, 8 = string tag).
            class_2487 data = nbt.method_10573("data", 10) ? nbt.method_10562("data") : nbt;
            pending = data.method_10554("pendingWipes", 8);
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.error("[{}] could not read {}: {}", "clocktower_levels", stateFile, e.getMessage(), e);
            return;
        }

        for (int i = 0; i < pending.size(); i++) {
            String id = pending.method_10608(i);
            BotcMap map = BotcMap.byId(id);
            if (map == null) {
                ClocktowerLevelsMod.LOGGER.warn("[{}] pending wipe '{}' is not a registered map; left queued",
                        "clocktower_levels", id);
                continue;
            }
            Path pristine = pristineFolder(map);
            if (!Files.isDirectory(pristine)) {
                ClocktowerLevelsMod.LOGGER.warn("[{}] no pristine copy of '{}' at {}; map stays queued",
                        "clocktower_levels", map.id, pristine);
                continue;
            }
            Path target = dimensionFolder(worldDir, map);
            try {
                deleteDirectory(target);
                copyDirectory(pristine, target);
                RESTORED.add(map.id);
                ClocktowerLevelsMod.LOGGER.info("[{}] restored '{}' from {}", "clocktower_levels", map.id, pristine);
            } catch (IOException e) {
                ClocktowerLevelsMod.LOGGER.error("[{}] restoring '{}' failed; map stays queued: {}",
                        "clocktower_levels", map.id, e.getMessage(), e);
            }
        }
    }

    /** SERVER_STARTED: the overworld exists now, so the maps restored at SERVER_STARTING leave the queue. */
    public static void clearRestoredWipes(MinecraftServer server) {
        if (RESTORED.isEmpty()) return;
        RecoveryState recovery = RecoveryState.get(server);
        for (String id : RESTORED) recovery.removePendingWipe(id);
        RESTORED.clear();
    }

    // ---- files ----

    private static Path worldDir(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).normalize();
    }

    private static Path pristineFolder(BotcMap map) {
        return FabricLoader.getInstance().getGameDir().resolve("pristine-maps").resolve(map.pristineFolderName);
    }

    /** {@code <world>/dimensions/<namespace>/<path>/} of the map's dimension. */
    private static Path dimensionFolder(Path worldDir, BotcMap map) {
        String[] key = map.worldKey.method_29177().toString().split(":", 2);
        return worldDir.resolve("dimensions").resolve(key[0]).resolve(key[1]);
    }

    private static void copyDirectory(Path from, Path to) throws IOException {
        List<Path> paths;
        try (Stream<Path> stream = Files.walk(from)) {
            paths = stream.toList();
        }
        for (Path path : paths) {
            Path dest = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(dest);
            } else {
                Files.copy(path, dest);
            }
        }
    }

    private static void deleteDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        List<Path> paths;
        try (Stream<Path> stream = Files.walk(dir)) {
            paths = stream.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) Files.delete(path);
    }
}
