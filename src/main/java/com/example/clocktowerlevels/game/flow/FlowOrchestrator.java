/*
 * Runs the match lifecycle through the shared GameState singleton. startVote opens a timed vote.
 * The tick listener added by register polls every 20 ticks and calls finishVoting or returnToLobby
 * when the phase timer runs out. finishVoting picks a map and hands off to startGame, and
 * beginPostgame starts the discussion timer that leads back to the lobby. Maps that were played or
 * aborted are recorded in RecoveryState as pending wipes, which startGame then refuses. All of
 * this reads and writes unsynchronized static and singleton state.
 */
package com.example.clocktowerlevels.game.flow;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.TitleManager;
import com.example.clocktowerlevels.book.AchievementsBook;
import com.example.clocktowerlevels.dream.DreamSleepController;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.trial.DreamTrialLeaderboard;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.game.maps.BotcMap;
import com.example.clocktowerlevels.game.maps.ClockMapSetup;
import com.example.clocktowerlevels.game.maps.DynamicAutoroomTracker;
import com.example.clocktowerlevels.game.maps.MapSpawnState;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;
import com.example.clocktowerlevels.storyteller.TimedListeningManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.server.MinecraftServer;

/**
 * Drives the lobby → vote → play → postgame → lobby state machine. Also
 * queues finished maps for a pristine reset.
 */
public final class FlowOrchestrator {

    private FlowOrchestrator() {}

    /**
     * Counts server ticks since the last poll. The listener resets it to zero each time it reaches
     * POLL_INTERVAL_TICKS, so the phase checks run once every 20 ticks.
     */
    private static int tickCounter = 0;
    /** Poll cadence. Vote countdown accuracy is ±1s. */
    private static final int POLL_INTERVAL_TICKS = 20;

