/*
 * Sells, prices and hands out a per-player arena kit: sword and armor tiers, a one-time bow, and
 * shop-bought enchantments, all stored in the ArenaLoadout that DreamStateStore keeps per player
 * UUID. encodeShopOptions turns that loadout into tab-separated shop rows. handleGearPurchase and
 * handleEnchantPurchase validate a request, take Dream Coins through charge, then raise one level
 * in the loadout. giveArenaLoadout and maintainActiveLoadout turn those levels into named stacks
 * in the hotbar and armor slots. Kit items are recognised only by display name via isArenaGear,
 * and enchantments reach stacks through "enchant @s" commands run against a temporary copy in the
 * selected hotbar slot.
 */
package com.example.clocktowerlevels.dream.arena;

import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_9300;
import net.minecraft.class_9334;

public final class ArenaEquipmentManager {
    /**
     * Put before every name built by the three-argument named; isArenaGear tests with contains, so
     * any stack whose name includes this text anywhere counts as kit.
     */
    public static final String GEAR_PREFIX = "Nightmare Arena ";
    /**
     * Exact display name of the slot 8 item; both branches of maintainActiveLoadout rebuild slot 8
     * when the name there does not contain it.
     */
    public static final String LEAVE_ITEM_NAME = "Nightmare Arena Leave";
    private static final Random RANDOM = new Random();
    /**
     * Server tick of each player's last exit line, keyed by UUID; only sendExitLine reads and
     * writes it.
     */
    private static final Map<UUID, Long> LAST_EXIT_LINE_TICK = new HashMap<>();

    private ArenaEquipmentManager() {
    }

    /**
     * Returns "" with no player or server. Gear rows hold key, cost, level, category, maxed flag,
     * label and max tier; the bow row adds a fixed 1; enchant rows add the max level and a
     * comma-joined target list. Each row ends in '\n'.
     */
    public static String encodeShopOptions(class_3222 player) {
        if (player == null || player.method_5682() == null) return "";
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.ArenaLoadout l = store.getOrCreateArenaLoadout(player.method_5667());
        DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;
        // Floors the config at 1 so a zero or negative arenaMaxGearLevel still offers one tier;
        // handleGearPurchase uses the same floor, so shop and purchase agree on what is maxed.
        int max = Math.max(1, cfg.arenaMaxGearLevel);
        StringBuilder out = new StringBuilder();
        // Each row prices the next tier, e.g. swordLevel 2 asks gearCost("sword", 3).
        appendGear(out, "sword", l.swordLevel, max, gearCost("sword", l.swordLevel + 1), "Upgrade sword");
        appendGear(out, "helmet", l.helmetLevel, max, gearCost("helmet", l.helmetLevel + 1), "Upgrade helmet");
        appendGear(out, "chestplate", l.chestplateLevel, max, gearCost("chestplate", l.chestplateLevel + 1), "Upgrade chestpiece");
        appendGear(out, "leggings", l.leggingsLevel, max, gearCost("leggings", l.leggingsLevel + 1), "Upgrade leggings");
        appendGear(out, "boots", l.bootsLevel, max, gearCost("boots", l.bootsLevel + 1), "Upgrade boots");

        // The level column is 1 once bought, and the maxed column carries bowPurchased; the cost
        // stays listed even after purchase.
        out.append("bow\t").append(Math.max(1, cfg.arenaBowCost)).append('\t').append(l.bowPurchased ? 1 : 0).append('\t').append("arena_gear").append('\t').append(l.bowPurchased).append('\t').append("Purchase Bow").append('\t').append(1).append('\n');

        // A multi-target enchantment shows its lowest level across targets and prices the level
        // after it, e.g. Protection at helmet 2, chest 4, legs 0, boots 3 shows 0 and the level-1
        // cost; cost is 0 only when every target is at max.
        for (EnchantDef def : ENCHANTS) {
            int level = lowestLevel(l, def);
            int next = Math.min(def.maxLevel(), level + 1);
            boolean maxed = allTargetsMaxed(l, def);
            int cost = maxed ? 0 : enchantCost(def, next);
            out.append(def.id()).append('\t')
                    .append(cost).append('\t')
                    .append(Math.max(0, level)).append('\t')
                    .append("arena_enchant").append('\t')
                    .append(maxed).append('\t')
                    .append(safe(def.display())).append('\t')
                    .append(def.maxLevel()).append('\t')
                    .append(String.join(",", def.targets())).append('\n');
        }
        return out.toString();
    }

