// Stand-in for net.minecraft.entity.passive.TameableEntity (intermediary class_1321): a pet with an owner.
package net.minecraft;

import java.util.UUID;

public class class_1321 extends class_1296 {
    private UUID owner;
    private boolean tamed;

    public class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    public void method_6174(UUID owner) {
        this.owner = owner;
    }

    public UUID standinOwner() {
        return owner;
    }

    /** setTamed(tamed, updateAttributes). */
    public void method_6173(boolean tamed, boolean updateAttributes) {
        // The updateAttributes flag is ignored here; Minecraft's setTamed also updates the pet's
        // attributes for its tamed state when it is true.
        this.tamed = tamed;
    }

    public boolean standinTamed() {
        return tamed;
    }
}
