/*
 * Runs a repeating ladder of fishing quests through specially tagged villagers. register()
 * installs one entity-use listener that filters for FISHERMAN_TAG, drops rapid repeat clicks, and
 * then calls handleRightClick. handleRightClick alternates between handing out the next quest and
 * checking the player's inventory to turn one in. Per-player quest progress lives in
 * DreamStateStore, and rewards go through DreamCoinManager. The spawn, remove, face and name
 * helpers create or adjust villagers that carry the same tag.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.dream.trial.FishingTrial;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

public final class DreamFishermanManager {
    public static final String FISHERMAN_TAG = "clocktower.dream_fisherman";
    /**
     * Window, in world ticks, inside which a second click from the same player counts as a
     * duplicate.
     */
    private static final long INTERACTION_DEDUP_TICKS = 4L;
    /**
     * Last click tick per player UUID, shared by every click through isDuplicateInteraction. It is
     * concurrent because the listener and other callers may touch it.
     */
    private static final Map<UUID, Long> LAST_INTERACTION_TICK = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized register() so the listener is installed at most once.
     */
    private static boolean registered = false;

    private DreamFishermanManager() {
    }

    /**
     * One rung of the ladder: display name, required item (null means cod or salmon), required
     * count, a substring the display name must contain (blank means no name check), and the coin
     * reward.
     */
    private record FishingQuest(String name, class_1792 item, int count, String dreamNameContains, int reward) {}

    /**
     * Fishing-quest ladder, handed out in order and repeating after the last.
     * A null item means any cod or salmon counts.
     */
    private static final List<FishingQuest> QUESTS = List.of(
            new FishingQuest("Catch 3 cod", class_1802.field_8429, 3, "", 8),
            new FishingQuest("Catch 2 salmon", class_1802.field_8209, 2, "", 8),
            new FishingQuest("Catch 4 ordinary fish", null, 4, "", 10),
            new FishingQuest("Catch 5 ordinary fish", null, 5, "", 10),
            new FishingQuest("Catch 5 cod", class_1802.field_8429, 5, "", 12),
            new FishingQuest("Catch 4 salmon", class_1802.field_8209, 4, "", 12),
            new FishingQuest("Catch 6 ordinary fish", null, 6, "", 15),
            new FishingQuest("Catch 7 ordinary fish", null, 7, "", 15),
            new FishingQuest("Bring a Suspicious Red Herring", class_1802.field_8407, 1, "Suspicious Red Herring", 18),
            new FishingQuest("Bring a Soggy Fortune", class_1802.field_8407, 1, "Soggy Fortune", 16),
            new FishingQuest("Bring an Old Mayor's Boot", class_1802.field_8407, 1, "Old Mayor", 14),
            new FishingQuest("Bring Definitely Not Evidence", class_1802.field_8407, 1, "Definitely Not Evidence", 18),
            new FishingQuest("Bring a Damp Prophecy", class_1802.field_8407, 1, "Damp Prophecy", 16),
            new FishingQuest("Bring a Useless Clue", class_1802.field_8407, 1, "Completely Useless Clue", 14),
            new FishingQuest("Catch 6 fish", null, 6, "", 14),
            new FishingQuest("Catch 6 salmon", class_1802.field_8209, 6, "", 14),
            new FishingQuest("Catch 8 ordinary fish", null, 8, "", 20),
            new FishingQuest("Catch 10 ordinary fish", null, 10, "", 20),
            new FishingQuest("Bring 2 Red Herrings", class_1802.field_8407, 2, "Suspicious Red Herring", 24),
            new FishingQuest("Bring 2 Dream clues", class_1802.field_8407, 2, "Completely Useless Clue", 20),
            new FishingQuest("Bring 2 Soggy Fortunes", class_1802.field_8407, 2, "Soggy Fortune", 22),
            new FishingQuest("Bring 2 Damp Prophecies", class_1802.field_8407, 2, "Damp Prophecy", 22),
            new FishingQuest("Catch 10 cod", class_1802.field_8429, 10, "", 22),
            new FishingQuest("Catch 8 salmon", class_1802.field_8209, 8, "", 22),
            new FishingQuest("Catch 12 ordinary fish", null, 12, "", 30),
            new FishingQuest("Catch 14 ordinary fish", null, 14, "", 30),
            new FishingQuest("Bring 3 strange papers", class_1802.field_8407, 3, "[Dream]", 32),
            new FishingQuest("Bring 4 dream catches", class_1802.field_8407, 4, "[Dream]", 38),
            new FishingQuest("Catch 12 ordinary fish", null, 12, "", 28),
            new FishingQuest("Bring 5 dream catches", class_1802.field_8407, 5, "[Dream]", 45)
    );

    /**
     * Repeated calls return early, so no second listener is added to UseEntityCallback.EVENT.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only the server-side world and hand class_1268.field_5808 get through. Every early
            // exit returns class_1269.field_5811, while handled clicks return
            // class_1269.field_5812.
            if (world.field_9236 || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            if (!entity.method_5752().contains(FISHERMAN_TAG)) {
                return class_1269.field_5811;
            }

            // A duplicate still returns the handled result, so a burst of clicks advances the
            // quest only once.
            if (isDuplicateInteraction(serverPlayer)) {
                return class_1269.field_5812;
            }

            // Any running FishingTrial for this player is cancelled before the quest logic runs.
            FishingTrial.cancel(serverPlayer);
            handleRightClick(serverPlayer);
            return class_1269.field_5812;
        });
    }

    /**
     * Records the current tick on every call, duplicates included, via Map.put, which also returns
     * the previous tick. For example, clicks at ticks 100, 103 and 107 are first, duplicate (3 ≤
     * 4), and duplicate again (4 ≤ 4, measured from 103).
     */
    private static boolean isDuplicateInteraction(class_3222 player) {
        long now = player.method_51469().method_8510();
        Long previous = LAST_INTERACTION_TICK.put(player.method_5667(), now);
        return previous != null && now - previous <= INTERACTION_DEDUP_TICKS;
    }

    /**
     * Spawns at the player's exact position and yaw with the default name.
     */
    public static boolean spawn(class_3222 player) {
        return spawnAt(player.method_51469(), player.method_23317(), player.method_23318(), player.method_23321(),
                player.method_36454(), "Dream Fisherman");
    }

    /**
     * Returns false only when the entity factory yields null. Otherwise it configures the villager
     * and adds it to the world.
     */
    public static boolean spawnAt(class_3218 world, double x, double y, double z, float yaw, String name) {
        class_1646 villager = class_1299.field_6077.method_5883(world, class_3730.field_16462);
        if (villager == null) {
            return false;
        }
        // Yaw is applied through three setters so the body and head start out facing the same way
        // as the position call.
        villager.method_5808(x, y, z, yaw, 0.0F);
        villager.method_36456(yaw);
        villager.method_5847(yaw);
        villager.method_5665(class_2561.method_43470(name == null || name.isBlank() ? "Dream Fisherman" : name)
                .method_27692(class_124.field_1075));
        villager.method_5880(true);
        villager.method_5684(true);
        villager.method_5971();
        villager.method_5803(true);
        // This tag is the only thing the click handler and the nearby helpers use to recognise a
        // fisherman.
        villager.method_5780(FISHERMAN_TAG);
        // Any Throwable from this call is swallowed so the spawn still completes.
        try {
            villager.method_5977(true);
        } catch (Throwable ignored) {
        }
        world.method_8649(villager);
        return true;
    }

    /**
     * Searches the player's bounding box grown by 16.0 and removes every tagged villager. The
     * one-element array lets the lambda increment the count it returns.
     */
    public static int removeNearby(class_3222 player) {
        int[] removed = {0};
        player.method_51469().method_8390(class_1646.class, player.method_5829().method_1014(16.0D),
                e -> e.method_5752().contains(FISHERMAN_TAG)).forEach(e -> {
            e.method_31472();
            removed[0]++;
        });
        return removed[0];
    }

    /**
     * Same tag search within 8.0. Each match takes the player's yaw on the same three setters
     * spawnAt uses, with pitch 0.
     */
    public static int faceNearby(class_3222 player) {
        int[] changed = {0};
        player.method_51469().method_8390(class_1646.class, player.method_5829().method_1014(8.0D),
                e -> e.method_5752().contains(FISHERMAN_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_36456(player.method_36454());
            e.method_5847(player.method_36454());
            e.method_5808(e.method_23317(), e.method_23318(), e.method_23321(), player.method_36454(), 0.0F);
            changed[0]++;
        });
        return changed[0];
    }

    /**
     * A null or blank name falls back to the default; otherwise the name is trimmed. The count of
     * renamed villagers is returned.
     */
    public static int nameNearby(class_3222 player, String name) {
        String clean = name == null || name.isBlank() ? "Dream Fisherman" : name.trim();
        int[] changed = {0};
        player.method_51469().method_8390(class_1646.class, player.method_5829().method_1014(8.0D),
                e -> e.method_5752().contains(FISHERMAN_TAG)).forEach(e -> {
            e.method_5803(true);
            e.method_5665(class_2561.method_43470(clean).method_27692(class_124.field_1075));
            e.method_5880(true);
            changed[0]++;
        });
        return changed[0];
    }

    private static void handleRightClick(class_3222 player) {
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.FishingQuestState state = store.fishingQuest(player.method_5667());

        // An inactive state, or an index outside QUESTS (for example, after the list shrank),
        // leads to a new assignment instead of a turn-in.
        if (!state.active || state.questIndex < 0 || state.questIndex >= QUESTS.size()) {
            assignNextQuest(player, store, state);
            return;
        }

        FishingQuest quest = QUESTS.get(state.questIndex);
        int have = countMatching(player, quest);
        // Falling short only reports progress, such as "(2/3)", and changes no state.
        if (have < quest.count) {
            player.method_7353(class_2561.method_43470("Fisherman: " + quest.name + " (" + have + "/" + quest.count + ") — come back when complete.")
                    .method_27692(class_124.field_1075), false);
            return;
        }

        // This runs only after the count check has passed, so removeMatching can always take the
        // full amount.
        removeMatching(player, quest, quest.count);
        // Bumping completed is what moves assignNextQuest to the following rung.
        state.completed++;
        state.active = false;
        DreamCoinManager.add(player.method_5682(), player.method_5667(), quest.reward);
        // The store is saved after the state changes and the coins are added.
        store.method_80();
        player.method_7353(class_2561.method_43470("Fisherman: quest complete! +" + quest.reward + " Dream Coins. Right-click again for another quest.")
                .method_27692(class_124.field_1065), false);
    }

    private static void assignNextQuest(class_3222 player, DreamStateStore store, DreamStateStore.FishingQuestState state) {
        // floorMod wraps the ladder and stays non-negative. With 30 quests, completed = 31 gives
        // index 1.
        int next = Math.floorMod(state.completed, QUESTS.size());
        state.questIndex = next;
        state.active = true;
        store.method_80();
        FishingQuest quest = QUESTS.get(next);
        player.method_7353(class_2561.method_43470("Fisherman quest: " + quest.name + " — Reward: " + quest.reward + " Dream Coins")
                .method_27692(class_124.field_1075), false);
    }

    /**
     * Adds up stack sizes across every inventory slot that matches the quest's rules.
     */
    private static int countMatching(class_3222 player, FishingQuest quest) {
        int found = 0;
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (matches(stack, quest)) {
                found += stack.method_7947();
            }
        }
        return found;
    }

    private static void removeMatching(class_3222 player, FishingQuest quest, int amount) {
        class_1661 inv = player.method_31548();
        int remaining = amount;
        // Shrinks matching stacks in slot order until the amount is used up. For example, needing
        // 5 from stacks of 3 and 4 takes 3, then 2.
        for (int i = 0; i < inv.method_5439() && remaining > 0; i++) {
            class_1799 stack = inv.method_5438(i);
            if (matches(stack, quest)) {
                int take = Math.min(remaining, stack.method_7947());
                stack.method_7934(take);
                remaining -= take;
            }
        }
        // Called once after all the stack shrinks, once the loop is finished.
        player.field_7498.method_7623();
    }

    /**
     * An empty or null stack never matches. A null quest item accepts either fish. Otherwise the
     * item must match, and a non-blank name filter also requires FishingTrial.isTreasure plus a
     * display name containing the text, so a "[Dream]" quest accepts any treasure named with that
     * tag.
     */
    private static boolean matches(class_1799 stack, FishingQuest quest) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        if (quest.item == null) {
            return isOrdinaryFish(stack);
        }

        if (!stack.method_31574(quest.item)) {
            return false;
        }

        if (quest.dreamNameContains != null && !quest.dreamNameContains.isBlank()) {
            return FishingTrial.isTreasure(stack) && stack.method_7964().getString().contains(quest.dreamNameContains);
        }

        return true;
    }

    /**
     * Checks the two item constants the ladder treats as ordinary fish, cod and salmon.
     */
    private static boolean isOrdinaryFish(class_1799 stack) {
        return stack.method_31574(class_1802.field_8429) || stack.method_31574(class_1802.field_8209);
    }
}
