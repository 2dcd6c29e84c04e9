// Stand-in for net.minecraft.util.WorldSavePath (intermediary class_5218): ROOT is the world folder itself.
package net.minecraft;

public class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relative;

    private class_5218(String relative) {
        this.relative = relative;
    }

    public String standinRelative() {
        return relative;
    }
}
