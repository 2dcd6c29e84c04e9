/*
 * Turns a finished game into a numbered, stored case file, and turns stored case files back into
 * books. recordGameEnd reserves a number from CaseFileState and builds a plain-text body. The body
 * draws on the participant and winner lists, the clock:game_tracking and clock:phase entries in
 * server storage, the role table and the active script name. It then stores the file and refreshes
 * the case libraries. The body is written section by section into one StringBuilder, and each
 * section helper prints a placeholder line when its data is absent. Slot ids pass through
 * slotName, so a slot held by a known participant also shows that player's name.
 */
package com.example.clocktowerlevels.casefile;

import com.example.clocktowerlevels.book.BotcBookFactory;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.feedback.GameResult;
import com.example.clocktowerlevels.feedback.PlayerEntry;
import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.script.ScriptLibraryState;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

/**
 * Builds case-file books for finished games from the game tracker's stored data and the known roles.
 */
public final class CaseFileManager {
    private static final class_2960 TRACKING_ID = class_2960.method_60655("clock", "game_tracking");
    private static final class_2960 PHASE_ID = class_2960.method_60655("clock", "phase");
    /**
     * Formats in the JVM's default zone, so the timestamp and zone name in a case body follow the
     * server machine's clock settings.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.systemDefault());

    private CaseFileManager() {
    }

    /**
     * Does nothing when server is null. The number is reserved before the body is built, so the
     * number printed inside the body matches the stored file's number and title.
     */
    public static void recordGameEnd(MinecraftServer server, List<PlayerEntry> participants, List<PlayerEntry> winners, GameResult result, String storytellerName) {
        if (server == null) return;

        CaseFileState state = CaseFileState.get(server);
        int number = state.reserveCaseNumber();
        String body = buildCaseBody(server, number, participants, winners, result, storytellerName);

        CaseFileState.CaseFile file = new CaseFileState.CaseFile();
        file.number = number;
        file.createdAtMillis = System.currentTimeMillis();
        file.title = "Case #" + number;
        // summaryLine reads the tracking entry and role table again rather than reusing the ones
        // buildCaseBody loaded, so it gets its own demon lookup.
        file.summary = summaryLine(server, participants, result);
        file.body = body;
        state.add(file);

        // Runs after add, so a refresh sees the case that was just stored.
        DreamDisplayManager.refreshCaseLibraries(server);
    }

    /**
     * Produces one book per stored case, in the order cases() returns them. Each book uses the
     * stored title and body and passes the fixed string "Case Library" as the second argument.
     */
    public static List<class_1799> buildLibraryBooks(MinecraftServer server) {
        List<class_1799> out = new ArrayList<>();
        for (CaseFileState.CaseFile file : CaseFileState.get(server).cases()) {
            out.add(BotcBookFactory.bookFromPlainText(file.title, "Case Library", file.body));
        }
        return out;
    }

