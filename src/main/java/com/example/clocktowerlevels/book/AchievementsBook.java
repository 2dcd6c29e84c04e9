/*
 * Builds a written-book item showing one player's stats and achievement progress, and swaps it
 * into that player's inventory. giveOrRefresh first strips earlier copies by matching the book
 * content's author against BOOK_AUTHOR, then calls build. build reads the player's PlayerData from
 * PlayerDataState and walks AchievementsRegistry: a summary page comes first, then the registry
 * list is cut into pages of ENTRIES_PER_PAGE entries, each drawn by formatEntry and the text
 * helpers at the bottom. Unlocked entries carry a click command of /ctitle set plus the
 * achievement id, so the book is also where a player picks a title.
 */
package com.example.clocktowerlevels.book;

import com.example.clocktowerlevels.achievements.Achievement;
import com.example.clocktowerlevels.achievements.AchievementsRegistry;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.xp.LevelFormula;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Builds a __written_book__ listing the player's achievements.
 * The first page is a summary of the player's stats and active title; the
 * following pages list the registered achievements with their unlock status.
 */
public final class AchievementsBook {

    public static final String BOOK_TITLE = "Achievements";
    /**
     * removeExistingBooks finds earlier copies by comparing against this author string, so
     * changing it leaves books built with the old value in inventories.
     */
    public static final String BOOK_AUTHOR = "Clocktower Levels";

    // Achievements per book page; the listing starts on page 2.
    private static final int ENTRIES_PER_PAGE = 9;

    private AchievementsBook() {}

    /** Removes any existing Achievements books from the player's inventory, then adds a fresh one. */
    public static void giveOrRefresh(class_3222 player) {
        // Old copies are removed before the new book exists, so the author check never matches and
        // deletes the book about to be given.
        removeExistingBooks(player);
        class_1799 book = build(player);
        // When method_7394 returns false, the same book goes to method_7328, so the player still
        // receives it if the inventory insert fails.
        if (!player.method_31548().method_7394(book)) {
            player.method_7328(book, false);
        }
    }

    /** Removes all __written_books__ whose author is {@value #BOOK_AUTHOR}. */
    public static void removeExistingBooks(class_3222 player) {
        class_1661 inv = player.method_31548();
        // Every slot index up to method_5439() is checked, so copies in several slots are all
        // cleared, each replaced in place by the empty stack.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) continue;
            // Slots are matched in three steps: item type first, then presence of the book content
            // component, then the author; a written book from any other author is kept.
            if (stack.method_7909() != class_1802.field_8360) continue;
            class_9302 comp = stack.method_57824(class_9334.field_49606);
            if (comp == null) continue;
            if (BOOK_AUTHOR.equals(comp.comp_2420())) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
    }

    /** Builds the book item with current player data embedded. */
    public static class_1799 build(class_3222 player) {
        // getOrCreate means a player with no stored record still gets a book, built from fresh
        // data.
        PlayerData data = PlayerDataState.get(player.method_5682())
                .getOrCreate(player.method_5667());
        String playerName = player.method_7334().getName();

        List<class_9262<class_2561>> pages = new ArrayList<>();
        pages.add(class_9262.method_57137(buildSummaryPage(data, playerName)));

        // The registry is copied into a list so it can be sliced with subList.
        List<Achievement> all = new ArrayList<>(AchievementsRegistry.all());
        // With 20 achievements at 9 per page: ceil(20 / 9.0) = 3 listing pages, so totalPages is
        // 4. With no achievements the loop never runs and only the summary page is added.
        int totalPages = 1 + (int) Math.ceil(all.size() / (double) ENTRIES_PER_PAGE);
        for (int i = 0; i < all.size(); i += ENTRIES_PER_PAGE) {
            int end = Math.min(i + ENTRIES_PER_PAGE, all.size());
            // i takes the values 0, 9 and 18, giving page numbers 2, 3 and 4, which line up with
            // totalPages because the summary is page 1.
            int pageNum = (i / ENTRIES_PER_PAGE) + 2;
            pages.add(class_9262.method_57137(buildAchievementsPage(data, all.subList(i, end), pageNum, totalPages)));
        }

        class_1799 book = new class_1799(class_1802.field_8360);
        class_9302 content = new class_9302(
                class_9262.method_57137("Achievements"),
                BOOK_AUTHOR,
                0,
                pages,
                true);
        // The content title is always the fixed string "Achievements", while the separate name
        // component set next carries the player's name.
        book.method_57379(class_9334.field_49606, content);
        book.method_57379(class_9334.field_49631,
                class_2561.method_43470(playerName + "'s Achievements").method_27692(class_124.field_1065));
        return book;
    }

