// Stand-in for net.minecraft.nbt.NbtLong (intermediary class_2503): an immutable long NBT value (type id 4).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public final class class_2503 extends class_2514 {
    private final long value;

    private class_2503(long value) {
        this.value = value;
    }

    /**
     * Always new here; the game reuses cached objects for small values.
     */
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }

    @Override
    public Number standinNumber() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
