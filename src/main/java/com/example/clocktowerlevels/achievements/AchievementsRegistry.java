/*
 * Builds a fixed catalogue of achievements in a static map and serves it read-only. bootstrap
 * fills the map once. Each entry pairs a display name, a title string, a description and a
 * Predicate<GameContext>, and the caller evaluates that predicate against a player's stats and the
 * current game. The helpers gameCount, winCount and roleWin wrap register for common threshold
 * shapes, so every entry passes through register. all() and byId only read the map, so they return
 * empty or null until bootstrap has run.
 */
package com.example.clocktowerlevels.achievements;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Central list of all achievements. Each one maps a stat predicate to an
 * achievement definition. Adding a new achievement means adding one entry here.
 */
public final class AchievementsRegistry {
    /**
     * Holds only static members, and the private constructor stops anyone creating an instance.
     */
    private AchievementsRegistry() {}

    /**
     * A LinkedHashMap keeps entries in the order bootstrap registers them, so all() iterates in
     * that order. Keys come from the path strings, so each path must be unique. Registering the
     * same path again replaces the earlier Achievement without moving it and without any error.
     */
    private static final Map<class_2960, Achievement> ACHIEVEMENTS = new LinkedHashMap<>();

    /**
     * Registers every achievement. It must run before all() or byId can return anything. Every
     * condition compares a cumulative counter with >= or reads a flag from the context, so once a
     * counter reaches its threshold the check stays true as it grows. For example, 5 or 6 executed
     * Demon nominations both satisfy the ">= 5" entry.
     */
    public static void bootstrap() {
        // The guard makes repeat calls return early because the first call leaves the map
        // non-empty. Without it, a second call would re-put every id, replace the Achievement
        // objects and log again.
        if (!ACHIEVEMENTS.isEmpty()) return; // idempotent

        // --- General, nominations and votes ---
        register("storyteller", "Storyteller", "Storyteller", "Storytell your first game",
            ctx -> ctx.stats().getGamesStorytold() >= 1);
        // This predicate is a constant, so the entry is decided by the lambda itself and reads no
        // stats.
        register("parkour_master", "Parkour Master", "Parkour Master", "Complete the lobby parkour course",
            ctx -> false);
        register("gladiator", "Gladiator", "Gladiator", "Clear Wave 50 in the Nightmare Arena Gladiator Challenge",
            ctx -> false);
        register("saintly_accusation", "Saint Accuser", "Saint Accuser", "Nominate the Saint",
            ctx -> ctx.stats().getNominatedSaint() >= 1);
        register("demon_hunter_nomination", "Demon Hunter", "Demon Hunter", "Nominate a Demon who is executed that day, 5 times",
            ctx -> ctx.stats().getNominatedDemonExecuted() >= 5);
        register("betrayal_nomination", "Betrayer", "Betrayer", "Nominate your own team and have them executed that day",
            ctx -> ctx.stats().getNominatedOwnTeamExecuted() >= 1);
        register("virgin_trap", "Virgin Trap", "Virgin Trap", "As evil, nominate the Virgin and see them executed that day",
            ctx -> ctx.stats().getEvilNominatedVirginExecuted() >= 1);
        register("demon_strings", "Demon Strings", "Demon Strings", "As a Demon, nominate a player who is executed that day",
            ctx -> ctx.stats().getDemonNominatedExecuted() >= 1);
        // The condition reads getDemonMarkedAndWon, not a counter whose name mentions execution.
        // The stat getter decides what actually counts here.
        register("doomed_demon", "Doomed Demon", "Doomed Demon", "As a Demon, be executed and still win the game",
            ctx -> ctx.stats().getDemonMarkedAndWon() >= 1);
        register("noose_engineer", "Noose Engineer", "Noose Engineer", "Have 10 of your nominees executed",
            ctx -> ctx.stats().getNominationsLedToExecution() >= 10);
        register("town_points_at_evil", "Evil Finder", "Evil Finder", "As good, nominate 5 evil players who are executed",
            ctx -> ctx.stats().getGoodNominatedEvilExecuted() >= 5);
        register("evil_frame_job", "Frame Job", "Frame Job", "As evil, nominate 3 good players who are executed",
            ctx -> ctx.stats().getEvilNominatedGoodExecuted() >= 3);
        register("ringleader", "Ringleader", "Ringleader", "Nominate someone executed after at least 5 yes votes",
            ctx -> ctx.stats().getNominatedFiveYesExecuted() >= 1);
        register("unanimous_accuser", "Unanimous", "Unanimous", "Nominate someone executed by a unanimous yes vote",
            ctx -> ctx.stats().getNominatedUnanimousExecution() >= 1);
        register("called_your_shot", "Called It", "Called It", "Nominate someone, vote yes, and see them executed",
            ctx -> ctx.stats().getNominatedAndVotedYesExecuted() >= 1);
        // Threshold 3 on getNominationsLedToTeamWin. win_by_nomination later reuses the same
        // counter at 10.
        register("nomination_kingmaker", "Kingmaker", "Kingmaker", "Nominate 3 executed players in games your team wins",
            ctx -> ctx.stats().getNominationsLedToTeamWin() >= 3);
        // This reads a count of games that reached three nominations, not a per-game flag.
        // Threshold 1 means any single such game qualifies, and triple_accuser_five reuses the
        // counter at 5.
        register("triple_accuser", "Triple Accuser", "Triple", "Make 3 nominations in one game",
            ctx -> ctx.stats().getGamesWithThreeNominations() >= 1);
        register("courtroom_legend", "Court Legend", "Court Legend", "Make 100 nominations",
            ctx -> ctx.stats().getNominationsMade() >= 100);
        register("close_call_nominee", "Close Call", "Close Call", "Be nominated, receive at least 3 yes votes, and survive",
            ctx -> ctx.stats().getSurvivedNominationWithThreeYes() >= 1);
        register("public_enemy", "Public Enemy", "Public Enemy", "Be nominated 10 times",
            ctx -> ctx.stats().getNominationsReceived() >= 10);
        register("slippery_customer", "Slippery", "Slippery", "Survive 5 nominations",
            ctx -> ctx.stats().getNominationsSurvived() >= 5);
        register("demon_hunter_vote", "Demon Voter", "Demon Voter", "Vote yes on 5 Demons who are executed",
            ctx -> ctx.stats().getVotedDemonExecuted() >= 5);
        register("evil_votes_virgin", "Evil Eyes", "Evil Eyes", "As evil, vote yes on the Virgin and see them executed",
            ctx -> ctx.stats().getEvilVotedVirgin() >= 1);
        register("betrayal_vote", "Betrayal Vote", "Betrayal Vote", "Vote yes on your own team and they are executed",
            ctx -> ctx.stats().getVotedOwnTeamExecuted() >= 1);
        register("executioner_voter", "Executioner", "Executioner", "Cast 10 yes votes on executed nominees",
            ctx -> ctx.stats().getVotedYesOnExecutedNominee() >= 10);
        register("merciful_soul", "Merciful", "Merciful", "Cast 10 no votes on executed nominees",
            ctx -> ctx.stats().getVotedNoOnExecutedNominee() >= 10);
        register("save_the_demon", "Demon Saver", "Demon Saver", "Vote no on a Demon who avoids execution",
            ctx -> ctx.stats().getVotedNoOnDemonSurvived() >= 1);
        register("first_hand_up", "First Hand", "First Hand", "Cast the first yes vote on 5 executed nominees",
            ctx -> ctx.stats().getFirstYesOnExecutedNominee() >= 5);
        register("hammer_drop", "Hammer Drop", "Hammer", "Cast the final yes vote on 5 executed nominees",
            ctx -> ctx.stats().getLastYesOnExecutedNominee() >= 5);
        register("mob_justice", "Mob Justice", "Mob Justice", "Vote yes in 3 executions with at least 5 yes votes",
            ctx -> ctx.stats().getVotedFiveYesExecution() >= 3);
        register("unanimous_verdict", "Unanimous Vote", "Unanimous Vote", "Vote yes in 3 unanimous executions",
            ctx -> ctx.stats().getVotedUnanimousExecution() >= 3);
        register("lone_dissent", "Lone Dissent", "Dissent", "Be the only no vote on an executed nominee",
            ctx -> ctx.stats().getLoneNoOnExecutedNominee() >= 1);
        register("good_votes_evil", "Good Eyes", "Good Eyes", "As good, vote yes on 5 evil players who are executed",
            ctx -> ctx.stats().getGoodVotedEvilExecuted() >= 5);
        register("evil_votes_good_execution", "Evil Verdict", "Evil Verdict", "As evil, vote yes on 5 good players who are executed",
            ctx -> ctx.stats().getEvilVotedGoodExecuted() >= 5);
        register("vote_kingmaker", "Vote King", "Vote King", "Vote yes on 5 executed players in games your team wins",
            ctx -> ctx.stats().getVotesLedToTeamWin() >= 5);
        register("execution_sweep", "Sweep", "Sweep", "Cast 3 yes votes on executed nominees in one game",
            ctx -> ctx.stats().getGamesWithThreeExecutedYesVotes() >= 1);
        register("yes_veteran", "Yes Veteran", "Yes Veteran", "Cast 50 yes votes",
            ctx -> ctx.stats().getYesVotesCast() >= 50);
        register("no_veteran", "No Veteran", "No Veteran", "Cast 25 no votes",
            ctx -> ctx.stats().getNoVotesCast() >= 25);
        register("court_regular", "Court Regular", "Court Regular", "Cast 100 votes",
            ctx -> ctx.stats().getVotesCast() >= 100);

        // --- Games played and wins (raw) ---
        gameCount("first_time", "First Time", "First Time", "Play your first game", 1);
        gameCount("townie", "Townie", "Townie", "Play 10 games", 10);
        gameCount("veteran", "Veteran", "Veteran", "Play 25 games", 25);
        // Title text is independent of the display name; here the title is "50 games" while the
        // display name is "ST Friend".
        gameCount("storyteller_friend", "ST Friend", "50 games", "Play 50 games", 50);
        gameCount("centurion", "Centurion", "Centurion", "Play 100 games", 100);
        gameCount("dedicated_player", "Dedicated", "Dedicated", "Play 200 games", 200);

        winCount("first_blood", "First Blood", "First Blood", "Win your first game", 1);
        winCount("triumphant", "Triumphant", "Triumphant", "Win 10 games", 10);
        winCount("dynasty", "Dynasty", "Dynasty", "Win 25 games", 25);
        winCount("legendary", "Legendary", "Legendary", "Win 50 games", 50);
        winCount("immortal", "Immortal", "Immortal", "Win 100 games", 100);

        // --- Team-based ---
        register("pure_of_heart", "Pure Heart", "Pure Heart", "Win 3 games as good",
            ctx -> ctx.stats().getGoodWins() >= 3);
        register("defender", "Defender", "Defender", "Win 10 games as good",
            ctx -> ctx.stats().getGoodWins() >= 10);
        register("champion", "Champion", "Champion", "Win 25 games as good",
            ctx -> ctx.stats().getGoodWins() >= 25);
        register("paladin", "Paladin", "Paladin", "Win 50 games as good",
            ctx -> ctx.stats().getGoodWins() >= 50);

        register("devils_bargain", "Devil Deal", "Devil Deal", "Win 3 games as evil",
            ctx -> ctx.stats().getEvilWins() >= 3);
        register("schemer", "Schemer", "Schemer", "Win 10 games as evil",
            ctx -> ctx.stats().getEvilWins() >= 10);
        register("tyrannical", "Tyrannical", "Tyrannical", "Win 25 games as evil",
            ctx -> ctx.stats().getEvilWins() >= 25);
        register("overlord", "Overlord", "Overlord", "Win 50 games as evil",
            ctx -> ctx.stats().getEvilWins() >= 50);

        // --- Games played per team ---
        register("loyal_to_good", "Loyal to Good", "Townie", "Play 25 games as good",
            ctx -> ctx.stats().getGamesAsGood() >= 25);
        register("loyal_to_evil", "Loyal to Evil", "Loyal Evil", "Play 25 games as evil",
            ctx -> ctx.stats().getGamesAsEvil() >= 25);

        // --- Streaks ---
        register("hot_streak", "Hot Streak", "Hot Streak", "Win 3 games in a row",
            ctx -> ctx.stats().getCurrentWinStreak() >= 3);
        register("on_fire", "On Fire", "On Fire", "Win 5 games in a row",
            ctx -> ctx.stats().getCurrentWinStreak() >= 5);
        register("unstoppable", "Unstoppable", "Unstoppable", "Win 10 games in a row",
            ctx -> ctx.stats().getCurrentWinStreak() >= 10);
        register("legend_streak", "The Legend", "Legend", "Win 15 games in a row",
            ctx -> ctx.stats().getCurrentWinStreak() >= 15);

        // --- Comebacks ---
        register("phoenix_rising", "Phoenix Rising", "Phoenix", "Win a game after losing 3 in a row",
            ctx -> ctx.won() && ctx.previousLossStreak() >= 3);
        register("avenger", "Avenger", "Avenger", "Win a game after losing 5 in a row",
            ctx -> ctx.won() && ctx.previousLossStreak() >= 5);

        // --- Team switch ---
        register("turncoat", "Turncoat", "Turncoat", "Win as evil after being good in your last game",
            ctx -> ctx.wonAsEvil() && "good".equalsIgnoreCase(ctx.previousTeam()));
        register("redemption", "Redemption", "Redeemed", "Win as good after being evil in your last game",
            ctx -> ctx.wonAsGood() && "evil".equalsIgnoreCase(ctx.previousTeam()));

        // --- Alive / survivor ---
        register("survivor", "Survivor", "Survivor", "Win 5 games without dying",
            ctx -> ctx.stats().getGamesWonWithoutDying() >= 5);
        register("untouchable", "Untouchable", "Untouchable", "Win 15 games without dying",
            ctx -> ctx.stats().getGamesWonWithoutDying() >= 15);
        register("iron_hide", "Iron Hide", "Iron Hide", "Win 30 games without dying",
            ctx -> ctx.stats().getGamesWonWithoutDying() >= 30);

        // --- Wins per role category ---
        register("townsfolk_pride", "Town Pride", "Townsfolk", "Win 10 games as a Townsfolk role",
            ctx -> ctx.stats().getGamesWonAsTownsfolk() >= 10);
        register("townsfolk_hero", "Town Hero", "Hero", "Win 25 games as a Townsfolk role",
            ctx -> ctx.stats().getGamesWonAsTownsfolk() >= 25);
        register("misunderstood", "Misunderstood", "Outsider", "Win 5 games as an Outsider role",
            ctx -> ctx.stats().getGamesWonAsOutsider() >= 5);
        register("outsider_master", "Outsider Master", "Outsider", "Win 15 games as an Outsider role",
            ctx -> ctx.stats().getGamesWonAsOutsider() >= 15);
        register("dark_hand", "Dark Hand", "Minion", "Win 5 games as a Minion role",
            ctx -> ctx.stats().getGamesWonAsMinion() >= 5);
        register("minion_master", "Minion Master", "Minion Master", "Win 15 games as a Minion role",
            ctx -> ctx.stats().getGamesWonAsMinion() >= 15);
        register("demonic", "Demonic", "Demonic", "Win 5 games as a Demon",
            ctx -> ctx.stats().getGamesWonAsDemon() >= 5);
        register("demon_lord", "Demon Lord", "Demon Lord", "Win 15 games as a Demon",
            ctx -> ctx.stats().getGamesWonAsDemon() >= 15);

        // --- Class Master ---
        register("class_master", "Class Master", "Class Master", "Win as a Townsfolk, Outsider, Minion, AND Demon",
            ctx -> ctx.stats().wonAsAllCategories());

        // --- Character diversity ---
        register("jack_of_all_trades", "Jack Trades", "Jack Trades", "Win as 5 different roles",
            ctx -> ctx.stats().getDistinctRolesWon() >= 5);
        register("master_of_disguise", "Disguise Master", "Master", "Win as 10 different roles",
            ctx -> ctx.stats().getDistinctRolesWon() >= 10);
        register("face_of_legends", "Legend Face", "Legend", "Win as 20 different roles",
            ctx -> ctx.stats().getDistinctRolesWon() >= 20);
        register("role_player", "Role Player", "Role Player", "Play as 15 different roles",
            ctx -> ctx.stats().getDistinctRolesPlayed() >= 15);

        // --- Specific Popular roles wins ---
        roleWin("imp", "The Imp", "Imp");
        roleWin("empath", "The Empath", "Empath");
        roleWin("fortune_teller", "The Fortune Teller", "Fortune Teller");
        roleWin("slayer", "The Slayer", "Slayer");
        roleWin("washerwoman", "The Washerwoman", "Washerwoman");
        roleWin("librarian", "The Librarian", "Librarian");
        roleWin("investigator", "The Investigator", "Investigator");
        roleWin("chef", "The Chef", "Chef");
        roleWin("undertaker", "The Undertaker", "Undertaker");
        roleWin("monk", "The Monk", "Monk");
        roleWin("ravenkeeper", "The Ravenkeeper", "Ravenkeeper");
        roleWin("virgin", "The Virgin", "Virgin");
        roleWin("soldier", "The Soldier", "Soldier");
        roleWin("mayor", "The Mayor", "Mayor");
        roleWin("butler", "The Butler", "Butler");
        // Here the short and full names differ in more than the prefix. The display name becomes
        // "Drunkard", the description says "Drunk", and the check counts wins under "Drunk" or
        // "The Drunkard".
        roleWin("drunk", "The Drunkard", "Drunk");
        roleWin("recluse", "The Recluse", "Recluse");
        roleWin("saint", "The Saint", "Saint");
        roleWin("poisoner", "The Poisoner", "Poisoner");
        roleWin("spy", "The Spy", "Spy");
        roleWin("baron", "The Baron", "Baron");
        roleWin("scarlet_woman", "The Scarlet Woman", "Scarlet Woman");
        roleWin("leech", "The Leech", "Leech");
        roleWin("amnesiac", "The Amnesiac", "Amnesiac");
        roleWin("witch", "The Witch", "Witch");
        roleWin("vortox", "The Vortox", "Vortox");
        roleWin("clockmaker", "The Clockmaker", "Clockmaker");
        roleWin("sweetheart", "The Sweetheart", "Sweetheart");

        // From here on, entries add higher tiers to counters already used above, such as
        // getNominationsLedToExecution at 25 after noose_engineer at 10. Their paths differ, so
        // both tiers live side by side in the map.
        register("noose_architect", "Noose Architect", "Architect", "Have 25 of your nominees executed",
            ctx -> ctx.stats().getNominationsLedToExecution() >= 25);
        register("demon_bane_nom", "Demon Bane", "Demon Bane", "Nominate a Demon who is executed that day, 10 times",
            ctx -> ctx.stats().getNominatedDemonExecuted() >= 10);
        register("demon_bane_legend", "Demon Reaper", "Demon Reaper", "Nominate a Demon who is executed that day, 25 times",
            ctx -> ctx.stats().getNominatedDemonExecuted() >= 25);
        register("saint_watcher", "Saint Watcher", "Saint Watcher", "Nominate the Saint 3 times",
            ctx -> ctx.stats().getNominatedSaint() >= 3);
        register("blood_betrayer", "Blood Betrayer", "Blood Betrayer", "Nominate your own team and have them executed, 3 times",
            ctx -> ctx.stats().getNominatedOwnTeamExecuted() >= 3);
        register("virgin_trap_master", "Virgin Snare", "Virgin Snare", "As evil, nominate the Virgin and see them executed, 3 times",
            ctx -> ctx.stats().getEvilNominatedVirginExecuted() >= 3);
        register("demon_puppeteer", "Puppeteer", "Puppeteer", "As a Demon, nominate a player executed that day, 3 times",
            ctx -> ctx.stats().getDemonNominatedExecuted() >= 3);
        register("demon_mastermind_nom", "Demon Scheme", "Demon Scheme", "As a Demon, nominate a player executed that day, 10 times",
            ctx -> ctx.stats().getDemonNominatedExecuted() >= 10);
        register("frame_artist", "Frame Artist", "Frame Artist", "As evil, nominate 10 good players who are executed",
            ctx -> ctx.stats().getEvilNominatedGoodExecuted() >= 10);
        register("pure_judgement", "Pure Judge", "Pure Judge", "As good, nominate 10 evil players who are executed",
            ctx -> ctx.stats().getGoodNominatedEvilExecuted() >= 10);
        register("unanimous_accuser_three", "One Voice", "One Voice", "Nominate 3 players executed by unanimous yes votes",
            ctx -> ctx.stats().getNominatedUnanimousExecution() >= 3);
        register("ringleader_five", "Rabble Rouser", "Rabble", "Nominate 5 players executed after at least 5 yes votes",
            ctx -> ctx.stats().getNominatedFiveYesExecuted() >= 5);
        register("called_shot_five", "Sharp Caller", "Sharp Caller", "Nominate, vote yes, and see execution 5 times",
            ctx -> ctx.stats().getNominatedAndVotedYesExecuted() >= 5);
        register("win_by_nomination", "Fate Spinner", "Fate Spinner", "Nominate 10 executed players in games your team wins",
            ctx -> ctx.stats().getNominationsLedToTeamWin() >= 10);
        register("triple_accuser_five", "Triple Threat", "Triple Threat", "Make 3 nominations in 5 different games",
            ctx -> ctx.stats().getGamesWithThreeNominations() >= 5);
        register("public_enemy_25", "Public Menace", "Public Menace", "Be nominated 25 times",
            ctx -> ctx.stats().getNominationsReceived() >= 25);
        register("slippery_10", "Escape Artist", "Escape Artist", "Survive 10 nominations",
            ctx -> ctx.stats().getNominationsSurvived() >= 10);
        register("close_call_5", "Near Miss", "Near Miss", "Survive 5 nominations after at least 3 yes votes",
            ctx -> ctx.stats().getSurvivedNominationWithThreeYes() >= 5);
        register("demon_voter_10", "Demon Judge", "Demon Judge", "Vote yes on 10 Demons who are executed",
            ctx -> ctx.stats().getVotedDemonExecuted() >= 10);
        register("executioner_voter_25", "Headsman", "Headsman", "Cast 25 yes votes on executed nominees",
            ctx -> ctx.stats().getVotedYesOnExecutedNominee() >= 25);
        register("merciful_25", "Mercy Keeper", "Mercy", "Cast 25 no votes on executed nominees",
            ctx -> ctx.stats().getVotedNoOnExecutedNominee() >= 25);
        register("demon_saver_5", "Demon Shield", "Demon Shield", "Vote no on 5 Demons who avoid execution",
            ctx -> ctx.stats().getVotedNoOnDemonSurvived() >= 5);
        register("first_hand_10", "First Hand Pro", "First Hand", "Cast the first yes vote on 10 executed nominees",
            ctx -> ctx.stats().getFirstYesOnExecutedNominee() >= 10);
        register("hammer_10", "Hammer Master", "Hammer", "Cast the final yes vote on 10 executed nominees",
            ctx -> ctx.stats().getLastYesOnExecutedNominee() >= 10);
        register("mob_justice_10", "Mob Leader", "Mob Leader", "Vote yes in 10 executions with at least 5 yes votes",
            ctx -> ctx.stats().getVotedFiveYesExecution() >= 10);
        register("unanimous_vote_10", "One Voice Vote", "One Voice", "Vote yes in 10 unanimous executions",
            ctx -> ctx.stats().getVotedUnanimousExecution() >= 10);
        register("good_eyes_10", "Good Eye", "Good Eye", "As good, vote yes on 10 evil players who are executed",
            ctx -> ctx.stats().getGoodVotedEvilExecuted() >= 10);
        register("evil_verdict_10", "Evil Judge", "Evil Judge", "As evil, vote yes on 10 good players who are executed",
            ctx -> ctx.stats().getEvilVotedGoodExecuted() >= 10);
        register("vote_kingmaker_15", "Vote Maker", "Vote Maker", "Vote yes on 15 executed players in games your team wins",
            ctx -> ctx.stats().getVotesLedToTeamWin() >= 15);
        register("sweep_5", "Execution Sweep", "Sweep", "Cast 3 yes votes on executed nominees in 5 games",
            ctx -> ctx.stats().getGamesWithThreeExecutedYesVotes() >= 5);
        register("yes_centurion", "Yes Centurion", "Yes Centurion", "Cast 100 yes votes",
            ctx -> ctx.stats().getYesVotesCast() >= 100);
        register("no_fifty", "No Sentinel", "No Sentinel", "Cast 50 no votes",
            ctx -> ctx.stats().getNoVotesCast() >= 50);
        register("court_addict", "Court Addict", "Court Addict", "Cast 250 votes",
            ctx -> ctx.stats().getVotesCast() >= 250);
        // These entries extend the good and evil win tiers to 100.
        register("good_legend", "Good Legend", "Good Legend", "Win 100 games as good",
            ctx -> ctx.stats().getGoodWins() >= 100);
        register("evil_legend", "Evil Legend", "Evil Legend", "Win 100 games as evil",
            ctx -> ctx.stats().getEvilWins() >= 100);
        // Same shape winCount would build; it is written out with register directly.
        register("win_lifer", "Win Lifer", "Win Lifer", "Win 200 games",
            ctx -> ctx.stats().getWins() >= 200);

        // --- Special ---
        register("imp_master", "Imp Master", "Imp Master", "Win 5 games as the Imp",
            ctx -> ctx.stats().getWinsForRole("Imp") >= 5);
        register("empath_master", "Empath Master", "Empath Master", "Win 5 games as the Empath",
            ctx -> ctx.stats().getWinsForRole("Empath") >= 5);
        register("fortune_master", "Fortune Master", "Fortune Master", "Win 5 games as the Fortune Teller",
            ctx -> ctx.stats().getWinsForRole("Fortune Teller") >= 5);

        // Logs ACHIEVEMENTS.size(), the number of distinct ids. That would be lower than the
        // number of register calls if any path repeated. Because of the guard it is logged only by
        // the call that fills the map.
        ClocktowerLevelsMod.LOGGER.info("[{}] achievements registered: {}", "clocktower_levels", ACHIEVEMENTS.size());
    }

