// Stand-in for net.minecraft.nbt.AbstractNbtNumber (intermediary class_2514): common base of the numeric NBT types.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    public abstract Number standinNumber();

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2514 n && n.method_10711() == method_10711() && n.standinNumber().equals(standinNumber());
    }

    @Override
    public int hashCode() {
        return standinNumber().hashCode() * 31 + method_10711();
    }
}
