// Stand-in for net.minecraft.entity.damage.DamageSource (intermediary class_1282): just a name.
package net.minecraft;

public class class_1282 {
    private final String name;

    public class_1282(String name) {
        this.name = name;
    }

    public String standinName() {
        return name;
    }
}
