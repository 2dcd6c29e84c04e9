// Stand-in for net.minecraft.component.type.NbtComponent (intermediary class_9279): custom_data, an NBT compound kept as a copy.
package net.minecraft;

public final class class_9279 {
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) { this.nbt = nbt; }

    /** NbtComponent.of(nbt): keeps a copy. */
    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); }

    /** NbtComponent.copyNbt(). */
    public class_2487 method_57461() { return nbt.method_10553(); }

    public boolean standinIsEmpty() { return nbt.method_33133(); }

    @Override
    public boolean equals(Object o) { return o instanceof class_9279 other && nbt.toString().equals(other.nbt.toString()); }

    @Override
    public int hashCode() { return nbt.toString().hashCode(); }

    @Override
    public String toString() { return nbt.toString(); }
}
