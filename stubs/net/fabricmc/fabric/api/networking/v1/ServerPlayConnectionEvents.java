// Stand-in for Fabric API's ServerPlayConnectionEvents: JOIN and DISCONNECT, fired by the host's join/leave lines.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = new Event<>(ls -> (h, p, s) -> { for (var l : ls) l.onPlayReady(h, p, s); });
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (h, s) -> { for (var l : ls) l.onPlayDisconnect(h, s); });

    public interface Join { void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}
