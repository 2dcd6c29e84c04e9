/*
 * Tries to keep one tagged music volume item in each online player's first nine slots and opens a
 * volume screen when it is used. Item use, player join and a tick running about once per 20 server
 * ticks all call ensureItem. That tick also handles dropped copies near each player. The screen
 * opens at the volume DreamMusicManager has recorded for the player, and the client's reply is
 * stored back through DreamMusicManager on the server thread.
 */
package com.example.clocktowerlevels.music;

import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class DreamMusicVolumeItem {
    private static final String ITEM_NAME = "BOTC Music Volume";
    private static final String ITEM_TAG = "clocktower_botc_music_volume";
    /**
     * Counts every END_SERVER_TICK callback, including ones with a null server; tick only acts
     * when the count is a multiple of 20.
     */
    private static long ticks;

    private DreamMusicVolumeItem() {
    }

    public static void register() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Only a server-side player using a matching stack is handled and gets field_5812;
            // every other case returns field_5811.
            if (world.field_9236) {
                return class_1269.field_5811;
            }

            if (!(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }

            class_1799 stack = player.method_5998(hand);
            if (!isMusicVolumeItem(stack)) {
                return class_1269.field_5811;
            }

            // Normalises the item first, then opens the screen at the volume DreamMusicManager has
            // recorded for this player.
            ensureItem(serverPlayer);
            ClocktowerLevelsNetworking.sendMusicVolumeScreen(
                    serverPlayer,
                    com.example.clocktowerlevels.music.DreamMusicManager.clientVolumePercent(serverPlayer)
            );
            return class_1269.field_5812;
        });

        ServerTickEvents.END_SERVER_TICK.register(DreamMusicVolumeItem::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ensureItem(handler.method_32311()));
        // The reply is passed through execute so that setReportedClientVolume runs on the server
        // thread rather than on the networking thread.
        ServerPlayNetworking.registerGlobalReceiver(
                ClocktowerLevelsNetworking.C2S_MUSIC_VOLUME,
                (payload, context) -> context.server().execute(() -> DreamMusicManager.setReportedClientVolume(context.player(), payload.percent()))
        );
    }

    public static void ensureItem(class_3222 player) {
        if (player == null) {
            return;
        }

        class_1661 inventory = player.method_31548();
        recoverReferenceBooksFromArmour(player);

        // The first matching slot is kept and each later match is overwritten with field_8037, so
        // duplicates collapse to the lowest index.
        int found = -1;
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (isMusicVolumeItem(stack)) {
                if (found < 0) {
                    found = i;
                } else {
                    inventory.method_5447(i, class_1799.field_8037);
                }
            }
        }

        // If the item is already in slots 0-8, it is rewritten in place as a single normalised
        // item. If it is at 9 or above, it moves to the slot preferredHotbarSlot returns. If it is
        // missing, a new one goes there, or to method_7394 when there is no slot. If it is at 9 or
        // above and no slot is free, it stays where it is.
        if (found >= 0 && found < 9) {
            inventory.method_5447(found, oneItem(inventory.method_5438(found)));
            player.field_7498.method_7623();
            return;
        }

        // This call may move the slot 8 stack into the main inventory, and it is reached only when
        // the item is missing or sits outside slots 0-8.
        int hotbarSlot = preferredHotbarSlot(player);
        if (found >= 9 && hotbarSlot >= 0) {
            class_1799 stack = inventory.method_5438(found);
            inventory.method_5447(found, class_1799.field_8037);
            inventory.method_5447(hotbarSlot, oneItem(stack));
            player.field_7498.method_7623();
            return;
        }

        if (found < 0) {
            class_1799 stack = createItem();
            if (hotbarSlot >= 0) {
                inventory.method_5447(hotbarSlot, stack);
            } else {
                inventory.method_7394(stack);
            }
            player.field_7498.method_7623();
        }
    }

    /**
     * Accepts either the boolean ITEM_TAG in the custom data or a display name equal to ITEM_NAME,
     * so any stack given that name also counts; any Throwable yields false.
     */
    public static boolean isMusicVolumeItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        try {
            class_9279 data = stack.method_57825(class_9334.field_49628, class_9279.field_49302);
            return data.method_57461().method_10577(ITEM_TAG)
                    || stack.method_7964().getString().equals(ITEM_NAME);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void tick(MinecraftServer server) {
        ticks++;
        if (server == null || ticks % 20L != 0L) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            removeDroppedCopiesNear(player);
            ensureItem(player);
        }
    }

    private static void removeDroppedCopiesNear(class_3222 player) {
        if (player == null) {
            return;
        }

        // Searches the player's box grown by 12.0 on every side for item entities holding a
        // matching stack, and calls method_31472 on each one.
        class_238 box = player.method_5829().method_1014(12.0D);
        player.method_51469().method_8390(class_1542.class, box, entity -> isMusicVolumeItem(entity.method_6983()))
                .forEach(entity -> entity.method_31472());
    }

    /** Picks a free hotbar slot; when the hotbar is full, moves slot 8's stack into the main inventory. */
    private static int preferredHotbarSlot(class_3222 player) {
        class_1661 inventory = player.method_31548();
        if (inventory.method_5438(8).method_7960()) {
            return 8;
        }
        for (int i = 0; i < 9; i++) {
            if (inventory.method_5438(i).method_7960()) {
                return i;
            }
        }

        // Example: with a full hotbar and slot 12 the first empty slot from 9 up, the slot 8 stack
        // moves to 12 and 8 is returned; with no empty slot the result is -1.
        class_1799 slotEight = inventory.method_5438(8);
        if (!slotEight.method_7960()) {
            for (int i = 9; i < inventory.field_7547.size(); i++) {
                if (inventory.method_5438(i).method_7960()) {
                    inventory.method_5447(i, slotEight.method_7972());
                    inventory.method_5447(8, class_1799.field_8037);
                    return 8;
                }
            }
        }

        return -1;
    }

    private static void recoverReferenceBooksFromArmour(class_3222 player) {
        class_1661 inventory = player.method_31548();
        boolean changed = false;

        // Scans the slots after the field_7547 list, one for each field_7548 entry; with 36 and 4
        // entries that is slots 36 to 39. Matching stacks without field_54196 move to the slot
        // method_7376 gives, and the loop stops at the first negative result.
        for (int slot = inventory.field_7547.size(); slot < inventory.field_7547.size() + inventory.field_7548.size(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if ((stack.method_31574(class_1802.field_8360) || stack.method_31574(class_1802.field_8674))
                    && stack.method_57824(class_9334.field_54196) == null) {
                int slotToUse = inventory.method_7376();
                if (slotToUse < 0) {
                    break;
                }
                inventory.method_5447(slotToUse, stack);
                inventory.method_5447(slot, class_1799.field_8037);
                changed = true;
            }
        }

        if (changed) {
            inventory.method_5431();
            player.field_7498.method_7623();
        }
    }

    /**
     * Builds a stack carrying both markers that isMusicVolumeItem accepts: the styled ITEM_NAME
     * and the ITEM_TAG flag.
     */
    private static class_1799 createItem() {
        class_1799 stack = new class_1799(class_1802.field_8643);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(ITEM_NAME).method_27692(class_124.field_1076));
        class_2487 custom = new class_2487();
        custom.method_10556(ITEM_TAG, true);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(custom));
        return stack;
    }

    /**
     * Always returns a count-1 stack with both markers. Null, empty or non-matching input is
     * replaced by createItem. A matching stack has its custom data replaced by a compound holding
     * only ITEM_TAG, so any other keys are dropped.
     */
    private static class_1799 oneItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return createItem();
        }

        class_1799 copy = stack.method_7972();
        copy.method_7939(1);
        if (!isMusicVolumeItem(copy)) {
            copy = createItem();
        }
        class_2487 custom = new class_2487();
        custom.method_10556(ITEM_TAG, true);
        copy.method_57379(class_9334.field_49628, class_9279.method_57456(custom));
        copy.method_57379(class_9334.field_49631, class_2561.method_43470(ITEM_NAME).method_27692(class_124.field_1076));
        return copy;
    }
}
