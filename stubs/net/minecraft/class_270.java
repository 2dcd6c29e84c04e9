// Stand-in for net.minecraft.scoreboard.AbstractTeam (intermediary class_270): a named team and its nametag rule.
package net.minecraft;

public abstract class class_270 {
    public abstract String method_1197();

    /** Stand-in for AbstractTeam.VisibilityRule (intermediary class_272). */
    public enum class_272 {
        field_1442("always"),
        field_1443("never");

        private final String name;

        class_272(String name) {
            this.name = name;
        }

        public String standinName() {
            return name;
        }
    }
}
