// Stand-in for net.minecraft.network.packet.s2c.play.TitleFadeS2CPacket (intermediary class_5905): title fade-in/stay/fade-out ticks.
package net.minecraft;

public record class_5905(int standinFadeIn, int standinStay, int standinFadeOut) {
}
