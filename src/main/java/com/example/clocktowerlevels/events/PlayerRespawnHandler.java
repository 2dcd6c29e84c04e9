/*
 * Moves a player who died during the PLAYING phase to the active map's spawn point after vanilla
 * respawn. The callback checks phase, map, server and target world in turn, and any missing piece
 * returns early so the vanilla position stands. Only the teleport itself is deferred to the server
 * task queue.
 */
package com.example.clocktowerlevels.events;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.maps.BotcMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Keep BOTC players in-map on death/respawn.
 *
 * <p>If a player dies mid-game, they are moved to the active map's spawn
 * instead of the vanilla respawn point.
 */
public final class PlayerRespawnHandler {

    private PlayerRespawnHandler() {}

    public static void register() {
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (alive) return; // not a death respawn; nothing to do

            GameState state = GameState.get();
            // Only the PLAYING phase redirects respawns; deaths in the lobby or any other phase
            // keep vanilla behaviour.
            if (state.phase() != GamePhase.PLAYING) return;
            BotcMap activeMap = state.currentMap();
            if (activeMap == null) return;

            MinecraftServer server = newPlayer.method_5682();
            if (server == null) return;
            // The map's world key must resolve to a loaded world, or the warning below is logged
            // and the vanilla respawn position is kept.
            class_3218 targetWorld = server.method_3847(activeMap.worldKey);
            if (targetWorld == null) {
                ClocktowerLevelsMod.LOGGER.warn(
                        "[{}] respawn handler: active map {} has no loaded world. Letting vanilla respawn proceed.",
                        "clocktower_levels", activeMap.id);
                return;
            }

            // Queued with execute so the teleport runs as a later server task, after the respawn
            // event returns; spawn position and yaw are read at that moment.
            server.execute(() -> {
                var pos = com.example.clocktowerlevels.game.maps.MapSpawnState.resolveSpawnPos(server, activeMap);
                float yaw = com.example.clocktowerlevels.game.maps.MapSpawnState.resolveSpawnYaw(server, activeMap);
                // The empty flag set makes every coordinate and angle absolute; pitch is reset to
                // 0 so the player faces level along the resolved yaw.
                newPlayer.method_48105(targetWorld, pos.field_1352, pos.field_1351, pos.field_1350, java.util.Set.of(), yaw, 0f, false);
                newPlayer.method_7336(class_1934.field_9216);
                ClocktowerLevelsMod.LOGGER.debug(
                        "[{}] respawned {} into active map {}",
                        "clocktower_levels",
                        newPlayer.method_7334().getName(),
                        activeMap.id);
            });
        });

        ClocktowerLevelsMod.LOGGER.info("[{}] PlayerRespawnHandler registered", "clocktower_levels");
    }
}
