// Stand-in for net.minecraft.potion.Potions (intermediary class_1847): the potions, registered in "potion"; other ids are registered when first read.
package net.minecraft;

public final class class_1847 {
    private class_1847() {}

    /** WATER */
    public static final class_6880<class_1842> field_8991 = standinById("minecraft:water");

    /** The registered potion entry with this id ("water" or "minecraft:water"), registered now if new; null for an invalid id. */
    public static synchronized class_6880<class_1842> standinById(String id) {
        class_2960 key = class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id);
        if (key == null) return null;
        class_2378<class_1842> registry = class_7923.standinRegistry("potion");
        var known = registry.standinEntry(key);
        if (known.isPresent()) return known.get();
        return registry.standinRegisterReference(key, new class_1842(key));
    }
}
