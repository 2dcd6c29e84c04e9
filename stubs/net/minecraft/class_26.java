// Stand-in for net.minecraft.world.PersistentStateManager (intermediary class_26): states by id, loaded lazily from <dataDir>/<id>.dat.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Path dataDir;
    private final Map<String, class_18> states = new LinkedHashMap<>();

    public class_26(Path dataDir) {
        this.dataDir = dataDir;
    }

    public Path standinDataDir() {
        return dataDir;
    }

    public Path standinFile(String id) {
        return dataDir.resolve(id + ".dat");
    }

    /** getOrCreate(type, id): the loaded state, else the one read from its file, else a fresh one. */
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        T state = method_20786(type, id);
        if (state == null) {
            state = type.standinCreate();
            method_123(id, state);
        }
        return state;
    }

    /** get(type, id): the loaded state, else the one read from its file, else null. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(class_18.class_8645<T> type, String id) {
        class_18 known = states.get(id);
        if (known != null) return (T) known;
        Path file = standinFile(id);
        try {
            if (!Files.exists(file)) return null;
            class_2487 root = class_2507.method_30613(file, class_2505.method_53898());
            T state = type.standinRead(root.method_10562("data"), class_5455.standinGlobal());
            if (state != null) states.put(id, state);
            return state;
        } catch (IOException | RuntimeException e) {
            System.err.println("[standin] could not load saved data " + file + ": " + e);
            return null;
        }
    }

    /** set(id, state) */
    public void method_123(String id, class_18 state) {
        states.put(id, state);
    }

    /** Writes every dirty state to <dataDir>/<id>.dat and clears its dirty flag. */
    public void standinSaveAll() {
        for (Map.Entry<String, class_18> e : states.entrySet()) {
            class_18 state = e.getValue();
            if (!state.method_79()) continue;
            try {
                class_2507.method_30614(state.standinToFileNbt(class_5455.standinGlobal()), standinFile(e.getKey()));
                state.method_78(false);
            } catch (IOException ex) {
                System.err.println("[standin] could not save data " + e.getKey() + ": " + ex);
            }
        }
    }
}
