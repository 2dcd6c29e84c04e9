// Stand-in for net.minecraft.world.GameRules (intermediary class_1928): the boolean rules the mods touch.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final class_4313<class_4310> field_19409 = new class_4313<>("announceAdvancements", true);

    private final Map<String, class_4315<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends class_4315<T>> T method_20746(class_4313<T> key) {
        return (T) rules.computeIfAbsent(key.name, k -> new class_4310(key.defaultValue));
    }

    public static final class class_4313<T extends class_4315<T>> {
        private final String name;
        private final boolean defaultValue;

        class_4313(String name, boolean defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }

    public abstract static class class_4315<T extends class_4315<T>> {
    }

    public static class class_4310 extends class_4315<class_4310> {
        private boolean value;

        class_4310(boolean value) {
            this.value = value;
        }

        /**
         * The server argument is ignored, so no change callbacks run, unlike vanilla, which
         * notifies the rule's listeners through the server.
         */
        public void method_20758(boolean value, MinecraftServer server) {
            this.value = value;
        }

        public boolean method_20753() {
            return value;
        }
    }
}
