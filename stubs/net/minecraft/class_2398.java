// Stand-in for net.minecraft.particle.ParticleTypes (intermediary class_2398): the particles the project uses, registered in "particle_type".
package net.minecraft;

/**
 * Only these particles exist in this stub; the game's class declares every vanilla particle.
 */
public final class class_2398 {
    private class_2398() {}

    public static final class_2400 field_11201 = register("heart"); // HEART
    public static final class_2400 field_11204 = register("cloud"); // CLOUD
    public static final class_2400 field_11207 = register("end_rod"); // END_ROD
    public static final class_2400 field_11209 = register("damage_indicator"); // DAMAGE_INDICATOR
    public static final class_2400 field_11211 = register("happy_villager"); // HAPPY_VILLAGER
    public static final class_2400 field_11214 = register("portal"); // PORTAL
    public static final class_2400 field_11215 = register("enchant"); // ENCHANT
    public static final class_2400 field_11224 = register("note"); // NOTE
    public static final class_2400 field_11240 = register("flame"); // FLAME
    public static final class_2400 field_11241 = register("bubble_pop"); // BUBBLE_POP
    public static final class_2400 field_11247 = register("bubble"); // BUBBLE
    public static final class_2400 field_11248 = register("firework"); // FIREWORK
    public static final class_2400 field_11251 = register("smoke"); // SMOKE
    public static final class_2400 field_22246 = register("soul_fire_flame"); // SOUL_FIRE_FLAME
    public static final class_2400 field_23114 = register("soul"); // SOUL
    public static final class_2400 field_29644 = register("electric_spark"); // ELECTRIC_SPARK

    /**
     * Takes no always-show flag, unlike the game's register, which also takes one.
     */
    private static class_2400 register(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_7923.<class_2396<?>>standinRegistry("particle_type").standinRegister(id, new class_2400(id));
    }
}
