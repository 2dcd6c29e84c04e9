/*
 * Moves players who stay in an autoroom at night into the dream, and wakes everyone when night
 * ends. A server-tick handler watches the day/night edge through `lastNight`. At night it runs
 * per-player `sleepTimers` for players in autorooms and `returnTimers` for players back in the
 * source room saved in `DreamStateStore`. When either timer runs out, `beginDreamTransition` sends
 * a fade and re-checks its conditions before teleporting. A creative Storyteller inside an owner's
 * autoroom wakes that owner's dreamers and blocks new entry, while the connection handlers drop a
 * leaving player's timers and send returning dreamers to a safe location.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.api.DreamBotcAdapter;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.trial.TrialManager;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.music.DreamMusicManager;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Moves sleeping players from their autoroom into the dream at night.
 *
 * Per player:
 *   - A sleep timer runs while the player stays in an autoroom.
 *   - After the sleep delay a tired warning is shown, then a fade, then the teleport into the dream.
 *
 * Global:
 *   - When night ends, every dreamer is woken and the wake is retried shortly after.
 */
public final class DreamSleepController {

    private DreamSleepController() {}

    /** UUID → entry timer for waiting for sleep. */
    private static final Map<UUID, SleepTimer> sleepTimers = new HashMap<>();

    /**
     * Tracks the owner and room a player is waiting in; `startTick` is world time when waiting
     * began and `warned` marks that the tired HUD was already sent, so a change of owner or room
     * restarts the wait.
     */
    private record SleepTimer(UUID owner, String ownerName, String roomTag, long startTick, boolean warned) {}

