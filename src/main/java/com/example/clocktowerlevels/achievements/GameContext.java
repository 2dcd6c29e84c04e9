package com.example.clocktowerlevels.achievements;

import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.feedback.GameResult;

import java.util.UUID;

/**
 * Per-player snapshot passed to every achievement condition during evaluation.
 *
 * <p>{@code stats} already reflects this game's stat increments.
 */
public record GameContext(
        UUID playerUuid,
        String playerName,
        String role,
        String roleCategory,
        String team,
        boolean won,
        boolean died,
        PlayerData stats,
        GameResult result,
        /** Streak counts before this game was applied. */
        int previousWinStreak,
        int previousLossStreak,
        /** Last role/team/outcome before this game was applied. */
        String previousRole,
        String previousTeam,
        boolean previousWon) {

    /** Case-insensitive match on the role name, ignoring a leading "the" and non-alphanumerics. */
    public boolean wonAs(String roleName) {
        // Always false for a game that wasn't won. The role match ignores case, a leading "the"
        // and punctuation, the same rule as AchievementsManager.normalizeRole.
        if (!won || role == null || roleName == null) return false;
        return normalize(role).equals(normalize(roleName));
    }

    /**
     * The team is compared ignoring case. A null team gives false.
     */
    public boolean wonAsGood() {
        return won && "good".equalsIgnoreCase(team);
    }

    public boolean wonAsEvil() {
        return won && "evil".equalsIgnoreCase(team);
    }

    /**
     * Example: "The Fortune Teller" gives "fortuneteller". Keep this in step with
     * AchievementsManager.normalizeRole.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        String stripped = s.trim();
        if (stripped.toLowerCase().startsWith("the ")) stripped = stripped.substring(4);
        return stripped.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
