// Stand-in for net.minecraft.client.render.RenderTickCounter (intermediary class_9779): a fixed frame timing.
package net.minecraft;

public interface class_9779 {
    default float method_60636() {
        return 1.0f;
    }

    default float method_60637(boolean ignoreFreeze) {
        return 0.0f;
    }
}
