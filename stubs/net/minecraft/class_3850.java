// Stand-in for net.minecraft.village.VillagerData (intermediary class_3850): a villager's profession and level (immutable).
package net.minecraft;

/**
 * Unlike the game's VillagerData, no villager type is held, only profession and level.
 */
public final class class_3850 {
    private final class_3852 profession;
    private final int level;

    public class_3850(class_3852 profession, int level) {
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public class_3850 method_16921(class_3852 profession) {
        return new class_3850(profession, level);
    }

    public class_3850 method_16920(int level) {
        return new class_3850(profession, level);
    }

    public class_3852 standinProfession() {
        return profession;
    }

    public int standinLevel() {
        return level;
    }

    @Override
    public String toString() {
        return profession + " level " + level;
    }
}
