/*
 * Builds top-five text leaderboards for each configured trial spot and shows them as managed
 * displays in the spot's world. buildSnapshot turns the stored per-player bests into a titled text
 * block. snapshotAndRefresh and retargetActiveLeaderboard cache those blocks per spot key in
 * DreamStateStore and then call refreshDisplays. refreshDisplays ranks every usable spot and lets
 * DisplayPlacementPolicy drop overlapping ones. It draws the survivors from their cached snapshot,
 * building one if none is stored, and records in a static counter how many spots were dropped.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.display.DisplayPlacementPolicy;
import com.example.clocktowerlevels.dream.display.ManagedDreamDisplays;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Creates/refreshes top-5 dream trial leaderboard displays from the shared DreamStateStore.
 */
public final class DreamTrialLeaderboard {
    /**
     * Number of spots dropped by DisplayPlacementPolicy.select in the most recent refreshDisplays
     * call; zero until the first call.
     */
    private static int suppressedOverlaps;

    private DreamTrialLeaderboard() {}

    /**
     * Rebuilds the snapshot for every stored spot key before redrawing, so every display drawn by
     * this call uses freshly built text.
     */
    public static void snapshotAndRefresh(MinecraftServer server) {
        DreamStateStore store = DreamStateStore.get(server);
        for (String key : store.trialLeaderboardSpots().keySet()) {
            store.setTrialLeaderboardSnapshot(key, buildSnapshot(server, key));
        }
        refreshDisplays(server);
    }

    /**
     * Points a spot at the given type and id for the owner whose dream position the player stands
     * on. If the player is outside a dream or the position has no owner, it uses the owner in the
     * player's own state. Only the retargeted key is rebuilt, and a blank key from the store skips
     * both the rebuild and the redraw.
     */
    public static void retargetActiveLeaderboard(class_3222 player, String type, String id) {
        if (player == null || player.method_5682() == null || type == null || id == null) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        UUID owner = null;
        if (DreamTeleportManager.isInDream(player)) {
            DreamStateStore.DreamOwner dreamOwner = store.ownerForDreamPosition(player.method_24515());
            if (dreamOwner != null) owner = dreamOwner.owner;
        }
        if (owner == null) owner = state == null ? null : state.owner;
        String key = store.retargetTrialLeaderboardSpot(owner, type, id);
        if (!key.isBlank()) {
            store.setTrialLeaderboardSnapshot(key, buildSnapshot(player.method_5682(), key));
            refreshDisplays(player.method_5682());
        }
    }

    public static int suppressedOverlaps() { return suppressedOverlaps; }

