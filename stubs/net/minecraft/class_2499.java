// Stand-in for net.minecraft.nbt.NbtList (intermediary class_2499): a mutable list NBT value (type id 9).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() {
    }

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        return items.set(index, Objects.requireNonNull(element));
    }

    @Override
    public void add(int index, class_2520 element) {
        // Takes an element of any type; the game's list refuses one whose type differs from what
        // it holds.
        items.add(index, Objects.requireNonNull(element));
    }

    @Override
    public class_2520 remove(int index) {
        return items.remove(index);
    }

    public class_2520 method_10536(int index) {
        return remove(index);
    }

    /** getHeldType(): the type of the elements (that of the first one), 0 when empty. */
    public byte method_10601() {
        return items.isEmpty() ? 0 : items.get(0).method_10711();
    }

    public class_2487 method_10602(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c) return c;
        return new class_2487();
    }

    public String method_10608(int index) {
        if (index < 0 || index >= items.size()) return "";
        return items.get(index).method_10714();
    }

    public int method_10600(int index) {
        return number(index).intValue();
    }

    public float method_10604(int index) {
        return number(index).floatValue();
    }

    public double method_10611(int index) {
        return number(index).doubleValue();
    }

    private Number number(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof class_2514 n) return n.standinNumber();
        return 0;
    }

    public class_2499 method_10612() {
        class_2499 copy = new class_2499();
        for (class_2520 e : items) copy.items.add(e.method_10707());
        return copy;
    }

    @Override
    public class_2499 method_10707() {
        return method_10612();
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public void standinWrite(DataOutput out) throws IOException {
        // Writes the count, then a type byte per element; the game's format writes one element
        // type before the count.
        out.writeInt(items.size());
        for (class_2520 e : items) {
            out.writeByte(e.method_10711());
            e.standinWrite(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) b.append(i == 0 ? "" : ",").append(items.get(i));
        return b.append(']').toString();
    }
}
