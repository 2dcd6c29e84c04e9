// Stand-in for Fabric API's ServerLivingEntityEvents: ALLOW_DAMAGE, asked before a stand-in entity takes damage.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(ls -> (e, s, a) -> {
        for (var l : ls) if (!l.allowDamage(e, s, a)) return false;
        return true;
    });

    public interface AllowDamage { boolean allowDamage(class_1309 entity, class_1282 source, float amount); }
}
