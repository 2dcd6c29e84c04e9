/*
 * Maps an item id and display name to its Dream Coin value per unit. Paper is priced by phrases in
 * its name, other ids by a fixed table, and protected items or items tagged [Dream] are worth
 * nothing.
 */
package com.example.clocktowerlevels.dream;

/** Per-item Dream Coin values for sellable fished, shop and treasure items. */
public final class FishingSaleRules {
    private FishingSaleRules() {}

    /**
     * A null id or a protected item returns 0. For paper, the tiers are checked from highest to
     * lowest, so a name holding both a 3-coin and a 1-coin phrase pays 3, and plain paper pays 0.
     */
    public static int unitValue(String id, String name, boolean protectedItem) {
        if (id == null || protectedItem) return 0;
        String n = name == null ? "" : name;
        if (id.equals("minecraft:paper")) {
            if (n.contains("Suspicious Red Herring") || n.contains("Definitely Not Evidence")) return 3;
            if (n.contains("Soggy Fortune") || n.contains("Damp Prophecy")) return 2;
            if (n.contains("Old Mayor") || n.contains("Completely Useless Clue")) return 1;
            return 0;
        }
        // Only non-paper items reach this check, so a paper item whose name contains [Dream] can
        // still be sold.
        if (n.contains("[Dream]")) return 0;
        return switch (id) {
            case "minecraft:cod", "minecraft:salmon" -> 1;
            case "minecraft:tropical_fish" -> 2;
            case "minecraft:pufferfish" -> 3;
            case "minecraft:lily_pad", "minecraft:bowl", "minecraft:stick", "minecraft:string", "minecraft:tripwire_hook", "minecraft:leather_boots", "minecraft:leather", "minecraft:rotten_flesh", "minecraft:bone", "minecraft:ink_sac", "minecraft:bamboo" -> 1;
            case "minecraft:fishing_rod","minecraft:enchanted_book","minecraft:nautilus_shell","minecraft:saddle","minecraft:name_tag","minecraft:bow" -> 5;
            default -> 0;
        };
    }
}
