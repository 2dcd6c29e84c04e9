// Stand-in for net.minecraft.entity.ai.pathing.EntityNavigation (intermediary class_1408): walks a mob straight towards a target entity.
package net.minecraft;

public class class_1408 {
    private static final double BLOCKS_PER_TICK = 0.25;
    private static final double CLOSE_ENOUGH = 1.5;

    private final class_1308 mob;
    private class_1297 target;
    private double speed;

    public class_1408(class_1308 mob) {
        this.mob = mob;
    }

    /** startMovingTo(entity, speed): true when the mob now walks towards the entity (same world only). */
    public boolean method_6335(class_1297 entity, double speed) {
        if (entity == null || entity.method_37908() != mob.method_37908()) return false;
        this.target = entity;
        this.speed = speed;
        return true;
    }

    public void method_6340() {
        target = null;
    }

    public boolean standinIsMoving() {
        return target != null;
    }

    /** One tick: a step of 0.25 x speed blocks towards the target, stopping 1.5 blocks from it. */
    void standinTick() {
        if (target == null) return;
        if (target.method_31481() || target.method_37908() != mob.method_37908()) {
            target = null;
            return;
        }
        double dx = target.method_23317() - mob.method_23317();
        double dy = target.method_23318() - mob.method_23318();
        double dz = target.method_23321() - mob.method_23321();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist <= CLOSE_ENOUGH) {
            target = null;
            return;
        }
        double step = Math.min(dist - CLOSE_ENOUGH, BLOCKS_PER_TICK * speed) / dist;
        mob.standinSetPos(mob.method_23317() + dx * step, mob.method_23318() + dy * step, mob.method_23321() + dz * step);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.method_36456(yaw);
        mob.method_5847(yaw);
    }
}
