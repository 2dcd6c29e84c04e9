/*
 * Lets players sell held items to entities carrying TAG. Registering adds an entity-use callback
 * that cancels any fishing trial and passes the held stack to handleTrade. handleTrade prices one
 * item with value, removes it unless a player check skips that, credits DreamCoinManager and
 * reports through the networking HUD. A price of zero shows the coin balance instead.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.dream.trial.FishingTrial;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class DreamTrader {
    /**
     * An entity is a trader only if its tag collection contains this exact string.
     */
    public static final String TAG = "clock.dream_trader";

    private DreamTrader() {
    }

    public static void register() {
        // The first three checks return one result so other handlers deal with non-trader use. Any
        // trader interaction returns the other result, but a trade happens only when the hit
        // result is non-null.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.field_9236) return class_1269.field_5811;
            if (!(player instanceof class_3222 serverPlayer)) return class_1269.field_5811;
            if (!isTrader(entity)) return class_1269.field_5811;
            if (hitResult == null) return class_1269.field_5812;

            // Cancel any active dream fishing before trading.
            FishingTrial.cancel(serverPlayer);
            handleTrade(serverPlayer, player.method_5998(hand));
            return class_1269.field_5812;
        });
    }

    private static boolean isTrader(class_1297 entity) {
        return entity != null && entity.method_5752().contains(TAG);
    }

    private static void handleTrade(class_3222 player, class_1799 stack) {
        int value = value(stack);
        // An empty hand or an unpriced item sells nothing and shows the current balance for 120.
        if (value <= 0) {
            int coins = DreamCoinManager.get(player.method_5682(), player.method_5667());
            ClocktowerLevelsNetworking.sendDreamHud(player, "Dream Trader · " + coins + " Dream Coins · hold fish or treasure to sell", 120);
            return;
        }
        // The name is read before shrinking because removing the last item leaves an empty stack.
        String name = stack.method_7964().getString();
        if (!player.method_7337()) stack.method_7934(1);
        DreamCoinManager.add(player.method_5682(), player.method_5667(), value);
        ClocktowerLevelsNetworking.sendDreamHud(player, "Sold " + name + " for " + value + " Dream Coins", 100);
        player.method_7353(class_2561.method_43470("Dream Trader: sold " + name + " for " + value + " Dream Coins."), true);
    }

    /**
     * Four plain items pay 1 or 2. A treasure of the fifth type is priced by the first matching
     * name substring, so "Soggy Fortune" pays 2. Anything else pays 0.
     */
    private static int value(class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        if (stack.method_31574(class_1802.field_8429)) return 1;
        if (stack.method_31574(class_1802.field_8209)) return 1;
        if (stack.method_31574(class_1802.field_8846)) return 2;
        if (stack.method_31574(class_1802.field_8323)) return 2;
        if (stack.method_31574(class_1802.field_8407) && FishingTrial.isTreasure(stack)) {
            String name = stack.method_7964().getString();
            if (name.contains("Suspicious Red Herring") || name.contains("Definitely Not Evidence")) return 3;
            if (name.contains("Soggy Fortune") || name.contains("Damp Prophecy")) return 2;
            if (name.contains("Old Mayor") || name.contains("Completely Useless Clue")) return 1;
        }
        return 0;
    }
}
