/*
 * Runs the Dream World trader NPCs on the server. It spawns, renames, turns and removes villager
 * entities that carry the trader tag, and opens one of two shops when a player interacts with one.
 * Each shop is sent to the client as tab-separated rows built from DreamStateStore trial
 * definitions and from the arena and equipment managers. The client answers through a networking
 * receiver that routes each action string to a handler; the handler changes Dream Coins, trial
 * ownership or selection and then sends the shop again. Built-in trials are written into the store
 * before any listing, purchase or arena prerequisite check, and three per-player tick maps
 * throttle the Merchant Dreamer's farewell line.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.dream.arena.ArenaEquipmentManager;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.trial.DreamParkourVariantManager;
import com.example.clocktowerlevels.dream.trial.DreamTrialLeaderboard;
import com.example.clocktowerlevels.dream.trial.FishingTrial;
import com.example.clocktowerlevels.dream.trial.PuzzleTrial;
import com.example.clocktowerlevels.music.DreamMusicVolumeItem;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_3989;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class DreamTraderManager {
    /**
     * Every trader NPC spawned here gets this tag. Interaction, removal, turning and renaming all
     * select entities by it, so an NPC without it is ignored by this class.
     */
    public static final String TRADER_TAG = "clocktower.dream_trader";
    /**
     * Always added alongside TRADER_TAG. An entity with both tags opens the Merchant Dreamer shop
     * instead of the Dream Trader shop.
     */
    public static final String MERCHANT_DREAMER_TAG = "clocktower.merchant_dreamer";

    /**
     * Holds the tick at which each player last opened the Merchant Dreamer shop. It is written by
     * markMerchantDreamerOpened and cleared, together with the suppress map, when an exit line is
     * checked.
     */
    private static final Map<UUID, Long> MERCHANT_DREAMER_OPEN_TICK = new HashMap<>();
    /**
     * Holds the tick until which a player's Merchant Dreamer exit is suppressed. It is set 30
     * ticks ahead after each merchant purchase or selection and cleared when an explicit exit is
     * checked.
     */
    private static final Map<UUID, Long> MERCHANT_DREAMER_SUPPRESS_EXIT_UNTIL = new HashMap<>();
    /**
     * Holds the tick at which each player was last sent the farewell line; the 40-tick cooldown in
     * shouldSendMerchantDreamerExitLine compares against it.
     */
    private static final Map<UUID, Long> MERCHANT_DREAMER_LAST_EXIT_LINE = new HashMap<>();

    /**
     * Each entry gives a trial id, its type, a default unlock cost and a label.
     * ensureBuiltinTrialOptions makes sure every entry exists in the store and applies the cost
     * when the stored cost is zero or below, or always for whiteboard_script.
     */
    private static final List<BuiltinTrial> BUILTIN_TRIALS = List.of(
            new BuiltinTrial("A2", "archery", 60, "Archery A2"),
            new BuiltinTrial("A3", "archery", 120, "Archery A3"),
            new BuiltinTrial("2", "parkour", 125, "Parkour 2"),
            new BuiltinTrial("3", "parkour", 250, "Parkour 3"),
            new BuiltinTrial("simon_1", "puzzle:simon", 150, "Simon Says 1"),
            new BuiltinTrial("memory_1", "puzzle:memory_tiles", 175, "Memory Tiles 1"),
            new BuiltinTrial("sound_1", "puzzle:sound_match", 175, "Sound Match 1"),
            // Buildable place, unlocked by pasting a saved snapshot.
            new BuiltinTrial("whiteboard_script", "place", 210, "Detective Hideout")
    );

    private DreamTraderManager() {
    }

    /**
     * Call once at server setup. It hooks entity interaction, which opens a shop, and the
     * client-to-server trader action packet, which runs handleAction.
     */
    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Each early return hands back the same result used for interactions this handler does
            // not take. Only a tagged entity, used with the checked hand by a server player,
            // reaches the shop code.
            if (world.field_9236 || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 sp)) {
                return class_1269.field_5811;
            }
            if (!entity.method_5752().contains(TRADER_TAG)) {
                return class_1269.field_5811;
            }
            // Interacting with the Dream Trader recovers from an accidental active fishing cast too.
            FishingTrial.cancel(sp);
            // The merchant shop is chosen by its tag, or by a name check guarded by method_16914
            // that matches "merchant dreamer" in any case. For example, an untagged trader named
            // "Old MERCHANT Dreamer" still opens the merchant shop.
            if (entity.method_5752().contains(MERCHANT_DREAMER_TAG)
                    || (entity.method_16914()
                    && entity.method_5477().getString().toLowerCase(Locale.ROOT).contains("merchant dreamer"))) {
                openMerchantDreamerShop(sp);
            } else {
                openShop(sp);
            }
            return class_1269.field_5812;
        });

        // Packet handlers may run off the server thread, so the action is queued with
        // server().execute and touches world and store state only on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerLevelsNetworking.C2S_DREAM_TRADER_ACTION,
                (payload, context) -> context.server().execute(() -> handleAction(context.player(), payload.action(), payload.argument())));
    }

    /**
     * Spawns a trader at the player's exact position and yaw with the default name. It returns
     * false for a null player or when spawnAt fails.
     */
    public static boolean spawn(class_3222 player) {
        if (player == null) {
            return false;
        }
        return spawnAt(player.method_51469(), player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), "Dream Trader");
    }

    /**
     * Creates a villager and returns false if creation yields null. A null or blank name becomes
     * "Dream Trader". TRADER_TAG is always added, and MERCHANT_DREAMER_TAG is added when the
     * trimmed name contains "merchant dreamer" in any case; for example, "  merchant dreamer "
     * gets both tags.
     */
    public static boolean spawnAt(class_3218 world, double x, double y, double z, float yaw, String name) {
        class_1646 villager = (class_1646) class_1299.field_6077.method_5883(world, class_3730.field_16462);
        if (villager == null) {
            return false;
        }
        // The same yaw is passed to three rotation calls, so the villager's stored angles agree on
        // one facing.
        villager.method_5808(x, y, z, yaw, 0.0f);
        villager.method_36456(yaw);
        villager.method_5847(yaw);
        villager.method_5665(class_2561.method_43470(name == null || name.isBlank() ? "Dream Trader" : name).method_27692(class_124.field_1076));
        villager.method_5880(true);
        villager.method_5684(true);
        villager.method_5971();
        villager.method_5803(true);
        villager.method_5780(TRADER_TAG);
        String cleanName = name == null ? "" : name.trim();
        if (cleanName.toLowerCase(Locale.ROOT).contains("merchant dreamer")) {
            villager.method_5780(MERCHANT_DREAMER_TAG);
        }
        // Any Throwable from this call is swallowed, so a failure there still lets the villager
        // spawn.
        try {
            villager.method_5977(true);
        } catch (Throwable ignored) {
        }
        // The entity is added only after its name and tags are set, so it can be recognised as
        // soon as it exists.
        world.method_8649(villager);
        return true;
    }

    /**
     * Creates the Merchant Dreamer NPC. It is villager-backed, but uses a distinct
     * profession, name and tag.
     */
    public static boolean spawnMerchantDreamerAt(class_3218 world, double x, double y, double z, float yaw, String name) {
        // Unlike spawnAt, this always adds both tags whatever the name, and it keeps a non-blank
        // name untrimmed. A null or blank name becomes "Worn-out Merchant Dreamer".
        class_1646 trader = (class_1646) class_1299.field_6077.method_5883(world, class_3730.field_16462);
        if (trader == null) {
            return false;
        }
        String cleanName = name == null || name.isBlank() ? "Worn-out Merchant Dreamer" : name;
        trader.method_5808(x, y, z, yaw, 0.0f);
        trader.method_36456(yaw);
        trader.method_5847(yaw);
        trader.method_5665(class_2561.method_43470(cleanName).method_27692(class_124.field_1064));
        trader.method_5880(true);
        trader.method_5684(true);
        trader.method_5971();
        trader.method_5803(true);
        // Profession, level and equipment are set inside one try. If any of them fails, the rest
        // of that block is skipped, but the NPC is still tagged and spawned.
        try {
            trader.method_7195(trader.method_7231()
                    .method_16921(class_3852.field_17065)
                    .method_16920(5));
            // A small cosmetic cue that this NPC is special.
            trader.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
            trader.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8577));
            trader.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8370));
        } catch (Throwable ignored) {
        }
        // Both tags are added here so the interaction handler picks the merchant shop even if the
        // name is changed later.
        trader.method_5780(TRADER_TAG);
        trader.method_5780(MERCHANT_DREAMER_TAG);
        try {
            trader.method_5977(true);
        } catch (Throwable ignored) {
        }
        world.method_8649(trader);
        return true;
    }

    /**
     * Removes tagged entities of both queried entity classes within the player's bounding box
     * grown by 16 blocks. The returned count covers both passes. A one-element array is used
     * because a lambda cannot modify a local int.
     */
    public static int removeNearby(class_3222 player) {
        if (player == null) {
            return 0;
        }
        int[] removed = {0};
        player.method_51469().method_8390(class_1646.class,
                player.method_5829().method_1014(16.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_31472();
            removed[0]++;
        });
        player.method_51469().method_8390(class_3989.class,
                player.method_5829().method_1014(16.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_31472();
            removed[0]++;
        });
        return removed[0];
    }

    /**
     * Sets every tagged entity within 8 blocks to the player's own yaw, so they face the same
     * direction the player faces rather than toward the player. It returns how many entities were
     * changed across both entity classes.
     */
    public static int faceNearby(class_3222 player) {
        if (player == null) {
            return 0;
        }
        int[] changed = {0};
        player.method_51469().method_8390(class_1646.class,
                player.method_5829().method_1014(8.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_36456(player.method_36454());
            e.method_5847(player.method_36454());
            e.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), player.method_36454(), 0.0f);
            changed[0]++;
        });
        player.method_51469().method_8390(class_3989.class,
                player.method_5829().method_1014(8.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_36456(player.method_36454());
            e.method_5847(player.method_36454());
            e.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), player.method_36454(), 0.0f);
            changed[0]++;
        });
        return changed[0];
    }

    /**
     * Renames tagged entities within 8 blocks; a null or blank name becomes "Dream Trader". The
     * merchant tag is added when the new name contains the phrase, but an existing merchant tag is
     * left in place when it does not. The name formatting differs between the two entity classes.
     */
    public static int nameNearby(class_3222 player, String name) {
        if (player == null) {
            return 0;
        }
        String clean = name == null || name.isBlank() ? "Dream Trader" : name.trim();
        int[] changed = {0};
        player.method_51469().method_8390(class_1646.class,
                player.method_5829().method_1014(8.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_5665(class_2561.method_43470(clean).method_27692(class_124.field_1076));
            e.method_5880(true);
            if (clean.toLowerCase(Locale.ROOT).contains("merchant dreamer")) {
                e.method_5780(MERCHANT_DREAMER_TAG);
            }
            changed[0]++;
        });
        player.method_51469().method_8390(class_3989.class,
                player.method_5829().method_1014(8.0),
                e -> e.method_5752().contains(TRADER_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_5665(class_2561.method_43470(clean).method_27692(class_124.field_1064));
            e.method_5880(true);
            if (clean.toLowerCase(Locale.ROOT).contains("merchant dreamer")) {
                e.method_5780(MERCHANT_DREAMER_TAG);
            }
            changed[0]++;
        });
        return changed[0];
    }

    /**
     * Outside the Dream World only a HUD message is sent. The player's dream owner, which may be
     * null, decides which owner-scoped trial rows are listed. The payload carries the coin
     * balance, the fishing rod tier and the trial rows followed by the arena row.
     */
    public static void openShop(class_3222 player) {
        if (!DreamTeleportManager.isInDream(player)) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "The Dream Trader only trades inside the Dream World", 90);
            return;
        }
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamPlayerState dreamState = store.getPlayerState(player.method_5667());
        UUID owner = dreamState == null ? null : dreamState.owner;
        ensureBuiltinTrialOptions(store);
        String options = encodeTrialOptions(store, player, owner)
                + NightmareArenaManager.encodeTraderOption(player);
        ClocktowerLevelsNetworking.sendDreamTraderShop(player,
                DreamCoinManager.get(player.method_5682(), player.method_5667()),
                store.fishingRodTier(player.method_5667()),
                options);
    }

    /**
     * Sends no trial rows; the options are the meta row, the equipment rows and then the arena
     * row. It records the open tick before sending.
     */
    public static void openMerchantDreamerShop(class_3222 player) {
        if (!DreamTeleportManager.isInDream(player)) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "The Merchant Dreamer only appears inside the Dream World", 90);
            return;
        }
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        ensureBuiltinTrialOptions(store);
        markMerchantDreamerOpened(player);
        // Leading meta row marks this shop as the Merchant Dreamer's for the client.
        String options = "__mode\t0\ttrue\tmeta\tfalse\tmerchant_dreamer\n"
                + ArenaEquipmentManager.encodeShopOptions(player)
                + NightmareArenaManager.encodeTraderOption(player);
        ClocktowerLevelsNetworking.sendDreamTraderShop(player,
                DreamCoinManager.get(player.method_5682(), player.method_5667()),
                store.fishingRodTier(player.method_5667()),
                options);
    }

    /**
     * Stores the value of method_3780, used here as the current tick, for this player. Null
     * players or a missing server are ignored.
     */
    private static void markMerchantDreamerOpened(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return;
        }
        MERCHANT_DREAMER_OPEN_TICK.put(player.method_5667(), (long) player.method_5682().method_3780());
    }

    /**
     * Sets the suppress deadline to now plus at least one tick. For example, at tick 1000 with 30
     * the deadline is 1030, and 0 or a negative value gives 1001.
     */
    private static void suppressMerchantDreamerExit(class_3222 player, long ticks) {
        if (player == null || player.method_5682() == null) {
            return;
        }
        long now = player.method_5682().method_3780();
        MERCHANT_DREAMER_SUPPRESS_EXIT_UNTIL.put(player.method_5667(), now + Math.max(1L, ticks));
    }

    /**
     * Always clears the open and suppress entries before the cooldown check. The -1000 default
     * lets a first call pass. For example, with a last line at tick 500, a call at 530 gives 30,
     * below 40, and returns false; a call at 540 returns true and records 540.
     */
    private static boolean shouldSendMerchantDreamerExitLine(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return false;
        }
        long now = player.method_5682().method_3780();
        MERCHANT_DREAMER_OPEN_TICK.remove(player.method_5667());
        MERCHANT_DREAMER_SUPPRESS_EXIT_UNTIL.remove(player.method_5667());
        long last = MERCHANT_DREAMER_LAST_EXIT_LINE.getOrDefault(player.method_5667(), -1000L);
        if (now - last < 40L) {
            return false;
        }
        MERCHANT_DREAMER_LAST_EXIT_LINE.put(player.method_5667(), now);
        return true;
    }

    /**
     * For each built-in it fills a blank type, forces always-free trials to cost 0 and resets
     * whiteboard_script to its built-in cost on every call. Other trials keep any positive stored
     * cost, so a changed cost survives. It runs before each listing and purchase and calls the
     * store's method_80 after every pass.
     */
    private static void ensureBuiltinTrialOptions(DreamStateStore store) {
        for (BuiltinTrial t : BUILTIN_TRIALS) {
            DreamStateStore.TrialDefinition def = store.getOrCreateTrial(t.id(), t.type());
            if (def.type == null || def.type.isBlank()) {
                def.type = t.type();
            }
            if (DreamStateStore.isAlwaysFreeTrial(def)) {
                def.unlockCost = 0;
                continue;
            }
            if ("whiteboard_script".equalsIgnoreCase(t.id())) {
                // Always reset to the built-in cost.
                def.unlockCost = t.cost();
                continue;
            }
            if (def.unlockCost <= 0) {
                def.unlockCost = t.cost();
            }
        }
        store.method_80();
    }

    /**
     * Filters the store's trials, keeps one row per type and base id, sorts them and writes one
     * line per trial: id, cost, owned, type, equipped and display name, separated by tabs.
     */
    private static String encodeTrialOptions(DreamStateStore store, class_3222 player, UUID owner) {
        StringBuilder out = new StringBuilder();
        // With no owner the prefix is empty and the owner checks below are skipped.
        String ownerPrefix = owner == null ? "" : DreamStateStore.scopedTrialId(owner, "");
        Map<String, DreamStateStore.TrialDefinition> unique = new LinkedHashMap<>();
        for (DreamStateStore.TrialDefinition def : store.trials().values()) {
            // Rows costing 0 or less have nothing to buy, so they are left out along with
            // always-free trials.
            if (def == null || def.unlockCost <= 0) {
                continue;
            }
            if (DreamStateStore.isAlwaysFreeTrial(def)) {
                continue;
            }
            if (isInternalSetupTrialId(def.id)) {
                // Only playable trials are sold, not the hidden pod/start/trigger/snapshot records.
                continue;
            }
            // Skip owner-scoped rows that belong to a different owner.
            if (owner != null && def.id.startsWith("owner_") && !def.id.startsWith(ownerPrefix)) {
                continue;
            }
            // The dedupe key joins the normalized type and the lowercased base id, for example
            // "parkour:2", so a global row and an owner-scoped copy of the same trial collide.
            String type = DreamStateStore.normalizeTrialType(def.type);
            String key = type + ":" + DreamStateStore.baseTrialId(def.id).toLowerCase(Locale.ROOT);
            DreamStateStore.TrialDefinition previous = unique.get(key);
            // The first row for a key wins unless a later row belongs to this owner, which then
            // replaces it. A global row seen after the owner's row does not replace it.
            // LinkedHashMap keeps each key at its first position, but sorting follows anyway.
            if (previous != null && !(owner != null && def.id.startsWith(ownerPrefix))) {
                continue;
            }
            unique.put(key, def);
        }
        List<DreamStateStore.TrialDefinition> defs = new ArrayList<>(unique.values());
        // Orders rows by trialSort and breaks ties by base id, so trials with the same sort number
        // are listed alphabetically.
        defs.sort(Comparator
                .comparingInt(DreamTraderManager::trialSort)
                .thenComparing(def -> DreamStateStore.baseTrialId(def.id)));
        for (DreamStateStore.TrialDefinition def : defs) {
            // Ownership and equipped state are worked out per player, while the row set itself
            // depends only on the owner.
            boolean owned = store.isTrialUnlocked(player.method_5667(), def);
            String type = DreamStateStore.normalizeTrialType(def.type);
            boolean equipped = store.isSelectedTrial(player.method_5667(), type, def.id);
            String display = displayName(def);
            // Every text field goes through safe because a tab or newline inside it would shift
            // the client's columns or split a row.
            out.append(safe(def.id)).append('\t')
                    .append(def.unlockCost).append('\t')
                    .append(owned).append('\t')
                    .append(safe(type)).append('\t')
                    .append(equipped).append('\t')
                    .append(safe(display)).append('\n');
        }
        return out.toString();
    }

    /**
     * Builds a sort number from a type bucket plus the digits in the base id. For example, archery
     * "A3" gives 10 + 3 = 13 and parkour "2" gives 22. Buckets can overlap: parkour "15" gives 35,
     * the same as fishing "5". An id with no digits, or with too many digits to parse, adds 0.
     */
    private static int trialSort(DreamStateStore.TrialDefinition def) {
        String type = DreamStateStore.normalizeTrialType(def == null ? "" : def.type);
        String base = DreamStateStore.baseTrialId(def == null ? "" : def.id).toUpperCase(Locale.ROOT);
        int typeSort = switch (type) {
            case "archery" -> 10;
            case "parkour" -> 20;
            case "fishing" -> 30;
            case "puzzle" -> 40;
            default -> 90;
        };
        // Puzzle subtypes get fixed offsets of 1 to 3 that ignore the digits, so "simon_1" and
        // "simon_2" sort equally and are then ordered by base id.
        if (type.startsWith("puzzle")) {
            String lower = base.toLowerCase(Locale.ROOT);
            if (lower.startsWith("simon_")) {
                return typeSort + 1;
            }
            if (lower.startsWith("memory_")) {
                return typeSort + 2;
            }
            if (lower.startsWith("sound_")) {
                return typeSort + 3;
            }
        }
        int n = 0;
        try {
            n = Integer.parseInt(base.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
        }
        return typeSort + n;
    }

    /**
     * Examples: archery "a2" gives "Archery A2", parkour "3" gives "Parkour 3", and an unmatched
     * "my_trial" gives "my trial". The memory and sound checks test substrings of the raw type, so
     * any type other than archery, parkour or fishing can reach the puzzle name helpers.
     */
    private static String displayName(DreamStateStore.TrialDefinition def) {
        String base = DreamStateStore.baseTrialId(def.id);
        String type = DreamStateStore.normalizeTrialType(def.type);
        if ("archery".equals(type) && base.toUpperCase(Locale.ROOT).startsWith("A")) {
            return "Archery " + base.toUpperCase(Locale.ROOT);
        }
        if ("parkour".equals(type)) {
            return "Parkour " + base;
        }
        if ("fishing".equals(type)) {
            return "Fishing " + base;
        }
        String rawType = def.type == null ? "" : def.type.toLowerCase(Locale.ROOT);
        if (rawType.startsWith("puzzle:simon") || base.toLowerCase(Locale.ROOT).startsWith("simon_")) {
            return PuzzleTrial.simonDisplayName(base);
        }
        if (rawType.contains("memory") || base.toLowerCase(Locale.ROOT).startsWith("memory_")) {
            return PuzzleTrial.memoryDisplayName(base);
        }
        if (rawType.contains("sound") || base.toLowerCase(Locale.ROOT).startsWith("sound_")) {
            return PuzzleTrial.soundDisplayName(base);
        }
        if ("puzzle".equals(type)) {
            return "Puzzle " + base;
        }
        if ("place".equals(type) && "whiteboard_script".equalsIgnoreCase(base)) {
            return "Detective Hideout";
        }
        return base.replace('_', ' ');
    }

    /**
     * Replaces tabs and newlines with spaces and turns null into an empty string, keeping each
     * value inside one column of one row.
     */
    private static String safe(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ');
    }

    /**
     * Does nothing for a null player or outside the Dream World. The action is lowercased and the
     * argument is passed through unchanged. Arena and merchant actions return early and reopen
     * their own shop; sell, rod, gold, trial and unknown actions fall through to reopen the Dream
     * Trader shop. merchant_exit reopens nothing.
     */
    public static void handleAction(class_3222 player, String action, String argument) {
        if (player == null || !DreamTeleportManager.isInDream(player)) {
            return;
        }
        String clean = action == null ? "" : action.toLowerCase(Locale.ROOT);
        switch (clean) {
            case "sell" -> sellAll(player);
            case "buyrod" -> buyFishingRodUpgrade(player);
            case "exchangegold" -> exchangeDreamCoinsForGold(player);
            case "unlock", "toggletrial", "equiptrial" -> unlockOrToggleTrial(player, argument);
            case "arena_unlock", "unlockarena", "arena_start", "enterarena" -> {
                NightmareArenaManager.handleTraderUnlockOrPortal(player, argument);
                openShop(player);
                return;
            }
            case "arena_select" -> {
                NightmareArenaManager.handleTraderSelectStart(player, argument);
                openShop(player);
                return;
            }
            case "merchant_arena_select" -> {
                suppressMerchantDreamerExit(player, 30L);
                NightmareArenaManager.handleTraderSelectStart(player, argument);
                openMerchantDreamerShop(player);
                return;
            }
            case "merchant_gear" -> {
                suppressMerchantDreamerExit(player, 30L);
                ArenaEquipmentManager.handleGearPurchase(player, argument);
                openMerchantDreamerShop(player);
                return;
            }
            case "merchant_enchant" -> {
                suppressMerchantDreamerExit(player, 30L);
                ArenaEquipmentManager.handleEnchantPurchase(player, argument);
                openMerchantDreamerShop(player);
                return;
            }
            case "merchant_gladiator", "gladiator" -> {
                suppressMerchantDreamerExit(player, 30L);
                NightmareArenaManager.armGladiatorChallenge(player);
                openMerchantDreamerShop(player);
                return;
            }
            case "merchant_exit" -> {
                // Only an explicit exit plays the farewell line, and not again within a short cooldown.
                if (argument != null && "explicit".equalsIgnoreCase(argument.trim())) {
                    if (shouldSendMerchantDreamerExitLine(player)) {
                        ArenaEquipmentManager.sendExitLine(player);
                    }
                }
                return;
            }
            default -> ClocktowerLevelsNetworking.sendDreamHud(player, "Unknown Dream Trader action", 60);
        }
        openShop(player);
    }

    /**
     * Sells each inventory stack with a positive unit value in full. For example, 5 items worth 3
     * each add 15 coins and empty that slot. When nothing sells, it shows a hint and returns 0
     * before any syncing or coin change.
     */
    public static int sellAll(class_3222 player) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) {
            return 0;
        }

        int coins = 0;
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.field_7547.size(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            int value = value(stack);
            if (value <= 0) {
                continue;
            }

            int count = stack.method_7947();
            coins += value * count;
            stack.method_7934(count);
        }

        if (coins <= 0) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Bring fish or treasure", 90);
            return 0;
        }

        // After the slots are emptied, the inventory is marked changed and method_7623 is called
        // on both handler fields before the coins are credited.
        inv.method_5431();
        player.field_7512.method_7623();
        player.field_7498.method_7623();
        DreamCoinManager.add(player.method_5682(), player.method_5667(), coins);
        ClocktowerLevelsNetworking.sendDreamHud(player, "+" + coins + " Dream Coins", 90);
        return coins;
    }

    /**
     * Rod tiers run 0 to 3. Upgrades cost 40 for 0 to 1, 90 for 1 to 2 and 160 for 2 to 3. It
     * returns 1 on an upgrade and 0 when the rod is maxed or coins are short. The Dream World
     * check is left to the caller.
     */
    public static int buyFishingRodUpgrade(class_3222 player) {
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        int tier = store.fishingRodTier(player.method_5667());
        if (tier >= 3) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Your fishing rod is already maxed", 90);
            return 0;
        }
        int cost = switch (tier) {
            case 0 -> 40;
            case 1 -> 90;
            default -> 160;
        };
        int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
        if (coins < cost) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Need " + cost + " Dream Coins", 90);
            return 0;
        }
        DreamCoinManager.add(player.method_5682(), player.method_5667(), -cost);
        store.setFishingRodTier(player.method_5667(), tier + 1);
        ClocktowerLevelsNetworking.sendDreamHud(player, "Fishing rod upgraded to tier " + (tier + 1), 90);
        return 1;
    }

    /** Trades 100 Dream Coins for 10 gold. */
    public static int exchangeDreamCoinsForGold(class_3222 player) {
        // At a fixed rate of 100 coins to 10 gold, any balance below 100 just shows the rate.
        // Coins are deducted and the gold is saved to PlayerDataState before the optional
        // cosmetics grant is attempted.
        int cost = 100;
        int gold = 10;
        int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
        if (coins < cost) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "100 Dream Coins = 10g", 90);
            return 0;
        }
        DreamCoinManager.add(player.method_5682(), player.method_5667(), -cost);
        PlayerDataState state = PlayerDataState.get(player.method_5682());
        state.getOrCreate(player.method_5667()).addGold(gold);
        state.method_80();
        grantCosmeticGold(player.method_5682(), player.method_5667(), gold, "Dream Coin exchange");
        ClocktowerLevelsNetworking.sendDreamHud(player, "Exchanged 100 Dream Coins for 10g", 90);
        return 1;
    }

    /**
     * Same behaviour as unlockOrToggleTrial; purchase, equip and toggle are all decided there.
     */
    public static int unlockTrial(class_3222 player, String trialId) {
        return unlockOrToggleTrial(player, trialId);
    }

    /**
     * Finds the trial first as an owner-scoped id, then as a base id. It then applies, in order,
     * the Simon prerequisite, the place branch, the owned toggle and finally the purchase. It
     * returns 1 on any change and 0 on refusal.
     */
    public static int unlockOrToggleTrial(class_3222 player, String trialId) {
        if (trialId == null || trialId.isBlank()) {
            return 0;
        }
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        ensureBuiltinTrialOptions(store);
        DreamStateStore.DreamPlayerState dreamState = store.getPlayerState(player.method_5667());
        UUID owner = dreamState == null ? null : dreamState.owner;

        // Prefer the exact owner-scoped id sold by the trader, but accept the canonical id too.
        DreamStateStore.TrialDefinition def = store.trialForOwner(owner, trialId);
        if (def == null) {
            def = store.trial(DreamStateStore.baseTrialId(trialId));
        }
        if (def == null) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Unknown Dream trial", 90);
            return 0;
        }

        String type = DreamStateStore.normalizeTrialType(def.type);
        String baseId = DreamStateStore.baseTrialId(def.id);
        // For example, unlocking "memory_1" or "sound_1" is refused until "simon_1" is owned, even
        // with enough coins.
        if ("puzzle".equals(type) && requiresSimonFirst(baseId) && !ownsTrial(store, player.method_5667(), "simon_1")) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Buy Simon Says before unlocking this puzzle", 100);
            return 0;
        }

        // Buildable places: choosing the trial pastes the saved snapshot, buying it unlocks it permanently.
        if ("place".equals(type)) {
            // A missing snapshot is reported before the coin check, so no purchase can start
            // without something to paste.
            if (!DreamPlaceBuildManager.hasPlaceBuild(baseId)) {
                ClocktowerLevelsNetworking.sendDreamHud(player, "No " + displayName(def) + " snapshot saved", 110);
                return 0;
            }
            if (store.isTrialUnlocked(player.method_5667(), def)) {
                boolean pasted = DreamPlaceBuildManager.applyPurchasedPlace(player, baseId);
                ClocktowerLevelsNetworking.sendDreamHud(player, pasted ? "Pasted " + displayName(def) : displayName(def) + " is already unlocked", 90);
                return pasted ? 1 : 0;
            }
            int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
            if (coins < def.unlockCost) {
                ClocktowerLevelsNetworking.sendDreamHud(player, "Need " + def.unlockCost + " Dream Coins", 90);
                return 0;
            }
            // Dream Coins are only spent after the saved snapshot successfully pastes.
            boolean pasted = DreamPlaceBuildManager.applyPurchasedPlace(player, baseId);
            if (!pasted) {
                ClocktowerLevelsNetworking.sendDreamHud(player, "Could not paste " + displayName(def) + "; no Dream Coins spent", 110);
                return 0;
            }
            // Both the scoped id and the base id are unlocked, so later ownership lookups by
            // either form succeed.
            DreamCoinManager.add(player.method_5682(), player.method_5667(), -def.unlockCost);
            store.unlockTrial(player.method_5667(), def.id);
            store.unlockTrial(player.method_5667(), baseId);
            DreamPlaceBuildManager.applyPurchasedPlace(player, baseId);
            ClocktowerLevelsNetworking.sendDreamHud(player, "Unlocked and pasted " + displayName(def), 90);
            return 1;
        }

        // Owned trials toggle: clicking the equipped one unequips it, otherwise it becomes
        // the equipped trial for its type.
        if (store.isTrialUnlocked(player.method_5667(), def)) {
            // Owned puzzles do not toggle. Clicking one reselects it and spawns it again.
            if ("puzzle".equals(type)) {
                store.setSelectedTrial(player.method_5667(), type, baseId);
                PuzzleTrial.applyEquippedPuzzle(player, baseId);
                ClocktowerLevelsNetworking.sendDreamHud(player, displayName(def) + " is already unlocked and spawned", 90);
                return 1;
            }
            // The selection is checked by base id, matching how every branch here stores it.
            if (store.isSelectedTrial(player.method_5667(), type, baseId)) {
                if ("archery".equals(type)) {
                    // Unequipping an archery upgrade falls back to the starter, A1.
                    store.setSelectedTrial(player.method_5667(), type, "A1");
                } else {
                    store.clearSelectedTrial(player.method_5667(), type);
                }
                // Unequipping parkour restores variant "1" and points the leaderboard at it, just
                // as archery falls back to "A1".
                if ("parkour".equals(type)) {
                    applyParkourVariant(player, "1");
                    DreamTrialLeaderboard.retargetActiveLeaderboard(player, "parkour", "1");
                } else if ("archery".equals(type)) {
                    DreamTrialLeaderboard.retargetActiveLeaderboard(player, "archery", "A1");
                }
                ClocktowerLevelsNetworking.sendDreamHud(player, "Unequipped " + displayName(def), 90);
            } else {
                store.setSelectedTrial(player.method_5667(), type, baseId);
                if ("parkour".equals(type)) {
                    applyParkourVariant(player, baseId);
                    DreamTrialLeaderboard.retargetActiveLeaderboard(player, "parkour", baseId);
                } else if ("archery".equals(type)) {
                    DreamTrialLeaderboard.retargetActiveLeaderboard(player, "archery", baseId);
                }
                ClocktowerLevelsNetworking.sendDreamHud(player, "Equipped " + displayName(def), 90);
            }
            return 1;
        }

        // Purchase path: check coins, deduct the cost, unlock both id forms, select the trial,
        // then apply the type-specific effect. For example, with 200 coins, buying Parkour 3 at
        // 250 is refused, while Parkour 2 at 125 leaves 75 coins.
        int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
        if (coins < def.unlockCost) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "Need " + def.unlockCost + " Dream Coins", 90);
            return 0;
        }
        DreamCoinManager.add(player.method_5682(), player.method_5667(), -def.unlockCost);
        store.unlockTrial(player.method_5667(), def.id);
        store.unlockTrial(player.method_5667(), baseId);
        store.setSelectedTrial(player.method_5667(), type, baseId);
        if ("parkour".equals(type)) {
            applyParkourVariant(player, baseId);
            DreamTrialLeaderboard.retargetActiveLeaderboard(player, "parkour", baseId);
        } else if ("archery".equals(type)) {
            DreamTrialLeaderboard.retargetActiveLeaderboard(player, "archery", baseId);
        } else if ("puzzle".equals(type)) {
            PuzzleTrial.applyEquippedPuzzle(player, baseId);
        }
        ClocktowerLevelsNetworking.sendDreamHud(player, "Unlocked and equipped " + displayName(def), 90);
        return 1;
    }

    /**
     * The returned flag reports whether either route applied the variant.
     */
    private static boolean applyParkourVariant(class_3222 player, String baseId) {
        // Prefer the parkour variant manager; fall back to the generic template restore.
        boolean applied = DreamParkourVariantManager.apply(player, baseId);
        if (!applied) {
            applied = DreamTemplateManager.applyTrialVariant(player, "parkour", baseId);
        }
        return applied;
    }

    /**
     * Null-safe wrapper that looks up the server and UUID from the player.
     */
    public static boolean hasArenaPrerequisites(class_3222 player) {
        return player != null && hasArenaPrerequisites(player.method_5682(), player.method_5667());
    }

    /** Arena unlock gate: every built-in Dream trial and puzzle must already be owned. */
    public static boolean hasArenaPrerequisites(MinecraftServer server, UUID uuid) {
        // The seven required ids are every built-in except whiteboard_script; the place trial does
        // not gate the arena.
        if (server == null || uuid == null) {
            return false;
        }
        DreamStateStore store = DreamStateStore.get(server);
        ensureBuiltinTrialOptions(store);
        return ownsTrial(store, uuid, "A2")
                && ownsTrial(store, uuid, "A3")
                && ownsTrial(store, uuid, "2")
                && ownsTrial(store, uuid, "3")
                && ownsTrial(store, uuid, "simon_1")
                && ownsTrial(store, uuid, "memory_1")
                && ownsTrial(store, uuid, "sound_1");
    }

    /**
     * A null player gets the generic message instead of a list.
     */
    public static String arenaPrerequisiteSummary(class_3222 player) {
        return player == null ? "Unlock all Dream trials and puzzles first." : arenaPrerequisiteSummary(player.method_5682(), player.method_5667());
    }

    /**
     * Lists missing trials in a fixed order. For example, a player owning everything but A3 and
     * sound_1 gets "Missing: Archery A3, Sound Match".
     */
    public static String arenaPrerequisiteSummary(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) {
            return "Unlock all Dream trials and puzzles first.";
        }
        DreamStateStore store = DreamStateStore.get(server);
        ensureBuiltinTrialOptions(store);
        List<String> missing = new ArrayList<>();
        if (!ownsTrial(store, uuid, "A2")) missing.add("Archery A2");
        if (!ownsTrial(store, uuid, "A3")) missing.add("Archery A3");
        if (!ownsTrial(store, uuid, "2")) missing.add("Parkour 2");
        if (!ownsTrial(store, uuid, "3")) missing.add("Parkour 3");
        if (!ownsTrial(store, uuid, "simon_1")) missing.add("Simon Says");
        if (!ownsTrial(store, uuid, "memory_1")) missing.add("Memory Tiles");
        if (!ownsTrial(store, uuid, "sound_1")) missing.add("Sound Match");
        return missing.isEmpty() ? "Ready to unlock." : "Missing: " + String.join(", ", missing);
    }

    /**
     * Looks up the definition by id, then maps the three puzzle ids to PuzzleTrial's ids. If a
     * definition is found, the store's unlock rule decides; otherwise the raw unlocked set is
     * searched for the id or its base id.
     */
    private static boolean ownsTrial(DreamStateStore store, UUID player, String id) {
        if (store == null || player == null || id == null || id.isBlank()) {
            return false;
        }
        DreamStateStore.TrialDefinition def = store.trial(id);
        if (def == null) {
            String normalized = id;
            if (id.equals("simon_1")) normalized = PuzzleTrial.simonTrialId("1");
            else if (id.equals("memory_1")) normalized = PuzzleTrial.memoryTrialId("1");
            else if (id.equals("sound_1")) normalized = PuzzleTrial.soundTrialId("1");
            def = store.trial(normalized);
        }
        if (def != null) {
            return store.isTrialUnlocked(player, def);
        }
        Set<String> unlocked = store.unlockedTrials(player);
        return unlocked.contains(id) || unlocked.contains(DreamStateStore.baseTrialId(id));
    }

    /**
     * True for memory and sound puzzles under either prefix style; these need Simon Says first.
     */
    private static boolean requiresSimonFirst(String trialId) {
        String lower = DreamStateStore.baseTrialId(trialId == null ? "" : trialId).toLowerCase(Locale.ROOT);
        return lower.startsWith("memory_")
                || lower.startsWith("sound_")
                || lower.startsWith("memorytiles_")
                || lower.startsWith("soundmatch_");
    }

    /**
     * Hyphens and spaces become underscores first, so "Set-Pod" and "set pod" both match
     * "set_pod". Matching is by substring, so any id containing, say, "trigger" or "snapshot" is
     * hidden from the shop.
     */
    private static boolean isInternalSetupTrialId(String trialId) {
        if (trialId == null || trialId.isBlank()) {
            return false;
        }
        String lower = DreamStateStore.baseTrialId(trialId).toLowerCase(Locale.ROOT);
        lower = lower.replace('-', '_').replace(' ', '_');
        // Hide records that only configure/rebuild a trial, not playable trial content.
        return lower.contains("setpod")
                || lower.contains("set_pod")
                || lower.contains("addpod")
                || lower.contains("add_pod")
                || lower.contains("setbutton")
                || lower.contains("set_button")
                || lower.contains("clearpods")
                || lower.contains("clear_pods")
                || lower.contains("setstart")
                || lower.contains("set_start")
                || lower.contains("snapshot")
                || lower.contains("paste")
                || lower.contains("pos1")
                || lower.contains("pos2")
                || lower.contains("trigger")
                || lower.contains("gamepos")
                // Spawn labels.
                || lower.startsWith("spawn_")
                || lower.contains("_spawn_")
                || lower.contains("spawn_sound")
                || lower.contains("spawn_memory");
    }

    /**
     * Reflection avoids a compile-time dependency on the cosmetics mod. A missing class is ignored
     * silently, and any other failure is only logged; the gold already saved to PlayerDataState is
     * not undone.
     */
    private static void grantCosmeticGold(MinecraftServer server, UUID uuid, int amount, String reason) {
        try {
            Class<?> api = Class.forName("com.example.clocktowercosmetics.api.ClocktowerCosmeticsApi");
            Method grantGold = api.getMethod("grantGold", MinecraftServer.class, UUID.class, int.class, String.class);
            grantGold.invoke(null, server, uuid, amount, reason == null ? "Dream" : reason);
        } catch (ClassNotFoundException ignored) {
            // Cosmetics mod is optional.
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to grant exchanged cosmetic gold: {}", "clocktower_levels", t.toString());
        }
    }

    /**
     * Empty stacks are worth 0. A potion that is neither protected nor a dream item is worth 1
     * only when its contents match class_1847.field_8991, and 0 otherwise. Every other stack is
     * priced by FishingSaleRules from its registry id, display name and protected flag.
     */
    private static int value(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        // Music volume items, arena gear and paper that was not fished as treasure are priced as protected items.
        boolean protectedItem = DreamMusicVolumeItem.isMusicVolumeItem(stack)
                || ArenaEquipmentManager.isArenaGear(stack)
                || (stack.method_31574(class_1802.field_8407) && !FishingTrial.isTreasure(stack));
        if (!protectedItem && !DreamInventoryGuard.isDreamItem(stack) && stack.method_31574(class_1802.field_8574)) {
            class_1844 potion = stack.method_57824(class_9334.field_49651);
            return potion != null && potion.method_57401(class_1847.field_8991) ? 1 : 0;
        }
        return FishingSaleRules.unitValue(
                class_7923.field_41178.method_10221(stack.method_7909()).toString(),
                stack.method_7964().getString(),
                protectedItem);
    }

    /**
     * The display field is carried with each built-in; names shown in the shop come from
     * displayName.
     */
    private record BuiltinTrial(String id, String type, int cost, String display) {
    }
}
