// Stand-in for net.minecraft.client.gui.Drawable (intermediary class_4068): something that renders into a DrawContext.
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
