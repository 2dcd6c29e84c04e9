// Stand-in for net.minecraft.block.Blocks (intermediary class_2246): the vanilla blocks the mods name (others are made on demand).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_2246 {
    private class_2246() {}

    /**
     * Holds plain strings here; the game's facing property holds Direction values.
     */
    private static final class_2769.StandinStringProperty FACING =
            new class_2769.StandinStringProperty("facing", List.of("north", "south", "west", "east"));
    private static final class_2769.StandinStringProperty FACE =
            new class_2769.StandinStringProperty("face", List.of("wall", "floor", "ceiling"));

    public static final class_2248 field_10124 = block("air");
    public static final class_2248 field_9978 = block("smooth_quartz");
    public static final class_2248 field_10002 = block("redstone_block");
    public static final class_2248 field_10033 = block("glass");
    public static final class_2248 field_10057 = block("oak_button", FACE, "wall", FACING, "north", class_2741.standinPowered, false);
    public static final class_2248 field_10174 = block("sea_lantern");
    public static final class_2248 field_10205 = block("gold_block");
    public static final class_2248 field_10520 = block("podzol");
    public static final class_2248 field_10523 = block("redstone_torch", class_2741.field_12548, true);
    public static final class_2248 field_10524 = block("redstone_lamp", class_2741.field_12548, false);
    /**
     * No properties here; the game's lantern has hanging and waterlogged.
     */
    public static final class_2248 field_16541 = block("lantern");
    /**
     * Only facing; the game's block also has six slot-occupied properties.
     */
    public static final class_2248 field_40276 = block("chiseled_bookshelf", FACING, "north");

    /** block(path, property1, default1, property2, default2, ...). */
    private static class_2248 block(String path, Object... propertiesAndDefaults) {
        Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (int i = 0; i + 1 < propertiesAndDefaults.length; i += 2) {
            defaults.put((class_2769<?>) propertiesAndDefaults[i], (Comparable<?>) propertiesAndDefaults[i + 1]);
        }
        return new class_2248("minecraft:" + path, defaults);
    }
}
