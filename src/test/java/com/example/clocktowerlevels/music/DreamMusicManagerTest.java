// MU1-MU5: Dream music over the voice chat plugin (ffmpeg stood in by a script that strips a WAV header), skip votes,
// admin commands and the volume item.
package com.example.clocktowerlevels.music;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test gets its own temporary server directory and starts a fresh host on it. The first test
 * also supplies a track and a shell script in place of the ffmpeg decoder, so it needs a file
 * system with POSIX permissions.
 */
class DreamMusicManagerTest {
    @TempDir Path dir;

    /** One second of a 48 kHz mono 16-bit square wave at +-8000 as a WAV file. */
    private static byte[] wav() {
        int samples = 48_000;
        // The WAV header is 44 bytes and the sample data is 48,000 samples × 2 bytes = 96,000
        // bytes, so the buffer holds 96,044 bytes. Little-endian order is what the RIFF format
        // uses for every number in the header.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 96,000 = 96,036, which is the file length minus the 8 bytes of
        // "RIFF" and the size field. The format chunk gives PCM (1), one channel and 48,000 Hz.
        // Its byte rate is 48,000 × 2 = 96,000 and its block align is 2 for 16-bit mono.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(48_000).putInt(96_000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // The sign flips every 48 samples: i = 0..47 gives +8000, and i = 48..95 gives -8000. That
        // makes one period every 96 samples, a 500 Hz square wave at 48 kHz.
        for (int i = 0; i < samples; i++) b.putShort((short) ((i / 48) % 2 == 0 ? 8000 : -8000));
        return b.array();
    }

