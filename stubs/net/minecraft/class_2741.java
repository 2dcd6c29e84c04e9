// Stand-in for net.minecraft.state.property.Properties (intermediary class_2741): the shared properties the blocks use.
package net.minecraft;

public final class class_2741 {
    private class_2741() {}

    public static final class_2746 field_12548 = new class_2746("lit");
    public static final class_2746 standinPowered = new class_2746("powered");
}
