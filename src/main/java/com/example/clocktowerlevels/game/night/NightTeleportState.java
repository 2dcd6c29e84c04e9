/*
 * Stores teleport targets in the overworld's saved-data storage, one per seat for each map, each
 * holding a dimension, position, facing and optional autoroom tag captured from a player. Targets
 * are nested by map id and then by seat number. Each call that changes data marks the state dirty
 * so the game writes it through method_75, and fromNbt rebuilds the same nesting on load.
 * NightEffectsTracker reads roomTags from here to decide which players stand in a night room.
 */
package com.example.clocktowerlevels.game.night;

import com.example.clocktowerlevels.game.maps.BotcMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class NightTeleportState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_night_tps";

    /**
     * Ties the constructor for a fresh state to the fromNbt loader. The registry argument is
     * ignored when loading.
     */
    public static final class_8645<NightTeleportState> TYPE = new class_8645<>(
            NightTeleportState::new,
            (nbt, registries) -> fromNbt(nbt),
            null
    );

    public record Target(
            String mapId,
            int seat,
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            String autoroomTag
    ) {
    }

    /**
     * The outer key is the map id and the inner key is the seat number. A seat holds at most one
     * target, so saving a seat again replaces the old target.
     */
    private final Map<String, Map<Integer, Target>> byMap = new HashMap<>();

    /**
     * Returns the one shared instance stored under STORAGE_KEY, creating it empty or loading it on
     * first access. Throws when the overworld is not available.
     */
    public static NightTeleportState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            throw new IllegalStateException("Overworld not loaded");
        }

        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public void setFromPlayer(BotcMap map, int seat, class_3222 player, String autoroomTag) {
        // The dimension is stored as the identifier string of the player's current world key,
        // which is the form both Target and the saved data use.
        String dim = player.method_51469().method_27983().method_29177().toString();
        // A null autoroom tag is stored as an empty string, which roomTags then treats as no room.
        Target target = new Target(
                map.id,
                seat,
                dim,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                player.method_36454(),
                player.method_36455(),
                autoroomTag == null ? "" : autoroomTag
        );

        // Overwrites any earlier target for the same map and seat. method_80 then flags the change
        // so it gets saved.
        byMap.computeIfAbsent(map.id, k -> new HashMap<>()).put(seat, target);
        method_80();
    }

    public Target get(String mapId, int seat) {
        Map<Integer, Target> map = byMap.get(mapId);
        // Returns null both for an unknown map and for a seat that was never set.
        return map == null ? null : map.get(seat);
    }

    /**
     * Collects the distinct non-blank autoroom tags across every map and seat. A new set is built
     * on each call.
     */
    public Set<String> roomTags() {
        Set<String> tags = new HashSet<>();
        for (Map<Integer, Target> seats : byMap.values()) {
            for (Target target : seats.values()) {
                if (target.autoroomTag != null && !target.autoroomTag.isBlank()) {
                    tags.add(target.autoroomTag);
                }
            }
        }
        return tags;
    }

    public int countForMap(String mapId) {
        Map<Integer, Target> map = byMap.get(mapId);
        return map == null ? 0 : map.size();
    }

    /**
     * Drops every target of one map and returns how many there were. When nothing was stored, it
     * returns 0 and does not mark the state dirty.
     */
    public int clearMap(String mapId) {
        Map<Integer, Target> removed = byMap.remove(mapId);
        if (removed == null || removed.isEmpty()) {
            return 0;
        }

        method_80();
        return removed.size();
    }

    /**
     * Writes a Maps list with one compound per map id, holding that id and a Targets list of
     * per-seat compounds. The key names here must match the ones fromNbt reads.
     */
    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        class_2499 maps = new class_2499();

        for (Map.Entry<String, Map<Integer, Target>> mapEntry : byMap.entrySet()) {
            class_2487 mapNbt = new class_2487();
            mapNbt.method_10582("Map", mapEntry.getKey());

            class_2499 targets = new class_2499();
            for (Target t : mapEntry.getValue().values()) {
                class_2487 e = new class_2487();
                e.method_10569("Seat", t.seat);
                e.method_10582("Dimension", t.dimension);
                e.method_10549("X", t.x);
                e.method_10549("Y", t.y);
                e.method_10549("Z", t.z);
                e.method_10548("Yaw", t.yaw);
                e.method_10548("Pitch", t.pitch);
                e.method_10582("AutoroomTag", t.autoroomTag);
                targets.add(e);
            }

            mapNbt.method_10566("Targets", targets);
            maps.add(mapNbt);
        }

        nbt.method_10566("Maps", maps);
        return nbt;
    }

    /**
     * Rebuilds state from saved data and skips anything it cannot use. A missing or mistyped Maps
     * list gives an empty state, a map entry with a blank id or no Targets list is skipped, and
     * any seat outside 1 to 12 is dropped. A map whose targets are all dropped still gets an empty
     * inner map, so countForMap reports 0 for it.
     */
    public static NightTeleportState fromNbt(class_2487 nbt) {
        NightTeleportState state = new NightTeleportState();
        if (!nbt.method_10573("Maps", 9)) {
            return state;
        }

        class_2499 maps = nbt.method_10554("Maps", 10);
        for (int i = 0; i < maps.size(); i++) {
            class_2487 mapNbt = maps.method_10602(i);
            String mapId = mapNbt.method_10558("Map");
            if (mapId.isBlank() || !mapNbt.method_10573("Targets", 9)) {
                continue;
            }

            class_2499 targets = mapNbt.method_10554("Targets", 10);
            Map<Integer, Target> seats = state.byMap.computeIfAbsent(mapId, k -> new HashMap<>());

            for (int j = 0; j < targets.size(); j++) {
                class_2487 e = targets.method_10602(j);
                int seat = e.method_10550("Seat");
                if (seat < 1 || seat > 12) {
                    continue;
                }

                String dim = e.method_10558("Dimension");
                // The tag is kept exactly as read. A blank tag stays in its target, but roomTags
                // ignores it.
                String tag = e.method_10558("AutoroomTag");
                seats.put(seat, new Target(
                        mapId,
                        seat,
                        dim,
                        e.method_10574("X"),
                        e.method_10574("Y"),
                        e.method_10574("Z"),
                        e.method_10583("Yaw"),
                        e.method_10583("Pitch"),
                        tag
                ));
            }
        }

        return state;
    }
}
