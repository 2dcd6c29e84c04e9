// Stand-in for net.minecraft.network.packet.s2c.play.ExperienceBarUpdateS2CPacket (intermediary class_2748): the XP bar values.
package net.minecraft;

public record class_2748(float standinProgress, int standinLevel, int standinTotal) {
}
