/*
 * Runs fishing trials, which start from a command call or when a player stands on a trial's start
 * block. start checks the trial, swaps in a fresh rod and records the active trial id and an
 * auto-start cooldown per player UUID. tickPlayer reads both maps to decide on auto-starts, and
 * awardCatch reads the active id to credit each catch. cancel clears the active id and takes the
 * rods back. Rods are found again later only by their display name.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class FishingTrial {
    private static final Random RNG = new Random();
    /** Custom-data flag on a fished treasure: an anvil can give ordinary paper its name, not this. */
    private static final String TREASURE_TAG = "clocktower_dream_treasure";
    /**
     * Catch names; awardCatch picks one uniformly at random.
     */
    private static final List<String> LOOT = List.of("Suspicious Red Herring", "Soggy Fortune", "Old Mayor's Boot", "Definitely Not Evidence", "Damp Prophecy", "Completely Useless Clue");
    /**
     * Player UUID to the id of that player's running fishing trial; an absent entry means no trial
     * is running.
     */
    private static final Map<UUID, String> activeTrial = new HashMap<>();
    /**
     * Player UUID to the server method_3780 value before which tickPlayer does not auto-start;
     * entries are overwritten but never removed.
     */
    private static final Map<UUID, Long> autoStartCooldown = new HashMap<>();
    private FishingTrial() {}

    public static void start(class_3222 player, DreamStateStore.TrialDefinition def) {
        // The type check ignores case and matches by prefix, so "Fishing_Lake" passes.
        if (def == null || !def.type.toLowerCase(Locale.ROOT).startsWith("fishing")) return;
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }
        // Old rods go first, so the free-slot check in giveFishingRod can reuse their slots. If no
        // slot is free, the old rods are still gone and no trial is marked active.
        removeFishingRods(player);
        if (!giveFishingRod(player)) return;
        activeTrial.put(player.method_5667(), def.id);
        // The deadline is 120 past the current value, so standing on the start block does not
        // restart the trial right away.
        autoStartCooldown.put(player.method_5667(), player.method_5682().method_3780() + 120L);
        player.method_7353(class_2561.method_43470("Fishing " + DreamStateStore.baseTrialId(def.id) + " started").method_27692(class_124.field_1075), true);
    }

    public static void cancel(class_3222 player) {
        activeTrial.remove(player.method_5667());
        removeFishingRods(player);
    }

    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        Long cooldown = autoStartCooldown.get(player.method_5667());
        if (cooldown != null && server.method_3780() < cooldown) return;
        DreamStateStore store = DreamStateStore.get(server);
        class_2338 pos = player.method_24515();
        for (DreamStateStore.TrialDefinition def : store.trials().values()) {
            if (!def.type.toLowerCase(Locale.ROOT).startsWith("fishing") || !def.hasFishingStart) continue;
            // With radius 0, near only matches when the player is on the exact start block.
            if (sameDimension(player, def) && near(pos, def.fishingStartX, def.fishingStartY, def.fishingStartZ, 0)) {
                // Re-entering the block of the trial already running does nothing; a different
                // fishing trial replaces it.
                if (!def.id.equals(activeTrial.get(player.method_5667()))) start(player, def);
                // Only the first matching trial is considered, even when it is already active.
                break;
            }
        }
    }

    public static void awardCatch(class_3222 player) {
        String name = LOOT.get(RNG.nextInt(LOOT.size()));
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("[Dream] " + name).method_27692(class_124.field_1075));
        class_2487 custom = new class_2487();
        custom.method_10556(TREASURE_TAG, true);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(custom));
        player.method_31548().method_7394(stack);
        DreamCoinManager.award(player, DreamWorldConfig.get().rewards.fishingCommonCoins, name);
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        // Catches with no active trial, for example after cancel, are counted under "fishing".
        // Each catch adds one to the stored value, so 4 becomes 5.
        long catches = store.trialBest(player.method_5667(), activeTrial.getOrDefault(player.method_5667(), "fishing"));
        store.setTrialBest(player.method_5667(), activeTrial.getOrDefault(player.method_5667(), "fishing"), catches + 1L);
    }

    public static boolean isTreasure(class_1799 stack) {
        // Stacks without custom data fall back to the empty default that is passed in.
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461().method_10577(TREASURE_TAG);
    }

    private static boolean giveFishingRod(class_3222 player) {
        class_1661 inv = player.method_31548();
        int slot = inv.method_7376();
        // A negative slot means no free slot, as the message says, so no rod is given and start
        // aborts.
        if (slot < 0) {
            player.method_7353(class_2561.method_43470("Free one inventory slot for the fishing rod.").method_27692(class_124.field_1054), false);
            return false;
        }
        int tier = DreamStateStore.get(player.method_5682()).fishingRodTier(player.method_5667());
        class_1799 rod = new class_1799(class_1802.field_8378);
        // The leading space makes names like "[Dream] Fishing Rod" or "[Dream] Quick Fishing Rod
        // T2". Both contain "[Dream] " and "Fishing Rod", which removeFishingRods relies on.
        String name = tier <= 0 ? " Fishing Rod" : " Quick Fishing Rod T" + tier;
        rod.method_57379(class_9334.field_49631, class_2561.method_43470("[Dream]" + name).method_27692(class_124.field_1075));
        if (tier > 0) {
            class_6880.class_6883<class_1887> lure = player.method_5682().method_30611().method_30530(class_7924.field_41265).method_46747(class_1893.field_9100);
            // The level is capped at 3, so tier 5 still gives level 3.
            rod.method_7978(lure, Math.min(3, tier));
        }
        inv.method_5447(slot, rod);
        // Only slots 0 to 8 are written to field_7545.
        if (slot < 9) inv.field_7545 = slot;
        inv.method_5431();
        player.field_7498.method_7623();
        return true;
    }

    private static void removeFishingRods(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960()) continue;
            // Matching is by display name only, so any item whose name contains both pieces is
            // cleared.
            if (stack.method_7964().getString().contains("[Dream] ") && stack.method_7964().getString().contains("Fishing Rod")) inv.method_5447(i, class_1799.field_8037);
        }
        player.field_7498.method_7623();
    }

    private static boolean sameDimension(class_3222 player, DreamStateStore.TrialDefinition def) {
        // A null or blank dimension matches every dimension. Otherwise the full id string must be
        // equal.
        return def.dimension == null || def.dimension.isBlank() || player.method_51469().method_27983().method_29177().toString().equals(def.dimension);
    }

    private static boolean near(class_2338 pos, int x, int y, int z, int radius) {
        // Each axis is checked on its own and the bounds are inclusive, so the area is a cube of
        // side 2·radius+1.
        return Math.abs(pos.method_10263() - x) <= radius && Math.abs(pos.method_10264() - y) <= radius && Math.abs(pos.method_10260() - z) <= radius;
    }
}
