/*
 * Builds and hands out written books for a script vote and for script reference: a vote book whose
 * entries can be clicked to vote for a saved script, one reference book per script listing its
 * roles grouped by type, and preview copies of those reference books given alongside the vote
 * book. Role ids are resolved through RoleStorage, sorted, put into buckets in a fixed type order,
 * and split into pages by RoleBookLayout. Vote options are wrapped to at most two lines and packed
 * into pages by a line budget. Books are tagged by their author string, and the removal helpers
 * find and clear them by that string, so giving a vote book first clears any earlier copy.
 */
package com.example.clocktowerlevels.script;

import com.example.clocktowerlevels.book.BotcBookFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_9262;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class ScriptBooks {
    /**
     * These author strings double as tags: removeVoteBook and removeVotePreviewBooks match on
     * these exact values, so changing one leaves books already handed out unmatched.
     */
    public static final String VOTE_AUTHOR = "Script Vote";
    public static final String SCRIPT_AUTHOR = "Clocktower Script";
    public static final String VOTE_SCRIPT_AUTHOR = "Script Vote Preview";

    private static final class_2960 BOOK_FONT = class_2960.method_60655("minecraft", "uniform");
    /**
     * This budget counts wrapped name lines, not scripts; for example four two-line names fill 8
     * lines, and a fifth would make 10, so it starts a new page.
     */
    private static final int MAX_VOTE_OPTION_LINES = 9;
    /**
     * Characters per wrapped vote-name line; truncation keeps 20 of them plus "...", which is 23
     * again.
     */
    private static final int VOTE_NAME_LINE_WIDTH = 23;
    private static final int VOTE_NAME_MAX_LINES = 2;

    private ScriptBooks() {
    }

    /**
     * Each online player gets a fresh vote book, then one preview book per script; a null list
     * still yields the vote book, which then carries its no-scripts page.
     */
    public static void giveVoteBookToAll(MinecraftServer server, List<ScriptLibraryState.SavedScript> scripts) {
        for (class_3222 player : server.method_3760().method_14571()) {
            giveVoteBook(player, scripts);
            if (scripts != null) {
                for (ScriptLibraryState.SavedScript script : scripts) {
                    giveScriptPreviewBook(player, script, server);
                }
            }
        }
    }

    /**
     * Clears both vote books and preview books from every online player; reference books carry
     * SCRIPT_AUTHOR, so neither removal helper matches them.
     */
    public static void removeVoteBooks(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            removeVoteBook(player);
            removeVotePreviewBooks(player);
        }
    }

    public static void giveVoteBook(class_3222 player, List<ScriptLibraryState.SavedScript> scripts) {
        // Removing first keeps each player to one vote book even when this is called repeatedly.
        removeVoteBook(player);
        class_1799 book = buildVoteBook(scripts);
        // If the inventory does not take the book, the fallback call drops it for the player
        // instead.
        if (!player.method_31548().method_7394(book)) {
            player.method_7328(book, false);
        }
    }

    public static void giveScriptBook(class_3222 player, ScriptLibraryState.SavedScript script, MinecraftServer server) {
        class_1799 book = buildScriptBook(script, server);
        if (!player.method_31548().method_7394(book)) {
            player.method_7328(book, false);
        }
    }

    private static void giveScriptPreviewBook(class_3222 player, ScriptLibraryState.SavedScript script, MinecraftServer server) {
        // Preview copies carry VOTE_SCRIPT_AUTHOR so that removeVoteBooks can later take them
        // back.
        class_1799 book = buildScriptBook(script, server, VOTE_SCRIPT_AUTHOR);
        if (!player.method_31548().method_7394(book)) {
            player.method_7328(book, false);
        }
    }

    public static class_1799 buildScriptBook(ScriptLibraryState.SavedScript script, MinecraftServer server) {
        return buildScriptBook(script, server, SCRIPT_AUTHOR);
    }

    /**
     * The cover page comes first, then one or more pages for each non-empty type bucket in the
     * fixed type order; a null script gives a book titled "Script" with zero roles.
     */
    private static class_1799 buildScriptBook(ScriptLibraryState.SavedScript script, MinecraftServer server, String author) {
        String name = script == null ? "Script" : script.displayName();
        List<RoleInfo> roles = roleInfos(script == null ? List.of() : script.roles, server);
        Map<String, List<RoleInfo>> grouped = groupRoles(roles);
        List<class_2561> pages = new ArrayList<>();
        pages.add(scriptCoverPage(name, roles.size(), grouped));
        for (Map.Entry<String, List<RoleInfo>> entry : grouped.entrySet()) {
            List<RoleInfo> bucket = entry.getValue();
            // RoleBookLayout.pages returns lists of indexes into the bucket, one list per page,
            // and these are mapped back to RoleInfo here; page numbers count within each type, so
            // a type spanning two pages shows 1/2 and 2/2.
            List<List<Integer>> chunks = RoleBookLayout.pages(bucket.stream().map(RoleInfo::displayName).toList());
            for (int i = 0; i < chunks.size(); i++) {
                List<RoleInfo> chunk = chunks.get(i).stream().map(bucket::get).toList();
                pages.add(rolePage(entry.getKey(), chunk, i + 1, chunks.size(), bucket.size()));
            }
        }
        return BotcBookFactory.writtenBook(name, author, pages);
    }

    /**
     * One reference book per library script, in the order sortedScripts returns.
     */
    public static List<class_1799> buildLibraryBooks(MinecraftServer server) {
        List<class_1799> out = new ArrayList<>();
        ScriptLibraryState state = ScriptLibraryState.get(server);
        for (ScriptLibraryState.SavedScript script : state.sortedScripts()) {
            out.add(buildScriptBook(script, server));
        }
        return out;
    }

    private static class_1799 buildVoteBook(List<ScriptLibraryState.SavedScript> scripts) {
        List<class_9262<class_2561>> pages = new ArrayList<>();
        // Null and empty lists both produce a single page telling the storyteller how to save a
        // script.
        if (scripts == null || scripts.isEmpty()) {
            pages.add(class_9262.method_57137(noSavedScriptsPage()));
        } else {
            List<List<ScriptLibraryState.SavedScript>> chunks = voteBookChunks(scripts);
            // Running count of scripts on earlier pages, so option numbers continue across pages;
            // for example four options on page 1 make page 2 start at 5.
            int firstIndex = 0;
            for (int page = 0; page < chunks.size(); page++) {
                List<ScriptLibraryState.SavedScript> chunk = chunks.get(page);
                pages.add(class_9262.method_57137(votePage(chunk, page + 1, chunks.size(), firstIndex)));
                firstIndex += chunk.size();
            }
        }

        class_1799 book = new class_1799(class_1802.field_8360);
        // Title and author are set here directly rather than through BotcBookFactory; the author
        // must be VOTE_AUTHOR for removeVoteBook to find this book.
        class_9302 content = new class_9302(
                class_9262.method_57137("Vote for Script"),
                VOTE_AUTHOR,
                0,
                pages,
                true
        );
        book.method_57379(class_9334.field_49606, content);
        book.method_57379(class_9334.field_49631, class_2561.method_43470("Vote for Script").method_27692(class_124.field_1065));
        return book;
    }

    private static class_2561 votePage(
            List<ScriptLibraryState.SavedScript> scripts,
            int pageNumber,
            int totalPages,
            int firstIndex
    ) {
        class_5250 page = voteBookPage();
        page.method_10852(voteBookText("Script Vote ", class_124.field_1074, class_124.field_1067));
        page.method_10852(voteBookText(pageNumber + "/" + totalPages + "\n\n", class_124.field_1074, class_124.field_1067));
        for (int i = 0; i < scripts.size(); i++) {
            ScriptLibraryState.SavedScript script = scripts.get(i);
            // Numbers are global across the whole book, offset by firstIndex.
            int visibleNumber = firstIndex + i + 1;
            List<String> nameLines = wrapScriptName(script == null ? null : script.displayName());
            page.method_10852(voteBookText(visibleNumber + ". ", class_124.field_1074));
            // Each wrapped line of a name carries the same click action, so either line casts the
            // vote; continuation lines are indented by three spaces under the number.
            page.method_10852(voteClickableText(nameLines.get(0) + "\n", script, class_124.field_1078, class_124.field_1073, class_124.field_1067));
            for (int j = 1; j < nameLines.size(); j++) {
                page.method_10852(voteBookText("   ", class_124.field_1074));
                page.method_10852(voteClickableText(nameLines.get(j) + "\n", script, class_124.field_1078, class_124.field_1073, class_124.field_1067));
            }
        }
        page.method_10852(voteBookText("\n1 vote. High wins; tie random.", class_124.field_1074, class_124.field_1067));
        return page;
    }

    private static List<List<ScriptLibraryState.SavedScript>> voteBookChunks(List<ScriptLibraryState.SavedScript> scripts) {
        List<List<ScriptLibraryState.SavedScript>> chunks = new ArrayList<>();
        if (scripts == null || scripts.isEmpty()) {
            return chunks;
        }

        List<ScriptLibraryState.SavedScript> current = new ArrayList<>();
        int usedLines = 0;
        for (ScriptLibraryState.SavedScript script : scripts) {
            // A script's cost is its wrapped line count, at least 1.
            int needed = Math.max(1, wrapScriptName(script == null ? null : script.displayName()).size());
            // A page is closed only when it already holds an option, so no page is ever emitted
            // empty, even if one option alone exceeded the budget.
            if (!current.isEmpty() && usedLines + needed > MAX_VOTE_OPTION_LINES) {
                chunks.add(current);
                current = new ArrayList<>();
                usedLines = 0;
            }
            current.add(script);
            usedLines += needed;
        }
        if (!current.isEmpty()) {
            chunks.add(current);
        }
        return chunks;
    }

    private static class_2561 noSavedScriptsPage() {
        class_5250 page = voteBookPage();
        page.method_10852(voteBookText("Script Vote\n", class_124.field_1074, class_124.field_1067));
        page.method_10852(voteBookText("No saved scripts yet.\n\n", class_124.field_1061));
        page.method_10852(voteBookText("ST: use\n/script save <name>\nfirst.", class_124.field_1074));
        return page;
    }

    private static class_2561 scriptCoverPage(String name, int roleCount, Map<String, List<RoleInfo>> grouped) {
        class_5250 page = bookPage();
        page.method_10852(bookText("Script\n", class_124.field_1063));
        page.method_10852(bookText(name + "\n", class_124.field_1074, class_124.field_1067));
        page.method_10852(bookText("------------\n\n", class_124.field_1063));
        page.method_10852(bookText(roleCount + " roles saved.\n", class_124.field_1074, class_124.field_1067));
        // Uses the same fixed order as groupRoles, so the cover lists types in the order their
        // role pages follow; types with no roles are skipped.
        for (String type : List.of("Townsfolk", "Outsider", "Minion", "Demon", "Traveller", "Fabled", "Other")) {
            int count = grouped == null || grouped.get(type) == null ? 0 : grouped.get(type).size();
            if (count <= 0) {
                continue;
            }
            page.method_10852(bookText(type + ": ", formattingForType(type), class_124.field_1067));
            page.method_10852(bookText(String.valueOf(count), class_124.field_1074, class_124.field_1067));
            page.method_10852(bookText("\n"));
        }
        page.method_10852(bookText("\nUse as script reference.", class_124.field_1074, class_124.field_1067, class_124.field_1056));
        return page;
    }

    private static class_2561 rolePage(String type, List<RoleInfo> roles, int pageNumber, int totalPages, int typeCount) {
        class_5250 page = bookPage();
        // For example a 13-role Townsfolk bucket gives "Townsfolk (13)", with " 1/2" appended only
        // when the bucket needs more than one page.
        String heading = type + " (" + typeCount + ")";
        if (totalPages > 1) {
            heading += " " + pageNumber + "/" + totalPages;
        }
        page.method_10852(bookText(heading + "\n", class_124.field_1074, class_124.field_1067));
        page.method_10852(bookText("------------\n\n", class_124.field_1063));
        for (RoleInfo role : roles) {
            page.method_10852(roleBookText(role, formattingForType(type), class_124.field_1067));
            page.method_10852(bookText("\n"));
        }
        return page;
    }

    private static class_5250 voteBookPage() {
        // An empty root component in the uniform font; each appended part also sets the font
        // itself.
        return class_2561.method_43473().method_27694(style -> style.method_27704(BOOK_FONT));
    }

    private static class_5250 voteBookText(String text, class_124... formatting) {
        return class_2561.method_43470(text)
                .method_27695(formatting)
                .method_27694(style -> style.method_27704(BOOK_FONT));
    }

    private static class_5250 bookPage() {
        return class_2561.method_43473().method_27694(style -> style.method_27704(BOOK_FONT));
    }

    private static class_5250 bookText(String text, class_124... formatting) {
        return class_2561.method_43470(text)
                .method_27695(formatting)
                .method_27694(style -> style.method_27704(BOOK_FONT));
    }

    private static class_5250 voteClickableText(
            String text,
            ScriptLibraryState.SavedScript script,
            class_124... formatting
    ) {
        // The click command uses the raw saved name, not the display name, while the visible text
        // uses displayName; a null script yields the command with no argument.
        String name = script == null ? "" : script.name;
        return voteBookText(text, formatting)
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/scriptvote " + name))
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Vote for " + name).method_27692(class_124.field_1068)
                        ))
                );
    }

    private static class_5250 roleBookText(RoleInfo role, class_124... formatting) {
        // A null role shows as "Unknown"; the hover shows the name with the ability on a second
        // line, or the name alone when the ability is null or blank.
        String name = role == null ? "Unknown" : role.displayName();
        String ability = role == null ? "" : role.ability();
        class_2561 hover = ability == null || ability.isBlank()
                ? class_2561.method_43470(name).method_27692(class_124.field_1068)
                : class_2561.method_43470(name + "\n" + ability).method_27692(class_124.field_1068);
        // The visible label comes from RoleBookLayout.scriptLabel, while the hover keeps the full
        // display name.
        return bookText(RoleBookLayout.scriptLabel(name), formatting)
                .method_27694(style -> style
                        .method_27704(BOOK_FONT)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, hover))
                );
    }

    /**
     * Names up to 23 characters pass unchanged; longer ones become their first 20 characters plus
     * "...", so a 30-character name shows as 23 characters.
     */
    private static String singleLineScriptName(String name) {
        String clean = name == null || name.isBlank() ? "Unnamed" : name.trim();
        if (clean.length() <= VOTE_NAME_LINE_WIDTH) {
            return clean;
        }
        return truncate(clean, Math.max(1, VOTE_NAME_LINE_WIDTH - 3)) + "...";
    }

    // Wraps a script name onto at most two lines, preferring to break after a separator;
    // an overflowing last line is cut short with "...".
    private static List<String> wrapScriptName(String name) {
        String clean = name == null || name.isBlank() ? "Unnamed" : name.trim();
        List<String> out = new ArrayList<>();
        int index = 0;
        while (index < clean.length() && out.size() < VOTE_NAME_MAX_LINES) {
            int remaining = clean.length() - index;
            // The rest fits on one line, so it is taken as-is and wrapping stops.
            if (remaining <= VOTE_NAME_LINE_WIDTH) {
                out.add(clean.substring(index));
                break;
            }

            int end = Math.min(clean.length(), index + VOTE_NAME_LINE_WIDTH);
            int split = -1;
            // Scans backwards from the end of the window for a separator, stopping before the
            // first third: i stays at least index + 8, so a break yields a line of at least 8
            // characters before trimming, with the separator kept at its end unless it is
            // whitespace.
            for (int i = end; i > index + (VOTE_NAME_LINE_WIDTH / 3); i--) {
                char ch = clean.charAt(i - 1);
                if (ch == '_' || ch == '-' || ch == '.' || Character.isWhitespace(ch)) {
                    split = i;
                    break;
                }
            }
            // With no separator in range, the line is hard-cut at 23 characters.
            if (split <= index) {
                split = end;
            }

            String line = clean.substring(index, split).trim();
            // This fires on the second line whenever text remains after it: the line is cut to 20
            // characters and "..." is added; for a 60-character name without separators, line two
            // is characters 23 to 42 plus "...". A line shorter than 20 only gains the "...".
            if (out.size() + 1 >= VOTE_NAME_MAX_LINES && split < clean.length()) {
                line = truncate(line, Math.max(1, VOTE_NAME_LINE_WIDTH - 3)) + "...";
                out.add(line);
                return out;
            }

            out.add(line);
            index = split;
            // Skips any separators after the break so the next line does not start with one.
            while (index < clean.length()) {
                char ch = clean.charAt(index);
                if (ch == '_' || ch == '-' || ch == '.' || Character.isWhitespace(ch)) {
                    index++;
                } else {
                    break;
                }
            }
        }
        if (out.isEmpty()) {
            out.add(clean);
        }
        return out;
    }

    /**
     * Returns "" for a null value or a non-positive max; otherwise the first max characters.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (max <= 0) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static List<RoleInfo> roleInfos(List<String> ids, MinecraftServer server) {
        Map<String, RoleInfo> all = RoleStorage.allRoles(server);
        List<RoleInfo> roles = new ArrayList<>();
        for (String id : ids) {
            RoleInfo info = all.get(id);
            // Ids missing from RoleStorage get a placeholder with a prettified name and type
            // "Other", so they still appear in the book under Other.
            roles.add(info == null ? new RoleInfo(id, RoleStorage.prettyRoleId(id), "Other", "", "") : info);
        }
        // Sorting happens before grouping, and grouping keeps list order, so each bucket stays in
        // compareRoleInfoForScript order.
        roles.sort(RoleStorage::compareRoleInfoForScript);
        return roles;
    }

    private static Map<String, List<RoleInfo>> groupRoles(List<RoleInfo> roles) {
        Map<String, List<RoleInfo>> grouped = new LinkedHashMap<>();
        // Pre-seeding the LinkedHashMap fixes the bucket order; normalType returns only these
        // seven keys, so computeIfAbsent always finds an existing bucket.
        for (String type : List.of("Townsfolk", "Outsider", "Minion", "Demon", "Traveller", "Fabled", "Other")) {
            grouped.put(type, new ArrayList<>());
        }
        for (RoleInfo role : roles) {
            String type = normalType(role.type());
            grouped.computeIfAbsent(type, k -> new ArrayList<>()).add(role);
        }
        // Empty buckets are dropped so that types with no roles get neither role pages nor cover
        // lines.
        grouped.entrySet().removeIf(e -> e.getValue().isEmpty());
        return grouped;
    }

    /**
     * Matching is a case-insensitive substring test, checked in a fixed order with the first hit
     * winning; both "traveller" and "traveler" map to Traveller, and anything unmatched is Other.
     */
    private static String normalType(String type) {
        if (type == null || type.isBlank()) {
            return "Other";
        }
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("townsfolk")) return "Townsfolk";
        if (t.contains("outsider")) return "Outsider";
        if (t.contains("minion")) return "Minion";
        if (t.contains("demon")) return "Demon";
        if (t.contains("traveller") || t.contains("traveler")) return "Traveller";
        if (t.contains("fabled")) return "Fabled";
        return "Other";
    }

    private static class_124 formattingForType(String type) {
        // Townsfolk and Other share the default formatting; the input is normalised first, so
        // loose type strings still get their colour.
        return switch (normalType(type)) {
            case "Outsider" -> class_124.field_1062;
            case "Minion" -> class_124.field_1079;
            case "Demon" -> class_124.field_1061;
            case "Traveller" -> class_124.field_1076;
            case "Fabled" -> class_124.field_1065;
            default -> class_124.field_1078;
        };
    }

    /**
     * Scans every inventory slot and clears only stacks of the item type buildVoteBook creates
     * whose book content has VOTE_AUTHOR as author.
     */
    private static void removeVoteBook(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960() || stack.method_7909() != class_1802.field_8360) {
                continue;
            }
            class_9302 content = stack.method_57824(class_9334.field_49606);
            if (content != null && VOTE_AUTHOR.equals(content.comp_2420())) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
    }

    /**
     * Same scan as removeVoteBook, but it clears only books whose author is VOTE_SCRIPT_AUTHOR,
     * which are the preview copies.
     */
    private static void removeVotePreviewBooks(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960() || stack.method_7909() != class_1802.field_8360) {
                continue;
            }
            class_9302 content = stack.method_57824(class_9334.field_49606);
            if (content != null && VOTE_SCRIPT_AUTHOR.equals(content.comp_2420())) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
    }
}
