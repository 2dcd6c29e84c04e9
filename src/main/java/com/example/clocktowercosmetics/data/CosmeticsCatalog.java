/*
 * Holds the one in-memory list of every cosmetic. bootstrap fills it once through per-category
 * helpers, and each helper passes to add, which builds the id, the permission node and the scaled
 * price. The lookups all read that shared static list: all gives a read-only view, byCategory
 * filters it and sorts clothing, and byId scans it. bootstrap has to run before any lookup, or the
 * lookups see an empty list and byId returns null.
 */
package com.example.clocktowercosmetics.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class CosmeticsCatalog {
    /**
     * Single shared list kept in insertion order; only add appends to it, and every lookup reads
     * it directly.
     */
    private static final List<CosmeticEntry> ALL = new ArrayList<>();

    private CosmeticsCatalog() {}

    public static void bootstrap() {
        // If the list is already filled, this call returns at once, so calling bootstrap again
        // never adds the entries twice.
        if (!ALL.isEmpty()) return;

        // ---- CLOTHING: 24 ----
        clothing("head", "flat_cap", "Flat Cap", "Simple townsfolk cap.", 1, 40);
        clothing("head", "detective_cap", "Detective Cap", "Sherlock-style mystery hat.", 3, 80);
        clothing("face", "round_glasses", "Round Glasses", "Classic investigator glasses.", 3, 60);
        clothing("feet", "village_boots", "Village Boots", "Dusty boots for the town square.", 3, 65);

        clothing("head", "bowler", "Bowler Hat", "A neat formal hat.", 5, 120);
        clothing("head", "wide_brim", "Wide Brim", "A western-styled brim hat.", 5, 125);
        clothing("back", "traveller_cloak", "Traveller Cloak", "A dark cloak for whispers at night.", 5, 150);
        clothing("chest", "detective_coat", "Detective Coat", "A mystery coat for deduction.", 5, 160);
        clothing("legs", "town_trousers", "Town Trousers", "Smart trousers for discussion time.", 5, 90);

        clothing("head", "top_hat", "Top Hat", "Classic storyteller-adjacent formalwear.", 8, 180);
        clothing("face", "plague_mask", "Plague Mask", "A creepy outsider mask.", 8, 220);
        clothing("back", "red_cape", "Red Cape", "A dramatic nomination cape.", 8, 220);
        clothing("feet", "clockwork_boots", "Clockwork Boots", "Steampunk boots with brass trim.", 10, 240);

        clothing("head", "crown", "Crown", "Royal trouble in town.", 12, 300);
        clothing("back", "raven_wings", "Raven Wings", "Dark murder-mystery wings.", 15, 420);
        clothing("chest", "noir_suit", "Noir Suit", "Modern noir detective style.", 15, 380);
        clothing("face", "monocle", "Monocle", "Suspiciously refined.", 15, 260);

        clothing("head", "oracle_hood", "Oracle Hood", "A mystical hood with faint sparkle.", 20, 520);
        clothing("back", "angel_wings", "Angel Wings", "Soft glowing wings.", 25, 750);
        clothing("chest", "demon_jacket", "Demon Jacket", "A sinister glowing jacket.", 30, 900);
        clothing("back", "nebula_cape", "Nebula Cape", "Futuristic starlit cape.", 35, 1200);
        clothing("head", "clock_crown", "Clock Crown", "High-level clockwork crown.", 40, 1600);
        clothing("back", "phoenix_wings", "Phoenix Wings", "Legendary glowing wings.", 45, 2200);
        clothing("head", "god_mask", "God Mask", "Endgame mythical mask.", 50, 3000);

        // ---- PETS: 13 ----
        pet("bat", "Bat", "Tiny night watcher.", 3, 30);
        pet("chicken", "Chicken", "Simple village pet.", 5, 45);
        pet("ocelot", "Ocelot", "Fast and sleek companion.", 7, 60);
        pet("frog", "Frog", "Small, silly and suspicious.", 10, 75);
        pet("rabbit", "Rabbit", "Soft and nervous companion.", 12, 90);
        pet("bee", "Bee", "Buzzing companion.", 15, 120);
        pet("panda", "Baby Panda", "A tiny sleepy panda friend.", 18, 150);
        pet("axolotl", "Axolotl", "Rare cute aquatic friend.", 20, 180);
        pet("wolf", "Wolf", "Loyal moonlit companion.", 22, 225);
        pet("parrot", "Parrot", "Colourful shoulder-style friend.", 25, 275);
        pet("cat", "Cat", "Classic deduction companion.", 30, 325);
        pet("fox", "Fox", "One of the best pets.", 40, 500);
        pet("allay", "Allay", "Tiny magical helper.", 45, 650);

        // ---- TRAILS: 10 ----
        trail("notes", "Note Trail", "Parkour Master reward: musical notes as you move.", 0, 0);
        trail("smoke", "Smoke Trail", "Mysterious smoke puffs.", 3, 25);
        trail("clockwork", "Enchantment Trail", "Soft enchanted glyph trail.", 5, 45);
        trail("dust", "Dust Trail", "Subtle dusty footsteps.", 7, 60);
        trail("ember", "Ember Trail", "Warm ember particles.", 10, 85);
        trail("bloodmoon", "Blood Moon Trail", "Dark red omen trail.", 15, 125);
        trail("soul", "Soul Trail", "Ghostly blue soul trail.", 20, 175);
        trail("void", "Void Trail", "Dark magic trace.", 25, 240);
        trail("heart", "Heart Trail", "Prestige heart trail while alive.", 35, 350);
        trail("starlight", "Starlight Trail", "Bright endgame starlight.", 45, 500);

        // ---- EXECUTION: 9 ----
        execution("flame", "Flame Spiral", "Default fire spiral around the marked player.", 0, 0);
        execution("glow", "Glow Ring", "Clear early execution mark.", 3, 35);
        execution("chains", "Chains", "Heavy chain-like smoke ring.", 8, 90);
        execution("bubble", "Bubble", "Water-breathing bubble effect.", 10, 110);
        execution("blood_crown", "Blood Crown", "Crimson crown above the accused.", 15, 150);
        execution("void_orbit", "Void Orbit", "Dark orbiting particles.", 25, 240);
        execution("phoenix", "Phoenix", "Flaming phoenix-style orbit.", 35, 425);
        execution("storm", "Storm Cage", "Electric execution cage.", 40, 525);
        execution("omen", "Omen Sparks", "Ominous mark sparks.", 45, 650);

        // ---- DONATE: 3 ----
        donate("support", "Support Server", "Use /claim <code> after donating.", 0, 0);
        // Every donate entry has level 0 and gold 0, and add stores that as a price of 0.
        donate("any_pet", "Any Pet Credit", "Donation reward: choose any one pet.", 0, 0);
        donate("any_cosmetic", "Any Cosmetic Credit", "Donation reward for one shop item.", 0, 0);

    }

    /**
     * Clothing is the only helper that takes a slot per entry; the other four pass a fixed slot
     * string: pet, trail, execution or donate.
     */
    private static void clothing(String slot, String path, String name, String description, int level, int gold) {
        add(CosmeticCategory.CLOTHING, slot, path, name, description, level, gold);
    }
    private static void pet(String path, String name, String description, int level, int gold) {
        add(CosmeticCategory.PETS, "pet", path, name, description, level, gold);
    }
    private static void trail(String path, String name, String description, int level, int gold) {
        add(CosmeticCategory.TRAILS, "trail", path, name, description, level, gold);
    }
    private static void execution(String path, String name, String description, int level, int gold) {
        add(CosmeticCategory.EXECUTION, "execution", path, name, description, level, gold);
    }
    private static void donate(String path, String name, String description, int level, int gold) {
        add(CosmeticCategory.DONATE, "donate", path, name, description, level, gold);
    }

    /**
     * Builds the id in namespace clocktower_cosmetics with path category id + "/" + path, and
     * builds the permission node "clocktower.cosmetics.<category>.<path>". The gold price is
     * multiplied by 10, except that zero or negative gold is stored as 0. Example:
     * clothing("head", "crown", ..., 12, 300) gives id clocktower_cosmetics:clothing/crown, node
     * clocktower.cosmetics.clothing.crown, unlock level 12 and priceGold 3000.
     */
    private static void add(CosmeticCategory category, String slot, String path, String name, String description, int level, int gold) {
        class_2960 id = class_2960.method_60655("clocktower_cosmetics", category.id() + "/" + path);
        ALL.add(new CosmeticEntry(
                id,
                category,
                slot,
                class_2561.method_43470(name),
                class_2561.method_43470(description),
                level,
                // listed prices are scaled by 10
                gold <= 0 ? 0 : gold * 10,
                "clocktower.cosmetics." + category.id() + "." + path
        ));
    }

    /**
     * Read-only view backed by ALL, so it reflects any later additions, but callers cannot change
     * the catalog through it.
     */
    public static List<CosmeticEntry> all() { return Collections.unmodifiableList(ALL); }

    /**
     * Clothing is sorted by slot name alphabetically (back, chest, face, feet, head, legs), then
     * by unlock level, then by display name. Example: among head items, flat_cap (level 1) comes
     * before detective_cap (level 3). bowler and wide_brim both have level 5, so the names decide
     * the order and "Bowler Hat" comes before "Wide Brim".
     */
    public static List<CosmeticEntry> byCategory(CosmeticCategory category) {
        if (category == CosmeticCategory.CLOTHING) {
            return ALL.stream()
                    .filter(e -> e.category() == category)
                    .sorted(Comparator.comparing(CosmeticEntry::slot)
                            .thenComparingInt(CosmeticEntry::unlockLevel)
                            .thenComparing(e -> e.displayName().getString()))
                    .toList();
        }
        // Other categories keep bootstrap order, which is already ascending by unlock level in
        // each category.
        return ALL.stream().filter(e -> e.category() == category).toList();
    }

    /**
     * Linear scan that compares ids with equals. It returns null when nothing matches, including
     * before bootstrap, so callers must check for null.
     */
    public static CosmeticEntry byId(class_2960 id) {
        for (CosmeticEntry entry : ALL) if (entry.id().equals(id)) return entry;
        return null;
    }
}
