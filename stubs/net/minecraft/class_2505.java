// Stand-in for net.minecraft.nbt.NbtSizeTracker (intermediary class_2505): only the unlimited tracker is asked for.
package net.minecraft;

public final class class_2505 {
    private class_2505() {
    }

    /** ofUnlimitedBytes() */
    public static class_2505 method_53898() {
        // Tracks nothing, unlike Minecraft's depth limit.
        return new class_2505();
    }
}
