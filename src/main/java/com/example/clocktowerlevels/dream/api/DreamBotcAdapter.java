/*
 * Answers game-state questions for dream-world code by reading BOTC's GameState, the per-map
 * NightTeleportState and the tags of online players, without changing any of them. A seat's owner
 * is the online player carrying a "clock.player<seat>" tag, which findSeatOwner finds and both
 * autoroom lookups build on. Both autoroom lookups need a loaded map, scan seats 1 to 12 in
 * ascending order and return the first match as an AutoroomRef.
 */
package com.example.clocktowerlevels.dream.api;

import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.maps.BotcMap;
import com.example.clocktowerlevels.game.night.NightTeleportState;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Read-only accessors over the BOTC game + per-seat autoroom state.
 */
public final class DreamBotcAdapter {
    private DreamBotcAdapter() {}

    /**
     * Snapshot of one seat's autoroom: its tag, the seat number, the owner's UUID and display name
     * at lookup time, and the NightTeleportState target it came from.
     */
    public record AutoroomRef(String roomTag, int seat, UUID ownerUuid, String ownerName,
                              NightTeleportState.Target target) {}

    public static boolean isNight(MinecraftServer server) {
        // Night needs both the PLAYING phase and at least one online player with the night tag;
        // outside PLAYING the tag is ignored.
        if (GameState.get().phase() != GamePhase.PLAYING) return false;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5752().contains("clock.night-phase")) return true;
        }
        return false;
    }

    /** True once any online player carries the {@code clock.night-2plus} tag. */
    public static boolean isAfterNightOne(MinecraftServer server) {
        // A null server gives false; the game phase is not checked here, unlike in isNight.
        if (server == null) return false;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5752().contains("clock.night-2plus")) return true;
        }
        return false;
    }

    public static boolean isStoryteller(class_3222 player) {
        Set<String> tags = player.method_5752();
        return tags.contains("clock.storyteller") || tags.contains("clock.storyteller2");
    }

    public static boolean isCreativeStoryteller(class_3222 player) {
        return isStoryteller(player)
            && player.field_13974.method_14257() == class_1934.field_9220;
    }

    /**
     * {@code true} if the player is currently in the loaded BOTC game map's world.
     */
    public static boolean isGameMapWorld(class_3222 player) {
        BotcMap map = GameState.get().currentMap();
        if (map == null) return false;
        return player.method_51469().method_27983().equals(map.worldKey);
    }

    /**
     * Look up the autoroom the given player currently belongs to. Builds the answer from BOTC's
     * night-teleport state and the online player carrying the matching seat tag.
     *
     * @return the autoroom whose tag the player carries and whose seat owner is online,
     *         or empty if there is none or no map is loaded.
     */
    public static Optional<AutoroomRef> currentAutoroom(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return Optional.empty();
        BotcMap map = GameState.get().currentMap();
        if (map == null) return Optional.empty();
        NightTeleportState state = NightTeleportState.get(server);
        // The first seat that passes every filter wins; e.g. if the player carries seat 3's
        // autoroom tag and seat 3's owner is online, seat 3 is returned even if a later seat uses
        // the same tag.
        for (int seat = 1; seat <= 12; seat++) {
            NightTeleportState.Target target = state.get(map.id, seat);
            if (target == null) continue;
            // Seats with a null or blank tag are skipped, so the returned roomTag is never blank,
            // and a seat whose owner is offline is skipped below.
            if (target.autoroomTag() == null || target.autoroomTag().isBlank()) continue;
            if (!player.method_5752().contains(target.autoroomTag())) continue;
            class_3222 owner = findSeatOwner(server, seat);
            if (owner == null) continue;
            return Optional.of(new AutoroomRef(
                target.autoroomTag(),
                seat,
                owner.method_5667(),
                owner.method_5477().getString(),
                target
            ));
        }
        return Optional.empty();
    }

    public static net.minecraft.class_3222 findSeatOwner(MinecraftServer server, int seat) {
        // Seat 7 gives "clock.player7"; the tag set lookup is exact, so seat 1 does not match a
        // player tagged for seat 12. If several online players carry the tag, the first in the
        // online list wins.
        String seatTag = "clock.player" + seat;
        for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5752().contains(seatTag)) return p;
        }
        return null;
    }

    public static Optional<AutoroomRef> autoroomByOwner(MinecraftServer server, UUID ownerUuid) {
        BotcMap map = GameState.get().currentMap();
        if (map == null) return Optional.empty();
        // Only the first seat whose online owner has this UUID is consulted.
        for (int seat = 1; seat <= 12; seat++) {
            net.minecraft.class_3222 owner = findSeatOwner(server, seat);
            if (owner == null) continue;
            if (!owner.method_5667().equals(ownerUuid)) continue;
            NightTeleportState.Target target = NightTeleportState.get(server).get(map.id, seat);
            // If that seat has no target the result is empty at once, without checking later
            // seats; the tag is not filtered, so roomTag may be null or blank here.
            if (target == null) return Optional.empty();
            return Optional.of(new AutoroomRef(
                target.autoroomTag(),
                seat,
                owner.method_5667(),
                owner.method_5477().getString(),
                target
            ));
        }
        return Optional.empty();
    }
}
