// Stand-in for net.minecraft.nbt.NbtShort (intermediary class_2516): an immutable short NBT value (type id 2).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public final class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    public static class_2516 method_23254(short value) {
        // Always builds a new instance; the real NbtShort.of hands back cached instances for small
        // values.
        return new class_2516(value);
    }

    @Override
    public Number standinNumber() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
