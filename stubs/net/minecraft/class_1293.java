// Stand-in for net.minecraft.entity.effect.StatusEffectInstance (intermediary class_1293): an effect with duration and amplifier, counted down per tick.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showParticles;
    private final boolean showIcon;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    /** getEffectType() */
    public class_6880<class_1291> method_5579() { return type; }

    /** getDuration(): ticks left; -1 is endless. */
    public int method_5584() { return duration; }

    /** getAmplifier() */
    public int method_5578() { return amplifier; }

    public boolean standinAmbient() { return ambient; }

    public boolean standinShowParticles() { return showParticles; }

    public boolean standinShowIcon() { return showIcon; }

    /** One tick: counts the duration down; false once it has run out (an endless -1 never runs out). */
    public boolean standinTick() {
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        return type.comp_349() + " x" + (amplifier + 1) + ", " + duration + " ticks";
    }
}
