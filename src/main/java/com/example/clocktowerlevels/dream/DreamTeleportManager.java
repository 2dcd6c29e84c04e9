/*
 * Moves players between the dream dimension and their waking location, and records the wake point
 * and dream owner in the per-server DreamStateStore so that a later exit knows where to send them.
 * sendToDream fills in the player state, sets up the starter archery trial and applies the
 * inventory rules. It then teleports the player and notifies the leaderboard, music and display
 * systems. Both wake paths stop arena runs, pause trials and restore inventory before teleporting.
 * wakeToAutoroom takes an explicit room, while returnPlayerToLastSafeLocation uses the stored
 * state. wakeAllForOwner and wakeAllPlayers loop over online players with those paths and return
 * how many they woke.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.api.DreamBotcAdapter;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.dream.trial.DreamTrialLeaderboard;
import com.example.clocktowerlevels.dream.trial.ParkourTrial;
import com.example.clocktowerlevels.dream.trial.TrialManager;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.music.DreamMusicManager;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DreamTeleportManager {
    /**
     * Registry key for the dream dimension, built from namespace clocktower_levels and path dream;
     * isInDream compares a player's current world key against it.
     */
    public static final class_5321<class_1937> DREAM_WORLD_KEY = class_5321.method_29179(
            class_7924.field_41223,
            class_2960.method_60655("clocktower_levels", "dream")
    );

    private DreamTeleportManager() {
    }

    /**
     * Returns null when the dimension is not loaded and logs a warning on every such call, so
     * every caller must null-check the result.
     */
    public static class_3218 dreamWorld(MinecraftServer server) {
        class_3218 world = server.method_3847(DREAM_WORLD_KEY);
        if (world == null) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] Dream dimension is missing. Check data/{}/dimension/dream.json", "clocktower_levels", "clocktower_levels");
        }
        return world;
    }

    /**
     * Checks the world the player is in right now, not the stored inDream flag; the wakeAll
     * methods test both because the two can disagree.
     */
    public static boolean isInDream(class_3222 player) {
        return player.method_51469().method_27983().equals(DREAM_WORLD_KEY);
    }

    /**
     * Returns false without touching any state when the server, room, dream world or generated
     * owner template is missing; state is written only after all of these checks pass.
     */
    public static boolean sendToDream(class_3222 sleeper, DreamBotcAdapter.AutoroomRef room) {
        MinecraftServer server = sleeper.method_5682();
        if (server == null || room == null) return false;
        class_3218 dream = dreamWorld(server);
        if (dream == null) return false;

        DreamStateStore store = DreamStateStore.get(server);
        // The template is keyed by the room owner, not the sleeper, so several sleepers from one
        // owner's room share that owner's dream and spawn point.
        DreamStateStore.DreamOwner owner = DreamTemplateManager.ensureGenerated(server, room.ownerUuid(), room.ownerName());
        if (owner == null) return false;

        DreamStateStore.DreamPlayerState st = store.getOrCreatePlayerState(sleeper.method_5667());
        st.owner = room.ownerUuid();
        st.ownerName = room.ownerName();
        st.sourceRoomTag = room.roomTag();
        // Stores the dimension the sleeper is in now, while the wake coordinates come from the
        // room target; returnPlayerToLastSafeLocation later combines the two.
        st.sourceDimension = sleeper.method_51469().method_27983().method_29177().toString();
        st.wakeX = room.target().x();
        st.wakeY = room.target().y();
        st.wakeZ = room.target().z();
        st.wakeYaw = room.target().yaw();
        st.wakePitch = room.target().pitch();
        st.inDream = true;

        // Unlock the starter archery trial A1 and select it when nothing is selected yet.
        store.unlockTrial(sleeper.method_5667(), "A1");
        // The starter is reset on first entry or when the archery selection is blank; a returning
        // player who already selected A2 keeps it because both conditions are false.
        boolean resetStarter = !st.archeryStarterInitialized || store.selectedTrial(sleeper.method_5667(), "archery").isBlank();
        if (resetStarter) {
            store.setSelectedTrial(sleeper.method_5667(), "archery", "A1");
            store.setEquippedTrial(sleeper.method_5667(), room.ownerUuid(), "archery", "A1");
        }
        // This is set after the check, so later entries reset the starter only when the archery
        // selection has gone blank.
        st.archeryStarterInitialized = true;
        store.method_80();

        // Apply the dream inventory rules before the world change.
        DreamInventoryGuard.onEnterDream(sleeper);

        class_2338 spawn = owner.spawnPos();
        // Adds 0.5 to x and z to land on the block centre; a spawn of (10, 64, -3) places the
        // player at 10.5, 64, -3.5.
        sleeper.method_48105(dream, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, java.util.Set.of(), owner.spawnYaw, owner.spawnPitch, false);
        // Point the active archery leaderboard at the starter trial.
        if (resetStarter) {
            // This runs after the teleport call, so the player is already in the dream world when
            // the leaderboard is retargeted.
            DreamTrialLeaderboard.retargetActiveLeaderboard(sleeper, "archery", "A1");
        }
        refreshDreamLeaderboardsSoon(server);
        DreamMusicManager.onPlayerEnteredDream(server);
        DreamDisplayManager.onPlayerEnteredDream(sleeper);

        // Resume a paused parkour run shortly after arrival.
        DelayedTasks.runAfter(12, () -> ParkourTrial.resumeIfPaused(sleeper));

        return true;
    }


    /**
     * Despite its name, this refreshes the displays immediately within the call and does nothing
     * when there is no server.
     */
    private static void refreshDreamLeaderboardsSoon(MinecraftServer server) {
        if (server == null) return;
        DreamTrialLeaderboard.refreshDisplays(server);
    }
    /**
     * Teleports first and writes state afterwards; unlike returnPlayerToLastSafeLocation, it does
     * not call clearDreamEffects.
     */
    public static boolean wakeToAutoroom(class_3222 player, DreamBotcAdapter.AutoroomRef room) {
        if (player == null || room == null) return false;
        MinecraftServer server = player.method_5682();
        if (server == null) return false;

        // Resolves the room target's dimension id; if no world is loaded under it, the player goes
        // to the overworld instead.
        class_3218 targetWorld = server.method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(room.target().dimension())));
        if (targetWorld == null) targetWorld = server.method_30002();

        // The arena run and the trial are stopped before the inventory guard runs and before the
        // teleport, so both see the player still in the dream.
        NightmareArenaManager.stopActiveRun(player, "Awake", true);
        TrialManager.pauseForDreamExit(player);
        DreamInventoryGuard.onExitDream(player);
        player.method_48105(targetWorld, room.target().x(), room.target().y(), room.target().z(), java.util.Set.of(), room.target().yaw(), room.target().pitch(), false);

        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamPlayerState st = store.getOrCreatePlayerState(player.method_5667());
        st.inDream = false;
        st.owner = room.ownerUuid();
        st.ownerName = room.ownerName();
        st.sourceRoomTag = room.roomTag();
        // Unlike sendToDream, this stores the target dimension string, so a later
        // returnPlayerToLastSafeLocation leads back to this room.
        st.sourceDimension = room.target().dimension();
        st.wakeX = room.target().x();
        st.wakeY = room.target().y();
        st.wakeZ = room.target().z();
        st.wakeYaw = room.target().yaw();
        st.wakePitch = room.target().pitch();
        store.method_80();

        // Send the waking message once the player is back at the wake position.
        ClocktowerLevelsNetworking.sendDreamHud(player, DreamWorldConfig.get().messages.awakeSuddenly, 80);
        return true;
    }

    /**
     * Uses getPlayerState, which can return null here, so unlike the other paths this method never
     * creates player state.
     */
    public static void returnPlayerToLastSafeLocation(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamPlayerState st = store.getPlayerState(player.method_5667());
        NightmareArenaManager.stopActiveRun(player, "Awake", true);
        TrialManager.pauseForDreamExit(player);
        DreamInventoryGuard.onExitDream(player);
        ClocktowerLevelsNetworking.clearDreamEffects(player);
        // The stored wake point is used only when a non-blank source dimension resolves to a
        // loaded world; otherwise control falls through to the fixed fallback.
        if (st != null && st.sourceDimension != null && !st.sourceDimension.isBlank()) {
            class_3218 targetWorld = server.method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(st.sourceDimension)));
            if (targetWorld != null) {
                player.method_48105(targetWorld, st.wakeX, st.wakeY, st.wakeZ, java.util.Set.of(), st.wakeYaw, st.wakePitch, false);
                st.inDream = false;
                store.method_80();
                return;
            }
        }
        // Fall back to the overworld when no wake location is known.
        player.method_48105(server.method_30002(), 0.5, 100, 0.5, java.util.Set.of(), 0, 0, false);
        // The inDream flag is cleared only when state exists, so a player with no record is moved
        // but leaves no entry behind.
        if (st != null) {
            st.inDream = false;
            store.method_80();
        }
    }

    /**
     * Returns 0 when the owner has no autoroom; otherwise it wakes each online player whose stored
     * owner matches and who is in the dream.
     */
    public static int wakeAllForOwner(MinecraftServer server, UUID ownerUuid) {
        int count = 0;
        Optional<DreamBotcAdapter.AutoroomRef> room = DreamBotcAdapter.autoroomByOwner(server, ownerUuid);
        if (room.isEmpty()) return 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            DreamStateStore.DreamPlayerState st = DreamStateStore.get(server).getPlayerState(player.method_5667());
            if (st == null || !ownerUuid.equals(st.owner)) continue;
            // Either the flag or the current world counts as being in the dream, so a player with
            // a stale flag is still woken, and so is one moved by other means.
            if (!st.inDream && !isInDream(player)) continue;
            if (wakeToAutoroom(player, room.get())) count++;
        }
        return count;
    }

    /**
     * Uses each player's stored wake point rather than a room, and returns 0 when there is no
     * server.
     */
    public static int wakeAllPlayers(MinecraftServer server) {
        if (server == null) return 0;
        int count = 0;
        DreamStateStore store = DreamStateStore.get(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            DreamStateStore.DreamPlayerState st = store.getPlayerState(player.method_5667());
            boolean needsWake = isInDream(player) || (st != null && st.inDream);
            // Always clear client-side dream effects, even for players who are already awake.
            ClocktowerLevelsNetworking.clearDreamEffects(player);
            if (!needsWake) {
                continue;
            }
            // The player is counted even when the stored location is unusable and the teleport
            // falls back to the overworld.
            returnPlayerToLastSafeLocation(player);
            count++;
        }
        return count;
    }
}
