// CL10 and the spawn rules of MapSpawnState: /clevel setlobbyspawn, setmapspawn, listmapspawns, map goto, their
// refusals, and the saved spawns used again after a restart (lobby on a rejoin inside a map, map spawn on goto).
package com.example.clocktowerlevels.game.maps;

import static com.example.HostTestSupport.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class MapSpawnStateTest {
    @TempDir Path dir;

    /** Asserts where the player whose uuid starts with {@code uuid} is, as `entities` prints it. */
    static void at(Host host, String uuid, String place) {
        String line = has(host.run("entities"), "minecraft:player " + uuid);
        assertTrue(line.endsWith(" at " + place), line);
    }

    static final String ALICE = "10920508";

    @Test
    void spawnsAreSetListedUsedAndKeptOverARestart() throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");

        // With no spawn saved, the cave is listed at its default 1 64 1.
        has(host.run("Alice: /clevel listmapspawns"), "Cave: (default: 1, 64, 1)");
        host.run("Alice tp 5 70 5");
        has(host.run("Alice: /clevel setlobbyspawn"), "Lobby spawn set at 5.0, 70.0, 5.0");
        // setmapspawn is refused from the overworld, and setlobbyspawn from a map dimension.
        has(host.run("Alice: /clevel setmapspawn cave"), "You're not currently in the Cave dimension");

        has(host.run("Alice: /clevel map goto cave"), "Teleported to Cave");
        // Without a saved map spawn, goto lands at 0.5 64 0.5.
        at(host, ALICE, "clocktower:cave 0.5 64.0 0.5");
        has(host.run("Alice: /clevel setlobbyspawn"), "You're not in the overworld");
        host.run("Alice tp 10 70 20");
        has(host.run("Alice: /clevel setmapspawn cave"), "Spawn set for Cave at 10.0, 70.0, 20.0");
        has(host.run("Alice: /clevel listmapspawns"), "Cave: 10.0, 70.0, 20.0 (yaw 180)");
        has(host.run("Alice: /clevel setmapspawn nowhere"), "Unknown map: nowhere");
        host.run("stop");

        // Next start: Alice rejoins inside the map while the server is in the lobby phase -> the saved lobby spawn.
        host = Host.start(dir);
        // Alice was left inside the cave at the stop; rejoining during the lobby phase sends her
        // to the saved lobby spawn 5 70 5.
        has(host.run("join Alice"), "Welcome back! The previous game ended while the server was down");
        at(host, ALICE, "minecraft:overworld 5.0 70.0 5.0");
        has(host.run("Alice: /clevel map goto cave"), "Teleported to Cave");
        // The saved map spawn survives the restart and is used by goto.
        at(host, ALICE, "clocktower:cave 10.0 70.0 20.0");
        host.run("stop");
    }
}
