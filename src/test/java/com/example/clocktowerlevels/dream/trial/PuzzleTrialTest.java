// Dream puzzles: Simon Says, Memory Tiles and Sound Match built with /clevel dream puzzle and played.
package com.example.clocktowerlevels.dream.trial;

import static com.example.HostTestSupport.has;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.clocktowerlevels.dream.DreamWorldTest;

import standin.Host;

class PuzzleTrialTest {
    @TempDir Path dir;

    /**
     * Starts with a space so it can be appended straight after coordinates.
     */
    static final String DREAM = " clocktower_levels:dream";

    /** The first match of a pattern in the printed lines: its groups. */
    static java.util.regex.Matcher find(List<String> out, String regex) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
        for (String line : out) {
            java.util.regex.Matcher m = p.matcher(line);
            if (m.find()) return m;
        }
        // Throws with the whole output when no line matches.
        throw new AssertionError("no line matching " + regex + " in\n" + String.join("\n", out));
    }

    /**
     * A bare ~ has an empty offset and means 0: "" gives 0 and "-2" gives -2.
     */
    static int rel(String n) { return n.isEmpty() ? 0 : Integer.parseInt(n); }

    @Test
    void simonMemoryAndSoundBuiltAndPlayed() throws IOException {
        DreamWorldTest.prepare(dir, null);
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");
        host.run(DreamWorldTest.ASLEEP);
        // Simon Says, built facing south from 0 80 0 (the region origin): buttons at z 3, lamps at z 4, start at 2 81 3.
        List<String> out = host.run("Alice tp 0 80 0" + DREAM, "Alice: /clevel dream puzzle createsimonpuzzle 1",
                "clevel dream coins set Alice 1000", "Alice: /clevel dream trader unlocktrial simon_1", "hud",
                "block 2 81 3" + DREAM + " minecraft:oak_button", "Alice use 2 81 3", "hud", "tick 30", "hud");
        has(out, "[hud] Simon Says 1 · watch");
        has(out, "[hud] Repeat the sequence");
        // The first lit lamp of the shown sequence; its x offset may be empty or negative.
        java.util.regex.Matcher lamp = find(out, "setblock ~(-?\\d*) ~(\\d+) ~4 minecraft:redstone_lamp\\[lit=true\\]");
        // Each button sits at z 3 in front of its lamp's x and y. wrong picks another column: -1
        // when the lit lamp is at 0, otherwise 0.
        int x = rel(lamp.group(1)), y = 80 + rel(lamp.group(2)), wrong = x == 0 ? -1 : 0;
        out = host.run("block " + x + " " + y + " 3" + DREAM + " minecraft:oak_button", "Alice use " + x + " " + y + " 3", "hud", "tick 60",
                "block " + wrong + " " + y + " 3" + DREAM + " minecraft:oak_button", "Alice use " + wrong + " " + y + " 3", "hud");
        has(out, "[hud] Score 1 · +5 Dream Coins · next round");
        has(out, "[Alice actionbar] New Simon Says best: 1");
        has(out, "[hud] Wrong button! Final score: 1");

        // Memory Tiles from 0 80 20 facing south: a 5-wide lamp floor at y 79 from z 22, its start trigger at 0 79 21.
        out = host.run("Alice tp 0 80 20" + DREAM, "Alice: /clevel dream puzzle creatememorypuzzle 1",
                "Alice: /clevel dream trader unlocktrial memory_1", "Alice tp 0 80 21" + DREAM, "tick 2", "hud");
        has(out, "[hud] Memory Tiles 1 · memorise the path");
        // The lit lamps show the path: one tile in the first row, then per row the tile ahead and maybe one sideways.
        boolean[][] lit = new boolean[4][5];
        // Columns run towards negative x, so column c is at x -c; rows run from z 22 to 25.
        for (int row = 0; row < 4; row++) for (int col = 0; col < 5; col++)
            lit[row][col] = has(host.run("block " + (-col) + " 79 " + (22 + row) + DREAM), "[block]").contains("lit=true");
        List<String> walk = new java.util.ArrayList<>(List.of("tick 45", "hud"));
        int col = 0;
        while (!lit[0][col]) col++;
        for (int row = 0; row < 4; row++) {
            walk.add("Alice tp " + (-col) + " 80 " + (22 + row) + DREAM);
            walk.add("tick");
            // A sideways tile is looked for on the lower column first, then on the higher one.
            int side = col > 0 && lit[row][col - 1] ? col - 1 : col < 4 && lit[row][col + 1] ? col + 1 : col;
            // The first row has a single tile, so row 0 never steps sideways.
            if (row > 0 && side != col) {
                col = side;
                walk.add("Alice tp " + (-col) + " 80 " + (22 + row) + DREAM);
                walk.add("tick");
            }
        }
        // Level 2 has five rows: a sixth-row tile is off the path.
        walk.addAll(List.of("tick 45", "Alice tp 0 80 27" + DREAM, "tick", "hud"));
        out = host.run(walk.toArray(String[]::new));
        has(out, "[Alice actionbar] Memory Tiles level 1 solved. +5 Dream Coins.");
        has(out, "[hud] Wrong tile! Memory floor removed.");

        // Sound Match from 20 80 0 facing south: answer buttons at 20-i 80 2 over pods at z 3, the start button at 22 81 0.
        out = host.run("Alice tp 20 80 0" + DREAM, "Alice: /clevel dream puzzle createsoundpuzzle 1",
                "Alice: /clevel dream trader unlocktrial sound_1", "block 22 81 0" + DREAM + " minecraft:oak_button",
                "block 20 80 2" + DREAM + " minecraft:oak_button", "block 19 80 2" + DREAM + " minecraft:oak_button", "block 18 80 2" + DREAM + " minecraft:oak_button",
                "block 17 80 2" + DREAM + " minecraft:oak_button", "block 16 80 2" + DREAM + " minecraft:oak_button",
                "Alice use 22 81 0", "tick 5", "hud");
        has(out, "[vanilla] setblock ~22 ~1 ~ minecraft:oak_button[face=wall,facing=north,powered=false] replace");
        has(out, "[hud] Sound Match · score 0 · choose the sound");
        // At most five guesses.
        for (int tries = 0; ; tries++) {
            int pod = soundAnswer(out);
            out = host.run("Alice use " + (20 - pod) + " 80 2", "tick 5", "hud");
            // Two cues share magma_block: a wrong guess between them starts a fresh round.
            if (!String.join("\n", out).contains("Wrong sound!") || tries == 4) break;
            out = host.run("Alice use 22 81 0", "tick 5");
        }
        has(out, "[Alice actionbar] Sound Match correct. +5 Dream Coins.");
        // (answer + 1) % 5 is always another pod, so this guess is wrong; with answer 4 it picks
        // pod 0 at x 20.
        out = host.run("Alice use " + (20 - (soundAnswer(out) + 1) % 5) + " 80 2", "hud");
        has(out, "[Alice actionbar] Sound Match ended. Streak: 1");
        has(out, "[hud] Wrong sound! Final streak: 1");

        // A region reset pastes the unlocked puzzles' saved layouts again.
        out = host.run("clevel dream resetworld Alice");
        has(out, "[vanilla] setblock ~ ~3 ~4 minecraft:redstone_lamp[lit=false] replace");
        has(out, "[vanilla] setblock ~ ~-1 ~22 minecraft:redstone_lamp[lit=false] replace");
        has(out, "[vanilla] setblock ~20 ~-1 ~3 minecraft:podzol replace");
    }

    /** The pod (0-4) showing the block of the sound played, above its button's backing: cues as listed in SoundMatchingPuzzle. */
    static int soundAnswer(List<String> out) throws IOException {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String source = Files.readString(Path.of("src/main/java/com/example/clocktowerlevels/dream/trial/SoundMatchingPuzzle.java"));
        // The latest cue: replays of an earlier round may come first.
        String sound = find(out.reversed(), "playsound (\\S+) master").group(1);
        // A cue's third string is the sound played, and its fourth is the block shown on the
        // answer pod.
        String block = find(List.of(source), "new SoundCue\\(\"[^\"]*\", \"[^\"]*\", \"" + java.util.regex.Pattern.quote(sound) + "\", \"([^\"]+)\"").group(1);
        for (int pod = 0; pod < 5; pod++) {
            // Pod p shows its block at x 20-p, one up, at z 3; pod 2 is ~18 ~1 ~3.
            String line = "setblock ~" + (20 - pod) + " ~1 ~3 " + block + " replace";
            if (out.stream().anyMatch(l -> l.endsWith(line))) return pod;
        }
        throw new AssertionError("no pod shows " + block);
    }
}
