package com.example.clocktowerlevels.xp;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.cosmetics.CosmeticsRegistry;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.PlayerFeedback;
import com.example.clocktowerlevels.feedback.XpGrant;
import com.example.clocktowerlevels.integration.LuckPermsBridge;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Public API for adding XP to players.
 *
 * <p>Side effects on a level change:
 * <ol>
 *   <li>LuckPerms group resync</li>
 *   <li>{@link CosmeticsRegistry#evaluateUnlocks(PlayerData, int, int, class_3222)}</li>
 *   <li>Level-up splash and chat broadcast via {@link PlayerFeedback} when the level rises</li>
 * </ol>
 * followed by an XP bar sync and action bar summary for online players.
 */
public final class XpManager {

    private XpManager() {
    }

    /**
     * Adds plain (no-reason) XP to a player. The reason is rendered as {@code "XP gain"}.
     *
     * @param server   the server
     * @param uuid     the target player UUID
     * @param amount   the XP amount
     * @return the player's level after the grant
     */
    public static int addXp(MinecraftServer server, UUID uuid, long amount) {
        return addXp(server, uuid, amount, "XP gain");
    }

    /**
     * Adds XP with a user-visible reason label (e.g. "Killed a Monster").
     *
     * @param server the server
     * @param uuid   the target player UUID
     * @param amount the XP amount ({@code 0} is a no-op)
     * @param reason the human-readable reason
     * @return the player's level after the grant
     */
    public static int addXp(MinecraftServer server, UUID uuid, long amount, String reason) {
        // Zero skips every notification and side effect, but still creates the record. Negative
        // amounts do go through grant and can lower the level.
        if (amount == 0) {
            // Still make sure the record exists.
            return PlayerDataState.get(server).getOrCreate(uuid).getLevel();
        }
        return grant(server, uuid, Collections.singletonList(new XpGrant(amount, reason)));
    }

    /**
     * Grants one or more XP entries to a player. Notifications are only emitted after
     * the XP total and resulting level are committed.
     *
     * @param server  the server
     * @param uuid    the target player UUID
     * @param grants  ordered list of grants; total granted amount is the sum
     * @return the player's level after the grant, clamped against the anti-boost guard
     */
    public static int grant(MinecraftServer server, UUID uuid, List<XpGrant> grants) {
        if (grants == null || grants.isEmpty()) {
            return PlayerDataState.get(server).getOrCreate(uuid).getLevel();
        }
        PlayerDataState state = PlayerDataState.get(server);
        PlayerData data = state.getOrCreate(uuid);

        int oldLevel = data.getLevel();

        // Sum the grants.
        long total = 0L;
        for (XpGrant g : grants) {
            total += g.amount();
        }
        // The whole batch is summed before the clamp, so the five-level cap applies to the total,
        // not to each entry.
        data.addXp(total);
        int newLevel = data.getLevel();

        // Anti-boost clamp: if a single grant would jump the player more than 5 levels,
        // cut the XP back to the top of level old+5.
        newLevel = applyClamp(data, oldLevel, newLevel, total, uuid);

        // Comes after the clamp and before any feedback, keeping the commit-then-notify order.
        state.method_80();

        class_3222 player = server.method_3760().method_14602(uuid);

        // Per-grant notifications.
        if (player != null) {
            for (XpGrant g : grants) {
                // Each entry is reported with its requested amount, even when the clamp lowered
                // the XP actually kept.
                PlayerFeedback.notifyXpGain(player, g.amount(), g.reason());
            }
        }

        // Level-up side effects.
        triggerLevelChangeSideEffects(server, uuid, player, data, oldLevel, newLevel);

        // Sync standard XP bar + action bar.
        if (player != null) {
            PlayerFeedback.syncXpBar(player, data);
            PlayerFeedback.showActionBarSummary(player, data);
        }

        return newLevel;
    }

    /**
     * Force-sets a player's level (e.g. {@code /setlevel}). Routes through the same
     * side-effect chain as a normal XP grant, including the level-up broadcast when
     * the level rises.
     *
     * @param server      the server
     * @param uuid        the target player UUID
     * @param targetLevel the new level (0..{@link LevelFormula#MAX_LEVEL})
     * @return the new level after the call
     */
    public static int setLevel(MinecraftServer server, UUID uuid, int targetLevel) {
        PlayerDataState state = PlayerDataState.get(server);
        PlayerData data = state.getOrCreate(uuid);
        int oldLevel = data.getLevel();
        // No anti-boost clamp here, so a jump of any size goes through.
        data.setLevelDirect(targetLevel);
        int newLevel = data.getLevel();
        state.method_80();

        class_3222 player = server.method_3760().method_14602(uuid);
        triggerLevelChangeSideEffects(server, uuid, player, data, oldLevel, newLevel);

        if (player != null) {
            PlayerFeedback.syncXpBar(player, data);
            PlayerFeedback.showActionBarSummary(player, data);
        }
        return newLevel;
    }

    /**
     * Re-syncs the player's LuckPerms group to match their current level. Does nothing
     * if the player has no stored data.
     */
    public static void resyncLuckPerms(MinecraftServer server, class_3222 player) {
        // Uses peek, so this never creates a record.
        PlayerData data = PlayerDataState.get(server).peek(player.method_5667());
        if (data == null) {
            return;
        }
        LuckPermsBridge.setGroupForLevel(server, player.method_7334().getName(), data.getLevel());
    }

    // ----------------------------------------------------------------
    //  Internals
    // ----------------------------------------------------------------

    // If granting the total caused a jump of more than 5 levels beyond the pre-grant
    // level, clamp back to old+5 and emit a warning log.
    private static int applyClamp(PlayerData data, int oldLevel, int newLevel, long granted, UUID uuid) {
        int jump = newLevel - oldLevel;
        if (jump <= 5) {
            return newLevel;
        }
        int clampedLevel = oldLevel + 5;
        // Sets XP to one below the next threshold, the top of level old+5. Example: old 10 gives
        // xpRequiredForLevel(16) - 1 = 1567, level 15.
        long clampXp = LevelFormula.xpRequiredForLevel(clampedLevel + 1) - 1;
        long currentXp = data.getXp();
        long delta = clampXp - currentXp;
        // The delta is negative here, since the grant went past the cap.
        data.addXp(delta);
        int result = data.getLevel();
        ClocktowerLevelsMod.LOGGER.warn(
                "[{}] XP grant of {} for {} clamped to {} levels (would have been {} -> {}).",
                "clocktower_levels", granted, uuid, 5, oldLevel, newLevel);
        return result;
    }

    private static void triggerLevelChangeSideEffects(MinecraftServer server, UUID uuid,
                                                      class_3222 player, PlayerData data,
                                                      int oldLevel, int newLevel) {
        // A level drop still passes this check, updating the group and cosmetics but showing no
        // splash.
        if (newLevel == oldLevel) {
            return;
        }
        String name = resolveName(server, uuid, player);
        if (name != null) {
            LuckPermsBridge.setGroupForLevel(server, name, newLevel);
        } else {
            ClocktowerLevelsMod.LOGGER.warn("[{}] cannot resolve name for {} — LP group not updated.",
                    "clocktower_levels", uuid);
        }
        CosmeticsRegistry.evaluateUnlocks(data, oldLevel, newLevel, player);
        // The splash and broadcast need an online player and a rising level.
        if (newLevel > oldLevel && player != null) {
            PlayerFeedback.showLevelUpSplash(player, newLevel);
            PlayerFeedback.broadcastLevelUp(server, player, newLevel);
        }
    }

    private static String resolveName(MinecraftServer server, UUID uuid, class_3222 online) {
        if (online != null) {
            return online.method_7334().getName();
        }
        // With no lookup source available the name stays null, and the caller logs a warning.
        if (server.method_3793() == null) {
            return null;
        }
        return server.method_3793().method_14512(uuid).map(p -> p.getName()).orElse(null);
    }
}
