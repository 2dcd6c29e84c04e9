// Stand-in for net.minecraft.util.collection.DefaultedList (intermediary class_2371): a fixed-size list whose clear() refills the default.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> items;
    private final E defaultValue;

    private class_2371(List<E> items, E defaultValue) {
        this.items = items;
        this.defaultValue = defaultValue;
    }

    /** DefaultedList.ofSize(size, default). */
    public static <E> class_2371<E> standinOfSize(int size, E defaultValue) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(defaultValue))), defaultValue);
    }

    @Override
    public E get(int index) { return items.get(index); }

    @Override
    public E set(int index, E element) { return items.set(index, Objects.requireNonNull(element)); }

    @Override
    public int size() { return items.size(); }

    /** Every slot back to the default value (the size does not change). */
    @Override
    public void clear() {
        for (int i = 0; i < items.size(); i++) items.set(i, defaultValue);
    }
}
