// Stand-in for net.minecraft.sound.SoundEvent (intermediary class_3414): a sound, known by its id.
package net.minecraft;

public class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) { this.id = id; }

    public class_2960 standinId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
