/*
 * Turns the outcome of a finished game into per-player statistics and achievement unlocks, and
 * lets a storyteller's run or a single achievement be recorded the same way. The full
 * evaluateGameEnd first applies nomination and vote statistics, then updates each participant's
 * win, death and role stats. It then builds a GameContext and tests every registered achievement
 * against it. Players are matched between nomination, vote and participant records by slot id and
 * resolved to UUIDs by Minecraft name. Each unlock adds gold and broadcasts a message, and
 * method_80 on the shared PlayerDataState is called once after a batch of changes.
 */
package com.example.clocktowerlevels.achievements;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.GameResult;
import com.example.clocktowerlevels.feedback.PlayerEntry;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AchievementsManager {

    /**
     * Tag whose presence on an online player counts as a death this game; offline players are
     * never counted as dead.
     */
    private static final String DEAD_TAG = "clock.dead";
    /**
     * Gold granted per unlocked achievement, added to PlayerData and, when present, also passed to
     * the cosmetics mod's grantGold.
     */
    private static final int ACHIEVEMENT_GOLD_REWARD = 50;

    private AchievementsManager() {}

    /**
     * Shorthand for games with no nomination, vote, execution or marking data, so the nomination
     * and vote pass returns at once.
     */
    public static void evaluateGameEnd(
            MinecraftServer server,
            List<PlayerEntry> participants,
            List<PlayerEntry> winners,
            GameResult result) {
        evaluateGameEnd(server, participants, winners, result, List.of(), List.of(), Set.of(), Set.of());
    }

    /**
     * Overload without marked slots; it passes an empty set in their place.
     */
    public static void evaluateGameEnd(
            MinecraftServer server,
            List<PlayerEntry> participants,
            List<PlayerEntry> winners,
            GameResult result,
            List<NominationRecord> nominations,
            List<VoteRecord> votes,
            Set<String> executedSlots) {
        evaluateGameEnd(server, participants, winners, result, nominations, votes, executedSlots, Set.of());
    }

    /**
     * Full evaluation: nomination and vote stats are applied before the per-player loop so that
     * achievement conditions see them in the player's stats. markedSlots is accepted but not read
     * in this method body.
     */
    public static void evaluateGameEnd(
            MinecraftServer server,
            List<PlayerEntry> participants,
            List<PlayerEntry> winners,
            GameResult result,
            List<NominationRecord> nominations,
            List<VoteRecord> votes,
            Set<String> executedSlots,
            Set<String> markedSlots) {
        PlayerDataState state = PlayerDataState.get(server);
        // Winners are matched by Minecraft name, so a participant counts as a winner only if the
        // same mcName appears among the winners.
        Set<String> winnerNames = new HashSet<>();
        for (PlayerEntry w : winners) winnerNames.add(w.mcName());

        // Slot-to-participant index used to resolve nomination and vote records; entries without a
        // slot are left out, and for a duplicate slot the later participant wins.
        Map<String, PlayerEntry> bySlot = new HashMap<>();
        for (PlayerEntry pe : participants) {
            if (pe.slotId() != null && !pe.slotId().isEmpty()) {
                bySlot.put(pe.slotId(), pe);
            }
        }

        applyNominationAndVoteStats(server, state, bySlot, winnerNames, nominations, votes, executedSlots);

        for (PlayerEntry pe : participants) {
            UUID uuid = resolveUuid(server, pe.mcName());
            if (uuid == null) continue;
            PlayerData data = state.getOrCreate(uuid);

            boolean won = winnerNames.contains(pe.mcName());
            // The previous streaks, role, team and outcome are read before any increment below, so
            // the context holds the state as it was before this game.
            int prevWinStreak  = data.winStreakBeforeCurrentGame();
            int prevLossStreak = data.lossStreakBeforeCurrentGame();
            String prevRole = data.getLastGameRole();
            String prevTeam = data.getLastGameTeam();
            boolean prevWon = data.wasLastGameWon();

            // Team and role win counters move only for winners; an empty role skips the role
            // counter but still counts the team win.
            if (won) {
                data.incrementWinForTeam(pe.team());
                if (!pe.role().isEmpty()) data.incrementWinForRole(pe.role());
            }

            // Death is read from the DEAD_TAG of the online player found by name; a player who has
            // logged off counts as not dead.
            boolean died = playerDiedInGame(server, pe.mcName());
            String roleCategory = RoleCategories.classify(pe.role());
            data.recordExtendedGameStats(won, pe.team(), pe.role(), roleCategory, died);
            // True only for a winner whose role classifies as Demon and who was executed, by
            // executed slot or by the executed-today tag.
            boolean demonExecutedAndWon = won
                    && "Demon".equals(roleCategory)
                    && wasExecuted(server, pe, executedSlots);
            data.recordDemonMarkedAndWon(demonExecutedAndWon);

            // The context pairs this game's facts with the stats object already updated above,
            // plus the pre-game snapshot taken at the start of the iteration.
            GameContext ctx = new GameContext(
                    uuid,
                    pe.mcName(),
                    pe.role(),
                    roleCategory,
                    pe.team(),
                    won,
                    died,
                    data,
                    result,
                    prevWinStreak,
                    prevLossStreak,
                    prevRole,
                    prevTeam,
                    prevWon);
            // Unlocks are announced under the participant's mcName rather than any other display
            // name.
            evaluateAndUnlock(server, pe.mcName(), data, ctx);
        }

        // Called once after every participant is processed, so all stat and achievement changes
        // from this game go through a single call.
        state.method_80();
    }

    /**
     * Updates nominator, nominee and voter statistics from the game's nomination and vote logs,
     * plus one per-game summary for each player who nominated or cast a yes vote on an executed
     * nominee.
     */
    private static void applyNominationAndVoteStats(
            MinecraftServer server,
            PlayerDataState state,
            Map<String, PlayerEntry> bySlot,
            Set<String> winnerNames,
            List<NominationRecord> nominations,
            List<VoteRecord> votes,
            Set<String> executedSlots) {
        // With neither nominations nor votes there is nothing to record, including no per-game
        // summaries.
        if ((nominations == null || nominations.isEmpty()) && (votes == null || votes.isEmpty())) return;

        List<VoteRecord> voteList = votes == null ? List.of() : votes;
        // Votes are grouped two ways: by round id when ids are positive, and by nominee slot as a
        // fallback for records without a usable id.
        Map<Integer, VoteSummary> summariesById = buildVoteSummariesById(voteList);
        Map<String, VoteSummary> summariesByNominee = buildVoteSummariesByNominee(voteList);
        // Per-slot counters feed the per-game summary calls after each loop, so each player gets
        // one summary call per game however many records they have.
        Map<String, Integer> nominationsMadeThisGame = new HashMap<>();
        Map<String, Integer> executedYesVotesThisGame = new HashMap<>();

        if (nominations != null) {
            for (NominationRecord nr : nominations) {
                PlayerEntry nominator = bySlot.get(nr.nominatorSlot());
                PlayerEntry nominee = bySlot.get(nr.nomineeSlot());
                // A record whose nominator or nominee slot is not among the participants is
                // skipped entirely.
                if (nominator == null || nominee == null) continue;

                UUID uuid = resolveUuid(server, nominator.mcName());
                UUID nomineeUuid = resolveUuid(server, nominee.mcName());
                // The record is still used when only one side resolves: nominator stats need the
                // nominator's UUID and nominee stats need the nominee's.
                if (uuid == null && nomineeUuid == null) continue;

                // Tally for this nomination's round: for example, id 7 uses only votes with id 7,
                // while id 0 uses every vote against the nominee slot across the game.
                VoteSummary summary = summaryFor(nr, summariesById, summariesByNominee);
                boolean nomineeExecuted = wasExecuted(server, nominee, executedSlots);
                boolean nomineeWasDemon = "Demon".equals(
                        RoleCategories.classify(nominee.role()));
                boolean nominatorWasDemon = "Demon".equals(
                        RoleCategories.classify(nominator.role()));
                boolean evilNominatedVirgin = isEvil(nominator) && isRole(nominee, "Virgin");
                boolean nominatedSaint = isRole(nominee, "Saint");
                boolean ownTeamExecuted = nomineeExecuted && sameTeam(nominator, nominee);

                if (uuid != null) {
                    PlayerData data = state.getOrCreate(uuid);
                    data.recordNomination(nomineeExecuted, nomineeWasDemon, evilNominatedVirgin, nominatedSaint, ownTeamExecuted);
                    data.recordStoryNominationExtras(nomineeExecuted && nominatorWasDemon, nomineeExecuted && evilNominatedVirgin);

                    boolean opposingTeamExecuted = nomineeExecuted && opposingTeams(nominator, nominee);
                    boolean goodNominatedEvilExecuted = nomineeExecuted && isGood(nominator) && isEvil(nominee);
                    boolean evilNominatedGoodExecuted = nomineeExecuted && isEvil(nominator) && isGood(nominee);
                    // Five-yes and unanimous flags come from the round tally, so for a fallback
                    // summary they count yes votes from every round against that nominee.
                    boolean fiveYesExecuted = nomineeExecuted && summary.hasFiveYesVotes();
                    boolean unanimousExecution = nomineeExecuted && summary.isUnanimousYesExecution();
                    // Checks whether the nominator also voted yes on their own nomination in the
                    // same round.
                    boolean selfYesExecuted = nomineeExecuted && votedYesInRound(nr, voteList, nr.nominatorSlot());
                    boolean teamWonExecution = nomineeExecuted && winnerNames.contains(nominator.mcName());

                    data.recordAdvancedNomination(
                            opposingTeamExecuted,
                            goodNominatedEvilExecuted,
                            evilNominatedGoodExecuted,
                            fiveYesExecuted,
                            unanimousExecution,
                            selfYesExecuted,
                            teamWonExecution);
                    // Counted only when the nominator resolved to a UUID, so the summary loop
                    // below sees the same players as the nomination stats.
                    nominationsMadeThisGame.merge(nr.nominatorSlot(), 1, Integer::sum);
                }

                if (nomineeUuid != null) {
                    PlayerData nomineeData = state.getOrCreate(nomineeUuid);
                    // A nominee who was not executed despite at least three yes votes counts as
                    // having survived; three yes and nine no still qualifies.
                    boolean survivedWithThreeYes = !nomineeExecuted && summary.yesVotes() >= 3;
                    nomineeData.recordNominationReceived(nomineeExecuted, survivedWithThreeYes);
                }
            }
        }

        // One summary per nominator: for example, two nominations from slot "3" yield
        // recordNominationGameSummary(2) for that player.
        for (Map.Entry<String, Integer> e : nominationsMadeThisGame.entrySet()) {
            PlayerData data = dataForSlot(server, state, bySlot, e.getKey());
            if (data != null) data.recordNominationGameSummary(e.getValue());
        }

        if (votes != null) {
            for (VoteRecord vr : votes) {
                PlayerEntry voter = bySlot.get(vr.voterSlot());
                PlayerEntry nominee = bySlot.get(vr.nomineeSlot());
                if (voter == null || nominee == null) continue;

                UUID uuid = resolveUuid(server, voter.mcName());
                // Votes cast by players whose name cannot be resolved to a UUID add no stats and
                // are not counted in the summary.
                if (uuid == null) continue;

                PlayerData data = state.getOrCreate(uuid);
                VoteSummary summary = summaryFor(vr, summariesById, summariesByNominee);
                boolean nomineeExecuted = wasExecuted(server, nominee, executedSlots);
                boolean nomineeWasDemon = "Demon".equals(
                        RoleCategories.classify(nominee.role()));
                boolean evilVotedVirgin = isEvil(voter) && isRole(nominee, "Virgin");
                boolean ownTeamExecuted = nomineeExecuted && sameTeam(voter, nominee);
                data.recordVote(vr.yes(), nomineeExecuted, nomineeWasDemon, evilVotedVirgin, ownTeamExecuted);

                boolean yesOnExecuted = vr.yes() && nomineeExecuted;
                boolean noOnExecuted = !vr.yes() && nomineeExecuted;
                boolean noOnDemonSurvived = !vr.yes() && nomineeWasDemon && !nomineeExecuted;
                // First and last yes follow list order within the round, so the order of the votes
                // list decides who gets these flags.
                boolean firstYes = yesOnExecuted && vr.voterSlot().equals(summary.firstYesVoterSlot());
                boolean lastYes = yesOnExecuted && vr.voterSlot().equals(summary.lastYesVoterSlot());
                boolean fiveYesExecution = yesOnExecuted && summary.hasFiveYesVotes();
                boolean unanimousExecution = yesOnExecuted && summary.isUnanimousYesExecution();
                // A no vote on an executed nominee counts as the lone no only when the round had
                // at least three yes votes and exactly one no.
                boolean loneNo = !vr.yes() && nomineeExecuted && summary.isLoneNoAgainstYesMob();
                boolean goodVotedEvilExecuted = yesOnExecuted && isGood(voter) && isEvil(nominee);
                boolean evilVotedGoodExecuted = yesOnExecuted && isEvil(voter) && isGood(nominee);
                boolean teamWonExecution = yesOnExecuted && winnerNames.contains(voter.mcName());

                data.recordAdvancedVote(
                        yesOnExecuted,
                        noOnExecuted,
                        noOnDemonSurvived,
                        firstYes,
                        lastYes,
                        fiveYesExecution,
                        unanimousExecution,
                        loneNo,
                        goodVotedEvilExecuted,
                        evilVotedGoodExecuted,
                        teamWonExecution);

                // Only yes votes that helped execute someone feed the per-game vote summary.
                if (yesOnExecuted) {
                    executedYesVotesThisGame.merge(vr.voterSlot(), 1, Integer::sum);
                }
            }
        }

        for (Map.Entry<String, Integer> e : executedYesVotesThisGame.entrySet()) {
            PlayerData data = dataForSlot(server, state, bySlot, e.getKey());
            if (data != null) data.recordVoteGameSummary(e.getValue());
        }
    }

    /**
     * Votes with id 0 or below are left out here, so they can only be found through the
     * nominee-slot grouping.
     */
    private static Map<Integer, VoteSummary> buildVoteSummariesById(List<VoteRecord> votes) {
        Map<Integer, java.util.List<VoteRecord>> grouped = new HashMap<>();
        for (VoteRecord v : votes) {
            if (v.id() <= 0) continue;
            grouped.computeIfAbsent(v.id(), ignored -> new ArrayList<>()).add(v);
        }
        Map<Integer, VoteSummary> result = new HashMap<>();
        for (Map.Entry<Integer, java.util.List<VoteRecord>> e : grouped.entrySet()) {
            result.put(e.getKey(), buildSummary(e.getValue()));
        }
        return result;
    }

    /**
     * Groups every vote by nominee slot regardless of id, merging separate rounds against the same
     * player into one tally.
     */
    private static Map<String, VoteSummary> buildVoteSummariesByNominee(List<VoteRecord> votes) {
        Map<String, java.util.List<VoteRecord>> grouped = new HashMap<>();
        for (VoteRecord v : votes) {
            grouped.computeIfAbsent(v.nomineeSlot(), ignored -> new ArrayList<>()).add(v);
        }
        Map<String, VoteSummary> result = new HashMap<>();
        for (Map.Entry<String, java.util.List<VoteRecord>> e : grouped.entrySet()) {
            result.put(e.getKey(), buildSummary(e.getValue()));
        }
        return result;
    }

    /**
     * Counts yes and no votes in list order: for votes A yes, B no, C yes, D yes the result is 3
     * yes, 1 no, first yes A, last yes D.
     */
    private static VoteSummary buildSummary(java.util.List<VoteRecord> votes) {
        int yes = 0;
        int no = 0;
        String firstYes = null;
        String lastYes = null;
        for (VoteRecord v : votes) {
            if (v.yes()) {
                yes++;
                // firstYes is set only by the first yes vote, while lastYes is overwritten by each
                // one, so a single yes vote makes both the same slot.
                if (firstYes == null) firstYes = v.voterSlot();
                lastYes = v.voterSlot();
            } else {
                no++;
            }
        }
        return new VoteSummary(yes, no, firstYes, lastYes);
    }

    /**
     * Prefers the exact round tally when the nomination has a positive id with votes, otherwise
     * the nominee-slot tally, otherwise an empty one.
     */
    private static VoteSummary summaryFor(
            NominationRecord nr,
            Map<Integer, VoteSummary> byId,
            Map<String, VoteSummary> byNominee) {
        if (nr.id() > 0) {
            VoteSummary exact = byId.get(nr.id());
            if (exact != null) return exact;
        }
        // The empty fallback has zero votes and null voter slots, so every threshold check on it
        // is false and a null slot never equals a voter slot.
        return byNominee.getOrDefault(nr.nomineeSlot(), new VoteSummary(0, 0, null, null));
    }

    private static VoteSummary summaryFor(
            VoteRecord vr,
            Map<Integer, VoteSummary> byId,
            Map<String, VoteSummary> byNominee) {
        if (vr.id() > 0) {
            VoteSummary exact = byId.get(vr.id());
            if (exact != null) return exact;
        }
        return byNominee.getOrDefault(vr.nomineeSlot(), new VoteSummary(0, 0, null, null));
    }

    /**
     * A round matches by id when the nomination has a positive id, and otherwise by nominee slot
     * across the whole game.
     */
    private static boolean votedYesInRound(
            NominationRecord nr,
            List<VoteRecord> votes,
            String voterSlot) {
        for (VoteRecord v : votes) {
            boolean sameRound = nr.id() > 0 ? v.id() == nr.id() : nr.nomineeSlot().equals(v.nomineeSlot());
            if (sameRound && v.yes() && voterSlot.equals(v.voterSlot())) return true;
        }
        return false;
    }

    /**
     * Maps a slot to the stored PlayerData, returning null when the slot is unknown or the name
     * cannot be resolved.
     */
    private static PlayerData dataForSlot(
            MinecraftServer server,
            PlayerDataState state,
            Map<String, PlayerEntry> bySlot,
            String slot) {
        PlayerEntry pe = bySlot.get(slot);
        if (pe == null) return null;
        UUID uuid = resolveUuid(server, pe.mcName());
        return uuid == null ? null : state.getOrCreate(uuid);
    }

    /**
     * A nominee counts as executed if their slot is in executedSlots or, failing that, if the
     * online player found by name carries the executed-today tag.
     */
    private static boolean wasExecuted(
            MinecraftServer server,
            PlayerEntry nominee,
            Set<String> executedSlots) {
        if (nominee == null) return false;
        if (executedSlots != null && nominee.slotId() != null && executedSlots.contains(nominee.slotId())) {
            return true;
        }
        // The tag fallback only works while the nominee is online; an offline player outside
        // executedSlots is treated as not executed.
        class_3222 online = server.method_3760().method_14566(nominee.mcName());
        return online != null && online.method_5752().contains("clock.executed-today");
    }

    private static boolean isGood(PlayerEntry pe) {
        return pe != null && "good".equalsIgnoreCase(pe.team());
    }

    private static boolean isEvil(PlayerEntry pe) {
        return pe != null && "evil".equalsIgnoreCase(pe.team());
    }

    /**
     * Teams must match ignoring case and the first team must be non-empty, so two players with
     * blank teams are not on the same team.
     */
    private static boolean sameTeam(PlayerEntry a, PlayerEntry b) {
        return a != null
                && b != null
                && a.team() != null
                && !a.team().isEmpty()
                && a.team().equalsIgnoreCase(b.team());
    }

    /**
     * Only a good/evil pair counts as opposing; any other team value on either side yields false.
     */
    private static boolean opposingTeams(PlayerEntry a, PlayerEntry b) {
        return a != null
                && b != null
                && ((isGood(a) && isEvil(b)) || (isEvil(a) && isGood(b)));
    }

    /**
     * Compares normalized role names, so a null role never equals a non-empty name.
     */
    private static boolean isRole(PlayerEntry pe, String roleName) {
        return normalizeRole(pe == null ? null : pe.role()).equals(normalizeRole(roleName));
    }

    /**
     * Trims, drops one leading "the " and keeps lowercase letters and digits: " The Scarlet-Woman"
     * becomes "scarletwoman".
     */
    private static String normalizeRole(String role) {
        if (role == null) return "";
        String stripped = role.trim();
        if (stripped.toLowerCase().startsWith("the ")) stripped = stripped.substring(4);
        return stripped.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /**
     * Tally of one voting round, or of all votes against one nominee when no round id is
     * available.
     */
    private record VoteSummary(
            int yesVotes,
            int noVotes,
            String firstYesVoterSlot,
            String lastYesVoterSlot) {
        int totalVotes() { return yesVotes + noVotes; }

        boolean hasVotes() { return totalVotes() > 0; }

        boolean hasFiveYesVotes() { return yesVotes >= 5; }

        /**
         * At least three yes and no no votes; two yes with no no does not qualify.
         */
        boolean isUnanimousYesExecution() { return yesVotes >= 3 && noVotes == 0; }

        /**
         * At least three yes with exactly one no; for example 4 yes and 1 no qualifies, 4 yes and
         * 2 no does not.
         */
        boolean isLoneNoAgainstYesMob() { return yesVotes >= 3 && noVotes == 1; }
    }

    /**
     * A positive id identifies the voting round and links to VoteRecord ids; zero or below falls
     * back to matching by nominee slot.
     */
    public record NominationRecord(int id, String nominatorSlot, String nomineeSlot) {}

    /**
     * One ballot; id follows the same rule as NominationRecord.id.
     */
    public record VoteRecord(int id, String voterSlot, String nomineeSlot, boolean yes) {}

    /**
     * Increments the storytold-games count for the storyteller and checks
     * achievements against it. Returns the new count.
     */
    public static int recordStorytoldGame(MinecraftServer server, UUID storytellerUuid, String storytellerName) {
        // Without a UUID nothing is recorded, stats are left unchanged and the returned count is
        // 0.
        if (storytellerUuid == null) return 0;
        PlayerDataState state = PlayerDataState.get(server);
        PlayerData data = state.getOrCreate(storytellerUuid);

        // Snapshot is taken before the storytold count is incremented, matching the
        // before-this-game rule of GameContext.
        int prevWinStreak = data.getCurrentWinStreak();
        int prevLossStreak = data.getCurrentLossStreak();
        String prevRole = data.getLastGameRole();
        String prevTeam = data.getLastGameTeam();
        boolean prevWon = data.wasLastGameWon();
        data.incrementGamesStorytold();

        class_3222 online = server.method_3760().method_14602(storytellerUuid);
        String displayName = storytellerName;
        // Name fallback order: the supplied name, then the online player's profile name, then the
        // UUID text.
        if (displayName == null || displayName.isBlank()) {
            displayName = online != null ? online.method_7334().getName() : storytellerUuid.toString();
        }

        // The storyteller gets an empty role, category and team, a loss and a draw result, so only
        // conditions based on stats such as the storytold count can match.
        GameContext ctx = new GameContext(
                storytellerUuid,
                displayName,
                "",
                "",
                "",
                false,
                false,
                data,
                GameResult.DRAW,
                prevWinStreak,
                prevLossStreak,
                prevRole,
                prevTeam,
                prevWon);
        evaluateAndUnlock(server, displayName, data, ctx);

        state.method_80();

        // The running count is reported only to an online storyteller, after state.method_80 has
        // been called.
        if (online != null) {
            online.method_7353(
                    class_2561.method_43470("Storytold games: " + data.getGamesStorytold())
                            .method_27692(class_124.field_1075),
                    false);
        }

        return data.getGamesStorytold();
    }

    /**
     * Unlocks the achievement with the given path if the player does not have it yet,
     * awarding the gold reward once and announcing the unlock.
     */
    public static boolean grantAchievementIfMissing(MinecraftServer server, UUID uuid, String playerName,
            String achievementPath) {
        // Returns false without touching state for a null UUID, a null or empty path, an unknown
        // id or an achievement already held.
        if (uuid == null || achievementPath == null || achievementPath.isEmpty()) {
            return false;
        }

        // Paths are resolved in the "clocktower_levels" namespace, so the caller passes only the
        // path part.
        class_2960 id = class_2960.method_60655("clocktower_levels", achievementPath);
        Achievement achievement = AchievementsRegistry.byId(id);
        if (achievement == null) {
            return false;
        }

        PlayerDataState state = PlayerDataState.get(server);
        PlayerData data = state.getOrCreate(uuid);
        if (data.hasAchievement(id)) {
            return false;
        }

        // Unlock and gold come before method_80 and the broadcast, so the announcement follows the
        // state update.
        data.unlockAchievement(id);
        rewardAchievementGold(server, uuid, data);
        state.method_80();

        String displayName = playerName == null || playerName.isBlank() ? uuid.toString() : playerName;
        broadcastUnlock(server, displayName, achievement);
        return true;
    }

    /**
     * Tests every registered achievement in registry order against the context and unlocks each
     * one that is not held and whose condition holds. It does not call method_80 itself, so the
     * caller must do so afterwards.
     */
    private static void evaluateAndUnlock(
            MinecraftServer server, String playerName, PlayerData data, GameContext ctx) {
        // Several achievements can unlock in one call, each adding its own gold and broadcast.
        for (Achievement a : AchievementsRegistry.all()) {
            if (data.hasAchievement(a.id())) continue;
            if (!a.condition().test(ctx)) continue;
            data.unlockAchievement(a.id());
            rewardAchievementGold(server, ctx.playerUuid(), data);
            broadcastUnlock(server, playerName, a);
        }
    }

    /**
     * Gold is added to PlayerData first, so it is kept even when the cosmetics call below fails or
     * is skipped.
     */
    public static void rewardAchievementGold(MinecraftServer server, UUID uuid, PlayerData data) {
        if (server == null || uuid == null || data == null) return;
        data.addGold(ACHIEVEMENT_GOLD_REWARD);

        // The cosmetics API is reached by reflection only when that mod is loaded, so this mod has
        // no compile-time dependency on it.
        try {
            if (!FabricLoader.getInstance().isModLoaded("clocktower_cosmetics")) return;
            Class<?> api = Class.forName("com.example.clocktowercosmetics.api.ClocktowerCosmeticsApi");
            Method grantGold = api.getMethod(
                    "grantGold", MinecraftServer.class, UUID.class, int.class, String.class);
            grantGold.invoke(null, server, uuid, ACHIEVEMENT_GOLD_REWARD, "Achievement");
        } catch (ClassNotFoundException ignored) {
            // Levels can run without the cosmetics mod.
        } catch (Throwable t) {
            // Any other failure, such as a missing method or an exception inside grantGold, is
            // logged and swallowed so achievement evaluation continues.
            ClocktowerLevelsMod.LOGGER.warn(
                    "[{}] failed to grant achievement gold: {}",
                    "clocktower_levels",
                    t.toString());
        }
    }

    /**
     * Builds a bracketed achievement name carrying the achievement's description in its style and
     * sends "player has earned the achievement [name]" to the server's player list.
     */
    private static void broadcastUnlock(MinecraftServer server, String playerName, Achievement a) {
        class_2561 bracketed = class_2561.method_43470("[").method_27692(class_124.field_1080)
                .method_10852(a.displayName().method_27661().method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080))
                .method_27694(style -> style.method_10949(
                        new class_2568(class_2568.class_5247.field_24342, a.description())));

        // The player name is shown as given, which may be a UUID string when no name could be
        // found.
        class_2561 msg = class_2561.method_43470(playerName).method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(" has earned the achievement ").method_27692(class_124.field_1080))
                .method_10852(bracketed);

        // The announcement is also written to the server log with the achievement id.
        server.method_3760().method_43514(msg, false);
        ClocktowerLevelsMod.LOGGER.info("[{}] {} unlocked achievement {}",
                "clocktower_levels", playerName, a.id());
    }

    /**
     * Null means the player is not online, and then no death is recorded.
     */
    private static boolean playerDiedInGame(MinecraftServer server, String mcName) {
        class_3222 online = server.method_3760().method_14566(mcName);
        if (online == null) return false;
        return online.method_5752().contains(DEAD_TAG);
    }

    /**
     * Tries the online player first, then the server's profile lookup by name, and returns null
     * when neither yields a profile.
     */
    private static UUID resolveUuid(MinecraftServer server, String name) {
        if (name == null || name.isEmpty()) return null;
        class_3222 online = server.method_3760().method_14566(name);
        if (online != null) return online.method_5667();
        // Without that lookup source, offline players cannot be resolved, so their records are
        // skipped by every caller.
        if (server.method_3793() != null) {
            return server.method_3793()
                    .method_14515(name)
                    .map(GameProfile::getId)
                    .orElse(null);
        }
        return null;
    }
}
