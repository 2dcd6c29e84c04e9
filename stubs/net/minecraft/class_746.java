// Stand-in for net.minecraft.client.network.ClientPlayerEntity (intermediary class_746): the client's view of its player.
package net.minecraft;

import java.util.UUID;

import standin.Out;

public class class_746 {
    private final class_3222 player;

    public class_746(class_3222 player) {
        this.player = player;
    }

    // sendMessage: a client-side message to the local player.
    public void method_7353(class_2561 message, boolean overlay) {
        Out.line("[client " + player.method_5477().getString() + (overlay ? " actionbar" : "") + "] " + message.getString());
    }

    public UUID method_5667() {
        return player.method_5667();
    }

    public class_2561 method_5477() {
        return player.method_5477();
    }

    public class_3222 standinServerPlayer() {
        return player;
    }
}
