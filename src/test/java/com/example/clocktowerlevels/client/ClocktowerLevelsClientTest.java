// LC1-LC5: the Levels client screens and HUD overlays, fed by the server's payloads to the client bound to Alice.
package com.example.clocktowerlevels.client;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ClocktowerLevelsClientTest {
    @TempDir Path dir;

    // LC1: the role card shows the role, its category and ability; it closes after 380 ticks, or on a click.
    @Test
    void roleRevealCardShowsTheRoleAndCloses() {
        Host host = Host.start(dir);
        host.run("join Alice", "Alice tag add clock.player1",
                "storage clock:grimoire {players:{player1:{role:\"imp\"}}}",
                "storage clock:roles {imp:{clock_custom:true,type:\"Demon\",display_name:\"Imp\",ability:\"Each night, choose a player: they die.\"}}");
        List<String> out = host.run("clevel revealroles", "screen");
        has(out, "[screen] Blood on the Clocktower");
        has(out, "[screen] Imp");
        has(out, "[screen] DEMON");
        has(out, "[screen] Each night, choose a player: they die.");

        // After 380 ticks the card is still shown; one more tick closes it.
        has(host.run("tick 380", "screen"), "[screen] Imp");
        has(host.run("tick", "screen"), "[screen] (none)");

        // A click anywhere on the card closes it.
        has(host.run("clevel revealroles", "click 10 10", "screen"), "[screen] (none)");
    }

    // LC2 day/night sign, LC3 dream HUD, LC4 the trader screen and its actions.
    @Test
    void signOverlaysAndTraderScreenInTheDream() {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "Alice: /clevel dream trader spawn");

        List<String> out = host.run("clevel phasehud day 2", "hud");
        // The phase sign is set here but is not drawn until Alice enters the dream dimension.
        hasNot(out, "Day 2"); // not in the overworld
        out = host.run("Alice tp 0 64 0 clocktower_levels:dream", "hud");
        has(out, "[hud] Day 2");
        // The sign animates between states, so only the last of 15 HUD frames is checked.
        out = host.run(repeat("hud", 15, "clevel phasehud night 3"));
        has(out.subList(out.size() - 1, out.size()), "[hud] Night 3");
        out = host.run(repeat("hud", 15, "clevel phasehud clear"));
        has(out.subList(out.size() - 1, out.size()), "[hud] (nothing)");

        // LC4: the trader's shop, each button a dream_trader_action answered on the HUD (LC3).
        host.run("Alice: /clevel dream trader spawn");
        out = host.run("Alice interact clocktower.dream_trader", "screen");
        has(out, "[screen] [title] Dream Trader");
        has(out, "[screen] Dream Coins (DC): 0");
        has(out, "[screen] [button] Buy Archery A2 - 60 DC");
        has(out, "[screen] [button] Exit");
        // The trader answers each action with a HUD line: selling with nothing to sell, and an
        // upgrade without enough coins.
        has(host.run("click Sell fish / treasure", "hud"), "[hud] Bring fish or treasure");
        has(host.run("click Upgrade rod - 40 DC", "hud"), "[hud] Need 40 Dream Coins");
        has(host.run("click Exit", "screen"), "[screen] (none)");

        // LC3: outside the Dream the trader there only answers on the HUD.
        out = host.run("Alice tp 0 64 0 minecraft:overworld", "Alice interact clocktower.dream_trader", "screen", "hud");
        has(out, "[screen] (none)");
        has(out, "[hud] The Dream Trader only trades inside the Dream World");
    }

    // LC5: the volume item opens the slider; the chosen volume is saved on the server and shown again.
    @Test
    void volumeSliderIsSavedAndShownAgain() {
        Host host = Host.start(dir);
        List<String> out = host.run("join Alice", "Alice slot 8", "Alice use", "screen");
        has(out, "[screen] [title] BOTC Music Volume");
        has(out, "BOTC Music: 20%");
        // A click at this point on the slider sets 50%.
        out = host.run("click 480 265", "screen");
        has(out, "BOTC Music: 50%");
        has(host.run("click Done", "screen"), "[screen] (none)");
        host.run("stop");

        // Restarting on the same directory shows that the volume was saved, not just held by the
        // open screen.
        host = Host.start(dir);
        out = host.run("join Alice", "Alice slot 8", "Alice use", "screen");
        has(out, "BOTC Music: 50%");
    }

    /**
     * Returns first, followed by n copies of line.
     */
    private static String[] repeat(String line, int n, String first) {
        List<String> lines = new ArrayList<>();
        lines.add(first);
        for (int i = 0; i < n; i++) lines.add(line);
        return lines.toArray(String[]::new);
    }
}