    /**
     * Every entry goes through here. The id combines the fixed "clocktower_levels" namespace with
     * path. displayName and description are each passed through class_2561.method_43470, while
     * titleText is stored as a plain String, and the predicate is stored unevaluated. put
     * overwrites any existing entry with the same id.
     */
    private static void register(String path, String displayName, String titleText,
                                 String description, java.util.function.Predicate<GameContext> condition) {
        // The namespace string is repeated in the log call in bootstrap, so both must change
        // together to stay consistent.
        class_2960 id = class_2960.method_60655("clocktower_levels", path);
        ACHIEVEMENTS.put(id, new Achievement(id, class_2561.method_43470(displayName),
            class_2561.method_43470(description), titleText, condition));
    }

    /**
     * Builds a condition on getGamesPlayed with threshold n. n is an effectively final parameter,
     * so the lambda captures the value passed here, for example 200 for dedicated_player.
     */
    private static void gameCount(String path, String displayName, String titleText,
                                  String description, int n) {
        register(path, displayName, titleText, description,
            ctx -> ctx.stats().getGamesPlayed() >= n);
    }

    /**
     * Same shape as gameCount but against getWins. For example, n = 1 for first_blood passes as
     * soon as the first win is counted.
     */
    private static void winCount(String path, String displayName, String titleText,
                                 String description, int n) {
        register(path, displayName, titleText, description,
            ctx -> ctx.stats().getWins() >= n);
    }

