/*
 * Turns text or prepared pages into written-book items and places books into bookshelf block
 * entities. bookFromPlainText passes its text through plainPages, which wraps and paginates it,
 * into writtenBook, which wraps each page and applies a cleaned title. replaceBookshelfContents
 * fills one shelf. replaceBookshelfClusterContents scans a box around an anchor for blocks of one
 * type that have an inventory, orders them nearest first, clears them all, then fills them in that
 * order. It falls back to the single-shelf path when none are found. Both shelf paths use at most
 * six slots per shelf, keep the last books when there are too many, and place one-item copies.
 */
package com.example.clocktowerlevels.book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_9262;
import net.minecraft.class_9302;
import net.minecraft.class_9334;

public final class BotcBookFactory {
    private BotcBookFactory() {
    }

    /**
     * Null pages become empty text, and a null or empty list yields a single "Empty" page. A null
     * or blank author becomes "Clocktower".
     */
    public static class_1799 writtenBook(String title, String author, List<class_2561> pages) {
        List<class_9262<class_2561>> rawPages = new ArrayList<>();
        if (pages != null) {
            for (class_2561 page : pages) {
                rawPages.add(class_9262.method_57137(page == null ? class_2561.method_43473() : page));
            }
        }
        if (rawPages.isEmpty()) rawPages.add(class_9262.method_57137(class_2561.method_43470("Empty")));
        class_1799 book = new class_1799(class_1802.field_8360);
        class_9302 content = new class_9302(
                class_9262.method_57137(cleanTitle(title)), author == null || author.isBlank() ? "Clocktower" : author,
                0, rawPages, true
        );
        book.method_57379(class_9334.field_49606, content);
        book.method_57379(class_9334.field_49631, class_2561.method_43470(cleanTitle(title)).method_27692(class_124.field_1065));
        return book;
    }

    public static List<class_2561> plainPages(String text) {
        List<class_2561> pages = new ArrayList<>();
        if (text == null || text.isBlank()) {
            pages.add(class_2561.method_43470("Empty"));
            return pages;
        }
        // Removing \r makes CRLF text split the same as LF text. A line longer than 96 characters
        // is cut into chunks: a 200-character line becomes chunks of 96, 96 and 8, each counted as
        // its own line.
        String[] lines = text.replace("\r", "").split("\n");
        StringBuilder page = new StringBuilder();
        int lineCount = 0;
        for (String line : lines) {
            String rest = line;
            while (!rest.isEmpty()) {
                String chunk = rest.length() > 96 ? rest.substring(0, 96) : rest;
                rest = rest.length() > 96 ? rest.substring(96) : "";
                // The page is flushed before a chunk when it already holds 13 lines, or when
                // adding the chunk plus its newline would pass 760 characters.
                if (lineCount >= 13 || page.length() + chunk.length() + 1 > 760) {
                    pages.add(class_2561.method_43470(page.toString()));
                    page.setLength(0);
                    lineCount = 0;
                }
                page.append(chunk).append('\n');
                lineCount++;
            }
            // An empty line never enters the while loop, so it is added here as a bare newline,
            // keeping paragraph gaps and counting toward the 13-line limit.
            if (line.isEmpty()) {
                if (lineCount >= 13) {
                    pages.add(class_2561.method_43470(page.toString()));
                    page.setLength(0);
                    lineCount = 0;
                }
                page.append('\n');
                lineCount++;
            }
        }
        // The last partly filled page would otherwise be lost.
        if (!page.isEmpty()) pages.add(class_2561.method_43470(page.toString()));
        if (pages.isEmpty()) pages.add(class_2561.method_43470("Empty"));
        return pages;
    }

    public static class_1799 bookFromPlainText(String title, String author, String text) {
        return writtenBook(title, author, plainPages(text));
    }

    public static boolean replaceBookshelfContents(class_3218 world, class_2338 pos, List<class_1799> books) {
        if (world == null || pos == null) return false;
        class_2586 be = world.method_8321(pos);
        // Returns false when there is no block entity at pos, or it has no inventory, so callers
        // can tell nothing was placed.
        if (!(be instanceof class_1263 inv)) return false;
        int slots = Math.min(inv.method_5439(), 6);
        if (slots <= 0) return false;
        // All usable slots are emptied first, so books from an earlier fill never remain next to
        // the new ones.
        for (int i = 0; i < slots; i++) inv.method_5447(i, class_1799.field_8037);
        int count = 0;
        if (books != null) {
            // Keep the last books if more are passed than fit.
            int start = Math.max(0, books.size() - slots);
            for (int i = start; i < books.size() && count < slots; i++) {
                class_1799 src = books.get(i);
                // Null or empty entries are skipped without using a slot, so fewer slots than
                // available may end up filled.
                if (src == null || src.method_7960()) continue;
                // Each slot gets a one-item copy, so the caller's stacks keep their own counts.
                class_1799 copy = src.method_7972();
                copy.method_7939(1);
                inv.method_5447(count++, copy);
            }
        }
        be.method_5431();
        class_2680 state = world.method_8320(pos);
        world.method_8413(pos, state, state, 3);
        return true;
    }

