// Stand-in for de.maxhenkel.voicechat.api.audiochannel.AudioPlayer: pulls 20 ms PCM frames into a channel (driven by standin.VoiceHost ticks).
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import java.util.function.Supplier;
import standin.VoiceHost;

public class AudioPlayer {
    private final AudioChannel channel;
    private final OpusEncoder encoder;
    private final Supplier<short[]> supplier;
    private boolean started;
    private boolean playing;
    private long frames;

    public AudioPlayer(AudioChannel channel, OpusEncoder encoder, Supplier<short[]> supplier) {
        this.channel = channel;
        this.encoder = encoder;
        this.supplier = supplier;
    }

    /**
     * In Simple Voice Chat this starts a thread that sends a frame every 20 ms. Here it only sets
     * flags and tells VoiceHost, which pulls frames through standinNextFrame.
     */
    public void startPlaying() {
        if (started) return;
        started = true;
        playing = true;
        VoiceHost.standinStarted(this);
    }

    public void stopPlaying() {
        if (!playing) return;
        playing = false;
        VoiceHost.standinStopped(this, "stopped");
    }

    public boolean isPlaying() { return playing; }
    public boolean isStopped() { return started && !playing; }

    public AudioChannel standinChannel() { return channel; }
    public OpusEncoder standinEncoder() { return encoder; }
    public long standinFrames() { return frames; }

    /** Stand-in: the next frame, or null (the player stops) when the supplier has no more audio. */
    public short[] standinNextFrame() {
        if (!playing) return null;
        short[] frame = supplier.get();
        if (frame == null) {
            playing = false;
            VoiceHost.standinStopped(this, "finished");
            return null;
        }
        frames++;
        return frame;
    }
}