    /**
     * Night state seen on the previous tick, so `onNightEnded` runs once on the night-to-day edge
     * and not on every day tick.
     */
    private static boolean lastNight = false;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DreamSleepController::tick);

        // Disconnect: stop trials and arena runs, save the dream inventory and drop timers.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Both timer maps are keyed by this UUID, so removing it here keeps a later tick from
            // acting on a player who has left.
            UUID id = handler.method_32311().method_5667();
            // Stop active trial / Nightmare Arena run.
            TrialManager.cancelAll(handler.method_32311());
            NightmareArenaManager.stopActiveRun(handler.method_32311(), "Disconnected", true);
            DreamInventoryGuard.saveDreamInventoryOnly(handler.method_32311());
            sleepTimers.remove(id);
            returnTimers.remove(id);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 p = handler.method_32311();
            DreamStateStore.DreamPlayerState st = DreamStateStore.get(server).getPlayerState(p.method_5667());
            // Only players stored as still in the dream are moved; the 20-tick delay runs the
            // return after the join has finished.
            if (st != null && st.inDream) {
                // Return to the last safe location after a short delay.
                DelayedTasks.runAfter(20, () -> DreamTeleportManager.returnPlayerToLastSafeLocation(p));
            }
        });
    }

    // ── Tick ───────────────────────────────────────────────────────────────

    private static void tick(MinecraftServer server) {
        boolean nightNow = DreamBotcAdapter.isNight(server);

        // During the day no timers advance; the wake runs only if the previous tick was night.
        if (!nightNow) {
            if (lastNight) onNightEnded(server);
            lastNight = false;
            return;
        }
        lastNight = true;

        // World time used as the clock for every timer started or checked this tick.
        long now = server.method_30002().method_8510();

        // A creative Storyteller inside an autoroom wakes every dreamer of that room's owner.
        Set<UUID> ownersWithCreativeStInside = creativeStorytellerOwnersInside(server);
        tickStorytellerWake(server, now, ownersWithCreativeStInside);

        for (class_3222 player : server.method_3760().method_14571()) {
            UUID id = player.method_5667();
            if (DreamBotcAdapter.isStoryteller(player) || DreamTeleportManager.isInDream(player)) {
                sleepTimers.remove(id);
                continue;
            }
            // Players tagged as listening never start the sleep timer.
            if (player.method_5752().contains("clock.listening")) {
                sleepTimers.remove(id);
                continue;
            }

            Optional<DreamBotcAdapter.AutoroomRef> roomOpt = DreamBotcAdapter.currentAutoroom(player);
            if (roomOpt.isEmpty()) {
                cancelSleep(player);
                continue;
            }
            DreamBotcAdapter.AutoroomRef room = roomOpt.get();

            if (ownersWithCreativeStInside.contains(room.ownerUuid())) {
                cancelSleep(player);
                continue;
            }

            SleepTimer timer = sleepTimers.get(id);
            // A new or changed room restarts the wait from `now`, and `continue` means counting
            // starts on the next tick; dream effects are cleared only if an earlier timer existed,
            // since only then could a HUD already be showing.
            if (timer == null || !timer.roomTag.equals(room.roomTag()) || !timer.owner.equals(room.ownerUuid())) {
                sleepTimers.put(id, new SleepTimer(room.ownerUuid(), room.ownerName(), room.roomTag(), now, false));
                if (timer != null) ClocktowerLevelsNetworking.clearDreamEffects(player);
                continue;
            }

            DreamWorldConfig cfg = DreamWorldConfig.get();
            // After Night 1 the capped return delays are used. Example: sleep delay 10 s and
            // tired-to-sleep 5 s give 200 + 100 = 300 ticks on Night 1, while a post-Storyteller
            // delay of 5 s capped to 3 gives 60 + 40 = 100 ticks afterwards.
            boolean fastDreamEntry = DreamBotcAdapter.isAfterNightOne(server);
            int sleepTicks = fastDreamEntry ? returnTiredTicks(cfg) : cfg.sleepDelaySeconds * 20;
            int afterWarnTicks = fastDreamEntry ? returnFadeTicks(cfg) : cfg.tiredToSleepDelaySeconds * 20;
            long elapsed = now - timer.startTick;
            // The warning is sent once; the `warned` copy keeps later ticks from resending it, and
            // with a zero delay it fires on the first counted tick.
            if (!timer.warned && elapsed >= sleepTicks) {
                ClocktowerLevelsNetworking.sendDreamHud(player, tiredMessage(cfg), tiredHudTicks(cfg));
                sleepTimers.put(id, new SleepTimer(timer.owner, timer.ownerName, timer.roomTag, timer.startTick, true));
            }
            // The timer is removed before the transition, so the player cannot be sent twice while
            // the fade's delayed task is pending.
            if (elapsed >= sleepTicks + afterWarnTicks) {
                sleepTimers.remove(id);
                beginDreamTransition(player, room);
            }
        }

        // Runs after the wake pass, which may have removed or added return timers this tick.
        tickReturnTimers(server, now);
    }

    /**
     * Collects the owner of each autoroom that holds a creative Storyteller; several Storytellers
     * in one room add the same owner once.
     */
    private static Set<UUID> creativeStorytellerOwnersInside(MinecraftServer server) {
        Set<UUID> owners = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!DreamBotcAdapter.isCreativeStoryteller(player)) continue;
            DreamBotcAdapter.currentAutoroom(player).ifPresent(r -> owners.add(r.ownerUuid()));
        }
        return owners;
    }

    /** Whether a creative Storyteller is inside the given owner's autoroom. */
    private static boolean hasCreativeStorytellerInside(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) return false;
        // Rebuilds the full owner set from all online players for this single check.
        return creativeStorytellerOwnersInside(server).contains(owner);
    }

    /** Tired delay capped at 3 seconds, used after Night 1 and for return timers. */
    private static int returnTiredTicks(DreamWorldConfig cfg) {
        return Math.min(cfg.postStorytellerSleepDelaySeconds, 3) * 20;
    }

    /**
     * Fade delay for fast entry and return timers, capped at 2 seconds: a tired-to-sleep delay of
     * 5 s gives 40 ticks.
     */
    private static int returnFadeTicks(DreamWorldConfig cfg) {
        return Math.min(cfg.tiredToSleepDelaySeconds, 2) * 20;
    }

    private static void tickReturnTimers(MinecraftServer server, long now) {
        DreamWorldConfig cfg = DreamWorldConfig.get();
        int tiredTicks = returnTiredTicks(cfg);
        int fadeTicks = returnFadeTicks(cfg);
        // Iterates over a copy because the loop removes and replaces entries in `returnTimers`.
        Map<UUID, ReturnTimer> copy = new HashMap<>(returnTimers);
        for (Map.Entry<UUID, ReturnTimer> e : copy.entrySet()) {
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null) {
                returnTimers.remove(e.getKey());
                continue;
            }
            ReturnTimer timer = e.getValue();
            // The timer is dropped if the player no longer carries the source room tag or has
            // become a Storyteller.
            if (!player.method_5752().contains(timer.roomTag) || DreamBotcAdapter.isStoryteller(player)) {
                returnTimers.remove(e.getKey());
                ClocktowerLevelsNetworking.clearDreamEffects(player);
                continue;
            }
            long elapsed = now - timer.startTick;
            // With a tired delay of zero or less no warning is shown and the transition follows
            // after the fade delay alone.
            if (!timer.warned && tiredTicks > 0 && elapsed >= tiredTicks) {
                ClocktowerLevelsNetworking.sendDreamHud(player, tiredMessage(cfg), tiredHudTicks(cfg));
                returnTimers.put(e.getKey(), new ReturnTimer(timer.owner, timer.ownerName, timer.roomTag, timer.startTick, true));
            }
            if (elapsed >= tiredTicks + fadeTicks) {
                returnTimers.remove(e.getKey());
                // If the owner's autoroom is not found, the timer is still removed and no
                // transition happens.
                DreamBotcAdapter.autoroomByOwner(server, timer.owner)
                        .ifPresent(room -> beginDreamTransition(player, room));
            }
        }
    }

    private static String tiredMessage(DreamWorldConfig cfg) {
        // Falls back to the default line when the config, its messages or the text are missing or
        // blank.
        String msg = cfg != null && cfg.messages != null ? cfg.messages.tired : "You begin to feel tired...";
        if (msg == null || msg.isBlank()) msg = "You begin to feel tired...";
        String trimmed = msg.trim();
        // Adds an ellipsis unless one is already present: "Sleepy" becomes "Sleepy...", while
        // "Sleepy…" is kept; the check ignores surrounding spaces, but the appended form keeps
        // them.
        if (!trimmed.endsWith("...") && !trimmed.endsWith("\u2026")) msg = msg + "...";
        return msg;
    }

    /** HUD duration for the tired line: tired-to-sleep delay plus fade. */
    private static int tiredHudTicks(DreamWorldConfig cfg) {
        // Floors keep the line visible even with zero config values: tired-to-sleep 0 and fade 10
        // give 20 + 20 = 40 ticks.
        int tiredDelay = Math.max(1, cfg.tiredToSleepDelaySeconds) * 20;
        return tiredDelay + Math.max(20, cfg.fadeDurationTicks);
    }

    private static int dreamTextHoldTicks(DreamWorldConfig cfg) {
        // Holds the dream text for at least 160 ticks: tired-to-sleep 3 s and fade 30 give 60 + 40
        // = 100, raised to 160.
        return Math.max(160, Math.max(1, cfg.tiredToSleepDelaySeconds) * 20 + Math.max(40, cfg.fadeDurationTicks));
    }

    private record ReturnTimer(UUID owner, String ownerName, String roomTag, long startTick, boolean warned) {}

    private static final Map<UUID, ReturnTimer> returnTimers = new HashMap<>();
    private static final Set<UUID> wasInDream = new HashSet<>();

    /**
     * Wakes dreamers whose autoroom holds a creative Storyteller and starts return timers
     * for players standing in their source room again.
     */
    private static void tickStorytellerWake(MinecraftServer server, long now, Set<UUID> ownersWithCreativeStInside) {
        for (UUID owner : ownersWithCreativeStInside) {
            // Woken dreamers will pick up return timers in the second loop on a later tick, once
            // they are back in their source room and the Storyteller has left.
            int woken = DreamTeleportManager.wakeAllForOwner(server, owner);
            if (woken > 0) {
                ClocktowerLevelsMod.LOGGER.debug(
                        "[{}] woke {} dreamer(s) for {}",
                        "clocktower_levels", woken, owner);
            }
            // Pending returns for a blocked owner are dropped so nobody re-enters that owner's
            // dream while the Storyteller is inside.
            returnTimers.entrySet().removeIf(e -> owner.equals(e.getValue().owner));
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            if (DreamTeleportManager.isInDream(player)
                    || DreamBotcAdapter.isStoryteller(player)) {
                continue;
            }
            DreamStateStore.DreamPlayerState st = DreamStateStore.get(server).getPlayerState(player.method_5667());
            // Only players with a stored owner and a non-blank source room tag can get a return
            // timer.
            if (st == null || st.owner == null || st.sourceRoomTag == null || st.sourceRoomTag.isBlank()) {
                continue;
            }
            if (ownersWithCreativeStInside.contains(st.owner)) {
                continue;
            }
            if (!player.method_5752().contains(st.sourceRoomTag)) {
                returnTimers.remove(player.method_5667());
                continue;
            }
            // `computeIfAbsent` keeps an existing timer's start tick, so the countdown is not
            // reset each tick.
            returnTimers.computeIfAbsent(player.method_5667(), id ->
                    new ReturnTimer(st.owner, st.ownerName, st.sourceRoomTag, now, false));
        }
    }

    private static void cancelSleep(class_3222 player) {
        UUID id = player.method_5667();
        // Effects are cleared only when a timer existed, so players who never started waiting get
        // no packet each tick.
        if (sleepTimers.remove(id) != null) ClocktowerLevelsNetworking.clearDreamEffects(player);
    }

    /**
     * Sends the dream fade, then teleports into the dream if the conditions still hold.
     */
    private static void beginDreamTransition(class_3222 player, DreamBotcAdapter.AutoroomRef room) {
        DreamWorldConfig cfg = DreamWorldConfig.get();
        ClocktowerLevelsNetworking.sendDreamFade(player,
                cfg.messages.enteringDreamWorld,
                cfg.fadeDurationTicks,
                dreamTextHoldTicks(cfg));
        // The teleport waits until the fade has had time to play: fade 10 gives 25 ticks, fade 40
        // gives 50.
        int teleportDelay = Math.max(25, cfg.fadeDurationTicks + 10);
        DelayedTasks.runAfter(teleportDelay, () -> {
            // The delayed task re-checks everything, since night, role, room or connection may
            // have changed during the fade.
            if (player.method_31481() || player.method_5682() == null) return;
            MinecraftServer srv = player.method_5682();
            if (!DreamBotcAdapter.isNight(srv)) return;
            if (DreamBotcAdapter.isStoryteller(player) || DreamTeleportManager.isInDream(player)) return;
            // A creative Storyteller is inside this dreamer's autoroom — cancel, no dream.
            if (hasCreativeStorytellerInside(srv, room.ownerUuid())) {
                ClocktowerLevelsNetworking.clearDreamEffects(player);
                return;
            }
            var roomNow = DreamBotcAdapter.currentAutoroom(player);
            // Only the owner must still match; the player is sent with the autoroom they are in
            // now.
            if (roomNow.isEmpty() || !roomNow.get().ownerUuid().equals(room.ownerUuid())) {
                ClocktowerLevelsNetworking.clearDreamEffects(player);
                return;
            }
            DreamTeleportManager.sendToDream(player, roomNow.get());
        });
    }

    // ── Night-end handling ─────────────────────────────────────────────────

    public static void onNightEnded(MinecraftServer server) {
        endNightAndWake(server, true);
    }

    /**
     * Instant morning wake for everyone.
     * Returns how many dreamers were woken immediately.
     */
    public static int forceMorningWakeAll(MinecraftServer server) {
        return endNightAndWake(server, true);
    }

    /**
     * Clears both timer maps before waking, so no pending timer starts a new transition after
     * night ends; `lastNight` is reset for callers outside the tick.
     */
    private static int endNightAndWake(MinecraftServer server, boolean scheduleRetries) {
        lastNight = false;
        NightmareArenaManager.onDreamNightEnded(server);
        DreamMusicManager.onDreamNightEnded(server);
        sleepTimers.clear();
        returnTimers.clear();
        int woken = DreamTeleportManager.wakeAllPlayers(server);
        if (scheduleRetries) {
            scheduleMorningWakeRetries(server);
        }
        return woken;
    }

    /** Repeats the wake sweep twice after morning starts, as long as it is still day. */
    private static void scheduleMorningWakeRetries(MinecraftServer server) {
        // Sweeps again at 60 and 120 ticks, each only if it is still day.
        DelayedTasks.runAfter(60, () -> {
            if (!DreamBotcAdapter.isNight(server)) DreamTeleportManager.wakeAllPlayers(server);
        });
        DelayedTasks.runAfter(120, () -> {
            if (!DreamBotcAdapter.isNight(server)) DreamTeleportManager.wakeAllPlayers(server);
        });
    }
}
