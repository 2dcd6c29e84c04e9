/*
 * Rebuilds the leaderboard text displays every 100 server ticks. Each update first kills every
 * text_display tagged clock.leaderboard, then summons one new display for each enabled spot in
 * LeaderboardState. The title spot gets a fixed heading; the other two get ranked lists of wins
 * and current win streaks, built from PlayerDataState and limited to the players lobbyPlayers
 * returns. All changes to the world go through commands run at permission level 4.
 */
package com.example.clocktowerlevels.leaderboard;

import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LeaderboardTracker {
    /**
     * Counts ticks since the last update and is reset to 0 each time an update runs.
     */
    private static int tickCounter = 0;
    private static final int UPDATE_EVERY_TICKS = 5 * 20;

    private LeaderboardTracker() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The first update happens on the 100th tick after registration and then every 100
            // ticks after that.
            tickCounter++;
            if (tickCounter < UPDATE_EVERY_TICKS) {
                return;
            }

            tickCounter = 0;
            update(server);
        });
    }

    public static void update(MinecraftServer server) {
        LeaderboardState state = LeaderboardState.get(server);
        // Killing the old displays before summoning stops them piling up on each update. A
        // disabled spot simply gets no replacement.
        run(server, "kill @e[type=minecraft:text_display,tag=clock.leaderboard]");

        summonIfEnabled(server, state.spot(LeaderboardState.Kind.TITLE), "{\"text\":\"LEADERBOARDS\",\"color\":\"gold\",\"bold\":true}");
        summonIfEnabled(server, state.spot(LeaderboardState.Kind.WINS), jsonText(buildWinsText(server)));
        summonIfEnabled(server, state.spot(LeaderboardState.Kind.STREAK), jsonText(buildStreakText(server)));
    }

    public static void clearDisplays(MinecraftServer server) {
        run(server, "kill @e[type=minecraft:text_display,tag=clock.leaderboard]");
    }

    private static void summonIfEnabled(MinecraftServer server, LeaderboardState.Spot spot, String jsonText) {
        if (!spot.enabled()) {
            return;
        }

        // The summon runs in the spot's stored dimension at coordinates formatted by fmt, so the
        // display appears where the spot was captured.
        run(server, "execute in " + spot.dimension()
                + " run summon minecraft:text_display "
                + fmt(spot.x()) + " " + fmt(spot.y()) + " " + fmt(spot.z())
                + " {Tags:[\"clock.leaderboard\"],billboard:\"center\",alignment:\"center\",see_through:0b,shadow:1b,background:2130706432,brightness:{block:15,sky:15},line_width:300,text:'" + jsonText + "'}");
    }

    private static String buildWinsText(MinecraftServer server) {
        List<class_3222> lobby = lobbyPlayers(server);
        PlayerDataState state = PlayerDataState.get(server);

        // Sorts by wins, highest first, and breaks ties by name ignoring case, so Alice and bob
        // with equal wins list Alice first.
        lobby.sort(Comparator
                .comparingInt((class_3222 p) -> state.getOrCreate(p.method_5667()).getWins())
                .reversed()
                .thenComparing(p -> p.method_7334().getName(), String.CASE_INSENSITIVE_ORDER));

        StringBuilder sb = new StringBuilder("Top Wins\n");
        if (lobby.isEmpty()) {
            return sb.append("No players in lobby").toString();
        }

        int i = 1;
        for (class_3222 player : lobby) {
            PlayerData data = state.getOrCreate(player.method_5667());
            sb.append(i)
                    .append(". ")
                    .append(clean(player.method_7334().getName()))
                    .append(" - ")
                    .append(data.getWins())
                    .append(" wins\n");
            // The post-increment check stops after the fifth entry: at i = 5 the line is appended,
            // 5 >= 5 holds and the loop ends, so at most five players are listed.
            if (i++ >= 5) {
                break;
            }
        }

        return sb.toString();
    }

    private static String buildStreakText(MinecraftServer server) {
        List<class_3222> lobby = lobbyPlayers(server);
        PlayerDataState state = PlayerDataState.get(server);

        // Uses the same ranking as buildWinsText but on the current streak. The best streak is
        // only shown and plays no part in the ordering.
        lobby.sort(Comparator
                .comparingInt((class_3222 p) -> state.getOrCreate(p.method_5667()).getCurrentWinStreak())
                .reversed()
                .thenComparing(p -> p.method_7334().getName(), String.CASE_INSENSITIVE_ORDER));

        StringBuilder sb = new StringBuilder("Current Win Streaks\n");
        if (lobby.isEmpty()) {
            return sb.append("No players in lobby").toString();
        }

        int i = 1;
        for (class_3222 player : lobby) {
            PlayerData data = state.getOrCreate(player.method_5667());
            sb.append(i)
                    .append(". ")
                    .append(clean(player.method_7334().getName()))
                    .append(" - ")
                    .append(data.getCurrentWinStreak())
                    .append(" current (best ")
                    .append(data.getLongestWinStreak())
                    .append(")\n");
            if (i++ >= 5) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Keeps only players whose current world key equals class_1937.field_25179. Players anywhere
     * else are left off both lists.
     */
    private static List<class_3222> lobbyPlayers(MinecraftServer server) {
        List<class_3222> lobby = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (class_1937.field_25179.equals(player.method_51469().method_27983())) {
                lobby.add(player);
            }
        }
        return lobby;
    }

    private static String jsonText(String text) {
        return "{\"text\":\"" + escapeJson(text) + "\",\"color\":\"gold\",\"bold\":true}";
    }

    private static String escapeJson(String s) {
        // Each newline becomes two backslashes followed by n. Parsing the single-quoted SNBT
        // string turns the doubled backslash into one, which leaves the JSON escape \n that shows
        // as a line break.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\\\n");
    }

    private static String clean(String s) {
        // Strips quotes and backslashes from names so they cannot end the JSON string early. A
        // null name shows as ?.
        return s == null ? "?" : s.replace("\"", "").replace("\\", "");
    }

    private static String fmt(double value) {
        // Locale.ROOT forces a dot as the decimal separator, since a locale that uses commas would
        // give coordinates the command parser rejects. For example, 22.25 becomes 22.250.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static void run(MinecraftServer server, String command) {
        // Raises the server's command source to permission level 4 so the kill and summon commands
        // are allowed.
        class_2168 source = server.method_3739().method_9217().method_9206(4);
        server.method_3734().method_44252(source, command);
    }
}
