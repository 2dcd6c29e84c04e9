/*
 * Picks the lowest seat from 1 to 12 that is neither online nor reserved; when all twelve are
 * taken it throws with a message for the user.
 */
package com.example.clocktowerlevels.storyteller;

import java.util.Set;

public final class TravellerSeatPolicy {
    private TravellerSeatPolicy() {}

    public static int firstFree(Set<Integer> online, Set<Integer> reserved) {
        for (int seat = 1; seat <= 12; seat++) if (!online.contains(seat) && !reserved.contains(seat)) return seat;
        throw new IllegalArgumentException("All 12 seats are occupied or reserved. Travellers need a free board seat; offline players are not replaced.");
    }
}
