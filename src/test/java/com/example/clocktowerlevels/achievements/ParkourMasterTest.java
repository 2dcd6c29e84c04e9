// CL27 the Parkour Master checkpoint, GF12 the tracker that grants parkour_master (LV6), LV9 hasAchievement read by cosmetics.
package com.example.clocktowerlevels.achievements;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ParkourMasterTest {
    @TempDir Path dir;

    @Test
    void checkpointGrantsParkourMasterOnce() {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "op Alice", "Alice tp 10 70 10", "Bob tp 50 70 50");
        has(host.run("Alice: /clevel parkour info"), "[Alice] Parkour Master checkpoint is not set.");
        hasNot(host.run("Alice: /clevel parkour set 11"), "checkpoint set at"); // radius 0..10

        // The checkpoint is placed at Alice's position, 10 70 10.
        has(host.run("Alice: /clevel parkour set 2"),
                "[Alice] Parkour Master checkpoint set at minecraft:overworld 10 70 10 radius 2");
        has(host.run("Alice: /clevel parkour info"), "[Alice] Parkour Master checkpoint: minecraft:overworld 10 70 10 radius 2");

        // Alice stands in the cube; Bob is outside it until he steps in
        List<String> out = host.run("tick 10");
        has(out, "[broadcast] Alice has earned the achievement [Parkour Master]");
        has(out, "[Alice] +50g");
        hasNot(out, "Bob has earned");
        // 12 72 8 differs by exactly 2 on every axis, so the radius counts as inside.
        out = host.run("Bob tp 12 72 8", "tick 10");
        has(out, "[broadcast] Bob has earned the achievement [Parkour Master]");
        // LV9: the cosmetics shop sees the achievement and offers the Note Trail
        has(out, "clocktower_cosmetics:trails/notes");
        // Later ticks must not grant the achievement again to either player.
        hasNot(host.run("tick 20"), "has earned the achievement");

        has(host.run("Alice: /clevel parkour clear"), "[Alice] Parkour Master checkpoint cleared.");
        has(host.run("Alice: /clevel parkour info"), "Parkour Master checkpoint is not set.");
    }
}
