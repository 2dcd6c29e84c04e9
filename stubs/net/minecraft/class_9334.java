// Stand-in for net.minecraft.component.DataComponentTypes (intermediary class_9334): the item component types, with their NBT forms.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Only these component types exist here, each with hand-written NBT writing and reading, where the
 * game registers many more and encodes them through codecs.
 */
public final class class_9334 {
    private class_9334() {}

    private static final List<class_9331<?>> ALL = new ArrayList<>();

    /** minecraft:custom_data (NbtComponent). */
    public static final class_9331<class_9279> field_49628 = add(new class_9331<>("minecraft:custom_data",
            (c, k, v) -> c.method_10566(k, v.method_57461()),
            (c, k) -> c.method_10573(k, 10) ? class_9279.method_57456(c.method_10562(k)) : null));
    /** minecraft:damage (stand-in: ItemStack.getDamage/setDamage). */
    public static final class_9331<Integer> standinDamage = add(new class_9331<>("minecraft:damage",
            (c, k, v) -> c.method_10569(k, v),
            (c, k) -> c.method_10545(k) ? c.method_10550(k) : null));
    /** minecraft:unbreakable (UnbreakableComponent). */
    public static final class_9331<class_9300> field_49630 = add(new class_9331<>("minecraft:unbreakable",
            (c, k, v) -> {
                class_2487 nbt = new class_2487();
                if (!v.standinShowInTooltip()) nbt.method_10556("show_in_tooltip", false);
                c.method_10566(k, nbt);
            },
            (c, k) -> c.method_10573(k, 10)
                    ? new class_9300(!c.method_10562(k).method_10545("show_in_tooltip") || c.method_10562(k).method_10577("show_in_tooltip"))
                    : null));
    /** minecraft:custom_name (Text, stored as a JSON string). */
    public static final class_9331<class_2561> field_49631 = add(textType("minecraft:custom_name"));
    /** minecraft:item_name (Text, stored as a JSON string). */
    public static final class_9331<class_2561> field_50239 = add(textType("minecraft:item_name"));
    /** minecraft:item_model (Identifier). */
    public static final class_9331<class_2960> field_54199 = add(new class_9331<>("minecraft:item_model",
            (c, k, v) -> c.method_10582(k, v.toString()),
            (c, k) -> c.method_10573(k, 8) ? class_2960.method_12829(c.method_10558(k)) : null));
    /** minecraft:enchantments (stand-in value: enchantment id -> level, unmodifiable, in insertion order). */
    public static final class_9331<Map<String, Integer>> standinEnchantments = add(new class_9331<>("minecraft:enchantments",
            (c, k, v) -> {
                // The show_in_tooltip flag of the game's enchantments component is not written or
                // read.
                class_2487 levels = new class_2487();
                v.forEach(levels::method_10569);
                class_2487 nbt = new class_2487();
                nbt.method_10566("levels", levels);
                c.method_10566(k, nbt);
            },
            (c, k) -> {
                if (!c.method_10573(k, 10)) return null;
                class_2487 nbt = c.method_10562(k);
                class_2487 levels = nbt.method_10573("levels", 10) ? nbt.method_10562("levels") : nbt;
                Map<String, Integer> out = new LinkedHashMap<>();
                for (String id : levels.method_10541()) out.put(id, levels.method_10550(id));
                return Collections.unmodifiableMap(out);
            }));
    /** minecraft:written_book_content (WrittenBookContentComponent). */
    public static final class_9331<class_9302> field_49606 = add(new class_9331<>("minecraft:written_book_content",
            (c, k, v) -> {
                class_2487 nbt = new class_2487();
                class_2487 title = new class_2487();
                // Only the raw title and raw pages are written; filtered variants are dropped.
                title.method_10582("raw", v.comp_2419().comp_2369());
                nbt.method_10566("title", title);
                nbt.method_10582("author", v.comp_2420());
                nbt.method_10569("generation", v.comp_2421());
                class_2499 pages = new class_2499();
                for (class_9262<class_2561> page : v.comp_2422()) {
                    class_2487 p = new class_2487();
                    p.method_10582("raw", standinTextToJson(page.comp_2369()));
                    pages.add(p);
                }
                nbt.method_10566("pages", pages);
                nbt.method_10556("resolved", v.comp_2423());
                c.method_10566(k, nbt);
            },
            (c, k) -> {
                if (!c.method_10573(k, 10)) return null;
                class_2487 nbt = c.method_10562(k);
                String title = nbt.method_10573("title", 10) ? nbt.method_10562("title").method_10558("raw") : nbt.method_10558("title");
                List<class_9262<class_2561>> pages = new ArrayList<>();
                class_2499 strings = nbt.method_10554("pages", 8);
                for (int i = 0; i < strings.size(); i++) pages.add(class_9262.method_57137(standinTextFromJson(strings.method_10608(i))));
                if (pages.isEmpty()) {
                    class_2499 pairs = nbt.method_10554("pages", 10);
                    for (int i = 0; i < pairs.size(); i++) {
                        class_2487 page = pairs.method_10602(i);
                        pages.add(class_9262.method_57137(page.method_10545("raw") ? standinTextFromJson(page.method_10558("raw"))
                                : class_2561.method_43470(page.method_10558("text"))));
                    }
                }
                return new class_9302(class_9262.method_57137(title), nbt.method_10558("author"),
                        nbt.method_10550("generation"), pages, nbt.method_10577("resolved"));
            }));
    /** minecraft:potion_contents (PotionContentsComponent). */
    public static final class_9331<class_1844> field_49651 = add(new class_9331<>("minecraft:potion_contents",
            (c, k, v) -> {
                class_2487 nbt = new class_2487();
                // Only the potion id is written; custom color, custom effects and custom name are
                // not kept.
                v.standinPotion().ifPresent(p -> nbt.method_10582("potion", p.comp_349().standinId().toString()));
                c.method_10566(k, nbt);
            },
            (c, k) -> {
                String id = c.method_10573(k, 8) ? c.method_10558(k)
                        : c.method_10573(k, 10) ? c.method_10562(k).method_10558("potion") : null;
                if (id == null) return null;
                return new class_1844(Optional.ofNullable(id.isEmpty() ? null : class_1847.standinById(id)));
            }));
    /** minecraft:equippable (stand-in value: the EquipmentSlot the item is worn in). */
    public static final class_9331<class_1304> field_54196 = add(new class_9331<>("minecraft:equippable",
            (c, k, v) -> {
                // Only the slot is written; equip sound, asset id and the other equippable fields
                // are not kept.
                class_2487 nbt = new class_2487();
                nbt.method_10582("slot", v.standinName());
                c.method_10566(k, nbt);
            },
            (c, k) -> c.method_10573(k, 10) ? class_1304.standinByName(c.method_10562(k).method_10558("slot")) : null));

