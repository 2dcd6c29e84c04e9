/*
 * Keeps one player's long-term progression: xp with its derived level, gold, game and win counts,
 * many nomination and voting tallies, streaks, per-role wins, cosmetics, achievements and a
 * selected title. Game code feeds it through the record and increment methods, and each of these
 * only adds to counters. addXp, setLevelDirect, addGold and spendGold hold xp, level and gold
 * within their ranges. Streak updates are tied to the current gamesPlayed value, so one game's
 * result is applied once even though recordResultStreak is reached both directly and through
 * recordExtendedGameStats. writeNbt and readNbt turn the whole state into a tag compound and back,
 * and readNbt rescales xp saved under an older level curve before it recomputes the level.
 */
package com.example.clocktowerlevels.data;

import com.example.clocktowerlevels.xp.LevelFormula;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;

/**
 * All progression data tracked per player. Level is derived from xp but stored alongside it.
 * Cosmetics and achievements are stored as resource ids.
 */
public final class PlayerData {

	/**
	 * Total xp. addXp floors it at zero, and readNbt may replace the stored amount with a migrated
	 * one when the save came from an older curve.
	 */
	private long xp;
	/**
	 * Cached level. addXp and readNbt recompute it from xp with LevelFormula.levelFromXp, and
	 * setLevelDirect sets it together with that level's xp threshold, so change xp only through
	 * these paths to keep the two in step.
	 */
	private int level;
	private int gamesPlayed;
	private int wins;
    private int gamesStorytold;
    /**
     * Gold balance. addGold clamps it into 0..Integer.MAX_VALUE and spendGold refuses to go below
     * zero, but readNbt takes the stored int as it is.
     */
    private int gold;

    // Advanced persistent player stats.
    private int nominationsMade, nominationsLedToExecution, nominatedDemonExecuted, evilNominatedVirgin, nominatedSaint, nominatedOwnTeamExecuted,
        votesCast, yesVotesCast, noVotesCast, votedDemonExecuted, evilVotedVirgin, votedOwnTeamExecuted, nominatedOpposingTeamExecuted,
        goodNominatedEvilExecuted, evilNominatedGoodExecuted, nominatedFiveYesExecuted, nominatedUnanimousExecution,
        nominatedAndVotedYesExecuted, demonNominatedExecuted, evilNominatedVirginExecuted, demonMarkedAndWon, nominationsLedToTeamWin,
        gamesWithThreeNominations;

    /**
     * Tallies about nominations this player received and about how their votes lined up with
     * executions. Outside reset and readNbt, they change only in recordNominationReceived,
     * recordAdvancedVote and recordVoteGameSummary.
     */
    private int nominationsReceived, nominationsSurvived, survivedNominationWithThreeYes, votedYesOnExecutedNominee, votedNoOnExecutedNominee,
        votedNoOnDemonSurvived, firstYesOnExecutedNominee, lastYesOnExecutedNominee, votedFiveYesExecution,
        votedUnanimousExecution, loneNoOnExecutedNominee, goodVotedEvilExecuted, evilVotedGoodExecuted, votesLedToTeamWin,
        gamesWithThreeExecutedYesVotes;

    /**
     * Team and outcome totals. goodWins and evilWins come from incrementWinForTeam, the three
     * streak fields from recordResultStreak, and the rest from recordExtendedGameStats.
     */
    private int goodWins, evilWins, gamesAsGood, gamesAsEvil, currentWinStreak, longestWinStreak, currentLossStreak,
        gamesWonWithoutDying, totalDeaths;

    /**
     * Value of gamesPlayed at the last streak update, with -1 meaning no update yet.
     * recordResultStreak compares against it so that it acts once per gamesPlayed value.
     */
    private int streakRecordedGame = -1;
    /**
     * Streak values from just before the latest recordResultStreak update. The BeforeCurrentGame
     * methods return them while gamesPlayed still equals streakRecordedGame.
     */
    private int previousWinStreak;
    private int previousLossStreak;

    /**
     * Win counts by role category. recordExtendedGameStats raises them only for the exact category
     * strings "Demon", "Minion", "Outsider" and "Townsfolk".
     */
    private int gamesWonAsDemon, gamesWonAsMinion, gamesWonAsOutsider, gamesWonAsTownsfolk;

    // Role tracking
    private final Map<String, Integer> winsByRole = new HashMap<>();
    /**
     * Distinct role names ever played, in first-played order. Names that differ only in case or
     * punctuation stay separate entries. The winsByRole map above keys win counts by the raw role
     * name given to incrementWinForRole.
     */
    private final Set<String> rolesPlayed = new LinkedHashSet<>();
    /**
     * Role, team and result of the most recent game passed to recordExtendedGameStats. Role and
     * team may be null, and they are then left out of the saved tag.
     */
    private String lastGameRole;
    private String lastGameTeam;
    private boolean lastGameWon;

    // Cosmetics and achievements.
    private final Set<class_2960> unlockedCosmetics = new LinkedHashSet<>();
    /**
     * Achievement ids in unlock order, which is also the order writeNbt writes them in.
     */
    private final Set<class_2960> achievements = new LinkedHashSet<>();

    /** The achievement id shown as the player's title, or null if none is selected. */
	private class_2960 selectedTitle;

	/**
	 * Keys of the saved compound. Renaming one means values saved under the old key are no longer
	 * read into that field.
	 */
	private static final String NBT_XP = "Xp";
	private static final String NBT_LEVEL = "Level";
	private static final String NBT_LEVEL_CURVE_VERSION = "LevelCurveVersion";
	/**
	 * Curve version written with every save. readNbt migrates xp for any smaller stored version,
	 * so raising this together with a LevelFormula change makes older saves convert on load.
	 * oldCurveXpRequiredForLevel must then also describe the curve being replaced.
	 */
	private static final int CURRENT_LEVEL_CURVE_VERSION = 3;

	private static final String NBT_GOLD = "Gold";
	private static final String NBT_GAMES = "GamesPlayed";
	private static final String NBT_WINS = "Wins";
    private static final String NBT_GAMES_STORYTOLD = "GamesStorytold";

