// Stand-in for de.maxhenkel.voicechat.api.ServerPlayer: the voice chat view of a Minecraft player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public class ServerPlayer {
    private final UUID uuid;
    private final Object player;

    public ServerPlayer(UUID uuid, Object player) {
        this.uuid = uuid;
        this.player = player;
    }

    public UUID getUuid() { return uuid; }

    /** The Minecraft player (a class_3222). */
    public Object getPlayer() { return player; }
}
