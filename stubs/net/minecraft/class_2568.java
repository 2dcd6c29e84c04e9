// Stand-in for net.minecraft.text.HoverEvent (intermediary class_2568): a typed action and its contents, kept in a Style.
package net.minecraft;

import java.util.Objects;

public class class_2568 {
    private final class_5247<?> action;
    private final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    public class_5247<?> method_10892() {
        return action;
    }

    /** getValue(action): the contents when the action matches, else null. */
    @SuppressWarnings("unchecked")
    public <T> T method_10891(class_5247<T> action) {
        return this.action == action ? (T) contents : null;
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + contents + "'}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2568 e && e.action == action && Objects.equals(e.contents, contents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, contents);
    }

    public static final class class_5247<T> {
        /**
         * Only show_text exists here; the real HoverEvent.Action also defines show_item and
         * show_entity.
         */
        public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text");

        private final String name;

        private class_5247(String name) {
            this.name = name;
        }

        public String standinName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
