/*
 * Marks music voice channels with a fixed high half in their UUID, and scales 16-bit PCM by a gain
 * clamped to 0-100 percent.
 */
package com.example.clocktowerlevels.music;

import java.util.UUID;

/** PCM gain helpers and music channel ids. */
public final class PcmVolume {
    private static final long MUSIC_NAMESPACE = 4849338049216401239L;

    private PcmVolume() { }

    public static UUID newMusicChannelId() {
        // Random low bits keep each id distinct, while isMusicChannel checks only the high half.
        return new UUID(MUSIC_NAMESPACE, UUID.randomUUID().getLeastSignificantBits());
    }

    public static boolean isMusicChannel(UUID id) {
        return id != null && id.getMostSignificantBits() == MUSIC_NAMESPACE;
    }

    public static int clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /** Returns a new scaled PCM buffer, leaving the input untouched. */
    public static short[] scaled(short[] input, int percent) {
        if (input == null) return null;
        final int volume = clamp(percent);
        short[] output = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            // Clamping keeps the factor at or below 1, so the cast back to short cannot overflow;
            // sample 1000 at 37 gives 370, and -1 at 50 gives Math.round(-0.5) = 0.
            output[i] = (short) Math.round(input[i] * (volume / 100.0D));
        }
        return output;
    }
}
