// Stand-in for net.minecraft.screen.ScreenHandler (intermediary class_1703): a menu's server side; no client sync, only a revision count and the cursor stack.
package net.minecraft;

public class class_1703 {
    private class_1799 cursorStack = class_1799.field_8037;
    /**
     * Counted in place of Minecraft's slot sync to clients.
     */
    private int revision;

    /** sendContentUpdates(): counted (there is no client inventory to sync). */
    public void method_7623() { revision++; }

    /** setCursorStack(stack) */
    public void method_34254(class_1799 stack) { cursorStack = stack == null ? class_1799.field_8037 : stack; }

    public class_1799 standinCursorStack() { return cursorStack; }

    /** How many times sendContentUpdates ran. */
    public int standinRevision() { return revision; }
}
