// Stand-in for Fabric API's ServerEntityEvents: fired when an entity is added to / removed from a stand-in world.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (e, w) -> { for (var l : ls) l.onLoad(e, w); });
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(ls -> (e, w) -> { for (var l : ls) l.onUnload(e, w); });

    public interface Load { void onLoad(class_1297 entity, class_3218 world); }
    public interface Unload { void onUnload(class_1297 entity, class_3218 world); }
}
