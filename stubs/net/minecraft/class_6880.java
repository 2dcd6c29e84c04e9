// Stand-in for net.minecraft.registry.entry.RegistryEntry (intermediary class_6880): a holder of a (registered) value.
package net.minecraft;

import java.util.Objects;

/**
 * Only direct entries and keyed references exist here, without the game's tag checks, owner checks
 * or unbound references.
 */
public interface class_6880<T> {
    /** value() */
    T comp_349();

    /** of(value): a direct entry, not registered. */
    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<T>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public String toString() {
                return "Direct{" + value + "}";
            }
        };
    }

    /** RegistryEntry.Reference: an entry with its registry key. */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = Objects.requireNonNull(key);
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        public class_5321<T> standinKey() {
            return key;
        }

        public class_2960 standinId() {
            return key.method_29177();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_6883<?> r && r.key.equals(key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
