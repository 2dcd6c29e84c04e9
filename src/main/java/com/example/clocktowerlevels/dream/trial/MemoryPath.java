/*
 * Generates a memory-trial route down a grid one row at a time. Each row first repeats the current
 * column, then may add one sideways step that never undoes the previous row's step and never
 * leaves the grid. Width and rows are clamped to at least 1, and the returned list is
 * unmodifiable.
 */
package com.example.clocktowerlevels.dream.trial;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Pure path generation for dream memory trials, kept independent of Minecraft runtime state. */
public final class MemoryPath {
    private MemoryPath() {}

    public record Step(int col, int row) {}

    public static List<Step> generate(int width, int rows, RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        int safeWidth = Math.max(1, width);
        int safeRows = Math.max(1, rows);
        List<Step> steps = new ArrayList<>();
        int col = random.nextInt(safeWidth);
        int previousHorizontal = 0;
        steps.add(new Step(col, 0));
        for (int row = 1; row < safeRows; row++) {
            steps.add(new Step(col, row));
            int move = chooseSidewaysMove(col, safeWidth, previousHorizontal, random);
            if (move != 0) {
                col += move;
                steps.add(new Step(col, row));
            }
            previousHorizontal = move;
        }
        return List.copyOf(steps);
    }

    private static int chooseSidewaysMove(int col, int width, int previousHorizontal, RandomGenerator random) {
        // Moves are tried in order, with 0 last unless a 30% roll puts it first. With width 3,
        // column 2 and a previous move of +1, -1 is a reversal and +1 leaves the grid, so 0 is
        // returned.
        int[] moves = random.nextBoolean() ? new int[] {-1, 1, 0} : new int[] {1, -1, 0};
        if (random.nextInt(100) < 30) moves = random.nextBoolean() ? new int[] {0, -1, 1} : new int[] {0, 1, -1};
        for (int move : moves) {
            if (move != 0 && previousHorizontal != 0 && move == -previousHorizontal) continue;
            int next = col + move;
            if (next >= 0 && next < width) return move;
        }
        return 0;
    }
}
