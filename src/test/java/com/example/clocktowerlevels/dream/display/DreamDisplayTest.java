// Dream displays: saved display anchors rendered on entry; trial leaderboards at one place.
package com.example.clocktowerlevels.dream.display;

import static com.example.HostTestSupport.has;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DreamDisplayTest {
    @TempDir Path dir;

    @Test
    void ownerAnchorSurvivesRestartAndRendersOnEntry() throws IOException {
        Host host = Host.start(dir);
        // Origin 0 80 0 and anchor block 2 81 0 give the offset 2 1 0, which must survive the save
        // and stop.
        List<String> out = host.run("join Alice", "op Alice",
                "Alice: /clevel dream display setownerspot blockpos Alice corkboard 0 80 0 2 81 0 90", "save", "stop");
        has(out, "[Alice] setOwnerSpot: done");
        // A second start on the same directory sees only what was saved.
        host = Host.start(dir);
        host.run("join Alice", "op Alice");
        host.run(com.example.clocktowerlevels.dream.DreamWorldTest.ASLEEP);
        out = host.run("entities clocktower_levels:dream");
        // Alice's region origin is 0 80 0: the anchor's offset (2 1 0) is kept across the restart.
        String board = has(out, "minecraft:text_display");
        // Style and position are checked on one line, so both belong to the same display.
        org.junit.jupiter.api.Assertions.assertTrue(board.contains("clock_display_corkboard") && board.contains(" 2.4 83.3 0.5 "), board);
        has(out, "No journal notes synced yet.");
    }
}
