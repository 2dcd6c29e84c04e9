// Stand-in for net.minecraft.util.Hand (intermediary class_1268): the two hands.
package net.minecraft;

public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810; // OFF_HAND
}
