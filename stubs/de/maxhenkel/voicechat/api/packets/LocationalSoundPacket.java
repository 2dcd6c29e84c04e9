// Stand-in for de.maxhenkel.voicechat.api.packets.LocationalSoundPacket: a sound packet coming from a position.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class LocationalSoundPacket extends SoundPacket {
    public LocationalSoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData, long sequenceNumber, String category) {
        super(channelId, sender, opusEncodedData, sequenceNumber, category);
    }
}
