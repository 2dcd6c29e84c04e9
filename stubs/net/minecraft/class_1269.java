// Stand-in for net.minecraft.util.ActionResult (intermediary class_1269): an interface with Pass/Success/Fail results, as in 1.21.4.
package net.minecraft;

public interface class_1269 {
    Pass field_5811 = new Pass();
    Success field_5812 = new Success();
    Fail field_5814 = new Fail();

    /** True for a success (the action happened). */
    default boolean standinAccepted() { return this instanceof Success; }

    record Pass() implements class_1269 {
        @Override public String toString() { return "PASS"; }
    }

    /**
     * Fieldless here; Minecraft's Success holds swing source, item context.
     */
    record Success() implements class_1269 {
        @Override public String toString() { return "SUCCESS"; }
    }

    record Fail() implements class_1269 {
        @Override public String toString() { return "FAIL"; }
    }
}
