// Stand-in for net.minecraft.client.MinecraftClient (intermediary class_310): the one in-process client, bound to one player.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private class_634 networkHandler;
    private class_3222 boundPlayer;

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    // setScreen: the previous screen is removed, the new one is initialised at the window's scaled size.
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.standinInit(this, window.method_4486(), window.method_4502());
        }
    }

    public void execute(Runnable task) {
        task.run();
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    // The bound player, as the server currently holds it (looked up by UUID), or null when not bound.
    public class_3222 standinPlayer() {
        MinecraftServer server = MinecraftServer.standinCurrent();
        class_3222 live = boundPlayer == null || server == null ? null : server.method_3760().method_14602(boundPlayer.method_5667());
        return live != null ? live : boundPlayer;
    }

    public static class_310 standinBind(class_3222 player) {
        INSTANCE.boundPlayer = player;
        INSTANCE.field_1724 = new class_746(player);
        INSTANCE.field_1687 = new class_638(INSTANCE);
        INSTANCE.networkHandler = new class_634();
        return INSTANCE;
    }

    // The bound player disconnected: the open screen is dropped (without callbacks) and the client leaves the game.
    public static void standinUnbind() {
        INSTANCE.field_1755 = null;
        INSTANCE.boundPlayer = null;
        INSTANCE.field_1724 = null;
        INSTANCE.field_1687 = null;
        INSTANCE.networkHandler = null;
    }

    public static boolean standinIsBound(class_3222 player) {
        class_3222 bound = INSTANCE.boundPlayer;
        if (bound == null || player == null) {
            return false;
        }
        UUID id = bound.method_5667();
        return bound == player || (id != null && id.equals(player.method_5667()));
    }
}
