/*
 * Once every 20 server ticks, each online player who carries the clock.night-phase tag, lacks both
 * storyteller tags and carries any autoroom tag registered in NightTeleportState gets a short,
 * hidden status effect and is marked with BLINDED_TAG. A player who no longer qualifies but still
 * carries that marker loses both the marker and the effect. Players who were never marked are left
 * alone, so effects from other sources are not stripped. register must be called once for any of
 * this to run.
 */
package com.example.clocktowerlevels.game.night;

import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NightEffectsTracker {
    /**
     * Marks the players this tracker affected, so that removal only touches them.
     */
    private static final String BLINDED_TAG = "clock.night-room-blinded";

    private NightEffectsTracker() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(NightEffectsTracker::tick);
    }

    private static void tick(MinecraftServer server) {
        if (server.method_3780() % 20 != 0) {
            return;
        }

        NightTeleportState state = NightTeleportState.get(server);
        Set<String> configuredRooms = state.roomTags();

        for (class_3222 player : server.method_3760().method_14571()) {
            boolean shouldBlind = player.method_5752().contains("clock.night-phase")
                    && !player.method_5752().contains("clock.storyteller")
                    && !player.method_5752().contains("clock.storyteller2")
                    && isInConfiguredNightRoom(player, configuredRooms);

            if (shouldBlind) {
                player.method_5780(BLINDED_TAG);
                // The 60-tick duration is longer than the 20-tick check interval, so the effect is
                // renewed before it runs out while the player still qualifies. The trailing flags
                // make it ambient and hide its particles and icon.
                player.method_6092(new class_1293(class_1294.field_5919, 60, 0, true, false, false));
            } else if (player.method_5752().contains(BLINDED_TAG)) {
                player.method_5738(BLINDED_TAG);
                player.method_6016(class_1294.field_5919);
            }
        }
    }

    private static boolean isInConfiguredNightRoom(class_3222 player, Set<String> configuredRooms) {
        // With no rooms configured, no player counts as being in a night room and nobody gets the
        // effect.
        if (configuredRooms.isEmpty()) {
            return false;
        }

        for (String tag : player.method_5752()) {
            if (configuredRooms.contains(tag)) {
                return true;
            }
        }

        return false;
    }
}
