// Stand-in for net.minecraft.potion.Potion (intermediary class_1842): a potion kind, known by its id.
package net.minecraft;

public class class_1842 {
    private final class_2960 id;

    public class_1842(class_2960 id) { this.id = id; }

    public class_2960 standinId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