    /**
     * Replaces bookshelf contents in a cluster around the anchor: every shelf within the radius
     * (vertical reach capped at two blocks) is cleared, then the nearest shelves are filled first.
     * Falls back to the anchor position alone when no shelf is found.
     */
    public static boolean replaceBookshelfClusterContents(class_3218 world, class_2338 anchor, List<class_1799> books, int radius) {
        if (world == null || anchor == null) return false;
        // The radius is clamped to 0..8 and the vertical reach to at most 2, so radius 20 scans 17
        // × 5 × 17 = 1445 positions.
        int r = Math.max(0, Math.min(8, radius));
        List<Shelf> shelves = new ArrayList<>();
        for (int x = anchor.method_10263() - r; x <= anchor.method_10263() + r; x++) {
            for (int y = anchor.method_10264() - Math.min(2, r); y <= anchor.method_10264() + Math.min(2, r); y++) {
                for (int z = anchor.method_10260() - r; z <= anchor.method_10260() + r; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = world.method_8320(pos);
                    if (!state.method_27852(class_2246.field_40276)) continue;
                    class_2586 be = world.method_8321(pos);
                    if (be instanceof class_1263 inv) shelves.add(new Shelf(pos, inv, be));
                }
            }
        }
        // Ties in squared distance are broken by y, then x, then z, so the fill order is the same
        // every time for the same layout.
        shelves.sort(Comparator
                .comparingLong((Shelf s) -> distanceSquared(s.pos, anchor))
                .thenComparingInt(s -> s.pos.method_10264())
                .thenComparingInt(s -> s.pos.method_10263())
                .thenComparingInt(s -> s.pos.method_10260()));
        if (shelves.isEmpty()) return replaceBookshelfContents(world, anchor, books);

        int capacity = 0;
        // Capacity counts at most six slots per shelf, matching the fill loop below.
        for (Shelf shelf : shelves) capacity += Math.min(shelf.inv.method_5439(), 6);
        for (Shelf shelf : shelves) {
            int slots = Math.min(shelf.inv.method_5439(), 6);
            for (int i = 0; i < slots; i++) shelf.inv.method_5447(i, class_1799.field_8037);
        }

        int start = 0;
        // When more books are passed than fit, only the last capacity books are used, the same
        // rule as the single-shelf path.
        if (books != null && capacity > 0 && books.size() > capacity) {
            start = books.size() - capacity;
        }
        int index = start;
        for (Shelf shelf : shelves) {
            int slots = Math.min(shelf.inv.method_5439(), 6);
            // The loop also stops when the books run out; later shelves stay empty but still get
            // the update calls below.
            for (int i = 0; i < slots && books != null && index < books.size(); i++) {
                class_1799 src = books.get(index++);
                if (src == null || src.method_7960()) {
                    // Skip invalid entries without consuming a slot.
                    i--;
                    continue;
                }
                class_1799 copy = src.method_7972();
                copy.method_7939(1);
                shelf.inv.method_5447(i, copy);
            }
            shelf.be.method_5431();
            class_2680 state = world.method_8320(shelf.pos);
            world.method_8413(shelf.pos, state, state, 3);
        }
        return true;
    }

    private record Shelf(class_2338 pos, class_1263 inv, class_2586 be) {}

    private static long distanceSquared(class_2338 a, class_2338 b) {
        // Differences are taken as long before squaring, so large coordinates cannot overflow.
        long dx = (long) a.method_10263() - b.method_10263();
        long dy = (long) a.method_10264() - b.method_10264();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }

    private static String cleanTitle(String title) {
        // A null or blank title becomes "Clocktower Book"; any other title is trimmed and cut to
        // 32 characters.
        String t = title == null || title.isBlank() ? "Clocktower Book" : title.trim();
        return t.length() > 32 ? t.substring(0, 32) : t;
    }
}