    /**
     * Ticks the host until some output line contains the text, for at most 100 ticks. It returns
     * everything collected even when the text never appears, so the caller's has() fails and shows
     * the whole output.
     */
    private static List<String> tickUntil(Host host, String text) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // The check runs before each tick, and noneMatch is true on an empty list, so at least one
        // tick always happens.
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.contains(text)); i++) {
            out.addAll(host.run("tick"));
            // The pause gives wall-clock time to work that does not advance with ticks, such as
            // the external decoder process.
            Thread.sleep(20);
        }
        return out;
    }

    @Test
    void dreamMusicPlaysAtNightAndIsSkippedPausedAndResumed() throws Exception {
        Path music = Files.createDirectories(dir.resolve("config/clocktower_levels/dream_music"));
        // The status line later expects the track to be reported as "night song", taken from this
        // file name.
        Files.write(music.resolve("night_song.wav"), wav());
        Path ffmpeg = dir.resolve("ffmpeg");
        // The script shifts arguments away until $1 is "-i", so $2 is the input path. tail -c +45
        // then writes from byte 45 on, which skips the 44-byte header and leaves the raw 16-bit
        // samples.
        Files.writeString(ffmpeg, "#!/bin/sh\nwhile [ \"$1\" != \"-i\" ]; do shift; done\ntail -c +45 \"$2\"\n");
        // The script must be executable to be run as a process. setPosixFilePermissions throws on
        // a file system without POSIX permissions.
        Files.setPosixFilePermissions(ffmpeg, PosixFilePermissions.fromString("rwxr-xr-x"));
        // A system property is visible to the whole JVM, so it is cleared in the finally block.
        // Without that, other tests in the same run would pick up this script.
        System.setProperty("clocktower.music.ffmpeg", ffmpeg.toString());
        try {
            Host host = Host.start(dir);
            // Bob is not an op, so his /music pause is refused as an unknown command. Alice is an
            // op, so her reload runs and counts the one WAV file.
            List<String> out = host.run("join Alice", "join Bob", "join Carol", "join Dave", "op Alice",
                    "voice Alice join none", "voice Bob join none",
                    "Bob: /music skip", "Bob: /music status", "Bob: /music pause", "Alice: /music reload");
            has(out, "[Bob] There is no Dream music playing right now.");
            has(out, "[Bob] Dream music: paused, track=none, songs=1, skip=0/2");
            has(out, "[Bob] Unknown or incomplete command");
            has(out, "[Alice] Reloaded 1 Dream music track(s).");
            // Reloading the music folder leaves a README beside the tracks.
            assertTrue(Files.exists(music.resolve("README_DREAM_MUSIC.txt")));

            // MU3: a dreamer at night starts the queue on the botc_music channel
            host.run("clevel forcestart mansion", "tick 5", "Bob tag add clock.night-phase", "Bob tp 0 64 0 clocktower_levels:dream");
            // The first packet can take several ticks to appear while the track is decoded, so the
            // test waits for it instead of ticking a fixed number of times.
            out = tickUntil(host, "[voice] botc_music -> Bob");
            has(out, "[voice] botc_music -> Bob (peak 4000)");
            // Alice is not in Dream World and still receives the channel, at a lower peak than
            // Bob's.
            has(out, "[voice] botc_music -> Alice (peak 800)");
            has(host.run("hud"), "Now Playing:");

            // MU1: a third of the online players passes a skip vote
            out = host.run("Carol: /music status", "Bob: /music skip", "Bob: /music skip", "Carol: /music skip");
            has(out, "[Carol] Dream music: active, track=night song, songs=1, skip=0/2");
            // Dave never votes but sees the announcement, so vote messages go to every player.
            has(out, "[Dave] Bob voted to skip Dream music (1/2).");
            has(out, "[Bob] You have already voted to skip this track. 1/2");
            has(out, "[Dave] Dream music skip vote passed (2/2).");
            has(out, "[Dave] Skipping Dream music: night song");

            // MU2: pause holds through the night until resumed
            out = host.run("Alice: /music pause", "tick 60", "Carol: /music status");
            has(out, "[Alice] Paused Dream music. Use /music resume to allow auto-start again.");
            has(out, "[Carol] Dream music paused.");
            has(out, "[voice] botc_music stopped");
            has(out, "[Carol] Dream music: paused");
            hasNot(out, "-> Bob");
            out = host.run("Alice: /music resume");
            has(out, "[Alice] Resuming Dream music if someone is in Dream World.");
            // The resume reply is kept in out, and the ticks that follow are appended to it.
            out.addAll(tickUntil(host, "[voice] botc_music -> Bob"));
            has(out, "[voice] botc_music -> Bob");
            out = host.run("Alice: /music forceskip");
            has(out, "[Alice] Force-skipped Dream music.");

            // morning pauses the music
            out = host.run("Bob tag remove clock.night-phase", "tick 2", "Carol: /music status");
            has(out, "[Carol] Dream music: paused");
            host.run("stop");
        } finally {
            System.clearProperty("clocktower.music.ffmpeg");
        }
    }

    @Test
    void withoutMusicFilesTheNightIsNotFloodedWithWarnings() {
        Host host = Host.start(dir);
        // This directory has no music folder and no decoder property is set. The 200 ticks at
        // night must not keep repeating the missing-files warning.
        host.run("join Alice", "join Bob", "clevel forcestart mansion", "tick 5", "Bob tag add clock.night-phase",
                "Bob tp 0 64 0 clocktower_levels:dream");
        hasNot(host.run("tick 200"), "No Dream music files found");
    }

    @Test
    void volumeItemOpensTheVolumeScreen() {
        Host host = Host.start(dir);
        // A joining player gets the volume item in hotbar slot 8. Selecting that slot and using it
        // opens the screen.
        List<String> out = host.run("join Alice", "Alice inv", "Alice slot 8", "Alice use", "screen");
        has(out, "[Alice inv] 8: 1 minecraft:note_block \"BOTC Music Volume\"");
        has(out, "[screen] [title] BOTC Music Volume");
        // The screen shows a starting volume of 20%.
        has(out, "BOTC Music: 20%");
    }
}
