/*
 * Keeps world-saved anchors for the Dream displays. Each anchor is a Spot holding offsets from a
 * region origin, stored either in a global map keyed by kind or in a per-owner map keyed by owner
 * UUID and then kind. Every setter cleans the kind string, builds a Spot from an origin and a
 * block or exact position, and marks the state dirty so it is written out. Lookups clean the kind
 * the same way and, for an owner, fall back to the global anchor. Saving writes both maps as flat
 * lists of tagged entries, and loading rebuilds the maps from those lists.
 */
package com.example.clocktowerlevels.dream.display;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Saved anchors of the Dream displays (corkboard, whiteboard, case and script libraries), one global
 * anchor per kind plus owner-scoped anchors, kept in the overworld PersistentState manager.
 */
public final class DreamDisplayState extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_dream_displays";
    /**
     * New instances start empty; the loader ignores the registry lookup and reads through fromNbt.
     */
    public static final class_18.class_8645<DreamDisplayState> TYPE = new class_18.class_8645<>(DreamDisplayState::new, (nbt, registries) -> fromNbt(nbt), null);
    /**
     * Only isValidKind consults this list; the setters store any cleaned kind they are given.
     */
    private static final List<String> KINDS = List.of("corkboard", "whiteboard", "case_library", "script_library");

    /** An anchor as offsets from the region origin it was set with: whole blocks in dx/dy/dz, the exact offset in x/y/z. */
    public static final class Spot {
        public boolean enabled;
        /**
         * True for anchors set from an exact position, false for block anchors, whose x/y/z equal
         * dx/dy/dz.
         */
        public boolean precise;
        public float yaw;
        public int dx, dy, dz;
        public double x, y, z;

        /**
         * Uses the whole-block offsets, so a precise anchor resolves to the block containing its
         * exact point.
         */
        public class_2338 absolute(class_2338 origin) {
            return origin.method_10069(dx, dy, dz);
        }

        /**
         * Uses the exact offsets; for a block anchor this lands on the block's lower corner, not
         * its centre.
         */
        public class_243 absoluteVec(class_2338 origin) {
            return new class_243(origin.method_10263() + x, origin.method_10264() + y, origin.method_10260() + z);
        }

        private class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10556("Enabled", enabled);
            nbt.method_10556("Precise", precise);
            nbt.method_10548("Yaw", yaw);
            nbt.method_10569("DX", dx); nbt.method_10569("DY", dy); nbt.method_10569("DZ", dz);
            nbt.method_10549("X", x); nbt.method_10549("Y", y); nbt.method_10549("Z", z);
            return nbt;
        }

        private static Spot fromNbt(class_2487 nbt) {
            Spot spot = new Spot();
            spot.enabled = nbt.method_10577("Enabled");
            spot.precise = nbt.method_10577("Precise");
            spot.yaw = nbt.method_10583("Yaw");
            spot.dx = nbt.method_10550("DX"); spot.dy = nbt.method_10550("DY"); spot.dz = nbt.method_10550("DZ");
            spot.x = nbt.method_10574("X"); spot.y = nbt.method_10574("Y"); spot.z = nbt.method_10574("Z");
            return spot;
        }
    }

    private final Map<String, Spot> spots = new HashMap<>();
    private final Map<UUID, Map<String, Spot>> ownerSpots = new HashMap<>();

    public static DreamDisplayState get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) throw new IllegalStateException("Overworld not loaded");
        // Returns the saved instance under STORAGE_KEY, creating one through TYPE when none exists
        // yet.
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public static String cleanKind(String kind) {
        // Null becomes the empty string; for example " Case-Library " becomes "case_library", so
        // both spellings address the same anchor.
        return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    public static boolean isValidKind(String kind) {
        return KINDS.contains(cleanKind(kind));
    }

    public Spot getSpot(String kind) {
        return spots.get(cleanKind(kind));
    }

    /** The owner's anchor of this kind, else the global one. */
    public Spot getSpot(String kind, UUID owner) {
        // A null owner, an owner with no scoped anchors, or no scoped anchor of this kind all fall
        // through to the global lookup, which may itself return null.
        Map<String, Spot> scoped = owner == null ? null : ownerSpots.get(owner);
        Spot spot = scoped == null ? null : scoped.get(cleanKind(kind));
        return spot != null ? spot : getSpot(kind);
    }

    public void setSpot(String kind, class_2338 origin, class_243 pos, float yaw) {
        spots.put(cleanKind(kind), preciseSpot(origin, pos, yaw));
        method_80();
    }

    public void setSpot(String kind, class_2338 origin, class_2338 pos, float yaw) {
        spots.put(cleanKind(kind), blockSpot(origin, pos, yaw));
        method_80();
    }

    public void setOwnerSpot(UUID owner, String kind, class_2338 origin, class_243 pos, float yaw) {
        ownerSpots.computeIfAbsent(owner, id -> new HashMap<>()).put(cleanKind(kind), preciseSpot(origin, pos, yaw));
        method_80();
    }

    public void setOwnerSpot(UUID owner, String kind, class_2338 origin, class_2338 pos, float yaw) {
        ownerSpots.computeIfAbsent(owner, id -> new HashMap<>()).put(cleanKind(kind), blockSpot(origin, pos, yaw));
        method_80();
    }

    public void clearSpot(String kind) {
        // Only the global anchor is removed, and owner-scoped anchors of this kind stay; the state
        // is marked dirty even when nothing was stored.
        spots.remove(cleanKind(kind));
        method_80();
    }

    private static Spot preciseSpot(class_2338 origin, class_243 pos, float yaw) {
        Spot spot = new Spot();
        spot.enabled = true;
        spot.precise = true;
        spot.yaw = yaw;
        spot.x = pos.field_1352 - origin.method_10263();
        spot.y = pos.field_1351 - origin.method_10264();
        spot.z = pos.field_1350 - origin.method_10260();
        // Floor rather than a cast keeps negative offsets in the right block. Origin (100,64,-200)
        // and pos (102.5,65.0,-201.25) give x/y/z of 2.5, 1.0, -1.25 and dx/dy/dz of 2, 1, -2,
        // where a cast would give -1 for dz.
        spot.dx = (int) Math.floor(spot.x);
        spot.dy = (int) Math.floor(spot.y);
        spot.dz = (int) Math.floor(spot.z);
        return spot;
    }

    private static Spot blockSpot(class_2338 origin, class_2338 pos, float yaw) {
        Spot spot = new Spot();
        spot.enabled = true;
        spot.yaw = yaw;
        spot.dx = pos.method_10263() - origin.method_10263();
        spot.dy = pos.method_10264() - origin.method_10264();
        spot.dz = pos.method_10260() - origin.method_10260();
        // Copies the block offsets into the exact fields, so absoluteVec also works for block
        // anchors.
        spot.x = spot.dx;
        spot.y = spot.dy;
        spot.z = spot.dz;
        return spot;
    }

    @Override public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        class_2499 global = new class_2499();
        for (Map.Entry<String, Spot> entry : spots.entrySet()) {
            class_2487 e = entry.getValue().toNbt();
            // The kind is stored inside each entry because the list has no keys; the iteration
            // order of the maps is not fixed.
            e.method_10582("Kind", entry.getKey());
            global.add(e);
        }
        nbt.method_10566("Spots", global);
        class_2499 scoped = new class_2499();
        for (Map.Entry<UUID, Map<String, Spot>> owner : ownerSpots.entrySet()) {
            for (Map.Entry<String, Spot> entry : owner.getValue().entrySet()) {
                class_2487 e = entry.getValue().toNbt();
                // Owner entries carry the UUID as well, so one flat list holds every owner's
                // anchors.
                e.method_25927("Owner", owner.getKey());
                e.method_10582("Kind", entry.getKey());
                scoped.add(e);
            }
        }
        nbt.method_10566("OwnerSpots", scoped);
        return nbt;
    }

    public static DreamDisplayState fromNbt(class_2487 nbt) {
        DreamDisplayState st = new DreamDisplayState();
        // 9 is the list tag type and 10 the compound element type; a missing or differently typed
        // list leaves that map empty.
        if (nbt.method_10573("Spots", 9)) {
            class_2499 list = nbt.method_10554("Spots", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                // Kinds are read back exactly as saved, and they were already cleaned when stored.
                st.spots.put(e.method_10558("Kind"), Spot.fromNbt(e));
            }
        }
        if (nbt.method_10573("OwnerSpots", 9)) {
            class_2499 list = nbt.method_10554("OwnerSpots", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                // An entry without an Owner UUID cannot be placed in any owner map, so it is
                // dropped.
                if (!e.method_25928("Owner")) continue;
                st.ownerSpots.computeIfAbsent(e.method_25926("Owner"), id -> new HashMap<>()).put(e.method_10558("Kind"), Spot.fromNbt(e));
            }
        }
        return st;
    }
}
