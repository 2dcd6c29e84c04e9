/*
 * Bridges the server's stored role data and the script book. Roles are read from the compound
 * stored under ROLES_ID, parsed into RoleInfo values, and filtered by their enabled flag and
 * sorted for the script. loadEnabledRoles writes the enabled flags back, then re-runs the datapack
 * function that rebuilds the script book. Names, types and abilities are pulled out of a JSON text
 * component by regex and substring matching, not by a JSON parser, and infoFromNbt falls back to
 * the id and to colour words when no explicit value is found. Methods that touch the server return
 * empty results or do nothing when it is null.
 */
package com.example.clocktowerlevels.script;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

/**
 * Reads and writes the datapack's role storage.
 */
public final class RoleStorage {
    public static final class_2960 ROLES_ID = class_2960.method_60655("clock", "roles");
    public static final class_2960 SCRIPT_ID = class_2960.method_60655("clock", "script");

    /**
     * Text components written to each role's "enabled-text" key by loadEnabledRoles, one for
     * enabled and one for disabled roles.
     */
    private static final String ENABLED_TEXT = "{\"text\":\"☑\",\"color\":\"green\"}";
    private static final String DISABLED_TEXT = "{\"text\":\"☐\",\"color\":\"red\"}";

    /**
     * Group 1 is the still-escaped value of a "text" field; escaped quotes inside the value do not
     * end the match. QUOTED does the same for any quoted string, keys included.
     */
    private static final Pattern TEXT_FIELD = Pattern.compile("\\\"text\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"");
    private static final Pattern QUOTED = Pattern.compile("\\\"((?:\\\\.|[^\\\"])*)\\\"");

    private RoleStorage() {
    }

    /**
     * Keys are sorted case-sensitively before insertion, so the returned LinkedHashMap iterates in
     * that order. Keys that fail the type-10 check are skipped. A null server or missing storage
     * gives an empty map.
     */
    public static Map<String, RoleInfo> allRoles(MinecraftServer server) {
        Map<String, RoleInfo> out = new LinkedHashMap<>();
        if (server == null) {
            return out;
        }
        class_2487 roles = server.method_22827().method_22546(ROLES_ID);
        if (roles == null) {
            return out;
        }
        List<String> keys = new ArrayList<>(roles.method_10541());
        keys.sort(Comparator.naturalOrder());
        for (String id : keys) {
            if (!roles.method_10573(id, 10)) {
                continue;
            }
            class_2487 r = roles.method_10562(id);
            out.put(id, infoFromNbt(id, r));
        }
        return out;
    }

    /**
     * A role is listed only when both checks on its "enabled" key pass; ids are returned sorted
     * case-insensitively.
     */
    public static List<String> enabledRoleIds(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        if (server == null) {
            return out;
        }
        class_2487 roles = server.method_22827().method_22546(ROLES_ID);
        if (roles == null) {
            return out;
        }
        for (String id : roles.method_10541()) {
            if (!roles.method_10573(id, 10)) {
                continue;
            }
            class_2487 r = roles.method_10562(id);
            if (r.method_10545("enabled") && r.method_10577("enabled")) {
                out.add(id);
            }
        }
        out.sort(RoleStorage::compareRoleIdsForScript);
        return out;
    }

    /**
     * Parses all roles, then keeps the enabled ones that also parsed, sorted by type order and
     * then display name. List.sort is stable, so roles tied on both keep the case-insensitive id
     * order from enabledRoleIds.
     */
    public static List<RoleInfo> enabledRoles(MinecraftServer server) {
        Map<String, RoleInfo> all = allRoles(server);
        List<RoleInfo> out = new ArrayList<>();
        for (String id : enabledRoleIds(server)) {
            RoleInfo info = all.get(id);
            if (info != null) {
                out.add(info);
            }
        }
        out.sort(RoleStorage::compareRoleInfoForScript);
        return out;
    }

    /**
     * Requested ids are trimmed and deduplicated, and null or blank ones are ignored. Only roles
     * already present in storage are updated; requested ids with no stored entry are not created.
     * When no storage exists, an empty compound is still written. The script is then rebuilt with
     * the server as the command source.
     */
    public static void loadEnabledRoles(MinecraftServer server, Collection<String> roleIds) {
        if (server == null) {
            return;
        }
        Set<String> wanted = new HashSet<>();
        if (roleIds != null) {
            for (String role : roleIds) {
                if (role != null && !role.isBlank()) {
                    wanted.add(role.trim());
                }
            }
        }

        class_4565 storage = server.method_22827();
        class_2487 roles = storage.method_22546(ROLES_ID);
        if (roles == null) {
            roles = new class_2487();
        }
        // Loops over a snapshot of the keys because the body writes each entry back into roles.
        for (String id : new ArrayList<>(roles.method_10541())) {
            if (!roles.method_10573(id, 10)) {
                continue;
            }
            class_2487 r = roles.method_10562(id);
            if (wanted.contains(id)) {
                r.method_10556("enabled", true);
                r.method_10582("enabled-text", ENABLED_TEXT);
            } else {
                r.method_10551("enabled");
                r.method_10582("enabled-text", DISABLED_TEXT);
            }
            roles.method_10566(id, r);
        }
        storage.method_22547(ROLES_ID, roles);
        rebuildDatapackScript(server, null);
    }

    /**
     * Runs the datapack function as the storyteller when one is given, otherwise as the server.
     * Any Throwable is logged as a warning and not rethrown, so callers continue even if the
     * rebuild fails.
     */
    public static void rebuildDatapackScript(MinecraftServer server, class_3222 storyteller) {
        if (server == null) {
            return;
        }
        class_2168 src = storyteller == null
            ? server.method_3739().method_9206(4).method_9217()
            : storyteller.method_64396().method_9206(4).method_9217();
        try {
            server.method_3734().method_44252(src, "function clock:re-add-roles-to-script");
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to rebuild datapack script book: {}", "clocktower_levels", t.toString());
        }
    }

    /**
     * Does nothing when the player or its server is null; failures are logged, not thrown.
     */
    public static void giveStorytellerBooks(class_3222 storyteller) {
        if (storyteller == null || storyteller.method_5682() == null) {
            return;
        }
        try {
            storyteller.method_5682().method_3734().method_44252(
                storyteller.method_64396().method_9206(4).method_9217(),
                "function clock:give-storyteller-books"
            );
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to give storyteller books: {}", "clocktower_levels", t.toString());
        }
    }

    /**
     * Roles flagged clock_custom take every field verbatim from their own keys. Others parse the
     * "name" JSON, or "setup-name" when "name" is blank. The name falls back to prettyRoleId, and
     * the type falls back from an exact type word in a text field to colour and team guessing.
     * With a null role, the result has the id-derived name, type "Good", and an empty ability and
     * team.
     */
    public static RoleInfo infoFromNbt(String id, class_2487 role) {
        if (role != null && role.method_10577("clock_custom")) {
            return new RoleInfo(
                id,
                role.method_10558("display_name"),
                role.method_10558("type"),
                role.method_10558("ability"),
                role.method_10558("default_team")
            );
        }
        String json = role == null ? "" : role.method_10558("name");
        if (json.isBlank() && role != null) {
            json = role.method_10558("setup-name");
        }
        String name = firstText(json);
        if (name.isBlank()) {
            name = prettyRoleId(id);
        }

        String type = typeFromJson(json);
        if (type.isBlank()) {
            type = typeFromTeamAndColor(role, json);
        }

        String ability = abilityFromJson(json, name, type);
        String team = role == null ? "" : role.method_10558("default_team");
        return new RoleInfo(id, name, type, ability, team);
    }

    /**
     * Splits on hyphens and underscores, skips empty parts and capitalises only the first letter
     * of each, e.g. "fortune-teller" gives "Fortune Teller".
     */
    public static String prettyRoleId(String id) {
        if (id == null || id.isBlank()) {
            return "Unknown";
        }
        String[] parts = id.replace('-', '_').split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isBlank()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) {
                sb.append(p.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive. Null, unknown types and the "Good"/"Evil" fallbacks all sort last at 90.
     */
    public static int typeOrder(String type) {
        if (type == null) {
            return 90;
        }
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "townsfolk" -> 10;
            case "outsider" -> 20;
            case "minion" -> 30;
            case "demon" -> 40;
            case "traveller", "traveler" -> 50;
            case "fabled" -> 60;
            default -> 90;
        };
    }

    public static int compareRoleInfoForScript(RoleInfo a, RoleInfo b) {
        int t = Integer.compare(typeOrder(a.type()), typeOrder(b.type()));
        if (t != 0) {
            return t;
        }
        return a.displayName().compareToIgnoreCase(b.displayName());
    }

    private static int compareRoleIdsForScript(String a, String b) {
        return a.compareToIgnoreCase(b);
    }

    private static String firstText(String json) {
        if (json == null) {
            return "";
        }
        Matcher m = TEXT_FIELD.matcher(json);
        while (m.find()) {
            String s = unescapeJson(m.group(1)).trim();
            if (!s.isBlank()) {
                return s;
            }
        }
        return "";
    }

    private static String typeFromJson(String json) {
        if (json == null || json.isBlank()) {
            return "";
        }
        Matcher m = TEXT_FIELD.matcher(json);
        while (m.find()) {
            String explicit = exactRoleType(unescapeJson(m.group(1)).trim());
            if (!explicit.isBlank()) {
                return explicit;
            }
        }
        return "";
    }

    private static String exactRoleType(String text) {
        if (text == null) {
            return "";
        }
        // Spaces and hyphens are removed before matching, so "Towns-folk" and "towns folk" both
        // count as Townsfolk.
        String t = text.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "");
        return switch (t) {
            case "townsfolk" -> "Townsfolk";
            case "outsider" -> "Outsider";
            case "minion" -> "Minion";
            case "demon" -> "Demon";
            case "traveller", "traveler" -> "Traveller";
            case "fabled" -> "Fabled";
            default -> "";
        };
    }

    /**
     * Substring checks over the whole lowercased JSON, text values included. Order matters:
     * "dark_red" and "dark_blue" must be tested before "red" and "blue", which they contain. Gold
     * is recognised only in the three quoting forms listed. With no colour match, the type is
     * "Evil" for an "evil" default team and "Good" otherwise.
     */
    private static String typeFromTeamAndColor(class_2487 role, String json) {
        String lower = json == null ? "" : json.toLowerCase(Locale.ROOT);
        if (lower.contains("\"color\":\"gold\"") || lower.contains("'color':'gold'") || lower.contains("color:'gold'")) {
            return "Fabled";
        }
        if (lower.contains("dark_purple") || lower.contains("light_purple")) {
            return "Traveller";
        }
        if (lower.contains("dark_red")) {
            return "Minion";
        }
        if (lower.contains("red")) {
            return "Demon";
        }
        if (lower.contains("dark_blue")) {
            return "Outsider";
        }
        if (lower.contains("blue")) {
            return "Townsfolk";
        }
        String team = role == null ? "" : role.method_10558("default_team").toLowerCase(Locale.ROOT);
        return "evil".equals(team) ? "Evil" : "Good";
    }

    /**
     * First looks for the raw segment between a string ending in an escaped newline and the next
     * string starting with one. For example, ["Imp\n","Each night, choose a player","\n"] yields
     * "Each night, choose a player". An empty segment falls through to the scan.
     */
    private static String abilityFromJson(String json, String name, String type) {
        if (json == null || json.isBlank()) {
            return "";
        }
        String marker = "\\n\",\"";
        int start = json.indexOf(marker);
        if (start >= 0) {
            start += marker.length();
            int end = json.indexOf("\",\"\\n", start);
            if (end > start) {
                String s = unescapeJson(json.substring(start, end)).trim();
                if (!s.isBlank()) {
                    return s;
                }
            }
        }

        // Fallback: the longest quoted string that is not the name, the type or a known key word.
        // On equal lengths the earliest one wins because the comparison is strict.
        String best = "";
        Matcher m = QUOTED.matcher(json);
        while (m.find()) {
            String s = unescapeJson(m.group(1)).trim();
            if (s.isBlank()
                || s.equals(name)
                || s.equals(type)
                || s.equals("text")
                || s.equals("color")
                || s.equals("hoverEvent")
                || s.equals("contents")) {
                continue;
            }
            if (s.length() > best.length()) {
                best = s;
            }
        }
        return best;
    }

    private static String unescapeJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean esc = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (esc) {
                switch (c) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    default -> out.append(c);
                }
                esc = false;
            } else if (c == '\\') {
                esc = true;
            } else {
                out.append(c);
            }
        }
        if (esc) {
            out.append('\\');
        }
        return out.toString();
    }
}
