// Stand-in for net.minecraft.entity.EquipmentSlot (intermediary class_1304): hand and armor slots with their player inventory slots.
package net.minecraft;

/**
 * Minecraft's EquipmentSlot also has BODY, which this stub lacks.
 */
public enum class_1304 {
    field_6173("mainhand", -1), // MAINHAND: the selected hotbar slot
    field_6171("offhand", 40),  // OFFHAND
    field_6166("feet", 36),     // FEET
    field_6172("legs", 37),     // LEGS
    field_6174("chest", 38),    // CHEST
    field_6169("head", 39);     // HEAD

    private final String name;
    private final int inventorySlot;

    class_1304(String name, int inventorySlot) {
        this.name = name;
        this.inventorySlot = inventorySlot;
    }

    /** "mainhand", "offhand", "feet", "legs", "chest", "head". */
    public String standinName() { return name; }

    /** Index in PlayerInventory (36-39 armor, 40 offhand), or -1 for the main hand (the selected slot). */
    public int standinInventorySlot() { return inventorySlot; }

    public boolean standinIsArmor() { return inventorySlot >= 36 && inventorySlot <= 39; }

    @Override
    public String toString() { return name; }

    public static class_1304 standinByName(String name) {
        for (class_1304 slot : values()) if (slot.name.equals(name)) return slot;
        return null;
    }
}
