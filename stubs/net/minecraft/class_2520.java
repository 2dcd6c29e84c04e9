// Stand-in for net.minecraft.nbt.NbtElement (intermediary class_2520): one node of the in-memory NBT tree.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    /** copy(): a deep copy (immutable elements return themselves). */
    class_2520 method_10707();

    /** getType(): the Minecraft type id. */
    byte method_10711();

    /** asString(): the plain value for strings, SNBT for everything else. */
    default String method_10714() {
        return toString();
    }

    /** Writes the payload (without the type byte) for class_2507. */
    void standinWrite(DataOutput out) throws IOException;
}
