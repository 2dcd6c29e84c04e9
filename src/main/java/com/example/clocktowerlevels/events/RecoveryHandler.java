package com.example.clocktowerlevels.events;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.flow.RecoveryState;
import com.example.clocktowerlevels.game.maps.MapResetter;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Handles crash recovery on server startup and player join.
 *
 * <p>Startup flow:
 * <ol>
 *   <li>{@code SERVER_STARTING} — {@link MapResetter#restoreBeforeWorldsLoad}:
 *       restore maps before the worlds load.</li>
 *   <li>{@code SERVER_STARTED} — reconcile state + reset the game state to lobby.</li>
 * </ol>
 */
public final class RecoveryHandler {

    private RecoveryHandler() {}

    /**
     * Fabric calls listeners of one event in registration order. clearRestoredWipes therefore runs
     * before onServerStarted, so keep that order when adding listeners.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(MapResetter::restoreBeforeWorldsLoad);
        ServerLifecycleEvents.SERVER_STARTED.register(MapResetter::clearRestoredWipes);
        ServerLifecycleEvents.SERVER_STARTED.register(RecoveryHandler::onServerStarted);
        ClocktowerLevelsMod.LOGGER.info("[{}] RecoveryHandler registered", "clocktower_levels");
    }

    /**
     * Every start ends in LOBBY with no map and no votes, whatever phase was active before the
     * stop.
     */
    private static void onServerStarted(MinecraftServer server) {
        RecoveryState recovery = RecoveryState.get(server);
        // Reconciliation runs before the pending wipes are read. The warning lists only what
        // reconciliation left unresolved.
        recovery.reconcileOnStartup();

        // Force the in-memory GameState back to LOBBY with no map and no votes.
        GameState gameState = GameState.get();
        gameState.setPhase(server, GamePhase.LOBBY);
        gameState.setCurrentMap(null);
        gameState.clearVotes();

        java.util.Set<String> pending = recovery.getPendingWipes();
        // Blocked maps do not stop the server from starting. They are only reported as a warning.
        if (!pending.isEmpty()) {
            ClocktowerLevelsMod.LOGGER.warn(
                    "[{}] maps still blocked pending a safe restart/reset: {}. Check pristine-maps and the startup log.",
                    "clocktower_levels", pending);
        }

    }

    /**
     * If a player joins the server while we're in {@link GamePhase#LOBBY}
     * but their saved position is inside a BOTC map dimension (e.g. from
     * before a crash), teleport them to the lobby, wipe their inventory and
     * give them the book.
     */
    public static void onPlayerJoin(MinecraftServer server, class_3222 player) {
        // Outside LOBBY, a player in a map dimension is left in place for the running game.
        if (GameState.get().phase() != GamePhase.LOBBY) return;

        // Is the player already in the lobby? nothing to do.
        class_3218 currentWorld = player.method_51469();
        class_3218 lobbyWorld = server.method_30002();
        // The worlds are compared by identity against the server's lobby world instance.
        if (currentWorld == lobbyWorld) return;

        // Only teleport if the player is currently in a BOTC dimension.
        class_5321<class_1937> currentKey = currentWorld.method_27983();
        boolean inBotcDimension = false;
        for (com.example.clocktowerlevels.game.maps.BotcMap m
                : com.example.clocktowerlevels.game.maps.BotcMap.allRegistered()) {
            if (m.worldKey.equals(currentKey)) {
                inBotcDimension = true;
                break;
            }
        }
        // Players in a dimension that is neither the lobby nor a registered map are left where
        // they are.
        if (!inBotcDimension) return;

        ClocktowerLevelsMod.LOGGER.info(
                "[{}] player {} joined in non-lobby dimension {} during LOBBY phase — returning to lobby",
                "clocktower_levels", player.method_7334().getName(),
                currentKey.method_29177());
        // Position and yaw are resolved when the task runs, so the lobby spawn current at that
        // moment is used. Pitch is always set to 0.
        server.execute(() -> {
            var pos = com.example.clocktowerlevels.game.maps.MapSpawnState.resolveLobbyPos(server);
            float yaw = com.example.clocktowerlevels.game.maps.MapSpawnState.resolveLobbyYaw(server);
            player.method_48105(lobbyWorld, pos.field_1352, pos.field_1351, pos.field_1350, java.util.Set.of(), yaw, 0f, false);
            player.method_7336(class_1934.field_9216);
            // The inventory is wiped after the teleport, so items the player held inside the map
            // are not carried into the lobby.
            com.example.clocktowerlevels.game.flow.FlowOrchestrator.wipeInventoryAndGiveBook(player);
            player.method_7353(class_2561.method_43470(
                            "Welcome back! The previous game ended while the server was down — returning you to the lobby.")
                    .method_27692(class_124.field_1054), false);
        });
    }
}
