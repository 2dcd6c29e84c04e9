// Stand-in for de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent: an entity sound packet about to go to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public class EntitySoundPacketEvent extends SoundPacketEvent<EntitySoundPacket> {
    public EntitySoundPacketEvent(VoicechatServerApi api, EntitySoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver, source);
    }
}