    private static final String NBT_NOMINATIONS_MADE = "NominationsMade";
    private static final String NBT_NOMINATIONS_LED_TO_EXECUTION = "NominationsLedToExecution";
    private static final String NBT_NOMINATED_DEMON_EXECUTED = "NominatedDemonExecuted";
    private static final String NBT_EVIL_NOMINATED_VIRGIN = "EvilNominatedVirgin";
    private static final String NBT_NOMINATED_SAINT = "NominatedSaint";
    private static final String NBT_NOMINATED_OWN_TEAM_EXECUTED = "NominatedOwnTeamExecuted";
    private static final String NBT_VOTES_CAST = "VotesCast";
    private static final String NBT_YES_VOTES_CAST = "YesVotesCast";
    private static final String NBT_NO_VOTES_CAST = "NoVotesCast";
    private static final String NBT_VOTED_DEMON_EXECUTED = "VotedDemonExecuted";
    private static final String NBT_EVIL_VOTED_VIRGIN = "EvilVotedVirgin";
    private static final String NBT_VOTED_OWN_TEAM_EXECUTED = "VotedOwnTeamExecuted";
    private static final String NBT_NOMINATED_OPPOSING_TEAM_EXECUTED = "NominatedOpposingTeamExecuted";
    private static final String NBT_GOOD_NOMINATED_EVIL_EXECUTED = "GoodNominatedEvilExecuted";
    private static final String NBT_EVIL_NOMINATED_GOOD_EXECUTED = "EvilNominatedGoodExecuted";
    private static final String NBT_NOMINATED_FIVE_YES_EXECUTED = "NominatedFiveYesExecuted";
    private static final String NBT_NOMINATED_UNANIMOUS_EXECUTION = "NominatedUnanimousExecution";
    private static final String NBT_NOMINATED_AND_VOTED_YES_EXECUTED = "NominatedAndVotedYesExecuted";
    private static final String NBT_DEMON_NOMINATED_EXECUTED = "DemonNominatedExecuted";
    private static final String NBT_EVIL_NOMINATED_VIRGIN_EXECUTED = "EvilNominatedVirginExecuted";
    private static final String NBT_DEMON_MARKED_AND_WON = "DemonMarkedAndWon";
    private static final String NBT_NOMINATIONS_LED_TO_TEAM_WIN = "NominationsLedToTeamWin";
    private static final String NBT_GAMES_WITH_THREE_NOMINATIONS = "GamesWithThreeNominations";

    private static final String NBT_NOMINATIONS_RECEIVED = "NominationsReceived";
    private static final String NBT_NOMINATIONS_SURVIVED = "NominationsSurvived";
    private static final String NBT_SURVIVED_NOMINATION_WITH_THREE_YES = "SurvivedNominationWithThreeYes";
    private static final String NBT_VOTED_YES_ON_EXECUTED_NOMINEE = "VotedYesOnExecutedNominee";
    private static final String NBT_VOTED_NO_ON_EXECUTED_NOMINEE = "VotedNoOnExecutedNominee";
    private static final String NBT_VOTED_NO_ON_DEMON_SURVIVED = "VotedNoOnDemonSurvived";
    private static final String NBT_FIRST_YES_ON_EXECUTED_NOMINEE = "FirstYesOnExecutedNominee";
    private static final String NBT_LAST_YES_ON_EXECUTED_NOMINEE = "LastYesOnExecutedNominee";
    private static final String NBT_VOTED_FIVE_YES_EXECUTION = "VotedFiveYesExecution";
    private static final String NBT_VOTED_UNANIMOUS_EXECUTION = "VotedUnanimousExecution";
    private static final String NBT_LONE_NO_ON_EXECUTED_NOMINEE = "LoneNoOnExecutedNominee";
    private static final String NBT_GOOD_VOTED_EVIL_EXECUTED = "GoodVotedEvilExecuted";
    private static final String NBT_EVIL_VOTED_GOOD_EXECUTED = "EvilVotedGoodExecuted";
    private static final String NBT_VOTES_LED_TO_TEAM_WIN = "VotesLedToTeamWin";
    private static final String NBT_GAMES_WITH_THREE_EXECUTED_YES_VOTES = "GamesWithThreeExecutedYesVotes";

    private static final String NBT_GOOD_WINS = "GoodWins";
    private static final String NBT_EVIL_WINS = "EvilWins";
    private static final String NBT_GAMES_AS_GOOD = "GamesAsGood";
    private static final String NBT_GAMES_AS_EVIL = "GamesAsEvil";
    private static final String NBT_CUR_WIN_STREAK = "WinStreak";
    private static final String NBT_LONGEST_WIN_STREAK = "LongestWinStreak";
    private static final String NBT_CUR_LOSS_STREAK = "LossStreak";
    private static final String NBT_WON_WITHOUT_DYING = "WonWithoutDying";
    private static final String NBT_TOTAL_DEATHS = "TotalDeaths";
    private static final String NBT_WON_AS_DEMON = "WonAsDemon";
    private static final String NBT_WON_AS_MINION = "WonAsMinion";
    private static final String NBT_WON_AS_OUTSIDER = "WonAsOutsider";
    private static final String NBT_WON_AS_TOWNSFOLK = "WonAsTownsfolk";
    private static final String NBT_WINS_BY_ROLE = "WinsByRole";
    private static final String NBT_ROLES_PLAYED = "RolesPlayed";
    private static final String NBT_LAST_ROLE = "LastGameRole";
    private static final String NBT_LAST_TEAM = "LastGameTeam";
    private static final String NBT_LAST_WON = "LastGameWon";
    private static final String NBT_COSMETICS = "Cosmetics";
    private static final String NBT_ACHIEVEMENTS = "Achievements";
    private static final String NBT_SELECTED_TITLE = "SelectedTitle";

    // ── Accessors ────────────────────────────────────────────────────────────

    public long getXp() { return xp; }
    public int getLevel() { return level; }
    public int getGamesPlayed() { return gamesPlayed; }
    public int getWins() { return wins; }
    public int getGamesStorytold() { return gamesStorytold; }

    public int getGold() { return gold; }

    public int getNominationsMade() { return nominationsMade; }
    public int getNominationsLedToExecution() { return nominationsLedToExecution; }
    public int getNominatedDemonExecuted() { return nominatedDemonExecuted; }
    public int getEvilNominatedVirgin() { return evilNominatedVirgin; }
    public int getNominatedSaint() { return nominatedSaint; }
    public int getNominatedOwnTeamExecuted() { return nominatedOwnTeamExecuted; }
    public int getVotesCast() { return votesCast; }
    public int getYesVotesCast() { return yesVotesCast; }
    public int getNoVotesCast() { return noVotesCast; }
    public int getVotedDemonExecuted() { return votedDemonExecuted; }
    public int getEvilVotedVirgin() { return evilVotedVirgin; }
    public int getVotedOwnTeamExecuted() { return votedOwnTeamExecuted; }
    public int getNominatedOpposingTeamExecuted() { return nominatedOpposingTeamExecuted; }
    public int getGoodNominatedEvilExecuted() { return goodNominatedEvilExecuted; }
    public int getEvilNominatedGoodExecuted() { return evilNominatedGoodExecuted; }
    public int getNominatedFiveYesExecuted() { return nominatedFiveYesExecuted; }
    public int getNominatedUnanimousExecution() { return nominatedUnanimousExecution; }
    public int getNominatedAndVotedYesExecuted() { return nominatedAndVotedYesExecuted; }
    public int getDemonNominatedExecuted() { return demonNominatedExecuted; }
    public int getEvilNominatedVirginExecuted() { return evilNominatedVirginExecuted; }
    public int getDemonMarkedAndWon() { return demonMarkedAndWon; }
    public int getNominationsLedToTeamWin() { return nominationsLedToTeamWin; }
    public int getGamesWithThreeNominations() { return gamesWithThreeNominations; }

