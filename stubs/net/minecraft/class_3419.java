// Stand-in for net.minecraft.sound.SoundCategory (intermediary class_3419): the sound categories the project uses.
package net.minecraft;

public enum class_3419 {
    field_15245("block"),  // BLOCKS
    field_15248("player"); // PLAYERS

    private final String name;

    class_3419(String name) { this.name = name; }

    public String standinName() { return name; }

    @Override public String toString() { return name; }
}
