// Stand-in for net.minecraft.command.DataCommandStorage (intermediary class_4565): command storage, one persistent state per namespace.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_4565 {
    private static final String PREFIX = "command_storage_";
    private final class_26 manager;

    public class_4565(class_26 manager) {
        this.manager = manager;
    }

    private static String stateId(String namespace) {
        return PREFIX + namespace;
    }

    /** get(id): the stored compound (live), or a new empty one. */
    public class_2487 method_22546(class_2960 id) {
        Storage storage = manager.method_20786(Storage.TYPE, stateId(id.method_12836()));
        return storage != null ? storage.get(id.method_12832()) : new class_2487();
    }

    /** set(id, nbt): an empty compound removes the entry. */
    public void method_22547(class_2960 id, class_2487 nbt) {
        manager.method_17924(Storage.TYPE, stateId(id.method_12836())).set(id.method_12832(), nbt);
    }

    /** The ids stored under a namespace that is loaded or saved. */
    public List<class_2960> standinIds(String namespace) {
        List<class_2960> ids = new ArrayList<>();
        Storage storage = manager.method_20786(Storage.TYPE, stateId(namespace));
        if (storage != null) for (String path : storage.map.keySet()) ids.add(class_2960.method_60655(namespace, path));
        return ids;
    }

    static final class Storage extends class_18 {
        static final class_18.class_8645<Storage> TYPE = new class_18.class_8645<>(Storage::new, (nbt, registries) -> read(nbt), null);
        private final Map<String, class_2487> map = new LinkedHashMap<>();

        private static Storage read(class_2487 nbt) {
            Storage s = new Storage();
            class_2487 contents = nbt.method_10562("contents");
            for (String key : contents.method_10541()) s.map.put(key, contents.method_10562(key));
            return s;
        }

        class_2487 get(String path) {
            class_2487 c = map.get(path);
            return c != null ? c : new class_2487();
        }

        void set(String path, class_2487 nbt) {
            if (nbt.method_33133()) map.remove(path);
            else map.put(path, nbt);
            method_80();
        }

        /** Callers change the returned compounds in place, so storage is always written on save. */
        @Override
        public boolean method_79() {
            return true;
        }

        @Override
        public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
            class_2487 contents = new class_2487();
            map.forEach((k, v) -> contents.method_10566(k, v.method_10553()));
            nbt.method_10566("contents", contents);
            return nbt;
        }
    }
}
