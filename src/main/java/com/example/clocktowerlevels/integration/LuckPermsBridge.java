/*
 * Assigns a player to a level-based LuckPerms group by running console commands through the
 * server's own command manager. Success is logged at debug level; any exception is logged as a
 * warning instead of being thrown.
 */
package com.example.clocktowerlevels.integration;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

public final class LuckPermsBridge {
    private LuckPermsBridge() {
    }

    public static void setGroupForLevel(MinecraftServer server, String playerName, int level) {
        // Clamps the level into the range 0 to 50 before building the group name, so level 73
        // becomes level50 and -4 becomes level0.
        int clamped = Math.max(0, Math.min(level, 50));
        String group = String.format("level%d", clamped);
        String command = "lp user " + playerName + " parent settrack clocktower_levels " + group;
        runConsoleCommand(server, command);
    }

    public static void runConsoleCommand(MinecraftServer server, String command) {
        try {
            class_2168 source = server.method_3739().method_9217();
            server.method_3734().method_44252(source, command);
            ClocktowerLevelsMod.LOGGER.debug("[{}] executed `{}`", "clocktower_levels", command);
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed executing `{}`: {}", "clocktower_levels", command, e.getMessage());
        }
    }
}
