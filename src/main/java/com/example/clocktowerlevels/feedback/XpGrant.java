package com.example.clocktowerlevels.feedback;

import java.util.Objects;

/** A pending XP grant plus a short reason string for feedback. */
public record XpGrant(long amount, String reason) {
    /**
     * Only reason is validated. The amount may be zero or negative.
     */
    public XpGrant { Objects.requireNonNull(reason, "reason"); }
}
