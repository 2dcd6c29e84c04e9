/*
 * Reads player levels, achievement unlocks and the game phase from the Clocktower Levels mod using
 * only reflection, so this code runs whether or not that mod is loaded. levelOf and hasAchievement
 * both get the player's data object through dataOf, which first gets the mod's per-server state
 * through stateOf. canChangeCosmetics reads a separate static game-state object instead. Any
 * failure, such as a missing class or method, an unexpected return type or a thrown Throwable,
 * falls back to a neutral answer: 0 for levelOf, false for hasAchievement and true for
 * canChangeCosmetics.
 */
package com.example.clocktowercosmetics.server;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Reflection bridge to the optional Clocktower Levels mod, which supplies
 * player level and achievement data.
 */
public final class ClocktowerLevelsCompat {
    private ClocktowerLevelsCompat() {}

    /**
     * Returns the level when getLevel yields any Number, narrowed with intValue (a Long 12 becomes
     * 12). A missing data object or a non-numeric result gives 0.
     */
    public static int levelOf(MinecraftServer server, class_3222 player) {
        Object data = dataOf(server, player.method_5667());
        if (data == null) return 0;
        try {
            Object level = data.getClass().getMethod("getLevel").invoke(data);
            if (!(level instanceof Number n)) return 0;
            return n.intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    public static boolean hasAchievement(MinecraftServer server, class_3222 player, String achievementId) {
        Object data = dataOf(server, player.method_5667());
        if (data == null || achievementId == null || achievementId.isBlank()) return false;
        try {
            // An id that already has a namespace, such as "foo:bar", is parsed as given. A bare id
            // such as "first_win" is put under the clocktower_levels namespace.
            class_2960 id = achievementId.contains(":")
                    ? class_2960.method_12829(achievementId)
                    : class_2960.method_60655("clocktower_levels", achievementId);
            if (id == null) return false;
            Object unlocked = data.getClass().getMethod("hasAchievement", class_2960.class).invoke(data, id);
            // Only a Boolean true counts as unlocked; null or any other type of result is false.
            return unlocked instanceof Boolean b && b;
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean canChangeCosmetics(MinecraftServer server) {
        // Levels may expose game state. If the API is absent, cosmetics can always be changed.
        try {
            Class<?> stateClass = Class.forName("com.example.clocktowerlevels.game.flow.GameState");
            Object state = stateClass.getMethod("get").invoke(null);
            Object phase = state.getClass().getMethod("phase").invoke(state);
            // A null phase, or one whose string form equals LOBBY ignoring case, allows changes.
            // Any other phase blocks them.
            return phase == null || "LOBBY".equalsIgnoreCase(String.valueOf(phase));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns null when the mod's state is unavailable or uuid is null. Otherwise it returns
     * whatever the mod's getOrCreate hands back for that player.
     */
    private static Object dataOf(MinecraftServer server, UUID uuid) {
        Object state = stateOf(server);
        if (state == null || uuid == null) return null;
        try {
            return state.getClass().getMethod("getOrCreate", UUID.class).invoke(state, uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks the class up again on every call, so each public method pays the reflection cost each
     * time it is used.
     */
    private static Object stateOf(MinecraftServer server) {
        try {
            Class<?> stateClass = Class.forName("com.example.clocktowerlevels.data.PlayerDataState");
            Method get = stateClass.getMethod("get", MinecraftServer.class);
            return get.invoke(null, server);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
