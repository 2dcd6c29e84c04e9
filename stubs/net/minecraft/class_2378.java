// Stand-in for net.minecraft.registry.Registry (intermediary class_2378): a plain id <-> value map filled by standinRegister.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> implements class_7225<T>, Iterable<T> {
    private static final Map<class_2960, class_2378<?>> ALL = new LinkedHashMap<>();

    private final class_5321<? extends class_2378<T>> key;
    private final String bootstrapClass;
    private final class_2960 defaultId;
    private boolean bootstrapped;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    /**
     * A registry. bootstrapClass (may be null) is the class whose static constants register the entries; it is
     * initialised before the first lookup. defaultId (may be null) is answered for unknown values/ids, as a defaulted registry does.
     */
    protected class_2378(class_5321<? extends class_2378<T>> key, String bootstrapClass, class_2960 defaultId) {
        this.key = key;
        this.bootstrapClass = bootstrapClass;
        this.defaultId = defaultId;
    }

    /** The registry with this key, created when first asked (with the given bootstrap class and default id). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E> class_2378<E> standinOf(class_5321<? extends class_2378<? extends E>> key, String bootstrapClass, class_2960 defaultId) {
        synchronized (ALL) {
            return (class_2378<E>) ALL.computeIfAbsent(key.method_29177(), id -> new class_2378((class_5321) key, bootstrapClass, defaultId));
        }
    }

    public static <E> class_2378<E> standinOf(class_5321<? extends class_2378<? extends E>> key) {
        class_7923.standinInit();
        return standinOf(key, null, null);
    }

    // ---- registration (called from the owners' static constants) ----
    public <V extends T> V standinRegister(class_2960 id, V value) {
        standinRegisterReference(id, value);
        return value;
    }

    public class_6880.class_6883<T> standinRegisterReference(class_2960 id, T value) {
        class_6880.class_6883<T> old = byId.get(id);
        if (old != null && old.comp_349() == value) return old;
        if (old != null) System.err.println("[standin] " + id + " registered again in " + key.method_29177() + "; the new value replaces the old one");
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        byId.put(id, ref);
        if (old != null && old.comp_349() != null) byValue.remove(old.comp_349());
        if (value != null) byValue.putIfAbsent(value, ref);
        return ref;
    }

    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, class_2378.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // that owner's class is not in the build
        }
    }

    // ---- lookups ----
    /** getId(value): its id, null when not registered (the default id for a defaulted registry). */
    public class_2960 method_10221(T value) {
        bootstrap();
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref != null ? ref.standinId() : defaultId;
    }

    /** get(id): the value, null when unknown (the default value for a defaulted registry). */
    public T method_63535(class_2960 id) {
        bootstrap();
        class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.comp_349();
    }

    /** containsId(id). */
    public boolean method_10250(class_2960 id) {
        bootstrap();
        return byId.containsKey(id);
    }

    /** getIds(). */
    public Set<class_2960> method_10235() {
        bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** getOrThrow(key): the registered entry; IllegalStateException when missing. */
    public class_6880.class_6883<T> method_46747(class_5321<T> entryKey) {
        bootstrap();
        class_6880.class_6883<T> ref = byId.get(entryKey.method_29177());
        if (ref == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        return ref;
    }

    public Optional<class_6880.class_6883<T>> standinEntry(class_2960 id) {
        bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    public class_6880.class_6883<T> standinEntryOf(T value) {
        bootstrap();
        return byValue.get(value);
    }

    public class_5321<? extends class_2378<T>> standinKey() {
        return key;
    }

    public int standinSize() {
        bootstrap();
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + "]";
    }
}
