// CL17-CL23: the mapper's /clevel map workflow: catalogue, vote books, voice rooms, death cutscene (set and run),
// clock board, finish (spawn + clock + snapshot + voting) and clearsetup.
package com.example.clocktowerlevels.game.maps;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Exercises the operator's /clevel map commands, checking their replies and the map list line that
 * sums each map's setup. Several commands depend on where the player stands: room, death-point and
 * finish commands refuse outside the map dimension and work after map goto. The snapshot taken by
 * finish completes asynchronously, so await keeps ticking the host until the expected line
 * appears.
 */
class MapSetupCommandsTest {
    @TempDir Path dir;

    /** Runs {@code command}, then ticks until a line with {@code text} appears (the snapshot copy runs off the server thread). */
    static List<String> await(Host host, String command, String text) throws InterruptedException {
        List<String> out = new ArrayList<>(host.run(command));
        // At most 200 rounds with a 25 ms sleep each bound the wait to about 5 seconds plus tick
        // time; if the text never shows, the gathered lines are returned and the caller's has
        // assertion fails listing them.
        for (int i = 0; i < 200 && out.stream().noneMatch(l -> l.contains(text)); i++) {
            out.addAll(host.run("tick"));
            Thread.sleep(25);
        }
        return out;
    }

    @Test
    void catalogueVoteBooksAndVoiceRooms() throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice");

        // CL17
        has(host.run("Alice: /clevel map add map01 Harbour"), "Configured map slot map01 as Harbour");
        has(host.run("Alice: /clevel map rename map01 Old Harbour"), "Renamed map01 to Old Harbour");
        has(host.run("Alice: /clevel map enable map01"), "Enabled Old Harbour for lobby voting.");
        // The list line starts [vote] while a map is enabled for voting and [off] once disabled.
        has(host.run("Alice: /clevel map list"), "[vote] map01 — Old Harbour | clock not saved | rooms 0 | night TP 0 | spawn default");
        has(host.run("Alice: /clevel map disable map01"), "Disabled Old Harbour from lobby voting.");
        has(host.run("Alice: /clevel map list"), "[off] map01 — Old Harbour");
        // map65 is not a known slot, so add refuses it.
        has(host.run("Alice: /clevel map add map65 X"), "Unknown map: map65");

        // CL18
        has(host.run("Alice: /clevel map votebook"), "Gave you a fresh Map Vote book preview with 3 enabled map(s).");
        // refreshvote needs an open vote: refused before newgame, accepted after, and forceend
        // closes that vote again.
        has(host.run("Alice: /clevel map refreshvote"), "No map vote is currently open");
        host.run("clevel newgame");
        has(host.run("Alice: /clevel map refreshvote"), "Refreshed Map Vote books for the current vote with 3 enabled map(s).");
        host.run("clevel forceend");

