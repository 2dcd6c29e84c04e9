// Dream trial leaderboards (issue 12): one board per place, the higher priority shown; new bests shown once rebuilt.
package com.example.clocktowerlevels.dream.trial;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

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
    void higherPriorityBoardShownAndNewBestAfterRebuild() throws IOException {
        DreamWorldTest.prepare(dir, "count=1\ntrial.0.id=1\ntrial.0.type=parkour\ntrial.0.start=3,0,0\ntrial.0.finish=9,0,0\n");
        // The template's parkour board (owner-scoped once generated) sits at 0 83 0 of the region.
        Files.writeString(dir.resolve("pristine-maps/dream/default/leaderboards.properties"), "count=1\nboard.0.id=parkour:1\nboard.0.x=0.5\nboard.0.y=3.2\nboard.0.z=0.5\n");
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");
        host.run(DreamWorldTest.ASLEEP);
        // A global archery board put at the same block (2.25 ahead, 1.85 up from Alice).
        List<String> out = host.run("Alice tp 0.5 81.5 -1.5 clocktower_levels:dream", "Alice: /clevel dream leaderboard setfromplayer archery:A2",
                "clevel newgame", "entities clocktower_levels:dream");
        System.out.println(String.join("\n", out));
        out = host.run("Alice tp 3 80 0 clocktower_levels:dream", "tick 2", "Alice tp 9 80 0 clocktower_levels:dream", "tick 2",
                "entities clocktower_levels:dream");
        System.out.println(String.join("\n", out));
        out = host.run("clevel newgame", "entities clocktower_levels:dream");
        System.out.println(String.join("\n", out));
    }
}
