package com.example.clocktowerlevels.events;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.AchievementsManager;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.PlayerFeedback;
import com.example.clocktowerlevels.xp.XpManager;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Joined-event hooks that make sure:
 * <ul>
 *   <li>every player's persistent data is loaded / initialised,</li>
 *   <li>the player's LuckPerms group membership and title are re-synced,</li>
 *   <li>players with storyteller permissions are granted the storyteller achievement.</li>
 * </ul>
 */
public final class PlayerConnectionHandler {

    private PlayerConnectionHandler() {}

    /**
     * On every join, data loading and the LuckPerms and title re-syncs run directly in the hook.
     * Work that touches the player's client view is handed to server.execute.
     */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var player = handler.field_14140;
            // With no player there is nothing to load or sync, so the hook ends before any side
            // effects.
            if (player == null) return;

            // Load or create the player's persisted data.
            PlayerData data = PlayerDataState.get(server).getOrCreate(player.method_5667());

            // Re-sync LuckPerms group membership.
            XpManager.resyncLuckPerms(server, player);

            // Re-sync the player's active title.
            com.example.clocktowerlevels.achievements.TitleManager.resync(server, player);

            // The data object captured here is read later by the task. The XP bar and the
            // achievement count show its state when the task runs.
            server.execute(() -> {
                PlayerFeedback.syncXpBar(player, data);

                // Grant the storyteller achievement to players holding storyteller permissions.
                if (com.example.clocktowerlevels.integration.LuckPermsPermissionBridge.has(player, "clocktower_levels.command.clevel")
                        || com.example.clocktowerlevels.integration.LuckPermsPermissionBridge.has(player, "clocktower_levels.storyteller")) {
                    // This runs on every join for anyone holding either permission node. It relies
                    // on grantAchievementIfMissing not granting the achievement twice.
                    AchievementsManager.grantAchievementIfMissing(
                            server,
                            player.method_5667(),
                            player.method_7334().getName(),
                            "storyteller");
                }

                // Recovery only acts in the LOBBY phase when the player's world is a registered
                // map dimension. Other joins pass through unchanged.
                RecoveryHandler.onPlayerJoin(server, player);

                // During LOBBY the phase sign is sent as "clear" with 0. In other phases no sign
                // is sent from this hook.
                if (com.example.clocktowerlevels.game.flow.GameState.get().phase()
                        == com.example.clocktowerlevels.game.flow.GamePhase.LOBBY) {
                    com.example.clocktowerlevels.net.ClocktowerLevelsNetworking.sendPhaseSign(
                            player, "clear", 0);
                }

                // If the player is in the dream, re-apply the dream display.
                if (com.example.clocktowerlevels.dream.DreamTeleportManager.isInDream(player)) {
                    // The dream display is reapplied on every join because a player can reconnect
                    // while still inside the dream.
                    com.example.clocktowerlevels.dream.display.DreamDisplayManager.onPlayerEnteredDream(player);
                }

                // Give the Achievements book, or refresh its contents.
                com.example.clocktowerlevels.book.AchievementsBook.giveOrRefresh(player);

                // Chat tip with the unlocked achievement count and how to view them.
                int unlocked = data.getAchievements().size();
                player.method_7353(
                        class_2561.method_43470("Achievements: ").method_27692(class_124.field_1080)
                                .method_10852(class_2561.method_43470(unlocked + " unlocked")
                                        .method_27692(class_124.field_1065))
                                .method_10852(class_2561.method_43470(" — open the book in your inventory, or type ")
                                        .method_27692(class_124.field_1080))
                                .method_10852(class_2561.method_43470("/achievements")
                                        .method_27692(class_124.field_1075))
                                .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1080)),
                        false);
            });

            // This line logs data through its toString. It runs once the deferred task has been
            // handed off, which may be before that task has run.
            ClocktowerLevelsMod.LOGGER.debug("[{}] join hook: {} -> {}",
                    "clocktower_levels",
                    player.method_7334().getName(),
                    data);
        });
    }
}
