package com.example.clocktowerlevels.game.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * A single BotC-map definition.
 *
 * <p>The base code registers {@code mansion, village, cave} plus the numbered slots
 * {@code map01..map64}. Setup locations live per map in {@code clock:maps}.
 *
 * Only {@code mansion}, {@code village}, and {@code cave} are voting-enabled by default.
 */
public final class BotcMap {

    /**
     * Slot ids are formatted with %02d, so values above 99 would produce three-digit ids such as
     * map100.
     */
    public static final int SLOT_COUNT = 64;

    public final String id;
    public final String displayName;

    /** Dimension key {@code clocktower:<id>}. */
    public final class_5321<class_1937> worldKey;

    /** Default spawn position, used as a fallback. */
    public final class_243 spawnPos;
    public final float spawnYaw;

    /** Folder name of this map's pristine snapshot; same as {@link #id}. */
    public final String pristineFolderName;

    /** Whether this map can appear in the opening map vote. */
    public final boolean votingEnabled;

    /** True for the original shipped maps; false for map01..map64. */
    public final boolean builtIn;

    /** Default: built-in maps active for voting; numbered maps voting-disabled. */
    private final boolean defaultVotingEnabled;

    /**
     * defaultVotingEnabled keeps the registration default. builtInVotingEnabled becomes the
     * effective votingEnabled and may differ after withOverrides.
     */
    private BotcMap(String id,
                    String displayName,
                    class_243 spawnPos,
                    float spawnYaw,
                    boolean defaultVotingEnabled,
                    boolean builtInVotingEnabled,
                    boolean builtIn) {
        this.id            = id;
        this.displayName   = displayName;
        // The id becomes the path of the dimension key, for example clocktower:mansion.
        this.worldKey      = class_5321.method_29179(
                class_7924.field_41223,
                class_2960.method_60655("clocktower", id));
        this.spawnPos      = spawnPos;
        this.spawnYaw      = spawnYaw;
        this.pristineFolderName = id;
        this.defaultVotingEnabled = defaultVotingEnabled;
        this.votingEnabled = builtInVotingEnabled;
        this.builtIn = builtIn;
    }

    /** Registered BotC maps — 3 shipped maps plus 64 numbered slots. */
    private static final Map<String, BotcMap> BASE_MAPS = new LinkedHashMap<>();
    static {
        registerBase("mansion", "Mansion", true, true);
        registerBase("village", "Village", true, true);
        registerBase("cave",    "Cave",    true, true);

        // This produces ids map01 to map64 with display names "Map 01" to "Map 64". Locale.ROOT
        // keeps the digits ASCII.
        for (int i = 1; i <= SLOT_COUNT; i++) {
            String id = String.format(Locale.ROOT, "map%02d", i);
            String name = "Map " + String.format(Locale.ROOT, "%02d", i);
            registerBase(id, name, false, false);
        }
    }

    private static void registerBase(String id, String displayName, boolean defaultVotingEnabled, boolean builtIn) {
        // Both voting flags start from the same value. Only withOverrides can make them differ.
        BASE_MAPS.put(id, new BotcMap(
                id,
                displayName,
                // Fallback spawn only.
                new class_243(0.5, 64, 0.5),
                180.0f,
                defaultVotingEnabled,
                defaultVotingEnabled,
                builtIn));
    }

    /**
     * A null or blank displayName keeps the base name. The default flag always comes from the
     * base, so only the effective voting flag changes.
     */
    static BotcMap withOverrides(BotcMap base, String displayName, boolean votingEnabled) {
        return new BotcMap(
                base.id,
                displayName == null || displayName.isBlank() ? base.displayName : displayName,
                base.spawnPos,
                base.spawnYaw,
                base.defaultVotingEnabled,
                votingEnabled,
                base.builtIn);
    }

    static Collection<BotcMap> baseMaps() {
        return Collections.unmodifiableCollection(BASE_MAPS.values());
    }

    static BotcMap baseById(String id) {
        return BASE_MAPS.get(normalizeId(id));
    }

    /** Default voting pool: base maps that are voting-enabled by default. */
    public static Collection<BotcMap> all() {
        List<BotcMap> result = new ArrayList<>();
        for (BotcMap map : BASE_MAPS.values()) {
            if (map.defaultVotingEnabled) result.add(map);
        }
        return Collections.unmodifiableList(result);
    }

    /** Voting pool driven by persisted enable/disable state. */
    public static Collection<BotcMap> all(MinecraftServer server) {
        return MapCatalogState.get(server).votingMaps();
    }

    /** Full catalog including maps disabled for voting. */
    public static Collection<BotcMap> allIncludingDisabled(MinecraftServer server) {
        return MapCatalogState.get(server).allMaps();
    }

    /** Every base registered map, including unused numbered slots. */
    public static Collection<BotcMap> allRegistered() {
        return Collections.unmodifiableCollection(BASE_MAPS.values());
    }

    public static BotcMap byId(MinecraftServer server, String id) {
        return MapCatalogState.get(server).byId(id);
    }

    /** Base lookup only; ignores persisted catalog state. */
    public static BotcMap byId(String id) {
        return BASE_MAPS.get(normalizeId(id));
    }

    public static boolean isRegisteredId(String id) {
        return BASE_MAPS.containsKey(normalizeId(id));
    }

    /**
     * Ids are trimmed and lowercased, so " Mansion " finds mansion. A null id becomes "", which
     * matches no registered id.
     */
    public static String normalizeId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /** Returns the fully-qualified dimension id string, e.g. "clocktower:map45". */
    public String dimensionId() {
        return worldKey.method_29177().toString();
    }

    public boolean defaultVotingEnabled() {
        return defaultVotingEnabled;
    }

    /** The block position of the default spawn, suitable for {@code teleport}. */
    public class_2338 spawnBlockPos() {
        // Using floor rather than a plain cast sends negative coordinates down: -0.5 becomes -1,
        // not 0. The default (0.5, 64, 0.5) becomes (0, 64, 0).
        return new class_2338(
                (int) Math.floor(spawnPos.field_1352),
                (int) Math.floor(spawnPos.field_1351),
                (int) Math.floor(spawnPos.field_1350));
    }
}
