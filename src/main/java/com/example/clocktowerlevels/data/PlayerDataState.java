/*
 * Holds one PlayerData record per player UUID inside a single persistent state object that
 * get(server) fetches from the overworld's state manager under STORAGE_KEY. TYPE tells that
 * manager to build an empty state with the constructor when nothing is stored, or to rebuild it
 * with fromNbt when data exists. method_75 flattens the map into a list of compounds holding a
 * Uuid and a Data entry, and fromNbt reads that same layout back. Only getOrCreate (when it adds a
 * record) and drop (when it removes one) flag the state for saving; edits made inside a returned
 * PlayerData are not flagged here.
 */
package com.example.clocktowerlevels.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Overworld-attached persistent state that holds the in-memory map of
 * {@code UUID -> PlayerData} for the whole server. Backed by NBT so data
 * persists across restarts. Reads are O(1); writes mark the state dirty so
 * it is saved.
 */
public final class PlayerDataState extends class_18 {
    private static final String NBT_ENTRIES = "Entries";
    private static final String NBT_UUID = "Uuid";
    private static final String NBT_DATA = "Data";

    public static final String STORAGE_KEY = "clocktower_levels";
    public static final class_18.class_8645<PlayerDataState> TYPE = new class_18.class_8645<>(
            PlayerDataState::new,
            (nbt, registries) -> PlayerDataState.fromNbt(nbt),
            null
    );

    private final Map<UUID, PlayerData> byUuid = new HashMap<>();

    public static PlayerDataState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        // The state lives on the overworld, so calling this before that world is loaded fails
        // loudly instead of returning a detached state.
        if (overworld == null) {
            throw new IllegalStateException("Overworld not loaded — cannot access " + STORAGE_KEY);
        }
        // Loads the stored state through TYPE on first access and returns the same cached instance
        // afterwards.
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public PlayerData getOrCreate(UUID uuid) {
        PlayerData existing = byUuid.get(uuid);
        if (existing != null) {
            return existing;
        }
        PlayerData fresh = new PlayerData();
        byUuid.put(uuid, fresh);
        // A new record is flagged straight away so it is saved even if the caller never changes
        // it.
        method_80();
        return fresh;
    }

    public PlayerData peek(UUID uuid) {
        return byUuid.get(uuid);
    }

    /**
     * This is a read-only view over the live map, not a copy, so later additions and removals show
     * through it.
     */
    public Map<UUID, PlayerData> snapshot() {
        return Collections.unmodifiableMap(byUuid);
    }

    /** @return true if a record existed and was removed. */
    public boolean drop(UUID uuid) {
        boolean removed = byUuid.remove(uuid) != null;
        if (removed) {
            method_80();
        }
        return removed;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        class_2499 entries = new class_2499();
        // HashMap order is unspecified, so the saved list order can differ between saves.
        for (Map.Entry<UUID, PlayerData> e : byUuid.entrySet()) {
            class_2487 entry = new class_2487();
            entry.method_25927(NBT_UUID, e.getKey());
            entry.method_10566(NBT_DATA, e.getValue().writeNbt());
            entries.add(entry);
        }
        nbt.method_10566(NBT_ENTRIES, entries);
        return nbt;
    }

    public static PlayerDataState fromNbt(class_2487 nbt) {
        PlayerDataState state = new PlayerDataState();
        // 10 = compound tag type
        class_2499 entries = nbt.method_10554(NBT_ENTRIES, 10);
        for (int i = 0; i < entries.size(); i++) {
            class_2487 entry = entries.method_10602(i);
            // Entries without a Uuid are skipped. If two entries share a UUID, the later one
            // replaces the earlier.
            if (!entry.method_25928(NBT_UUID)) {
                continue;
            }
            UUID uuid = entry.method_25926(NBT_UUID);
            class_2487 data = entry.method_10562(NBT_DATA);
            state.byUuid.put(uuid, PlayerData.readNbt(data));
        }
        return state;
    }
}
