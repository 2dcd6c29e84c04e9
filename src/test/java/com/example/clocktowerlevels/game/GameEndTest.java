// CL29 /clevel endgame: result, deferred rewards (GF9), achievements (LV6), storyteller credit, postgame (GF15).
package com.example.clocktowerlevels.game;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Ends a game started by forcestart with a grimoire written straight into storage, then steps the
 * clock through the stages that follow the result: rewards after 200 ticks, achievements at 260
 * and the postgame phase at 280. Alice is the operator who ends it and gets storyteller credit;
 * Bob and Carol are the grimoire's players.
 */
class GameEndTest {
    @TempDir Path dir;

    @Test
    void endGameRewardsAchievementsAndPostgame() throws IOException {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "join Carol", "op Alice");
        // With no grimoire in storage, endgame is refused before anything else runs.
        has(host.run("clevel endgame good"), "[console] No grimoire data found at clock:grimoire. Start a game in the grimoire first.");

        host.run("clevel forcestart map05",
                "storage clock:grimoire {players:{player1:{mc_name:\"Bob\",role:\"imp\",team:\"evil\"},"
                        + "player2:{mc_name:\"Carol\",role:\"washerwoman\",team:\"good\"}}}");
        // Only the winning evil team is listed, so good Carol is absent; no XP line yet because
        // rewards are deferred.
        List<String> out = host.run("Alice: /clevel endgame evil");
        has(out, "[Bob title] EVIL WINS");
        has(out, "[broadcast] ═══ EVIL WINS ═══");
        has(out, "[broadcast]  ⚔ Bob - imp");
        hasNot(out, "Carol - washerwoman");
        hasNot(out, "XP");

        // GF9: rewards wait 200 ticks
        hasNot(host.run("tick 199"), "XP");
        out = host.run("tick 1");
        has(out, "[Bob] +150g — Win");
        has(out, "[Carol] +50g — Played");
        has(out, "[Bob] +50 XP — Win");
        has(out, "[Carol] +25 XP — Participated");
        // Carol lost, so she gets the 25 participation XP and not the 50 for a win.
        hasNot(out, "[Carol] +50 XP");
        has(out, "[Alice] +25 XP — Storytold");

        // LV6 at +260 ticks
        out = host.run("tick 60");
        has(out, "[broadcast] Bob has earned the achievement [First Blood]");
        has(out, "[broadcast] Carol has earned the achievement [First Time]");
        hasNot(out, "Carol has earned the achievement [First Blood]");
        has(out, "[broadcast] Alice has earned the achievement [Storyteller]");
        has(out, "[Alice] Storytold games: 1");

        // postgame at +280 ticks
        out = host.run("tick 20", "clevel status");
        has(out, "[Carol] ═══ DISCUSSION TIME ═══");
        has(out, "Phase: POSTGAME");

        // Bob's win starts a streak of 1; Alice counts only storytold=1, as she was not a grimoire
        // player.
        has(host.run("Bob: /level"), "games=1 wins=1 storytold=0 streak=1 best=1");
        has(host.run("Carol: /level"), "games=1 wins=0 storytold=0 streak=0 best=0");
        has(host.run("Alice: /level"), "games=0 wins=0 storytold=1");

        // Ending again with draw shows the no-winner title GAME ENDED.
        has(host.run("clevel endgame draw"), "[Alice title] GAME ENDED");
    }
}
