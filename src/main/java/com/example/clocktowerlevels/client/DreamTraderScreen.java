/*
 * Builds a Dream Trader shop menu from a newline-and-tab encoded option string, plus the coin
 * count and rod tier, and sends each button press to the server as an action name and an argument.
 * The constructor calls parse once, which fills the trial, gear and enchant lists and the single
 * arena record; a "meta" row switches the whole screen to the Merchant Dreamer layout.
 * method_25426 works out the centred panel bounds and then calls rebuild. rebuild clears every
 * button and re-adds them from the current category, page and selection fields, so each local
 * click handler changes those fields and calls rebuild again. The draw method paints the panel,
 * coin line and column titles beneath the buttons.
 */
package com.example.clocktowerlevels.client;

import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DreamTraderScreen extends class_437
{
    private final int coins;
    private final int rodTier;
    /**
     * Filled only by parse and sorted once at its end, so the button order stays the same on every
     * rebuild.
     */
    private final List<TrialOption> trials = new ArrayList<>();
    private final List<GearOption> gearOptions = new ArrayList<>();
    private final List<EnchantOption> enchantOptions = new ArrayList<>();
    /**
     * Stays null when no "arena" row arrives; a later arena row replaces an earlier one. Every use
     * checks for null first.
     */
    private ArenaOption arena;
    /**
     * Set only by a "meta" row whose sixth column is merchant_dreamer. It picks the layout, the
     * title, the exit behaviour and which action name arenaSelect sends.
     */
    private boolean merchantDreamer;
    /**
     * When true and an arena exists, the right column shows the start-wave chooser instead of the
     * trial buttons. Both the puzzle toggle and the chooser's Back button reset it to false.
     */
    private boolean choosingArenaStart;
    private String unlockCategory = "main"; // main | puzzle
    private String merchantCategory = "gear"; // gear | enchant | start
    /**
     * Empty means the enchant list view; otherwise it holds the id of the enchant whose per-target
     * buttons are shown.
     */
    private String selectedEnchant = "";
    /**
     * Zero-based page indexes. Each build clamps them into range, so a stale value cannot index
     * past the end of the list.
     */
    private int arenaPage;
    private int enchantPage;
    /**
     * Makes sure merchant_exit is sent at most once per screen instance.
     */
    private boolean sentMerchantExit;
    private boolean suppressMerchantExitOnRemove;

    /**
     * Panel bounds are set in method_25426 and read by both the button layout and the draw method.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * One record per row whose type matches none of the special branches. Its type and id decide
     * the sort position, the main/puzzle split and the label wording.
     */
    private record TrialOption(String id, int cost, boolean owned, String type, boolean equipped, String display) {}

    /**
     * level is the current level, so the button offers level + 1.
     */
    private record GearOption(String key, int cost, int level, int maxLevel, String display, boolean maxed) {}

    /**
     * targets come from parseTargets. A blank column gives an empty list, and then the detail view
     * shows only its Back button.
     */
    private record EnchantOption(String id, int cost, int level, int maxLevel, String display, boolean maxed, java.util.List<String> targets) {}

    private record ArenaOption(int cost, boolean unlocked, int bestWave, int highestCheckpoint, int highestStart, List<Integer> startWaves, boolean eligible, int selectedStart, String requirement) {}

    /**
     * parse runs here, before method_25426, so the option lists already exist when the first
     * rebuild lays out buttons.
     */
    public DreamTraderScreen(int coins, int rodTier, String encodedOptions)
    {
        super(class_2561.method_43470("Dream Trader"));
        this.coins = coins;
        this.rodTier = rodTier;
        parse(encodedOptions);
    }

    /**
     * Rows are split on newlines and columns on tabs, and rows with fewer than four columns are
     * skipped. Column four, index 3, holds the type that selects the row format.
     */
    private void parse(String encoded)
    {
        if (encoded == null || encoded.isBlank()) return;
        for (String line : encoded.split("\\n"))
        {
            if (line.isBlank()) continue;
            // The -1 limit keeps trailing empty columns, so "a\tb\t\t" gives four parts instead of
            // two and the column checks stay correct.
            String[] parts = line.split("\\t", -1);
            if (parts.length < 4) continue;
            try
            {
                String type = parts[3] == null ? "" : parts[3].toLowerCase(java.util.Locale.ROOT);
                if ("meta".equals(type))
                {
                    // A meta row only sets the flag and never becomes an option.
                    if (parts.length >= 6 && "merchant_dreamer".equalsIgnoreCase(parts[5])) merchantDreamer = true;
                    continue;
                }
                if ("arena_gear".equals(type))
                {
                    // format: key<TAB>cost<TAB>level<TAB>type<TAB>maxed<TAB>display<TAB>maxLevel
                    int cost = parts.length >= 2 ? parseInt(parts[1], 0) : 0;
                    // Negative numbers are clamped below: a cost of -5 becomes 0 and a maxLevel of
                    // 0 becomes 1, so labels never show negatives.
                    int level = parts.length >= 3 ? parseInt(parts[2], 0) : 0;
                    boolean maxed = parts.length >= 5 ? Boolean.parseBoolean(parts[4]) : false;
                    String display = parts.length >= 6 && !parts[5].isBlank() ? parts[5] : parts[0];
                    int maxLevel = parts.length >= 7 ? parseInt(parts[6], 1) : 1;
                    gearOptions.add(new GearOption(parts[0], Math.max(0, cost), Math.max(0, level), Math.max(1, maxLevel), display, maxed));
                    continue;
                }
                if ("arena_enchant".equals(type))
                {
                    // format: id<TAB>cost<TAB>level<TAB>type<TAB>maxed<TAB>display<TAB>maxLevel<TAB>targets
                    int cost = parts.length >= 2 ? parseInt(parts[1], 0) : 0;
                    int level = parts.length >= 3 ? parseInt(parts[2], 0) : 0;
                    boolean maxed = parts.length >= 5 ? Boolean.parseBoolean(parts[4]) : false;
                    String display = parts.length >= 6 && !parts[5].isBlank() ? parts[5] : parts[0];
                    int maxLevel = parts.length >= 7 ? parseInt(parts[6], 1) : 1;
                    // When the targets column is absent, the enchant applies to the sword only.
                    java.util.List<String> targets = parts.length >= 8 ? parseTargets(parts[7]) : java.util.List.of("sword");
                    enchantOptions.add(new EnchantOption(parts[0], Math.max(0, cost), Math.max(0, level), Math.max(1, maxLevel), display, maxed, targets));
                    continue;
                }
                if ("arena".equals(type))
                {
                    // format: id<TAB>cost<TAB>unlocked<TAB>type<TAB>(unused)<TAB>(unused)<TAB>bestWave<TAB>highestCheckpoint<TAB>highestStart<TAB>csvStarts<TAB>eligible<TAB>selectedStart<TAB>requirement
                    int cost = parts.length >= 2 ? parseInt(parts[1], 0) : 0;
                    boolean unlocked = parts.length >= 3 && Boolean.parseBoolean(parts[2]);
                    int bestWave = parts.length >= 7 ? parseInt(parts[6], 0) : 0;
                    int highestCheckpoint = parts.length >= 8 ? parseInt(parts[7], 0) : 0;
                    // highestStart defaults to 1, and selectedStart falls back to it when its own
                    // column is missing or cannot be parsed.
                    int highestStart = parts.length >= 9 ? parseInt(parts[8], 1) : 1;
                    List<Integer> starts = parts.length >= 10 ? parseStartWaves(parts[9]) : List.of(1);
                    // A blank list, or one with only non-positive entries, becomes [1], so the
                    // chooser always has at least one wave.
                    if (starts.isEmpty()) starts = List.of(1);
                    boolean eligible = parts.length >= 11 && Boolean.parseBoolean(parts[10]);
                    int selectedStart = parts.length >= 12 ? parseInt(parts[11], highestStart) : highestStart;
                    String requirement = parts.length >= 13 ? parts[12] : "Unlock all Dream trials and puzzles first.";
                    arena = new ArenaOption(Math.max(0, cost), unlocked, bestWave, highestCheckpoint, Math.max(1, highestStart), starts, eligible, Math.max(1, selectedStart), requirement);
                    continue;
                }
                // Trial row format: id, cost, owned, type, equipped, display. Integer.parseInt on
                // the cost throws on text such as "x", and the catch then drops only this row.
                boolean equipped = parts.length >= 5 && Boolean.parseBoolean(parts[4]);
                String display = parts.length >= 6 && !parts[5].isBlank() ? parts[5] : cleanTrialId(parts[0], parts[3]);
                trials.add(new TrialOption(parts[0], Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2]), parts[3], equipped, display));
            }
            catch (NumberFormatException ignored) {}
        }
        // The sort runs by type group, then by the number found in the id, then by lower-cased
        // display name. So "a__A2" comes before "a__A10" because 2 < 10, where a plain string
        // order would put A10 first.
        trials.sort(Comparator
            .comparingInt((TrialOption t) -> typeOrder(t.type()))
            .thenComparingInt(t -> displayOrder(t.id()))
            .thenComparing(t -> t.display().toLowerCase(java.util.Locale.ROOT)));
    }

    @Override
    protected void method_25426()
    {
        // The panel is at most 450 by 305 and keeps a 12 px side margin and a 9 px top margin on
        // small windows. For example, a window 400 wide gives panelW 376 and panelX 12.
        panelW = Math.min(450, this.field_22789 - 24);
        panelH = Math.min(305, this.field_22790 - 18);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        rebuild();
    }

    private void rebuild()
    {
        // Clears the existing buttons first; without this, each rebuild would stack a duplicate
        // set of buttons on top of the old one.
        method_37067();
        // The left column starts 22 px in and the right column 230 px in; rows begin 62 px below
        // the panel top, and buttons are 176 by 20.
        int leftX = panelX + 22;
        int rightX = panelX + 230;
        int y = panelY + 62;
        int w = 176;
        int h = 20;

        // Merchant mode shows only the merchant tabs and columns. Its Exit sends merchant_exit
        // before it closes the screen.
        if (merchantDreamer)
        {
            buildMerchantDreamerButtons(leftX, rightX, y, w, h);
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Exit"), b -> exitTrader())
                .method_46434(panelX + 12, panelY + panelH - 28, 64, 20).method_46431());
            return;
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Sell fish / treasure"), b -> action("sell", "")).method_46434(leftX, y, w, h).method_46431());
        y += 28;

        // Rod tiers 0, 1 and 2 map to the price of the next tier. Any other tier, including tier 3
        // and above, gives -1, which means no upgrade is offered.
        int nextRodCost = switch (rodTier)
        {
            case 0 -> 40;
            case 1 -> 90;
            case 2 -> 160;
            default -> -1;
        };
        class_2561 rodText = nextRodCost < 0
            ? class_2561.method_43470("Best rod owned").method_27692(class_124.field_1080)
            : class_2561.method_43470("Upgrade rod - " + nextRodCost + " DC").method_27692(class_124.field_1075);
        class_4185 rodButton = class_4185.method_46430(rodText, b -> action("buyrod", "")).method_46434(leftX, y, w, h).method_46431();
        // field_22763 is false exactly when nextRodCost is -1, matching the "Best rod owned"
        // label.
        rodButton.field_22763 = nextRodCost >= 0;
        this.method_37063(rodButton);
        y += 32;

        class_2561 puzzleCategoryText = "puzzle".equals(unlockCategory)
            ? class_2561.method_43470("Back to trial unlocks").method_27692(class_124.field_1080)
            : class_2561.method_43470("Puzzle unlocks").method_27692(class_124.field_1076);
        // Switches between the trial and puzzle lists and leaves the start chooser, so the right
        // column shows the newly chosen list.
        this.method_37063(class_4185.method_46430(puzzleCategoryText, b ->
        {
            choosingArenaStart = false;
            unlockCategory = "puzzle".equals(unlockCategory) ? "main" : "puzzle";
            rebuild();
        }).method_46434(leftX, y, w, h).method_46431());
        y += 28;

        // The arena button appears only in the main category.
        if (!"puzzle".equals(unlockCategory)) addNormalTraderArenaButton(leftX, y, w, h);

        if (choosingArenaStart && arena != null) buildArenaStartChooser(rightX, panelY + 62, h);
        else buildTrialButtons(rightX, panelY + 62, h);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Exchange to gold").method_27692(class_124.field_1065),
                b -> action("exchangegold", ""))
            .method_46434(panelX + 12, panelY + panelH - 54, 152, 20).method_46431());
        // In normal mode, Exit closes the screen without sending any action.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Exit"), b -> { if (this.field_22787 != null) this.field_22787.method_1507(null); })
            .method_46434(panelX + 12, panelY + panelH - 28, 64, 20).method_46431());
    }

    /**
     * The label follows the arena state in order: not eligible, then not yet unlocked, then
     * unlocked. Every state sends arena_unlock with the selected start wave, and this screen does
     * not decide whether that unlocks or pastes.
     */
    private void addNormalTraderArenaButton(int x, int y, int w, int h)
    {
        if (arena == null || merchantDreamer) return;
        class_2561 arenaText;
        if (!arena.eligible()) arenaText = class_2561.method_43470("Nightmare Arena locked").method_27692(class_124.field_1063);
        else if (!arena.unlocked()) arenaText = class_2561.method_43470("Unlock Nightmare Arena - " + arena.cost() + " DC").method_27692(class_124.field_1064);
        else arenaText = class_2561.method_43470("Paste Nightmare Arena Portal").method_27692(class_124.field_1064);
        class_4185 arenaButton = class_4185.method_46430(arenaText, b -> action("arena_unlock", String.valueOf(arena.selectedStart())))
            .method_46434(x, y, w, h).method_46431();
        arenaButton.field_22763 = true;
        this.method_37063(arenaButton);
    }

    /**
     * The category tabs are highlighted in gold when they are the current one. Each tab clears
     * selectedEnchant so an open enchant detail view does not carry over. The starting-wave tab
     * appears only once the arena is unlocked.
     */
    private void buildMerchantDreamerButtons(int leftX, int rightX, int y, int w, int h)
    {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Gear upgrades").method_27692("gear".equals(merchantCategory) ? class_124.field_1065 : class_124.field_1080), b ->
        {
            merchantCategory = "gear";
            selectedEnchant = "";
            rebuild();
        }).method_46434(leftX, y, w, h).method_46431());
        y += 28;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Enchantments").method_27692("enchant".equals(merchantCategory) ? class_124.field_1065 : class_124.field_1076), b ->
        {
            merchantCategory = "enchant";
            selectedEnchant = "";
            rebuild();
        }).method_46434(leftX, y, w, h).method_46431());
        y += 28;

        if (arena != null && arena.unlocked())
        {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Starting wave").method_27692("start".equals(merchantCategory) ? class_124.field_1065 : class_124.field_1076), b ->
            {
                merchantCategory = "start";
                selectedEnchant = "";
                // Opening the start tab jumps to the page that holds highestStart, not
                // selectedStart.
                arenaPage = pageContainingHighestStart();
                rebuild();
            }).method_46434(leftX, y, w, h).method_46431());
            y += 28;
        }

        // The "start" category falls back to the gear column if no arena exists.
        if ("enchant".equals(merchantCategory)) buildMerchantEnchantButtons(rightX, panelY + 62, h);
        else if ("start".equals(merchantCategory) && arena != null) buildArenaStartChooser(rightX, panelY + 62, h);
        else buildMerchantGearButtons(rightX, panelY + 62, h);
    }

    /**
     * The Gladiator toggle is added first and counts toward the limit of eight rows, which leaves
     * room for at most seven gear options.
     */
    private void buildMerchantGearButtons(int tx, int ty, int h)
    {
        int shown = 0;
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Toggle Gladiator Challenge: Rudis to 50").method_27692(class_124.field_1065),
            b -> action("merchant_gladiator", "")).method_46434(tx, ty, 180, h).method_46431());
        ty += 24;
        shown++;
        for (GearOption gear : gearOptions)
        {
            if (shown >= 8) break;
            class_2561 label;
            if (gear.maxed()) label = class_2561.method_43470(gear.display() + " maxed").method_27692(class_124.field_1060);
            else label = class_2561.method_43470(gear.display() + " " + (gear.level() + 1) + " - " + gear.cost() + " DC").method_27692(class_124.field_1075);
            class_4185 button = class_4185.method_46430(label, b -> action("merchant_gear", gear.key()))
                .method_46434(tx, ty, 180, h).method_46431();
            // Maxed gear still gets a button, but its field_22763 is false.
            button.field_22763 = !gear.maxed();
            this.method_37063(button);
            ty += 24;
            shown++;
        }
        if (shown == 0)
        {
            class_4185 none = class_4185.method_46430(class_2561.method_43470("No Arena upgrades").method_27692(class_124.field_1063), b -> { })
                .method_46434(tx, ty, 180, h).method_46431();
            none.field_22763 = false;
            this.method_37063(none);
        }
    }

    /**
     * Two views share this method: a per-target detail view for selectedEnchant, and a paged list
     * of all enchants.
     */
    private void buildMerchantEnchantButtons(int tx, int ty, int h)
    {
        if (selectedEnchant != null && !selectedEnchant.isBlank())
        {
            EnchantOption enchant = enchantById(selectedEnchant);
            if (enchant == null)
            {
                selectedEnchant = "";
                // If the selected id no longer exists, the selection is cleared and the method
                // calls itself once; the recursion ends because selectedEnchant is now blank.
                buildMerchantEnchantButtons(tx, ty, h);
                return;
            }
            for (String target : enchant.targets())
            {
                class_2561 label = class_2561.method_43470(targetDisplay(target) + " - " + enchant.display() + " " + roman(enchant.level() + 1) + " - " + enchant.cost() + " DC")
                    .method_27692(class_124.field_1076);
                // Sends the enchant id and the target joined by "|". For example, id "e1" and
                // target "bow" send "e1|bow".
                class_4185 button = class_4185.method_46430(label, b -> action("merchant_enchant", enchant.id() + "|" + target))
                    .method_46434(tx, ty, 180, h).method_46431();
                button.field_22763 = !enchant.maxed();
                this.method_37063(button);
                ty += 24;
            }
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Back to enchantments").method_27692(class_124.field_1080), b ->
            {
                selectedEnchant = "";
                rebuild();
            }).method_46434(tx, ty + 4, 180, h).method_46431());
            return;
        }

        // Seven enchants per page, with the page count rounded up and at least 1. For example, 15
        // enchants give 3 pages, and page index 2 shows only index 14.
        int pageSize = 7;
        int pages = Math.max(1, (enchantOptions.size() + pageSize - 1) / pageSize);
        enchantPage = Math.max(0, Math.min(enchantPage, pages - 1));
        int from = enchantPage * pageSize;
        int to = Math.min(enchantOptions.size(), from + pageSize);
        for (int i = from; i < to; i++)
        {
            EnchantOption enchant = enchantOptions.get(i);
            class_2561 label;
            if (enchant.maxed()) label = class_2561.method_43470(enchant.display() + " maxed").method_27692(class_124.field_1060);
            else label = class_2561.method_43470(enchant.display() + " " + roman(enchant.level() + 1) + " - " + enchant.cost() + " DC").method_27692(class_124.field_1076);
            class_4185 button = class_4185.method_46430(label, b ->
            {
                selectedEnchant = enchant.id();
                rebuild();
            }).method_46434(tx, ty, 180, h).method_46431();
            button.field_22763 = !enchant.maxed();
            this.method_37063(button);
            ty += 24;
        }
        // Prev and Next appear only when there is more than one page, side by side below the last
        // row; each is inactive at its own end.
        if (pages > 1)
        {
            class_4185 prev = class_4185.method_46430(class_2561.method_43470("Prev").method_27692(class_124.field_1080), b ->
            {
                enchantPage = Math.max(0, enchantPage - 1);
                rebuild();
            }).method_46434(tx, ty + 2, 86, h).method_46431();
            prev.field_22763 = enchantPage > 0;
            this.method_37063(prev);
            class_4185 next = class_4185.method_46430(class_2561.method_43470("Next").method_27692(class_124.field_1080), b ->
            {
                enchantPage = Math.min(pages - 1, enchantPage + 1);
                rebuild();
            }).method_46434(tx + 94, ty + 2, 86, h).method_46431();
            next.field_22763 = enchantPage < pages - 1;
            this.method_37063(next);
        }
    }

    /**
     * Trials outside the current category are skipped before the limit check, so up to eight
     * matching trials are shown.
     */
    private void buildTrialButtons(int tx, int ty, int h)
    {
        int shown = 0;
        for (TrialOption trial : trials)
        {
            boolean puzzle = isPuzzleTrial(trial);
            if ("puzzle".equals(unlockCategory) != puzzle) continue;
            if (shown >= 8) break;

            boolean place = isPlaceOption(trial);
            class_2561 label;
            // Label priority is: owned place, then unowned place, then owned puzzle, then
            // equipped, then owned, then buy. Every label sends "unlock" with the trial id, and
            // the action taken is left to the receiver.
            if (place && trial.owned()) label = class_2561.method_43470("Paste " + trial.display()).method_27692(class_124.field_1060);
            else if (place) label = class_2561.method_43470("Buy " + trial.display() + " - " + trial.cost() + " DC").method_27692(class_124.field_1076);
            else if (puzzle && trial.owned()) label = class_2561.method_43470("Spawn " + trial.display()).method_27692(class_124.field_1060);
            else if (trial.equipped()) label = class_2561.method_43470(trial.display() + " equipped").method_27692(class_124.field_1060);
            else if (trial.owned()) label = class_2561.method_43470("Equip " + trial.display()).method_27692(class_124.field_1075);
            else label = class_2561.method_43470("Buy " + trial.display() + " - " + trial.cost() + " DC").method_27692(class_124.field_1076);

            this.method_37063(class_4185.method_46430(label, b -> action("unlock", trial.id()))
                .method_46434(tx, ty, 180, h).method_46431());
            ty += 24;
            shown++;
        }
        if (shown == 0)
        {
            String empty = "puzzle".equals(unlockCategory) ? "No puzzle unlocks yet" : "No trial unlocks yet";
            class_4185 none = class_4185.method_46430(class_2561.method_43470(empty).method_27692(class_124.field_1063), b -> { })
                .method_46434(tx, ty, 180, h).method_46431();
            none.field_22763 = false;
            this.method_37063(none);
        }
    }

    /**
     * Start waves are paged seven at a time, the same way as the enchants. A click sends the wave
     * through arenaSelect instead of changing local state.
     */
    private void buildArenaStartChooser(int tx, int ty, int h)
    {
        List<Integer> starts = arena.startWaves();
        int pageSize = 7;
        int pages = Math.max(1, (starts.size() + pageSize - 1) / pageSize);
        arenaPage = Math.max(0, Math.min(arenaPage, pages - 1));
        int from = arenaPage * pageSize;
        int to = Math.min(starts.size(), from + pageSize);
        for (int i = from; i < to; i++)
        {
            int wave = starts.get(i);
            if (wave <= 0) continue;
            // When the selected wave is also the highest, only " (selected)" is shown.
            String suffix = wave == arena.selectedStart() ? " (selected)" : (wave == arena.highestStart() ? " (highest)" : "");
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Wave " + wave + suffix).method_27692(class_124.field_1076), b -> arenaSelect(wave))
                .method_46434(tx, ty, 180, h).method_46431());
            ty += 24;
        }
        if (pages > 1)
        {
            class_4185 prev = class_4185.method_46430(class_2561.method_43470("Prev").method_27692(class_124.field_1080), b ->
            {
                arenaPage = Math.max(0, arenaPage - 1);
                rebuild();
            }).method_46434(tx, ty + 2, 86, h).method_46431();
            prev.field_22763 = arenaPage > 0;
            this.method_37063(prev);
            class_4185 next = class_4185.method_46430(class_2561.method_43470("Next").method_27692(class_124.field_1080), b ->
            {
                arenaPage = Math.min(pages - 1, arenaPage + 1);
                rebuild();
            }).method_46434(tx + 94, ty + 2, 86, h).method_46431();
            next.field_22763 = arenaPage < pages - 1;
            this.method_37063(next);
            // Moves the Back button below the pager row so the two do not overlap.
            ty += 26;
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470(merchantDreamer ? "Back to upgrades" : "Back to shop").method_27692(class_124.field_1080), b ->
        {
            // In merchant mode, Back returns to the gear category, because the chooser is driven
            // by merchantCategory there.
            if (merchantDreamer) merchantCategory = "gear";
            choosingArenaStart = false;
            rebuild();
        }).method_46434(tx, ty + 4, 180, h).method_46431());
    }

    /**
     * Finds the page that holds highestStart, or the last page if it is not in the list. For
     * example, index 9 gives 9 / 7 = page 1.
     */
    private int pageContainingHighestStart()
    {
        if (arena == null || arena.startWaves().isEmpty()) return 0;
        int index = arena.startWaves().indexOf(arena.highestStart());
        if (index < 0) index = arena.startWaves().size() - 1;
        return Math.max(0, index / 7);
    }

    /**
     * Drops everything up to and including the first "__", then prefixes a family name by type.
     * For example, "x__a3" with type archery gives "Archery A3", and "x__simon_2" with type puzzle
     * gives "Simon Says 2". Anything else has its underscores replaced by spaces.
     */
    private static String cleanTrialId(String id, String type)
    {
        if (id == null || id.isBlank()) return "Trial";
        int idx = id.indexOf("__");
        String base = idx >= 0 ? id.substring(idx + 2) : id;
        String cleanType = type == null ? "" : type.toLowerCase(java.util.Locale.ROOT);
        if ("archery".equals(cleanType) && base.toUpperCase(java.util.Locale.ROOT).startsWith("A")) return "Archery " + base.toUpperCase(java.util.Locale.ROOT);
        if ("parkour".equals(cleanType)) return "Parkour " + base;
        if (cleanType.startsWith("fishing")) return "Fishing " + base;
        if (cleanType.startsWith("puzzle") && base.toLowerCase(java.util.Locale.ROOT).startsWith("simon_")) return "Simon Says " + base.substring("simon_".length());
        if (cleanType.startsWith("puzzle") && base.toLowerCase(java.util.Locale.ROOT).startsWith("memory_")) return "Memory Tiles " + base.substring("memory_".length());
        if (cleanType.startsWith("puzzle") && base.toLowerCase(java.util.Locale.ROOT).startsWith("sound_")) return "Sound Match " + base.substring("sound_".length());
        if (cleanType.startsWith("puzzle")) return "Puzzle " + base;
        return base.replace('_', ' ');
    }

    private static boolean isPlaceOption(TrialOption trial)
    {
        return trial != null && trial.type() != null && trial.type().equalsIgnoreCase("place");
    }

    /**
     * An id containing simon_, memory_ or sound_ anywhere counts as a puzzle even when its type is
     * not puzzle.
     */
    private static boolean isPuzzleTrial(TrialOption trial)
    {
        if (trial == null) return false;
        String type = trial.type() == null ? "" : trial.type().toLowerCase(java.util.Locale.ROOT);
        String id = trial.id() == null ? "" : trial.id().toLowerCase(java.util.Locale.ROOT);
        return type.startsWith("puzzle") || id.contains("simon_") || id.contains("memory_") || id.contains("sound_");
    }

    /**
     * Sort groups use spaced values; unknown types get 90 and sort after every named group.
     */
    private static int typeOrder(String type)
    {
        String t = type == null ? "" : type.toLowerCase(java.util.Locale.ROOT);
        if ("archery".equals(t)) return 10;
        if ("parkour".equals(t)) return 20;
        if (t.startsWith("fishing")) return 30;
        if (t.startsWith("puzzle")) return 40;
        return 90;
    }

    /**
     * The three puzzle families sort as 1 to 3. Other ids use all their digits joined together, so
     * "a1_b2" gives 12. An id with no digits, or with too many digits for an int, makes parseInt
     * throw, and the result is 0.
     */
    private static int displayOrder(String id)
    {
        if (id == null) return 0;
        String base = id.contains("__") ? id.substring(id.indexOf("__") + 2) : id;
        String lower = base.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("simon_")) return 1;
        if (lower.startsWith("memory_")) return 2;
        if (lower.startsWith("sound_")) return 3;
        try
        {
            return Integer.parseInt(base.replaceAll("[^0-9]", ""));
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    /**
     * Trims before parsing and returns the fallback for null, blank or non-numeric input, so the
     * callers never throw.
     */
    private static int parseInt(String value, int fallback)
    {
        if (value == null || value.isBlank()) return fallback;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ignored)
        {
            return fallback;
        }
    }


    /**
     * Targets are trimmed, lower-cased and de-duplicated in first-seen order, so " Bow,bow,
     * ,Sword" gives [bow, sword]. Blank input returns an empty list, while input of only commas
     * and spaces returns [sword].
     */
    private static java.util.List<String> parseTargets(String encoded)
    {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (encoded == null || encoded.isBlank()) return out;
        for (String part : encoded.split(","))
        {
            String clean = part == null ? "" : part.trim().toLowerCase(java.util.Locale.ROOT);
            if (!clean.isBlank() && !out.contains(clean)) out.add(clean);
        }
        return out.isEmpty() ? java.util.List.of("sword") : out;
    }

    /**
     * A linear search that returns the first id match, or null when there is none; enchant ids are
     * compared case-sensitively.
     */
    private EnchantOption enchantById(String id)
    {
        for (EnchantOption option : enchantOptions)
        {
            if (option.id().equals(id)) return option;
        }
        return null;
    }

    /**
     * chestplate is shown as "Chestpiece"; any unknown target is shown exactly as given.
     */
    private static String targetDisplay(String target)
    {
        return switch (target == null ? "" : target.toLowerCase(java.util.Locale.ROOT))
        {
            case "sword" -> "Sword";
            case "bow" -> "Bow";
            case "helmet" -> "Helmet";
            case "chestplate" -> "Chestpiece";
            case "leggings" -> "Leggings";
            case "boots" -> "Boots";
            default -> target == null ? "Item" : target;
        };
    }

    /**
     * Levels 1 to 5 become numerals, and levels at or below 0 become "I". Levels above 5 show as
     * decimal, so 7 gives "7".
     */
    private static String roman(int level)
    {
        return switch (Math.max(1, level))
        {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }

    /**
     * Keeps only positive, unique waves, sorted ascending. For example, "5,1,x,5,-2" gives [1, 5].
     */
    private static List<Integer> parseStartWaves(String encoded)
    {
        List<Integer> out = new ArrayList<>();
        if (encoded == null || encoded.isBlank()) return out;
        for (String part : encoded.split(","))
        {
            int wave = parseInt(part, 0);
            if (wave > 0 && !out.contains(wave)) out.add(wave);
        }
        out.sort(Integer::compareTo);
        return out;
    }

    /**
     * Merchant mode sends a different action name for the same choice, and the wave is clamped to
     * at least 1.
     */
    private void arenaSelect(int wave)
    {
        action(merchantDreamer ? "merchant_arena_select" : "arena_select", String.valueOf(Math.max(1, wave)));
    }

    private void exitTrader()
    {
        sendMerchantExitOnce();
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    /**
     * Only merchant mode sends the exit action, and the flag blocks a second send if Exit is
     * pressed again.
     */
    private void sendMerchantExitOnce()
    {
        if (!merchantDreamer || sentMerchantExit) return;
        sentMerchantExit = true;
        action("merchant_exit", "explicit");
    }

    @Override
    public void method_25432()
    {
        // Clears the flag that action sets, then runs the parent removal.
        if (suppressMerchantExitOnRemove) suppressMerchantExitOnRemove = false;
        super.method_25432();
    }

    /**
     * Any merchant-mode action other than merchant_exit sets suppressMerchantExitOnRemove. A null
     * argument is sent as an empty string.
     */
    private void action(String action, String argument)
    {
        if (merchantDreamer && action != null && !"merchant_exit".equalsIgnoreCase(action)) suppressMerchantExitOnRemove = true;
        ClientPlayNetworking.send(new ClocktowerLevelsNetworking.C2SDreamTraderActionPayload(action, argument == null ? "" : argument));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta)
    {
        this.method_25420(context, mouseX, mouseY, delta);
        // The panel fill is ARGB with alpha E6, so the background shows through faintly; the
        // border is drawn over its edge.
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xE61B102A);
        context.method_49601(panelX, panelY, panelW, panelH, 0xFFB582FF);
        String title = merchantDreamer ? "Merchant Dreamer" : "Dream Trader";
        context.method_27534(this.field_22793, class_2561.method_43470(title).method_27695(class_124.field_1076, class_124.field_1067), this.field_22789 / 2, panelY + 13, 0xFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Dream Coins (DC): " + coins).method_27692(class_124.field_1065), panelX + 22, panelY + 33, 0xFFFFFF);
        if (!merchantDreamer) context.method_27535(this.field_22793, class_2561.method_43470("Rod tier: " + rodTier).method_27692(class_124.field_1075), panelX + 166, panelY + 33, 0xFFFFFF);
        // Picks the right-column title with the same branches rebuild uses to pick the
        // right-column buttons.
        String rightTitle = merchantDreamer
            ? ("start".equals(merchantCategory) ? "Choose Starting Wave"
                : ("enchant".equals(merchantCategory) ? (selectedEnchant == null || selectedEnchant.isBlank() ? "Enchantments" : "Choose equipment") : "Arena equipment"))
            : (choosingArenaStart ? "Choose Starting Wave" : ("puzzle".equals(unlockCategory) ? "Puzzle unlocks" : "Trial unlocks"));
        context.method_27535(this.field_22793, class_2561.method_43470(rightTitle).method_27692(class_124.field_1080), panelX + 234, panelY + 38, 0xFFFFFF);
        // Buttons are drawn after the panel so they sit on top of it, and the overlay is drawn
        // last, above everything.
        super.method_25394(context, mouseX, mouseY, delta);
        DreamOverlayRenderer.renderTopLayer(context);
    }

    /**
     * Draws arena stats below the left buttons, 126 px down. The last line shows the entry hint,
     * the unlock cost or the requirement text, depending on whether the arena is unlocked, then
     * whether it is eligible.
     */
    private void renderArenaLore(class_332 context)
    {
        if (arena == null || merchantDreamer) return;
        int x = panelX + 22;
        int y = panelY + 126;
        context.method_27535(this.field_22793, class_2561.method_43470("Nightmare Arena").method_27695(class_124.field_1064, class_124.field_1067), x, y, 0xFFFFFF);
        y += 13;
        context.method_27535(this.field_22793, class_2561.method_43470("Best Wave: " + arena.bestWave()).method_27692(class_124.field_1080), x, y, 0xFFFFFF);
        y += 12;
        context.method_27535(this.field_22793, class_2561.method_43470("Highest Checkpoint: Wave " + arena.highestCheckpoint()).method_27692(class_124.field_1080), x, y, 0xFFFFFF);
        y += 12;
        context.method_27535(this.field_22793, class_2561.method_43470("Highest Start: Wave " + arena.highestStart()).method_27692(class_124.field_1080), x, y, 0xFFFFFF);
        y += 12;
        if (arena.unlocked())
            context.method_27535(this.field_22793, class_2561.method_43470("Use the portal to enter.").method_27692(class_124.field_1080), x, y, 0xFFFFFF);
        else if (arena.eligible())
            context.method_27535(this.field_22793, class_2561.method_43470("Unlock cost: " + arena.cost() + " DC").method_27692(class_124.field_1080), x, y, 0xFFFFFF);
        else
            context.method_27535(this.field_22793, class_2561.method_43470(shorten(arena.requirement(), 48)).method_27692(class_124.field_1080), x, y, 0xFFFFFF);
    }

    /**
     * Text longer than max is cut to max - 3 characters plus "...", so a 48 limit gives at most 45
     * characters and the ellipsis; null gives "".
     */
    private static String shorten(String text, int max)
    {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }
}
