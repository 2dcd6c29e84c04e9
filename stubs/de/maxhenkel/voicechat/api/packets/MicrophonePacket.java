// Stand-in for de.maxhenkel.voicechat.api.packets.MicrophonePacket: audio a player's microphone sent to the server.
package de.maxhenkel.voicechat.api.packets;

public class MicrophonePacket implements Packet {
    private final byte[] opusEncodedData;
    private final long sequenceNumber;
    private final boolean whispering;

    public MicrophonePacket(byte[] opusEncodedData, long sequenceNumber, boolean whispering) {
        this.opusEncodedData = opusEncodedData;
        this.sequenceNumber = sequenceNumber;
        this.whispering = whispering;
    }

    public byte[] getOpusEncodedData() { return opusEncodedData; }
    public long getSequenceNumber() { return sequenceNumber; }
    public boolean isWhispering() { return whispering; }
}
