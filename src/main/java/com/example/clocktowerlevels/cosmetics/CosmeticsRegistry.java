package com.example.clocktowerlevels.cosmetics;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerData;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Legacy leveling cosmetics are intentionally disabled.
 *
 * The live cosmetic flow is the Clocktower-Cosmetics shop; this registry is
 * kept empty.
 */
public final class CosmeticsRegistry {

    private CosmeticsRegistry() {
    }

    private static final Map<class_2960, Cosmetic> COSMETICS = new LinkedHashMap<>();

    public static void bootstrap() {
        // Returns early once the map holds entries, so the disabled notice is logged only while
        // the registry is empty.
        if (!COSMETICS.isEmpty()) {
            return;
        }
        ClocktowerLevelsMod.LOGGER.info("[{}] legacy level cosmetics disabled; use Clocktower-Cosmetics shop",
                "clocktower_levels");
    }

    /**
     * Registers a cosmetic under the mod's namespace.
     */
    private static void register(String path, String display, int level) {
        // Every id shares the clocktower_levels namespace, so registering a path twice replaces
        // the entry but keeps its first insertion position.
        class_2960 id = class_2960.method_60655("clocktower_levels", path);
        COSMETICS.put(id, new Cosmetic(id, class_2561.method_43470(display), level));
    }

    public static Collection<Cosmetic> all() {
        // Read-only view over the live map, not a copy; later changes show through it.
        return Collections.unmodifiableCollection(COSMETICS.values());
    }

    public static Cosmetic byId(class_2960 id) {
        // Returns null for any id not in the map, which is every id while the registry stays
        // empty.
        return COSMETICS.get(id);
    }

    /**
     * No-op because legacy leveling cosmetics are disabled.
     */
    public static void evaluateUnlocks(PlayerData data, int oldLevel, int newLevel, class_3222 player) {
        // Intentionally empty — do not auto-grant legacy level cosmetics.
    }

}
