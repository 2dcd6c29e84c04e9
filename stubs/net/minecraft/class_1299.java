// Stand-in for net.minecraft.entity.EntityType (intermediary class_1299): id, size and a factory for the entity class.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class class_1299<T extends class_1297> {
    /** Makes a new entity of this type in a world. */
    public interface StandinFactory<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /**
     * Holds only the types declared below; ids of other vanilla types find nothing here.
     */
    private static final Map<String, class_1299<?>> BY_ID = new LinkedHashMap<>();

    public static final class_1299<class_1646> field_6077 = new class_1299<>("villager", 0.6f, 1.95f, class_1646::new);
    public static final class_1299<class_3989> standinWanderingTrader = new class_1299<>("wandering_trader", 0.6f, 1.95f, class_3989::new);
    public static final class_1299<class_1531> field_6131 = new class_1299<>("armor_stand", 0.5f, 1.975f, class_1531::new);
    public static final class_1299<class_8113.class_8123> field_42457 = new class_1299<>("text_display", 0.0f, 0.0f, class_8113.class_8123::new);
    /**
     * Wolf, cat and parrot all create the same class here, as do the animals below them; vanilla
     * gives each type its own entity class.
     */
    public static final class_1299<class_1321> field_6055 = new class_1299<>("wolf", 0.6f, 0.85f, class_1321::new);
    public static final class_1299<class_1321> field_16281 = new class_1299<>("cat", 0.6f, 0.7f, class_1321::new);
    public static final class_1299<class_1321> field_6104 = new class_1299<>("parrot", 0.5f, 0.9f, class_1321::new);
    public static final class_1299<class_1296> field_6081 = new class_1299<>("ocelot", 0.6f, 0.7f, class_1296::new);
    public static final class_1299<class_1296> field_6140 = new class_1299<>("rabbit", 0.4f, 0.5f, class_1296::new);
    public static final class_1299<class_1296> field_6132 = new class_1299<>("chicken", 0.4f, 0.7f, class_1296::new);
    public static final class_1299<class_1296> field_17943 = new class_1299<>("fox", 0.6f, 0.7f, class_1296::new);
    public static final class_1299<class_1296> field_6146 = new class_1299<>("panda", 1.3f, 1.25f, class_1296::new);
    public static final class_1299<class_1296> field_20346 = new class_1299<>("bee", 0.7f, 0.6f, class_1296::new);
    public static final class_1299<class_1296> field_28315 = new class_1299<>("axolotl", 0.75f, 0.42f, class_1296::new);
    public static final class_1299<class_1296> field_37419 = new class_1299<>("frog", 0.5f, 0.5f, class_1296::new);
    public static final class_1299<class_1308> field_6108 = new class_1299<>("bat", 0.5f, 0.9f, class_1308::new);
    public static final class_1299<class_1308> field_38384 = new class_1299<>("allay", 0.35f, 0.6f, class_1308::new);
    public static final class_1299<class_1308> field_6051 = new class_1299<>("zombie", 0.6f, 1.95f, class_1308::new);
    public static final class_1299<class_1542> standinItem = new class_1299<>("item", 0.25f, 0.25f, null);
    public static final class_1299<class_1665> standinArrow = new class_1299<>("arrow", 0.5f, 0.5f, class_1665::new);
    public static final class_1299<class_3222> standinPlayer = new class_1299<>("player", 0.6f, 1.8f, null);

    private final String id;
    private final float width;
    private final float height;
    private final StandinFactory<T> factory;

    private class_1299(String path, float width, float height, StandinFactory<T> factory) {
        this.id = "minecraft:" + path;
        this.width = width;
        this.height = height;
        this.factory = factory;
        BY_ID.put(id, this);
    }

    /** create(world, reason): a new entity, not yet in the world; null for types that cannot be made so (player, item). */
    public T method_5883(class_1937 world, class_3730 reason) {
        // A null factory gives null, which here also covers item, although vanilla can create an
        // item entity from its type.
        return factory == null ? null : factory.create(this, world);
    }

    public String standinId() {
        return id;
    }

    public float standinWidth() {
        return width;
    }

    public float standinHeight() {
        return height;
    }

    /** The default display name ("Armor Stand" for minecraft:armor_stand). */
    public String standinDisplayName() {
        StringBuilder b = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return b.toString();
    }

    public static class_1299<?> standinById(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public static Collection<class_1299<?>> standinAll() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    @Override
    public String toString() {
        return id;
    }
}
