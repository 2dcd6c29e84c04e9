// Stand-in for de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: a player's microphone packet reached the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
    public MicrophonePacketEvent(VoicechatServerApi api, MicrophonePacket packet, VoicechatConnection sender) {
        super(api, packet, sender, null);
    }
}
