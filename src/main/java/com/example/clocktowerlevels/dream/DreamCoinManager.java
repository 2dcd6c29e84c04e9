/*
 * Thin static front over DreamStateStore for reading, setting and adding a player's Dream Coin
 * balance. award adds to the balance and also tells the player about it. It does nothing for zero
 * or negative amounts, so it never deducts coins.
 */
package com.example.clocktowerlevels.dream;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class DreamCoinManager {
    private DreamCoinManager() {
    }

    public static int get(MinecraftServer server, UUID player) {
        return DreamStateStore.get(server).coins(player);
    }

    public static void set(MinecraftServer server, UUID player, int amount) {
        DreamStateStore.get(server).setCoins(player, amount);
    }

    public static void add(MinecraftServer server, UUID player, int amount) {
        DreamStateStore.get(server).addCoins(player, amount);
    }

    public static void award(class_3222 player, int amount, String reason) {
        if (amount <= 0) {
            return;
        }
        add(player.method_5682(), player.method_5667(), amount);
        // The message is sent with the overlay flag set. A null or blank reason leaves only the
        // amount, followed by an empty text.
        player.method_7353(class_2561.method_43470("+" + amount + " Dream Coins").method_27692(class_124.field_1075)
                .method_10852(reason != null && !reason.isBlank()
                        ? class_2561.method_43470(" — " + reason).method_27692(class_124.field_1080)
                        : class_2561.method_43470("")), true);
    }
}
