package com.example.clocktowerlevels.music;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

/**
 * Applies the player's local, client-side music volume to received Simple Voice Chat music.
 *
 * <p>Each client owns its personal music level and scales BOTC music PCM before Simple Voice Chat plays it.</p>
 */
public final class DreamMusicClientVolume {
    /**
     * The initial default is stored without clamping, so reads clamp as well as writes.
     */
    private static volatile int localVolumePercent = DreamMusicManager.defaultClientVolumePercent();

    private DreamMusicClientVolume() {
    }

    public static int localVolumePercent() {
        return PcmVolume.clamp(localVolumePercent);
    }

    public static void setLocalVolumePercent(int percent) {
        localVolumePercent = PcmVolume.clamp(percent);
    }

    public static float gain() {
        // For example, 75 percent gives a gain of 0.75.
        return localVolumePercent() / 100.0F;
    }

    public static void onReceiveMusic(ClientReceiveSoundEvent.StaticSound event) {
        // Only ids in the music namespace are scaled. All other voice audio passes through
        // unchanged.
        if (event == null || !PcmVolume.isMusicChannel(event.getId())) {
            return;
        }

        short[] audio = event.getRawAudio();
        // Null or empty buffers are left as received.
        if (audio != null && audio.length > 0) {
            event.setRawAudio(PcmVolume.scaled(audio, localVolumePercent()));
        }
    }
}
