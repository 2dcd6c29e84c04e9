/*
 * Runs one server-wide script vote from static state shared by the tick handler, the command entry
 * points and the finishing code. start() fills the options and deadline and hands out books,
 * vote() records one choice per player, and the tick listener added by register() polls once every
 * 20 ticks, announcing the countdown or calling finishVote() once the game-time deadline passes.
 * finishVote() tallies the votes, takes the books back, prints the result and loads the winner
 * through ScriptLibraryState and RoleStorage. register() must have run, or an opened vote is never
 * closed.
 */
package com.example.clocktowerlevels.script;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.commands.CommandReply;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The Storyteller's script vote: {@code /script} opens a 30-second vote over the saved scripts and hands out the
 * vote books, {@code /scriptvote <name>} casts a vote, and the winner (highest count, a tie drawn at random) is
 * loaded as {@code /script load} loads it.
 */
public final class ScriptVoteManager {

    private ScriptVoteManager() {}

    /** Vote length, as the map vote. */
    private static final long VOTE_TICKS = 600L;
    /** Poll cadence. Countdown accuracy is ±1s. */
    private static final int POLL_INTERVAL_TICKS = 20;

    /**
     * The open flag, deadline and Storyteller id are set together in start() and reset in
     * finishVote(); while open is false the tick handler does nothing after counting.
     */
    private static boolean open = false;
    private static long endTick = 0L;
    /**
     * Kept as an id rather than a player object so the Storyteller is looked up again when the
     * vote ends, and may then be offline.
     */
    private static UUID storytellerUuid = null;
    /**
     * Snapshot of the saved scripts taken when the vote opens; votes are only accepted for these
     * names, and their order is the order of the breakdown and of the tie candidates.
     */
    private static final List<ScriptLibraryState.SavedScript> OPTIONS = new ArrayList<>();
    /** Player -> script name; a later vote replaces the earlier one. */
    private static final Map<UUID, String> VOTES = new LinkedHashMap<>();

    /**
     * Counts every server tick, open or not; the handler's work runs when it reaches 20 and it is
     * then reset.
     */
    private static int tickCounter = 0;
    /**
     * -1 means no countdown second announced yet in this vote.
     */
    private static long lastCountdownAnnounced = -1L;

