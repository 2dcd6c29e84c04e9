// Stand-in for net.minecraft.enchantment.Enchantment (intermediary class_1887): an enchantment, known by its id.
package net.minecraft;

public class class_1887 {
    private final class_2960 id;

    public class_1887(class_2960 id) { this.id = id; }

    public class_2960 standinId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
