// GF2, GF3, GF5, CL6-CL8: the game flow on a map dimension: the vote closes and starts the game on the winner's
// saved spawn, a death respawns on it, /clevel wipeinv, the postgame timer returns everyone to the saved lobby spawn;
// /clevel forcestart, /clevel lobby and /clevel forceend, and the starts that are refused.
package com.example.clocktowerlevels.game.flow;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class FlowOrchestratorTest {
    @TempDir Path dir;

    /**
     * Leading characters of each player's uuid as `entities` prints it; `at` matches on them, so
     * they must stay in step with the uuids the host gives Alice and Bob.
     */
    static final String ALICE = "10920508";
    static final String BOB = "faa5dca3";

    /** Asserts where the player whose uuid starts with {@code uuid} is, as `entities` prints it. */
    static void at(Host host, String uuid, String place) {
        String line = has(host.run("entities"), "minecraft:player " + uuid);
        assertTrue(line.endsWith(" at " + place), line);
    }

    /** Alice (op) and Bob online; lobby spawn 5 70 5 and Cave spawn 10 70 20 saved; Alice back in the overworld. */
    static Host lobbyWithSpawns(Path dir) throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "join Bob",
                "Alice tp 5 70 5", "Alice: /clevel setlobbyspawn",
                "Alice: /clevel map goto cave", "Alice tp 10 70 20", "Alice: /clevel setmapspawn cave",
                "Alice tp 0.5 64 0.5 minecraft:overworld");
        return host;
    }

    @Test
    void voteStartsTheGameRespawnsOnTheMapAndPostgameReturnsToLobby() throws Exception {
        Host host = lobbyWithSpawns(dir);

        // GF2
        has(host.run("clevel newgame"), "MAP VOTE OPEN");
        has(host.run("Bob: /cvote cave"), "Vote cast: Cave");
        // 600 ticks is 30 seconds at 20 ticks per second, long enough for the vote to count down
        // through its 10s and 1s warnings and close.
        List<String> out = host.run("tick 600");
        has(out, "Vote closing in 10s");
        has(out, "Vote closing in 1s");
        has(out, "WINNER: Cave");
        has(out, "[Bob] Teleporting to Cave");
        at(host, BOB, "clocktower:cave 10.0 70.0 20.0");

        // GF5: the stand-in respawns in the overworld; the handler puts Bob back on the map spawn.
        host.run("Bob tp 30 64 30");
        has(host.run("Bob hurt 20"), "Bob died and respawned");
        at(host, BOB, "clocktower:cave 10.0 70.0 20.0");

        // CL8
        host.run("Bob give minecraft:diamond 3");
        // The count of 2 is both online players, Alice and Bob; Bob's diamonds must go and the
        // achievements book must come back.
        has(host.run("Alice: /clevel wipeinv"), "Wiped inventory of 2 player(s) and re-issued the achievements book.");
        out = host.run("Bob inv");
        hasNot(out, "minecraft:diamond");
        has(out, "Bob's Achievements");

        // GF3
        host.run("clevel endgame draw");
        has(host.run("tick 300"), "DISCUSSION TIME");
        // A diamond picked up during discussion must be gone after the return, so the return to
        // lobby wipes inventories again.
        host.run("Bob give minecraft:diamond 1");
        // After 300 + 5700 = 6000 ticks from the draw, the 60s warning has shown but nobody has
        // moved; the next 300 ticks (15 s) pass the 10s warning and the return itself.
        out = host.run("tick 5700");
        has(out, "Returning to lobby in 60s");
        hasNot(out, "Back to the lobby!");
        out = host.run("tick 300");
        has(out, "Returning to lobby in 10s");
        has(out, "[Bob] Back to the lobby!");
        has(out, "Cave is queued for reset.");
        at(host, BOB, "minecraft:overworld 5.0 70.0 5.0");
        hasNot(host.run("Bob inv"), "minecraft:diamond");
        has(host.run("clevel status"), "Phase: LOBBY");
        host.run("stop");
    }

    @Test
    void forcestartLobbyAndForceend() throws Exception {
        Host host = lobbyWithSpawns(dir);

        // CL6 and its refusals
        has(host.run("clevel forcestart nowhere"), "Unknown map: nowhere");
        has(host.run("clevel status"), "Phase: LOBBY");
        List<String> out = host.run("clevel forcestart cave");
        has(out, "Force-starting on Cave");
        has(out, "[Alice] Teleporting to Cave");
        at(host, ALICE, "clocktower:cave 10.0 70.0 20.0");
        has(host.run("clevel status"), "Phase: PLAYING");

        // CL7 /clevel lobby
        host.run("Alice give minecraft:diamond 2");
        out = host.run("Alice: /clevel lobby");
        has(out, "[vanilla] execute as @a run function clock:revive-player");
        has(out, "[vanilla] execute as @a[tag=clock.socialspy-on] run socialspy none");
        has(out, "Returned everyone to lobby.");
        at(host, ALICE, "minecraft:overworld 5.0 70.0 5.0");
        out = host.run("Alice inv");
        hasNot(out, "minecraft:diamond");
        has(out, "Alice's Achievements");
        // the played map is now queued for a reset
        has(host.run("clevel forcestart cave"), "Cave is awaiting a safe pristine reset.");
        has(host.run("clevel status"), "Phase: LOBBY");

        // CL7 /clevel forceend, from a running game on another map
        has(host.run("clevel forcestart map01"), "[Alice] Teleporting to Map 01");
        out = host.run("Alice: /clevel forceend");
        has(out, "Force-reset state machine. Phase: PLAYING → LOBBY; running /lobby now.");
        has(out, "Returned everyone to lobby.");
        at(host, ALICE, "minecraft:overworld 5.0 70.0 5.0");
        // forceend queues the map it ended, just as /clevel lobby did for the cave.
        has(host.run("clevel forcestart map01"), "Map 01 is awaiting a safe pristine reset.");
        host.run("stop");
    }
}
