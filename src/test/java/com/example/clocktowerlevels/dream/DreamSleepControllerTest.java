// DR5: a creative storyteller who steps into a dreamer's seat room wakes her.
package com.example.clocktowerlevels.dream;

import static com.example.HostTestSupport.has;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class DreamSleepControllerTest {
    @TempDir Path dir;

    @Test
    void creativeStorytellerInTheRoomWakesItsDreamer() {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "join Bob", "op Bob", "Bob tag add clock.storyteller");
        host.run(DreamWorldTest.ASLEEP);
        // the room's tag is the autoroom datapack's, given to whoever stands in player1's room
        List<String> out = host.run("Bob: /gamemode creative", "Bob tag add autoroom.in-room-mansion_r1", "tick", "hud");
        has(out, "[hud] You awake suddenly");
    }
}
