/*
 * Puts a fresh map-vote book into each online player's inventory, or takes it away. `give` first
 * removes any old copy, then builds a new book from the server's current voting pool. `build`
 * splits that pool into pages of at most five entries. It renders each page with `buildVotePage`
 * and stores the pages in the book content component. `BOOK_AUTHOR` links building and removal,
 * since removal finds old copies only by that author string. The class holds no state beyond its
 * constants.
 */
package com.example.clocktowerlevels.game.flow;

import com.example.clocktowerlevels.game.maps.BotcMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_9262;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Builds and gives the {@code Vote for Next Map} book.
 *
 * <p>The book lists every map in the voting pool, five per page. Each entry is clickable
 * and runs {@code /cvote <map>}; typing the command directly works as well.
 */
public final class MapVoteBook {

    public static final String BOOK_TITLE = "Vote for Map";
    /**
     * `removeExisting` matches books on this author value, so changing it leaves copies built
     * under the old value behind.
     */
    public static final String BOOK_AUTHOR = "Map Vote";

    private static final int MAPS_PER_PAGE = 5;

    private MapVoteBook() {}

    public static void giveToAll(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            give(player);
        }
    }

    public static void removeFromAll(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            removeExisting(player);
        }
    }

    /**
     * Removal comes before insertion, so each player ends up holding at most one vote book from
     * this class.
     */
    public static void give(class_3222 player) {
        removeExisting(player);
        class_1799 book = build(player.method_5682());
        // If the inventory cannot take the stack, the book is dropped at the player so it is never
        // lost silently.
        if (!player.method_31548().method_7394(book)) {
            player.method_7328(book, false);
        }
    }

    public static int enabledMapCount(MinecraftServer server) {
        return enabledMaps(server).size();
    }

    /**
     * Rebuilding for everyone is enough to reflect catalog changes, because `give` replaces each
     * player's old book.
     */
    public static void refreshForOpenVote(MinecraftServer server) {
        giveToAll(server);
    }

    /**
     * Scans every inventory slot and empties each written book whose author equals `BOOK_AUTHOR`.
     * That includes any other book signed with the same author name.
     */
    private static void removeExisting(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960() || stack.method_7909() != class_1802.field_8360) continue;
            class_9302 content = stack.method_57824(class_9334.field_49606);
            if (content != null && BOOK_AUTHOR.equals(content.comp_2420())) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
    }

    private static class_1799 build(MinecraftServer server) {
        List<BotcMap> maps = enabledMaps(server);
        List<class_9262<class_2561>> pages = new ArrayList<>();

        // With an empty pool the book still gets exactly one page, which tells operators how to
        // enable maps.
        if (maps.isEmpty()) {
            pages.add(class_9262.method_57137(buildNoMapsPage()));
        } else {
            // This is ceiling division: 7 maps gives (7+4)/5 = 2 pages, with slices [0,5) and
            // [5,7).
            int totalPages = (maps.size() + MAPS_PER_PAGE - 1) / MAPS_PER_PAGE;
            for (int page = 0; page < totalPages; page++) {
                int from = page * MAPS_PER_PAGE;
                int to = Math.min(maps.size(), from + MAPS_PER_PAGE);
                pages.add(class_9262.method_57137(buildVotePage(maps.subList(from, to), page + 1, totalPages)));
            }
        }

        class_1799 book = new class_1799(class_1802.field_8360);
        class_9302 content = new class_9302(
                class_9262.method_57137(BOOK_TITLE),
                BOOK_AUTHOR,
                0,
                pages,
                true);
        // The custom name shows on the item itself, apart from the title stored in the content
        // component.
        book.method_57379(class_9334.field_49606, content);
        book.method_57379(class_9334.field_49631,
                class_2561.method_43470("Vote for Next Map").method_27692(class_124.field_1065));
        return book;
    }

    /**
     * Returns a new mutable list so `build` can take `subList` slices. A null server yields an
     * empty list, which leads to the no-maps page.
     */
    private static List<BotcMap> enabledMaps(MinecraftServer server) {
        List<BotcMap> maps = new ArrayList<>();
        if (server != null) {
            for (BotcMap map : BotcMap.all(server)) maps.add(map);
        }
        return maps;
    }

    private static class_2561 buildVotePage(List<BotcMap> maps, int pageNumber, int totalPages) {
        class_5250 page = class_2561.method_43473();
        page.method_10852(class_2561.method_43470("    Vote for\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("   Next Map\n")
                .method_27695(class_124.field_1074, class_124.field_1067));
        page.method_10852(class_2561.method_43470("Page " + pageNumber + "/" + totalPages + "\n\n")
                .method_27692(class_124.field_1063));

        for (BotcMap map : maps) {
            String visibleName = visibleMapName(map);
            // The label may be truncated, but the command uses the raw map id and the hover hint
            // shows the full name.
            page.method_10852(clickable(
                    "» " + visibleName,
                    "/cvote " + map.id,
                    "Vote for " + cleanMapName(map)));
            page.method_10852(class_2561.method_43470("\n"));
        }

        page.method_10852(class_2561.method_43470("\n"));
        // The footer hint depends on the page count: "page arrows" appears only when there is more
        // than one page.
        if (totalPages > 1) {
            page.method_10852(class_2561.method_43470("Use page arrows for\nmore maps.\n")
                    .method_27695(class_124.field_1063, class_124.field_1056));
        } else {
            page.method_10852(class_2561.method_43470("Click a map to vote.\n")
                    .method_27695(class_124.field_1063, class_124.field_1056));
        }
        page.method_10852(class_2561.method_43470("/cvote <map> also works")
                .method_27695(class_124.field_1063, class_124.field_1056));
        return page;
    }

    private static class_2561 buildNoMapsPage() {
        class_5250 page = class_2561.method_43473();
        page.method_10852(class_2561.method_43470("    Vote for\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("   Next Map\n\n")
                .method_27695(class_124.field_1074, class_124.field_1067));
        page.method_10852(class_2561.method_43470("No maps are enabled\nfor voting yet.\n\n")
                .method_27692(class_124.field_1061));
        page.method_10852(class_2561.method_43470("Use:\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("/clevel map finish\n<map>\n").method_27692(class_124.field_1062));
        page.method_10852(class_2561.method_43470("or:\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("/clevel map enable\n<map>").method_27692(class_124.field_1062));
        return page;
    }

    private static String visibleMapName(BotcMap map) {
        return truncate(cleanMapName(map), 28);
    }

    private static String cleanMapName(BotcMap map) {
        // A null or blank display name falls back to the map id, so an entry is never unlabelled.
        if (map.displayName != null && !map.displayName.isBlank()) return map.displayName;
        return map.id;
    }

    /**
     * For a 30-character name with max 28, the result keeps 25 characters plus "...", for 28 in
     * total. If max is 3 or less, the value is cut with no ellipsis.
     */
    private static String truncate(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        if (max <= 3) return value.substring(0, max);
        return value.substring(0, max - 3) + "...";
    }

    /**
     * Styles the text as a green, underlined, bold link. Clicking it runs `command` as the player,
     * and hovering shows `hoverHint`.
     */
    private static class_5250 clickable(String visible, String command, String hoverHint) {
        return class_2561.method_43470(visible)
                .method_27695(class_124.field_1062, class_124.field_1073, class_124.field_1067)
                .method_27694(s -> s.method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                command))
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470(hoverHint)
                                        .method_27692(class_124.field_1068))));
    }
}
