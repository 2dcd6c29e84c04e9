package com.example.clocktowerlevels.xp;

/**
 * XP curve for levels.
 *
 * <p>The curve is a closed-form quadratic: {@code XP(level) = a*level^2 + b*level}
 * with {@code a = 3, b = 50}. This is the XP <em>required to reach</em> the given level,
 * measured from level 0.
 *
 * <p>Total XP required to reach level 50 is {@code 10000}.
 */
public final class LevelFormula {

    /** Maximum level a player can reach. */
    public static final int MAX_LEVEL = 50;

    /** Coefficient on the {@code level^2} term. */
    public static final long QUADRATIC = 3L;

    /** Coefficient on the {@code level} term. */
    public static final long LINEAR = 50L;

    private LevelFormula() {
    }

    /**
     * Returns the cumulative XP required to reach the given level.
     *
     * <p>Level 0 (and below) requires 0 XP.
     *
     * @param level the target level (non-negative)
     * @return cumulative XP needed
     */
    public static long xpRequiredForLevel(int level) {
        // Zero and negative levels both cost 0 XP.
        if (level <= 0) {
            return 0;
        }
        long lvl = level;
        // Worked in long so the square cannot overflow int. Example: level 10 needs 3*100 + 50*10
        // = 800.
        return QUADRATIC * lvl * lvl + LINEAR * lvl;
    }

    /**
     * Returns the XP still needed from the player's current level to the next level.
     *
     * @param currentLevel the player's current level (0..{@link #MAX_LEVEL})
     * @return XP needed to advance one level, or 0 if already at {@link #MAX_LEVEL}
     */
    public static long xpToNextLevel(int currentLevel) {
        if (currentLevel >= MAX_LEVEL) {
            return 0;
        }
        // Each step costs 6*level + 53: level 0 to 1 needs 53, level 49 to 50 needs 10000 - 9653 =
        // 347.
        return xpRequiredForLevel(currentLevel + 1) - xpRequiredForLevel(currentLevel);
    }

    /**
     * Computes the level implied by a cumulative XP total.
     *
     * <p>Solves {@code 3L*level^2 + 50L*level = xp} using the quadratic formula for
     * the positive root, then floors the result. A small correction loop ensures the
     * returned level is consistent with {@link #xpRequiredForLevel(int)} even under
     * floating point error near integer thresholds.
     *
     * @param xp cumulative XP (non-negative)
     * @return the highest level {@code L} in {@code [0, MAX_LEVEL]} such that
     *         {@code xpRequiredForLevel(L) <= xp}
     */
    public static int levelFromXp(long xp) {
        if (xp <= 0) {
            return 0;
        }
        // Solve 3L^2 + 50L - xp = 0 -> L = (-50 + sqrt(2500 + 12*xp)) / 6
        double a = QUADRATIC;
        double b = LINEAR;
        double disc = b * b + 4.0 * a * (double) xp;
        // Example: xp 800 gives disc 2500 + 9600 = 12100, sqrt 110, root (110 - 50) / 6 = 10.
        double root = (-b + Math.sqrt(disc)) / (2.0 * a);
        int level = (int) Math.floor(root);
        // Correct any floating point drift.
        while (xpRequiredForLevel(level + 1) <= xp) {
            level++;
        }
        while (level > 0 && xpRequiredForLevel(level) > xp) {
            level--;
        }
        // Every total above 10000 still reports level 50.
        if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        }
        return Math.max(0, level);
    }

    /**
     * Returns the fraction of progress the player has made toward the next level, as a
     * value in {@code [0.0, 1.0)} (or {@code 1.0} when at {@link #MAX_LEVEL}).
     *
     * @param totalXp cumulative XP for the player
     * @return progress in {@code [0, 1]}
     */
    public static double progressToNextLevel(long totalXp) {
        int level = levelFromXp(totalXp);
        if (level >= MAX_LEVEL) {
            return 1.0;
        }
        long base = xpRequiredForLevel(level);
        long next = xpRequiredForLevel(level + 1);
        long span = next - base;
        if (span == 0) {
            return 0.0;
        }
        // Example: 900 XP is level 10 (base 800, next 913), giving 100 / 113, about 0.885.
        return (double) (totalXp - base) / (double) span;
    }
}
