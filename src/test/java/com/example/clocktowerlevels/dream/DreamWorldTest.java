// Dream World: falling asleep in a seat room, the owner's region generated from a template, parkour, leave/rejoin.
package com.example.clocktowerlevels.dream;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Public because other test classes reuse prepare, ASLEEP and the region layout it sets up.
 */
public class DreamWorldTest {
    @TempDir Path dir;

    /** A map dimension and, when given, a default Dream template (dream.mcfunction plus trials.properties). */
    public static void prepare(Path dir, String trials) throws IOException {
        // Null trials writes no template at all, leaving the host to generate regions without a
        // default template.
        if (trials == null) return;
        Path template = dir.resolve("pristine-maps/dream/default");
        Files.createDirectories(template);
        // The glowstone setblock is a marker that lets the tests spot each run of the template in
        // the host output.
        Files.writeString(template.resolve("dream.mcfunction"), "setblock ~ ~-1 ~ minecraft:glowstone replace\n");
        Files.writeString(template.resolve("trials.properties"), trials);
    }

    /** Alice, seated in player1's room of a running game at night, falls asleep (DR3). */
    public static final String[] ASLEEP = {"clevel forcestart mansion", "tick 5", "Alice tag add clock.player1", "Alice tag add autoroom.in-room-mansion_r1",
            "Alice: /clevel night set-tp player1", "Alice tag add clock.night-phase", "tick 610", "hud", "tick 150"};

    /**
     * Removes every line that contains the text; the tests use it to drop the many "air replace"
     * lines before searching the output.
     */
    static List<String> without(List<String> out, String text) {
        List<String> kept = new ArrayList<>();
        for (String line : out) if (!line.contains(text)) kept.add(line);
        return kept;
    }

    @Test
    void fallAsleepIntoTemplateRegionPlayParkourAndRejoin() throws Exception {
        // Trial offsets are relative to the region origin 0 80 0, so the start, checkpoint and
        // finish stand at x 3, 6 and 9 on y 80.
        prepare(dir, "count=1\ntrial.0.id=1\ntrial.0.type=parkour\ntrial.0.start=3,0,0\ntrial.0.checkpoints=6,0,0\ntrial.0.finish=9,0,0\n");
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");
        List<String> out = without(host.run(java.util.Arrays.copyOfRange(ASLEEP, 0, 10)), "air replace");
        has(out, "[hud] You begin to feel tired...");
        // The fade starts ~9 ticks into these 100 and lasts 2 s; its text shows once a quarter faded in.
        host.run("tick 100");
        // This is a wall-clock wait: a quarter of the 2 s fade is 0.5 s, so 800 ms is past the
        // point where the text appears.
        Thread.sleep(800);
        has(host.run("hud"), "Entering Dream World");
        out.addAll(without(host.run("tick 150"), "air replace"));
        has(out, "[vanilla] setblock ~ ~-1 ~ minecraft:glowstone replace");
        // The teleports probe the trial in order: start at x 3, the finish at x 9 too early, the
        // checkpoint at x 6, then the finish again; each "tick 2" lets the host notice the new
        // position.
        out = host.run("entities clocktower_levels:dream", "Alice: /clockscript",
                "Alice tp 3 80 0 clocktower_levels:dream", "tick 2", "Alice inv",
                "Alice tp 9 80 0 clocktower_levels:dream", "tick 2",
                "Alice tp 6 80 0 clocktower_levels:dream", "tick 2",
                "Alice tp 9 80 0 clocktower_levels:dream", "tick 2");
        // The spawn is the origin 0 80 0 plus the usual offset 0,2,0, with the block centred at
        // .5.
        has(out, "at clocktower_levels:dream 0.5 82.0 0.5");
        has(out, "[Alice actionbar] Parkour 1 started");
        has(out, "\"[Dream] Leave Parkour\"");
        has(out, "Complete all checkpoints first.");
        has(out, "[Alice actionbar] Checkpoint 1");
        has(out, "+20 Dream Coins — Parkour complete");
        has(out, "New personal best:");
        // The delayed first reset (`clevel dream resetworld Alice`) ran the template a second time.
        out = host.run("tick 2", "leave Alice", "join Alice", "tick 25", "entities clocktower:mansion");
        // Leaving and rejoining pauses the parkour and brings Alice back to the mansion map, not
        // the Dream.
        has(out, "Parkour paused.");
        has(out, "at clocktower:mansion");
    }

    @Test
    void boughtParkourTwoIsCopiedIntoTheBuyersRegion() throws IOException {
        // Alice's default template holds only Parkour 1; Parkour 2, priced at 125, is defined only
        // in the bob template.
        prepare(dir, "count=1\ntrial.0.id=1\ntrial.0.type=parkour\ntrial.0.start=3,0,0\ntrial.0.finish=9,0,0\n");
        Path bob = dir.resolve("pristine-maps/dream/bob");
        Files.createDirectories(bob);
        Files.writeString(bob.resolve("dream.mcfunction"), "setblock ~ ~-1 ~ minecraft:stone replace\n");
        Files.writeString(bob.resolve("trials.properties"), "count=1\ntrial.0.id=2\ntrial.0.type=parkour\ntrial.0.unlockCost=125\ntrial.0.start=0,0,5\ntrial.0.finish=0,0,9\n");
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "join Bob", "op Bob");
        // The array is cloned so that ASLEEP stays intact for the other tests; entries 2 to 4 are
        // replaced so that Bob is seated in player2's room.
        String[] both = ASLEEP.clone();
        both[2] = "Bob tag add clock.player2";
        both[3] = "Bob tag add autoroom.in-room-mansion_r2";
        both[4] = "Bob: /clevel night set-tp player2";
        // Only the first five steps run for Bob: the game start and his seat, without the night
        // phase.
        host.run(java.util.Arrays.copyOfRange(both, 0, 5));
        // Alice's steps start at index 2, so the game that is already running is not started
        // again.
        List<String> out = without(host.run(java.util.Arrays.copyOfRange(ASLEEP, 2, ASLEEP.length)), "air replace");
        // Only the bob template writes stone, so this line shows its function being run.
        has(out, "[vanilla] setblock ~ ~-1 ~ minecraft:stone replace");
        out = host.run("entities clocktower_levels:dream", "Alice tp 0 80 5 clocktower_levels:dream", "tick 2");
        // Before buying, standing on Parkour 2's start at z 5 does not start it.
        hasNot(out, "Parkour 2 started");
        out = host.run("clevel dream coins set Alice 200", "Alice: /clevel dream trader spawn", "Alice interact clocktower.dream_trader",
                "click Buy Parkour 2 - 125 DC", "hud", "Alice tp 0 80 4 clocktower_levels:dream", "tick 2", "Alice tp 0 80 5 clocktower_levels:dream", "tick 2");
        // After the purchase, Alice steps off to z 4 and back onto z 5, so the start is entered
        // anew and now triggers.
        has(out, "[hud] Unlocked and equipped Parkour 2");
        has(out, "[Alice actionbar] Parkour 2 started");
    }
}
