// Stand-in for net.minecraft.server.network.ServerPlayerInteractionManager (intermediary class_3225): the player's game mode.
package net.minecraft;

public class class_3225 {
    private final class_3222 player;
    private class_1934 gameMode = class_1934.field_9215;
    private class_1934 previousGameMode;

    public class_3225(class_3222 player) {
        this.player = player;
    }

    public class_1934 method_14257() {
        return gameMode;
    }

    public class_1934 standinPreviousGameMode() {
        return previousGameMode;
    }

    /** Sets the mode; false when it is already that mode. */
    boolean standinSetGameMode(class_1934 mode) {
        if (mode == gameMode) return false;
        previousGameMode = gameMode;
        gameMode = mode;
        return true;
    }
}