    private static <T> class_9331<T> add(class_9331<T> type) {
        ALL.add(type);
        return type;
    }

    private static class_9331<class_2561> textType(String id) {
        return new class_9331<>(id,
                (c, k, v) -> c.method_10582(k, standinTextToJson(v)),
                (c, k) -> c.method_10573(k, 8) ? standinTextFromJson(c.method_10558(k))
                        : c.method_10573(k, 10) ? class_2561.method_43470(c.method_10562(k).method_10558("text")) : null);
    }

    /** Every component type above, in a fixed order (NBT writing and reading). */
    public static List<class_9331<?>> standinAll() { return Collections.unmodifiableList(ALL); }

    /** A text as a JSON string, as item NBT stores it in 1.21.4 (the plain string; formatting is not kept). */
    public static String standinTextToJson(class_2561 text) {
        // Translation keys and siblings also collapse into one plain string, where the game writes
        // the whole component as JSON.
        return new JsonPrimitive(text == null ? "" : text.getString()).toString();
    }

    /** A text from JSON: a string, an array, or an object with text/translate and extra. Text that is not JSON is taken literally. */
    public static class_2561 standinTextFromJson(String json) {
        if (json == null) return class_2561.method_43473();
        try {
            return fromJson(JsonParser.parseString(json));
        } catch (RuntimeException e) {
            return class_2561.method_43470(json);
        }
    }

    private static class_2561 fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return class_2561.method_43473();
        if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
        if (json.isJsonArray()) {
            class_5250 out = class_2561.method_43473();
            for (JsonElement part : (JsonArray) json) out.method_10852(fromJson(part));
            return out;
        }
        JsonObject obj = json.getAsJsonObject();
        // Styles, translate arguments from "with", and score, selector, keybind and nbt content
        // are ignored here, unlike the game's text codec.
        class_5250 out = obj.has("text") ? class_2561.method_43470(obj.get("text").getAsString())
                : obj.has("translate") ? class_2561.method_43471(obj.get("translate").getAsString())
                : class_2561.method_43473();
        if (obj.has("extra") && obj.get("extra").isJsonArray()) {
            for (JsonElement part : obj.getAsJsonArray("extra")) out.method_10852(fromJson(part));
        }
        return out;
    }
}
