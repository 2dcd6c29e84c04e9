package com.example.clocktowerlevels.commands;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Routes command feedback to the player's chat, falling back to the command source. */
public final class CommandReply {

    private CommandReply() {}

    /** Normal feedback, not broadcast to other ops. */
    public static void to(class_2168 source, class_2561 message) {
        // Players get the message in their own chat. Other sources get plain feedback that is not
        // broadcast.
        class_3222 player = source.method_44023();
        if (player != null) {
            player.method_7353(message, false);
        } else {
            source.method_9226(() -> message, false);
        }
    }

    /**
     * Admin/operational feedback — also sent as command feedback broadcast to ops.
     */
    public static void admin(class_2168 source, class_2561 message) {
        // The true flag also broadcasts the feedback to ops. Non-player sources receive it only
        // through that call.
        class_3222 player = source.method_44023();
        if (player != null) {
            player.method_7353(message, false);
        }
        source.method_9226(() -> message, true);
    }
}
