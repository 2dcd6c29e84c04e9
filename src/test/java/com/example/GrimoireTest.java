// Grimoire server rules (ClocktowerGrimoireMod): op checks on every edit payload, missing seats, exiled travellers,
// the timer's limit and datapack reminders that are not the seat's.
package com.example;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test drives one host by command strings and asserts on the lines each run returns; a
 * refusal is proven twice, by the message and by the missing side effect.
 */
class GrimoireTest {
    /**
     * JUnit gives each test its own empty directory, so the two tests never share files.
     */
    @TempDir Path dir;

    @Test
    void editsAreRefusedOnceTheStorytellerIsNoLongerOp() {
        Host host = Host.start(dir);
        // Alice opens the Grimoire as op on Bob's seat and types "x" into Role, then loses op with
        // "op Alice 0", so every later click comes from a screen opened while she still had
        // permission.
        host.run("join Alice", "join Bob", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "storage clock:grimoire {players:{player1:{role:\"imp\"},player2:{role:\"chef\"}}}",
                "op Alice", "press G", "tick", "click Bob", "click Role", "type x", "op Alice 0");

        List<String> out = host.run("click Kill", "entities");
        has(out, "[Alice] You must be OP (permission level 2+) to do that.");
        // The message alone is not enough: the entity list must also show that no seat gained the
        // dead tag.
        hasNot(out, "clock.dead");
        has(host.run("click Revive All"), "[Alice] You must be OP (permission level 2+) to do that.");
        out = host.run("click Grimoire");
        has(out, "[Alice] You must be OP (permission level 2+) to change teams.");
        // A "[vanilla]" line is a game command the host ran, so its absence shows the team change
        // issued no command.
        hasNot(out, "[vanilla]");
        out = host.run("click Timer seconds", "type 60", "click Set timer");
        has(out, "[Alice] You must be OP (permission level 2+) to set the timer.");
        hasNot(out, "[vanilla]");
        // Closing with Escape would save the typed role, and that save is refused too.
        has(host.run("press ESCAPE"), "[Alice] You must be OP (permission level 2+) to edit the Grimoire.");

        // Nothing was saved: the storage still holds the old role.
        out = host.run("op Alice", "press G", "tick", "click Bob", "screen");
        // After Alice is op again and reopens the screen, Bob's role still reads chef, so the
        // typed "x" was never stored.
        has(out, "[screen] [field Role] chef");
        out = host.run("op Alice 0", "click Evil wins");
        has(out, "[Alice] You must be OP (permission level 2+) to end the game.");
        hasNot(out, "WINS");
    }

    @Test
    void seatsWithoutEntityExiledTravellersTimerLimitAndForeignReminders() {
        // Storage holds a player3 seat that no player is tagged with, and the chef reminder's
        // datapack entry names player5 rather than Bob's player2.
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "op Alice", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "Bob tag add clock.traveller-exiled", "Bob tag add clock.dead",
                "storage clock:grimoire {players:{player2:{role:\"chef\",reminders:[\"Red herring\"]},player3:{role:\"monk\"}}}",
                "storage clock:roles {chef:{reminders:{r1:{text:\"Red herring\",player:\"player5\"}}}}",
                "press G", "tick");

        has(host.run("click player3", "click Kill"), "[Alice] Couldn't find entity for player3.");

        // An exiled traveller stays dead, alone or with everyone.
        List<String> out = host.run("click Bob", "click Revive");
        hasNot(out, "clock.deaths");
        out = host.run("click Revive All", "entities");
        // Bob keeps clock.dead after Revive All because he is also tagged as an exiled traveller.
        has(out, "tags=[clock.player2, clock.traveller-exiled, clock.dead]");

        // The datapack reminder belongs to another seat: nothing is cleared or refreshed.
        out = host.run("click ✕");
        hasNot(out, "[vanilla]");

        // 99999 seconds is above the limit, so both the boss bar maximum and the scoreboard value
        // are capped at 21600.
        out = host.run("click Timer seconds", "type 99999", "click Set timer");
        has(out, "[vanilla] bossbar set timer:timer max 21600");
        has(out, "[vanilla] scoreboard players set #timer:timer timer.num 21600");
    }
}