    /**
     * roleKey only forms the id path. titleText doubles as the short role name for getWinsForRole
     * and the wording of the description, and displayName is the full name also checked for wins.
     */
    private static void roleWin(String roleKey, String displayName, String titleText) {
        // Strips a leading "The " (4 characters) for the shown name, so "The Scarlet Woman"
        // becomes "Scarlet Woman". The check is case-sensitive, so "the Imp" would be left as is,
        // and names without the prefix pass through unchanged.
        String compactDisplay = displayName.startsWith("The ") ? displayName.substring(4) : displayName;
        // Needs 3 wins of that role, counted under either its short or its full name.
        register("win_as_" + roleKey, compactDisplay, titleText,
            "Win 3 games as " + titleText,
            ctx -> ctx.stats().getWinsForRole(titleText) >= 3
                || ctx.stats().getWinsForRole(displayName) >= 3);
    }

    /**
     * Returns an unmodifiable view of the map's values in registration order. Callers cannot add
     * or remove entries through it, but it is backed by the map, so later registrations would show
     * up. Before bootstrap it is empty.
     */
    public static Collection<Achievement> all() {
        return Collections.unmodifiableCollection(ACHIEVEMENTS.values());
    }

    /**
     * Plain map lookup. It returns null for an id that was never registered, or for any id before
     * bootstrap, so callers must handle null.
     */
    public static Achievement byId(class_2960 id) { return ACHIEVEMENTS.get(id); }
}
