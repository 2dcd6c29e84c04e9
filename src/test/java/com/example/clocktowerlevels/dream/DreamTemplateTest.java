// Dream templates: a builder's area snapshotted into a template, then a new player's region generated from it.
package com.example.clocktowerlevels.dream;

import static com.example.HostTestSupport.has;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DreamTemplateTest {
    @TempDir Path dir;

    @Test
    void snapshotTemplateThenNewRegionGeneratedFromIt() throws IOException {
        // With null trials no template is written, so the default template comes only from the
        // snapshot.
        DreamWorldTest.prepare(dir, null);
        Host host = Host.start(dir);
        // The gold block sits one below and two blocks in z from where Alice stands (10 71 12),
        // inside the radius-2 snapshot.
        List<String> out = host.run("join Alice", "op Alice", "block 10 70 10 minecraft:overworld minecraft:gold_block",
                "Alice tp 10 71 12 minecraft:overworld", "Alice: /clevel dream template snapshottemplate default 2",
                "Alice: /clevel dream template templateinfo default");
        has(out, "[Alice] snapshotTemplate: true");
        // The spawn is where Alice stood: the snapshot centre, so offset 0,0,0 instead of the usual 0,2,0.
        has(out, "[Alice] template=default exists=true spawnOffset=0,0,0");
        out = host.run(DreamWorldTest.ASLEEP);
        out.addAll(host.run("entities clocktower_levels:dream"));
        // Alice's region (origin 0 80 0) runs the snapshot and she arrives on its spawn.
        has(out, "[vanilla] setblock ~ ~-1 ~-2 minecraft:gold_block replace");
        has(out, "at clocktower_levels:dream 0.5 80.0 0.5");
    }
}
