// Stand-in for net.minecraft.command.CommandRegistryAccess (intermediary class_7157): passed to command registration, unused by the mods.
package net.minecraft;

public class class_7157 {
}
