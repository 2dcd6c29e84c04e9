/*
 * Stores the overworld-saved lobby spawn and per-map spawns, each a position plus yaw, and answers
 * spawn lookups with fallbacks. Setters replace the record and mark the state dirty. The static
 * resolve methods fetch the saved instance and use the saved record when one exists, else the
 * map's own spawnPos/spawnYaw or the ModConfig lobby values. Saving writes the lobby under its own
 * tag and the map spawns as one compound keyed by map id, which loading reads back.
 */
package com.example.clocktowerlevels.game.maps;

import com.example.clocktowerlevels.ModConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent spawn points on the overworld: the lobby spawn set with /clevel setlobbyspawn and one spawn per map
 * (/clevel setmapspawn, /clevel map finish). Unset points fall back to ModConfig's lobby and the map's own default.
 */
public final class MapSpawnState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_map_spawns";

    /**
     * New instances start with no lobby and no map spawns; the loader ignores the registry lookup.
     */
    public static final class_18.class_8645<MapSpawnState> TYPE =
            new class_18.class_8645<MapSpawnState>(
                    MapSpawnState::new,
                    (nbt, registries) -> MapSpawnState.fromNbt(nbt),
                    null
            );

    public record SpawnRecord(double x, double y, double z, float yaw) {}

    /**
     * Null until a lobby spawn is set or loaded; until then the resolve methods use the ModConfig
     * values.
     */
    private SpawnRecord lobby;
    /**
     * Insertion order is kept, and this is also the order in which spawns are written when saved.
     */
    private final Map<String, SpawnRecord> spawns = new LinkedHashMap<>();

    public static MapSpawnState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            // Any call to get, including each resolve method, throws if it runs before the
            // overworld exists.
            throw new IllegalStateException("Overworld not loaded — cannot access " + STORAGE_KEY);
        }
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public void setLobbySpawn(double x, double y, double z, float yaw) {
        lobby = new SpawnRecord(x, y, z, yaw);
        method_80();
    }

    public void setSpawn(String mapId, double x, double y, double z, float yaw) {
        // Replaces any earlier spawn for the same map id.
        spawns.put(mapId, new SpawnRecord(x, y, z, yaw));
        method_80();
    }

    public boolean hasSpawn(String mapId) {
        return spawns.containsKey(mapId);
    }

    /** Removes the map's saved spawn; true when one was removed. */
    public boolean clearSpawn(String mapId) {
        // Nothing is marked dirty when the map had no saved spawn.
        if (spawns.remove(mapId) == null) return false;
        method_80();
        return true;
    }

    /** The map's saved spawn, or null when none is saved. */
    public SpawnRecord getSpawn(String mapId) {
        return spawns.get(mapId);
    }

    public static class_243 resolveSpawnPos(MinecraftServer server, BotcMap map) {
        SpawnRecord rec = get(server).getSpawn(map.id);
        // Position and yaw are looked up separately, so a caller that wants both reads the state
        // twice.
        return rec == null ? map.spawnPos : new class_243(rec.x(), rec.y(), rec.z());
    }

    public static float resolveSpawnYaw(MinecraftServer server, BotcMap map) {
        SpawnRecord rec = get(server).getSpawn(map.id);
        return rec == null ? map.spawnYaw : rec.yaw();
    }

    public static class_243 resolveLobbyPos(MinecraftServer server) {
        SpawnRecord rec = get(server).lobby;
        return rec == null
                ? new class_243(ModConfig.LOBBY_SPAWN_X, ModConfig.LOBBY_SPAWN_Y, ModConfig.LOBBY_SPAWN_Z)
                : new class_243(rec.x(), rec.y(), rec.z());
    }

    public static float resolveLobbyYaw(MinecraftServer server) {
        SpawnRecord rec = get(server).lobby;
        return rec == null ? ModConfig.LOBBY_SPAWN_YAW : rec.yaw();
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        // With no lobby set the tag is left out, and loading then keeps lobby null.
        if (lobby != null) nbt.method_10566("Lobby", toNbt(lobby));
        class_2487 maps = new class_2487();
        for (Map.Entry<String, SpawnRecord> e : spawns.entrySet()) {
            maps.method_10566(e.getKey(), toNbt(e.getValue()));
        }
        // Written even when empty, so loading finds an empty compound rather than no tag.
        nbt.method_10566("Spawns", maps);
        return nbt;
    }

    private static class_2487 toNbt(SpawnRecord rec) {
        class_2487 item = new class_2487();
        item.method_10549("X", rec.x());
        item.method_10549("Y", rec.y());
        item.method_10549("Z", rec.z());
        item.method_10548("Yaw", rec.yaw());
        return item;
    }

    private static SpawnRecord fromRecordNbt(class_2487 item) {
        return new SpawnRecord(item.method_10574("X"), item.method_10574("Y"), item.method_10574("Z"), item.method_10583("Yaw"));
    }

    private static MapSpawnState fromNbt(class_2487 nbt) {
        MapSpawnState state = new MapSpawnState();
        // 10 = compound tag
        if (nbt.method_10573("Lobby", 10)) state.lobby = fromRecordNbt(nbt.method_10562("Lobby"));
        // Without a Spawns compound, only the lobby (if any) is loaded.
        if (!nbt.method_10573("Spawns", 10)) return state;
        class_2487 maps = nbt.method_10562("Spawns");
        for (String id : maps.method_10541()) {
            // Entries that are not compounds are skipped rather than failing the load.
            if (!maps.method_10573(id, 10)) continue;
            state.spawns.put(id, fromRecordNbt(maps.method_10562(id)));
        }
        return state;
    }
}
