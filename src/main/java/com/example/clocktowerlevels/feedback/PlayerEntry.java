/*
 * Holds one player's slot, name, role and team for game-end lines; null or empty names fall back
 * to the slot id, roles to "?", and team matches ignoring case.
 */
package com.example.clocktowerlevels.feedback;

/** A player entry for end-of-game summaries. */
public record PlayerEntry(String slotId, String mcName, String role, String team) {

    public String displayName() {
        return mcName != null && !mcName.isEmpty() ? mcName : slotId;
    }

    public String displayRole() {
        return (role != null && !role.isEmpty()) ? role : "?";
    }

    public boolean isEvil() { return "evil".equalsIgnoreCase(team); }
    public boolean isGood() { return "good".equalsIgnoreCase(team); }
}
