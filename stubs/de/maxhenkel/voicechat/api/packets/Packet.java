// Stand-in for de.maxhenkel.voicechat.api.packets.Packet: a voice packet.
package de.maxhenkel.voicechat.api.packets;

public interface Packet {
}
