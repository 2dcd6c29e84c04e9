// Stand-in for net.minecraft.item.ItemStack (intermediary class_1799): an item, a count and its component patch, with NBT in the 1.21.4 shape.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private int count;
    /** Components set on this stack (the item's defaults are not copied in). */
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();
    /** Components read from NBT that no stand-in type knows; written back unchanged. */
    private class_2487 unknownComponents;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem(): Items.AIR for an empty stack. */
    public class_1792 method_7909() {
        return isEmptyInternal() ? class_1802.standinAir : item;
    }

    /** getCount(): 0 for an empty stack. */
    public int method_7947() {
        return isEmptyInternal() ? 0 : count;
    }

    /** setCount(int). EMPTY never changes. */
    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    /** decrement(int). */
    public void method_7934(int amount) {
        method_7939(count - amount);
    }

    /** isEmpty(). */
    public boolean method_7960() {
        return isEmptyInternal();
    }

    private boolean isEmptyInternal() {
        return this == field_8037 || item == null || item == class_1802.standinAir || count <= 0;
    }

    /** isOf(Item). */
    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** copy(): EMPTY for an empty stack. */
    public class_1799 method_7972() {
        return method_46651(count);
    }

    /** copyWithCount(int). */
    public class_1799 method_46651(int count) {
        if (isEmptyInternal()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        copy.unknownComponents = unknownComponents == null ? null : unknownComponents.method_10553();
        return copy;
    }

    /** get(ComponentType): the stack's value, else the item's default, else null. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        return isEmptyInternal() ? null : method_7909().standinDefault(type);
    }

    /** getOrDefault(ComponentType, fallback). */
    public <T> T method_57825(class_9331<? extends T> type, T fallback) {
        T value = method_57824(type);
        return value != null ? value : fallback;
    }

    /** contains(ComponentType). */
    public boolean method_57826(class_9331<?> type) {
        return method_57824(type) != null;
    }

    /** set(ComponentType, value): returns the previous value; a null value removes the component. EMPTY never changes. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        if (this == field_8037) return null;
        T previous = (T) method_57824(type);
        if (value == null) components.remove(type);
        else components.put(type, value);
        return previous;
    }

    /** getName(): custom name, else a written book's title, else item_name, else the item's own name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        if (custom != null) return custom;
        if (method_31574(class_1802.field_8360)) {
            class_9302 book = method_57824(class_9334.field_49606);
            if (book != null && book.comp_2419().comp_2369() != null && !book.comp_2419().comp_2369().isBlank()) {
                return class_2561.method_43470(book.comp_2419().comp_2369());
            }
        }
        class_2561 itemName = method_57824(class_9334.field_50239);
        if (itemName != null) return itemName;
        return class_2561.method_43470(method_7909().standinDefaultName());
    }

    /** isDamageable(): the item has durability and the stack is not unbreakable. */
    public boolean method_7963() {
        return !isEmptyInternal() && item.standinMaxDamage() > 0 && !method_57826(class_9334.field_49630);
    }

    /** getDamage(). */
    public int method_7919() {
        Integer damage = method_57824(class_9334.standinDamage);
        return damage == null ? 0 : Math.max(0, Math.min(method_7909().standinMaxDamage(), damage));
    }

    /** setDamage(int), clamped to 0..max damage. */
    public void method_7974(int damage) {
        method_57379(class_9334.standinDamage, Math.max(0, Math.min(method_7909().standinMaxDamage(), damage)));
    }

    /** addEnchantment(RegistryEntry<Enchantment>, level): stored in the enchantments component (id -> level). */
    public void method_7978(class_6880<class_1887> enchantment, int level) {
        if (this == field_8037 || enchantment == null) return;
        Map<String, Integer> levels = new LinkedHashMap<>(method_57825(class_9334.standinEnchantments, Map.of()));
        levels.put(enchantment.comp_349().standinId().toString(), level);
        method_57379(class_9334.standinEnchantments, java.util.Collections.unmodifiableMap(levels));
    }

    /** Enchantment id -> level on this stack (empty map when none). */
    public Map<String, Integer> standinEnchantments() {
        return method_57825(class_9334.standinEnchantments, Map.of());
    }

    /** areItemsAndComponentsEqual(left, right): same item and same components (counts ignored). */
    public static boolean method_31577(class_1799 left, class_1799 right) {
        if (!left.method_31574(right.method_7909())) return false;
        if (left.method_7960() && right.method_7960()) return true;
        return left.standinComponentsNbt().toString().equals(right.standinComponentsNbt().toString());
    }

    /** The stack's components as the "components" compound of its NBT. */
    public class_2487 standinComponentsNbt() {
        class_2487 out = unknownComponents == null ? new class_2487() : unknownComponents.method_10553();
        for (class_9331<?> type : class_9334.standinAll()) {
            if (components.containsKey(type)) write(out, type);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T> void write(class_2487 out, class_9331<T> type) {
        type.standinWrite(out, (T) components.get(type));
    }

    /** {id, count, components} as ItemStack.toNbt writes it; an empty compound for an empty stack. */
    public class_2487 standinToNbt() {
        class_2487 out = new class_2487();
        if (isEmptyInternal()) return out;
        out.method_10582("id", item.standinId().toString());
        out.method_10569("count", count);
        class_2487 comps = standinComponentsNbt();
        if (!comps.method_33133()) out.method_10566("components", comps);
        return out;
    }

    /** fromNbt(registries, nbt): {id, count, components}; empty for air, a bad id or a count below 1. Unknown item ids become plain items. */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 nbt) {
        return standinFromNbt(nbt);
    }

    public static Optional<class_1799> standinFromNbt(class_2520 nbt) {
        if (!(nbt instanceof class_2487 compound) || !compound.method_10573("id", 8)) return Optional.empty();
        class_1792 item = class_1792.standinOf(compound.method_10558("id"));
        if (item == null || item == class_1802.standinAir) return Optional.empty();
        int count = compound.method_10545("count") ? compound.method_10550("count") : 1;
        if (count <= 0) return Optional.empty();
        class_1799 stack = new class_1799(item, count);
        if (compound.method_10573("components", 10)) {
            class_2487 comps = compound.method_10562("components").method_10553();
            for (class_9331<?> type : class_9334.standinAll()) {
                String key = type.standinId();
                String shortKey = key.substring(key.indexOf(':') + 1);
                String found = comps.method_10545(key) ? key : comps.method_10545(shortKey) ? shortKey : null;
                if (found == null) continue;
                Object value = type.standinRead(comps, found);
                if (value == null) continue;
                stack.components.put(type, value);
                comps.method_10551(found);
            }
            if (!comps.method_33133()) stack.unknownComponents = comps;
        }
        return Optional.of(stack);
    }

    /** 3 minecraft:paper "Role token" (or "empty"). */
    @Override
    public String toString() {
        if (isEmptyInternal()) return "empty";
        return count + " " + item.standinId() + " \"" + method_7964().getString() + "\"";
    }
}