    public int getNominationsReceived() { return nominationsReceived; }
    public int getNominationsSurvived() { return nominationsSurvived; }
    public int getSurvivedNominationWithThreeYes() { return survivedNominationWithThreeYes; }
    public int getVotedYesOnExecutedNominee() { return votedYesOnExecutedNominee; }
    public int getVotedNoOnExecutedNominee() { return votedNoOnExecutedNominee; }
    public int getVotedNoOnDemonSurvived() { return votedNoOnDemonSurvived; }
    public int getFirstYesOnExecutedNominee() { return firstYesOnExecutedNominee; }
    public int getLastYesOnExecutedNominee() { return lastYesOnExecutedNominee; }
    public int getVotedFiveYesExecution() { return votedFiveYesExecution; }
    public int getVotedUnanimousExecution() { return votedUnanimousExecution; }
    public int getLoneNoOnExecutedNominee() { return loneNoOnExecutedNominee; }
    public int getGoodVotedEvilExecuted() { return goodVotedEvilExecuted; }
    public int getEvilVotedGoodExecuted() { return evilVotedGoodExecuted; }
    public int getVotesLedToTeamWin() { return votesLedToTeamWin; }
    public int getGamesWithThreeExecutedYesVotes() { return gamesWithThreeExecutedYesVotes; }

    public int getGoodWins() { return goodWins; }
    public int getEvilWins() { return evilWins; }
    public int getGamesAsGood() { return gamesAsGood; }
    public int getGamesAsEvil() { return gamesAsEvil; }
    public int getCurrentWinStreak() { return currentWinStreak; }
    public int getLongestWinStreak() { return longestWinStreak; }
    public int getCurrentLossStreak() { return currentLossStreak; }
    public int getGamesWonWithoutDying() { return gamesWonWithoutDying; }
    public int getTotalDeaths() { return totalDeaths; }
    public int getGamesWonAsDemon() { return gamesWonAsDemon; }
    public int getGamesWonAsMinion() { return gamesWonAsMinion; }
    public int getGamesWonAsOutsider() { return gamesWonAsOutsider; }
    public int getGamesWonAsTownsfolk() { return gamesWonAsTownsfolk; }

