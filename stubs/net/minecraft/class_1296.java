// Stand-in for net.minecraft.entity.passive.PassiveEntity (intermediary class_1296): a mob that can be a baby (animals, villagers).
package net.minecraft;

public class class_1296 extends class_1308 {
    public class_1296(class_1299<? extends class_1296> type, class_1937 world) {
        super(type, world);
    }
}