    public static void refreshDisplays(MinecraftServer server) {
        DreamStateStore store = DreamStateStore.get(server);
        List<DisplayPlacementPolicy.Candidate> candidates = new ArrayList<>();
        for (Map.Entry<String, DreamStateStore.TrialLeaderboardSpot> entry : store.trialLeaderboardSpots().entrySet()) {
            DreamStateStore.TrialLeaderboardSpot spot = entry.getValue();
            // Disabled spots and spots with a NaN or infinite coordinate are left out entirely, so
            // they count neither as chosen nor as suppressed.
            if (spot == null || !spot.enabled || !Double.isFinite(spot.x) || !Double.isFinite(spot.y) || !Double.isFinite(spot.z)) continue;
            String key = entry.getKey();
            // Keys are either "type:id" or a bare id, and a bare id takes its type from the trial
            // definition, or "trial" when there is none; "Fishing:F1" gives type "fishing" and id
            // "F1".
            int colon = key.indexOf(':');
            String id = colon >= 0 ? key.substring(colon + 1) : key;
            DreamStateStore.TrialDefinition def = store.trial(id);
            String type = colon >= 0 ? baseType(key.substring(0, colon)) : (def == null ? "trial" : baseType(def.type));
            // Ids starting with "owner_" start at priority 20. A spot in the dream world gains 40
            // when it shows the trial its dream owner has equipped, else selected, with archery
            // falling back to A1. "archery:A1" in a dream whose owner picked nothing scores 0 + 40
            // = 40.
            int priority = id.startsWith("owner_") ? 20 : 0;
            if (DreamTeleportManager.DREAM_WORLD_KEY.method_29177().toString().equals(spot.dimension)) {
                DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(class_2338.method_49637(spot.x, spot.y, spot.z));
                if (owner != null) {
                    String selected = store.equippedTrial(owner.owner, owner.owner, type);
                    if (selected.isBlank()) selected = store.selectedTrial(owner.owner, type);
                    if (selected.isBlank() && type.equals("archery")) selected = "A1";
                    if (DreamStateStore.baseTrialId(id).equalsIgnoreCase(DreamStateStore.baseTrialId(selected))) priority += 40;
                }
            }
            candidates.add(new DisplayPlacementPolicy.Candidate(key, spot.dimension, type, spot.x, spot.y, spot.z, priority));
        }
        // The gap between candidates and the chosen list is what suppressedOverlaps reports.
        List<DisplayPlacementPolicy.Candidate> chosen = DisplayPlacementPolicy.select(candidates);
        suppressedOverlaps = candidates.size() - chosen.size();
        Set<String> groups = new HashSet<>();
        for (DisplayPlacementPolicy.Candidate candidate : chosen) {
            class_2960 dimension = class_2960.method_12829(candidate.dimension());
            // A chosen spot whose dimension id does not parse, or names no loaded world, is
            // skipped without counting as suppressed, and its group is not added to the kept set.
            if (dimension == null) continue;
            class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
            if (world == null) continue;
            String snapshot = store.trialLeaderboardSnapshot(candidate.key());
            // Missing or blank snapshots are built here and cached in the store, so later
            // refreshes reuse them.
            if (snapshot == null || snapshot.isBlank()) {
                snapshot = buildSnapshot(server, candidate.key());
                store.setTrialLeaderboardSnapshot(candidate.key(), snapshot);
            }
            // Groups are named by physical position rather than by key, so keys that
            // DisplayPlacementPolicy maps to the same physical key share one display group.
            String group = "trial:" + DisplayPlacementPolicy.physicalKey(candidate);
            groups.add(group);
            ManagedDreamDisplays.replaceGroup(world, group, List.of(new ManagedDreamDisplays.Spec(
                "board", "clock.dream_trial_leaderboard", candidate.x(), candidate.y(), candidate.z(),
                jsonText(snapshot), 320, 1.0, 0.0f, 0x7F000000, true, 0.75f)));
        }
        // Hands over every group drawn in this pass with the same "trial:" prefix used above; the
        // two prefixes have to match for the drawn groups to be the ones retained.
        ManagedDreamDisplays.retainGroups("trial:", groups);
    }

