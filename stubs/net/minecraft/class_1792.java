// Stand-in for net.minecraft.item.Item (intermediary class_1792): an item kind with its id, stack size, durability and default components.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class class_1792 {
    private static final Map<String, class_1792> BY_ID = new LinkedHashMap<>();

    private final class_2960 id;
    private final int maxCount;
    private final int maxDamage;
    private final Map<class_9331<?>, Object> defaults = new LinkedHashMap<>();

    /** Stand-in constructor: use class_1792.standinOf or the class_1802 constants, which also register the item. */
    public class_1792(class_2960 id, int maxCount, int maxDamage, class_1304 equipSlot) {
        this.id = id;
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
        if (equipSlot != null) defaults.put(class_9334.field_54196, equipSlot);
    }

    public class_2960 standinId() { return id; }

    public int standinMaxCount() { return maxCount; }

    public int standinMaxDamage() { return maxDamage; }

    /** The item's name without a stack: "written_book" -> "Written Book". */
    public String standinDefaultName() {
        StringBuilder out = new StringBuilder();
        for (String word : id.method_12832().split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /** Default component value for this item (stack components fall back to it), or null. */
    @SuppressWarnings("unchecked")
    public <T> T standinDefault(class_9331<T> type) { return (T) defaults.get(type); }

    /** The registered item with this id ("minecraft:paper" or "paper"), or null. */
    public static class_1792 standinById(String id) {
        class_1802.standinBootstrap();
        if (id == null) return null;
        String key = id.contains(":") ? id : "minecraft:" + id;
        synchronized (BY_ID) {
            return BY_ID.get(key);
        }
    }

    /** The registered item with this id, or a new plain item (stack of 64, no durability) registered under it; null for an invalid id or air. */
    public static class_1792 standinOf(String id) {
        class_1792 known = standinById(id);
        if (known != null) return known;
        class_2960 parsed = class_2960.method_12829(id.contains(":") ? id : "minecraft:" + id);
        if (parsed == null || parsed.toString().equals("minecraft:air")) return null;
        return standinRegister(new class_1792(parsed, 64, 0, null));
    }

    static class_1792 standinRegister(class_1792 item) {
        synchronized (BY_ID) {
            class_1792 old = BY_ID.get(item.id.toString());
            if (old != null) return old;
            BY_ID.put(item.id.toString(), item);
        }
        class_7923.field_41178.standinRegister(item.id, item);
        return item;
    }

    @Override
    public String toString() { return id.toString(); }
}
