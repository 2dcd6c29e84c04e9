// Stand-in for de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent: a static sound packet about to go to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public class StaticSoundPacketEvent extends SoundPacketEvent<StaticSoundPacket> {
    public StaticSoundPacketEvent(VoicechatServerApi api, StaticSoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver, source);
    }
}
