package com.example.clocktowerlevels.game.flow;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent recovery breadcrumb stored in the overworld's persistent state.
 *
 * <p>Holds the map id of a game in progress and the map ids queued for a dimension wipe.
 * On startup, if {@link #getActiveMapId()} is non-null the server was stopped mid-game
 * and {@link #reconcileOnStartup()} queues that map for a wipe.
 */
public final class RecoveryState extends class_18 {

    // ---- storage ----

    public static final String STORAGE_KEY = "clocktower_recovery";

    /**
     * When nothing is stored yet, a fresh idle state comes from the constructor. Stored data is
     * read through fromNbt.
     */
    public static final class_18.class_8645<RecoveryState> TYPE =
            new class_18.class_8645<>(
                    RecoveryState::new,
                    (nbt, registries) -> fromNbt(nbt),
                    null);

    // ---- fields ----

    /** Map id of the game that was in progress, or null if idle. */
    private String activeMapId = null;

    /** Map ids whose dimension should be deleted at the next startup reset. */
    private final Set<String> pendingWipes = new LinkedHashSet<>();

    // ---- accessor (server-safe: always use the overworld state) ----

    public static RecoveryState get(MinecraftServer server) {
        // The overworld's storage is always used, so every caller shares one instance. Without a
        // loaded overworld, this throws instead of returning null.
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            throw new IllegalStateException("Overworld not loaded — cannot access clocktower_recovery");
        }
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    // ---- public API ----

    public String getActiveMapId() {
        return activeMapId;
    }

    public boolean hasActiveMap() {
        return activeMapId != null;
    }

    /** Mark that a game is now starting on {@code mapId}. Persists immediately. */
    public void setActiveMap(String mapId) {
        this.activeMapId = mapId;
        this.method_80();
    }

    /** Clear the active-map marker. Persists immediately. */
    public void clearActiveMap() {
        this.activeMapId = null;
        this.method_80();
    }

    /** Snapshot of map ids queued for dimension deletion at the next startup reset. */
    public Set<String> getPendingWipes() {
        // The caller gets a copy and cannot change the queue through it. As a HashSet, the copy
        // does not keep the queue's insertion order.
        return new HashSet<>(pendingWipes);
    }

    public boolean hasPendingWipe(String mapId) {
        return pendingWipes.contains(mapId);
    }

    public void addPendingWipe(String mapId) {
        // Adding a duplicate id changes nothing and does not mark the state changed. The same
        // holds for removing an id that is not queued.
        if (pendingWipes.add(mapId)) this.method_80();
    }

    public void removePendingWipe(String mapId) {
        if (pendingWipes.remove(mapId)) this.method_80();
    }

    /**
     * Call once on server start. If a game was in progress (i.e. {@code activeMapId} is
     * non-null when the server loaded), queue that map's dimension for deletion and
     * clear the active-map marker. Returns {@code true} if recovery was triggered.
     */
    public boolean reconcileOnStartup() {
        if (activeMapId == null) return false;
        ClocktowerLevelsMod.LOGGER.warn(
                "[{}] startup recovery: server was mid-game on map '{}' when last saved. "
                        + "Queuing dimension wipe and resetting state to LOBBY.",
                "clocktower_levels", activeMapId);
        // The id is queued before it is cleared, and one change mark covers both steps, so they
        // are persisted together.
        pendingWipes.add(activeMapId);
        activeMapId = null;
        this.method_80();
        return true;
    }

    // ---- NBT ----

    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        // The key is written only when a game is active. An absent key loads back as null.
        if (activeMapId != null) {
            nbt.method_10582("activeMap", activeMapId);
        }
        class_2499 list = new class_2499();
        for (String id : pendingWipes) {
            list.add(class_2519.method_23256(id));
        }
        nbt.method_10566("pendingWipes", list);
        return nbt;
    }

    private static RecoveryState fromNbt(class_2487 nbt) {
        RecoveryState s = new RecoveryState();
        // Tag type 8 is the NBT string type. A missing key, or a key of any other type, leaves
        // activeMapId null.
        if (nbt.method_10573("activeMap", 8)) s.activeMapId = nbt.method_10558("activeMap");
        class_2499 list = nbt.method_10554("pendingWipes", 8);
        // The saved list order is kept by the LinkedHashSet, and duplicate entries collapse into
        // one.
        for (int i = 0; i < list.size(); i++) s.pendingWipes.add(list.method_10608(i));
        return s;
    }
}
