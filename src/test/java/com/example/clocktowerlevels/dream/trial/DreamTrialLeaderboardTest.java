// Dream trial leaderboards: one board per place, the higher priority shown; new bests shown once rebuilt.
// The delayed first reset of a region keeps its template boards and its one trader and fisherman.
package com.example.clocktowerlevels.dream.trial;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.clocktowerlevels.dream.DreamWorldTest;

import standin.Host;

class DreamTrialLeaderboardTest {
    @TempDir Path dir;

    @Test
    void higherPriorityBoardShownWithNewBestOnceRebuilt() throws IOException {
        // One parkour trial, id 1, from 3,0,0 to 9,0,0 relative to the region origin.
        DreamWorldTest.prepare(dir, "count=1\ntrial.0.id=1\ntrial.0.type=parkour\ntrial.0.start=3,0,0\ntrial.0.finish=9,0,0\n");
        // The template's parkour board, owner-scoped once generated (priority 20), at 0.5 83.2 0.5 of Alice's region.
        Files.writeString(dir.resolve("pristine-maps/dream/default/leaderboards.properties"),
                "count=1\nboard.0.id=parkour:1\nboard.0.x=0.5\nboard.0.y=3.2\nboard.0.z=0.5\n");
        // One trader and one fisherman in the template; the counts of 1 below show the reset adds
        // no second copy.
        Files.writeString(dir.resolve("pristine-maps/dream/default/npcs.properties"),
                "count=2\nnpc.0.type=trader\nnpc.0.x=5\nnpc.0.z=5\nnpc.1.type=fisherman\nnpc.1.x=-5\nnpc.1.z=5\n");
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");
        host.run(DreamWorldTest.ASLEEP);
        // The delayed first reset (`clevel dream resetworld Alice`) runs the template again.
        List<String> out = host.run("tick 100", "entities clocktower_levels:dream");
        has(out, "[vanilla] setblock ~ ~-1 ~ minecraft:glowstone replace");
        has(out, "Parkour 1\\nTop Times");
        assertEquals(1, out.stream().filter(l -> l.contains("\"Dream Trader\"")).count(), String.join("\n", out));
        assertEquals(1, out.stream().filter(l -> l.contains("\"Dream Fisherman\"")).count(), String.join("\n", out));
        // A global Archery A2 board (priority 0, sorting first) set 2.25 ahead and 1.85 up from Alice: the same block.
        out = host.run("Alice tp 0.5 81.5 -1.5 clocktower_levels:dream", "Alice: /clevel dream leaderboard setfromplayer archery:A2",
                "Alice tp 3 80 0 clocktower_levels:dream", "tick 2", "Alice tp 9 80 0 clocktower_levels:dream", "tick 2");
        // From 0.5 81.5 -1.5, 2.25 ahead and 1.85 up is z 0.75 and y 83.35, so block 0 83 0, the
        // parkour board's block. Start to finish took two ticks, which is 0.10s at 20 ticks a
        // second.
        has(out, "New personal best: 0.10s");
        // Opening a map vote rebuilds the boards.
        out = host.run("clevel newgame", "Alice tp 0 80 0 clocktower_levels:dream", "tick 40", "entities clocktower_levels:dream");
        has(out, "MAP VOTE OPEN");
        // At the shared block the parkour board (priority 20) is kept, now listing the new time,
        // and the Archery A2 board is dropped.
        has(out, "Parkour 1\\nTop Times\\n1. Alice - 0.10s");
        hasNot(out, "Archery A2");
    }
}
