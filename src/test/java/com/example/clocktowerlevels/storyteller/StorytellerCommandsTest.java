// ST9-ST14: timed spectating, private listening with its voice relay, the recovery journal, travellers.
package com.example.clocktowerlevels.storyteller;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class StorytellerCommandsTest {
    @TempDir Path dir;

    /** A game running on clocktower:mansion by day: Alice op, Bob seated in voice group lobby, Carol/Dave/Eve talking in group g1. */
    private Host gameByDay() throws Exception {
        Host host = withMap();
        host.run("clevel forcestart mansion", "tick 5",
                "Bob tag add clock.player1", "Carol tag add clock.player2", "storage clock:book {state:\"day\"}",
                "voice Bob join lobby", "voice Carol join g1", "voice Dave join g1", "voice Eve join g1");
        return host;
    }

    private Host withMap() throws Exception {
        // Starts the host with five players and makes Alice an op. No game is started here.
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "join Carol", "join Dave", "join Eve", "op Alice");
        return host;
    }

    /**
     * Matches whole lines exactly and counts repeats, so a relay sent twice can be told apart from
     * one sent once.
     */
    private static long count(List<String> out, String line) {
        return out.stream().filter(line::equals).count();
    }

    @Test
    void spectateEndsByItselfOrWhenStopped() throws Exception {
        Host host = Host.start(dir);
        // Two ticks pass in far less than a second, so the 1-second session is still running. The
        // session ends on wall-clock time, not on ticks.
        List<String> out = host.run("join Alice", "join Bob", "op Alice", "Alice: /clockspectate Bob 1", "tick 2");
        has(out, "[Bob] Timed spectator mode: 1 seconds. Your microphone is muted.");
        has(out, "[Alice] Started 1-second spectator session for Bob.");
        hasNot(out, "session ended");
        // Sleeping just over the session length lets the next tick find the time used up.
        Thread.sleep(1100);
        out = host.run("tick", "Alice: /clocklisten status");
        has(out, "[Bob] Temporary spectator session ended: Time finished.");
        has(out, "[Alice] Timed spectator/listening sessions: 0; recovery pending: 0.");

        // The second start for Bob is refused while his first session runs. Bob is not an op, so
        // he cannot use the command at all.
        out = host.run("Alice: /clockspectate Bob 60", "Alice: /clockspectate Bob 60", "Alice: /clockspectate stop Bob",
                "Bob: /clockspectate Alice");
        has(out, "[Alice] This player already has a session or recovery pending. Stop it first.");
        has(out, "[Bob] Temporary spectator session ended: Stopped by Storyteller.");
        has(out, "[Bob] Unknown or incomplete command");
    }

    @Test
    void listenByDayRelaysTheGroupOnceAndMutesTheListener() throws Exception {
        Host host = gameByDay();
        // refusals: same group, unseated listener, target in no group, night
        List<String> out = host.run("Alice: /clocklisten Carol Dave 30", "Alice: /clocklisten Dave Carol 30",
                "voice Alice join none", "Alice: /clocklisten Bob Alice 30",
                "storage clock:book {state:\"night\"}", "Alice: /clocklisten Bob Carol 30", "storage clock:book {state:\"day\"}");
        has(out, "[Alice] The listener is already in that conversation.");
        has(out, "[Alice] Choose a living, seated player as the listener.");
        has(out, "[Alice] That player is not in a voice group.");
        has(out, "[Alice] Private listening is a daytime action.");
        hasNot(out, "Started");

        // Carol's speech reaches Bob through the plugin relay and reaches Dave and Eve as normal
        // group speech. Bob's own microphone packets are dropped during the session.
        out = host.run("Alice: /clocklisten Bob Carol 30", "tick", "voice Carol talk", "voice Bob talk", "Alice: /clocklisten status");
        has(out, "[Bob] Private listening: 30 seconds. Your microphone is muted; your camera follows Carol.");
        has(out, "[Alice] Started 30-second listening session for Bob.");
        // Exactly one relayed line is expected. A second one would mean the group is relayed more
        // than once.
        assertEquals(1, count(out, "[voice] Carol -> Bob (plugin)"), String.join("\n", out));
        has(out, "[voice] Carol -> Dave");
        has(out, "[voice] Carol -> Eve");
        has(out, "[voice] Bob microphone packet cancelled");
        has(out, "[Alice] Timed spectator/listening sessions: 1; recovery pending: 0.");

        // endhere: ends where the listener is; the microphone works again and nothing more is relayed
        out = host.run("Alice: /clocklisten endhere Bob", "voice Carol talk", "voice Bob talk", "Alice: /clocklisten status");
        has(out, "[Bob] Temporary spectator session ended: Player state cleared.");
        hasNot(out, "-> Bob");
        hasNot(out, "Bob microphone packet cancelled");
        has(out, "[Alice] Timed spectator/listening sessions: 0; recovery pending: 0.");

        // stop: back to the listener's own voice group
        out = host.run("voice Bob join lobby", "Alice: /clocklisten Bob Carol 30", "Alice: /clocklisten stop Bob", "voice Bob talk");
        has(out, "[Bob] Temporary spectator session ended: Stopped by Storyteller.");
        has(out, "[voice] Bob -> nobody (alone in group lobby)");

        // the tick ends a session when night falls
        out = host.run("Alice: /clocklisten Bob Carol 30", "storage clock:book {state:\"night\"}", "tick");
        has(out, "[Bob] Temporary spectator session ended: Night began.");
    }

    @Test
    void restartDuringASessionRestoresTheListenerOnJoin() throws Exception {
        Host host = gameByDay();
        has(host.run("Alice: /clocklisten Bob Carol 600"), "[Alice] Started 600-second listening session for Bob.");
        // the server dies without stopping; a new process starts on the same world
        Host restarted = Host.start(dir);
        // The first status runs before anyone joins and shows the pending recovery. Bob's join
        // consumes it, so the second status shows 0.
        List<String> out = restarted.run("clocklisten status", "join Alice", "join Bob", "clocklisten status");
        has(out, "[console] Timed spectator/listening sessions: 0; recovery pending: 1.");
        has(out, "[Bob] Temporary spectator session ended: Recovered an interrupted spectator session.");
        has(out, "[console] Timed spectator/listening sessions: 0; recovery pending: 0.");
        restarted.run("stop");
    }

    @Test
    void travellerJoinsAndIsExiled() throws Exception {
        Host host = withMap();
        host.run("Alice: /clockrole create thief2 traveller Thief Steals votes");
        // Before a game starts, the traveller list works but adding a traveller is refused.
        List<String> out = host.run("clocktraveller list", "clocktraveller add Alice thief2 good");
        has(out, "[console] thief2 - Thief");
        has(out, "No active game; start a map first.");

        // Bob already holds player1. cook2 was never created in this test, so it is not a
        // traveller role. Alice is therefore added as player3, the first free seat after player1
        // and player2.
        out = host.run("clevel forcestart mansion", "tick 5", "Bob tag add clock.player1", "Carol tag add clock.player2",
                "Dave tag add clock.storyteller", "storage clock:book {state:\"day\"}",
                "storage clock:grimoire {players:{player1:{mc_name:\"Bob\",role:\"thief2\"}}}",
                "clocktraveller add Bob thief2 good", "clocktraveller add Alice cook2 good",
                "clocktraveller add Alice thief2 good", "entities clocktower:mansion", "screen");
        has(out, "This player already has a seat or is a Storyteller");
        has(out, "Choose a registered Traveller role");
        // Eve has no seat and is not the storyteller, yet she sees the announcement too.
        has(out, "[Eve] Alice joined as Thief (Traveller).");
        has(out, "[Alice] Alice joined as Thief (Traveller).");
        has(out, "[console] Added Alice to player3 as good Thief.");
        has(out, "[screen] Thief");
        has(out, "[screen] TRAVELLER");
        // Exactly one player must carry both the new seat tag and the traveller tag.
        assertEquals(1, out.stream().filter(l -> l.startsWith("[entity] minecraft:player")
                && l.contains("clock.player3") && l.contains("clock.traveller")).count(), String.join("\n", out));

        // An exile at night is refused, and the first exile by day succeeds. The repeat is refused
        // because Alice is already exiled. Bob has thief2 in the grimoire but was never added as a
        // traveller, so his exile is refused too.
        out = host.run("storage clock:book {state:\"night\"}", "clocktraveller exile Alice",
                "storage clock:book {state:\"day\"}", "clocktraveller exile Alice", "clocktraveller exile Alice", "clocktraveller exile Bob");
        has(out, "Resolve exile during the day.");
        has(out, "[vanilla] function clock:refresh-votes");
        has(out, "[Bob] Alice was exiled. This was not an execution.");
        has(out, "Traveller is already exiled.");
        has(out, "That player is not an active traveller.");
    }
}
