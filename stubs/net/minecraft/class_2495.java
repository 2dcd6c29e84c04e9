// Stand-in for net.minecraft.nbt.NbtIntArray (intermediary class_2495): an int array NBT value (type id 11), used for UUIDs.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class class_2495 implements class_2520 {
    private final int[] value;

    /**
     * Copies the array; the game keeps the caller's array.
     */
    public class_2495(int[] value) {
        this.value = value.clone();
    }

    /**
     * Returns a copy; the game returns the backing array.
     */
    public int[] standinValue() {
        return value.clone();
    }

    @Override
    public class_2520 method_10707() {
        return new class_2495(value);
    }

    @Override
    public byte method_10711() {
        return 11;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) b.append(i == 0 ? "" : ",").append(value[i]);
        return b.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