    /**
     * Builds a title line, a heading, then up to five ranked lines. A key with a leading colon
     * keeps the whole key as the id, because only a colon past index 0 splits it.
     */
    public static String buildSnapshot(MinecraftServer server, String key) {
        DreamStateStore store = DreamStateStore.get(server);
        String requestedType = "";
        String requestedId = key;
        int colon = key.indexOf(':');
        if (colon > 0) {
            requestedType = key.substring(0, colon).toLowerCase(Locale.ROOT);
            requestedId = key.substring(colon + 1);
        }
        DreamStateStore.TrialDefinition def = store.trial(requestedId);
        // When no definition has the exact id, the first definition with the same base id is used
        // instead, and it must also match the base type if one was given. Map iteration order
        // decides among several matches.
        if (def == null) {
            for (DreamStateStore.TrialDefinition candidate : store.trials().values()) {
                if (DreamStateStore.baseTrialId(candidate.id).equals(DreamStateStore.baseTrialId(requestedId))
                    && (requestedType.isBlank() || baseType(candidate.type).equals(requestedType))) {
                    def = candidate;
                    break;
                }
            }
        }
        String requestedBaseId = DreamStateStore.baseTrialId(requestedId);
        // The normalised puzzle id is adopted only when a definition exists for it; otherwise the
        // requested id and definition stand.
        if ("puzzle".equals(requestedType)) {
            String normalizedPuzzleId = PuzzleTrial.normalizePuzzleLeaderboardId(store, requestedBaseId);
            DreamStateStore.TrialDefinition normalizedDef = store.trial(normalizedPuzzleId);
            if (normalizedDef != null) {
                requestedId = normalizedPuzzleId;
                requestedBaseId = DreamStateStore.baseTrialId(normalizedPuzzleId);
                def = normalizedDef;
            }
        }
        String title = leaderboardTitle(requestedType, requestedBaseId, def);
        // Fishing and puzzle boards rank higher values first, and every other board ranks lower
        // values (times in ticks) first. Only puzzle boards label values as steps.
        boolean highIsGood = requestedType.equals("fishing") || requestedType.equals("puzzle")
            || (def != null && def.type != null && (def.type.toLowerCase(Locale.ROOT).startsWith("fishing") || def.type.toLowerCase(Locale.ROOT).startsWith("puzzle")));
        boolean puzzleScore = requestedType.equals("puzzle")
            || (def != null && def.type != null && def.type.toLowerCase(Locale.ROOT).startsWith("puzzle"));
        Map<UUID, Long> bestByPlayer = new LinkedHashMap<>();
        // Best keys have the form "uuid:trialId". Entries are skipped if the UUID does not parse,
        // the value is zero or less, the base id differs, or a type was requested and the base
        // type differs. Variants sharing a base id collapse to one best value per player.
        for (Map.Entry<String, Long> entry : store.trialBests().entrySet()) {
            UUID uuid = parseUuid(entry.getKey());
            if (uuid == null) continue;
            String entryTrial = trialIdFromBestKey(entry.getKey());
            if (entry.getValue() <= 0L) continue;
            if (!DreamStateStore.baseTrialId(entryTrial).equals(requestedBaseId)) continue;
            if (!requestedType.isBlank() && !defTypeForTrial(store, entryTrial).equals(requestedType)) continue;
            Long old = bestByPlayer.get(uuid);
            if (old == null || (highIsGood ? entry.getValue() > old : entry.getValue() < old)) bestByPlayer.put(uuid, entry.getValue());
        }
        List<Map.Entry<UUID, Long>> entries = new ArrayList<>(bestByPlayer.entrySet());
        // List.sort is stable, so players with equal values keep the store's iteration order,
        // which the LinkedHashMap preserves.
        entries.sort(highIsGood ? Comparator.<Map.Entry<UUID, Long>>comparingLong(Map.Entry::getValue).reversed() : Comparator.comparingLong(Map.Entry::getValue));
        StringBuilder sb = new StringBuilder(title)
            .append(puzzleScore ? "\nHighest Scores\n" : highIsGood ? "\nTop Catches\n" : "\nTop Times\n");
        if (entries.isEmpty()) return sb.append(puzzleScore ? "No scores yet" : highIsGood ? "No catches yet" : "No times yet").toString();
        int rank = 1;
        for (Map.Entry<UUID, Long> entry : entries) {
            UUID uuid = entry.getKey();
            // Names come from the server's profile lookup when present, otherwise from the first
            // eight characters of the UUID.
            String name = server.method_3793() == null ? uuid.toString().substring(0, 8)
                : server.method_3793().method_14512(uuid).map(profile -> profile.getName()).orElse(uuid.toString().substring(0, 8));
            sb.append(rank).append(". ").append(clean(name)).append(" - ")
                .append(puzzleScore ? entry.getValue() + " steps" : highIsGood ? entry.getValue() + " catches" : formatTicks(entry.getValue()))
                .append("\n");
            // rank is tested before it is incremented, so the loop stops after the fifth line;
            // with three players all three are printed.
            if (rank++ >= 5) break;
        }
        return sb.toString();
    }

