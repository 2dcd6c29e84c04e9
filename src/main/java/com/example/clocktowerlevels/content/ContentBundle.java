/*
 * Holds a bundle of custom roles and named scripts, and converts it to and from a JSON document
 * whose top-level "format" must be 1. parse checks the shape of each object strictly and builds
 * CustomRole and Script values, whose constructors enforce the content rules. The bundle
 * constructor then adds limits that span the bundle. validateReferences is a separate step a
 * caller runs against the role ids the server already knows, because a script may list roles that
 * the bundle does not define.
 */
package com.example.clocktowerlevels.content;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record ContentBundle(List<CustomRole> roles, List<Script> scripts) {
    /**
     * A script is a catalogue of distinct role ids, not a list of tokens, so the same id can
     * appear only once.
     */
    public record Script(String name, String title, List<String> roles) {
        public Script {
            if (name == null || !name.matches("[A-Za-z0-9_.-]{1,40}")) throw new IllegalArgumentException("Script name must be 1-40 letters, numbers, underscores, dots or hyphens; use title for spaces.");
            // A blank or absent title is taken from the name with underscores turned into spaces,
            // so "night_one" gets the title "night one".
            title = title == null || title.isBlank() ? name.replace('_', ' ') : CustomRole.clean(title, "title", 64);
            if (roles == null || roles.isEmpty() || roles.size() > 256) throw new IllegalArgumentException("A script needs 1-256 roles.");
            if (new HashSet<>(roles).size() != roles.size()) throw new IllegalArgumentException("Script " + name + " repeats a role id. A script is a catalogue; create multiple tokens for multiple copies.");
            // Ids must start with a lowercase letter and may be at most 64 characters long, which
            // is the same pattern CustomRole ids are expected to follow for lookups to match.
            for (String id : roles) if (id == null || !id.matches("[a-z][a-z0-9_]{0,63}")) throw new IllegalArgumentException("Invalid role id in script " + name + ": " + id);
            roles = List.copyOf(roles);
        }
    }

    public ContentBundle {
        // Copying comes first so the size and duplicate checks run on the lists that are kept;
        // List.copyOf also rejects a null list or null elements.
        roles = List.copyOf(roles);
        scripts = List.copyOf(scripts);
        if (roles.size() > 512 || scripts.size() > 64) throw new IllegalArgumentException("One bundle is limited to 512 roles and 64 scripts.");
        Set<String> ids = new HashSet<>(), names = new HashSet<>();
        for (CustomRole r : roles) if (!ids.add(r.id())) throw new IllegalArgumentException("Duplicate role id: " + r.id());
        // Script names are compared in lowercase with Locale.ROOT, so "Night" and "night" count as
        // duplicates.
        for (Script s : scripts) if (!names.add(s.name().toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Duplicate script: " + s.name());
    }

    public void validateReferences(Set<String> knownRoles) {
        // Works on a copy, so the caller's set is not changed; the bundle's own role ids are added
        // so scripts can refer to roles defined beside them.
        Set<String> known = new HashSet<>(knownRoles);
        roles.forEach(r -> known.add(r.id()));
        for (Script script : scripts) for (String id : script.roles()) if (!known.contains(id)) throw new IllegalArgumentException("Unknown role " + id + " in script " + script.name() + ". Define it in roles or use its existing server id.");
    }

    public static ContentBundle parse(String json) {
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) throw new IllegalArgumentException("Expected an object with format, roles and scripts. See the_bank_job.json.");
        JsonObject root = element.getAsJsonObject();
        fields(root, Set.of("format", "roles", "scripts"), "bundle");
        // Only a JSON number that reads back exactly as "1" passes, so the string "1" is refused,
        // and so is the number written as 1.0.
        if (!root.has("format") || !root.get("format").isJsonPrimitive() || !root.getAsJsonPrimitive("format").isNumber() || !root.get("format").getAsString().equals("1"))
            throw new IllegalArgumentException("Unsupported content format; expected 1.");
        List<CustomRole> roles = new ArrayList<>();
        for (JsonElement e : array(root, "roles")) {
            JsonObject r = e.getAsJsonObject(); fields(r, Set.of("id", "name", "type", "ability", "team"), "role");
            roles.add(new CustomRole(str(r, "id"), str(r, "name"), str(r, "type"), str(r, "ability"), optional(r, "team")));
        }
        List<Script> scripts = new ArrayList<>();
        for (JsonElement e : array(root, "scripts")) {
            JsonObject s = e.getAsJsonObject(); fields(s, Set.of("name", "title", "roles"), "script");
            List<String> ids = new ArrayList<>();
            // Every entry must be a JSON string; a number or an object throws instead of being
            // converted.
            for (JsonElement id : array(s, "roles")) if (id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()) ids.add(id.getAsString()); else throw new IllegalArgumentException("Script roles must be strings.");
            scripts.add(new Script(str(s, "name"), optional(s, "title"), ids));
        }
        return new ContentBundle(roles, scripts);
    }

    /**
     * A missing key counts as an empty array, so "roles" or "scripts" can be left out of the
     * bundle; a script without "roles" still fails later in the Script constructor, which needs 1
     * to 256.
     */
    private static JsonArray array(JsonObject obj, String key) { if (!obj.has(key)) return new JsonArray(); if (!obj.get(key).isJsonArray()) throw new IllegalArgumentException(key + " must be an array."); return obj.getAsJsonArray(key); }
    /**
     * Only absence gives ""; a key that is present but not a string still throws through str.
     */
    private static String optional(JsonObject obj, String key) { return obj.has(key) ? str(obj, key) : ""; }
    private static String str(JsonObject obj, String key) { if (!obj.has(key) || !obj.get(key).isJsonPrimitive() || !obj.getAsJsonPrimitive(key).isString()) throw new IllegalArgumentException(key + " must be a string."); return obj.get(key).getAsString(); }
    /**
     * Any key outside the expected set is rejected rather than ignored, so misspelt fields surface
     * as errors.
     */
    private static void fields(JsonObject o, Set<String> valid, String where) { for (String key : o.keySet()) if (!valid.contains(key)) throw new IllegalArgumentException("Unknown " + where + " field: " + key); }

    public String toJson() {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        // Written as a number so that parse's format check accepts the output.
        root.addProperty("format", 1);
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        root.add("roles", gson.toJsonTree(roles)); root.add("scripts", gson.toJsonTree(scripts));
        return gson.toJson(root) + "\n";
    }
}
