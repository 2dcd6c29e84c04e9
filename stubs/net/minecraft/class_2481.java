// Stand-in for net.minecraft.nbt.NbtByte (intermediary class_2481): an immutable byte NBT value (type id 1).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public final class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    /**
     * Makes a new object each call; the game hands out cached ones.
     */
    public static class_2481 method_23233(byte value) {
        return new class_2481(value);
    }

    @Override
    public Number standinNumber() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
