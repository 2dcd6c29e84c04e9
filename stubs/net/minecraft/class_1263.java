// Stand-in for net.minecraft.inventory.Inventory (intermediary class_1263): numbered item slots.
package net.minecraft;

public interface class_1263 {
    /** size() */
    int method_5439();

    /** getStack(slot): EMPTY for an empty or unknown slot. */
    class_1799 method_5438(int slot);

    /** setStack(slot, stack) */
    void method_5447(int slot, class_1799 stack);

    /** markDirty() */
    void method_5431();
}
