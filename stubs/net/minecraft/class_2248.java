// Stand-in for net.minecraft.block.Block (intermediary class_2248): an id, its properties and its interned states.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2248 {
    private static final Map<String, class_2248> BY_ID = new LinkedHashMap<>();

    private final String id;
    private final List<class_2769<?>> properties;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;

    /** A block {@code ns:path} whose default state has the given property values (in that order). */
    public class_2248(String id, Map<class_2769<?>, Comparable<?>> defaults) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.properties = Collections.unmodifiableList(new ArrayList<>(defaults.keySet()));
        this.defaultState = standinState(new LinkedHashMap<>(defaults));
        BY_ID.put(this.id, this);
        class_2960 key = class_2960.method_60654(this.id);
        class_7923.field_41175.standinRegister(key, this);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public String standinId() {
        return id;
    }

    public List<class_2769<?>> standinProperties() {
        return properties;
    }

    /** The one state of this block with these values (states are interned, so == compares them). */
    class_2680 standinState(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new class_2680(this, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
    }

    /** The block with this id; an unknown id becomes a plain block with string properties named as given. */
    public static class_2248 standinById(String id, List<String> propertyNames) {
        class_2246.field_10124.method_9564(); // the vanilla constants first
        String full = id.contains(":") ? id : "minecraft:" + id;
        class_2248 block = BY_ID.get(full);
        if (block != null) return block;
        Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (String name : propertyNames) defaults.put(new class_2769.StandinStringProperty(name, List.of("")), "");
        return new class_2248(full, defaults);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
