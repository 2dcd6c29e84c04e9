// Stand-in for net.minecraft.entity.projectile.FishingBobberEntity (intermediary class_1536): only the members the
// project's mixin names. The stand-in applies no mixins and never spawns a bobber.
package net.minecraft;

public class class_1536 {
    /** use(usedItem): 1 fish, 2 on the ground, 3 or 5 a hooked entity, 0 off the server. */
    public int method_6957(class_1799 usedItem) {
        return 0;
    }

    /** getPlayerOwner() */
    public class_1657 method_6947() {
        return null;
    }
}
