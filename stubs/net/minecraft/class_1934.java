// Stand-in for net.minecraft.world.GameMode (intermediary class_1934): the four game modes.
package net.minecraft;

public enum class_1934 {
    field_9215(0, "survival"),
    field_9220(1, "creative"),
    field_9216(2, "adventure"),
    field_9219(3, "spectator");

    private final int id;
    private final String name;

    class_1934(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String method_8381() {
        return name;
    }

    public int standinId() {
        return id;
    }

    /** byName: the mode with that name, survival when none matches. */
    public static class_1934 method_8385(String name) {
        for (class_1934 mode : values()) if (mode.name.equals(name)) return mode;
        return field_9215;
    }
}
