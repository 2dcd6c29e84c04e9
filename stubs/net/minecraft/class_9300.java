// Stand-in for net.minecraft.component.type.UnbreakableComponent (intermediary class_9300): marks a stack as never taking damage.
package net.minecraft;

public final class class_9300 {
    private final boolean showInTooltip;

    public class_9300(boolean showInTooltip) { this.showInTooltip = showInTooltip; }

    public boolean standinShowInTooltip() { return showInTooltip; }

    @Override
    public boolean equals(Object o) { return o instanceof class_9300 other && other.showInTooltip == showInTooltip; }

    @Override
    public int hashCode() { return Boolean.hashCode(showInTooltip); }
}
