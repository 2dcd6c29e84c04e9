// Stand-in for net.minecraft.entity.SpawnReason (intermediary class_3730): why an entity was created.
package net.minecraft;

public enum class_3730 {
    field_16462 // COMMAND
}
