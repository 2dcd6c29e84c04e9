// Stand-in for net.minecraft.state.property.Property (intermediary class_2769): a named block-state property with its values.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) {
        this.name = name;
    }

    public String method_11899() {
        return name;
    }

    public abstract String method_11901(T value);

    /** The allowed values, the first one is the default. */
    public abstract List<T> standinValues();

    /** The value written as {@code text}, or null when it is not allowed. */
    public abstract T standinParse(String text);

    @Override
    public String toString() {
        return name;
    }

    /** A property whose values are plain strings (blocks made from a state string such as {@code facing=east}). */
    public static final class StandinStringProperty extends class_2769<String> {
        private final List<String> values;

        public StandinStringProperty(String name, List<String> values) {
            super(name);
            this.values = List.copyOf(values);
        }

        @Override
        public String method_11901(String value) {
            return value;
        }

        @Override
        public List<String> standinValues() {
            return values;
        }

        @Override
        public String standinParse(String text) {
            return text;
        }
    }
}