        // CL19
        has(host.run("Alice: /clevel map newroom"), "Stand inside a BOTC map dimension before creating a voice room.");
        host.run("Alice: /clevel map goto cave");
        List<String> out = host.run("Alice: /clevel map newroom");
        has(out, "[vanilla] function autoroom:create-room-named {name:\"cave_1\"}");
        has(out, "Gave mapper markers for voice room cave_1 -> autoroom.1");
        has(host.run("Alice: /clevel map roomkit hall"), "Gave mapper markers for voice room hall -> autoroom.hall");
        // Writing the rooms storage directly gives Cave two rooms, so removeroom drops cave_1 and
        // clearrooms removes the one left.
        host.run("storage autoroom:rooms {room:{cave_1:{dim:\"clocktower:cave\",x:-5,y:60,z:-5,dx:10,dy:10,dz:10},"
                + "cave_2:{dim:\"clocktower:cave\",x:50,y:60,z:50,dx:4,dy:4,dz:4}}}");
        out = host.run("Alice: /clevel map rooms");
        has(out, "Saved voice rooms for Cave: 2");
        has(out, "cave_1 -> ");
        has(host.run("Alice: /clevel map removeroom"), "Removed voice room cave_1 from Cave only.");
        has(host.run("Alice: /clevel map clearrooms cave"), "Removed 1 voice room(s) for Cave");
        has(host.run("Alice: /clevel map rooms"), "No saved voice rooms found for Cave.");
        host.run("stop");
    }

    @Test
    void deathCutsceneAndClockBoard() throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "join Bob");

        // CL20
        has(host.run("Alice: /clevel map death set audience"), "Stand inside the map dimension before setting a death cutscene point.");
        host.run("Alice: /clevel map goto cave");
        has(host.run("Alice: /clevel map death set audience"), "Saved audience death cutscene point for Cave");
        has(host.run("Alice: /clevel map death setplank"), "Saved plank death cutscene point for Cave");
        host.run("Alice tp 2 64 2");
        has(host.run("Alice: /clevel map death set return"), "Saved return death cutscene point for Cave");
        has(host.run("Alice: /clevel map death setplankblock"), "Saved plank block for Cave.");
        has(host.run("Alice: /clevel map death addaudience"), "Added audience camera slot for Cave.");
        List<String> out = host.run("Alice: /clevel map death status");
        has(out, "ready=true");
        has(out, "return=clocktower:cave 2.000 64.000 2.000");

        // CL21
        has(host.run("Alice: /clevel mapdeath execute"), "No ready map death cutscene setup is available");
        host.run("Bob tag add clock.marked", "Bob tp 3 64 3 clocktower:cave");
        out = host.run("Alice: /clevel mapdeath execute");
        has(out, "Started map execution cutscene.");
        has(out, "[Bob title] Walk the plank");
        // the audience carries the cutscene tag, so it is locked back to its slot every 10 ticks
        has(host.run("Alice tp 20 64 20", "tick 10", "entities clocktower:cave"),
                "tags=[clock.map-death-cutscene] at clocktower:cave 0.5 64.0 0.5");
        // 300 ticks later the execute cutscene runs the kill function; the survive cutscene
        // started below does not.
        out = host.run("tick 300");
        has(out, "[vanilla] function clock:kill-player");
        // The mark is added again for the survive run.
        host.run("Bob tag add clock.marked");
        has(host.run("Alice: /clevel map death survive"), "Started map survival cutscene.");
        out = host.run("tick 300");
        hasNot(out, "function clock:kill-player");
        has(host.run("Alice: /clevel map death clear"), "Cleared death cutscene setup for Cave");
        has(host.run("Alice: /clevel map death status"), "No death cutscene setup saved for cave.");

        // CL22
        has(host.run("Alice: /clevel map saveclock cave"), "No current Clocktower positions to save for Cave");
        // saveclock reads clock:positions: two signs and a bell give 2 signs, 0 vote lights,
        // bell=true.
        host.run("storage clock:positions {sign:{s1:{x:1,y:64,z:1},s2:{x:2,y:64,z:1}},bell:{x:3,y:64,z:3}}");
        has(host.run("Alice: /clevel map saveclock cave"),
                "Saved Clocktower board setup for Cave (2 signs, 0 vote lights, bell=true, guillotine=false)");
        // Emptying the positions first shows that activate uses the saved setup, not current
        // storage.
        host.run("storage clock:positions {}");
        has(host.run("Alice: /clevel map activate cave"), "Activated saved board setup for Cave");
        // Activation also enables the map for voting; clearsetup drops the clock and turns voting
        // off.
        has(host.run("Alice: /clevel map list"), "[vote] cave — Cave | clock 2 signs/0 lights");
        has(host.run("Alice: /clevel map clearsetup cave"), "Cleared setup for Cave: clock=true, rooms=0, spawn=false, nightTP=0.");
        has(host.run("Alice: /clevel map list"), "[off] cave — Cave | clock not saved");
        has(host.run("Alice: /clevel map activate cave"), "No saved board setup exists for Cave");
        host.run("stop");
    }

    @Test
    void finishSavesSpawnClockAndSnapshotThenEnablesVoting() throws Exception {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "Alice: /clevel map add map01 Harbour");

        // finish refuses until Alice stands in the map.
        has(host.run("Alice: /clevel map finish map01"), "Stand in Harbour before finishing it.");
        host.run("storage clock:positions {sign:{s1:{x:1,y:64,z:1}}}");
        host.run("Alice: /clevel map goto map01", "Alice tp 7 65 8");
        // A snapshot that cannot be written (pristine-maps is a file) leaves voting as it was.
        Files.writeString(dir.resolve("pristine-maps"), "not a folder");
        has(await(host, "Alice: /clevel map finish map01", "Snapshot failed"), "Snapshot failed for Harbour. Voting was not changed");
        has(host.run("Alice: /clevel map list"), "[off] map01 — Harbour");
        // Removing the file lets the next finish create the pristine-maps folder.
        Files.delete(dir.resolve("pristine-maps"));

        List<String> out = await(host, "Alice: /clevel map finish map01", "Finished Harbour");
        has(out, "Snapshotting finished map Harbour to pristine-maps/map01/.");
        has(out, "Finished Harbour and added it to lobby voting. clock=true, rooms=0, nightTP=0");
        assertTrue(Files.isDirectory(dir.resolve("pristine-maps/map01")));
        has(host.run("Alice: /clevel map list"), "[vote] map01 — Harbour | clock 1 signs/0 lights | rooms 0 | night TP 0 | spawn saved");
        // finish saved Alice's position 7 65 8 as the map spawn.
        has(host.run("Alice: /clevel listmapspawns"), "Harbour: 7.0, 65.0, 8.0");

        // clearsetup now reports spawn=true and returns the list line to defaults and [off].
        has(host.run("Alice: /clevel map clearsetup map01"), "Cleared setup for Harbour: clock=true, rooms=0, spawn=true, nightTP=0.");
        has(host.run("Alice: /clevel map list"), "[off] map01 — Harbour | clock not saved | rooms 0 | night TP 0 | spawn default");

        host.run("stop");
    }
}
