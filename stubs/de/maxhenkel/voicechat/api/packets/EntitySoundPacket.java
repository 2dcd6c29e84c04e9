// Stand-in for de.maxhenkel.voicechat.api.packets.EntitySoundPacket: a sound packet coming from an entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class EntitySoundPacket extends SoundPacket {
    public EntitySoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData, long sequenceNumber, String category) {
        super(channelId, sender, opusEncodedData, sequenceNumber, category);
    }
}
