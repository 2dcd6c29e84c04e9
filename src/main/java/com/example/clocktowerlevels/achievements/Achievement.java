package com.example.clocktowerlevels.achievements;

import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** One achievement's definition: its id, shown name and description, title text and the condition that earns it. */
public record Achievement(
        class_2960 id,
        class_2561 displayName,
        class_2561 description,
        String titleText,
        Predicate<GameContext> condition) {
}
