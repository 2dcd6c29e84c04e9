// Stand-in for de.maxhenkel.voicechat.api.opus.OpusEncoder: "encodes" PCM as little-endian bytes (no real Opus).
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
    private boolean closed;

    public byte[] encode(short[] rawAudio) {
        if (closed) throw new IllegalStateException("Encoder is closed");
        byte[] out = new byte[rawAudio.length * 2];
        for (int i = 0; i < rawAudio.length; i++) {
            out[2 * i] = (byte) rawAudio[i];
            out[2 * i + 1] = (byte) (rawAudio[i] >> 8);
        }
        return out;
    }

    /**
     * Empty here, unlike a real Opus encoder, where resetting clears its coding state.
     */
    public void resetState() { }
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
}
