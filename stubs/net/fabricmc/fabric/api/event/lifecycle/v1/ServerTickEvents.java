// Stand-in for Fabric API's ServerTickEvents: fired around every stand-in server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = new Event<>(ls -> s -> { for (var l : ls) l.onStartTick(s); });
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(ls -> s -> { for (var l : ls) l.onEndTick(s); });

    public interface StartTick { void onStartTick(MinecraftServer server); }
    public interface EndTick { void onEndTick(MinecraftServer server); }
}
