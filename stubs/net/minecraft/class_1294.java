// Stand-in for net.minecraft.entity.effect.StatusEffects (intermediary class_1294): the effects the project uses, registered in "mob_effect".
package net.minecraft;

public final class class_1294 {
    private class_1294() {}

    /** INVISIBILITY */
    public static final class_6880<class_1291> field_5905 = register("invisibility");
    /** BLINDNESS */
    public static final class_6880<class_1291> field_5919 = register("blindness");

    private static class_6880<class_1291> register(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_7923.<class_1291>standinRegistry("mob_effect").standinRegisterReference(id, new class_1291(id));
    }
}
