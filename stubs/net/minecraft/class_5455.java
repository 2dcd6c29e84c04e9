// Stand-in for net.minecraft.registry.DynamicRegistryManager (intermediary class_5455): hands out the registries by key.
package net.minecraft;

public class class_5455 implements class_7225.class_7874 {
    private static final class_6890 GLOBAL = new class_6890();

    public class_5455() {
    }

    /** The one registry manager of the stand-in (MinecraftServer.getRegistryManager, World.getRegistryManager). */
    public static class_6890 standinGlobal() {
        return GLOBAL;
    }

    /** get(registryKey): the registry, created empty when nobody registered into it yet. */
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return class_2378.standinOf(key);
    }

    @Override
    public String toString() {
        return "DynamicRegistryManager";
    }

    /** DynamicRegistryManager.Immutable: what MinecraftServer.getRegistryManager() returns. */
    public static class class_6890 extends class_5455 {
        public static class_6890 standinInstance() {
            return GLOBAL;
        }
    }
}
