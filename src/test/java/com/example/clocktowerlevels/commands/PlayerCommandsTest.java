// LV2 /level and /xp, LV3 /achievements (book, chat, another player's), LV4 /title, LV7 the achievements book.
package com.example.clocktowerlevels.commands;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class PlayerCommandsTest {
    @TempDir Path dir;

    /**
     * Counts Alice's achievements book in an output; used to show repeated book commands leave a
     * single copy.
     */
    private static long books(List<String> out) {
        return out.stream().filter(l -> l.contains("written_book \"Alice's Achievements\"")).count();
    }

    @Test
    void statsAchievementsBookChatAndTitles() {
        Host host = Host.start(dir);
        // 100 XP puts Bob at level 1 before the lookups.
        host.run("join Alice", "join Bob", "clevel addxp Bob 100");

        // LV2
        List<String> out = host.run("Alice: /level", "Alice: /xp", "Alice: /level Bob");
        has(out, "[Alice] Alice — Lv 0 · 0 XP · 0g (0/53 to next)   games=0 wins=0 storytold=0 streak=0 best=0");
        // /level and /xp with no name both show Alice's own line, giving exactly two; /level Bob
        // shows Bob's.
        assertEquals(2, out.stream().filter(l -> l.contains("Alice — Lv 0")).count(), String.join("\n", out));
        has(out, "[Alice] Bob — Lv 1 · 100 XP");

        // LV3 + LV7: the book (also /ach and /achievements book) replaces the one given on join
        out = host.run("Alice: /achievements", "Alice: /ach", "Alice: /achievements book", "Alice inv");
        // All three commands report the book, yet the inventory holds one, so each replaces the
        // old book rather than adding one.
        assertEquals(3, out.stream().filter(l -> l.contains("Your achievements book is in your inventory.")).count());
        assertEquals(1, books(out), String.join("\n", out));

        // LV3 chat list, with a [Set Title] link on what is unlocked
        host.run("clevel achievements grant Alice clocktower_levels:parkour_master");
        out = host.run("Alice: /achievements chat");
        has(out, "═══ Alice's Achievements (1/");
        has(out, " ✓ Parkour Master — Complete the lobby parkour course [Set Title]");
        has(out, " ☐ Storyteller — Storytell your first game");
        out = host.run("Bob: /achievements Alice");
        has(out, "[Bob] ═══ Alice's Achievements (1/");
        has(out, "✓ Parkour Master");
        // Another player's list shows only unlocked entries, with no ☐ lines.
        hasNot(out, "☐");

        // LV4: list, set (refreshes the book), clear, through the aliases too
        has(host.run("Alice: /title"), " • <Parkour Master> [Set]");
        out = host.run("Alice: /title set clocktower_levels:parkour_master", "Alice inv");
        has(out, "Title set: <Parkour Master> — achievements book refreshed.");
        // Setting a title also clears the LuckPerms prefix through an lp command.
        has(out, "[vanilla] lp user Alice meta unsetprefix 100");
        assertEquals(1, books(out));
        out = host.run("Alice: /ctitle list");
        has(out, " ★ <Parkour Master>  [ACTIVE]");
        has(out, " [Clear]");
        has(host.run("Alice: /achievements chat"), " ★ Parkour Master — Complete the lobby parkour course [ACTIVE TITLE]");
        // /ctitle and /titles reach the same list and clear actions as /title.
        out = host.run("Alice: /titles clear", "Alice: /title");
        has(out, "Title cleared — achievements book refreshed.");
        has(out, " • <Parkour Master> [Set]");

        // LV4 refusals
        has(host.run("Bob: /title"), "You haven't unlocked any titles yet. Play some games!");
        // Bob has no achievements, so any known title is refused as not unlocked, and an unknown
        // id as unknown.
        has(host.run("Bob: /title set clocktower_levels:parkour_master"), "You haven't unlocked that title yet.");
        has(host.run("Bob: /title set clocktower_levels:no_such_title"), "Unknown title.");
    }
}
