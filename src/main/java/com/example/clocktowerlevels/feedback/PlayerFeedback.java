/*
 * Sends XP bar, chat, action-bar, title and sound feedback for levels and game results, reading XP
 * and stats from PlayerData and level thresholds from LevelFormula. registerTick keeps the XP bar
 * in step on a timer, while the other methods are one-off calls made when XP is granted or a game
 * ends. Everything goes straight to a player's connection or the server's player list; the tick
 * counter is the only state held here.
 */
package com.example.clocktowerlevels.feedback;

import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.xp.LevelFormula;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2748;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.server.MinecraftServer;

/**
 * Helpers that send level, XP and game-end feedback to players.
 *
 * <p>Action-bar summaries use the short form, chat is used for XP gains and
 * broadcasts. Sounds are played per-player.
 */
public final class PlayerFeedback {

    private PlayerFeedback() {}

    /**
     * Register a periodic tick that pushes the current XP-bar state to every
     * online player that has loaded data, every 10 ticks.
     */
    public static void registerTick() {
        // A one-element array lets the lambda update a counter it captures; each registerTick call
        // gets its own counter and its own listener.
        final int[] counter = {0};
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            counter[0]++;
            if (counter[0] < 10) return; // sync every 10 ticks (~0.5 s)
            counter[0] = 0;
            PlayerDataState state = PlayerDataState.get(server);
            // A null from peek skips that player for this round.
            for (class_3222 p : server.method_3760().method_14571()) {
                PlayerData data = state.peek(p.method_5667());
                if (data != null) syncXpBar(p, data);
            }
        });
    }

    /**
     * Send an experience-bar packet so the vanilla XP bar mirrors our
     * level and progress to the next level.
     */
    public static void syncXpBar(class_3222 player, PlayerData data) {
        if (player == null || data == null) return;
        // Progress is the fraction the vanilla bar fills, worked out from total XP; the level
        // number beside it comes from the stored level.
        float progress = (float) LevelFormula.progressToNextLevel(data.getXp());
        int level = data.getLevel();
        // The packet's total XP is an int; clamp the stored total.
        int totalXp = (int) Math.min(data.getXp(), Integer.MAX_VALUE);
        // For example a stored total of 3,000,000,000 is sent as 2,147,483,647.
        player.field_13987.method_14364(new class_2748(progress, level, totalXp));
    }

    /** Standard +XP chat blurb with a soft source label. */
    public static void notifyXpGain(class_3222 player, long amount, String reason) {
        // Zero sends nothing. Positive amounts get an explicit plus; negative ones carry the minus
        // from the number, so -25 prints as "-25 XP" in the loss colour.
        if (player == null || amount == 0) return;
        String sign = amount > 0 ? "+" : "";
        class_2561 msg = class_2561.method_43470(sign + amount + " XP")
                .method_27692(amount > 0 ? class_124.field_1060 : class_124.field_1061)
                .method_10852(class_2561.method_43470(" — " + reason).method_27692(class_124.field_1080));
        player.method_7353(msg, false);
    }

    /** Compact single-line "Lv X · Y/Z XP" summary in the action bar. */
    public static void showActionBarSummary(class_3222 player, PlayerData data) {
        if (player == null || data == null) return;
        class_2561 msg;
        // Level 50 and above shows MAX instead of a fraction, so no next-level requirement is
        // looked up there.
        if (data.getLevel() >= 50) {
            msg = class_2561.method_43470("Lv " + data.getLevel() + " · MAX XP")
                    .method_27692(class_124.field_1065);
        } else {
            // current is XP earned inside the present level: the total minus the total needed to
            // reach it. With 420 total, 300 required for this level and 200 to the next, the line
            // reads 120/200.
            long current = data.getXp() - LevelFormula.xpRequiredForLevel(data.getLevel());
            long needed = LevelFormula.xpToNextLevel(data.getLevel());
            msg = class_2561.method_43470("Lv " + data.getLevel() + " · " + current + "/" + needed + " XP")
                    .method_27692(class_124.field_1065);
        }
        // The true flag puts the message in the action bar instead of chat.
        player.method_7353(msg, true);
    }

    /** Title + subtitle + sound for a level-up. */
    public static void showLevelUpSplash(class_3222 player, int newLevel) {
        if (player == null) return;
        class_2561 title = class_2561.method_43470("LEVEL UP!").method_27695(class_124.field_1065, class_124.field_1067);
        class_2561 subtitle = class_2561.method_43470("You are now Level " + newLevel)
                .method_27692(class_124.field_1054);

        // The timing packet goes first so the title and subtitle use it: 10 ticks fade in, 50
        // shown, 20 fade out.
        player.field_13987.method_14364(new class_5905(10, 50, 20));
        player.field_13987.method_14364(new class_5904(title));
        player.field_13987.method_14364(new class_5903(subtitle));
        // Played only to this player, at full volume and normal pitch.
        player.method_17356(class_3417.field_14709, class_3419.field_15248, 1.0f, 1.0f);
    }

    /** Global chat broadcast for level-ups. */
    public static void broadcastLevelUp(MinecraftServer server, class_3222 player, int newLevel) {
        if (server == null) return;
        // A null player still produces a broadcast, naming "Someone".
        String name = player != null ? player.method_7334().getName() : "Someone";
        class_2561 msg = class_2561.method_43470("⚔ ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" reached level ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(String.valueOf(newLevel))
                        .method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470("!").method_27692(class_124.field_1080));
        // Sent as chat to every online player.
        server.method_3760().method_43514(msg, false);
    }

    /** End-of-game cinematic: big title + sound + a chat summary of the winners. */
    public static void broadcastGameEnd(MinecraftServer server, GameResult result, List<PlayerEntry> winners) {
        // result must be non-null; it supplies the title text, colour and sound.
        if (server == null) return;
        class_2561 title = class_2561.method_43470(result.displayText())
                .method_27695(result.colour(), class_124.field_1067);
        class_3414 sound = soundFor(result);

        for (class_3222 p : server.method_3760().method_14571()) {
            // Longer than a level-up: 20 ticks in, 120 shown, 40 out. Only players online at this
            // moment see the title.
            p.field_13987.method_14364(new class_5905(20, 120, 40));
            p.field_13987.method_14364(new class_5904(title));
            // An empty subtitle replaces any subtitle still set on the client, such as a level-up
            // line, so nothing stale shows under the result.
            p.field_13987.method_14364(new class_5903(class_2561.method_43473()));
            p.method_17356(sound, class_3419.field_15248, 1.0f, 1.0f);
        }

        // Chat banner followed by one line per winner.
        class_2561 banner = class_2561.method_43470("═══ ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(result.displayText())
                        .method_27695(result.colour(), class_124.field_1067))
                .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080));
        server.method_3760().method_43514(banner, false);

        // A null winner list sends only the banner.
        if (winners != null) {
            for (PlayerEntry winner : winners) {
                server.method_3760().method_43514(formatWinnerLine(winner), false);
            }
        }
    }

    private static class_2561 formatWinnerLine(PlayerEntry winner) {
        class_124 colour;
        String marker;
        // Team picks colour and marker; a team other than good or evil, including null, gets the
        // neutral colour and a bullet.
        if (winner.isEvil()) {
            colour = class_124.field_1061;
            marker = " ⚔ ";
        } else if (winner.isGood()) {
            colour = class_124.field_1078;
            marker = " ✦ ";
        } else {
            colour = class_124.field_1080;
            marker = " • ";
        }
        return class_2561.method_43470(marker).method_27692(colour)
                .method_10852(class_2561.method_43470(winner.displayName()).method_27695(colour, class_124.field_1067))
                .method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(winner.displayRole()).method_27692(colour));
    }

    private static class_3414 soundFor(GameResult result) {
        return switch (result) {
            // GOOD_WINS reuses the level-up sound from showLevelUpSplash.
            case GOOD_WINS -> class_3417.field_14709;
            case EVIL_WINS -> class_3417.field_14792;
            case DRAW -> class_3417.field_15195;
        };
    }

    /** Single-line stats summary for a player. */
    public static class_2561 formatStatsLine(String name, PlayerData data) {
        // data must be non-null. Unlike the action-bar summary there is no level-50 cap, so the
        // to-next part is always computed from xpToNextLevel.
        long current = data.getXp() - LevelFormula.xpRequiredForLevel(data.getLevel());
        long needed = LevelFormula.xpToNextLevel(data.getLevel());
        return class_2561.method_43470(name + " — ").method_27692(class_124.field_1068)
                .method_10852(class_2561.method_43470("Lv " + data.getLevel()).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" · " + data.getXp() + " XP").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" · " + data.getGold() + "g").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" (" + current + "/" + needed + " to next)").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("   ").method_27692(class_124.field_1070))
                .method_10852(class_2561.method_43470("games=" + data.getGamesPlayed()
                        + " wins=" + data.getWins()
                        + " storytold=" + data.getGamesStorytold()
                        + " streak=" + data.getCurrentWinStreak()
                        + " best=" + data.getLongestWinStreak()).method_27692(class_124.field_1063));
    }
}