    private static String buildCaseBody(MinecraftServer server, int number, List<PlayerEntry> participants, List<PlayerEntry> winners, GameResult result, String storytellerName) {
        // Keyed by slot id in participant order. Entries with a null or blank slot are dropped. A
        // repeated slot id keeps its first position but holds the later entry.
        Map<String, PlayerEntry> bySlot = new LinkedHashMap<>();
        if (participants != null) {
            for (PlayerEntry pe : participants) {
                if (pe == null || pe.slotId() == null || pe.slotId().isBlank()) continue;
                bySlot.put(pe.slotId(), pe);
            }
        }
        // Winners are matched by player name rather than slot, so every participant sharing a
        // winner's name is marked as a winner.
        Set<String> winnerNames = new HashSet<>();
        if (winners != null) {
            for (PlayerEntry pe : winners) {
                if (pe != null) winnerNames.add(pe.mcName());
            }
        }

        class_4565 storage = server.method_22827();
        class_2487 tracking = storage.method_22546(TRACKING_ID);
        // Missing storage entries become empty compounds, so the section helpers and phaseText
        // print their placeholders instead of reading nothing.
        if (tracking == null) tracking = new class_2487();
        class_2487 phase = storage.method_22546(PHASE_ID);
        if (phase == null) phase = new class_2487();

        Map<String, RoleInfo> roles = RoleStorage.allRoles(server);
        String demon = demonLine(participants, tracking, roles);
        String scriptName = ScriptLibraryState.get(server).activeScriptName();
        if (scriptName.isBlank()) scriptName = "unsaved active script";

        StringBuilder out = new StringBuilder();
        out.append("Case #").append(number).append("\n");
        out.append(TIME_FORMAT.format(Instant.now())).append("\n\n");
        out.append("Result: ").append(resultText(result)).append("\n");
        out.append("Script: ").append(scriptName).append("\n");
        out.append("Demon: ").append(demon.isBlank() ? "unknown" : demon).append("\n");
        out.append("Survived until: ").append(phaseText(phase)).append("\n");
        if (storytellerName != null && !storytellerName.isBlank()) {
            out.append("Storyteller: ").append(storytellerName).append("\n");
        }

        out.append("\nPlayers\n");
        out.append("-------\n");
        // With no usable participants only this note is printed, because the loop below has
        // nothing to iterate.
        if (bySlot.isEmpty()) {
            out.append("No player grimoire entries captured.\n");
        }
        for (PlayerEntry pe : bySlot.values()) {
            String role = roleName(pe.role(), roles);
            // Each row reads "slot - name - role - team", with " - winner" added when the name is
            // in winnerNames.
            out.append(pe.slotId()).append(" - ").append(pe.mcName()).append(" - ").append(role).append(" - ").append(pe.team());
            if (winnerNames.contains(pe.mcName())) out.append(" - winner");
            out.append("\n");
        }

        // Both snapshots read from the same tracking entry, under the keys first_roles and
        // latest_roles, and share the same row format.
        appendRoleSnapshot(out, "First roles", tracking, "first_roles", bySlot, roles);
        appendRoleSnapshot(out, "Latest roles", tracking, "latest_roles", bySlot, roles);
        appendNominations(out, tracking, bySlot);
        appendExecutions(out, tracking, bySlot);
        appendVotes(out, tracking, bySlot);
        appendStringList(out, "Marks", tracking, "marks", bySlot);

        out.append("\nStoryteller notes\n");
        out.append("-----------------\n");
        // Always printed; no tracking data feeds this section.
        out.append("No free-text ST notes were captured by the current tracker.\n");
        return out.toString();
    }

    private static String summaryLine(MinecraftServer server, List<PlayerEntry> participants, GameResult result) {
        // The stored tracking entry may be null here; demonLine skips its fallback in that case. A
        // result looks like "Evil wins - Demon: RoleName (name)", or just "Evil wins" when no
        // demon is found.
        String demon = demonLine(participants, server.method_22827().method_22546(TRACKING_ID), RoleStorage.allRoles(server));
        return resultText(result) + (demon.isBlank() ? "" : " - Demon: " + demon);
    }

    /**
     * Participants are searched first, and a match is labelled with the player's name. Otherwise
     * the latest_roles snapshot is scanned, and a match is labelled with its slot id. In both
     * cases the first role whose type normalizes to Demon is used. An empty string means no demon
     * was found.
     */
    private static String demonLine(List<PlayerEntry> participants, class_2487 tracking, Map<String, RoleInfo> roles) {
        if (participants != null) {
            for (PlayerEntry pe : participants) {
                RoleInfo info = roles.get(pe.role());
                if (info != null && normalType(info.type()).equals("Demon")) {
                    return roleName(pe.role(), roles) + " (" + pe.mcName() + ")";
                }
            }
        }
        if (tracking != null && tracking.method_10573("latest_roles", 10)) {
            class_2487 latest = tracking.method_10562("latest_roles");
            for (String slot : latest.method_10541()) {
                class_2487 e = latest.method_10562(slot);
                String role = e.method_10558("role");
                RoleInfo info = roles.get(role);
                if (info != null && normalType(info.type()).equals("Demon")) {
                    return roleName(role, roles) + " (" + slot + ")";
                }
            }
        }
        return "";
    }

