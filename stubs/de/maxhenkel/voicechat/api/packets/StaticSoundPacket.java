// Stand-in for de.maxhenkel.voicechat.api.packets.StaticSoundPacket: a sound packet heard the same everywhere.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class StaticSoundPacket extends SoundPacket {
    public StaticSoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData, long sequenceNumber, String category) {
        super(channelId, sender, opusEncodedData, sequenceNumber, category);
    }
}
