// CL24, CL25: /clevel snapshot writes the pristine copy; /clevel resetmap only queues the map, which then
// cannot start; the next start puts the copy back and the map can start again. /clevel hardreset stops the server
// and the next start restores the map. A queued map with no pristine copy stays queued.
package com.example.clocktowerlevels.game.maps;

import static com.example.HostTestSupport.has;
import static com.example.clocktowerlevels.game.maps.MapSetupCommandsTest.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Checks that a map restore happens only across a restart. Each test places blocks in the cave
 * dimension, takes or skips a snapshot, queues a reset, stops the host and starts a new one on the
 * same directory, then reads the blocks back. While Cave is queued it refuses to start; a restore
 * done at start lets forcestart work again, and a queue with nothing to restore stays.
 */
class MapResetterTest {
    @TempDir Path dir;

    /**
     * The refusal forcestart prints while Cave waits for a restore, shared by two tests.
     */
    static final String REFUSED = "Cave is awaiting a safe pristine reset.";

    @Test
    void snapshotThenResetmapRestoresTheMapAtTheNextStart() throws Exception {
        Host host = Host.start(dir);
        // The stone at 1 60 1 is what the snapshot must bring back later.
        host.run("join Alice", "block 1 60 1 clocktower:cave minecraft:stone");

        List<String> out = await(host, "clevel snapshot cave", "Snapshot of");
        has(out, "Snapshotting Cave to pristine-maps/cave/");
        has(out, "Snapshot of Cave saved.");
        assertTrue(Files.isDirectory(dir.resolve("pristine-maps/cave")));

        host.run("block 1 60 1 clocktower:cave minecraft:gold_block", "block 2 60 1 clocktower:cave minecraft:dirt");
        has(host.run("clevel resetmap cave"), "Queued Cave for pristine restoration at the next server start. No live files were changed.");
        // resetmap touches no live blocks: the gold block stays until the restart.
        has(host.run("block 1 60 1 clocktower:cave"), "= minecraft:gold_block");
        has(host.run("clevel forcestart cave"), REFUSED);
        host.run("stop");

        host = Host.start(dir);
        // The restart put the snapshot back: stone returns, and the dirt placed after the snapshot
        // is air again.
        has(host.run("block 1 60 1 clocktower:cave"), "= minecraft:stone");
        has(host.run("block 2 60 1 clocktower:cave"), "= minecraft:air");
        host.run("join Alice");
        has(host.run("clevel forcestart cave"), "[Alice] Teleporting to Cave");
        host.run("stop");
    }

    @Test
    void hardresetStopsTheServerAndTheNextStartRestores() throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "block 1 60 1 clocktower:cave minecraft:stone");
        has(await(host, "clevel snapshot cave", "Snapshot of"), "Snapshot of Cave saved.");
        host.run("block 1 60 1 clocktower:cave minecraft:gold_block");

        List<String> out = host.run("clevel hardreset cave");
        has(out, "Queued Cave for hard reset.");
        has(out, "Stopping server in 5 seconds.");
        has(out, "[Alice] [Clocktower] Server stopping for Cave hard reset.");
        // 5 seconds is 100 ticks: after 95 the host still runs, and 10 more stop it.
        host.run("tick 95");
        assertFalse(host.stopped());
        has(host.run("tick 10"), "[host] server stopped");
        assertTrue(host.stopped());

        host = Host.start(dir);
        has(host.run("block 1 60 1 clocktower:cave"), "= minecraft:stone");
        host.run("join Alice");
        has(host.run("clevel forcestart cave"), "Teleporting to Cave");
        host.run("stop");
    }

    @Test
    void aQueuedMapWithoutPristineCopyStaysQueued() throws Exception {
        Host host = Host.start(dir);
        // No snapshot exists in this directory, so the queued restore has nothing to copy back.
        host.run("join Alice", "block 1 60 1 clocktower:cave minecraft:gold_block");
        has(host.run("clevel resetmap nowhere"), "Unknown map: nowhere");
        host.run("clevel resetmap cave", "stop");

        host = Host.start(dir);
        // The gold block survives the restart and the map stays refused.
        has(host.run("block 1 60 1 clocktower:cave"), "= minecraft:gold_block");
        host.run("join Alice");
        has(host.run("clevel forcestart cave"), REFUSED);
        host.run("stop");
    }
}
