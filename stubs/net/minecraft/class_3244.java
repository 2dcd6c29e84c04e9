// Stand-in for net.minecraft.server.network.ServerPlayNetworkHandler (intermediary class_3244): prints titles and XP bar changes, keeps what was sent.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3244 {
    public class_3222 field_14140; // player
    private final List<Object> sent = new ArrayList<>();
    private class_2748 lastXpBar;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    /** sendPacket: title and subtitle packets print {@code [Alice title] text} / {@code [Alice subtitle] text}; all are kept. */
    public void method_14364(Object packet) {
        // This stub only records packets and prints some of them, unlike the real handler, which
        // sends them over the connection.
        sent.add(packet);
        String name = field_14140.method_7334().getName();
        if (packet instanceof class_5904 title) standin.Out.line("[" + name + " title] " + title.standinText().getString());
        else if (packet instanceof class_5903 subtitle) standin.Out.line("[" + name + " subtitle] " + subtitle.standinText().getString());
        else if (packet instanceof class_2748 xp && !xp.equals(lastXpBar)) {
            // The XP bar the player sees: printed when it changes, as {@code [Alice xpbar] level 5, 40%}.
            lastXpBar = xp;
            standin.Out.line("[" + name + " xpbar] level " + xp.standinLevel() + ", " + Math.round(xp.standinProgress() * 100) + "%");
        }
    }

    /** Every packet sent to this player, oldest first. */
    public List<Object> standinSent() {
        return sent;
    }
}
