// Stand-in for net.minecraft.client.gui.screen.narration.NarrationMessageBuilder (intermediary class_6382): nothing is narrated.
package net.minecraft;

public interface class_6382 {
}