    private static void appendRoleSnapshot(StringBuilder out, String title, class_2487 tracking, String key, Map<String, PlayerEntry> bySlot, Map<String, RoleInfo> roles) {
        out.append("\n").append(title).append("\n");
        out.append("------------\n");
        // A missing or differently typed entry under key prints "No data captured." and ends the
        // section.
        if (tracking == null || !tracking.method_10573(key, 10)) {
            out.append("No data captured.\n");
            return;
        }
        class_2487 root = tracking.method_10562(key);
        List<String> slots = new ArrayList<>(root.method_10541());
        // Sorting by parsed seat number puts "player2" before "player10", which a plain string
        // sort would reverse. Slots that do not parse get 999 and fall to the end.
        slots.sort(Comparator.comparingInt(CaseFileManager::seatIndex));
        for (String slot : slots) {
            class_2487 e = root.method_10562(slot);
            String role = e.method_10558("role");
            String team = e.method_10558("team");
            out.append(slotName(slot, bySlot)).append(" - ").append(roleName(role, roles));
            // The team is appended only when the snapshot stores one, so rows without a team end
            // after the role.
            if (!team.isBlank()) out.append(" - ").append(team);
            out.append("\n");
        }
    }

    private static void appendNominations(StringBuilder out, class_2487 tracking, Map<String, PlayerEntry> bySlot) {
        out.append("\nNominations\n");
        out.append("-----------\n");
        if (tracking == null || !tracking.method_10573("nominations", 9)) {
            out.append("No nominations captured.\n");
            return;
        }
        class_2499 list = tracking.method_10554("nominations", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 e = list.method_10602(i);
            // An entry without an id is numbered by its 1-based position, so the third such entry
            // prints as "#3".
            int id = e.method_10573("id", 3) ? e.method_10550("id") : i + 1;
            out.append("#").append(id).append(" ").append(slotName(e.method_10558("nominator"), bySlot))
                    .append(" -> ").append(slotName(e.method_10558("nominee"), bySlot)).append("\n");
        }
    }

    private static void appendExecutions(StringBuilder out, class_2487 tracking, Map<String, PlayerEntry> bySlot) {
        appendStringList(out, "Executions", tracking, "executions", bySlot);
    }

    /**
     * Vote entries are grouped into buckets by id, in the order each id first appears, and entries
     * without an id share bucket 0. For example, three entries with id 2, two of them yes, print
     * as "#2 nominee - 2/3 yes (voter1, voter2)".
     */
    private static void appendVotes(StringBuilder out, class_2487 tracking, Map<String, PlayerEntry> bySlot) {
        out.append("\nVotes\n");
        out.append("-----\n");
        if (tracking == null || !tracking.method_10573("votes", 9)) {
            out.append("No votes captured.\n");
            return;
        }
        Map<Integer, VoteBucket> buckets = new LinkedHashMap<>();
        class_2499 list = tracking.method_10554("votes", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 e = list.method_10602(i);
            int id = e.method_10573("id", 3) ? e.method_10550("id") : 0;
            VoteBucket b = buckets.computeIfAbsent(id, VoteBucket::new);
            // Every entry in a bucket overwrites the nominee, so the last entry for an id decides
            // the name shown.
            b.nominee = e.method_10558("nominee");
            b.total++;
            if (e.method_10577("yes")) {
                b.yes++;
                b.yesVoters.add(e.method_10558("voter"));
            }
        }
        for (VoteBucket b : buckets.values()) {
            out.append("#").append(b.id).append(" ").append(slotName(b.nominee, bySlot)).append(" - ")
                    .append(b.yes).append("/").append(b.total).append(" yes");
            if (!b.yesVoters.isEmpty()) {
                out.append(" (");
                for (int i = 0; i < b.yesVoters.size(); i++) {
                    if (i > 0) out.append(", ");
                    out.append(slotName(b.yesVoters.get(i), bySlot));
                }
                out.append(")");
            }
            out.append("\n");
        }
    }

