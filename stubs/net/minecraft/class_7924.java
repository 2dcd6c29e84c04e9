// Stand-in for net.minecraft.registry.RegistryKeys (intermediary class_7924): keys of the registries the callers name.
package net.minecraft;

public final class class_7924 {
    /** WORLD: minecraft:dimension */
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(class_2960.method_60656("dimension"));
    /** ENCHANTMENT: minecraft:enchantment */
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29180(class_2960.method_60656("enchantment"));

    private class_7924() {
    }
}
