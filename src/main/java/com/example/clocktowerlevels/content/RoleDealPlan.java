/*
 * Turns stack counts into a random deal: each stack index is repeated as many times as that stack
 * has tokens, and the list is then shuffled. The result holds one stack index per seated player.
 */
package com.example.clocktowerlevels.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.random.RandomGenerator;

public final class RoleDealPlan {
    private RoleDealPlan() {}

    public static List<Integer> chooseUnits(List<Integer> stackCounts, int players, RandomGenerator random) {
        if (players < 1 || players > 12) throw new IllegalArgumentException("Deal needs 1-12 seated players.");
        List<Integer> units = new ArrayList<>();
        for (int i = 0; i < stackCounts.size(); i++) {
            int count = stackCounts.get(i);
            // Each stack must hold 1-64 tokens and the running total may not pass 768, checked
            // before expanding the stack.
            if (count < 1 || count > 64 || units.size() + count > 768)
                throw new IllegalArgumentException("Invalid or excessive token count.");
            for (int j = 0; j < count; j++) units.add(i);
        }
        // The total must equal the player count. For example, counts [2, 1] with 3 players give
        // [0, 0, 1] before shuffling.
        if (units.size() != players)
            throw new IllegalArgumentException("Need exactly " + players + " token copies, but found " + units.size()
                    + ". Remove extra tokens or add missing ones first.");
        // Fisher-Yates shuffle of the stack indices
        for (int i = units.size() - 1; i > 0; i--) Collections.swap(units, i, random.nextInt(i + 1));
        // The returned list cannot be modified.
        return List.copyOf(units);
    }
}
