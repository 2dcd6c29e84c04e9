/*
 * Runs timed parkour trials for each player, held in memory. tickPlayer takes the server and a
 * player each tick. It starts a run when the player stands on a parkour start marker and shows the
 * elapsed time on the HUD. It sends a player who falls below the void height back to their reset
 * point and advances checkpoints in list order. At the finish, with every checkpoint reached, it
 * awards coins and records a best time. The sessions map holds each run's trial id, start tick and
 * checkpoint count, and the other two maps stop the run from restarting every tick and limit how
 * often a warning is repeated. pauseForDreamExit stores a run in DreamStateStore and
 * resumeIfPaused restores it, while two named items let the player quit or return to a checkpoint.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class ParkourTrial {
    /**
     * Items are recognised by whether their display name contains this text, so changing either
     * name leaves items handed out under the old name unmatched by removeParkourItems and
     * tryUseExitItem.
     */
    public static final String EXIT_ITEM_NAME = "[Dream] Leave Parkour";
    public static final String CHECKPOINT_ITEM_NAME = "[Dream] Return Checkpoint";

    private ParkourTrial() {}

    /**
     * checkpoint counts the checkpoints already reached, so it is also the index of the next one
     * to touch in def.checkpoints, and 0 means none yet; startTick is the server tick the timer
     * counts from.
     */
    private record Session(String trialId, long startTick, int checkpoint) {}

    private static final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Server tick at which the player last got the "Complete all checkpoints first" message.
     */
    private static final Map<UUID, Long> missingCheckpointNotice = new HashMap<>();
    /**
     * Id of the start marker the player stood on during the previous tick, removed once they step
     * off any marker.
     */
    private static final Map<UUID, String> startMarkerTouches = new HashMap<>();

    /**
     * Accepts only parkour-type definitions. When forceRestart is false, an existing run is kept
     * as it is, even if def names a different trial. Any paused run is discarded and old items are
     * removed before new ones are given, so the player does not end up with duplicates. The new
     * session starts at checkpoint 0 at the current tick.
     */
    public static void start(class_3222 player, DreamStateStore.TrialDefinition def, boolean forceRestart) {
        if (def == null || !"parkour".equalsIgnoreCase(def.type)) return;
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }
        if (!forceRestart && sessions.containsKey(player.method_5667())) return;
        DreamStateStore.get(player.method_5682()).clearPausedParkour(player.method_5667());
        removeParkourItems(player);
        sessions.put(player.method_5667(), new Session(def.id, player.method_5682().method_3780(), 0));
        giveParkourItems(player);
        player.method_7353(class_2561.method_43470("Parkour " + DreamStateStore.baseTrialId(def.id) + " started").method_27692(class_124.field_1075), true);
    }

    /**
     * Drops the run completely, including any paused copy in the store, whereas pauseForDreamExit
     * keeps it.
     */
    public static void cancel(class_3222 player) {
        sessions.remove(player.method_5667());
        if (player != null && player.method_5682() != null) DreamStateStore.get(player.method_5682()).clearPausedParkour(player.method_5667());
        startMarkerTouches.remove(player.method_5667());
        removeParkourItems(player);
        ClocktowerLevelsNetworking.clearDreamTrialHud(player);
        missingCheckpointNotice.remove(player.method_5667());
    }

    /**
     * Called before a player leaves Dream World. An active parkour run is
     * paused instead of canceled: its elapsed time and checkpoint are saved,
     * the parkour items are removed, and the run resumes later when the
     * player returns to Dream World.
     */
    public static void pauseForDreamExit(class_3222 player) {
        if (player == null || player.method_5682() == null) return;
        Session session = sessions.remove(player.method_5667());
        if (session == null) return;
        // Saves a duration rather than the start tick, because the tick counter keeps running
        // while the player is away. For example, a start at tick 1000 and a pause at 1600 store
        // 600 ticks, which is 30 s.
        long elapsed = Math.max(0L, player.method_5682().method_3780() - session.startTick);
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        store.setPausedParkour(player.method_5667(), session.trialId, elapsed, session.checkpoint);
        startMarkerTouches.remove(player.method_5667());
        missingCheckpointNotice.remove(player.method_5667());
        removeParkourItems(player);
        ClocktowerLevelsNetworking.clearDreamTrialHud(player);
        player.method_7353(class_2561.method_43470("Parkour paused. It will resume from your last checkpoint when you return to Dream World.").method_27692(class_124.field_1076), true);
    }

    /**
     * Called after a player re-enters Dream World. Restores a paused run with
     * its elapsed time and checkpoint and moves the player back to that checkpoint.
     */
    public static boolean resumeIfPaused(class_3222 player) {
        // Only resumes inside Dream World; otherwise the paused state is left untouched for a
        // later call.
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.PausedParkourState paused = store.pausedParkour(player.method_5667());
        if (paused == null || !paused.active || paused.trialId == null || paused.trialId.isBlank()) return false;

        DreamStateStore.DreamPlayerState dreamState = store.getPlayerState(player.method_5667());
        // The dream owner's own variant of the trial is tried first, then the trial with that id
        // in the global list.
        DreamStateStore.TrialDefinition def = store.trialForOwner(dreamState == null ? null : dreamState.owner, paused.trialId);
        if (def == null) def = store.trial(paused.trialId);
        // A pause whose trial is gone, is no longer parkour or is locked is deleted, so it is not
        // tried again on every return.
        if (def == null || !"parkour".equalsIgnoreCase(def.type)) {
            store.clearPausedParkour(player.method_5667());
            return false;
        }
        if (!TrialManager.isTrialUnlocked(player, def)) {
            store.clearPausedParkour(player.method_5667());
            return false;
        }

        removeParkourItems(player);
        // Moves the start back by the saved duration so the timer carries on. For example, 600
        // saved ticks resumed at tick 5000 give startTick 4400, and the HUD shows 30.00s straight
        // away.
        long startTick = player.method_5682().method_3780() - Math.max(0L, paused.elapsedTicks);
        // Clamps into 0..size in case the trial lost checkpoints since the pause; a saved 5 with 3
        // checkpoints becomes 3.
        int checkpoint = Math.max(0, Math.min(paused.checkpoint, def.checkpoints.size()));
        Session session = new Session(def.id, startTick, checkpoint);
        sessions.put(player.method_5667(), session);
        giveParkourItems(player);
        // Uses the clamped session, so the player lands on the last checkpoint reached, or on the
        // reset or start point when it is 0.
        teleportToParkourReset(player, store, def, session);
        store.clearPausedParkour(player.method_5667());
        player.method_7353(class_2561.method_43470("Parkour resumed from checkpoint " + checkpoint + ".").method_27692(class_124.field_1075), true);
        return true;
    }

    /**
     * Returns true when the stack is one of the two parkour items, so the caller can treat the use
     * as handled, and false for any other item. The exit item ends the run the same way cancel
     * does and then sends the player to the Dream spawn. The checkpoint item returns the player to
     * their reset point, or to the spawn when no run is active.
     */
    public static boolean tryUseExitItem(class_3222 player, class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String name = stack.method_7964().getString();
        if (name.contains(EXIT_ITEM_NAME)) {
            sessions.remove(player.method_5667());
            DreamStateStore.get(player.method_5682()).clearPausedParkour(player.method_5667());
            startMarkerTouches.remove(player.method_5667());
            removeParkourItems(player);
            ClocktowerLevelsNetworking.clearDreamTrialHud(player);
            teleportToCurrentDreamSpawn(player, DreamStateStore.get(player.method_5682()));
            player.method_7353(class_2561.method_43470("Returned to your Dream spawn.").method_27692(class_124.field_1076), true);
            return true;
        }
        if (name.contains(CHECKPOINT_ITEM_NAME)) {
            DreamStateStore store = DreamStateStore.get(player.method_5682());
            Session session = sessions.get(player.method_5667());
            // Looks the trial up by its stored id in the global list, not by owner.
            DreamStateStore.TrialDefinition def = session == null ? null : store.trial(session.trialId);
            if (session != null && def != null) {
                teleportToParkourReset(player, store, def, session);
                player.method_7353(class_2561.method_43470("Returned to checkpoint.").method_27692(class_124.field_1076), true);
            } else {
                teleportToCurrentDreamSpawn(player, store);
                player.method_7353(class_2561.method_43470("Returned to your Dream spawn.").method_27692(class_124.field_1076), true);
            }
            return true;
        }
        return false;
    }

    /**
     * The order matters. Start markers are handled first, then falling out of the world without a
     * run, and only then the active session, its checkpoints and the finish.
     */
    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        DreamStateStore store = DreamStateStore.get(server);
        class_2338 pos = player.method_24515();
        DreamStateStore.TrialDefinition touchedStart = findTouchedStart(player, store, pos);
        String touchedStartId = touchedStart == null ? null : touchedStart.id;
        String previousTouch = startMarkerTouches.get(player.method_5667());
        if (touchedStart == null) {
            startMarkerTouches.remove(player.method_5667());
        } else if (!touchedStartId.equals(previousTouch)) {
            startMarkerTouches.put(player.method_5667(), touchedStartId);
            start(player, touchedStart, true);
            // Returns so that the fresh session is not checked against voids or the finish in the
            // same tick.
            return;
        }
        Session session = sessions.get(player.method_5667());
        // Outside a run, falling to or below the default void height sends the player to their
        // Dream spawn.
        if (session == null && player.method_23318() <= DreamWorldConfig.get().dreamWorld.defaultVoidY) {
            teleportToDreamSpawn(player, store);
            return;
        }
        if (session == null) return;
        DreamStateStore.TrialDefinition def = store.trial(session.trialId);
        // Ends the run without pausing it when its trial is gone or the player is in another
        // dimension.
        if (def == null || !sameDimension(player, def)) {
            sessions.remove(player.method_5667());
            startMarkerTouches.remove(player.method_5667());
            return;
        }
        // Shows at least one tick; for example, 130 elapsed ticks display as "6.50s".
        long elapsedNow = Math.max(1L, server.method_3780() - session.startTick);
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Parkour " + DreamStateStore.baseTrialId(def.id) + " · " + formatTicks(elapsedNow), 25);

        // A trial voidY of 0 means the configured default is used, so a trial cannot set 0 as its
        // own void height.
        int voidY = def.voidY != 0 ? def.voidY : DreamWorldConfig.get().dreamWorld.defaultVoidY;
        if (player.method_23318() <= voidY) {
            teleportToParkourReset(player, store, def, session);
            return;
        }
        // Checkpoints must be reached in order. Only the next one is tested, on its exact block,
        // so at most one is gained per tick.
        int next = session.checkpoint;
        if (next < def.checkpoints.size()) {
            int[] cp = def.checkpoints.get(next);
            if (near(player.method_24515(), cp[0], cp[1], cp[2], 0)) {
                sessions.put(player.method_5667(), new Session(def.id, session.startTick, next + 1));
                player.method_7353(class_2561.method_43470("Checkpoint " + (next + 1)).method_27692(class_124.field_1060), true);
            }
        }
        // session still holds the count from the start of this tick. Reaching the last checkpoint
        // and the finish in the same tick is therefore refused now and accepted on the next tick.
        if (def.hasFinish && near(player.method_24515(), def.finishX, def.finishY, def.finishZ, 0)) {
            if (session.checkpoint < def.checkpoints.size()) {
                long last = missingCheckpointNotice.getOrDefault(player.method_5667(), 0L);
                // Repeats the warning at most once every 40 ticks while the player stays on the
                // finish block.
                if (server.method_3780() - last > 40) {
                    missingCheckpointNotice.put(player.method_5667(), (long) server.method_3780());
                    player.method_7353(class_2561.method_43470("Complete all checkpoints first.").method_27692(class_124.field_1061), true);
                }
                return;
            }
            // Unlike the HUD value, this duration is not clamped and is what gets compared and
            // stored as the best time.
            long elapsed = server.method_3780() - session.startTick;
            sessions.remove(player.method_5667());
            startMarkerTouches.remove(player.method_5667());
            missingCheckpointNotice.remove(player.method_5667());
            removeParkourItems(player);
            ClocktowerLevelsNetworking.clearDreamTrialHud(player);
            teleportAfterParkourComplete(player, store, def);
            // The completion reward is paid on every finish, and the personal-best reward is added
            // on top, for example 35 + 10 coins for base trial "2".
            DreamCoinManager.award(player, completionReward(def), "Parkour complete");
            long best = store.parkourBest(player.method_5667(), def.id);
            // A stored best of 0 or less counts as no record, and a lower tick count is better.
            if (best <= 0 || elapsed < best) {
                store.setParkourBest(player.method_5667(), def.id, elapsed);
                DreamCoinManager.award(player, personalBestReward(def), "Personal best");
                player.method_7353(class_2561.method_43470("New personal best: " + formatTicks(elapsed)).method_27692(class_124.field_1065), true);
            }
        }
    }

    /**
     * Goes through every trial and returns the first parkour start marker whose exact block the
     * player is on, in the order the map gives. If the player has a parkour trial selected and it
     * exists for their dream owner, that definition is returned instead, so touching a marker
     * starts the selected variant.
     */
    private static DreamStateStore.TrialDefinition findTouchedStart(class_3222 player, DreamStateStore store, class_2338 pos) {
        for (DreamStateStore.TrialDefinition clicked : store.trials().values()) {
            if (!"parkour".equalsIgnoreCase(clicked.type) || !clicked.hasStart || !sameDimension(player, clicked)) continue;
            if (!near(pos, clicked.startX, clicked.startY, clicked.startZ, 0)) continue;

            // A selected parkour trial of the player's dream owner takes precedence over the touched marker.
            String selected = store.selectedTrial(player.method_5667(), "parkour");
            if (!selected.isBlank()) {
                DreamStateStore.DreamPlayerState dreamState = store.getPlayerState(player.method_5667());
                DreamStateStore.TrialDefinition selectedDef = store.trialForOwner(dreamState == null ? null : dreamState.owner, selected);
                if (selectedDef != null && "parkour".equalsIgnoreCase(selectedDef.type)) return selectedDef;
            }
            return clicked;
        }
        return null;
    }

    /**
     * Gives the exit item and then the checkpoint item, each with a coloured custom name that the
     * name checks later match.
     */
    private static void giveParkourItems(class_3222 player) {
        class_1799 exit = new class_1799(class_1802.field_8634);
        exit.method_57379(class_9334.field_49631, class_2561.method_43470(EXIT_ITEM_NAME).method_27692(class_124.field_1076));
        player.method_31548().method_7394(exit);
        class_1799 checkpoint = new class_1799(class_1802.field_8449);
        checkpoint.method_57379(class_9334.field_49631, class_2561.method_43470(CHECKPOINT_ITEM_NAME).method_27692(class_124.field_1075));
        player.method_31548().method_7394(checkpoint);
        player.field_7498.method_7623();
    }

    /**
     * Clears every slot whose item name contains either parkour name, wherever in the inventory it
     * sits.
     */
    private static void removeParkourItems(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960()) continue;
            String name = stack.method_7964().getString();
            if (name.contains(EXIT_ITEM_NAME) || name.contains(CHECKPOINT_ITEM_NAME)) inv.method_5447(i, class_1799.field_8037);
        }
        player.field_7498.method_7623();
    }

    private static boolean sameDimension(class_3222 player, DreamStateStore.TrialDefinition def) {
        // A missing or blank dimension on the trial matches every dimension; otherwise the world's
        // dimension id string must equal it exactly.
        return def.dimension == null || def.dimension.isBlank() || player.method_51469().method_27983().method_29177().toString().equals(def.dimension);
    }

    /**
     * Checks an inclusive cube around the target, so a radius of 0 means the very same block.
     */
    private static boolean near(class_2338 pos, int x, int y, int z, int radius) {
        return Math.abs(pos.method_10263() - x) <= radius && Math.abs(pos.method_10264() - y) <= radius && Math.abs(pos.method_10260() - z) <= radius;
    }

    private static void teleportAfterParkourComplete(class_3222 player, DreamStateStore store, DreamStateStore.TrialDefinition def) {
        // Return to the finished trial's start marker; otherwise to the start of parkour "1"
        // of the current dream owner, and only then to the dream spawn.
        if (def != null && def.hasStart) {
            teleport(player, def.startX, def.startY, def.startZ);
            return;
        }
        DreamStateStore.DreamPlayerState dreamState = store.getPlayerState(player.method_5667());
        UUID ownerId = dreamState == null ? null : dreamState.owner;
        DreamStateStore.DreamOwner currentOwner = store.ownerForDreamPosition(player.method_24515());
        // The owner of the dream region the player is standing in takes precedence over the owner
        // stored in their state.
        if (currentOwner != null) ownerId = currentOwner.owner;

        DreamStateStore.TrialDefinition base = store.trialForOwner(ownerId, "1");
        if (base == null) base = store.trial("1");
        // The fallback trial "1" is used only if it is parkour, has a start marker and is in the
        // player's dimension.
        if (base != null && "parkour".equalsIgnoreCase(base.type) && base.hasStart && sameDimension(player, base)) {
            teleport(player, base.startX, base.startY, base.startZ);
            return;
        }
        teleportToCurrentDreamSpawn(player, store);
    }

    /**
     * Picks the target in this order: the last checkpoint reached, then the reset point, then the
     * start marker, then the Dream spawn. For example, checkpoint 2 sends the player to
     * def.checkpoints.get(1).
     */
    private static void teleportToParkourReset(class_3222 player, DreamStateStore store, DreamStateStore.TrialDefinition def, Session session) {
        if (session.checkpoint > 0 && session.checkpoint <= def.checkpoints.size()) {
            int[] cp = def.checkpoints.get(session.checkpoint - 1);
            teleport(player, cp[0], cp[1], cp[2]);
            return;
        }
        if (def.hasReset) {
            teleport(player, def.resetX, def.resetY, def.resetZ);
            return;
        }
        if (def.hasStart) {
            teleport(player, def.startX, def.startY, def.startZ);
            return;
        }
        teleportToDreamSpawn(player, store);
    }

    private static void teleportToDreamSpawn(class_3222 player, DreamStateStore store) {
        teleportToCurrentDreamSpawn(player, store);
    }

    /**
     * Prefers the owner of the region at the player's position, then their stored owner. With
     * neither, the target is 0, dreamY + 2, 0.
     */
    private static void teleportToCurrentDreamSpawn(class_3222 player, DreamStateStore store) {
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        DreamStateStore.DreamOwner owner = state != null && state.owner != null ? store.getOwner(state.owner) : null;
        DreamStateStore.DreamOwner currentRegionOwner = store.ownerForDreamPosition(player.method_24515());
        if (currentRegionOwner != null) owner = currentRegionOwner;
        if (owner != null) {
            class_2338 spawn = owner.spawnPos();
            teleport(player, spawn.method_10263(), spawn.method_10264(), spawn.method_10260());
        } else {
            teleport(player, 0, DreamWorldConfig.get().dreamWorld.dreamY + 2, 0);
        }
    }

    private static void teleport(class_3222 p, int x, int y, int z) {
        // Adds 0.5 to x and z so the player lands at the middle of the block rather than on its
        // corner.
        p.method_48105(p.method_51469(), x + 0.5, y, z + 0.5, Set.of(), p.method_36454(), p.method_36455(), false);
    }

    /**
     * Picks the reward by base trial id, so every variant of a trial pays the same; any id other
     * than "2" or "3" gets 20.
     */
    private static int completionReward(DreamStateStore.TrialDefinition def) {
        return switch (DreamStateStore.baseTrialId(def == null ? "" : def.id)) {
            case "2" -> 35;
            case "3" -> 60;
            default -> 20;
        };
    }

    private static int personalBestReward(DreamStateStore.TrialDefinition def) {
        return switch (DreamStateStore.baseTrialId(def == null ? "" : def.id)) {
            case "2" -> 10;
            case "3" -> 15;
            default -> 5;
        };
    }

    /**
     * Assumes 20 ticks per second and prints two decimals with a dot whatever the locale; for
     * example, 45 ticks give "2.25s".
     */
    private static String formatTicks(long ticks) {
        double seconds = ticks / 20.0;
        return String.format(Locale.ROOT, "%.2fs", seconds);
    }
}
