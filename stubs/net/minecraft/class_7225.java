// Stand-in for net.minecraft.registry.RegistryWrapper (intermediary class_7225): marker for registry views; WrapperLookup nested.
package net.minecraft;

public interface class_7225<T> {
    /** RegistryWrapper.WrapperLookup: the registry lookup passed to NBT (de)serializers. */
    interface class_7874 {
    }
}
