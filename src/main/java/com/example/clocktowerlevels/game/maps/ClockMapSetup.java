package com.example.clocktowerlevels.game.maps;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

/**
 * Storage helpers for per-map Clock setup data.
 *
 * <p>The Clock mod stores a single {@code clock:positions} compound containing the
 * signs, vote lights, the guillotine, the bell, etc. This class snapshots that compound
 * per map and writes it back into the active slot when a map is selected:
 *
 * <pre>
 * clock:active    = { map:"mansion", dim:"clocktower:mansion" }
 * clock:maps      = {
 *     mansion: { dim:"clocktower:mansion", positions:{...compound clone...} },
 *     village: { dim:"clocktower:village", positions:{...} },
 *     ...
 * }
 * clock:positions = mirror of the active map's positions
 * </pre>
 */
public final class ClockMapSetup {

    private ClockMapSetup() {}

    private static final class_2960 CLOCK_POSITIONS = class_2960.method_60655("clock", "positions");
    private static final class_2960 CLOCK_MAPS      = class_2960.method_60655("clock", "maps");
    private static final class_2960 CLOCK_ACTIVE    = class_2960.method_60655("clock", "active");

    /** Counts of the main entries in a positions compound. */
    public record SetupSummary(int signs, int voteLights, boolean bell, boolean guillotine) {}

