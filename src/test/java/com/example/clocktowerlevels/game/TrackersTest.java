// GF10 voice rooms from storage autoroom:rooms, GF11 night blindness in a CL28 night room.
package com.example.clocktowerlevels.game;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class TrackersTest {
    @TempDir Path dir;

    @Test
    void voiceRoomsAndNightBlindness() throws IOException {
        Host host = Host.start(dir);
        // The room spans 10 blocks on each axis from 0 60 0; both players start outside it.
        host.run("join Alice", "join Bob", "op Alice",
                "storage autoroom:rooms {room:{map05_3:{dim:\"clocktower:map05\",x:0,y:60,z:0,dx:10,dy:10,dz:10}}}",
                "Alice tp 60 64 60 clocktower:map05", "Bob tp 40 64 40 clocktower:map05", "tick 5");

        // GF10: the tracker tags Bob with the room he stands in and joins its voice group once
        List<String> out = host.run("Bob tp 5 64 5 clocktower:map05", "tick 40", "entities clocktower:map05");
        // Forty ticks inside produce exactly one join.
        assertEquals(1, out.stream().filter(l -> l.contains("voicechat join")).count(), String.join("\n", out));
        has(out, "[vanilla] voicechat join ar.map05_3");
        // The tag carries the room key.
        has(out, "tags=[autoroom.in-room-map05_3] at clocktower:map05 5.0 64.0 5.0");
        out = host.run("Bob tp 40 64 40 clocktower:map05", "tick 40", "entities clocktower:map05");
        // Leaving sends one leave and drops the tag.
        assertEquals(1, out.stream().filter(l -> l.equals("[vanilla] voicechat leave")).count(), String.join("\n", out));
        has(out, "tags=[] at clocktower:map05 40.0 64.0 40.0");

        // GF11: the room becomes a night room through a night teleport set inside it
        host.run("Alice tp 5 64 5 clocktower:map05", "tick 5");
        // Alice stands inside the room, so the teleport names that room and makes it a night room.
        has(host.run("Alice: /clevel night set-tp player1"), "Night teleport set: map05 player1 in autoroom.in-room-map05_3");
        host.run("Bob tp 5 64 5 clocktower:map05", "tick 5",
                "Bob tag add clock.night-phase", "Alice tag add clock.night-phase", "Alice tag add clock.storyteller");
        // Bob and Alice are both in night phase inside the room, yet only one entity is blinded.
        out = host.run("tick 20", "entities clocktower:map05");
        List<String> blinded = out.stream().filter(l -> l.contains("clock.night-room-blinded")).toList();
        assertEquals(1, blinded.size(), String.join("\n", out));
        hasNot(blinded, "clock.storyteller"); // the storyteller is spared
        // Ending Bob's night phase lifts the blindness.
        out = host.run("Bob tag remove clock.night-phase", "tick 20", "entities clocktower:map05");
        hasNot(out, "clock.night-room-blinded");
    }
}
