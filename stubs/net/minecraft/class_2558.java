// Stand-in for net.minecraft.text.ClickEvent (intermediary class_2558): an action and its value, kept in a Style.
package net.minecraft;

import java.util.Objects;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    public class_2559 method_10845() {
        return action;
    }

    public String method_10844() {
        return value;
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2558 e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public enum class_2559 {
        /**
         * The real action enum also has open_file, which this stub leaves out.
         */
        field_11749("open_url"),
        field_11750("run_command"),
        field_11745("suggest_command"),
        field_11748("change_page"),
        field_21462("copy_to_clipboard");

        private final String name;

        class_2559(String name) {
            this.name = name;
        }

        public String standinName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
