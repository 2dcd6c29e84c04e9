// Stand-in for de.maxhenkel.voicechat.api.VoicechatServerApi: the server side of Simple Voice Chat.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    Group getGroup(UUID groupId);

    Collection<Group> getGroups();

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    AudioPlayer createAudioPlayer(AudioChannel audioChannel, OpusEncoder encoder, Supplier<short[]> audioSupplier);

    void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet);
}
