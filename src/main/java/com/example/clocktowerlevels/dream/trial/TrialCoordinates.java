/*
 * Checks and shifts block coordinates held in int arrays whose first three entries are x, y and z;
 * any further entries are ignored.
 */
package com.example.clocktowerlevels.dream.trial;

public final class TrialCoordinates {
    private TrialCoordinates() {}

    public static boolean valid(int[] p) {
        return p != null && p.length >= 3;
    }

    public static int[] translate(int[] p, int dx, int dy, int dz) {
        if (!valid(p)) throw new IllegalArgumentException("Target needs x, y and z");
        // Math.addExact throws ArithmeticException if a shifted value would overflow int, and the
        // result always has exactly three entries.
        return new int[]{Math.addExact(p[0], dx), Math.addExact(p[1], dy), Math.addExact(p[2], dz)};
    }
}
