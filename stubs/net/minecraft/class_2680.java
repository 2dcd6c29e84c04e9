// Stand-in for net.minecraft.block.BlockState (intermediary class_2680): a block plus its property values.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        // Only the single block compared here counts; the real isAir reads a per-block air flag,
        // which cave air and void air also set.
        return block == class_2246.field_10124;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public Collection<class_2769<?>> method_28501() {
        return block.standinProperties();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        // Any value is accepted; the real BlockState throws IllegalArgumentException for a value
        // that the property does not allow.
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.standinState(next);
    }

    /** Parses {@code ns:path[name=value,...]} (as printed by toString). */
    public static class_2680 standinParse(String text) {
        String s = text.trim();
        String id = s;
        Map<String, String> props = new LinkedHashMap<>();
        int open = s.indexOf('[');
        if (open >= 0) {
            id = s.substring(0, open);
            String body = s.substring(open + 1, s.endsWith("]") ? s.length() - 1 : s.length());
            for (String pair : body.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        class_2248 block = class_2248.standinById(id, new ArrayList<>(props.keySet()));
        class_2680 state = block.method_9564();
        for (class_2769<?> property : block.standinProperties()) {
            String v = props.get(property.method_11899());
            if (v != null) state = state.standinWith(property, v);
        }
        return state;
    }

    private <T extends Comparable<T>> class_2680 standinWith(class_2769<T> property, String text) {
        T value = property.standinParse(text);
        return value == null ? this : method_11657(property, value);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.standinId();
        List<String> parts = new ArrayList<>();
        for (Map.Entry<class_2769<?>, Comparable<?>> e : values.entrySet()) parts.add(e.getKey().method_11899() + "=" + name(e.getKey(), e.getValue()));
        return block.standinId() + "[" + String.join(",", parts) + "]";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(class_2769<T> property, Comparable<?> value) {
        return property.method_11901((T) value);
    }
}
