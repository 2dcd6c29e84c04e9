// Stand-in for net.minecraft.client.option.GameOptions (intermediary class_315): only hudHidden (toggled by F1).
package net.minecraft;

public class class_315 {
    public boolean field_1842;
}
