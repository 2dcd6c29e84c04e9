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
        host.run("join Alice", "join Bob", "op Alice",
                "storage autoroom:rooms {room:{map05_3:{dim:\"clocktower:map05\",x:0,y:60,z:0,dx:10,dy:10,dz:10},"
                        + "hall_1:{dim:\"clocktower:map05\",x:20,y:60,z:20,dx:10,dy:10,dz:10}}}",
                "Alice tp 40 64 40 clocktower:map05", "Bob tp 25 64 25 clocktower:map05", "tick 5");

        // GF10: only map rooms count
        List<String> out = host.run("Bob tp 5 64 5 clocktower:map05", "tick 5");
        has(out, "[vanilla] voicechat join ar.map05_3");
        has(out, "[vanilla] tag @s add autoroom.in-room-map05_3");
        host.run("Bob tag add autoroom.in-room-map05_3"); // what the vanilla tag command does
        hasNot(host.run("tick 5"), "voicechat");
        out = host.run("Bob tp 40 64 40 clocktower:map05", "tick 5");
        has(out, "[vanilla] tag @s remove autoroom.in-room-map05_3");
        has(out, "[vanilla] voicechat leave");

        // GF11: the room becomes a night room through a night teleport set inside it
        host.run("Alice tp 5 64 5 clocktower:map05", "Alice tag add autoroom.in-room-map05_3");
        has(host.run("Alice: /clevel night set-tp player1"), "Night teleport set: map05 player1 in autoroom.in-room-map05_3");
        host.run("Bob tp 5 64 5 clocktower:map05", "Bob tag add autoroom.in-room-map05_3",
                "Bob tag add clock.night-phase", "Alice tag add clock.night-phase", "Alice tag add clock.storyteller");
        out = host.run("tick 20", "entities clocktower:map05");
        List<String> blinded = out.stream().filter(l -> l.contains("clock.night-room-blinded")).toList();
        assertEquals(1, blinded.size(), String.join("\n", out));
        hasNot(blinded, "clock.storyteller"); // the storyteller is spared
        out = host.run("Bob tag remove clock.night-phase", "tick 20", "entities clocktower:map05");
        hasNot(out, "clock.night-room-blinded");
    }
}
