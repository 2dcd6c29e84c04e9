package com.example.clocktowerlevels.dream.display;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses which trial leaderboard boards are shown: one board per physical position
 * (dimension and block), the one with the highest priority.
 */
public final class DisplayPlacementPolicy {
    private DisplayPlacementPolicy() {}

    public record Candidate(String key, String dimension, String type, double x, double y, double z, int priority) {}

    public static List<Candidate> select(List<Candidate> candidates) {
        Map<String, Candidate> byPosition = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            String position = physicalKey(candidate);
            Candidate current = byPosition.get(position);
            // Higher priority wins; equal priorities keep the smaller key so the choice is stable.
            if (current == null || candidate.priority() > current.priority()
                    || (candidate.priority() == current.priority() && candidate.key().compareTo(current.key()) < 0)) {
                byPosition.put(position, candidate);
            }
        }
        return new ArrayList<>(byPosition.values());
    }

    public static String physicalKey(Candidate candidate) {
        return candidate.dimension() + "@" + (int) Math.floor(candidate.x()) + "," + (int) Math.floor(candidate.y()) + "," + (int) Math.floor(candidate.z());
    }
}
