// Stand-in for net.minecraft.enchantment.Enchantments (intermediary class_1893): enchantment keys; the enchantments are registered in "enchantment".
package net.minecraft;

public final class class_1893 {
    private class_1893() {}

    /** LURE */
    public static final class_5321<class_1887> field_9100 = register("lure");

    private static class_5321<class_1887> register(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        class_7923.<class_1887>standinRegistry("enchantment").standinRegister(id, new class_1887(id));
        return class_5321.method_29179(class_7924.field_41265, id);
    }
}
