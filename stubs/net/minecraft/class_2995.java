// Stand-in for net.minecraft.scoreboard.ServerScoreboard (intermediary class_2995): the server's scoreboard, in memory.
package net.minecraft;

public class class_2995 extends class_269 {
    public class_2995() {
    }
}
