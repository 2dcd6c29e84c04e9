// Stand-in for net.minecraft.nbt.NbtDouble (intermediary class_2489): an immutable double NBT value (type id 6).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public final class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    /**
     * Always new here; the game returns a shared zero constant for 0.0.
     */
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    public Number standinNumber() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
