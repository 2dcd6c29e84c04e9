package com.example.clocktowerlevels.achievements;

import com.example.clocktowerlevels.script.RoleInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps Blood on the Clocktower role names to one of four team categories:
 * Townsfolk, Outsider, Minion or Demon.
 *
 * <p>Roles registered at runtime take precedence over the built-in tables.
 * A role found nowhere falls through to Townsfolk.
 */
public final class RoleCategories {

    private RoleCategories() {}

    private static final Set<String> DEMONS = normalize(Set.of(
        "Imp", "Vortox", "No Dashii", "Po", "Pukka",
        "Zombuul", "Shabaloth", "Fang Gu", "Vigormortis",
        "Lleech", "Lord of Typhon", "Riot", "Legion",
        "Al-Hadikhia", "Yaggababble"
    ));

    private static final Set<String> MINIONS = normalize(Set.of(
        "Poisoner", "Spy", "Baron", "Scarlet Woman", "Witch",
        "Cerenovus", "Pit-Hag", "Evil Twin",
        "Godfather", "Assassin", "Mastermind", "Devil's Advocate",
        "Boomdandy", "Marionette", "Mezepheles", "Goblin",
        "Organ Grinder", "Vizier", "Boffin", "Fearmonger",
        "Harpy", "Psychopath", "Summoner", "Widow"
    ));

    private static final Set<String> OUTSIDERS = normalize(Set.of(
        "Butler", "Drunk", "Recluse", "Saint", "Mutant", "Sweetheart",
        "Barber", "Klutz", "Tinker",
        "Moonchild", "Goon", "Lunatic",
        "Damsel", "Politician", "Snitch", "Acrobat", "Heretic", "Hatter",
        "Plague Doctor",
        "Puzzlemaster", "Zealot", "Golem", "Hermit",
        "Ogre", "Provincial"
    ));

    /* Runtime side table for roles the built-in sets above do not know.
       Replaced wholesale by replaceRuntimeRoles. Keys are normalized
       RoleInfo.id and display-name forms; values are the role types. */
    private static volatile Map<String, String> runtimeRoles = Map.of();

    /**
     * Both the id and the display name are keys, so either form classifies. If keys collide, the
     * role iterated last wins. Map.copyOf rejects null values, so a role with a null type throws
     * here and the previous table stays in place.
     */
    public static void replaceRuntimeRoles(Map<String, RoleInfo> roles) {
        Map<String, String> next = new HashMap<>();
        for (RoleInfo role : roles.values()) {
            next.put(normalize(role.id()), role.type());
            next.put(normalize(role.displayName()), role.type());
        }
        // The immutable copy is published with one volatile write, so a concurrent classify sees
        // either the whole old table or the whole new one.
        runtimeRoles = Map.copyOf(next);
    }

    @SuppressWarnings("unused")
    public static String classify(String role) {
        if (role == null) return "Townsfolk";
        String key = normalize(role);
        // Runtime entries are checked first, so they override the built-in sets, including a
        // built-in Demon or Minion.
        String registered = runtimeRoles.get(key);
        if (registered != null) return registered;
        if (DEMONS.contains(key)) return "Demon";
        if (MINIONS.contains(key)) return "Minion";
        if (OUTSIDERS.contains(key)) return "Outsider";
        return "Townsfolk";
    }

    private static Set<String> normalize(Set<String> raw) {
        Set<String> out = new HashSet<>();
        for (String s : raw) out.add(normalize(s));
        return out;
    }

    /**
     * Example: "The Devil's Advocate" becomes "devilsadvocate" and "Pit-Hag" becomes "pithag".
     * Only one leading "The " followed by a space is removed, so "Thermal" keeps its letters.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        String stripped = s.trim();
        // Strip a leading "The " for convenience
        if (stripped.toLowerCase().startsWith("the ")) {
            stripped = stripped.substring(4);
        }
        // Because every character other than a letter or digit is dropped, names differing only in
        // spacing or punctuation land on the same key.
        return stripped.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
