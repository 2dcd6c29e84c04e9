// Stand-in for net.minecraft.text.RawFilteredPair (intermediary class_9262): a raw value and an optional filtered one.
package net.minecraft;

import java.util.Optional;

public record class_9262<T>(T comp_2369, Optional<T> comp_2370) {
    /** of(raw): no filtered variant. */
    public static <T> class_9262<T> method_57137(T raw) {
        return new class_9262<>(raw, Optional.empty());
    }
}
