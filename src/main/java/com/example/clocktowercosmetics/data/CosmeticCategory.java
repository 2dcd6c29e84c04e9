/*
 * Defines the fixed set of shop categories, each with a lowercase id, a label and a colour. text()
 * builds the label as a literal text component in that colour, and byId turns a string back into a
 * category.
 */
package com.example.clocktowercosmetics.data;

import net.minecraft.class_124;
import net.minecraft.class_2561;

public enum CosmeticCategory {
    CLOTHING("clothing", "Clothing", class_124.field_1065),
    PETS("pets", "Pets", class_124.field_1060),
    TRAILS("trails", "Trails", class_124.field_1075),
    EXECUTION("execution", "Execution", class_124.field_1061),
    DONATE("donate", "Donate", class_124.field_1076);

    private final String id;
    private final String label;
    private final class_124 colour;

    CosmeticCategory(String id, String label, class_124 colour) {
        this.id = id;
        this.label = label;
        this.colour = colour;
    }

    public String id() { return id; }
    public String label() { return label; }
    public class_124 colour() { return colour; }
    public class_2561 text() { return class_2561.method_43470(label).method_27692(colour); }

    /**
     * Matches ids ignoring case and never returns null: null or unknown input gives CLOTHING, so
     * "Pets" gives PETS but "hats" gives CLOTHING.
     */
    public static CosmeticCategory byId(String id) {
        if (id == null) return CLOTHING;
        for (CosmeticCategory c : values()) if (c.id.equalsIgnoreCase(id)) return c;
        return CLOTHING;
    }
}