    /**
     * Puzzle boards get a fixed title chosen by base-id prefix or a "puzzle:simon" definition
     * type, else "Puzzle" plus the id. Other boards prefer the definition's type over the
     * requested one, so a requested "parkour" with no definition and base id P1 gives "Parkour
     * P1".
     */
    private static String leaderboardTitle(String requestedType, String requestedBaseId, DreamStateStore.TrialDefinition def) {
        String base = DreamStateStore.baseTrialId(requestedBaseId == null ? "" : requestedBaseId).toLowerCase(Locale.ROOT);
        String type = requestedType == null ? "" : requestedType.toLowerCase(Locale.ROOT);
        String defType = def == null || def.type == null ? "" : def.type.toLowerCase(Locale.ROOT);
        if ("puzzle".equals(type) || defType.startsWith("puzzle")) {
            if (base.startsWith("sound_")) return "Sound Puzzle";
            if (base.startsWith("memory_")) return "Memory Puzzle";
            if (base.startsWith("simon_") || defType.startsWith("puzzle:simon")) return "Simon Says";
            return "Puzzle " + requestedBaseId;
        }
        String titleType = requestedType == null || requestedType.isBlank() ? (def == null ? "Dream Trial" : prettyType(def.type)) : prettyType(def == null ? requestedType : def.type);
        return titleType + " " + requestedBaseId;
    }

    /**
     * Returns null when the key has no colon, starts with one, or has a prefix that is not a valid
     * UUID, so such best entries are ignored.
     */
    private static UUID parseUuid(String key) {
        int idx = key.indexOf(':');
        if (idx <= 0) return null;
        try { return UUID.fromString(key.substring(0, idx)); } catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Returns everything after the first colon; a key without one is returned whole.
     */
    private static String trialIdFromBestKey(String key) {
        int idx = key.indexOf(':');
        return idx <= 0 ? key : key.substring(idx + 1);
    }

    /**
     * Uses the exact definition first, then the first one with the same base id in iteration
     * order. An unknown trial yields an empty type, which never equals a non-blank requested type.
     */
    private static String defTypeForTrial(DreamStateStore store, String trialId) {
        DreamStateStore.TrialDefinition def = store.trial(trialId);
        if (def != null) return baseType(def.type);
        String base = DreamStateStore.baseTrialId(trialId);
        for (DreamStateStore.TrialDefinition candidate : store.trials().values()) {
            if (DreamStateStore.baseTrialId(candidate.id).equals(base)) return baseType(candidate.type);
        }
        return "";
    }

    /**
     * Lower-cased text before the first colon, so "Puzzle:simon" becomes "puzzle"; null gives an
     * empty string.
     */
    private static String baseType(String type) {
        if (type == null) return "";
        String base = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        return base.toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown or blank types display as "Dream Trial".
     */
    private static String prettyType(String type) {
        if (type == null || type.isBlank()) return "Dream Trial";
        String base = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        return switch (base.toLowerCase(Locale.ROOT)) {
            case "parkour" -> "Parkour";
            case "archery" -> "Archery";
            case "fishing" -> "Fishing";
            case "puzzle" -> type.toLowerCase(Locale.ROOT).startsWith("puzzle:simon") ? "Simon Says" : "Puzzle";
            default -> "Dream Trial";
        };
    }
    /**
     * Divides by 20 ticks per second with two decimals, so 345 ticks becomes "17.25s".
     */
    private static String formatTicks(long ticks) { return String.format(Locale.ROOT, "%.2fs", ticks / 20.0); }
    private static String jsonText(String text) { return "{\"text\":\"" + escapeJson(text) + "\",\"color\":\"light_purple\",\"bold\":true}"; }
    /**
     * Backslashes are doubled first so the backslashes added by later escapes are not doubled
     * again; newlines become \n so the multi-line snapshot stays one JSON string.
     */
    private static String escapeJson(String s) { return (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); }
    /**
     * Strips quotes and backslashes from player names and shows "?" for null.
     */
    private static String clean(String s) { return s == null ? "?" : s.replace("\"", "").replace("\\", ""); }
}
