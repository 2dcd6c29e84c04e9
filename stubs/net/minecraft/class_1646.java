// Stand-in for net.minecraft.entity.passive.VillagerEntity (intermediary class_1646): a villager with its VillagerData.
package net.minecraft;

public class class_1646 extends class_1296 {
    private class_3850 villagerData = new class_3850(class_3852.standinNone, 1);

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    public class_3850 method_7231() {
        return villagerData;
    }

    public void method_7195(class_3850 data) {
        this.villagerData = data;
    }
}