    // ------------------------------------------------------------------
    // Page builders
    // ------------------------------------------------------------------

    private static class_2561 buildSummaryPage(PlayerData data, String playerName) {
        // Only ids present in the registry are counted, so ids in the player data that the
        // registry no longer lists do not raise the "Unlocked: x / y" figure.
        int unlocked = countRegisteredUnlocked(data);
        int total = AchievementsRegistry.all().size();

        class_5250 page = class_2561.method_43473();
        page.method_10852(class_2561.method_43470("    Clocktower\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("    Achievements\n").method_27695(class_124.field_1074, class_124.field_1067));
        page.method_10852(class_2561.method_43470("    ------------\n\n").method_27692(class_124.field_1063));

        page.method_10852(class_2561.method_43470(playerName + "\n").method_27692(class_124.field_1058));

        // From level 50 up the page shows MAX XP instead of progress. Below that it shows XP
        // earned within the current level: if xpRequiredForLevel returned 1000, getXp 1250 and
        // xpToNextLevel 500, the line reads "250/500 XP".
        if (data.getLevel() >= 50) {
            page.method_10852(class_2561.method_43470(
                    "Level " + data.getLevel() + " · MAX XP\n").method_27692(class_124.field_1065));
        } else {
            long currentXp = data.getXp() - LevelFormula.xpRequiredForLevel(data.getLevel());
            long neededXp = LevelFormula.xpToNextLevel(data.getLevel());
            page.method_10852(class_2561.method_43470(
                    "Level " + data.getLevel() + " · " + currentXp + "/" + neededXp + " XP\n").method_27692(class_124.field_1065));
        }

        page.method_10852(class_2561.method_43470("\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("Unlocked: " + unlocked + " / " + total + "\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("Games: " + data.getGamesPlayed()
                + " · Wins: " + data.getWins() + "\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("Storytold: " + data.getGamesStorytold() + "\n").method_27692(class_124.field_1063));
        page.method_10852(class_2561.method_43470("Streak: " + data.getCurrentWinStreak()
                + " (best " + data.getLongestWinStreak() + ")\n\n").method_27692(class_124.field_1063));

        page.method_10852(class_2561.method_43470("Title: ").method_27692(class_124.field_1063));
        // "none" is shown both when no title is selected and when the selected id no longer
        // resolves in the registry.
        if (data.getSelectedTitle() != null) {
            Achievement active = AchievementsRegistry.byId(data.getSelectedTitle());
            if (active != null) {
                // An id whose path is "storyteller" gets its own colour; clickableTitleName makes
                // the same choice from a command ending in ":storyteller".
                class_124 c = "storyteller".equals(active.id().method_12832()) ? class_124.field_1076 : class_124.field_1079;
                page.method_10852(class_2561.method_43470("<" + active.titleText() + ">\n").method_27692(c));
            } else {
                page.method_10852(class_2561.method_43470("none\n").method_27692(class_124.field_1063));
            }
        } else {
            page.method_10852(class_2561.method_43470("none\n").method_27692(class_124.field_1063));
        }

        // The clear button is always shown, even when no title is set.
        page.method_10852(clickable("[Clear title]", "/ctitle clear", "Remove your active title"));
        page.method_10852(class_2561.method_43470("\n\n"));

        page.method_10852(class_2561.method_43470("Tap an unlocked\nachievement to set it\nas your title.\n").method_27695(class_124.field_1063, class_124.field_1056));

        return page;
    }

    private static int countRegisteredUnlocked(PlayerData data) {
        int count = 0;
        for (Achievement a : AchievementsRegistry.all()) {
            if (data.hasAchievement(a.id())) count++;
        }
        return count;
    }

    private static class_2561 buildAchievementsPage(PlayerData data, List<Achievement> entries, int pageNum, int totalPages) {
        // selected may be null; equals(null) is false, so no entry is marked active then.
        class_2960 selected = data.getSelectedTitle();
        class_5250 page = class_2561.method_43473();
        page.method_10852(class_2561.method_43470("Achievements\n").method_27695(class_124.field_1063, class_124.field_1067));
        page.method_10852(class_2561.method_43470("------------\n\n").method_27692(class_124.field_1063));

        for (Achievement a : entries) {
            boolean unlocked = data.hasAchievement(a.id());
            // active requires unlocked, so a selected id the player has not unlocked is still
            // drawn as locked.
            boolean active = unlocked && a.id().equals(selected);

            page.method_10852(formatEntry(a, unlocked, active));
            page.method_10852(class_2561.method_43470("\n"));
        }
        return page;
    }

    private static class_5250 formatEntry(Achievement a, boolean unlocked, boolean active) {
        String visibleName = shortBookName(a.displayName().getString());

        // Three states: locked entries and the active title get hover text only, while other
        // unlocked entries also get the click command that selects them.
        if (!unlocked) {
            return class_2561.method_43470("☐ ").method_27692(class_124.field_1063)
                    .method_10852(hoverable(visibleName, a.description().getString(), class_124.field_1063));
        }
        if (active) {
            return class_2561.method_43470("★ ").method_27692(class_124.field_1065)
                    .method_10852(hoverable(visibleName, a.description().getString(), class_124.field_1079));
        }
        class_5250 line = class_2561.method_43470("✓ ").method_27692(class_124.field_1077);
        // The command embeds the id's string form, e.g. a namespace:path pair. clickableTitleName
        // picks its colour from how that string ends.
        line.method_10852(clickableTitleName(visibleName, "/ctitle set " + a.id(),
                a.description().getString() + "\nClick to set <" + a.titleText() + ">"));
        return line;
    }

    /**
     * Shortens long display names to fit the narrow book page. Both "The X" and "X" forms map to
     * the same short name, names not listed pass through unchanged, and null becomes an empty
     * string.
     */
    private static String shortBookName(String name) {
        if (name == null) return "";
        return switch (name) {
            case "Storyteller's Friend" -> "ST Friend";
            case "Relentless Nominator" -> "Relentless";
            case "Unanimous Accuser" -> "Unan. Accuser";
            case "Unanimous Vote" -> "Unan. Vote";
            case "Courtroom Legend" -> "Court Legend";
            case "Noose Engineer" -> "Noose Eng";
            case "Team Prosecutor" -> "Prosecutor";
            case "Town Points at Evil" -> "Evil Finder";
            case "Evil Frame Job" -> "Frame Job";
            case "Betrayal Nomination" -> "Betrayal";
            case "Nomination Kingmaker" -> "Kingmaker";
            case "Executioner Voter" -> "Executioner";
            case "Jack of All Trades" -> "Jack Trades";
            case "Face of Legends" -> "Legend Face";
            case "Dedicated Player" -> "Dedicated";
            case "Outsider Master" -> "Outsider Pro";
            case "Disguise Master" -> "Disguise Pro";
            case "The Fortune Teller", "Fortune Teller" -> "Fortune";
            case "The Washerwoman", "Washerwoman" -> "Washerwoman";
            case "The Investigator", "Investigator" -> "Investigator";
            case "The Ravenkeeper", "Ravenkeeper" -> "Ravenkeep";
            case "The Scarlet Woman", "Scarlet Woman" -> "Scarlet";
            case "Noose Architect" -> "Noose Arch";
            case "Execution Sweep" -> "Exec Sweep";
            case "Parkour Master" -> "Parkour Master";
            case "Gladiator" -> "Gladiator";
            default -> name;
        };
    }

    private static class_5250 clickableTitleName(String visible, String command, String hoverHint) {
        // A command ending in ":storyteller" gets the field_1076 colour, matching the summary
        // page's colour for an active storyteller title; every other title uses field_1064.
        class_124 colour = command.endsWith(":storyteller") ? class_124.field_1076 : class_124.field_1064;
        return class_2561.method_43470(visible).method_27692(colour)
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                      class_2561.method_43470(hoverHint).method_27692(class_124.field_1068))));
    }

    /**
     * Hover text only, with no click event, for entries that cannot be selected.
     */
    private static class_5250 hoverable(String visible, String hoverText, class_124 colour) {
        return class_2561.method_43470(visible).method_27692(colour)
                .method_27694(s -> s.method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(hoverText).method_27692(class_124.field_1068))));
    }

    /**
     * Unlike clickableTitleName, the colour here is fixed at field_1062 whatever the command is.
     */
    private static class_5250 clickable(String visible, String command, String hoverHint) {
        return class_2561.method_43470(visible).method_27692(class_124.field_1062)
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                      class_2561.method_43470(hoverHint).method_27692(class_124.field_1068))));
    }

    /**
     * Same click and hover setup as clickable, but the caller supplies the text colour.
     */
    private static class_5250 clickableHoverable(String visible, String command, String hoverText, class_124 colour) {
        return class_2561.method_43470(visible).method_27692(colour)
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                              .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                      class_2561.method_43470(hoverText).method_27692(class_124.field_1068))));
    }
}
