// Stand-in for net.minecraft.item.Items (intermediary class_1802): the items the project uses, registered in class_7923.field_41178.
package net.minecraft;

/**
 * Only the items listed here are defined and registered, unlike the vanilla Items class, which
 * defines every vanilla item, so any other item is missing from the registry in this stub.
 */
public final class class_1802 {
    private class_1802() {}

    /** minecraft:air, the item of an empty stack (Items.AIR). */
    public static final class_1792 standinAir = register("air", 64, 0, null);
    public static final class_1792 field_38419 = register("allay_spawn_egg", 64, 0, null); // ALLAY_SPAWN_EGG
    public static final class_1792 field_8107 = register("arrow", 64, 0, null); // ARROW
    public static final class_1792 field_28355 = register("axolotl_spawn_egg", 64, 0, null); // AXOLOTL_SPAWN_EGG
    public static final class_1792 field_8077 = register("barrier", 64, 0, null); // BARRIER
    public static final class_1792 field_8727 = register("bat_spawn_egg", 64, 0, null); // BAT_SPAWN_EGG
    public static final class_1792 field_20413 = register("bee_spawn_egg", 64, 0, null); // BEE_SPAWN_EGG
    public static final class_1792 field_8183 = register("blaze_powder", 64, 0, null); // BLAZE_POWDER
    public static final class_1792 field_8102 = register("bow", 1, 384, null); // BOW
    public static final class_1792 field_17519 = register("carved_pumpkin", 64, 0, class_1304.field_6169); // CARVED_PUMPKIN
    public static final class_1792 field_16314 = register("cat_spawn_egg", 64, 0, null); // CAT_SPAWN_EGG
    public static final class_1792 field_8313 = register("chainmail_boots", 1, 195, class_1304.field_6166); // CHAINMAIL_BOOTS
    public static final class_1792 field_8873 = register("chainmail_chestplate", 1, 240, class_1304.field_6174); // CHAINMAIL_CHESTPLATE
    public static final class_1792 field_8283 = register("chainmail_helmet", 1, 165, class_1304.field_6169); // CHAINMAIL_HELMET
    public static final class_1792 field_8218 = register("chainmail_leggings", 1, 225, class_1304.field_6172); // CHAINMAIL_LEGGINGS
    public static final class_1792 field_8835 = register("chicken_spawn_egg", 64, 0, null); // CHICKEN_SPAWN_EGG
    public static final class_1792 field_8429 = register("cod", 64, 0, null); // COD
    public static final class_1792 field_8176 = register("cooked_beef", 64, 0, null); // COOKED_BEEF
    public static final class_1792 field_8285 = register("diamond_boots", 1, 429, class_1304.field_6166); // DIAMOND_BOOTS
    public static final class_1792 field_8058 = register("diamond_chestplate", 1, 528, class_1304.field_6174); // DIAMOND_CHESTPLATE
    public static final class_1792 field_8805 = register("diamond_helmet", 1, 363, class_1304.field_6169); // DIAMOND_HELMET
    public static final class_1792 field_8348 = register("diamond_leggings", 1, 495, class_1304.field_6172); // DIAMOND_LEGGINGS
    public static final class_1792 field_8802 = register("diamond_sword", 1, 1561, null); // DIAMOND_SWORD
    public static final class_1792 field_8833 = register("elytra", 1, 432, class_1304.field_6174); // ELYTRA
    public static final class_1792 field_8687 = register("emerald", 64, 0, null); // EMERALD
    public static final class_1792 field_8449 = register("ender_eye", 64, 0, null); // ENDER_EYE
    public static final class_1792 field_8634 = register("ender_pearl", 16, 0, null); // ENDER_PEARL
    public static final class_1792 field_8639 = register("firework_rocket", 64, 0, null); // FIREWORK_ROCKET
    public static final class_1792 field_8378 = register("fishing_rod", 1, 64, null); // FISHING_ROD
    public static final class_1792 field_18005 = register("fox_spawn_egg", 64, 0, null); // FOX_SPAWN_EGG
    public static final class_1792 field_37535 = register("frog_spawn_egg", 64, 0, null); // FROG_SPAWN_EGG
    public static final class_1792 field_8862 = register("golden_helmet", 1, 77, class_1304.field_6169); // GOLDEN_HELMET
    public static final class_1792 field_8660 = register("iron_boots", 1, 195, class_1304.field_6166); // IRON_BOOTS
    public static final class_1792 field_8523 = register("iron_chestplate", 1, 240, class_1304.field_6174); // IRON_CHESTPLATE
    public static final class_1792 field_8743 = register("iron_helmet", 1, 165, class_1304.field_6169); // IRON_HELMET
    public static final class_1792 field_8396 = register("iron_leggings", 1, 225, class_1304.field_6172); // IRON_LEGGINGS
    public static final class_1792 field_8371 = register("iron_sword", 1, 250, null); // IRON_SWORD
    public static final class_1792 field_8370 = register("leather_boots", 1, 65, class_1304.field_6166); // LEATHER_BOOTS
    public static final class_1792 field_8577 = register("leather_chestplate", 1, 80, class_1304.field_6174); // LEATHER_CHESTPLATE
    public static final class_1792 field_8267 = register("leather_helmet", 1, 55, class_1304.field_6169); // LEATHER_HELMET
    public static final class_1792 field_8570 = register("leather_leggings", 1, 75, class_1304.field_6172); // LEATHER_LEGGINGS
    public static final class_1792 field_22022 = register("netherite_sword", 1, 2031, null); // NETHERITE_SWORD
    public static final class_1792 field_8643 = register("note_block", 64, 0, null); // NOTE_BLOCK
    public static final class_1792 field_8132 = register("ocelot_spawn_egg", 64, 0, null); // OCELOT_SPAWN_EGG
    public static final class_1792 field_8193 = register("panda_spawn_egg", 64, 0, null); // PANDA_SPAWN_EGG
    public static final class_1792 field_8407 = register("paper", 64, 0, null); // PAPER
    public static final class_1792 field_8274 = register("parrot_spawn_egg", 64, 0, null); // PARROT_SPAWN_EGG
    public static final class_1792 field_8574 = register("potion", 1, 0, null); // POTION
    public static final class_1792 field_8323 = register("pufferfish", 64, 0, null); // PUFFERFISH
    public static final class_1792 field_8227 = register("rabbit_spawn_egg", 64, 0, null); // RABBIT_SPAWN_EGG
    public static final class_1792 field_8209 = register("salmon", 64, 0, null); // SALMON
    public static final class_1792 field_27070 = register("spyglass", 1, 0, null); // SPYGLASS
    public static final class_1792 field_8528 = register("stone_sword", 1, 131, null); // STONE_SWORD
    public static final class_1792 field_22420 = register("target", 64, 0, null); // TARGET
    public static final class_1792 field_8846 = register("tropical_fish", 64, 0, null); // TROPICAL_FISH
    public static final class_1792 field_8485 = register("wolf_spawn_egg", 64, 0, null); // WOLF_SPAWN_EGG
    public static final class_1792 field_8091 = register("wooden_sword", 1, 59, null); // WOODEN_SWORD
    public static final class_1792 field_8674 = register("writable_book", 1, 0, null); // WRITABLE_BOOK
    public static final class_1792 field_8360 = register("written_book", 16, 0, null); // WRITTEN_BOOK

    /**
     * Each item gets only an id, a stack size, a durability and an optional equipment slot.
     */
    private static class_1792 register(String path, int maxCount, int maxDamage, class_1304 equipSlot) {
        return class_1792.standinRegister(new class_1792(class_2960.method_60655("minecraft", path), maxCount, maxDamage, equipSlot));
    }

    /** Makes sure every constant above is created and registered (class initialisation). */
    public static void standinBootstrap() {}
}
