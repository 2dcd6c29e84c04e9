package com.example.clocktowerlevels.cosmetics;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Immutable description of one cosmetic reward. Identified by an opaque id
 * that callers can match against to apply visuals or perks.
 */
public record Cosmetic(class_2960 id, class_2561 displayName, int unlockAtLevel) {

    public Cosmetic {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        // Zero is accepted, so a cosmetic can be unlocked from the start; only negative levels are
        // rejected.
        if (unlockAtLevel < 0) {
            throw new IllegalArgumentException("unlockAtLevel cannot be negative: " + unlockAtLevel);
        }
    }
}
