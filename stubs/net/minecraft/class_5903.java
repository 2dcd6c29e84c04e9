// Stand-in for net.minecraft.network.packet.s2c.play.SubtitleS2CPacket (intermediary class_5903): a subtitle text.
package net.minecraft;

public record class_5903(class_2561 standinText) {
}
