/*
 * One immutable shop item: its namespaced id, category, equip slot, display name and description
 * texts, unlock level, gold price and permission node; isClothing checks only the category.
 */
package com.example.clocktowercosmetics.data;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public record CosmeticEntry(
        class_2960 id,
        CosmeticCategory category,
        String slot,
        class_2561 displayName,
        class_2561 description,
        int unlockLevel,
        int priceGold,
        String permissionNode
) {
    public boolean isClothing() {
        return category == CosmeticCategory.CLOTHING;
    }
}
