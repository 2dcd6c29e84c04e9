// Stand-in for de.maxhenkel.voicechat.api.packets.SoundPacket: audio the server sends to a client.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class SoundPacket implements Packet {
    private final UUID channelId;
    private final UUID sender;
    private final byte[] opusEncodedData;
    private final long sequenceNumber;
    private final String category;

    public SoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData, long sequenceNumber, String category) {
        this.channelId = channelId;
        this.sender = sender;
        this.opusEncodedData = opusEncodedData;
        this.sequenceNumber = sequenceNumber;
        this.category = category;
    }

    public UUID getChannelId() { return channelId; }
    public UUID getSender() { return sender; }
    public byte[] getOpusEncodedData() { return opusEncodedData; }
    public long getSequenceNumber() { return sequenceNumber; }
    public String getCategory() { return category; }
}