    private static void appendStringList(StringBuilder out, String title, class_2487 tracking, String key, Map<String, PlayerEntry> bySlot) {
        out.append("\n").append(title).append("\n");
        out.append("----------\n");
        // Separates a missing list ("No data captured.") from a present but empty one ("None.").
        // Each string is treated as a slot id and rendered through slotName.
        if (tracking == null || !tracking.method_10573(key, 9)) {
            out.append("No data captured.\n");
            return;
        }
        class_2499 list = tracking.method_10554(key, 8);
        if (list.isEmpty()) {
            out.append("None.\n");
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            out.append("- ").append(slotName(list.method_10608(i), bySlot)).append("\n");
        }
    }

    /**
     * For example, label "Night" with num 3 gives "Night 3", and "Dusk" with 0 gives "Dusk". A
     * blank label with 2 gives "phase 2", and a blank label with 0 gives "unknown".
     */
    private static String phaseText(class_2487 phase) {
        if (phase == null || phase.method_33133()) return "unknown";
        String label = phase.method_10558("label");
        int num = phase.method_10550("num");
        if (label.isBlank() && num == 0) return "unknown";
        if (label.isBlank()) return "phase " + num;
        return label + (num > 0 ? " " + num : "");
    }

    private static String resultText(GameResult result) {
        if (result == null) return "Unknown";
        // The switch has no default branch, so each GameResult constant needs its own case.
        return switch (result) {
            case GOOD_WINS -> "Good wins";
            case EVIL_WINS -> "Evil wins";
            case DRAW -> "Draw";
        };
    }

    /**
     * A slot with no matching participant is returned unchanged. A matched one becomes "slot
     * name", for example "player4 " followed by that player's name.
     */
    private static String slotName(String slot, Map<String, PlayerEntry> bySlot) {
        if (slot == null || slot.isBlank()) return "unknown";
        PlayerEntry pe = bySlot.get(slot);
        return pe == null ? slot : slot + " " + pe.mcName();
    }

    private static String roleName(String role, Map<String, RoleInfo> roles) {
        if (role == null || role.isBlank()) return "unknown";
        RoleInfo info = roles.get(role);
        // Roles missing from the role table fall back to RoleStorage.prettyRoleId instead of the
        // raw id.
        return info == null ? RoleStorage.prettyRoleId(role) : info.displayName();
    }

    /**
     * Matching is a case-insensitive substring test in the fixed order demon, minion, outsider,
     * townsfolk. A type containing both "demon" and "minion" therefore counts as Demon. Only the
     * Demon result is checked in this file.
     */
    private static String normalType(String type) {
        if (type == null || type.isBlank()) return "Other";
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("demon")) return "Demon";
        if (t.contains("minion")) return "Minion";
        if (t.contains("outsider")) return "Outsider";
        if (t.contains("townsfolk")) return "Townsfolk";
        return "Other";
    }

    private static int seatIndex(String slot) {
        // Removes every "player" substring and parses what remains, so "player7" gives 7. Anything
        // unparsable, such as "seat7" or a null slot, gives 999.
        try { return Integer.parseInt(slot.replace("player", "")); } catch (Exception ignored) { return 999; }
    }

    /**
     * Holds the running tally for one vote id. yesVoters keeps voters in entry order and repeats a
     * voter who appears twice.
     */
    private static final class VoteBucket {
        final int id;
        String nominee = "";
        int yes = 0;
        int total = 0;
        final List<String> yesVoters = new ArrayList<>();

        VoteBucket(int id) { this.id = id; }
    }
}
