// Stand-in for net.minecraft.village.VillagerProfession (intermediary class_3852): a profession by id.
package net.minecraft;

/**
 * Only two professions here, each with just an id.
 */
public final class class_3852 {
    public static final class_3852 standinNone = new class_3852("minecraft:none");
    public static final class_3852 field_17065 = new class_3852("minecraft:weaponsmith");

    private final String id;

    private class_3852(String id) {
        this.id = id;
    }

    public String standinId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
