// Stand-in for net.minecraft.entity.effect.StatusEffect (intermediary class_1291): a status effect kind, known by its id.
package net.minecraft;

public class class_1291 {
    private final class_2960 id;

    public class_1291(class_2960 id) { this.id = id; }

    public class_2960 standinId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
