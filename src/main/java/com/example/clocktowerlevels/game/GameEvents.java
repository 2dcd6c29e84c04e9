package com.example.clocktowerlevels.game;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.XpGrant;
import com.example.clocktowerlevels.xp.XpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side hooks called by the game layer to permanently record stats.
 *
 * All methods schedule work on the server thread ({@code server.execute()}) so
 * they are safe to call from any thread.
 */
public final class GameEvents {

    private GameEvents() {}

    // ── Single-player hooks (call immediately when the event is known) ────────

    /** Records that {@code uuid} participated in a game. */
    public static void onPlayerParticipate(MinecraftServer server, UUID uuid) {
        // Checked on the calling thread so a null fails here rather than inside the scheduled
        // task.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(uuid,   "uuid");
        server.execute(() -> {
            PlayerDataState state = PlayerDataState.get(server);
            PlayerData      data  = state.getOrCreate(uuid);

            // onGameEnd also increments gamesPlayed, so calling this hook for a game that is then
            // settled through onGameEnd counts that game twice.
            data.incrementGamesPlayed();
            state.method_80();

            ClocktowerLevelsMod.LOGGER.debug("[{}] participation recorded for {} (total={})",
                    "clocktower_levels", uuid, data.getGamesPlayed());
        });
    }

    /** Records that {@code uuid} won their game. */
    public static void onPlayerWin(MinecraftServer server, UUID uuid) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(uuid,   "uuid");
        server.execute(() -> {
            PlayerDataState state = PlayerDataState.get(server);
            PlayerData      data  = state.getOrCreate(uuid);

            data.incrementWins();
            state.method_80();

            ClocktowerLevelsMod.LOGGER.debug("[{}] win recorded for {} (total={})",
                    "clocktower_levels", uuid, data.getWins());
        });
    }

    /**
     * Batch hook — call once when a game ends.
     *
     * Every participant gets {@code gamesPlayed++} (and a result-streak entry).
     * Every winner additionally gets {@code wins++} (and a "won" streak entry).
     * Gold rewards: +150g for a win, +50g for a loss.
     * XP: +25 per game, +50 additional for a win.
     *
     * {@code winners} must be a subset of {@code participants}. If any winner
     * UUIDs are not included in {@code participants} they are automatically
     * merged in with a warning so no data is silently lost.
     */
    public static void onGameEnd(
            MinecraftServer server,
            Collection<UUID> participants,
            Collection<UUID> winners) {

        Objects.requireNonNull(server,       "server");
        Objects.requireNonNull(participants, "participants");
        Objects.requireNonNull(winners,      "winners");

        // Defensively guarantee winners are included in participants.
        Set<UUID> participantSet = new java.util.HashSet<>(participants);
        Set<UUID> winnerSet      = new java.util.HashSet<>(winners);
        Set<UUID> orphanWinners  = new java.util.HashSet<>(winnerSet);
        orphanWinners.removeAll(participantSet);
        if (!orphanWinners.isEmpty()) {
            ClocktowerLevelsMod.LOGGER.warn(
                    "[{}] onGameEnd: {} winner UUID(s) not in participants — adding them: {}",
                    "clocktower_levels", orphanWinners.size(), orphanWinners);
            // Orphan winners then get the full win settlement: gamesPlayed, a won streak entry,
            // 150g and 75 XP.
            participantSet.addAll(orphanWinners);
        }

        // Both sets are copied on the calling thread before scheduling, so the deferred task works
        // from its own copies. Later changes to the caller's collections do not affect it, and a
        // UUID listed twice is settled once.
        server.execute(() -> {
            PlayerDataState state = PlayerDataState.get(server);

            for (UUID uuid : participantSet) {
                PlayerData data   = state.getOrCreate(uuid);
                boolean    isWin  = winnerSet.contains(uuid);

                data.incrementGamesPlayed();
                data.recordResultStreak(isWin);
                if (isWin) {
                    data.incrementWins();
                }
                int gold = isWin ? 150 : 50;
                data.addGold(gold);
                // If this returns null, the gold is still added and only the chat message is
                // skipped.
                class_3222 player = server.method_3760().method_14602(uuid);
                if (player != null) {
                    player.method_7353(
                            class_2561.method_43470("+" + gold + "g").method_27692(class_124.field_1065)
                                    .method_10852(class_2561.method_43470(isWin ? " — Win" : " — Played")
                                            .method_27692(class_124.field_1080)),
                            false);
                }
            }

            // Called once, after every participant's stats and gold are updated and before any XP
            // is granted.
            state.method_80();

            for (UUID uuid : participantSet) {
                // There are at most two grants: 25 for participating plus 50 for a win, so a
                // winner gets 75 XP and anyone else gets 25.
                List<XpGrant> grants = new ArrayList<>(2);
                grants.add(new XpGrant(25, "Participated"));
                if (winnerSet.contains(uuid)) {
                    grants.add(new XpGrant(50, "Win"));
                }
                XpManager.grant(server, uuid, grants);
            }

            ClocktowerLevelsMod.LOGGER.info("[{}] game settled: {} participant(s), {} winner(s)",
                    "clocktower_levels", participantSet.size(), winnerSet.size());
        });
    }

    /**
     * End-of-game overload with no winners — every participant is settled as
     * a loss (+50g). Use {@link #onGameEnd(MinecraftServer, Collection, Collection)}
     * when you have a winner set.
     */
    public static void onGameEndNoWinners(MinecraftServer server, Collection<UUID> participants) {
        // With an empty winner set, every participant gets 50g and 25 XP.
        onGameEnd(server, participants, Collections.emptySet());
    }
}
