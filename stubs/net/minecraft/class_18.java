// Stand-in for net.minecraft.world.PersistentState (intermediary class_18): saved data with a dirty flag, kept by class_26.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    /** writeNbt(nbt, registries): fills and returns nbt. */
    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    /** markDirty() */
    public void method_80() {
        method_78(true);
    }

    /** setDirty(dirty) */
    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    /** isDirty() */
    public boolean method_79() {
        return dirty;
    }

    /** The file form: {data: writeNbt(...), DataVersion: 4189}. */
    public class_2487 standinToFileNbt(class_7225.class_7874 registries) {
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487(), registries));
        root.method_10569("DataVersion", 4189);
        return root;
    }

    /** PersistentState.Type: how to create a fresh state and how to read a saved one. */
    public static final class class_8645<T extends class_18> {
        private final Supplier<T> constructor;
        private final BiFunction<class_2487, class_7225.class_7874, T> deserializer;
        private final Object dataFixType;

        public class_8645(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer, Object dataFixType) {
            this.constructor = constructor;
            this.deserializer = deserializer;
            this.dataFixType = dataFixType;
        }

        public T standinCreate() {
            return constructor.get();
        }

        public T standinRead(class_2487 data, class_7225.class_7874 registries) {
            return deserializer.apply(data, registries);
        }
    }
}