    /**
     * A maxed row reports cost 0, otherwise the cost is floored at 1. Gear rows carry seven
     * fields, one fewer than enchant rows.
     */
    private static void appendGear(StringBuilder out, String key, int level, int max, int cost, String display) {
        out.append(key).append('\t')
                .append(level >= max ? 0 : Math.max(1, cost)).append('\t')
                .append(Math.max(0, level)).append('\t')
                .append("arena_gear").append('\t')
                .append(level >= max).append('\t')
                .append(safe(display)).append('\t')
                .append(max).append('\n');
    }

    /**
     * Returns 1 after a purchase and 0 on any refusal. Every check runs before charge, so coins
     * are taken only when the upgrade will be applied.
     */
    public static int handleGearPurchase(class_3222 player, String argument) {
        if (player == null || player.method_5682() == null) return 0;
        // Normalised with cleanKey, so "Sword" matches "sword".
        String key = cleanKey(argument);
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.ArenaLoadout l = store.getOrCreateArenaLoadout(player.method_5667());
        DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;
        if ("bow".equals(key)) {
            if (l.bowPurchased) { ClocktowerLevelsNetworking.sendDreamHud(player, "Bow already purchased", 80); return 0; }
            int cost = Math.max(1, cfg.arenaBowCost);
            if (!charge(player, cost)) return 0;
            // The loadout field changes before store.method_80() runs, here and in the other
            // purchase paths.
            l.bowPurchased = true; store.method_80();
            ClocktowerLevelsNetworking.sendDreamHud(player, "Purchased Arena Bow", 90);
            player.method_17356(class_3417.field_14709, class_3419.field_15248, 0.7f, 1.2f);
            return 1;
        }
        // Anything other than the bow and the five gear keys is refused before a gear level is
        // read.
        if (!List.of("sword", "helmet", "chestplate", "leggings", "boots").contains(key)) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Unknown Arena upgrade", 70);
            return 0;
        }
        int current = l.gearLevel(key);
        int max = Math.max(1, cfg.arenaMaxGearLevel);
        if (current >= max) { ClocktowerLevelsNetworking.sendDreamHud(player, targetDisplay(key) + " already maxed", 80); return 0; }
        int next = current + 1;
        // Cost grows with the square of the new tier, e.g. with arenaArmorUpgradeBaseCost 50, tier
        // 1 to 2 costs 50*2*2 = 200.
        int cost = gearCost(key, next);
        if (!charge(player, cost)) return 0;
        l.setGearLevel(key, next); store.method_80();
        ClocktowerLevelsNetworking.sendDreamHud(player, targetDisplay(key) + " upgraded to tier " + next, 100);
        player.method_17356(class_3417.field_14709, class_3419.field_15248, 0.7f, 1.2f);
        return 1;
    }

    /**
     * Expects "enchantId|target". The -1 limit keeps an empty trailing part, so "sharpness|" gives
     * target "", which def.allows refuses; parts after the second are ignored.
     */
    public static int handleEnchantPurchase(class_3222 player, String argument) {
        if (player == null || player.method_5682() == null || argument == null) return 0;
        String[] parts = argument.split("\\|", -1);
        if (parts.length < 2) return 0;
        // A bare id gains the minecraft namespace, e.g. "Sharpness" becomes "minecraft:sharpness",
        // to match the ids in ENCHANTS.
        String id = cleanEnchantId(parts[0]);
        String target = cleanKey(parts[1]);
        EnchantDef def = enchantById(id);
        if (def == null || !def.allows(target)) { ClocktowerLevelsNetworking.sendDreamHud(player, "That enchantment cannot be used there", 90); return 0; }
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.ArenaLoadout l = store.getOrCreateArenaLoadout(player.method_5667());
        // The sword is always open, the bow needs purchase, and armor needs a tier above 0, so
        // enchantments can't be bought for pieces the kit never gives out.
        if (!targetUnlocked(l, target)) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Purchase " + targetDisplay(target) + " first", 90);
            return 0;
        }
        // Exclusivity is checked only on the same target, e.g. Smite on the sword is refused once
        // Sharpness is on the sword, while Protection on boots doesn't block Blast Protection on
        // the helmet.
        EnchantDef clash = exclusiveBought(l, target, id);
        if (clash != null) { ClocktowerLevelsNetworking.sendDreamHud(player, def.display() + " cannot be combined with " + clash.display(), 90); return 0; }
        // Levels are kept per target and enchantment, so each armor piece is bought separately.
        int current = l.enchantmentLevel(target, id);
        if (current >= def.maxLevel()) { ClocktowerLevelsNetworking.sendDreamHud(player, def.display() + " already maxed on " + targetDisplay(target), 90); return 0; }
        int next = current + 1;
        int cost = enchantCost(def, next);
        if (!charge(player, cost)) return 0;
        l.setEnchantmentLevel(target, id, next); store.method_80();
        // roman prints digits above V; no max level in ENCHANTS exceeds 5.
        ClocktowerLevelsNetworking.sendDreamHud(player, targetDisplay(target) + " gained " + def.display() + " " + roman(next), 110);
        player.method_17356(class_3417.field_14709, class_3419.field_15248, 0.7f, 1.45f);
        return 1;
    }

    /**
     * Sends at most one line per player per 20 ticks; with no server the tick is taken as 0.
     */
    public static void sendExitLine(class_3222 player) {
        if (player == null) return;
        long now = player.method_5682() == null ? 0L : player.method_5682().method_3780();
        // The -1000 default lets the first call through: at tick 0 the gap is 1000, well over 20.
        long previous = LAST_EXIT_LINE_TICK.getOrDefault(player.method_5667(), -1000L);
        if (now - previous < 20L) return;
        LAST_EXIT_LINE_TICK.put(player.method_5667(), now);
        String[] lines = new String[]{
                "Go forth, warrior. Let fear break upon you like rain on stone.",
                "The nightmare roars loudly because it fears you already.",
                "Steel your heart. Every wave you clear becomes part of your legend.",
                "Stand tall. Even the dark learns to retreat from a ready soul.",
                "Fight with patience, breathe with purpose, and return stronger."
        };
        // A coloured speaker prefix followed by one line picked at random from the five.
        player.method_7353(class_2561.method_43470("Merchant Dreamer: ").method_27692(class_124.field_1064)
                .method_10852(class_2561.method_43470(lines[RANDOM.nextInt(lines.length)]).method_27692(class_124.field_1076)), false);
    }

    /**
     * Slot layout is 0 sword, 1 eight steak, 2 bow and 3 thirty-two arrows only once the bow is
     * bought, 8 leave item. Sword level 0 still gives a sword, while armor at level 0 gives
     * nothing.
     */
    public static void giveArenaLoadout(class_3222 player) {
        if (player == null || player.method_5682() == null) return;
        DreamStateStore.ArenaLoadout l = DreamStateStore.get(player.method_5682()).getOrCreateArenaLoadout(player.method_5667());
        player.method_5780("clocktower.arena.gear");
        player.method_5780("nightmare_arena_gear");
        class_1661 inv = player.method_31548();
        // The stack is named before enchanting, so the name survives the copy made in
        // applyPurchasedEnchantments and sameArenaStack can match it.
        setHotbar(player, 0, applyPurchasedEnchantments(player, named(swordItem(l.swordLevel), swordName(l.swordLevel), 1), "sword"));
        setHotbar(player, 1, named(class_1802.field_8176, "Steak", 8));
        if (l.bowPurchased) {
            setHotbar(player, 2, applyPurchasedEnchantments(player, named(class_1802.field_8102, "Bow", 1), "bow"));
            setHotbar(player, 3, named(class_1802.field_8107, "Arrows", 32));
        }
        giveArmor(player, class_1304.field_6169, armorItem("helmet", l.helmetLevel), "helmet", l.helmetLevel);
        giveArmor(player, class_1304.field_6174, armorItem("chestplate", l.chestplateLevel), "chestplate", l.chestplateLevel);
        giveArmor(player, class_1304.field_6172, armorItem("leggings", l.leggingsLevel), "leggings", l.leggingsLevel);
        giveArmor(player, class_1304.field_6166, armorItem("boots", l.bootsLevel), "boots", l.bootsLevel);
        // The explicit name makes this stack's name exactly LEAVE_ITEM_NAME, rather than the
        // prefix plus "Leave".
        setHotbar(player, 8, named(class_1802.field_8077, "Leave", 1, LEAVE_ITEM_NAME));
        // Sync calls run once after all slots are set, not after each slot.
        inv.method_5431();
        player.field_7498.method_7623();
    }

    /** Restores any missing arena loadout items.
     *  During a gladiator challenge slot 0 holds the Rudis and arena armor is removed from the armor slots. */
    public static void maintainActiveLoadout(class_3222 player, boolean gladiatorChallenge) {
        if (player == null || player.method_5682() == null) return;
        class_1661 inv = player.method_31548();
        boolean changed = false;

        // No loadout is read in this branch: slot 0 must hold a stack named exactly "Rudis", and
        // any kit armor is cleared from the four armor slots.
        if (gladiatorChallenge) {
            class_1799 rudis = inv.method_5438(0);
            // The Rudis gets an explicit name without GEAR_PREFIX; isArenaGear still accepts it
            // through its exact-name check.
            if (rudis == null || rudis.method_7960() || !"Rudis".equals(rudis.method_7964().getString())) {
                inv.method_5447(0, named(class_1802.field_8091, "Rudis", 1, "Rudis"));
                changed = true;
            }
            class_1799 steak = inv.method_5438(1);
            if (steak == null || steak.method_7960()) {
                inv.method_5447(1, named(class_1802.field_8176, "Steak", 8));
                changed = true;
            }
            class_1799 leave = inv.method_5438(8);
            if (leave == null || leave.method_7960() || !leave.method_7964().getString().contains(LEAVE_ITEM_NAME)) {
                inv.method_5447(8, named(class_1802.field_8077, "Leave", 1, LEAVE_ITEM_NAME));
                changed = true;
            }
            // Only stacks isArenaGear accepts are cleared, so armor the player brought in stays
            // on.
            for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
                if (isArenaGear(player.method_6118(slot))) {
                    player.method_5673(slot, class_1799.field_8037);
                    changed = true;
                }
            }
            // Repair runs even when nothing changed, and it does its own sync.
            repairArenaGear(player);
            if (changed) {
                inv.method_5431();
                player.field_7498.method_7623();
            }
            // Returning here keeps the normal branch from putting the sword back into slot 0.
            return;
        }

        DreamStateStore.ArenaLoadout l = DreamStateStore.get(player.method_5682()).getOrCreateArenaLoadout(player.method_5667());
        class_1799 s = inv.method_5438(0);
        // Slot 0 is rebuilt whenever its stack is empty or not recognised as kit; the steak and
        // arrow checks below look only for emptiness, so any stack there is kept.
        if (s == null || s.method_7960() || !isArenaGear(s)) {
            inv.method_5447(0, applyPurchasedEnchantments(player, named(swordItem(l.swordLevel), swordName(l.swordLevel), 1), "sword"));
            changed = true;
        }

        class_1799 steak = inv.method_5438(1);
        if (steak == null || steak.method_7960()) {
            inv.method_5447(1, named(class_1802.field_8176, "Steak", 8));
            changed = true;
        }

        // Bow and arrow slots are checked only once the bow has been bought.
        if (l.bowPurchased) {
            class_1799 bow = inv.method_5438(2);
            if (bow == null || bow.method_7960() || !isArenaGear(bow)) {
                inv.method_5447(2, applyPurchasedEnchantments(player, named(class_1802.field_8102, "Bow", 1), "bow"));
                changed = true;
            }
            class_1799 arrows = inv.method_5438(3);
            if (arrows == null || arrows.method_7960()) {
                inv.method_5447(3, named(class_1802.field_8107, "Arrows", 32));
                changed = true;
            }
        }

        // The |= operator always calls ensureArmor, so every slot is checked; a short-circuit ||
        // would skip the later slots once one had changed.
        changed |= ensureArmor(player, class_1304.field_6169, "helmet", l.helmetLevel);
        changed |= ensureArmor(player, class_1304.field_6174, "chestplate", l.chestplateLevel);
        changed |= ensureArmor(player, class_1304.field_6172, "leggings", l.leggingsLevel);
        changed |= ensureArmor(player, class_1304.field_6166, "boots", l.bootsLevel);

        class_1799 leave = inv.method_5438(8);
        if (leave == null || leave.method_7960() || !leave.method_7964().getString().contains(LEAVE_ITEM_NAME)) {
            inv.method_5447(8, named(class_1802.field_8077, "Leave", 1, LEAVE_ITEM_NAME));
            changed = true;
        }

        repairArenaGear(player);
        if (changed) {
            inv.method_5431();
            player.field_7498.method_7623();
        }
    }

    /**
     * Returns true only when it equips a new piece. A slot already holding kit gear is left alone
     * even if the tier differs, so unlike giveArmor, an upgrade bought mid-fight isn't swapped in
     * here.
     */
    private static boolean ensureArmor(class_3222 player, class_1304 slot, String target, int level) {
        if (player == null || level <= 0) return false;
        class_1799 current = player.method_6118(slot);
        if (current != null && !current.method_7960() && isArenaGear(current)) return false;
        class_1792 item = armorItem(target, level);
        // armorItem gives null for an unknown target, and nothing is equipped then.
        if (item == null) return false;
        class_1799 piece = applyPurchasedEnchantments(player, named(item, targetDisplay(target) + " Tier " + level, 1), target);
        player.method_5673(slot, piece);
        return true;
    }

    /**
     * Passes every main inventory stack and the six listed equipment slots to repairArenaStack;
     * the sync calls run only if at least one stack changed.
     */
    public static void repairArenaGear(class_3222 player) {
        if (player == null) return;
        boolean changed = false;
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) changed |= repairArenaStack(inv.method_5438(i));
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166, class_1304.field_6173, class_1304.field_6171}) {
            changed |= repairArenaStack(player.method_6118(slot));
        }
        if (changed) {
            inv.method_5431();
            player.field_7498.method_7623();
        }
    }

    /**
     * Only damageable kit stacks with method_7919 above 0 are reset, and true is returned only
     * then, so calls that change nothing cause no sync.
     */
    private static boolean repairArenaStack(class_1799 stack) {
        if (stack == null || stack.method_7960() || !isArenaGear(stack) || !stack.method_7963()) return false;
        if (stack.method_7919() <= 0) return false;
        stack.method_7974(0);
        return true;
    }

    /**
     * The test is by display name alone: the gear prefix or leave name anywhere in the name, or a
     * name equal to "Rudis". Any Throwable while reading the name yields false.
     */
    public static boolean isArenaGear(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        try {
            String name = stack.method_7964().getString();
            return name.contains(GEAR_PREFIX) || name.contains(LEAVE_ITEM_NAME) || "Rudis".equals(name);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static class_1799 applyPurchasedEnchantments(class_3222 player, class_1799 stack, String target) {
        if (player == null || player.method_5682() == null || stack == null || stack.method_7960()) return stack;
        DreamStateStore.ArenaLoadout l = DreamStateStore.get(player.method_5682()).getOrCreateArenaLoadout(player.method_5667());
        stack = stack.method_7972();

        // Place a copy of the item in the player's selected hotbar slot, run the
        // vanilla enchant command as that player for every purchased enchantment,
        // then copy the result back out and restore the slot.
        int slot = Math.max(0, Math.min(8, player.method_31548().field_7545));
        // Copies the player's own stack first so it can be put back after the commands have run.
        class_1799 previous = player.method_31548().method_5438(slot).method_7972();
        player.method_31548().method_5447(slot, stack);
        for (Map.Entry<String, Integer> e : l.enchantmentLevels.entrySet()) {
            String key = e.getKey();
            if (key == null || e.getValue() == null || e.getValue() <= 0) continue;
            String[] parts = key.split("\\|", -1);
            if (parts.length < 2 || !target.equals(parts[0])) continue;
            // runAsPlayer ignores failures, so an enchantment the command refuses is simply absent
            // from the result; exclusiveBought stops the known clash cases at purchase time.
            runAsPlayer(player, "enchant @s " + parts[1] + " " + e.getValue());
        }
        // The result is copied out of the same slot before the player's previous stack is
        // restored.
        class_1799 enchanted = player.method_31548().method_5438(slot).method_7972();
        player.method_31548().method_5447(slot, previous);
        stack = enchanted;
        return stack;
    }

    /**
     * Any Throwable from building the source or running the command is ignored, so callers can't
     * tell whether the command ran.
     */
    private static void runAsPlayer(class_3222 player, String command) {
        try {
            class_2168 source = player.method_64396().method_9217().method_9206(4);
            player.method_5682().method_3734().method_44252(source, command);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Skips when the worn stack has the same item and name. The name holds the tier, e.g.
     * "Nightmare Arena Helmet Tier 2", so a tier upgrade replaces the piece, but a newly bought
     * enchantment alone does not.
     */
    private static void giveArmor(class_3222 player, class_1304 slot, class_1792 item, String target, int level) {
        if (item == null || level <= 0) return;
        class_1799 piece = applyPurchasedEnchantments(player, named(item, targetDisplay(target) + " Tier " + level, 1), target);
        class_1799 current = player.method_6118(slot);
        if (sameArenaStack(current, piece)) return;
        player.method_5673(slot, piece);
    }

    /**
     * The clamped preferred slot is used if empty or holding any kit item. Otherwise the first
     * hotbar slot that is empty or kit is used, and nothing happens if a matching stack is already
     * in the hotbar. Last, method_7394 is tried, then method_7328 when that returns false.
     */
    private static void setHotbar(class_3222 player, int slot, class_1799 fallback) {
        if (player == null || fallback == null || fallback.method_7960()) return;
        class_1661 inv = player.method_31548();
        slot = Math.max(0, Math.min(8, slot));
        class_1799 current = inv.method_5438(slot);
        if (sameArenaStack(current, fallback)) return;

        boolean emptyOrGear = current == null || current.method_7960() || isArenaGear(current);
        if (emptyOrGear) {
            inv.method_5447(slot, fallback);
            return;
        }

        for (int i = 0; i < 9; i++) {
            current = inv.method_5438(i);
            if (sameArenaStack(current, fallback)) return;
            if (current == null || current.method_7960() || isArenaGear(current)) {
                inv.method_5447(i, fallback);
                return;
            }
        }

        if (!inv.method_7394(fallback)) {
            player.method_7328(fallback, false);
        }
    }

    /**
     * Compares only item type and display-name text; count, damage and enchantments are not
     * compared.
     */
    private static boolean sameArenaStack(class_1799 current, class_1799 desired) {
        if (current == null || desired == null || current.method_7960() || desired.method_7960()) return false;
        if (!current.method_31574(desired.method_7909())) return false;
        try {
            return current.method_7964().getString().equals(desired.method_7964().getString());
        } catch (Throwable ignored) {
            return false;
        }
    }
    /**
     * The cost is floored at 1, so nothing is ever free. The balance is checked before a negative
     * amount is added, so a player short of coins loses nothing and is shown the amount needed.
     */
    private static boolean charge(class_3222 player, int cost) {
        int safeCost = Math.max(1, cost);
        int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
        if (coins < safeCost) { ClocktowerLevelsNetworking.sendDreamHud(player, "Need " + safeCost + " Dream Coins", 90); return false; }
        DreamCoinManager.add(player.method_5682(), player.method_5667(), -safeCost);
        return true;
    }

    /**
     * Quadratic in the next tier with a separate base for sword and armor, floored at 1, e.g.
     * sword base 20 at tier 3 gives 180, and base 0 gives 1.
     */
    private static int gearCost(String key, int nextLevel) { DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;
        int base = "sword".equals(key) ? cfg.arenaSwordUpgradeBaseCost : cfg.arenaArmorUpgradeBaseCost;
        int n = Math.max(1, nextLevel); return Math.max(1, base * n * n); }

    /**
     * Base (at least 1) plus scale (at least 0) times level squared, doubled for mending or
     * infinity, e.g. base 10 and scale 5 give 55 at level 3 and (10+5)*2 = 30 for Mending I.
     */
    private static int enchantCost(EnchantDef def, int nextLevel) { DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;
        int n = Math.max(1, nextLevel); int cost = Math.max(1, cfg.arenaEnchantBaseCost) + Math.max(0, cfg.arenaEnchantLevelScaleCost) * n * n;
        String id = def == null ? "" : def.id();
        if (id.contains("mending") || id.contains("infinity")) cost *= 2;
        return cost; }

    /**
     * Minimum level across the definition's targets; the MAX_VALUE sentinel maps an empty target
     * list to 0.
     */
    private static int lowestLevel(DreamStateStore.ArenaLoadout l, EnchantDef def) { int best = Integer.MAX_VALUE; for (String target : def.targets()) best = Math.min(best, l.enchantmentLevel(target, def.id())); return best == Integer.MAX_VALUE ? 0 : best; }

    /**
     * True only when every target is at max; an empty target list counts as maxed.
     */
    private static boolean allTargetsMaxed(DreamStateStore.ArenaLoadout l, EnchantDef def) { for (String target : def.targets()) if (l.enchantmentLevel(target, def.id()) < def.maxLevel()) return false; return true; }

    private static boolean targetUnlocked(DreamStateStore.ArenaLoadout l, String target) {
        return switch (target) {
            case "sword" -> true;
            case "bow" -> l.bowPurchased;
            case "helmet", "chestplate", "leggings", "boots" -> l.gearLevel(target) > 0;
            default -> false;
        };
    }

    /** An enchantment already bought for the target that Minecraft won't put beside {@code id}, or null. */
    private static EnchantDef exclusiveBought(DreamStateStore.ArenaLoadout l, String target, String id) { for (List<String> set : EXCLUSIVE) if (set.contains(id)) for (String other : set) if (!other.equals(id) && l.enchantmentLevel(target, other) > 0) return enchantById(other); return null; }

    /**
     * Linear search over ENCHANTS; returns null for an unknown id, which handleEnchantPurchase
     * refuses.
     */
    private static EnchantDef enchantById(String id) { for (EnchantDef def : ENCHANTS) if (def.id().equals(id)) return def; return null; }

    /**
     * Negative levels count as 0, and every level of 4 and above shares the default item, as
     * swordName shares its last label.
     */
    private static class_1792 swordItem(int level) { return switch (Math.max(0, level)) { case 0 -> class_1802.field_8091; case 1 -> class_1802.field_8528; case 2 -> class_1802.field_8371; case 3 -> class_1802.field_8802; default -> class_1802.field_22022; }; }
    private static String swordName(int level) { return switch (Math.max(0, level)) { case 0 -> "Wooden Sword"; case 1 -> "Stone Sword"; case 2 -> "Iron Sword"; case 3 -> "Diamond Sword"; default -> "Netherite Sword"; }; }
    /**
     * Level 0 or below gives null. Higher levels are clamped to 4, so tier 6 reuses the tier 4
     * item while its name still reads "Tier 6".
     */
    private static class_1792 armorItem(String target, int level) { if (level <= 0) return null; int safe = Math.max(1, Math.min(4, level)); return switch (target) { case "helmet" -> switch (safe) { case 1 -> class_1802.field_8267; case 2 -> class_1802.field_8283; case 3 -> class_1802.field_8743; default -> class_1802.field_8805; }; case "chestplate" -> switch (safe) { case 1 -> class_1802.field_8577; case 2 -> class_1802.field_8873; case 3 -> class_1802.field_8523; default -> class_1802.field_8058; }; case "leggings" -> switch (safe) { case 1 -> class_1802.field_8570; case 2 -> class_1802.field_8218; case 3 -> class_1802.field_8396; default -> class_1802.field_8348; }; case "boots" -> switch (safe) { case 1 -> class_1802.field_8370; case 2 -> class_1802.field_8313; case 3 -> class_1802.field_8660; default -> class_1802.field_8285; }; default -> null; }; }

    /**
     * Names the stack GEAR_PREFIX plus the suffix, e.g. "Nightmare Arena Steak", which is what
     * makes it count as kit.
     */
    private static class_1799 named(class_1792 item, String suffix, int count) { return named(item, suffix, count, GEAR_PREFIX + suffix); }

    /**
     * Count is floored at 1, and the suffix is used only when the explicit name is null or blank.
     * Damageable stacks also get method_7974(0) and a class_9300(false) component, with any
     * failure there ignored.
     */
    private static class_1799 named(class_1792 item, String suffix, int count, String explicitName) { class_1799 stack = new class_1799(item, Math.max(1, count)); stack.method_57379(class_9334.field_49631, class_2561.method_43470(explicitName == null || explicitName.isBlank() ? suffix : explicitName).method_27692(class_124.field_1064)); try { if (stack.method_7963()) { stack.method_7974(0); stack.method_57379(class_9334.field_49630, new class_9300(false)); } } catch (Throwable ignored) { } return stack; }

    /**
     * Lowercases and turns every character outside a-z, 0-9, underscore, colon and hyphen into an
     * underscore, e.g. "Chest Plate" becomes "chest_plate"; null becomes "".
     */
    private static String cleanKey(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_:-]", "_"); }
    private static String cleanEnchantId(String value) { String clean = cleanKey(value); return clean.contains(":") ? clean : "minecraft:" + clean; }
    /**
     * Unknown targets are shown as given, and null is shown as "Item"; "chestplate" is labelled
     * "Chestpiece", as in the shop rows.
     */
    private static String targetDisplay(String target) { return switch (target == null ? "" : target.toLowerCase(Locale.ROOT)) { case "sword" -> "Sword"; case "bow" -> "Bow"; case "helmet" -> "Helmet"; case "chestplate" -> "Chestpiece"; case "leggings" -> "Leggings"; case "boots" -> "Boots"; default -> target == null ? "Item" : target; }; }
    private static String roman(int level) { return switch (Math.max(1, level)) { case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V"; default -> Integer.toString(level); }; }
    /**
     * Turns tabs and newlines into spaces so a label can't break the field or row layout of
     * encodeShopOptions.
     */
    private static String safe(String value) { return value == null ? "" : value.replace('\t', ' ').replace('\n', ' '); }

    /**
     * Targets are stored in lower case, and allows lowercases its argument before the lookup, so
     * the check ignores case.
     */
    private record EnchantDef(String id, String display, int maxLevel, List<String> targets) {
        EnchantDef(String id, String display, int maxLevel, String... targets) { this(id, display, maxLevel, Arrays.asList(targets)); }
        boolean allows(String target) { return target != null && targets.contains(target.toLowerCase(Locale.ROOT)); }
    }

    /** Minecraft's exclusive enchantment sets: /enchant refuses a second one from a set on the same item. */
    private static final List<List<String>> EXCLUSIVE = List.of(
            List.of("minecraft:sharpness", "minecraft:smite", "minecraft:bane_of_arthropods"),
            List.of("minecraft:protection", "minecraft:projectile_protection", "minecraft:blast_protection", "minecraft:fire_protection"),
            List.of("minecraft:depth_strider", "minecraft:frost_walker"),
            List.of("minecraft:infinity", "minecraft:mending"));

    /**
     * List order is the order of enchant rows in encodeShopOptions. Ids are fully namespaced to
     * match cleanEnchantId output and the loadout keys used by applyPurchasedEnchantments.
     */
    private static final List<EnchantDef> ENCHANTS = List.of(
            new EnchantDef("minecraft:sharpness", "Sharpness", 5, "sword"),
            new EnchantDef("minecraft:smite", "Smite", 5, "sword"),
            new EnchantDef("minecraft:bane_of_arthropods", "Bane of Arthropods", 5, "sword"),
            new EnchantDef("minecraft:fire_aspect", "Fire Aspect", 2, "sword"),
            new EnchantDef("minecraft:knockback", "Knockback", 2, "sword"),
            new EnchantDef("minecraft:looting", "Looting", 3, "sword"),
            new EnchantDef("minecraft:sweeping_edge", "Sweeping Edge", 3, "sword"),
            new EnchantDef("minecraft:power", "Power", 5, "bow"),
            new EnchantDef("minecraft:punch", "Punch", 2, "bow"),
            new EnchantDef("minecraft:flame", "Flame", 1, "bow"),
            new EnchantDef("minecraft:infinity", "Infinity", 1, "bow"),
            new EnchantDef("minecraft:protection", "Protection", 4, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:projectile_protection", "Projectile Protection", 4, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:blast_protection", "Blast Protection", 4, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:fire_protection", "Fire Protection", 4, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:thorns", "Thorns", 3, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:feather_falling", "Feather Falling", 4, "boots"),
            new EnchantDef("minecraft:depth_strider", "Depth Strider", 3, "boots"),
            new EnchantDef("minecraft:frost_walker", "Frost Walker", 2, "boots"),
            new EnchantDef("minecraft:soul_speed", "Soul Speed", 3, "boots"),
            new EnchantDef("minecraft:swift_sneak", "Swift Sneak", 3, "leggings"),
            new EnchantDef("minecraft:respiration", "Respiration", 3, "helmet"),
            new EnchantDef("minecraft:aqua_affinity", "Aqua Affinity", 1, "helmet"),
            new EnchantDef("minecraft:binding_curse", "Curse of Binding", 1, "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:vanishing_curse", "Curse of Vanishing", 1, "sword", "bow", "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:unbreaking", "Unbreaking", 3, "sword", "bow", "helmet", "chestplate", "leggings", "boots"),
            new EnchantDef("minecraft:mending", "Mending", 1, "sword", "bow", "helmet", "chestplate", "leggings", "boots")
    );
}