    /**
     * Each call adds another listener that advances the same shared tickCounter, so this belongs
     * in one-time setup.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickCounter++;
            if (tickCounter < POLL_INTERVAL_TICKS) return;
            tickCounter = 0;

            MinecraftServer s = server;
            GameState state = GameState.get();
            // ticksRemainingInPhase returns 0 both when the end tick has passed and when no end
            // tick is set. A timed phase whose end tick was cleared therefore also advances on the
            // next poll.
            long remaining = state.ticksRemainingInPhase(s);

            switch (state.phase()) {
                case VOTING -> {
                    if (remaining == 0L) {
                        finishVoting(s);
                    } else {
                        maybeBroadcastVoteCountdown(s, remaining);
                    }
                }
                case POSTGAME -> {
                    if (remaining == 0L) {
                        returnToLobby(s);
                    } else {
                        maybeBroadcastPostgameCountdown(s, remaining);
                    }
                }
                default -> { /* LOBBY and PLAYING have no timer */ }
            }
        });
    }

    // -----------------------------------------------------------------
    // Voting
    // -----------------------------------------------------------------

    public static void startVote(MinecraftServer server) {
        // Refresh the Dream Trial leaderboard at vote-open. Best-effort.
        try { DreamTrialLeaderboard.snapshotAndRefresh(server); }
        catch (Throwable ignored) {}
        // The leaderboard refresh above runs before this phase check, so it happens even when the
        // vote is refused.
        GameState state = GameState.get();
        if (state.phase() != GamePhase.LOBBY) {
            broadcast(server,
                class_2561.method_43470("Can't start vote: game is in phase " + state.phase())
                    .method_27692(class_124.field_1061));
            return;
        }
        // Ballots from an earlier round are dropped before the phase changes, so tally only counts
        // votes cast in this round.
        state.clearVotes();
        state.setPhase(server, GamePhase.VOTING);
        // 600 ticks at 20 per second is the 30 seconds announced below, so changing one means
        // changing the other. The end tick is absolute on the tick count of server.method_30002(),
        // the same clock ticksRemainingInPhase reads.
        state.setPhaseEndTick(server.method_30002().method_8510() + 600L);

        // Hand out the vote book.
        MapVoteBook.giveToAll(server);

        class_2561 msg = class_2561.method_43470("═══ ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("MAP VOTE OPEN").method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080));
        broadcast(server, msg);
        broadcast(server, class_2561.method_43470("Open the Map Vote book and click your choice. ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("30 seconds.").method_27692(class_124.field_1054)));
    }

    /**
     * Returns false without messaging the player when no vote is open, when the id matches no map,
     * or when that map has votingEnabled off. A second vote by the same player replaces the first,
     * since votes are keyed by UUID.
     */
    public static boolean recordVote(MinecraftServer server,
                                     class_3222 player, String mapId) {
        GameState state = GameState.get();
        if (state.phase() != GamePhase.VOTING) return false;
        BotcMap map = BotcMap.byId(server, mapId);
        if (map == null || !map.votingEnabled) return false;
        // Checked before recording, because after recordVote the player always counts as having
        // voted.
        boolean wasNew = !state.hasVoted(player.method_5667());
        // Stores map.id rather than the raw argument, so tally keys match the ids pickWinner and
        // announceTally look up.
        state.recordVote(player.method_5667(), map.id);
        player.method_7353(class_2561.method_43470(wasNew ? "Vote cast: " : "Vote changed to: ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065)), false);
        return true;
    }

    private static void maybeBroadcastVoteCountdown(MinecraftServer server, long ticksRemaining) {
        // Integer division: 219 or 200 ticks give 10, 199 gives 9. With polls 20 ticks apart, each
        // whole second is normally seen once, but lastCountdownAnnounced still blocks a repeat.
        long secondsLeft = ticksRemaining / 20L;
        // Announce at 10, 5, 3, 2, 1 seconds.
        if (secondsLeft != 10 && secondsLeft != 5 && secondsLeft != 3 && secondsLeft != 2 && secondsLeft != 1) return;
        // Throttle: only announce once per threshold, remembering the
        // last second announced.
        if (lastCountdownAnnounced == secondsLeft) return;
        lastCountdownAnnounced = secondsLeft;
        broadcast(server, class_2561.method_43470("Vote closing in " + secondsLeft + "s")
            .method_27692(class_124.field_1054));
    }
    /**
     * Last second announced, with -1 meaning none. Only returnToLobby and forceReset put it back
     * to -1; startVote does not.
     */
    private static long lastCountdownAnnounced = -1L;

    private static void finishVoting(MinecraftServer server) {
        GameState state = GameState.get();
        // Clears the timer and moves to PLAYING before anything else, so later polls take the
        // default branch. This holds even when startGame then refuses the map and sets LOBBY
        // itself.
        state.setPhaseEndTick(0L);
        state.setPhase(server, GamePhase.PLAYING);

        Map<String, Integer> tally = state.tally();
        BotcMap winner = pickWinner(server, tally);
        if (winner == null) {
            // Edge case: nobody voted. Auto-pick the first map.
            Iterator<BotcMap> it = BotcMap.all(server).iterator();
            if (!it.hasNext()) {
                broadcast(server, class_2561.method_43470("No maps are enabled for voting. Returning to lobby.")
                    .method_27692(class_124.field_1061));
                MapVoteBook.removeFromAll(server);
                state.setPhase(server, GamePhase.LOBBY);
                state.setPhaseEndTick(0L);
                return;
            }
            winner = it.next();
            broadcast(server, class_2561.method_43470("No votes cast — defaulting to ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(winner.displayName).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1054)));
        }

        broadcast(server, class_2561.method_43470("═══ ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("WINNER: ").method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(winner.displayName).method_27695(class_124.field_1054, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080)));
        // Per-vote breakdown for transparency.
        announceTally(server, tally);

        // Remove vote book, then start the game with the winning map.
        MapVoteBook.removeFromAll(server);
        // startGame can still refuse the winner when its world is missing or it has a pending
        // wipe. In both cases it returns the phase to LOBBY itself.
        startGame(server, winner);
    }

    /**
     * Scans BotcMap.all in order and keeps the first map with the highest count, because only a
     * strictly larger count replaces it: tally {a=2, b=2, c=1} yields a. bestCount starts at -1,
     * so the first map is always taken. Null is returned when the best count is 0, which includes
     * votes only for ids not in BotcMap.all.
     */
    private static BotcMap pickWinner(MinecraftServer server, Map<String, Integer> tally) {
        BotcMap best = null;
        int bestCount = -1;
        for (BotcMap m : BotcMap.all(server)) {
            int c = tally.getOrDefault(m.id, 0);
            if (c > bestCount) {
                bestCount = c;
                best = m;
            }
        }
        return (bestCount > 0) ? best : null;
    }

    /**
     * Lists every map in BotcMap.all order, zero-vote maps included. A count of 1 reads "vote";
     * every other count, 0 included, reads "votes".
     */
    private static void announceTally(MinecraftServer server, Map<String, Integer> tally) {
        for (BotcMap m : BotcMap.all(server)) {
            int c = tally.getOrDefault(m.id, 0);
            broadcast(server,
                class_2561.method_43470("  " + m.displayName + ": ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(c + " vote" + (c == 1 ? "" : "s"))
                        .method_27692(c > 0 ? class_124.field_1054 : class_124.field_1063)));
        }
    }

    // -----------------------------------------------------------------
    // Start game
    // -----------------------------------------------------------------

    public static void startGame(MinecraftServer server, BotcMap map) {
        class_3218 targetWorld = server.method_3847(map.worldKey);
        // A null world is reported as an unloaded dimension. Phase, timer and vote books are
        // rolled back so a later vote can still run; the current map and votes are left as they
        // are.
        if (targetWorld == null) {
            broadcast(server,
                class_2561.method_43470("ERROR: dimension " + String.valueOf(map.worldKey.method_29177())
                    + " is not loaded. Make sure the datapack is enabled and restart.")
                    .method_27692(class_124.field_1061));
            ClocktowerLevelsMod.LOGGER.error("[{}] startGame: world {} is null — datapack not loaded?",
                "clocktower_levels", map.worldKey.method_29177());
            // Roll phase back so the next vote can still run.
            GameState.get().setPhase(server, GamePhase.LOBBY);
            GameState.get().setPhaseEndTick(0L);
            MapVoteBook.removeFromAll(server);
            return;
        }

        RecoveryState recovery = RecoveryState.get(server);
        // A map queued by returnToLobby, forceReset or performWipe stays blocked here. Phase,
        // timer, current map, votes and books are all reset so the lobby is left consistent.
        if (recovery.hasPendingWipe(map.id)) {
            GameState state = GameState.get();
            state.setPhase(server, GamePhase.LOBBY);
            state.setPhaseEndTick(0L);
            state.setCurrentMap(null);
            state.clearVotes();
            MapVoteBook.removeFromAll(server);
            broadcast(server, class_2561.method_43470(map.displayName + " is awaiting a safe pristine reset. "
                    + "Restart the server, or choose a clean map. The dirty map was not started.")
                .method_27692(class_124.field_1061));
            ClocktowerLevelsMod.LOGGER.warn("[{}] blocked start of {}: pristine reset pending",
                "clocktower_levels", map.id);
            return;
        }

        // Tear down any running nightmare arena.
        NightmareArenaManager.onBotcGameStarting(server);

        // Refresh the Dream Trial leaderboard. Best-effort.
        try { DreamTrialLeaderboard.snapshotAndRefresh(server); }
        catch (Throwable ignored) {}

        // Proceed with the new match.
        finishStartGame(server, map, targetWorld);
    }

    /**
     * Move every player in {@code dim} to the lobby and wipe their
     * inventory.
     */
    private static void evacuateDimensionToLobby(MinecraftServer server,
                                                 class_3218 dim) {
        class_3218 lobby = server.method_30002();
        class_243 pos = MapSpawnState.resolveLobbyPos(server);
        float yaw = MapSpawnState.resolveLobbyYaw(server);
        int kicked = 0;
        for (class_3222 p : server.method_3760().method_14571()) {
            // Reference comparison: only players whose current world is this exact dim instance
            // are moved. kicked only feeds the log line below.
            if (p.method_51469() != dim) continue;
            p.method_48105(lobby, pos.field_1352, pos.field_1351, pos.field_1350, Set.of(), yaw, 0f, false);
            wipeInventoryAndGiveBook(p);
            kicked++;
        }
        if (kicked > 0) {
            ClocktowerLevelsMod.LOGGER.info("[{}] evacuated {} player(s) from {} before wipe",
                "clocktower_levels", kicked,
                dim.method_27983().method_29177());
        }
    }

    /**
     * Clear a player's inventory and role state, then re-hand them the
     * Achievement Book. Used right after lobby arrival so prior-game
     * items never carry over into the next match.
     */
    public static void wipeInventoryAndGiveBook(class_3222 p) {
        // Role cleanup runs before the item wipe. Only part of it is guarded: an exception from
        // the socialspy commands inside clearClockRoleState would stop this method before any item
        // is cleared.
        clearClockRoleState(p);
        class_1661 inv = p.method_31548();
        // Empties the three inventory lists in place, then sets the stack held in field_7512 to
        // class_1799.field_8037.
        inv.field_7547.clear();
        inv.field_7548.clear();
        inv.field_7544.clear();
        p.field_7512.method_34254(class_1799.field_8037);

        // Also run the vanilla /clear for this specific player as a fallback.
        try {
            MinecraftServer srv = p.method_5682();
            if (srv != null) {
                // The command names this player, so only this player is cleared. Any exception is
                // logged and the wipe continues.
                srv.method_3734().method_44252(
                    srv.method_3739().method_9232(p)
                        .method_9208(p.method_19538())
                        .method_9227(p.method_51469())
                        .method_9217()
                        .method_9206(4),
                    "clear " + p.method_5477().getString()
                );
            }
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] /clear fallback failed for {}: {}",
                "clocktower_levels", p.method_5477().getString(), t.toString());
        }

        // Send the player inventory contents so the wipe reaches the client.
        p.field_7498.method_7623();
        // Hand them a fresh book with rebuilt pages.
        AchievementsBook.giveOrRefresh(p);
        ClocktowerLevelsMod.LOGGER.info("[{}] wiped inventory and re-issued book for {}",
            "clocktower_levels", p.method_5477().getString());
    }

    public static void clearClockRoleState(class_3222 p) {
        // Stopping timed listening is the one step that runs even when the player has no server;
        // everything after the null check needs one.
        TimedListeningManager.stopAtCurrentLocation(
            p,
            "Returning to lobby / clearing role state"
        );

        MinecraftServer server = p.method_5682();
        if (server == null) return;

        // When the player carries the clock.socialspy-on tag, socialspy is set to none and the tag
        // is removed together. These two commands are outside the try below, so their exceptions
        // reach the caller.
        if (p.method_5752().contains("clock.socialspy-on")) {
            runSilentAs(p, "socialspy none");
            runSilentAs(p, "tag @s remove clock.socialspy-on");
        }
        setCosmeticPetsSuppressed(server, p.method_5667(), false);

        // A failure in the role-state function skips TitleManager.resync for this player, but is
        // only logged.
        try {
            runSilentAs(p, "function clock:clear-clock-role-state");
            TitleManager.resync(server, p);
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] clear-clock-role-state failed for {}: {}",
                "clocktower_levels", p.method_5477().getString(), t.toString());
        }
    }

    /**
     * Runs command through the server's command dispatcher with a source built from the player, at
     * the player's position and world. Does nothing without a server, and exceptions are not
     * caught here.
     */
    private static void runSilentAs(class_3222 p, String command) {
        MinecraftServer server = p.method_5682();
        if (server == null) return;
        server.method_3734().method_44252(
            server.method_3739().method_9232(p)
                .method_9208(p.method_19538())
                .method_9227(p.method_51469())
                .method_9217()
                .method_9206(4),
            command);
    }

    private static void setCosmeticPetsSuppressed(MinecraftServer server,
                                                  UUID uuid, boolean suppressed) {
        if (server == null || uuid == null) return;
        try {
            // Reflection keeps the cosmetics mod optional: the class is looked up only when a mod
            // with that id is loaded. A missing class is ignored silently; any other failure, such
            // as a changed method signature, is logged.
            if (!FabricLoader.getInstance().isModLoaded("clocktower_cosmetics")) return;
            Class<?> api = Class.forName("com.example.clocktowercosmetics.api.ClocktowerCosmeticsApi");
            Method m = api.getMethod("setPetsSuppressed",
                MinecraftServer.class, UUID.class, boolean.class);
            m.invoke(null, server, uuid, suppressed);
        } catch (ClassNotFoundException ignored) {
            // Cosmetics not on the classpath in this runtime.
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to unsuppress cosmetic pets on lobby return: {}",
                "clocktower_levels", t.toString());
        }
    }

    private static void finishStartGame(MinecraftServer server, BotcMap map, class_3218 targetWorld) {
        // Safety: abort if the target world is missing.
        if (targetWorld == null) {
            ClocktowerLevelsMod.LOGGER.error("[{}] finishStartGame: world disappeared after wipe — aborting",
                "clocktower_levels");
            return;
        }

        // A false result still lets the game start; players only get a warning naming the commands
        // that save a board for map.id.
        boolean clockSetupLoaded = ClockMapSetup.activate(server, map);
        if (!clockSetupLoaded) {
            broadcast(server, class_2561.method_43470("WARNING: no saved Clocktower board setup for ")
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(". Use /clevel map setupkit and /clevel map saveclock "
                    + map.id + " after placing lamps/levers/signs.")
                    .method_27692(class_124.field_1054)));
        }

        GameState state = GameState.get();
        state.setCurrentMap(map);
        state.setPhase(server, GamePhase.PLAYING);
        state.setPhaseEndTick(0L);
        // Phase, map and the RecoveryState active map are all set before anyone is teleported, so
        // the map is already marked in use when players arrive.
        RecoveryState.get(server).setActiveMap(map.id);
        broadcast(server, class_2561.method_43470("Teleporting to ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43470("…").method_27692(class_124.field_1080)));

        // Every online player is moved, not only those who voted.
        for (class_3222 p : server.method_3760().method_14571()) {
            teleportToMap(p, targetWorld, map);
        }
    }

    private static void teleportToMap(class_3222 p,
                                      class_3218 targetWorld,
                                      BotcMap map) {
        class_243 pos = MapSpawnState.resolveSpawnPos(p.method_5682(), map);
        float yaw = MapSpawnState.resolveSpawnYaw(p.method_5682(), map);
        p.method_48105(targetWorld, pos.field_1352, pos.field_1351, pos.field_1350, Set.of(), yaw, 0f, false);
        p.method_7336(class_1934.field_9216);
    }

    // -----------------------------------------------------------------
    // Postgame / return to lobby
    // -----------------------------------------------------------------

    /**
     * The game has ended but the server keeps running. Notify players,
     * switch phase to POSTGAME and start a discussion timer. After the
     * timer expires, {@link #returnToLobby(MinecraftServer)} teleports players back.
     */
    public static void beginPostgame(MinecraftServer server) {
        // Tear down any running nightmare arena.
        NightmareArenaManager.onBotcGameEnding(server);

        GameState state = GameState.get();
        state.setPhase(server, GamePhase.POSTGAME);
        long discussionMinutes = 5L;
        // 6000 ticks is 5 minutes × 60 s × 20 ticks. discussionMinutes only feeds the message
        // below, so both must change together.
        state.setPhaseEndTick(server.method_30002().method_8510() + 6000L);
        broadcast(server, class_2561.method_43470("═══ ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("DISCUSSION TIME").method_27695(class_124.field_1075, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080)));
        broadcast(server, class_2561.method_43470(
            "Returning to lobby in " + discussionMinutes + " minutes. "
                + "Storyteller can /clevel lobby to return immediately."
        ).method_27692(class_124.field_1080));
    }

    /**
     * Seconds already announced in this postgame, so each of 60, 30 and 10 is broadcast once.
     */
    private static final Map<Long, Boolean> postgameAnnouncements = new HashMap<>();
    private static void maybeBroadcastPostgameCountdown(MinecraftServer server, long ticksRemaining) {
        // Example: 1199 ticks gives 59 and is silent; 1200 gives 60 and announces once. The clear
        // below runs when 1 to 19 ticks remain, because a remaining of 0 goes to returnToLobby
        // instead of here.
        long secondsLeft = ticksRemaining / 20L;
        if (secondsLeft == 60 || secondsLeft == 30 || secondsLeft == 10) {
            if (postgameAnnouncements.putIfAbsent(secondsLeft, Boolean.TRUE) == null) {
                broadcast(server, class_2561.method_43470("Returning to lobby in " + secondsLeft + "s")
                    .method_27692(class_124.field_1075));
            }
        } else if (secondsLeft == 0L) {
            postgameAnnouncements.clear();
        }
    }

    /**
     * Runs when the postgame timer expires and can also be called directly. Both countdown guards
     * are reset here, so the next vote and postgame announce again.
     */
    public static void returnToLobby(MinecraftServer server) {
        // The Dreamer's night has ended.
        DreamSleepController.onNightEnded(server);

        // Clear any player-made dynamic autorooms.
        DynamicAutoroomTracker.clearAllPlayerRooms(server);

        // Strip the vote book from all players.
        MapVoteBook.removeFromAll(server);

        GameState state = GameState.get();
        // Read before it is cleared, so the finished map can still be queued for a pristine reset.
        BotcMap finishedMap = state.currentMap();
        state.setPhase(server, GamePhase.LOBBY);
        state.setPhaseEndTick(0L);
        state.setCurrentMap(null);
        postgameAnnouncements.clear();
        lastCountdownAnnounced = -1L;

        RecoveryState recovery = RecoveryState.get(server);
        recovery.clearActiveMap();
        if (finishedMap != null) {
            // Queuing here is what makes startGame refuse this map while the wipe is pending.
            recovery.addPendingWipe(finishedMap.id);
        }

        // Teleport everyone back to the lobby, reset game mode, clear
        // inventories and re-hand the Achievement Book so no prior-game
        // items leak into the next match.
        class_3218 lobby = server.method_30002();
        class_243 lobbyPos = MapSpawnState.resolveLobbyPos(server);
        float lobbyYaw = MapSpawnState.resolveLobbyYaw(server);
        for (class_3222 p : server.method_3760().method_14571()) {
            // Clear the phase sign HUD.
            ClocktowerLevelsNetworking.sendPhaseSign(p, "clear", 0);
            p.method_48105(lobby, lobbyPos.field_1352, lobbyPos.field_1351, lobbyPos.field_1350, Set.of(), lobbyYaw, 0f, false);
            p.method_7336(class_1934.field_9216);
            wipeInventoryAndGiveBook(p);
        }
        // Re-issue the book again a second later.
        DelayedTasks.runAfter(20, () -> {
            for (class_3222 p : server.method_3760().method_14571()) {
                AchievementsBook.giveOrRefresh(p);
            }
        });

        broadcast(server, class_2561.method_43470("Back to the lobby! ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470("Storyteller, run ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470("/newgame").method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43470(" to start the next match.").method_27692(class_124.field_1080)));

        if (finishedMap != null) {
            broadcast(server, class_2561.method_43470(
                finishedMap.displayName + " is queued for reset. Restart before reusing it, or choose a clean map."
            ).method_27692(class_124.field_1054));
        }
    }

    // -----------------------------------------------------------------
    // Wipe queueing
    // -----------------------------------------------------------------

    /**
     * Queue {@code map} for a pristine restore before worlds load on the
     * next restart. Does not teleport anyone.
     */
    public static void performWipe(MinecraftServer server, BotcMap map) {
        // Only records the map id and logs it. startGame refuses the map while it stays pending.
        RecoveryState.get(server).addPendingWipe(map.id);
        ClocktowerLevelsMod.LOGGER.info("[{}] {} queued for pristine restore before worlds load on next restart",
            "clocktower_levels", map.id);
    }

    /**
     * Clean abort: phase → LOBBY, currentMap cleared and queued for wipe,
     * ALL phase signs erased from every connected player's HUD.
     */
    public static void forceReset(MinecraftServer server) {
        // Wake any Dreamer who is currently asleep.
        DreamSleepController.onNightEnded(server);

        // Clear any player-made dynamic autorooms.
        DynamicAutoroomTracker.clearAllPlayerRooms(server);

        MapVoteBook.removeFromAll(server);

        // Unlike returnToLobby, this teleports nobody, touches no inventory and broadcasts
        // nothing. It also clears votes, and with the books removed above it can abort an open
        // vote.
        GameState state = GameState.get();
        BotcMap dirtyMap = state.currentMap();
        state.setPhase(server, GamePhase.LOBBY);
        state.setPhaseEndTick(0L);
        state.setCurrentMap(null);
        state.clearVotes();
        postgameAnnouncements.clear();
        lastCountdownAnnounced = -1L;

        // Clear every player's phase sign HUD.
        for (class_3222 p : server.method_3760().method_14571()) {
            ClocktowerLevelsNetworking.sendPhaseSign(p, "clear", 0);
        }

        RecoveryState recovery = RecoveryState.get(server);
        recovery.clearActiveMap();
        if (dirtyMap != null) {
            recovery.addPendingWipe(dirtyMap.id);
            ClocktowerLevelsMod.LOGGER.info("[{}] forceReset: queued {} for wipe",
                "clocktower_levels", dirtyMap.id);
        }
        ClocktowerLevelsMod.LOGGER.info("[{}] forceReset: state cleared",
            "clocktower_levels");
    }

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------

    private static void broadcast(MinecraftServer server, class_2561 msg) {
        // Sends the same message to each player online at call time; with no players it does
        // nothing.
        for (class_3222 p : server.method_3760().method_14571()) {
            p.method_7353(msg, false);
        }
    }

    /**
     * Show a brief, fading title and subtitle to one player, without sound.
     */
    private static void titleSplash(class_3222 p,
                                    class_2561 title,
                                    class_2561 subtitle) {
        // Sends three packets to this one player only: the class_5905 packet with its three
        // integers, then the title, then the subtitle.
        p.field_13987.method_14364(new class_5905(5, 40, 10));
        p.field_13987.method_14364(new class_5904(title));
        p.field_13987.method_14364(new class_5903(subtitle));
    }
}
