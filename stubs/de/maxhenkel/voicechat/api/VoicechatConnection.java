// Stand-in for de.maxhenkel.voicechat.api.VoicechatConnection: one player's voice chat connection and group.
package de.maxhenkel.voicechat.api;

import java.util.function.BooleanSupplier;

public class VoicechatConnection {
    private final ServerPlayer player;
    private final BooleanSupplier online;
    private Group group;
    private boolean disabled;

    public VoicechatConnection(ServerPlayer player, BooleanSupplier online) {
        this.player = player;
        this.online = online;
    }

    public ServerPlayer getPlayer() { return player; }
    public Group getGroup() { return group; }
    public boolean isInGroup() { return group != null; }
    public void setGroup(Group group) { this.group = group; }
    /**
     * Always true here; the real API tells whether the player has the mod installed.
     */
    public boolean isInstalled() { return true; }
    public boolean isConnected() { return online.getAsBoolean(); }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
