package com.example.clocktowerlevels.data;

/**
 * Immutable result of applying one game outcome to a player's win streak, best streak and loss
 * streak.
 */
public record StreakProgress(int wins, int best, int losses) {

    public static StreakProgress advance(int currentWins, int currentBest, int currentLosses, boolean won) {
        // Worked example: from (2, 5, 0), a win gives (3, 5, 0) and a loss gives (0, 5, 1).
        int nextWins = won ? currentWins + 1 : 0;
        return new StreakProgress(nextWins, Math.max(currentBest, nextWins), won ? 0 : currentLosses + 1);
    }
}
