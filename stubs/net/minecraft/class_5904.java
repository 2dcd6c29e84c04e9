// Stand-in for net.minecraft.network.packet.s2c.play.TitleS2CPacket (intermediary class_5904): a title text.
package net.minecraft;

public record class_5904(class_2561 standinText) {
}
