// Stand-in for net.minecraft.entity.LivingEntity (intermediary class_1309): health, status effects, equipment, damage.
package net.minecraft;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/**
 * Tracks health, status effects, equipment and sleeping in plain fields; damage passes
 * ServerLivingEntityEvents.ALLOW_DAMAGE and then comes straight off health, while effects tick
 * down each tick and round-trip through NBT with health.
 */
public class class_1309 extends class_1297 {
    private float health;
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private boolean sleeping;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.health = method_6063();
    }

    // ---- health and damage ----

    public float method_6063() {
        // Maximum health is fixed at 20 here, while the game reads the max-health attribute, so
        // changed attributes have no effect.
        return 20.0F;
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(method_6063(), health));
    }

    public boolean standinIsDead() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    /**
     * Damage as the game deals it: refused for invulnerable entities, then ServerLivingEntityEvents.ALLOW_DAMAGE is
     * asked; when allowed the health goes down. True when the damage was dealt.
     */
    public boolean standinDamage(class_1282 source, float amount) {
        if (method_31481() || standinIsDead() || standinInvulnerable()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Subtracts the raw amount with no armor, enchantment or resistance reduction, unlike the
        // game's damage path.
        method_6033(health - amount);
        return true;
    }

    // ---- status effects ----

    public boolean method_6092(class_1293 effect) {
        class_1293 old = effects.get(effect.method_5579());
        // A weaker effect is refused here; the game can keep it hidden under the stronger one and
        // restore it when that one ends.
        if (old != null && old.method_5578() > effect.method_5578()) return false;
        effects.put(effect.method_5579(), effect);
        return true;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.containsKey(effect);
    }

    public boolean method_6016(class_6880<class_1291> effect) {
        return effects.remove(effect) != null;
    }

    public Map<class_6880<class_1291>, class_1293> standinEffects() {
        return Collections.unmodifiableMap(effects);
    }

    // ---- equipment ----

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    // ---- sleeping ----

    public boolean method_6113() {
        return sleeping;
    }

    public void standinSetSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    @Override
    public void standinTick() {
        super.standinTick();
        for (Iterator<class_1293> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().standinTick()) it.remove();
        }
    }

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10548("Health", health);
        class_2499 list = new class_2499();
        for (class_1293 effect : effects.values()) {
            if (!(effect.method_5579() instanceof class_6880.class_6883<class_1291> ref)) continue;
            class_2487 e = new class_2487();
            e.method_10582("id", ref.standinId().toString());
            e.method_10569("duration", effect.method_5584());
            e.method_10569("amplifier", effect.method_5578());
            e.method_10556("ambient", effect.standinAmbient());
            e.method_10556("show_particles", effect.standinShowParticles());
            e.method_10556("show_icon", effect.standinShowIcon());
            list.add(e);
        }
        if (!list.isEmpty()) nbt.method_10566("active_effects", list);
        return nbt;
    }

    @Override
    public void method_5651(class_2487 nbt) {
        super.method_5651(nbt);
        if (nbt.method_10573("Health", 99)) method_6033(nbt.method_10583("Health"));
        if (nbt.method_10573("active_effects", 9)) {
            effects.clear();
            class_2499 list = nbt.method_10554("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                class_2960 id = class_2960.method_12829(e.method_10558("id"));
                if (id == null) continue;
                class_7923.<class_1291>standinRegistry("mob_effect").standinEntry(id).ifPresent(type -> method_6092(new class_1293(type,
                        e.method_10550("duration"), e.method_10550("amplifier"), e.method_10577("ambient"),
                        e.method_10577("show_particles"), e.method_10577("show_icon"))));
            }
        }
    }
}
