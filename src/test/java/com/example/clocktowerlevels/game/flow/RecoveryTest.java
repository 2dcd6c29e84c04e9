// GF6 crash recovery and GF14 bundled content, both carried out by a restart: a game that was running when the
// server stopped becomes a pending wipe and a player who rejoins inside the map goes to the lobby, wiped; the
// shipped the_bank_job.json is copied to config/clocktower/content/ and imported on the first start only.
package com.example.clocktowerlevels.game.flow;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static com.example.clocktowerlevels.game.flow.FlowOrchestratorTest.ALICE;
import static com.example.clocktowerlevels.game.flow.FlowOrchestratorTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class RecoveryTest {
    @TempDir Path dir;

    @Test
    void aGameRunningAtStopIsWipedAndItsPlayersReturnToTheLobby() throws Exception {
        Host host = Host.start(dir);
        // The server stops while the game is still PLAYING, which is the state the next start has
        // to recover from.
        host.run("join Alice", "join Bob", "clevel forcestart cave", "Alice give minecraft:diamond 2");
        host.run("stop");

        host = Host.start(dir);
        has(host.run("clevel status"), "Phase: LOBBY");
        has(host.run("join Alice"), "[Alice] Welcome back! The previous game ended while the server was down — returning you to the lobby.");
        at(host, ALICE, "minecraft:overworld 0.0 100.0 0.0"); // ModConfig's lobby spawn
        hasNot(host.run("Alice inv"), "minecraft:diamond");
        // a player already in the lobby is left alone
        hasNot(host.run("join Carol"), "Welcome back!");
        // The cave that was running at the stop is now a pending wipe, so it cannot start again
        // yet.
        has(host.run("clevel forcestart cave"), "Cave is awaiting a safe pristine reset.");
        host.run("stop");
    }

    @Test
    void bundledContentIsCopiedAndImportedOnce() throws Exception {
        String bundled;
        try (InputStream in = RecoveryTest.class.getResourceAsStream("/clocktower/the_bank_job.json")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path copy = dir.resolve("config/clocktower/content/the_bank_job.json");

        // The first start on an empty directory installs the bundled file; its log goes to stderr,
        // which is captured here.
        String log = stderrOf(() -> Host.start(dir).run("stop"));
        assertTrue(log.contains("Installed The Bank Job"), log);
        assertEquals(bundled, Files.readString(copy));

        // The copy is overwritten with a minimal file whose trailing space would vanish if the
        // next start rewrote or reinstalled it.
        Files.writeString(copy, "{\"format\":1,\"roles\":[],\"scripts\":[]} ");
        log = stderrOf(() -> Host.start(dir).run("stop"));
        assertFalse(log.contains("Installed The Bank Job"), log);
        // The replaced content must still load without a startup failure, and the file must come
        // back byte for byte.
        assertFalse(log.contains("Custom content startup failed"), log);
        assertEquals("{\"format\":1,\"roles\":[],\"scripts\":[]} ", Files.readString(copy));
    }

    /**
     * System.err is swapped only for the run and restored in the finally block, even if the run
     * throws, so later output goes to the real stream.
     */
    private static String stderrOf(Supplier<?> run) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            run.get();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }
}
