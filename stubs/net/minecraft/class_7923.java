// Stand-in for net.minecraft.registry.Registries (intermediary class_7923): the static registries, filled by the owners' constants.
package net.minecraft;

import java.util.Map;

public final class class_7923 {
    /** Registry path -> the class whose static constants register its entries (initialised before the first lookup). */
    private static final Map<String, String> BOOTSTRAP = Map.of(
            "sound_event", "net.minecraft.class_3417",
            "block", "net.minecraft.class_2246",
            "item", "net.minecraft.class_1802",
            "entity_type", "net.minecraft.class_1299",
            "mob_effect", "net.minecraft.class_1294",
            "particle_type", "net.minecraft.class_2398",
            "potion", "net.minecraft.class_1847",
            "enchantment", "net.minecraft.class_1893",
            "villager_profession", "net.minecraft.class_3852",
            "data_component_type", "net.minecraft.class_9334");

    /** SOUND_EVENT */
    public static final class_2378<class_3414> field_41172 = standinRegistry("sound_event");
    /** BLOCK (defaulted: minecraft:air) */
    public static final class_2378<class_2248> field_41175 =
            class_2378.standinOf(class_5321.method_29180(class_2960.method_60656("block")), BOOTSTRAP.get("block"), class_2960.method_60656("air"));
    /** ITEM (defaulted: minecraft:air) */
    public static final class_2378<class_1792> field_41178 =
            class_2378.standinOf(class_5321.method_29180(class_2960.method_60656("item")), BOOTSTRAP.get("item"), class_2960.method_60656("air"));

    static {
        standinRegistry("enchantment");
    }

    private class_7923() {
    }

    /**
     * Any other registry by its vanilla path ("entity_type", "mob_effect", "particle_type", "potion", "enchantment",
     * "villager_profession", "data_component_type", ...), created when first asked.
     */
    public static <T> class_2378<T> standinRegistry(String path) {
        return class_2378.standinOf(class_5321.<T>method_29180(class_2960.method_60656(path)), BOOTSTRAP.get(path), null);
    }

    /** Makes sure the registries above exist (with their bootstrap classes) before a lookup by key. */
    static void standinInit() {
    }
}
