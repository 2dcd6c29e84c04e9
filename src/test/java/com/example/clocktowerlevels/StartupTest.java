// LV1: the program's start (README) runs every entrypoint of the three mods in one server with no error logged.
package com.example.clocktowerlevels;

import static com.example.HostTestSupport.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Keeps the real error stream so the finally block can put it back; without that, later tests
 * would keep writing into this test's buffer.
 */
class StartupTest {
    @TempDir Path dir;

    @Test
    void allThreeModsStartWithoutErrors() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so every line the mods print reaches the buffer before it is read
        // below.
        System.setErr(new PrintStream(log, true));
        List<String> out;
        try {
            Host host = Host.start(dir);
            out = host.run("join Alice", "tick 40", "stop");
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        // Copies the captured log to the real error stream so a failing run still shows it.
        err.print(text);
        has(List.of(text.split("\n")), "[clocktower_levels] ready");
        has(List.of(text.split("\n")), "[clocktower_cosmetics] ready");
        // Any "ERROR" or "Exception" anywhere in stderr fails the test, with the whole log as the
        // message.
        assertFalse(text.contains("ERROR") || text.contains("Exception"), text);
        has(out, "Achievements: 0 unlocked");
        has(out, "[host] server stopped");
    }
}
