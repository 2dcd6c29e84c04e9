/*
 * Immutable role definition whose constructor validates and normalizes every field. Each instance
 * has a lowercase id, a trimmed name and ability, a capitalized type from a fixed set, and a team
 * of good or evil. Changes go through edit, which builds a new validated instance.
 */
package com.example.clocktowerlevels.content;

import java.util.Locale;
import java.util.Set;

public record CustomRole(String id, String name, String type, String ability, String team) {
    public CustomRole {
        if (id == null || !id.matches("[a-z][a-z0-9_]{0,63}"))
            throw new IllegalArgumentException("Role id must be 1-64 lowercase letters, digits or underscores, starting with a letter.");
        name = clean(name, "name", 64);
        ability = clean(ability, "ability", 512);
        type = normalizeType(type);
        // A blank or null team falls back to the type's default; for example, type "demon" becomes
        // "Demon" and then "evil". Any other team value is lowercased and must be good or evil.
        team = team == null || team.isBlank() ? defaultTeam(type) : team.toLowerCase(Locale.ROOT);
        if (!Set.of("good", "evil").contains(team)) throw new IllegalArgumentException("Team must be good or evil.");
    }

    /**
     * The length limit is checked before trimming, and any ISO control character, such as a tab or
     * newline, rejects the text.
     */
    public static String clean(String text, String field, int limit) {
        if (text == null || text.isBlank() || text.length() > limit)
            throw new IllegalArgumentException(field + " must contain 1-" + limit + " characters.");
        for (int i = 0; i < text.length(); i++)
            if (Character.isISOControl(text.charAt(i))) throw new IllegalArgumentException(field + " cannot contain control characters.");
        return text.trim();
    }

    public static String normalizeType(String type) {
        // Matching ignores case; null maps to "" and so reaches the error branch.
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "townsfolk" -> "Townsfolk";
            case "outsider" -> "Outsider";
            case "minion" -> "Minion";
            case "demon" -> "Demon";
            // Both spellings are accepted and stored as "Traveller".
            case "traveller", "traveler" -> "Traveller";
            case "fabled" -> "Fabled";
            default -> throw new IllegalArgumentException("Type must be townsfolk, outsider, minion, demon, traveller or fabled.");
        };
    }

    public static String defaultTeam(String type) {
        return switch (type) { case "Minion", "Demon" -> "evil"; default -> "good"; };
    }

    /**
     * Townsfolk falls to the default "blue".
     */
    public String color() {
        return switch (type) {
            case "Outsider" -> "dark_blue";
            case "Minion" -> "dark_red";
            case "Demon" -> "red";
            case "Traveller" -> "light_purple";
            case "Fabled" -> "gold";
            default -> "blue";
        };
    }

    /**
     * Each edit builds a new instance, so the constructor checks run again. Changing the type
     * resets the team to that type's default; for example, a good Townsfolk edited to "minion"
     * becomes evil. The other edits keep the current team.
     */
    public CustomRole edit(String field, String value) {
        return switch (field) {
            case "name" -> new CustomRole(id, value, type, ability, team);
            case "ability" -> new CustomRole(id, name, type, value, team);
            case "type" -> new CustomRole(id, name, value, ability, defaultTeam(normalizeType(value)));
            case "team" -> new CustomRole(id, name, type, ability, value);
            default -> throw new IllegalArgumentException("Unknown field " + field);
        };
    }
}