    /**
     * A null or empty name gives 0. An exact key with a positive count is returned as is;
     * otherwise every key whose normalized form matches is summed. Example: with {"Bell Keeper"=2,
     * "bell-keeper"=1}, asking for "Bell Keeper" returns 2, while "The Bell Keeper" misses exactly
     * and sums both entries to 3.
     */
    public int getWinsForRole(String roleName) {
        if (roleName == null || roleName.isEmpty()) return 0;
        
        // Try exact match first
        int exact = winsByRole.getOrDefault(roleName, 0);
        // A stored zero, which readNbt can load, falls through to the normalized search.
        if (exact > 0) return exact;
        
        // Try normalized match (ignore a leading "the ", case and non-alphanumeric characters)
        String target = normalizeRoleName(roleName);
        int total = 0;
        for (var entry : winsByRole.entrySet()) {
            if (normalizeRoleName(entry.getKey()).equals(target)) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /**
     * Trims, drops one leading "the " in any case, lowercases, and removes everything outside a-z
     * and 0-9. Example: "  The Bell-Keeper " trims to "The Bell-Keeper", loses the prefix to give
     * "Bell-Keeper", and ends as "bellkeeper". "Theater" keeps its start because the prefix needs
     * the space. Letters with accents are removed after lowercasing.
     */
    private static String normalizeRoleName(String name) {
        if (name == null) return "";
        String n = name.trim();
        if (n.toLowerCase().startsWith("the ")) {
            n = n.substring(4);
        }
        return n.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * Counts keys in winsByRole, so two spellings of one role count twice, and a key loaded with a
     * zero count still counts.
     */
    public int getDistinctRolesWon() { return winsByRole.size(); }
    public int getDistinctRolesPlayed() { return rolesPlayed.size(); }
    /**
     * Read-only views backed by the live collections, so later changes show through them, but
     * callers cannot modify the data through them.
     */
    public Set<String> getRolesWon() { return Collections.unmodifiableSet(winsByRole.keySet()); }
    public Set<String> getRolesPlayed() { return Collections.unmodifiableSet(rolesPlayed); }
    public String getLastGameRole() { return lastGameRole; }
    public String getLastGameTeam() { return lastGameTeam; }
    public boolean wasLastGameWon() { return lastGameWon; }

    public Set<class_2960> getUnlockedCosmetics() {
        return Collections.unmodifiableSet(unlockedCosmetics);
    }

    public Set<class_2960> getAchievements() {
        return Collections.unmodifiableSet(achievements);
    }

    public class_2960 getSelectedTitle() { return selectedTitle; }

    public boolean hasCosmetic(class_2960 id) { return unlockedCosmetics.contains(id); }
    public boolean hasAchievement(class_2960 id) { return achievements.contains(id); }

    /**
     * True once at least one win is recorded in each of the four role categories counted by
     * recordExtendedGameStats.
     */
    public boolean wonAsAllCategories() {
        return gamesWonAsDemon > 0 && gamesWonAsMinion > 0
                && gamesWonAsOutsider > 0 && gamesWonAsTownsfolk > 0;
    }

    // ── Mutators ─────────────────────────────────────────────────────────────

    /**
     * Adds xp (never dropping below zero) and recomputes level. Returns the new level.
     */
    public int addXp(long amount) {
		// A negative amount removes xp, and the sum is floored at zero. Example: xp 30 with amount
		// -50 gives next = -20, so 0 is stored.
		long next = xp + amount;
		if (next < 0L) {
			next = 0L;
        }
		xp = next;
		// The level is recomputed from the new total rather than stepped, so one large gain can
		// jump several levels and a loss can lower it.
		level = LevelFormula.levelFromXp(xp);
		return level;
	}

    /** Sets level directly (clamped to 0..50) and sets xp to its exact floor. */
    public int setLevelDirect(int newLevel) {
        // Out-of-range input is clamped, not rejected. Example: -3 becomes 0 and 73 becomes 50.
        if (newLevel < 0) {
            newLevel = 0;
        }
        if (newLevel > 50) {
            newLevel = 50;
        }
        // Replaces xp with the exact threshold of the level, so any progress into that level is
        // dropped. The level is assigned directly rather than recomputed.
        this.xp = LevelFormula.xpRequiredForLevel(newLevel);
        this.level = newLevel;
        return level;
    }

    /**
     * A change in gamesPlayed is what lets recordResultStreak run again, because its guard
     * compares against this counter.
     */
    public void incrementGamesPlayed() { gamesPlayed++; }

    public void incrementWins() { wins++; }

    public void incrementGamesStorytold() { gamesStorytold++; }

    /**
     * Adds in long arithmetic so the int sum cannot wrap, then clamps. Example: 2,147,483,000 +
     * 1,000 gives 2,147,484,000, which is stored as Integer.MAX_VALUE; a balance of 10 plus -25
     * stores 0. Returns the new balance.
     */
    public int addGold(int amount) {
        long next = (long) gold + amount;
        if (next < 0) {
            next = 0;
        }
        if (next > Integer.MAX_VALUE) {
            next = Integer.MAX_VALUE;
        }
        gold = (int) next;
        return gold;
    }

    /**
     * A zero or negative amount reports success and changes nothing. A balance smaller than the
     * amount returns false and leaves gold untouched, so callers must check the result before
     * granting what was paid for.
     */
    public boolean spendGold(int amount) {
        if (amount <= 0) {
            return true;
        }
        if (gold < amount) {
            return false;
        }
        gold -= amount;
        return true;
    }

    /**
     * Always counts the nomination. The demon tally needs both ledToExecution and nomineeWasDemon.
     * The other three flags are counted as passed, without any check against ledToExecution.
     */
    public void recordNomination(boolean ledToExecution, boolean nomineeWasDemon,
                                  boolean evilNominatedVirgin, boolean nominatedSaint,
                                  boolean ownTeamExecuted) {
        nominationsMade++;
        if (ledToExecution) nominationsLedToExecution++;
        if (nomineeWasDemon && ledToExecution) nominatedDemonExecuted++;
        if (evilNominatedVirgin) this.evilNominatedVirgin++;
        if (nominatedSaint) this.nominatedSaint++;
        if (ownTeamExecuted) nominatedOwnTeamExecuted++;
    }

    /**
     * Each vote goes to exactly one of yes or no, so for votes recorded here yesVotesCast +
     * noVotesCast equals votesCast. The three special tallies count only yes votes, so a no vote
     * with those flags set changes only noVotesCast.
     */
    public void recordVote(boolean yes, boolean nomineeExecuted, boolean nomineeWasDemon,
                           boolean evilVotedVirgin, boolean ownTeamExecuted) {
        votesCast++;
        if (yes) yesVotesCast++; else noVotesCast++;
        if (yes && nomineeWasDemon && nomineeExecuted) votedDemonExecuted++;
        if (yes && evilVotedVirgin) this.evilVotedVirgin++;
        if (yes && ownTeamExecuted) votedOwnTeamExecuted++;
    }

    /**
     * Each flag raises one counter on its own. nominationsMade is not touched here and is left to
     * recordNomination.
     */
    public void recordAdvancedNomination(boolean opposingTeamExecuted, boolean goodNominatedEvilExecuted,
                                         boolean evilNominatedGoodExecuted, boolean fiveYesExecuted,
                                         boolean unanimousExecution, boolean nominatedAndVotedYesExecuted,
                                         boolean teamWonExecution) {
        if (opposingTeamExecuted) nominatedOpposingTeamExecuted++;
        if (goodNominatedEvilExecuted) this.goodNominatedEvilExecuted++;
        if (evilNominatedGoodExecuted) this.evilNominatedGoodExecuted++;
        if (fiveYesExecuted) nominatedFiveYesExecuted++;
        if (unanimousExecution) nominatedUnanimousExecution++;
        if (nominatedAndVotedYesExecuted) this.nominatedAndVotedYesExecuted++;
        if (teamWonExecution) nominationsLedToTeamWin++;
    }

    /**
     * Each true flag raises its own counter, and false flags change nothing.
     */
    public void recordStoryNominationExtras(boolean demonNominatedExecuted, boolean evilNominatedVirginExecuted) {
        if (demonNominatedExecuted) this.demonNominatedExecuted++;
        if (evilNominatedVirginExecuted) this.evilNominatedVirginExecuted++;
    }

    public void recordDemonMarkedAndWon(boolean demonMarkedAndWon) {
        if (demonMarkedAndWon) this.demonMarkedAndWon++;
    }

    /**
     * Counts a game once the per-game nomination total reaches 3. Example: 2 adds nothing, while 3
     * or 5 adds one. Each call can add one, so it belongs once per game.
     */
    public void recordNominationGameSummary(int nominationsMadeThisGame) {
        if (nominationsMadeThisGame >= 3) gamesWithThreeNominations++;
    }

    /**
     * Every received nomination counts, and one that did not end in execution also counts as
     * survived. survivedWithThreeYes is counted as passed, independent of executed.
     */
    public void recordNominationReceived(boolean executed, boolean survivedWithThreeYes) {
        nominationsReceived++;
        if (!executed) nominationsSurvived++;
        if (survivedWithThreeYes) survivedNominationWithThreeYes++;
    }

    /**
     * Each true flag raises one counter. votesCast and the yes/no split are left to recordVote.
     */
    public void recordAdvancedVote(boolean yesOnExecutedNominee, boolean noOnExecutedNominee,
                                   boolean noOnDemonSurvived, boolean firstYesOnExecutedNominee,
                                   boolean lastYesOnExecutedNominee, boolean fiveYesExecution,
                                   boolean unanimousExecution, boolean loneNoOnExecutedNominee,
                                   boolean goodVotedEvilExecuted, boolean evilVotedGoodExecuted,
                                   boolean teamWonExecution) {
        if (yesOnExecutedNominee) votedYesOnExecutedNominee++;
        if (noOnExecutedNominee) votedNoOnExecutedNominee++;
        if (noOnDemonSurvived) votedNoOnDemonSurvived++;
        if (firstYesOnExecutedNominee) this.firstYesOnExecutedNominee++;
        if (lastYesOnExecutedNominee) this.lastYesOnExecutedNominee++;
        if (fiveYesExecution) votedFiveYesExecution++;
        if (unanimousExecution) votedUnanimousExecution++;
        if (loneNoOnExecutedNominee) this.loneNoOnExecutedNominee++;
        if (goodVotedEvilExecuted) this.goodVotedEvilExecuted++;
        if (evilVotedGoodExecuted) this.evilVotedGoodExecuted++;
        if (teamWonExecution) votesLedToTeamWin++;
    }

    /**
     * Adds one for a game with at least 3 yes votes on executed nominees. Example: 2 adds nothing,
     * 3 adds one.
     */
    public void recordVoteGameSummary(int yesVotesOnExecutedNomineesThisGame) {
        if (yesVotesOnExecutedNomineesThisGame >= 3) gamesWithThreeExecutedYesVotes++;
    }

    /**
     * Matches "good" or "evil" in any case. Null or any other string is ignored. The overall wins
     * count is kept separately by incrementWins.
     */
    public void incrementWinForTeam(String team) {
        if (team == null) return;
        if ("good".equalsIgnoreCase(team)) goodWins++;
        else if ("evil".equalsIgnoreCase(team)) evilWins++;
    }

    /**
     * Adds 1 under the exact name given. "Bell Keeper" and "bell keeper" become separate keys,
     * which getWinsForRole merges later through normalization.
     */
    public void incrementWinForRole(String role) {
        if (role == null || role.isEmpty()) return;
        winsByRole.merge(role, 1, Integer::sum);
    }

    /** Updates streak numbers from a game result exactly once per game. */
    public void recordResultStreak(boolean won) {
        // Example: with gamesPlayed 7 and streakRecordedGame 6, the first call updates and sets
        // the guard to 7, and any second call for that game returns here. gamesPlayed must change
        // between games for the next result to be recorded.
        if (streakRecordedGame == gamesPlayed) return;
        // The old values are saved before they are overwritten, so the BeforeCurrentGame methods
        // can still report them.
        previousWinStreak = currentWinStreak;
        previousLossStreak = currentLossStreak;
        // StreakProgress.advance derives the new current win, longest win and current loss values
        // from the old ones and the result.
        StreakProgress next = StreakProgress.advance(
                currentWinStreak, longestWinStreak, currentLossStreak, won);
        currentWinStreak = next.wins();
        longestWinStreak = next.best();
        currentLossStreak = next.losses();
        // Marks this gamesPlayed value as done. Later calls return early until the counter moves.
        streakRecordedGame = gamesPlayed;
    }

    /** Streak value before the current game, if streak stats were already updated for it. */
    public int winStreakBeforeCurrentGame() {
        // Example: after a win recorded at gamesPlayed 7 took the streak from 2 to 3, this returns
        // 2. Once gamesPlayed moves to 8 and nothing is recorded yet, it returns 3.
        return streakRecordedGame == gamesPlayed ? previousWinStreak : currentWinStreak;
    }

    /**
     * Same rule for losses: the saved previous value while this game's update stands, otherwise
     * the current loss streak.
     */
    public int lossStreakBeforeCurrentGame() {
        return streakRecordedGame == gamesPlayed ? previousLossStreak : currentLossStreak;
    }

    /** Records the advanced long-term stats not already covered by other record methods. */
    public void recordExtendedGameStats(boolean won, String team, String role,
                                        String roleCategory, boolean died) {
        // The team is matched case-insensitively. Null or any other string adds to neither
        // games-as count.
        if ("good".equalsIgnoreCase(team)) gamesAsGood++;
        else if ("evil".equalsIgnoreCase(team)) gamesAsEvil++;

        // A null or empty role is not recorded, and the set ignores repeats.
        if (role != null && !role.isEmpty()) rolesPlayed.add(role);
        if (died) totalDeaths++;

        // Goes through the once-per-game guard. If recordResultStreak was already called directly
        // for this gamesPlayed, this call leaves the streaks as they are.
        recordResultStreak(won);

        if (won) {
            // Deaths reduce this tally only on wins. Lost games are not counted here whether or
            // not the player died.
            if (!died) gamesWonWithoutDying++;
            // The category is compared case-sensitively. Null becomes "", which like any unknown
            // category matches no case, so no category win is counted.
            switch (roleCategory == null ? "" : roleCategory) {
                case "Demon" -> gamesWonAsDemon++;
                case "Minion" -> gamesWonAsMinion++;
                case "Outsider" -> gamesWonAsOutsider++;
                case "Townsfolk" -> gamesWonAsTownsfolk++;
            }
        }

        // Overwritten on every call, even with null values, so they always reflect the latest game
        // passed in.
        lastGameRole = role;
        lastGameTeam = team;
        lastGameWon = won;
    }

    /**
     * Returns false when the id was already unlocked, because the set keeps one entry per id.
     */
    public boolean unlockCosmetic(class_2960 id) {
        return unlockedCosmetics.add(id);
    }

    /**
     * Returns whether the id was present and has now been removed.
     */
    public boolean revokeCosmetic(class_2960 id) {
        return unlockedCosmetics.remove(id);
    }

    /** Adds an achievement and returns true if it was newly unlocked. */
    public boolean unlockAchievement(class_2960 id) {
        return achievements.add(id);
    }

    /** Removes an achievement, clearing the selected title if it was that achievement. */
    public boolean revokeAchievement(class_2960 id) {
        // The title is cleared only when this call removed the id and that id is the selected one.
        // Revoking an id that was not held leaves the title as it is.
        boolean removed = achievements.remove(id);
        if (removed && id.equals(selectedTitle)) {
            selectedTitle = null;
        }
        return removed;
    }

    /**
     * Drops the title unconditionally, since it can no longer point at a held achievement.
     */
    public void clearAchievements() {
        achievements.clear();
        selectedTitle = null;
    }

    /**
     * Stores the id as given, without checking it against the unlocked achievements. Null means no
     * title.
     */
    public void setSelectedTitle(class_2960 id) {
        this.selectedTitle = id;
    }

    /** Wipes all progression and stats for a player. */
    public void reset() {
        // Zeroes every counter, including gold and xp, and gives level 0 without consulting
        // LevelFormula.
        xp = 0L;
        level = 0;
        gold = 0;
        gamesPlayed = 0;
        wins = 0;
        gamesStorytold = 0;
        nominationsMade = 0;
        nominationsLedToExecution = 0;
        nominatedDemonExecuted = 0;
        evilNominatedVirgin = 0;
        nominatedSaint = 0;
        nominatedOwnTeamExecuted = 0;
        votesCast = 0;
        yesVotesCast = 0;
        noVotesCast = 0;
        votedDemonExecuted = 0;
        evilVotedVirgin = 0;
        votedOwnTeamExecuted = 0;
        nominatedOpposingTeamExecuted = 0;
        goodNominatedEvilExecuted = 0;
        evilNominatedGoodExecuted = 0;
        nominatedFiveYesExecuted = 0;
        nominatedUnanimousExecution = 0;
        nominatedAndVotedYesExecuted = 0;
        demonNominatedExecuted = 0;
        evilNominatedVirginExecuted = 0;
        demonMarkedAndWon = 0;
        nominationsLedToTeamWin = 0;
        gamesWithThreeNominations = 0;
        nominationsReceived = 0;
        nominationsSurvived = 0;
        survivedNominationWithThreeYes = 0;
        votedYesOnExecutedNominee = 0;
        votedNoOnExecutedNominee = 0;
        votedNoOnDemonSurvived = 0;
        firstYesOnExecutedNominee = 0;
        lastYesOnExecutedNominee = 0;
        votedFiveYesExecution = 0;
        votedUnanimousExecution = 0;
        loneNoOnExecutedNominee = 0;
        goodVotedEvilExecuted = 0;
        evilVotedGoodExecuted = 0;
        votesLedToTeamWin = 0;
        gamesWithThreeExecutedYesVotes = 0;
        goodWins = 0;
        evilWins = 0;
        gamesAsGood = 0;
        gamesAsEvil = 0;
        currentWinStreak = 0;
        longestWinStreak = 0;
        currentLossStreak = 0;
        // Back to -1 rather than 0, so the first game after reset, with gamesPlayed 0, still
        // passes the streak guard. With 0 here, that game's streak update would be ignored.
        streakRecordedGame = -1;
        previousWinStreak = 0;
        previousLossStreak = 0;
        gamesWonWithoutDying = 0;
        totalDeaths = 0;
        gamesWonAsDemon = 0;
        gamesWonAsMinion = 0;
        gamesWonAsOutsider = 0;
        gamesWonAsTownsfolk = 0;
        // The collections are final and are cleared in place, so views handed out earlier now show
        // them empty.
        winsByRole.clear();
        rolesPlayed.clear();
        lastGameRole = null;
        lastGameTeam = null;
        lastGameWon = false;
        unlockedCosmetics.clear();
        achievements.clear();
        selectedTitle = null;
    }

	// ── NBT ──────────────────────────────────────────────────────────────────

	public class_2487 writeNbt() {
		// Builds a new compound on every call, so the returned tag does not share mutable state
		// with this object.
		class_2487 tag = new class_2487();
		tag.method_10544(NBT_XP, xp);
		tag.method_10569(NBT_LEVEL, level);
		// Writing the current version marks the xp as already on the current curve, so the next
		// readNbt skips migration.
		tag.method_10569(NBT_LEVEL_CURVE_VERSION, CURRENT_LEVEL_CURVE_VERSION);
        tag.method_10569(NBT_GOLD, gold);
        tag.method_10569(NBT_GAMES, gamesPlayed);
		tag.method_10569(NBT_WINS, wins);
        tag.method_10569(NBT_GAMES_STORYTOLD, gamesStorytold);

        tag.method_10569(NBT_NOMINATIONS_MADE, nominationsMade);
        tag.method_10569(NBT_NOMINATIONS_LED_TO_EXECUTION, nominationsLedToExecution);
        tag.method_10569(NBT_NOMINATED_DEMON_EXECUTED, nominatedDemonExecuted);
        tag.method_10569(NBT_EVIL_NOMINATED_VIRGIN, evilNominatedVirgin);
        tag.method_10569(NBT_NOMINATED_SAINT, nominatedSaint);
        tag.method_10569(NBT_NOMINATED_OWN_TEAM_EXECUTED, nominatedOwnTeamExecuted);
        tag.method_10569(NBT_VOTES_CAST, votesCast);
        tag.method_10569(NBT_YES_VOTES_CAST, yesVotesCast);
        tag.method_10569(NBT_NO_VOTES_CAST, noVotesCast);
        tag.method_10569(NBT_VOTED_DEMON_EXECUTED, votedDemonExecuted);
        tag.method_10569(NBT_EVIL_VOTED_VIRGIN, evilVotedVirgin);
        tag.method_10569(NBT_VOTED_OWN_TEAM_EXECUTED, votedOwnTeamExecuted);
        tag.method_10569(NBT_NOMINATED_OPPOSING_TEAM_EXECUTED, nominatedOpposingTeamExecuted);
        tag.method_10569(NBT_GOOD_NOMINATED_EVIL_EXECUTED, goodNominatedEvilExecuted);
        tag.method_10569(NBT_EVIL_NOMINATED_GOOD_EXECUTED, evilNominatedGoodExecuted);
        tag.method_10569(NBT_NOMINATED_FIVE_YES_EXECUTED, nominatedFiveYesExecuted);
        tag.method_10569(NBT_NOMINATED_UNANIMOUS_EXECUTION, nominatedUnanimousExecution);
        tag.method_10569(NBT_NOMINATED_AND_VOTED_YES_EXECUTED, nominatedAndVotedYesExecuted);
        tag.method_10569(NBT_DEMON_NOMINATED_EXECUTED, demonNominatedExecuted);
        tag.method_10569(NBT_EVIL_NOMINATED_VIRGIN_EXECUTED, evilNominatedVirginExecuted);
        tag.method_10569(NBT_DEMON_MARKED_AND_WON, demonMarkedAndWon);
        tag.method_10569(NBT_NOMINATIONS_LED_TO_TEAM_WIN, nominationsLedToTeamWin);
        tag.method_10569(NBT_GAMES_WITH_THREE_NOMINATIONS, gamesWithThreeNominations);

        tag.method_10569(NBT_NOMINATIONS_RECEIVED, nominationsReceived);
        tag.method_10569(NBT_NOMINATIONS_SURVIVED, nominationsSurvived);
        tag.method_10569(NBT_SURVIVED_NOMINATION_WITH_THREE_YES, survivedNominationWithThreeYes);
        tag.method_10569(NBT_VOTED_YES_ON_EXECUTED_NOMINEE, votedYesOnExecutedNominee);
        tag.method_10569(NBT_VOTED_NO_ON_EXECUTED_NOMINEE, votedNoOnExecutedNominee);
        tag.method_10569(NBT_VOTED_NO_ON_DEMON_SURVIVED, votedNoOnDemonSurvived);
        tag.method_10569(NBT_FIRST_YES_ON_EXECUTED_NOMINEE, firstYesOnExecutedNominee);
        tag.method_10569(NBT_LAST_YES_ON_EXECUTED_NOMINEE, lastYesOnExecutedNominee);
        tag.method_10569(NBT_VOTED_FIVE_YES_EXECUTION, votedFiveYesExecution);
        tag.method_10569(NBT_VOTED_UNANIMOUS_EXECUTION, votedUnanimousExecution);
        tag.method_10569(NBT_LONE_NO_ON_EXECUTED_NOMINEE, loneNoOnExecutedNominee);
        tag.method_10569(NBT_GOOD_VOTED_EVIL_EXECUTED, goodVotedEvilExecuted);
        tag.method_10569(NBT_EVIL_VOTED_GOOD_EXECUTED, evilVotedGoodExecuted);
        tag.method_10569(NBT_VOTES_LED_TO_TEAM_WIN, votesLedToTeamWin);
        tag.method_10569(NBT_GAMES_WITH_THREE_EXECUTED_YES_VOTES, gamesWithThreeExecutedYesVotes);

        tag.method_10569(NBT_GOOD_WINS, goodWins);
        tag.method_10569(NBT_EVIL_WINS, evilWins);
        tag.method_10569(NBT_GAMES_AS_GOOD, gamesAsGood);
        tag.method_10569(NBT_GAMES_AS_EVIL, gamesAsEvil);
        tag.method_10569(NBT_CUR_WIN_STREAK, currentWinStreak);
        // These three keys are literal strings rather than constants, and readNbt uses the same
        // literals, so both places must change together.
        tag.method_10569("StreakRecordedGame", streakRecordedGame);
        tag.method_10569("PreviousWinStreak", previousWinStreak);
        tag.method_10569("PreviousLossStreak", previousLossStreak);
        tag.method_10569(NBT_LONGEST_WIN_STREAK, longestWinStreak);
        tag.method_10569(NBT_CUR_LOSS_STREAK, currentLossStreak);
        tag.method_10569(NBT_WON_WITHOUT_DYING, gamesWonWithoutDying);
        tag.method_10569(NBT_TOTAL_DEATHS, totalDeaths);
        tag.method_10569(NBT_WON_AS_DEMON, gamesWonAsDemon);
        tag.method_10569(NBT_WON_AS_MINION, gamesWonAsMinion);
        tag.method_10569(NBT_WON_AS_OUTSIDER, gamesWonAsOutsider);
        tag.method_10569(NBT_WON_AS_TOWNSFOLK, gamesWonAsTownsfolk);

        // winsByRole as compound
        class_2487 winsByRoleTag = new class_2487();
        // Each role becomes its own int entry in a nested compound, keyed by the raw role name.
        for (var e : winsByRole.entrySet()) {
            winsByRoleTag.method_10569(e.getKey(), e.getValue());
        }
        tag.method_10566(NBT_WINS_BY_ROLE, winsByRoleTag);

        // rolesPlayed as list
        class_2499 rolesPlayedTag = new class_2499();
        // Written as a string list in first-played order, which readNbt restores by adding in
        // index order.
        for (String r : rolesPlayed) rolesPlayedTag.add(class_2519.method_23256(r));
        tag.method_10566(NBT_ROLES_PLAYED, rolesPlayedTag);

        // Null role or team is omitted. readNbt reads each only when a string entry exists, so
        // null survives a save and load.
        if (lastGameRole != null) tag.method_10582(NBT_LAST_ROLE, lastGameRole);
        if (lastGameTeam != null) tag.method_10582(NBT_LAST_TEAM, lastGameTeam);
        // Always written, so a load gives back the same true or false.
        tag.method_10556(NBT_LAST_WON, lastGameWon);

		class_2499 cosList = new class_2499();
		// Ids are written in their string form and parsed back by readNbt.
		for (class_2960 id : unlockedCosmetics) {
			cosList.add(class_2519.method_23256(id.toString()));
		}
		tag.method_10566(NBT_COSMETICS, cosList);

		class_2499 achList = new class_2499();
		for (class_2960 id : achievements) {
			achList.add(class_2519.method_23256(id.toString()));
		}
		tag.method_10566(NBT_ACHIEVEMENTS, achList);

		// No key is written when no title is selected, and readNbt then leaves the title null.
		if (selectedTitle != null) {
            tag.method_10582(NBT_SELECTED_TITLE, selectedTitle.toString());
        }
		return tag;
	}

    /** Converts old saved progress into an equivalent amount under the current level curve. */
    private static long migrateXpFromOldCurve(long oldXp, int savedLevel, int curveVersion) {
        // The saved level is clamped to 0..50 before any thresholds are looked up. Example: 57
        // becomes 50 and -2 becomes 0.
        int level = Math.max(0, Math.min(savedLevel, 50));
        // Start and end of the saved level on the old curve. The old xp is placed between these
        // two to get a fraction.
        long oldBase = oldCurveXpRequiredForLevel(level, curveVersion);
        long oldNext = oldCurveXpRequiredForLevel(level + 1, curveVersion);

        // Fraction of the way through the old level. It stays 0 when the old level has no width.
        double progress = 0.0;
        if (oldNext > oldBase) {
            progress = (double) (oldXp - oldBase) / (double) (oldNext - oldBase);
        }
        // A non-finite fraction is treated as no progress.
        if (Double.isNaN(progress) || Double.isInfinite(progress)) {
            progress = 0.0;
        }
        // A negative fraction means the old xp sits below the saved level's old start, for example
        // when the stored level is higher than the xp supports, and it maps to the start of the
        // level.
        if (progress < 0.0) {
            progress = 0.0;
        }
        // Example on version 1 at level 2: oldXp 700 gives (700 - 300) / (600 - 300) ≈ 1.33, which
        // is capped here.
        if (progress >= 1.0) {
            progress = 0.999999; // Keep old boundary progress just below the next new level.
        }

        long newBase = LevelFormula.xpRequiredForLevel(level);
        // Level 50 has no next level in this conversion, so it maps to the new threshold for 50
        // with no partial progress.
        if (level >= 50) {
            return newBase;
        }

        long newNext = LevelFormula.xpRequiredForLevel(level + 1);
        // Example on version 2 at level 2: the old thresholds are 62 and 102, so oldXp 82 gives
        // progress 0.5 and the result is newBase + floor(0.5 × (newNext − newBase)) on the current
        // curve.
        return newBase + (long) Math.floor(progress * (newNext - newBase));
    }

    /** Xp thresholds of the older level curves (version 2, otherwise version 1). */
    private static long oldCurveXpRequiredForLevel(int level, int curveVersion) {
        // Level 0 or below costs nothing on either old curve.
        if (level <= 0) return 0L;
        if (curveVersion == 2) {
            // Version 2 threshold is 3L² + 25L. Example: level 1 needs 28, level 2 needs 62, and
            // level 10 needs 550.
            return 3L * (long) level * (long) level + 25L * (long) level;
        }
        // Every version other than 2, including 1 and any zero or negative stored value, uses 100
        // × L(L + 1) / 2. Example: level 1 needs 100, level 2 needs 300, level 3 needs 600, and
        // level 4 needs 1000.
        return 100L * (long) level * ((long) level + 1L) / 2L;
    }

	/**
	 * Builds a new instance from a saved compound. Xp is migrated before any other field is read,
	 * and the level is derived from the final xp.
	 */
	public static PlayerData readNbt(class_2487 tag) {
		PlayerData d = new PlayerData();
		// Raw stored xp, which the curve migration below may replace.
		d.xp = tag.method_10537(NBT_XP);
        // Tag type 3 is int, 8 is string, 10 is compound.
        int savedLevel = tag.method_10573(NBT_LEVEL, 3)
            ? tag.method_10550(NBT_LEVEL) : LevelFormula.levelFromXp(d.xp);
        // A missing curve version is treated as 1, the oldest curve.
        int curveVersion = tag.method_10573(NBT_LEVEL_CURVE_VERSION, 3)
                ? tag.method_10550(NBT_LEVEL_CURVE_VERSION) : 1;
        // Any stored version below the current one migrates, and an equal or higher version is
        // taken as already current. Without a Level entry, savedLevel here was computed from
        // unmigrated xp with the current formula.
        if (curveVersion < CURRENT_LEVEL_CURVE_VERSION) {
            d.xp = migrateXpFromOldCurve(d.xp, savedLevel, curveVersion);
        }
        // The level is always recomputed from the final xp. The stored Level value only feeds the
        // migration.
        d.level = LevelFormula.levelFromXp(d.xp);
        // Gold is taken as stored, without the clamping that addGold applies.
        d.gold = tag.method_10550(NBT_GOLD);
        d.gamesPlayed = tag.method_10550(NBT_GAMES);
		d.wins = tag.method_10550(NBT_WINS);
        d.gamesStorytold = tag.method_10550(NBT_GAMES_STORYTOLD);

        d.nominationsMade = tag.method_10550(NBT_NOMINATIONS_MADE);
        d.nominationsLedToExecution = tag.method_10550(NBT_NOMINATIONS_LED_TO_EXECUTION);
        d.nominatedDemonExecuted = tag.method_10550(NBT_NOMINATED_DEMON_EXECUTED);
        d.evilNominatedVirgin = tag.method_10550(NBT_EVIL_NOMINATED_VIRGIN);
        d.nominatedSaint = tag.method_10550(NBT_NOMINATED_SAINT);
        d.nominatedOwnTeamExecuted = tag.method_10550(NBT_NOMINATED_OWN_TEAM_EXECUTED);
        d.votesCast = tag.method_10550(NBT_VOTES_CAST);
        d.yesVotesCast = tag.method_10550(NBT_YES_VOTES_CAST);
        d.noVotesCast = tag.method_10550(NBT_NO_VOTES_CAST);
        d.votedDemonExecuted = tag.method_10550(NBT_VOTED_DEMON_EXECUTED);
        d.evilVotedVirgin = tag.method_10550(NBT_EVIL_VOTED_VIRGIN);
        d.votedOwnTeamExecuted = tag.method_10550(NBT_VOTED_OWN_TEAM_EXECUTED);
        d.nominatedOpposingTeamExecuted = tag.method_10550(NBT_NOMINATED_OPPOSING_TEAM_EXECUTED);
        d.goodNominatedEvilExecuted = tag.method_10550(NBT_GOOD_NOMINATED_EVIL_EXECUTED);
        d.evilNominatedGoodExecuted = tag.method_10550(NBT_EVIL_NOMINATED_GOOD_EXECUTED);
        d.nominatedFiveYesExecuted = tag.method_10550(NBT_NOMINATED_FIVE_YES_EXECUTED);
        d.nominatedUnanimousExecution = tag.method_10550(NBT_NOMINATED_UNANIMOUS_EXECUTION);
        d.nominatedAndVotedYesExecuted = tag.method_10550(NBT_NOMINATED_AND_VOTED_YES_EXECUTED);
        d.demonNominatedExecuted = tag.method_10550(NBT_DEMON_NOMINATED_EXECUTED);
        d.evilNominatedVirginExecuted = tag.method_10550(NBT_EVIL_NOMINATED_VIRGIN_EXECUTED);
        d.demonMarkedAndWon = tag.method_10550(NBT_DEMON_MARKED_AND_WON);
        d.nominationsLedToTeamWin = tag.method_10550(NBT_NOMINATIONS_LED_TO_TEAM_WIN);
        d.gamesWithThreeNominations = tag.method_10550(NBT_GAMES_WITH_THREE_NOMINATIONS);

        d.nominationsReceived = tag.method_10550(NBT_NOMINATIONS_RECEIVED);
        d.nominationsSurvived = tag.method_10550(NBT_NOMINATIONS_SURVIVED);
        d.survivedNominationWithThreeYes = tag.method_10550(NBT_SURVIVED_NOMINATION_WITH_THREE_YES);
        d.votedYesOnExecutedNominee = tag.method_10550(NBT_VOTED_YES_ON_EXECUTED_NOMINEE);
        d.votedNoOnExecutedNominee = tag.method_10550(NBT_VOTED_NO_ON_EXECUTED_NOMINEE);
        d.votedNoOnDemonSurvived = tag.method_10550(NBT_VOTED_NO_ON_DEMON_SURVIVED);
        d.firstYesOnExecutedNominee = tag.method_10550(NBT_FIRST_YES_ON_EXECUTED_NOMINEE);
        d.lastYesOnExecutedNominee = tag.method_10550(NBT_LAST_YES_ON_EXECUTED_NOMINEE);
        d.votedFiveYesExecution = tag.method_10550(NBT_VOTED_FIVE_YES_EXECUTION);
        d.votedUnanimousExecution = tag.method_10550(NBT_VOTED_UNANIMOUS_EXECUTION);
        d.loneNoOnExecutedNominee = tag.method_10550(NBT_LONE_NO_ON_EXECUTED_NOMINEE);
        d.goodVotedEvilExecuted = tag.method_10550(NBT_GOOD_VOTED_EVIL_EXECUTED);
        d.evilVotedGoodExecuted = tag.method_10550(NBT_EVIL_VOTED_GOOD_EXECUTED);
        d.votesLedToTeamWin = tag.method_10550(NBT_VOTES_LED_TO_TEAM_WIN);
        d.gamesWithThreeExecutedYesVotes = tag.method_10550(NBT_GAMES_WITH_THREE_EXECUTED_YES_VOTES);

        d.goodWins = tag.method_10550(NBT_GOOD_WINS);
        d.evilWins = tag.method_10550(NBT_EVIL_WINS);
        d.gamesAsGood = tag.method_10550(NBT_GAMES_AS_GOOD);
        d.gamesAsEvil = tag.method_10550(NBT_GAMES_AS_EVIL);
        d.currentWinStreak = tag.method_10550(NBT_CUR_WIN_STREAK);
        // A save without this key gets gamesPlayed, so the current game counts as already
        // recorded, and the next streak update waits until gamesPlayed changes.
        d.streakRecordedGame = tag.method_10545("StreakRecordedGame")
                ? tag.method_10550("StreakRecordedGame") : d.gamesPlayed;
        d.previousWinStreak = tag.method_10550("PreviousWinStreak");
        d.previousLossStreak = tag.method_10550("PreviousLossStreak");
        d.longestWinStreak = tag.method_10550(NBT_LONGEST_WIN_STREAK);
        d.currentLossStreak = tag.method_10550(NBT_CUR_LOSS_STREAK);
        d.gamesWonWithoutDying = tag.method_10550(NBT_WON_WITHOUT_DYING);
        d.totalDeaths = tag.method_10550(NBT_TOTAL_DEATHS);
        d.gamesWonAsDemon = tag.method_10550(NBT_WON_AS_DEMON);
        d.gamesWonAsMinion = tag.method_10550(NBT_WON_AS_MINION);
        d.gamesWonAsOutsider = tag.method_10550(NBT_WON_AS_OUTSIDER);
        d.gamesWonAsTownsfolk = tag.method_10550(NBT_WON_AS_TOWNSFOLK);

        // Role wins are read only when the entry is a compound (type 10). Each key inside becomes
        // a map entry with its int value.
        if (tag.method_10573(NBT_WINS_BY_ROLE, 10)) {
            class_2487 wbr = tag.method_10562(NBT_WINS_BY_ROLE);
            for (String key : wbr.method_10541()) {
                d.winsByRole.put(key, wbr.method_10550(key));
            }
        }
        // The roles list is requested with string elements (type 8), and entries are added in
        // index order.
        class_2499 rp = tag.method_10554(NBT_ROLES_PLAYED, 8);
        for (int i = 0; i < rp.size(); i++) d.rolesPlayed.add(rp.method_10608(i));
        // Last role and team are read only when string entries exist, and otherwise stay null.
        if (tag.method_10573(NBT_LAST_ROLE, 8)) d.lastGameRole = tag.method_10558(NBT_LAST_ROLE);
        if (tag.method_10573(NBT_LAST_TEAM, 8)) d.lastGameTeam = tag.method_10558(NBT_LAST_TEAM);
        d.lastGameWon = tag.method_10577(NBT_LAST_WON);

        class_2499 cosList = tag.method_10554(NBT_COSMETICS, 8);
		for (int i = 0; i < cosList.size(); i++) {
			// A string that does not parse as an identifier gives null and is skipped, so one bad
			// entry does not stop the rest loading.
			class_2960 id = class_2960.method_12829(cosList.method_10608(i));
			if (id != null) {
				d.unlockedCosmetics.add(id);
			}
		}

		class_2499 achList = tag.method_10554(NBT_ACHIEVEMENTS, 8);
		for (int i = 0; i < achList.size(); i++) {
			// Same parse-and-skip rule as cosmetics: unparsable achievement strings are dropped.
			class_2960 id = class_2960.method_12829(achList.method_10608(i));
			if (id != null) {
				d.achievements.add(id);
			}
		}

        if (tag.method_10573(NBT_SELECTED_TITLE, 8)) {
            // A parse failure leaves the title null. The loaded title is not checked against the
            // loaded achievements.
            d.selectedTitle = class_2960.method_12829(tag.method_10558(NBT_SELECTED_TITLE));
        }

        return d;
    }
}
