// Stand-in for net.minecraft.client.util.InputUtil (intermediary class_3675): only the key type enum.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    // InputUtil.Type: KEYSYM (GLFW key codes), SCANCODE, MOUSE.
    public enum class_307 {
        field_1668,
        field_1671,
        field_1672
    }
}
