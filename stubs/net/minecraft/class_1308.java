// Stand-in for net.minecraft.entity.mob.MobEntity (intermediary class_1308): navigation, persistence, AI switch, baby flag.
package net.minecraft;

/**
 * Keeps persistence, AI-off and baby flags in fields and ticks navigation only while AI is on;
 * setBaby stores its flag here, while MobEntity's own setBaby does nothing.
 */
public class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408(this);
    private boolean persistent;
    private boolean aiDisabled;
    private boolean baby;

    public class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    public class_1408 method_5942() {
        return navigation;
    }

    public void method_5971() {
        persistent = true;
    }

    public boolean standinPersistent() {
        return persistent;
    }

    public void method_5977(boolean disabled) {
        aiDisabled = disabled;
    }

    public boolean standinAiDisabled() {
        return aiDisabled;
    }

    public void method_7217(boolean baby) {
        this.baby = baby;
    }

    public boolean standinBaby() {
        return baby;
    }

    @Override
    public void standinTick() {
        super.standinTick();
        if (!aiDisabled) navigation.standinTick();
    }

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        if (aiDisabled) nbt.method_10556("NoAI", true);
        return nbt;
    }

    @Override
    public void method_5651(class_2487 nbt) {
        super.method_5651(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        aiDisabled = nbt.method_10577("NoAI");
    }
}
