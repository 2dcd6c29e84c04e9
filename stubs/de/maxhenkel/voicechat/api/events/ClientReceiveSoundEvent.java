// Stand-in for de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent: the client received decoded audio it may change.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public class ClientReceiveSoundEvent extends ClientEvent {
    private final UUID id;
    private short[] rawAudio;

    public ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        super(false);
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The channel (or sender) id. */
    public UUID getId() { return id; }
    public short[] getRawAudio() { return rawAudio; }
    public void setRawAudio(short[] rawAudio) { this.rawAudio = rawAudio; }

    public static class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) { super(id, rawAudio); }
    }
}