    /**
     * Snapshot the currently-loaded {@code clock:positions} NBT into
     * {@code clock:maps.&lt;mapId&gt;}, stamping the map's dimension onto every coordinate
     * entry, then activate the map.
     */
    public static boolean saveCurrentSetup(MinecraftServer server, BotcMap map) {
        class_4565 storage = server.method_22827();
        // This works on a copy. A missing compound becomes an empty one, which the next check
        // rejects.
        class_2487 positions = copy(storage.method_22546(CLOCK_POSITIONS));
        // An empty positions compound is refused, so it can never overwrite a map's saved setup.
        if (positions.method_33133()) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] cannot save clock setup for {}: {} is empty",
                    "clocktower_levels", map.id, CLOCK_POSITIONS);
            return false;
        }

        stampDimension(positions, map.dimensionId());

        class_2487 maps = copy(storage.method_22546(CLOCK_MAPS));
        // Tag type 10 is the NBT compound type. An existing entry is copied so that its keys other
        // than dim and positions are kept.
        class_2487 mapEntry = maps.method_10573(map.id, 10)
                ? copy(maps.method_10562(map.id)) : new class_2487();
        mapEntry.method_10582("dim", map.dimensionId());
        mapEntry.method_10566("positions", positions);
        maps.method_10566(map.id, mapEntry);
        storage.method_22547(CLOCK_MAPS, maps);

        // activate reads back the entry just stored. It writes a stamped copy into clock:positions
        // and updates clock:active.
        activate(server, map);

        ClocktowerLevelsMod.LOGGER.info("[{}] saved clock setup for {} ({})",
                "clocktower_levels", map.id, summary(positions));
        return true;
    }

    /**
     * Copy the saved positions for {@code map} into {@code clock:positions} and
     * update {@code clock:active}. Returns false (and logs) if no setup was saved.
     */
    public static boolean activate(MinecraftServer server, BotcMap map) {
        class_4565 storage = server.method_22827();
        class_2487 maps = storage.method_22546(CLOCK_MAPS);
        // clock:active is updated even without a saved setup, so it always names the selected map.
        // clock:positions is left unchanged in these early returns.
        if (maps == null || !maps.method_10573(map.id, 10)) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] no clock setup saved for {} yet",
                    "clocktower_levels", map.id);
            writeActive(storage, map);
            return false;
        }
        class_2487 mapEntry = maps.method_10562(map.id);
        if (!mapEntry.method_10573("positions", 10)) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] clock setup for {} has no positions compound",
                    "clocktower_levels", map.id);
            writeActive(storage, map);
            return false;
        }

        class_2487 positions = copy(mapEntry.method_10562("positions"));
        // The copy is stamped again, so every coordinate entry written to clock:positions carries
        // this map's dimension whatever was stored.
        stampDimension(positions, map.dimensionId());
        storage.method_22547(CLOCK_POSITIONS, positions);
        writeActive(storage, map);
        return true;
    }

    public static boolean hasSetup(MinecraftServer server, BotcMap map) {
        class_2487 maps = server.method_22827().method_22546(CLOCK_MAPS);
        // These are the same checks activate makes before it can succeed.
        return maps != null
                && maps.method_10573(map.id, 10)
                && maps.method_10562(map.id).method_10573("positions", 10);
    }

    public static SetupSummary summaryFor(MinecraftServer server, BotcMap map) {
        class_4565 storage = server.method_22827();
        class_2487 maps = storage.method_22546(CLOCK_MAPS);
        if (maps == null || !maps.method_10573(map.id, 10)) {
            return new SetupSummary(0, 0, false, false);
        }
        class_2487 entry = maps.method_10562(map.id);
        if (!entry.method_10573("positions", 10)) {
            return new SetupSummary(0, 0, false, false);
        }
        return summary(entry.method_10562("positions"));
    }

    /**
     * Remove one map's saved setup, and clear {@code clock:active} if it points at this map.
     */
    public static boolean clearSetup(MinecraftServer server, BotcMap map) {
        class_4565 storage = server.method_22827();
        class_2487 maps = copy(storage.method_22546(CLOCK_MAPS));
        // The result reflects whether the key existed. clock:maps is rewritten either way.
        boolean removed = maps.method_10545(map.id);
        maps.method_10551(map.id);
        storage.method_22547(CLOCK_MAPS, maps);

        class_2487 active = storage.method_22546(CLOCK_ACTIVE);
        // clock:active is emptied only when it names this map. Otherwise the active selection is
        // left as it is.
        if (active != null && map.id.equals(active.method_10558("map"))) {
            storage.method_22547(CLOCK_ACTIVE, new class_2487());
        }
        if (removed) {
            ClocktowerLevelsMod.LOGGER.info("[{}] cleared clock setup for {}",
                    "clocktower_levels", map.id);
        }
        return removed;
    }

    private static void writeActive(class_4565 storage, BotcMap map) {
        class_2487 active = new class_2487();
        active.method_10582("map", map.id);
        active.method_10582("dim", map.dimensionId());
        storage.method_22547(CLOCK_ACTIVE, active);
    }

    /**
     * A null input gives a new empty compound, so callers do not need null checks.
     */
    private static class_2487 copy(class_2487 nbt) {
        return nbt == null ? new class_2487() : nbt.method_10553();
    }

    private static void stampDimension(class_2487 root, String dim) {
        stampDimensionRecursive(root, dim);
    }

    // Sets "dim" on every nested compound that holds x/y/z or lever_x/lever_y/lever_z.
    private static void stampDimensionRecursive(class_2487 compound, String dim) {
        // A compound needs all three keys of either set to be stamped. The root compound is
        // checked too.
        boolean coordinateLike = compound.method_10545("x") && compound.method_10545("y") && compound.method_10545("z");
        boolean leverLike = compound.method_10545("lever_x") && compound.method_10545("lever_y") && compound.method_10545("lever_z");
        if (coordinateLike || leverLike) {
            // "dim" is set before the key loop, so the compound is not changed while its keys are
            // iterated. Being a string, "dim" is never descended into.
            compound.method_10582("dim", dim);
        }
        for (String key : compound.method_10541()) {
            // Only nested compounds are descended into. Coordinate compounds inside NBT lists are
            // not stamped.
            if (compound.method_10573(key, 10)) {
                stampDimensionRecursive(compound.method_10562(key), dim);
            }
        }
    }

    private static SetupSummary summary(class_2487 positions) {
        // The sign and light counts are the number of keys in those compounds. The bell and
        // guillotine are only checked for presence.
        int signs = positions.method_10573("sign", 10)
                ? positions.method_10562("sign").method_10541().size() : 0;
        int lights = positions.method_10573("vote-lights", 10)
                ? positions.method_10562("vote-lights").method_10541().size() : 0;
        boolean bell = positions.method_10573("bell", 10);
        boolean guillotine = positions.method_10573("guillotine", 10);
        return new SetupSummary(signs, lights, bell, guillotine);
    }
}
