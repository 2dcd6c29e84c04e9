// Stand-in for net.minecraft.entity.ItemEntity (intermediary class_1542): a dropped stack; picked up by a player standing on it.
package net.minecraft;

/**
 * Counts pickup delay and age each tick, despawning at 6000 ticks or when empty, and hands the
 * stack to touching players; unlike the game's item entity it never falls or merges with nearby
 * drops.
 */
public class class_1542 extends class_1297 {
    private static final int NEVER = 32767;

    private class_1799 stack;
    private int pickupDelay;
    private int itemAge;
    private boolean neverDespawn;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.standinItem, world);
        standinSetPos(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }

    public void method_6979(class_1799 stack) {
        this.stack = stack;
    }

    public void method_6982(int ticks) {
        pickupDelay = ticks;
    }

    public int standinPickupDelay() {
        return pickupDelay;
    }

    public void method_35190() {
        neverDespawn = true;
    }

    public boolean standinNeverDespawn() {
        return neverDespawn;
    }

    @Override
    public class_2561 method_5477() {
        return method_16914() ? super.method_5477() : stack.method_7964();
    }

    /** One tick: pickup delay (32767 = never), despawn after 6000 ticks, pickup by a player whose box grown by 1 (0.5 up/down) touches it. */
    @Override
    public void standinTick() {
        super.standinTick();
        if (method_31481()) return;
        if (pickupDelay > 0 && pickupDelay != NEVER) pickupDelay--;
        if (!neverDespawn && ++itemAge >= 6000) {
            method_31472();
            return;
        }
        if (stack.method_7960()) {
            method_31472();
            return;
        }
        if (pickupDelay != 0 || !(method_37908() instanceof class_3218 world)) return;
        for (class_3222 player : world.method_18456()) {
            if (player.method_7325() || !player.method_5805() || !player.method_5829().method_1009(1.0, 0.5, 1.0).method_994(method_5829())) continue;
            player.method_31548().method_7394(stack);
            if (stack.method_7960()) {
                method_31472();
                return;
            }
        }
    }
}