    public static void register() {
        // Each call adds another listener sharing tickCounter, so register once or polls come
        // faster than every 20 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickCounter++;
            if (tickCounter < POLL_INTERVAL_TICKS) return;
            tickCounter = 0;
            if (!open) return;

            // Clamped at zero so a poll that lands past the deadline still finishes. Example:
            // endTick 1600, a poll at 1590 gives 10 ticks, which is 0 whole seconds and announces
            // nothing; the next poll at 1610 gives 0 and closes the vote, up to 19 ticks late.
            long remaining = Math.max(0L, endTick - server.method_30002().method_8510());
            if (remaining == 0L) {
                finishVote(server);
            } else {
                maybeBroadcastCountdown(server, remaining);
            }
        });
    }

    // -----------------------------------------------------------------
    // Voting
    // -----------------------------------------------------------------

    public static int start(class_3222 storyteller) {
        MinecraftServer server = storyteller.method_5682();
        // Only one vote at a time; returning 0 reports the command as failed.
        if (open) {
            storyteller.method_7353(class_2561.method_43470("A script vote is already open.")
                .method_27692(class_124.field_1061), false);
            return 0;
        }
        // Checked before any state changes, so a failed start leaves nothing half opened.
        List<ScriptLibraryState.SavedScript> scripts = ScriptLibraryState.get(server).sortedScripts();
        if (scripts.isEmpty()) {
            storyteller.method_7353(class_2561.method_43470("No saved scripts to vote on. Use /script save <name> first.")
                .method_27692(class_124.field_1061), false);
            return 0;
        }

        open = true;
        // Read from the same clock the tick handler compares against; 600 ticks is 30 seconds at
        // 20 ticks per second.
        endTick = server.method_30002().method_8510() + VOTE_TICKS;
        storytellerUuid = storyteller.method_5667();
        OPTIONS.clear();
        OPTIONS.addAll(scripts);
        VOTES.clear();
        // Cleared so an announcement from a previous vote cannot suppress the same second in this
        // one.
        lastCountdownAnnounced = -1L;

        // Hand out the vote book and one preview book per script.
        ScriptBooks.giveVoteBookToAll(server, scripts);

        broadcast(server, class_2561.method_43470("═══ ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("SCRIPT VOTE OPEN").method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080)));
        broadcast(server, class_2561.method_43470("Open the Vote for Script book and click your choice. ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("30 seconds.").method_27692(class_124.field_1054)));
        ClocktowerLevelsMod.LOGGER.info("[{}] script vote opened with {} script(s)", "clocktower_levels", scripts.size());
        // The command result is the number of scripts on the ballot.
        return scripts.size();
    }

    public static int vote(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        if (!open) {
            CommandReply.to(src, class_2561.method_43470("No script vote is open.").method_27692(class_124.field_1061));
            return 0;
        }
        // Names match case-insensitively, but the stored vote is the script's own name, so the
        // tally keys always equal the names in OPTIONS.
        ScriptLibraryState.SavedScript script = option(name);
        if (script == null) {
            CommandReply.to(src, class_2561.method_43470("Unknown script: " + name + ".").method_27692(class_124.field_1061));
            return 0;
        }
        // put returns the player's earlier choice, so each player holds at most one vote and that
        // value picks the reply wording.
        String previous = VOTES.put(player.method_5667(), script.name);
        player.method_7353(class_2561.method_43470(previous == null ? "Vote cast: " : "Vote changed to: ")
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(script.displayName()).method_27692(class_124.field_1065)), false);
        return 1;
    }

    /** Names of the scripts in the open vote (none when no vote is open). */
    public static Iterable<String> optionNames() {
        // A fresh list each call; it is empty once finishVote() has cleared OPTIONS.
        List<String> names = new ArrayList<>();
        for (ScriptLibraryState.SavedScript script : OPTIONS) names.add(script.name);
        return names;
    }

    private static ScriptLibraryState.SavedScript option(String name) {
        for (ScriptLibraryState.SavedScript script : OPTIONS) {
            if (script.name.equalsIgnoreCase(name)) return script;
        }
        return null;
    }

    private static void maybeBroadcastCountdown(MinecraftServer server, long ticksRemaining) {
        // Whole seconds, rounded down: 219 ticks left gives 10, 199 gives 9.
        long secondsLeft = ticksRemaining / 20L;
        // Announce at 10, 5, 3, 2, 1 seconds.
        if (secondsLeft != 10 && secondsLeft != 5 && secondsLeft != 3 && secondsLeft != 2 && secondsLeft != 1) return;
        // Throttle: only announce once per threshold.
        if (lastCountdownAnnounced == secondsLeft) return;
        // Polls are 20 ticks apart, so each second is normally seen once; the stored value still
        // stops a repeat if two polls floor to the same second.
        lastCountdownAnnounced = secondsLeft;
        broadcast(server, class_2561.method_43470("Script vote closing in " + secondsLeft + "s")
            .method_27692(class_124.field_1054));
    }

    private static void finishVote(MinecraftServer server) {
        // Reset first so a new /script can open as soon as this one is settled.
        open = false;
        endTick = 0L;
        lastCountdownAnnounced = -1L;

        Map<String, Integer> tally = new HashMap<>();
        // One count per player's final choice; votes A, B, A give A=2 and B=1.
        for (String name : VOTES.values()) tally.merge(name, 1, Integer::sum);
        // pickWinner reads OPTIONS, so it has to run before OPTIONS is cleared below.
        ScriptLibraryState.SavedScript winner = pickWinner(tally);
        // Copied so the breakdown can still list every option after the shared list is cleared.
        List<ScriptLibraryState.SavedScript> options = new ArrayList<>(OPTIONS);
        OPTIONS.clear();
        VOTES.clear();

        // Take the vote books back.
        ScriptBooks.removeVoteBooks(server);

        // Null only when no vote was cast at all, since any counted script beats the starting
        // count of zero.
        if (winner == null) {
            broadcast(server, class_2561.method_43470("No votes cast — the active script was not changed.")
                .method_27692(class_124.field_1054));
            return;
        }

        broadcast(server, class_2561.method_43470("═══ ")
            .method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("WINNER: ").method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(winner.displayName()).method_27695(class_124.field_1054, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080)));
        // Per-vote breakdown for transparency.
        for (ScriptLibraryState.SavedScript script : options) {
            // Options nobody picked are listed with 0 votes.
            int c = tally.getOrDefault(script.name, 0);
            broadcast(server,
                class_2561.method_43470("  " + script.displayName() + ": ")
                    .method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(c + " vote" + (c == 1 ? "" : "s"))
                        .method_27692(c > 0 ? class_124.field_1054 : class_124.field_1063)));
        }

        // Loaded last, so the results are printed before the load reply.
        loadScript(server, winner);
    }

    /** Highest count wins; a tie is drawn at random. Null when nobody voted. */
    private static ScriptLibraryState.SavedScript pickWinner(Map<String, Integer> tally) {
        // Walks OPTIONS in order, keeping every script that shares the highest count above zero;
        // tally A=2, B=2, C=1 leaves [A, B] and one is drawn at random.
        List<ScriptLibraryState.SavedScript> best = new ArrayList<>();
        int bestCount = 0;
        for (ScriptLibraryState.SavedScript script : OPTIONS) {
            int c = tally.getOrDefault(script.name, 0);
            if (c > bestCount) {
                bestCount = c;
                // A new best count drops the earlier leaders, and the check below adds this script
                // in the same pass.
                best.clear();
            }
            if (c == bestCount && c > 0) best.add(script);
        }
        if (best.isEmpty()) return null;
        return best.get(ThreadLocalRandom.current().nextInt(best.size()));
    }

    /** Loads the script as {@code /script load <name>} does, for the Storyteller who opened the vote. */
    private static void loadScript(MinecraftServer server, ScriptLibraryState.SavedScript winner) {
        ScriptLibraryState state = ScriptLibraryState.get(server);
        // Looked up again by name so the current saved copy is loaded; a script deleted during the
        // vote gives the message below and changes nothing.
        ScriptLibraryState.SavedScript script = state.get(winner.name);
        if (script == null) {
            broadcast(server, class_2561.method_43470("No saved script named " + winner.name + ".").method_27692(class_124.field_1061));
            return;
        }
        state.setActive(script.name);
        RoleStorage.loadEnabledRoles(server, script.roles);
        // Null when the Storyteller who opened the vote is offline or unknown; that null is still
        // handed to giveStorytellerBooks.
        class_3222 storyteller = storytellerUuid == null ? null : server.method_3760().method_14602(storytellerUuid);
        RoleStorage.giveStorytellerBooks(storyteller);
        DreamDisplayManager.refreshAllWhiteboards(server);
        // With no online Storyteller the reply goes through the server's own command source
        // instead.
        class_2168 src = storyteller == null ? server.method_3739() : storyteller.method_64396();
        CommandReply.admin(src, class_2561.method_43470("Loaded script " + script.name + " and updated the active role pool.").method_27692(class_124.field_1060));
    }

    private static void broadcast(MinecraftServer server, class_2561 msg) {
        // Every online player gets the message.
        for (class_3222 p : server.method_3760().method_14571()) {
            p.method_7353(msg, false);
        }
    }
}
