// GF4 the join hook, GF7 lobby damage protection.
package com.example.clocktowerlevels.events;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Drives a test host with text commands and checks the lines it prints. The first test joins Alice
 * twice, storing a level, an achievement and op between the joins, to show that the join syncs her
 * permission track, achievement count, book and XP bar from the stored record. The second hurts
 * her on and off the overworld, before and after a game starts.
 */
class PlayerEventsTest {
    @TempDir Path dir;

    @Test
    void joinSyncsRecordTitleAndBook() {
        Host host = Host.start(dir);
        List<String> out = host.run("join Alice", "tick", "Alice inv");
        has(out, "[vanilla] lp user Alice parent settrack clocktower_levels level0");
        has(out, "[Alice] Achievements: 0 unlocked — open the book in your inventory, or type /achievements.");
        has(out, "written_book \"Alice's Achievements\"");

        // Level 3, one granted achievement and op are stored, then Alice leaves so the next join
        // runs the hook again with this record.
        host.run("clevel setlevel Alice 3", "clevel achievements grant Alice clocktower_levels:parkour_master",
                "op Alice", "leave Alice");
        out = host.run("join Alice", "tick", "join Bob", "tick");
        has(out, "[vanilla] lp user Alice parent settrack clocktower_levels level3");
        has(out, "Alice has earned the achievement [Storyteller]"); // an operator without LuckPerms holds the clevel node
        // Two unlocked: the granted parkour_master plus Storyteller, earned on this join.
        has(out, "[Alice] Achievements: 2 unlocked");
        // Bob joins fresh without op, so his join announces nothing.
        hasNot(out, "Bob has earned");
        has(out, "[Alice xpbar] level 3, 0%");
    }

    @Test
    void damageOnlyOutsideTheLobbyOnceAGameRuns() throws IOException {
        Host host = Host.start(dir);
        host.run("join Alice");
        // Before newgame, damage is cancelled both in the overworld and on map05.
        has(host.run("Alice hurt 5"), "[host] damage cancelled");
        has(host.run("Alice tp 0 64 0 clocktower:map05", "Alice hurt 5"), "[host] damage cancelled");
        host.run("clevel newgame");
        // Once a game runs, 5 damage goes through on map05 (20 to 15.0), but the overworld still
        // cancels it.
        has(host.run("Alice hurt 5"), "[host] health 15.0");
        has(host.run("Alice tp 0 64 0 minecraft:overworld", "Alice hurt 5"), "[host] damage cancelled");
    }
}
