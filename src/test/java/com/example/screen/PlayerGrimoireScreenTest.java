// GR10-GR11: the Player Grimoire (key J) and its journal kept in storage clocktower_levels:player_journals.
package com.example.screen;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class PlayerGrimoireScreenTest {
    @TempDir Path dir;

    @Test
    void journalEditsAreKeptOnTheServerAndShownAgain() {
        Host host = Host.start(dir);
        // No op is needed for the Player Grimoire.
        List<String> out = host.run("join Alice", "join Bob", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "press J", "tick", "screen");
        has(out, "[screen] [title] Player Grimoire");
        has(out, "[screen] Bob");
        has(out, "[screen] player12");

        // The team button cycles Good, Outsider, Evil: this click shows Outsider, and the next one
        // Evil.
        out = host.run("click Bob", "click Role", "type Chef", "click Good", "screen");
        has(out, "[screen] Outsider • Chef");
        // 700,150 lands in the notes box, and + adds the typed reminder.
        out = host.run("click Outsider", "click 700 150", "type saw Alice", "click New", "type Executed today", "click +", "screen");
        has(out, "[screen] Executed today");
        has(out, "[screen] ✕");
        has(host.run("click Close", "screen"), "[screen] (none)");
        host.run("stop");

        // A new game process: nothing is left on the client, the journal comes back from the server.
        host = Host.start(dir);
        out = host.run("join Alice", "join Bob", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "press J", "tick", "click Bob", "screen");
        has(out, "[screen] [field Role] Chef");
        has(out, "[screen] Evil • Chef");
        has(out, "[screen] saw Alice");
        has(out, "[screen] Executed today");
        host.run("stop");

        // Each player gets only their own journal: Bob (now the client's player) sees none of Alice's notes.
        host = Host.start(dir);
        // Bob joins first, so the client is bound to him.
        out = host.run("join Bob", "join Alice", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "press J", "tick", "click Bob", "screen");
        has(out, "[screen] [title] Player Grimoire");
        hasNot(out, "Chef");
        hasNot(out, "saw Alice");
    }
}
