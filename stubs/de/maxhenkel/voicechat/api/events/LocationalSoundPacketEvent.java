// Stand-in for de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent: a locational sound packet about to go to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public class LocationalSoundPacketEvent extends SoundPacketEvent<LocationalSoundPacket> {
    public LocationalSoundPacketEvent(VoicechatServerApi api, LocationalSoundPacket packet, VoicechatConnection sender, VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver, source);
    }
}
