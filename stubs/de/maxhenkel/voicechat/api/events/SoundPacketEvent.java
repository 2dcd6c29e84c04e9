// Stand-in for de.maxhenkel.voicechat.api.events.SoundPacketEvent: a sound packet about to go to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

public class SoundPacketEvent<T extends SoundPacket> extends PacketEvent<T> {
    public static final String SOURCE_GROUP = "group";
    public static final String SOURCE_PROXIMITY = "proximity";
    public static final String SOURCE_SPECTATOR = "spectator";
    public static final String SOURCE_PLUGIN = "plugin";

    private final String source;

    public SoundPacketEvent(VoicechatServerApi api, T packet, VoicechatConnection sender, VoicechatConnection receiver, String source) {
        super(api, packet, sender, receiver);
        this.source = source;
    }

    /** "group", "proximity", "spectator" or "plugin". */
    public String getSource() { return source; }
}
