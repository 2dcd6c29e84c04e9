// Stand-in for net.minecraft.nbt.NbtString (intermediary class_2519): an immutable string NBT value (type id 8).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = Objects.requireNonNull(value, "Null string not allowed");
    }

    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public byte method_10711() {
        return 8;
    }

    @Override
    public String method_10714() {
        return value;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        class_2507.standinWriteString(out, value);
    }

    /**
     * Always wraps the text in double quotes; the real NbtString.escape switches to single quotes
     * when the first quote character in the text is a double quote.
     */
    public static String standinQuote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override
    public String toString() {
        return standinQuote(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2519 s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
