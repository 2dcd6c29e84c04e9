/*
 * Runs timed spectator sessions that mute a player's microphone and can also let that player
 * listen in on another player's voice group, then puts the player back afterwards. start checks
 * every precondition first. It then writes a recovery snapshot to the journal file before changing
 * the player, and only after that records a lease in LIVE. Each server tick, tick ends leases for
 * time, mode, game, night or conversation reasons through finish, which restores position, game
 * mode and voice group and rewrites the journal. The voice handlers mute leaseholders, block other
 * audio to private listeners and relay the target group's static packets to them. RECOVERY entries
 * can outlive their lease across disconnects and restarts, so a join or shutdown can still restore
 * the player.
 */
package com.example.clocktowerlevels.storyteller;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.content.RoleTokenService;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.maps.MapSpawnState;
import com.example.clocktowerlevels.music.DreamMusicVoicechatPlugin;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class TimedListeningManager {
    public static final String TAG = "clock.listening";
    /**
     * Active leases by listener UUID. The voice packet handlers read this map as well as tick and
     * the command methods, which is why it is a concurrent map.
     */
    private static final Map<UUID, ListeningLease> LIVE = new ConcurrentHashMap<>();
    /**
     * In-memory copy of the journal. An entry exists from before the player is changed until
     * finish restores them, so an entry without a matching lease means a restore is still owed.
     */
    private static final Map<UUID, ListeningRecoveryStore.Snapshot> RECOVERY = new LinkedHashMap<>();
    /**
     * Holds, for the current thread only, the listener a packet is being relayed to. The handlers
     * run by sendStaticSoundPacketTo then let that one packet through, and staticSound does not
     * relay it a second time.
     */
    private static final ThreadLocal<UUID> RELAY_TO = new ThreadLocal<>();
    private static ListeningRecoveryStore journal;
    /**
     * Becomes true only after a successful journal load and turns false after a failed save; while
     * it is false, start refuses every new session.
     */
    private static boolean journalHealthy;

    private TimedListeningManager() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LIVE.clear();
            RECOVERY.clear();
            // Resetting before the load means an unreadable journal leaves sessions disabled for
            // the whole run instead of relying on stale state.
            journalHealthy = false;
            journal = new ListeningRecoveryStore(server.method_27050(class_5218.field_24188)
                    .resolve("clocktower-listening-recovery.properties"));
            try {
                RECOVERY.putAll(journal.load());
                journalHealthy = true;
            } catch (IOException e) {
                ClocktowerLevelsMod.LOGGER.error("Timed listening disabled: recovery journal cannot be read", e);
            }
        });
        ServerTickEvents.START_SERVER_TICK.register(TimedListeningManager::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var p = handler.field_14140;
            // A pending snapshot means the player left or the server stopped mid-session, so they
            // are fully restored from it.
            if (RECOVERY.containsKey(p.method_5667())) stopFor(p, "Recovered an interrupted spectator session");
            else if (p.method_5752().contains(TAG)) {
                p.method_14224(p);
                p.method_7336(class_1934.field_9216);
                p.method_5738(TAG);
                clearAutoroomTags(p);
                p.method_7353(class_2561.method_43470("An interrupted Clocktower spectator session was cleared. Tell the Storyteller if your location needs correcting."), false);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The leaver's own lease is dropped without restoring them, but their RECOVERY entry
            // stays, so the JOIN handler restores them on their next join.
            var lease = LIVE.remove(handler.field_14140.method_5667());
            if (lease != null) lease.cancel();
            // End sessions of anyone who was listening to the player that left.
            for (var e : new ArrayList<>(LIVE.entrySet()))
                if (handler.field_14140.method_5667().equals(e.getValue().target)) {
                    var listener = server.method_3760().method_14602(e.getKey());
                    if (listener != null) stopFor(listener, "Conversation player disconnected");
                }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stopAll(server, "Server stopping"));
    }

    /**
     * True only while a lease is live; a pending recovery alone does not count, so the voice
     * handlers stop muting a player once their lease ends.
     */
    public static boolean active(UUID player) { return player != null && LIVE.containsKey(player); }
    private static boolean usable(VoicechatConnection c) { return c != null && c.isInstalled() && c.isConnected() && !c.isDisabled(); }
    private static UUID group(VoicechatConnection c) { return c != null && c.getGroup() != null ? c.getGroup().getId() : null; }

    /**
     * Throws IllegalArgumentException with a player-facing message for every refusal and returns 1
     * on success. All refusals happen before the journal write, so a refused call changes nothing.
     */
    public static int start(class_2168 src, class_3222 listener, class_3222 target, int seconds) throws IOException {
        if (seconds < 1 || seconds > 3600) throw new IllegalArgumentException("Duration must be 1-3600 seconds.");
        if (!journalHealthy || journal == null)
            throw new IllegalArgumentException("Recovery journal is unavailable; no spectator session was started. Check the server log.");
        // A pending recovery also blocks a new session, since a second snapshot would overwrite
        // the position the player must return to.
        if (active(listener.method_5667()) || RECOVERY.containsKey(listener.method_5667()))
            throw new IllegalArgumentException("This player already has a session or recovery pending. Stop it first.");
        if (listener.method_7325() || listener.method_6113() || !listener.method_5805() || listener.method_5752().contains("clock.map-death-cutscene"))
            throw new IllegalArgumentException("Player must be alive, awake and outside spectator/cutscene mode.");
        VoicechatServerApi api = DreamMusicVoicechatPlugin.api();
        VoicechatConnection original = api == null ? null : api.getConnectionOf(listener.method_5667());
        UUID chosenGroup = null;
        // A non-null target makes this a private listening session; with a null target the only
        // voice effect is the microphone mute.
        if (target != null) {
            if (target == listener || !target.method_5805() || target.method_7325() || target.method_5752().contains("clock.map-death-cutscene"))
                throw new IllegalArgumentException("Choose a different active conversation player.");
            // Private listening needs a running game with both players in the active map's world.
            if (GameState.get().phase() != GamePhase.PLAYING
                    || GameState.get().currentMap() == null
                    || listener.method_51469() != src.method_9211().method_3847(GameState.get().currentMap().worldKey)
                    || target.method_51469() != listener.method_51469())
                throw new IllegalArgumentException("Private listening requires both players in the active game map.");
            if (RoleTokenService.seat(listener) < 1 || listener.method_5752().contains("clock.dead")
                    || listener.method_5752().contains("clock.traveller-exiled"))
                throw new IllegalArgumentException("Choose a living, seated player as the listener.");
            if (isNight(src.method_9211())) throw new IllegalArgumentException("Private listening is a daytime action.");
            VoicechatConnection other = api == null ? null : api.getConnectionOf(target.method_5667());
            if (!usable(original) || !usable(other)) throw new IllegalArgumentException("Both players must be connected to Simple Voice Chat with sound enabled.");
            // The target's current group is fixed into the lease; tick ends the session as soon as
            // the target's group differs from it.
            chosenGroup = group(other);
            if (chosenGroup == null) throw new IllegalArgumentException("That player is not in a voice group. Have them enter a private room/conversation first.");
            if (chosenGroup.equals(group(original))) throw new IllegalArgumentException("The listener is already in that conversation.");
            if (listener.method_5752().contains("clock.socialspy-on") || StorytellerPermissions.isStoryteller(listener))
                throw new IllegalArgumentException("Use a normal player without Storyteller/socialspy access as the listener.");
        }
        // Recorded so that finish sends the player to the lobby rather than back into the map if
        // the game has stopped by then.
        var inGame = GameState.get().phase() == GamePhase.PLAYING && GameState.get().currentMap() != null
                && listener.method_51469() == src.method_9211().method_3847(GameState.get().currentMap().worldKey);
        var snap = new ListeningRecoveryStore.Snapshot(listener.method_5667(), listener.method_51469().method_27983().method_29177().toString(),
                listener.method_23317(), listener.method_23318(), listener.method_23321(), listener.method_36454(), listener.method_36455(),
                listener.field_13974.method_14257().method_8381(),
                group(original), inGame);
        // The journal is saved from a copy before RECOVERY is updated. A failed save throws before
        // RECOVERY or the player is touched, so memory keeps matching the file.
        var next = new LinkedHashMap<>(RECOVERY); next.put(listener.method_5667(), snap);
        journal.save(next); RECOVERY.put(listener.method_5667(), snap);
        var lease = new ListeningLease(listener.method_5667(), target == null ? null : target.method_5667(), chosenGroup, seconds, System.nanoTime());
        // The lease goes into LIVE before the group change and the mode switch, so the microphone
        // is muted from the first packet.
        LIVE.put(listener.method_5667(), lease); listener.method_5780(TAG); clearAutoroomTags(listener);
        try {
            // The listener leaves their own group here. finish puts them back in that saved group
            // when they return to their origin.
            if (original != null) original.setGroup(null);
            if (!listener.method_7336(class_1934.field_9219)) throw new IllegalArgumentException("Could not enter spectator mode.");
            if (target != null) {
                // Move next to the target, then attach the spectator camera to them.
                if (!listener.method_48105(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(), Set.of(), target.method_36454(), target.method_36455(), false))
                    throw new IllegalArgumentException("Could not reach the conversation.");
                listener.method_14224(target);
            }
        } catch (RuntimeException e) { stopFor(listener, "Session could not start"); throw e; }
        listener.method_7353(class_2561.method_43470(target == null ? "Timed spectator mode: " + seconds + " seconds. Your microphone is muted."
                : "Private listening: " + seconds + " seconds. Your microphone is muted; your camera follows " + target.method_5477().getString() + "."), false);
        src.method_9226(() -> class_2561.method_43470("Started " + seconds + "-second " + (target == null ? "spectator" : "listening") + " session for " + listener.method_5477().getString() + "."), false);
        return 1;
    }

    private static boolean isNight(MinecraftServer server) {
        // Night means the string at key "state" in the data stored under clock:book equals exactly
        // "night"; any other value counts as day.
        return server.method_22827().method_22546(class_2960.method_60655("clock", "book")).method_10558("state").equals("night");
    }

    private static void tick(MinecraftServer server) {
        // Iterates a copy because stopFor removes entries while the loop runs.
        for (var entry : new ArrayList<>(LIVE.entrySet())) {
            var lease = entry.getValue(); var listener = server.method_3760().method_14602(entry.getKey());
            // An offline listener's lease is dropped without a restore; their RECOVERY entry stays
            // for the JOIN handler.
            if (listener == null) { LIVE.remove(entry.getKey()); lease.cancel(); continue; }
            // The checks below run in order and the first reason found is the one reported to the
            // player.
            String end = null;
            if (!lease.active(System.nanoTime())) end = "Time finished";
            else if (!listener.method_7325() || !listener.method_5752().contains(TAG)) end = "Player mode changed";
            else if (listener.method_5752().contains("clock.map-death-cutscene")) end = "Execution cutscene";
            var snap = RECOVERY.get(entry.getKey());
            // Only sessions started inside the active map end when the game leaves PLAYING; plain
            // sessions started elsewhere keep running.
            if (end == null && snap != null && snap.inGame() && GameState.get().phase() != GamePhase.PLAYING) end = "Game ended";
            if (end == null && lease.target != null) {
                VoicechatServerApi api = DreamMusicVoicechatPlugin.api(); var target = server.method_3760().method_14602(lease.target);
                var conn = api == null ? null : api.getConnectionOf(lease.listener); var other = api == null ? null : api.getConnectionOf(lease.target);
                // Because this is checked every tick, private listening ends on the first tick
                // after the book state turns to night.
                if (isNight(server)) end = "Night began";
                else if (target == null || !target.method_5805() || target.method_7325() || listener.method_51469() != target.method_51469()
                        || target.method_5752().contains("clock.map-death-cutscene")) end = "Conversation ended";
                else if (!usable(conn) || !usable(other) || !lease.group.equals(group(other))) end = "Voice conversation changed or disconnected";
                else if (listener.method_5752().contains("clock.dead")) end = "Listener died";
                else { if (group(conn) != null) conn.setGroup(null); listener.method_14224(target); }
            }
            if (end != null) stopFor(listener, end);
        }
    }

    /**
     * Returns 1 when a snapshot was restored and 0 when there was nothing to restore.
     */
    public static int stopFor(class_3222 player, String reason) { return finish(player, reason, true); }
    /** Ends the session without teleporting the player back to where it started. */
    public static int stopAtCurrentLocation(class_3222 player, String reason) { return finish(player, reason, false); }

    /**
     * The shared end path: cancel the lease, reset the camera, teleport, restore the game mode and
     * tags, set the voice group, then remove the snapshot and save the journal.
     */
    private static int finish(class_3222 player, String reason, boolean returnToOrigin) {
        var lease = LIVE.remove(player.method_5667()); if (lease != null) lease.cancel();
        // Without a snapshot there is nothing to restore, so only the tag is removed, and only if
        // a lease existed.
        var snap = RECOVERY.get(player.method_5667()); if (snap == null) { if (lease != null) player.method_5738(TAG); return 0; }
        var server = player.method_5682(); player.method_14224(player);
        var world = server.method_3847(class_5321.method_29179(class_7924.field_41223,
                class_2960.method_60654(snap.dimension())));
        // Falls back to the lobby when the saved world no longer resolves, or when an in-game
        // session outlived the game. For example, if the game ends mid-session, the player goes to
        // the lobby spawn with pitch 0.
        boolean lobby = world == null || (snap.inGame() && GameState.get().phase() != GamePhase.PLAYING);
        double x = snap.x(), y = snap.y(), z = snap.z(); float yaw = snap.yaw(), pitch = snap.pitch();
        if (lobby) { world = server.method_30002(); var pos = MapSpawnState.resolveLobbyPos(server); x = pos.field_1352; y = pos.field_1351; z = pos.field_1350; yaw = MapSpawnState.resolveLobbyYaw(server); pitch = 0; }
        // stopAtCurrentLocation skips the teleport and counts it as done, so the failure warning
        // is never shown on that path.
        boolean moved = !returnToOrigin || player.method_48105(world, x, y, z, Set.of(), yaw, pitch, false);
        player.method_7336(class_1934.method_8385(snap.gameMode())); player.method_5738(TAG); clearAutoroomTags(player);
        var api = DreamMusicVoicechatPlugin.api(); var conn = api == null ? null : api.getConnectionOf(player.method_5667());
        // The saved group is rejoined only on a return to the origin, not in the lobby and not for
        // stopAtCurrentLocation; in every other case the player is left with no group.
        if (conn != null) conn.setGroup(returnToOrigin && !lobby && snap.originalGroup() != null ? api.getGroup(snap.originalGroup()) : null);
        if (!moved) player.method_7353(class_2561.method_43470("Spectator mode ended but your return teleport failed. Ask the Storyteller to move you."), false);
        // The snapshot is dropped even if the teleport failed, so a failed return is not retried
        // on rejoin; the player was already told to ask for help.
        RECOVERY.remove(player.method_5667());
        // If this save fails, the file may still hold the entry, so the player could be restored
        // again after a restart. New sessions stay disabled until the next successful load.
        try { if (journal != null && journalHealthy) journal.save(RECOVERY); }
        catch (IOException e) { journalHealthy = false; ClocktowerLevelsMod.LOGGER.error("Restored spectator but could not update recovery journal; new sessions disabled", e); }
        player.method_7353(class_2561.method_43470("Temporary spectator session ended: " + reason + "."), false);
        return 1;
    }

    public static void stopAll(MinecraftServer server, String reason) {
        // Online players with pending snapshots are restored. The leases left afterwards belong to
        // offline players, and their journal entries remain for when they next join.
        for (var p : server.method_3760().method_14571()) if (RECOVERY.containsKey(p.method_5667())) stopFor(p, reason);
        LIVE.values().forEach(ListeningLease::cancel); LIVE.clear();
    }

    public static int status(class_2168 src) {
        // The pending count is RECOVERY minus LIVE, which holds because start writes a snapshot
        // before every lease. For example, 3 snapshots with 2 leases shows 1 pending.
        src.method_9226(() -> class_2561.method_43470("Timed spectator/listening sessions: " + LIVE.size() + "; recovery pending: " + (RECOVERY.size() - LIVE.size()) + "."), false);
        for (var e : LIVE.entrySet()) src.method_9226(() -> class_2561.method_43470(e.getKey() + ": " + e.getValue().secondsLeft(System.nanoTime()) + " seconds remaining"), false); return LIVE.size();
    }

    /**
     * Copies the tag set because tags are removed while iterating over it.
     */
    private static void clearAutoroomTags(class_3222 p) { for (var tag : new ArrayList<>(p.method_5752())) if (tag.startsWith("autoroom.in-room-")) p.method_5738(tag); }

    public static void registerVoiceEvents(EventRegistration events) {
        // A microphone packet is cancelled for any player with a live lease, so both plain
        // spectators and private listeners are muted.
        events.registerEvent(MicrophonePacketEvent.class, e -> { if (active(id(e.getSenderConnection()))) e.cancel(); }, 1000);
        events.registerEvent(StaticSoundPacketEvent.class, TimedListeningManager::staticSound, -1000);
        events.registerEvent(EntitySoundPacketEvent.class, TimedListeningManager::filterSound, -1000);
        events.registerEvent(LocationalSoundPacketEvent.class, TimedListeningManager::filterSound, -1000);
    }
    private static UUID id(VoicechatConnection c) { return c == null || c.getPlayer() == null ? null : c.getPlayer().getUuid(); }
    private static boolean muted(UUID id) { return id != null && LIVE.containsKey(id); }
    /**
     * Audio from a leaseholder is dropped for everyone. Audio to a private listener is dropped
     * unless it is the relay to that listener; plain spectators still hear normally.
     */
    private static void filterSound(SoundPacketEvent<?> event) {
        var sender = id(event.getSenderConnection()); var receiver = id(event.getReceiverConnection());
        if (muted(sender)) { event.cancel(); return; }
        var lease = receiver == null ? null : LIVE.get(receiver);
        if (lease != null && lease.group != null && !receiver.equals(RELAY_TO.get())) event.cancel();
    }
    private static void staticSound(StaticSoundPacketEvent event) {
        // Relayed packets return at once so relaying does not recurse. Only group packets that
        // passed filtering are considered for relay.
        if (RELAY_TO.get() != null) return; filterSound(event); if (event.isCancelled() || !"group".equals(event.getSource())) return;
        var api = DreamMusicVoicechatPlugin.api(); if (api == null) return;
        var senderId = id(event.getSenderConnection()); var receiverId = id(event.getReceiverConnection()); if (senderId == null || receiverId == null) return;
        var sender = api.getConnectionOf(senderId); var receiver = api.getConnectionOf(receiverId);
        for (var lease : LIVE.values()) if (lease.group != null && lease.active(System.nanoTime())) {
            var target = api.getConnectionOf(lease.target); var listener = api.getConnectionOf(lease.listener);
            if (!usable(target) || !usable(listener)) continue;
            var p = (StaticSoundPacket) event.getPacket();
            // The lease decides whether to relay from the sender, the channel and sequence number,
            // and the groups of sender, receiver and target.
            if (!lease.allowPacket(senderId, p.getChannelId(), p.getSequenceNumber(), group(sender), group(receiver), group(target), System.nanoTime())) continue;
            RELAY_TO.set(lease.listener);
            // Liveness is checked again just before sending, in case the lease ended since the
            // loop test.
            try { if (lease.active(System.nanoTime())) api.sendStaticSoundPacketTo(listener, p); }
            finally { RELAY_TO.remove(); }
        }
    }
}
