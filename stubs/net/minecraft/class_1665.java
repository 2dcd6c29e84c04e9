// Stand-in for net.minecraft.entity.projectile.PersistentProjectileEntity (intermediary class_1665): an arrow, moved by its velocity.
package net.minecraft;

public class class_1665 extends class_1297 {
    public class_1665(class_1299<? extends class_1665> type, class_1937 world) {
        super(type, world);
    }
}
