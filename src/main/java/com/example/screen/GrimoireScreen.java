/*
 * Builds and runs the storyteller's grimoire screen: a circle of player nodes on the left and an
 * editor for the selected player on the right, all read from and written to the `grimoire`
 * compound under "players". Server snapshots arrive through `applyServerGrimoire`, which keeps
 * locally added and locally hidden reminders across refreshes. Widget edits are copied back into
 * the selected player's compound by `saveFieldsIntoNbt` before any selection change or action.
 * Closing the screen sends the whole grimoire back. Rendering and mouse clicks share
 * `computeCircleLayout`, and each frame rebuilds the reminder hit boxes that the next click reads.
 */
package com.example.screen;

import com.example.client.ClocktowerGrimoireClient;
import com.example.net.ClocktowerNetworking;
import com.example.widget.ScrollTextAreaWidget;
import com.example.widget.TransparentTextButtonWidget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class GrimoireScreen extends class_437 {
    /**
     * Matches ids of the form "player" followed by digits, capturing the digits so seat order can
     * follow the number rather than string order.
     */
    private static final Pattern PLAYER_ID = Pattern.compile("^player(\\d+)$");
    /**
     * Rounds a GUI coordinate to the nearest multiple of 1/guiScale, so it falls on a framebuffer
     * pixel; for example 10.3 at scale 2 gives round(20.6)/2 = 10.5. A non-positive scale returns
     * the input unchanged.
     */
    private static double snapToPhysicalPixels(double guiCoord, double guiScale) {
        if (guiScale <= 0) return guiCoord;
        return Math.round(guiCoord * guiScale) / guiScale;
    }


    /**
     * The working grimoire; every getter and editor path reads and writes this compound, and
     * `method_25419` sends it to the server.
     */
    private class_2487 grimoire;
    /**
     * Keys of the players compound in seat order, rebuilt by `rebuildPlayerList`; index i here is
     * seat i on the circle.
     */
    private final List<String> playerIds = new ArrayList<>();
    /**
     * Key of the player shown in the editor; null only while there are no players to pick.
     */
    private String selectedPlayerId;

    // right-side editor widgets
    private class_342 roleField;
    /**
     * Multi-line notes editor; its text is stored under "notes" for the selected player.
     */
    private com.example.widget.ScrollTextAreaWidget noteField;
    private class_342 reminderField;
    /**
     * Height of the notes area; `method_25426` and `method_25394` both place the reminder row
     * NOTES_H + 18 below the notes top, so the two stay aligned.
     */
    private static final int NOTES_H = 150;
    private TransparentTextButtonWidget teamCycleBtn;

    /**
     * Team chosen with the toggle button but not yet stored; it is written under "team" by
     * `saveFieldsIntoNbt` and sent by the "Grimoire" button. Only "evil" and "good" are assigned
     * here.
     */
    private String pendingTeam = "good";
    private class_4185 execTeamBtn;
    private class_4185 addReminderBtn;

    private class_4185 killBtn, reviveBtn;
    private class_4185 goodWinsBtn;
    private class_4185 evilWinsBtn;
    private class_4185 reviveAllBtn;
    private class_342 timerSecondsField;
    private class_4185 setTimerBtn;
    private class_4185 deleteAllBtn;
    /**
     * Remove-icon hit boxes from the most recent frame; `method_25394` clears and refills the
     * list, and `method_25402` tests clicks against it.
     */
    private final List<ReminderRow> reminderRows = new ArrayList<>();

    /**
     * Replaces the grimoire with a server snapshot while keeping the current selection when that
     * player still exists. Per player, the old "reminders_custom" and "reminders_removed" lists
     * are carried over whenever the new data has none or an empty one. Local additions and hidings
     * therefore survive a refresh until the server sends its own non-empty lists.
     */
    public void applyServerGrimoire(class_2487 newGrimoire) {
        String prevSelected = this.selectedPlayerId;
        class_2487 old = this.grimoire;

        // A null snapshot is treated as an empty grimoire, so later lookups under "players" never
        // see a null root.
        this.grimoire = newGrimoire == null ? new class_2487() : newGrimoire.method_10553();

        // There is nothing to merge on the first snapshot, when no grimoire existed yet.
        if (old != null) {
            class_2487 oldPlayers = old.method_10562("players");
            class_2487 newPlayers = this.grimoire.method_10562("players");

            // Only players present in the old data are visited; players that exist only in the new
            // snapshot are taken as they are.
            for (String k : oldPlayers.method_10541()) {
                class_2487 op = oldPlayers.method_10562(k);
                class_2487 np = newPlayers.method_10562(k);

                if (np.method_33133()) {
                    // Player missing (or empty) in the new data: nothing to merge into.
                    continue;
                }

                // --- preserve local custom reminders if server didn't provide a list ---
                if (op.method_10573("reminders_custom", 9)) {
                    class_2499 oc = op.method_10554("reminders_custom", 8);
                    if (!np.method_10573("reminders_custom", 9) || np.method_10554("reminders_custom", 8).isEmpty()) {
                        np.method_10566("reminders_custom", oc.method_10612());
                    }
                }

                // --- preserve local removed list too ---
                if (op.method_10573("reminders_removed", 9)) {
                    class_2499 or = op.method_10554("reminders_removed", 8);
                    if (!np.method_10573("reminders_removed", 9) || np.method_10554("reminders_removed", 8).isEmpty()) {
                        np.method_10566("reminders_removed", or.method_10612());
                    }
                }

                // Writing np back keeps the merged lists inside newPlayers, whatever the lookup
                // returned.
                newPlayers.method_10566(k, np);
            }

            this.grimoire.method_10566("players", newPlayers);
        }

        // The player order must be rebuilt before the selection check, because
        // `playerIds.contains` reads the refreshed list.
        rebuildPlayerList();
        if (prevSelected != null && this.playerIds.contains(prevSelected)) this.selectedPlayerId = prevSelected;

        // `loadSelectedIntoFields` dereferences widgets that `method_25426` creates, so fields are
        // reloaded only when field_22787 is set.
        if (this.field_22787 != null) loadSelectedIntoFields();
    }




    /**
     * A null grimoire becomes an empty compound, and the seat list is built at once so
     * `method_25426` can pick the first player.
     */
    public GrimoireScreen(class_2487 grimoire) {
        super(class_2561.method_43470("Clocktower Grimoire"));
        this.grimoire = grimoire == null ? new class_2487() : grimoire.method_10553();
        rebuildPlayerList();
    }

    /**
     * Seats sort by the number in "playerN" ascending, then by plain string order. For example
     * ["player10", "player2", "bob"] becomes player2, player10, bob. When the current selection is
     * null or missing it falls back to the first seat; an empty list leaves the selection as it
     * was.
     */
    private void rebuildPlayerList() {
        playerIds.clear();
        class_2487 players = grimoire.method_10562("players");
        for (String k : players.method_10541()) playerIds.add(k);

        playerIds.sort(
                Comparator.comparingInt(GrimoireScreen::playerNumberOrMax)
                        .thenComparing(String::compareTo)
        );
        if (selectedPlayerId == null && !playerIds.isEmpty()) selectedPlayerId = playerIds.getFirst();
        else if (selectedPlayerId != null && !playerIds.contains(selectedPlayerId) && !playerIds.isEmpty()) selectedPlayerId = playerIds.getFirst();
    }

    /**
     * Gives the numeric part of a "playerN" id, or Integer.MAX_VALUE when the id does not match or
     * the digits overflow an int, so such ids sort after all numbered seats.
     */
    private static int playerNumberOrMax(String id) {
        Matcher m = PLAYER_ID.matcher(id);
        if (!m.matches()) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns the player's compound and stores it back under the players compound and the
     * grimoire. The lookup yields an empty compound for an unknown id, so calling this with a new
     * id adds that player.
     */
    private class_2487 getOrCreatePlayer(String playerId) {
        class_2487 players = grimoire.method_10562("players");
        class_2487 p = players.method_10562(playerId);
        players.method_10566(playerId, p);
        grimoire.method_10566("players", players);
        return p;
    }

    private class_2499 getServerReminders(class_2487 p) {
        return p.method_10554("reminders", 8);
    }
    /**
     * Static because it reads only its argument; it is shared by counting, indexing and removal,
     * which all hide server reminders by value.
     */
    private static class_2499 getRemovedReminders(class_2487 p) {
        return p.method_10554("reminders_removed", 8);
    }

    private class_2499 getCustomReminders(class_2487 p) {
        return p.method_10554("reminders_custom", 8);
    }

    /**
     * Counts server reminders whose text is not in "reminders_removed". Matching is by value, so
     * every copy of a hidden string is dropped. For example, server ["a", "b", "b"] with removed
     * ["b"] gives 1.
     */
    private int visibleServerReminderCount(class_2487 p) {
        class_2499 sl = getServerReminders(p);
        class_2499 removed = getRemovedReminders(p);
        int c = 0;
        for (int i = 0; i < sl.size(); i++) {
            String s = sl.method_10608(i);
            boolean isRemoved = false;
            for (int r = 0; r < removed.size(); r++) {
                if (removed.method_10608(r).equals(s)) { isRemoved = true; break; }
            }
            if (!isRemoved) c++;
        }
        return c;
    }

    /**
     * The merged list is the visible server reminders followed by every custom reminder;
     * `mergedReminderAt` and `mergedIsCustom` rely on this order.
     */
    private int mergedReminderCount(class_2487 p) {
        return visibleServerReminderCount(p) + getCustomReminders(p).size();
    }

    /**
     * Indexes into the merged list. For idx below the visible server count it walks the server
     * list and skips hidden entries; otherwise it reads the custom list at idx minus that count.
     * For example, with server ["a", "b", "c"], removed ["b"] and custom ["x"]: idx 0 gives "a",
     * idx 1 gives "c", idx 2 gives "x".
     */
    private String mergedReminderAt(class_2487 p, int idx) {
        int serverCount = visibleServerReminderCount(p);
        if (idx < serverCount) {
            class_2499 sl = getServerReminders(p);
            class_2499 removed = getRemovedReminders(p);

            int seen = 0;
            for (int i = 0; i < sl.size(); i++) {
                String s = sl.method_10608(i);
                boolean isRemoved = false;
                for (int r = 0; r < removed.size(); r++) {
                    if (removed.method_10608(r).equals(s)) { isRemoved = true; break; }
                }
                if (isRemoved) continue;
                if (seen == idx) return s;
                seen++;
            }
            return "";
        }

        return getCustomReminders(p).method_10608(idx - serverCount);
    }
    /** Return raw server index for displayed+filtered server reminders */
    private int mergedServerRawIndex(class_2487 p, int displayedIdx) {
        class_2499 sl = getServerReminders(p);
        class_2499 removed = getRemovedReminders(p);

        int seen = 0;
        for (int rawIdx = 0; rawIdx < sl.size(); rawIdx++) {
            String s = sl.method_10608(rawIdx);
            boolean isRemoved = false;
            for (int r = 0; r < removed.size(); r++) {
                if (removed.method_10608(r).equals(s)) { isRemoved = true; break; }
            }
            if (isRemoved) continue;
            if (seen == displayedIdx) return rawIdx;
            seen++;
        }
        return -1;
    }

    /**
     * Rows at or after the visible server count come from "reminders_custom", matching the order
     * in `mergedReminderAt`.
     */
    private boolean mergedIsCustom(class_2487 p, int idx) {
        return idx >= visibleServerReminderCount(p);
    }

    /**
     * Prefers the stored "mc_name" and falls back to the player id when that is blank. Going
     * through `getOrCreatePlayer` means the player entry is written into the grimoire as a side
     * effect.
     */
    private String displayNameFor(String playerId) {
        class_2487 p = getOrCreatePlayer(playerId);
        String mcName = p.method_10558("mc_name");
        return (mcName == null || mcName.isBlank()) ? playerId : mcName;
    }

    /**
     * A blank team counts as "good"; other values are lowercased, so "EVIL" compares equal to
     * "evil" in the callers.
     */
    private String teamFor(String playerId) {
        class_2487 p = getOrCreatePlayer(playerId);
        String t = p.method_10558("team");
        if (t == null || t.isBlank()) return "good";
        return t.toLowerCase();
    }

    private String roleFor(String playerId) {
        return getOrCreatePlayer(playerId).method_10558("role");
    }

    /**
     * Copies the selected player's role, notes and team into the editor. The team is narrowed to
     * "evil" or "good" so the toggle always starts from one of its two states.
     */
    private void loadSelectedIntoFields() {
        if (selectedPlayerId == null) return;
        class_2487 p = getOrCreatePlayer(selectedPlayerId);

        roleField.method_1852(p.method_10558("role"));
        noteField.setText(p.method_10558("notes"));

        this.pendingTeam = teamFor(selectedPlayerId).equals("evil") ? "evil" : "good";
        updateTeamButtonText();
    }

    /**
     * Writes role, notes and pending team into the selected player. "team_text" is stored as a
     * text component in JSON form, red for evil and blue for good. Callers run this before
     * changing the selection or sending anything, so unsaved edits are not lost.
     */
    private void saveFieldsIntoNbt() {
        if (selectedPlayerId == null) return;
        class_2487 p = getOrCreatePlayer(selectedPlayerId);
        p.method_10582("role", roleField.method_1882());
        p.method_10582("notes", noteField.getText());

        String t = this.pendingTeam;
        p.method_10582("team", t);
        p.method_10582("team_text", t.equals("evil")
                ? "{\"text\":\"Evil\",\"color\":\"red\"}"
                : "{\"text\":\"Good\",\"color\":\"blue\"}");
    }

    /**
     * It can run before `method_25426` has built the toggle, so a missing button is skipped.
     */
    private void updateTeamButtonText() {
        if (teamCycleBtn == null) return;

        boolean evil = "evil".equalsIgnoreCase(pendingTeam);
        int c = evil ? 0xDD5555 : 0x55AADD; // same colors as the win buttons
        teamCycleBtn.method_25355(
                class_2561.method_43470(evil ? "Evil" : "Good")
                        .method_27694(s -> s.method_36139(c))
        );
    }

    /**
     * The fields are saved first so the payload carries the latest edits along with all local
     * reminder changes.
     */
    private void pushSaveToServer() {
        saveFieldsIntoNbt();
        ClientPlayNetworking.send(new ClocktowerNetworking.C2SUpdateGrimoirePayload(grimoire));
    }

    /**
     * Clears notes and all three reminder lists for every player in the local grimoire only;
     * nothing is sent until the screen closes.
     */
    private void deleteAllNotesAndReminders() {
        class_2487 players = grimoire.method_10562("players");

        for (String pid : players.method_10541()) {
            class_2487 p = players.method_10562(pid);

            // wipe notes + reminders
            p.method_10582("notes", "");
            p.method_10566("reminders", new class_2499());            // server list (display)
            p.method_10566("reminders_custom", new class_2499());     // client edits list
            p.method_10566("reminders_removed", new class_2499());    // locally removed server entries
            players.method_10566(pid, p);
        }

        grimoire.method_10566("players", players);

        // refresh UI immediately
        if (selectedPlayerId != null) {
            loadSelectedIntoFields();
            reminderField.method_1852("");
        }
    }

    /**
     * A null or blank team sends nothing. Closing first runs `method_25419`, so the grimoire
     * update payload is sent before the endgame payload.
     */
    private void runEndgameCommand(String winningTeam) {
        if (winningTeam == null || winningTeam.isBlank()) return;
        // Close the Grimoire before sending the endgame request.
        method_25419();
        ClientPlayNetworking.send(new ClocktowerNetworking.C2SEndgamePayload(winningTeam));
    }

    /** Circle layout in "physical pixels" (framebuffer pixels). */
    private static final class CircleLayout {
        final double physCenterX;
        final double physCenterY;
        final double physRadius;
        final double scale; // physical / GUI

        CircleLayout(double physCenterX, double physCenterY, double physRadius, double scale) {
            this.physCenterX = physCenterX;
            this.physCenterY = physCenterY;
            this.physRadius = physRadius;
            this.scale = scale;
        }
    }

    /**
     * Fits the seating circle into the area left of the editor panel and converts it to
     * framebuffer pixels. For example, at GUI size 854x480: panelX = min(664, 647) = 647, leftMaxX
     * = 617, center = (308.5, 250), radius = min(298.5, 195, 220) = 195. At scale 2 that gives
     * center (617, 500) and radius 390.
     */
    private CircleLayout computeCircleLayout() {
        // This panelX formula must match the ones in `method_25426` and `method_25394`, or the
        // circle would overlap the editor.
        int panelX = Math.min(this.field_22789 - 190, this.field_22789 / 2 + 220);
        // At least 120 GUI units are kept for the circle on very narrow windows.
        int leftMaxX = Math.max(120, panelX - 30);

        // GUI-space center/radius
        double centerX = leftMaxX / 2.0;
        double centerY = this.field_22790 / 2.0 + 10.0;

        double maxRadiusX = (leftMaxX - 20) / 2.0;
        double maxRadiusY = (this.field_22790 - 90) / 2.0;
        double radius = Math.min(Math.min(maxRadiusX, maxRadiusY), 220.0);

        // Convert to physical pixels using the window's GUI scale.
        var window = class_310.method_1551().method_22683();
        double scale = window.method_4495();

        return new CircleLayout(
                centerX * scale,
                centerY * scale,
                radius * scale,
                scale
        );



    }

    /**
     * A read-only lookup: unlike `getOrCreatePlayer` it never inserts a player, and it returns
     * null when the grimoire, the players compound or a compound under playerId (checked with type
     * 10) is absent.
     */
    private class_2487 getPlayer(String playerId) {
        if (grimoire == null) return null;
        class_2487 players = grimoire.method_10562("players");
        if (players == null) return null;
        if (!players.method_10573(playerId, 10)) return null;
        return players.method_10562(playerId);
    }

    /**
     * A player counts as invisible only when its compound exists and its "invisible" flag is set;
     * `method_25394` then draws a red X over the node.
     */
    private boolean isClockPlayerInvisible(String playerId) {
        class_2487 p = getPlayer(playerId);
        return p != null && p.method_10577("invisible");
    }
    /**
     * Builds the editor: role, team toggle and notes stacked at panelX; an action column to the
     * right of the notes; a reminder input under the notes; and two buttons along the bottom edge.
     * The offsets here are repeated in `method_25394` for the labels.
     */
    @Override
    protected void method_25426() {
        int panelX = Math.min(this.field_22789 - 190, this.field_22789 / 2 + 220);
        int panelY = 40;
        // The panel runs to 20 units from the right edge; the fields use at most 130 of that
        // width.
        int panelW = this.field_22789 - panelX - 20;

        int fieldW = Math.min(panelW, 130);
        int fieldH = 12;

        int btnH = 14;
        roleField = new class_342(this.field_22793, panelX, panelY + 20, fieldW, fieldH, class_2561.method_43470("Role"));
        roleField.method_1880(64);
        this.method_37063(roleField);

        // Teams button (click to toggle Good/Evil)
        teamCycleBtn = method_37063(new TransparentTextButtonWidget(
                panelX, panelY + 45, fieldW, btnH, class_2561.method_43473(),
                () -> {
                    // Toggling only changes pendingTeam; it is stored on the next save and sent
                    // only by the "Grimoire" button.
                    this.pendingTeam = this.pendingTeam.equals("evil") ? "good" : "evil";
                    updateTeamButtonText();
                }
        ));
        // The toggle is built with empty text, so its label must be set right away.
        updateTeamButtonText(); // sets initial label color + text

        noteField = method_37063(new com.example.widget.ScrollTextAreaWidget(
                panelX,
                panelY + 70,
                fieldW,
                NOTES_H,
                this.field_22793
        ));
        noteField.setMaxLength(4096);

        // --- New columns layout: actions on the right, reminder row directly under notes ---
        int actionsX = panelX + fieldW + 12;
        int actionsY = panelY + 70;     // align with Notes
        int actW = 86;

        // Action buttons stack downward from here in steps of btnH + actionGap = 18: Kill, Revive,
        // Revive All, Good wins, Evil wins, then the timer row at step 5.
        int actionBtnY = actionsY + 14;
        int actionGap = 4;

        // Kill and Revive save the editor first, then send only the life change for the selected
        // player; the grimoire itself is sent later, on close.
        this.killBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Kill"), btn -> {
            if (selectedPlayerId == null) return;
            saveFieldsIntoNbt();
            ClientPlayNetworking.send(new ClocktowerNetworking.C2SPlayerLifePayload(selectedPlayerId, "kill"));
        }).method_46434(actionsX, actionBtnY, actW, btnH).method_46431());

        this.reviveBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Revive"), btn -> {
            if (selectedPlayerId == null) return;
            saveFieldsIntoNbt();
            ClientPlayNetworking.send(new ClocktowerNetworking.C2SPlayerLifePayload(selectedPlayerId, "revive"));
        }).method_46434(actionsX, actionBtnY + (btnH + actionGap), actW, btnH).method_46431());

        this.reviveAllBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Revive All"), btn -> {
            ClientPlayNetworking.send(new ClocktowerNetworking.C2SReviveAllPayload());
        }).method_46434(actionsX, actionBtnY + (btnH + actionGap) * 2, actW, btnH).method_46431());

        this.goodWinsBtn = method_37063(class_4185.method_46430(
                class_2561.method_43470("Good wins").method_27694(s -> s.method_36139(0x55AADD)),
                btn -> runEndgameCommand("good")
        ).method_46434(actionsX, actionBtnY + (btnH + actionGap) * 3, actW, btnH).method_46431());

        this.evilWinsBtn = method_37063(class_4185.method_46430(
                class_2561.method_43470("Evil wins").method_27694(s -> s.method_36139(0xDD5555)),
                btn -> runEndgameCommand("evil")
        ).method_46434(actionsX, actionBtnY + (btnH + actionGap) * 4, actW, btnH).method_46431());

        // Bossbar timer: seconds typed in the field, sent by the button
        // Field and button share one row, so the button stays clear of the team button pinned near the bottom
        timerSecondsField = method_37063(new class_342(this.field_22793, actionsX, actionBtnY + (btnH + actionGap) * 5, 30, fieldH, class_2561.method_43470("Timer seconds")));
        // The trimmed field must parse as an int; otherwise the click sends nothing. The field is
        // 30 wide and the button starts 34 to its right, sharing the row.
        this.setTimerBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Set timer"), btn -> {
            try { ClientPlayNetworking.send(new ClocktowerNetworking.C2SSetTimerPayload(Integer.parseInt(timerSecondsField.method_1882().trim()))); }
            catch (NumberFormatException ignored) {}
        }).method_46434(actionsX + 34, actionBtnY + (btnH + actionGap) * 5, actW - 34, btnH).method_46431());

        // Reminder row right under the notes
        int reminderY = panelY + 70 + NOTES_H + 18;
        reminderField = new class_342(this.field_22793, panelX, reminderY, fieldW - 80, fieldH, class_2561.method_43470("New reminder"));
        reminderField.method_1880(80);
        this.method_37063(reminderField);

        // A trimmed, non-empty entry is appended to the selected player's "reminders_custom". It
        // stays local until `method_25419` sends the whole grimoire, and the input is cleared only
        // when something was added.
        this.addReminderBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Add"), btn -> {
            saveFieldsIntoNbt();
            String r = reminderField.method_1882().trim();
            if (!r.isEmpty() && selectedPlayerId != null) {
                var p = getOrCreatePlayer(selectedPlayerId);

                var list = p.method_10554("reminders_custom", 8);
                list.add(class_2519.method_23256(r));
                p.method_10566("reminders_custom", list);

                reminderField.method_1852("");
            }
        }).method_46434(panelX + fieldW - 75, reminderY, 75, btnH).method_46431());

        // Send/apply team button pinned near the bottom
        this.execTeamBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Grimoire"), btn -> {
            if (selectedPlayerId == null) return;
            saveFieldsIntoNbt();
            ClientPlayNetworking.send(new ClocktowerNetworking.C2SSetTeamPayload(selectedPlayerId, pendingTeam));
        }).method_46434(panelX + 115, this.field_22790 - 35, 80, btnH).method_46431());

        this.deleteAllBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Delete All"), btn -> {
            // client-side reset
            deleteAllNotesAndReminders();
        }).method_46434(20, this.field_22790 - 35, 90, btnH).method_46431());

        // If the constructor found players, the first one is already selected;
        // `loadSelectedIntoFields` fills the new widgets either way.
        if (selectedPlayerId == null && !playerIds.isEmpty()) selectedPlayerId = playerIds.getFirst();
        loadSelectedIntoFields();
    }




    /**
     * The open key closes the screen, and so saves, except while a text field or the notes area
     * has focus, so typing that letter into a field does not close the grimoire.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_304 openKey = ClocktowerGrimoireClient.getOpenKeyBinding();
        if (openKey != null && openKey.method_1417(keyCode, scanCode) && !(method_25399() instanceof class_342 || method_25399() instanceof ScrollTextAreaWidget)) {
            method_25419();
            return true;
        }
        // Consume Tab (258) so focus doesn't cycle between widgets.
        if (keyCode == 258) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }



    /**
     * Sends the grimoire only when a player is selected, because `saveFieldsIntoNbt` has nothing
     * to write otherwise, and then clears the current screen.
     */
    @Override
    public void method_25419() {
        if (this.selectedPlayerId != null) pushSaveToServer();
        class_310.method_1551().method_1507(null);
    }

    /**
     * Draws the dimmed background, then the widgets, then the title, circle, player nodes, panel
     * labels, vote summary and the selected player's reminder list. Labels are drawn after the
     * widgets so they stay on top.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Resets the shader color to white so a tint left by earlier drawing does not affect this
        // screen.
        RenderSystem.setShaderColor(1,1,1,1);

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        // Render widgets (notes/role/team/reminder entry) first
        super.method_25394(ctx, mouseX, mouseY, delta);

        // --- Pixel-aligned circle geometry ---
        CircleLayout cl = computeCircleLayout();
        double scale = cl.scale;
        double physCenterX = cl.physCenterX;
        double physCenterY = cl.physCenterY;
        double physRadius = cl.physRadius;
// Title
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFF);

        // Seating circle line (draw in physical pixels, then convert back into GUI coords for drawing)
        int segs = 72;
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * (i / (double) segs) - Math.PI / 2;
            double a1 = 2 * Math.PI * ((i + 1) / (double) segs) - Math.PI / 2;

            int x0Phys = (int) Math.round(physCenterX + Math.cos(a0) * physRadius);
            int y0Phys = (int) Math.round(physCenterY + Math.sin(a0) * physRadius);
            int x1Phys = (int) Math.round(physCenterX + Math.cos(a1) * physRadius);
            int y1Phys = (int) Math.round(physCenterY + Math.sin(a1) * physRadius);

            int x0 = (int) Math.floor(x0Phys / scale);
            int y0 = (int) Math.floor(y0Phys / scale);
            int x1 = (int) Math.floor(x1Phys / scale);
            int y1 = (int) Math.floor(y1Phys / scale);

            drawLine(ctx, x0, y0, x1, y1, 0x55FFFFFF);
        }

        // Players on circle
        int n = Math.max(playerIds.size(), 1);
        for (int i = 0; i < playerIds.size(); i++) {
            // Seat i sits at i/n of a turn from the top. Screen y grows downward, so seats run
            // clockwise; with 4 players they sit at top, right, bottom and left.
            double angle = 2 * Math.PI * (i / (double) n) - Math.PI / 2;

            // Compute node center in physical pixels, then snap to the nearest physical pixel.
            int xPhys = (int) Math.round(physCenterX + Math.cos(angle) * physRadius);
            int yPhys = (int) Math.round(physCenterY + Math.sin(angle) * physRadius);

            // Convert back into *float* GUI coordinates so we can preserve hardware-pixel placement via a pose translation.
            double gx = xPhys / scale;
            double gy = yPhys / scale;
            int px = (int) Math.floor(gx);
            int py = (int) Math.floor(gy);
            // The fractional parts of the GUI position are applied as a pose translation, so
            // integer drawing calls still land on the exact framebuffer pixel.
            float offX = (float) (gx - px);
            float offY = (float) (gy - py);

            String pid = playerIds.get(i);
            boolean selected = pid.equals(selectedPlayerId);

            String nameLine = displayNameFor(pid);
            String team = teamFor(pid);
            String role = roleFor(pid);
            String teamPretty = team.equals("evil") ? "Evil" : "Good";

            int teamColor = team.equals("evil") ? 0xFFDD5555 : 0xFF55AADD;

            // Player node: draw a square centered on (xPhys, yPhys) in physical pixels.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(offX, offY, 0.0f);
            int nodeFill = selected ? 0xFF444444 : 0xFF222222;
            int nodeOutline = selected ? 0xFFFFFFAA : 0xFF666666;

            // The node is a 16x16 square centered on (px, py); `method_25402` tests a region
            // around the same point.
            ctx.method_25294(px - 8, py - 8, px + 8, py + 8, nodeFill);
            ctx.method_49601(px - 8, py - 8, 16, 16, nodeOutline);


            if (isClockPlayerInvisible(pid)) {
                drawFullX(ctx, px - 8, py - 8, 16, 0xFFFF5555);
            }

            // Outside text, aligned properly (to the right of the circle point)
            int textX = px + 12;
            int textY = py - 10;

            // optional background behind outside text for readability
            int nameW = this.field_22793.method_1727(nameLine);
            int infoW = this.field_22793.method_1727(teamPretty + " • " + role);
            int boxW = Math.max(nameW, infoW) + 6;
            int boxH = 20;
            ctx.method_25294(textX - 3, textY - 3, textX - 3 + boxW, textY - 3 + boxH, 0x99000000);
            ctx.method_25303(this.field_22793, nameLine, textX, textY, selected ? 0xFFFFFF : 0xDDDDDD);
            ctx.method_25303(this.field_22793, teamPretty + " • " + role, textX, textY + 10, teamColor);

            // draw a short reminder preview (up to 8)
            class_2487 pNbt = getPlayer(pid);
            if (pNbt != null) {
                int remCount = mergedReminderCount(pNbt);
                int maxShow = 8;
                int show = Math.min(remCount, maxShow);

                if (show > 0) {
                    // Where to start drawing the reminder list (a bit "inward" from the player node)
                    int inwardX = (int) Math.round(-Math.cos(angle) * 22);
                    int inwardY = (int) Math.round(-Math.sin(angle) * 22);

                    int baseX = px + inwardX;
                    int baseY = py + inwardY;

                    int lh = field_22793.field_2000 + 1;

                    // On the top half (sin < 0) the list starts just below the inward point;
                    // otherwise it ends just above it.
                    boolean topHalf = Math.sin(angle) < 0;
                    // Top-half seats list downward from 10 below the inward point; other seats end
                    // 10 above it, so the list never covers the node.
                    int startY = topHalf
                            ? baseY + 10
                            : baseY - (show * lh) - 10;


                    for (int r = 0; r < show; r++) {
                        String rr = mergedReminderAt(pNbt, r);
                        if (rr == null) continue;

                        rr = rr.strip();
                        // Entries longer than 18 characters are cut to 17 plus an ellipsis.
                        if (rr.length() > 18) rr = rr.substring(0, 17) + "…";

                        ctx.method_27534(
                                this.field_22793,
                                class_2561.method_43470(rr),
                                baseX,
                                startY + r * lh,
                                0xFFDDDDDD
                        );
                    }
                }
            }

            // Restore transform for the next player node.
            ctx.method_51448().method_22909();
        }

        // Right panel labels (kept left-oriented near the panel)
        int panelX = Math.min(this.field_22789 - 190, this.field_22789 / 2 + 220);
        int panelY = 40;
        int panelW = this.field_22789 - panelX - 20;

        int fieldW = Math.min(panelW, 130);

        ctx.method_27535(this.field_22793,
                class_2561.method_43470("Selected: " + (selectedPlayerId == null ? "(none)" : displayNameFor(selectedPlayerId))),
                panelX, panelY - 10, 0xFFFFFF);

        // --- New layout for elements beneath the player title ---
        int actionsX = panelX + fieldW + 12;
        int actionsY = panelY + 70; // aligns with Notes label row
        int reminderY = panelY + 70 + NOTES_H + 18;

        ctx.method_27535(this.field_22793, class_2561.method_43470("Role:"), panelX, panelY + 10, 0xFFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Team:"), panelX, panelY + 35, 0xFFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Notes:"), panelX, panelY + 60, 0xFFFFFF);

        ctx.method_27535(this.field_22793, class_2561.method_43470("Actions:"), actionsX, actionsY + 2, 0xFFFFFF);

        ctx.method_27535(this.field_22793, class_2561.method_43470("New reminder:"), panelX, reminderY - 10, 0xFFFFFF);

        // Nomination / voting summary (who nominated + who voted YES today)
        drawNominationVoteSummary(ctx, panelX + fieldW + 24, reminderY - 10);


        // Hit boxes are rebuilt every frame from what is drawn, so a click always maps to the rows
        // of the last frame.
        reminderRows.clear();

        if (selectedPlayerId != null) {
            class_2487 p = getOrCreatePlayer(selectedPlayerId);

            int x = panelX;
            int y = reminderY + 25;

            ctx.method_27535(this.field_22793, class_2561.method_43470("Reminders:"), x, y, 0xFFFFFF);
            y += 12;

            int count = mergedReminderCount(p);
            for (int idx = 0; idx < count; idx++) {
                String raw = mergedReminderAt(p, idx);
                String r = prettyReminder(raw);
                int rowY = y + idx * 12;

                boolean custom = mergedIsCustom(p, idx);
                int color = custom ? 0xFFFFFF : 0xDDDDDD;

                String prefix = custom ? "* " : "- ";
                String shown = prefix + r;

                int maxTextW = Math.max(20, fieldW - 16);
                // Each pass drops two characters and appends an ellipsis, a net loss of one, until
                // the row fits in fieldW - 16 or is 4 characters long.
                while (field_22793.method_1727(shown) > maxTextW && shown.length() > 4) {
                    shown = shown.substring(0, shown.length() - 2) + "…";
                }

                ctx.method_27535(this.field_22793, class_2561.method_43470(shown), x, rowY, color);

                // The remove icon sits at the right end of the row; its 12x12 hit box starts 2
                // units left of it and 1 unit above the text.
                int rx = x + fieldW - 10;
                int ry = rowY - 1;
                ctx.method_27535(this.field_22793, class_2561.method_43470("✕"), rx, rowY, 0xFF7777);

                // Map a *merged* row -> correct *server* index if this row is from server list
                int serverCount = visibleServerReminderCount(p);
                // Custom rows store their index in "reminders_custom"; server rows store their raw
                // index in "reminders", since hidden entries shift the displayed positions.
                int remIndex = custom ? (idx - serverCount) : mergedServerRawIndex(p, idx);

                reminderRows.add(new ReminderRow(custom, remIndex, rx - 2, ry, 12, 12));
            }
        }
    }

    /**
     * One remove-icon hit box. `index` points into "reminders_custom" when `custom` is set, and
     * into "reminders" otherwise.
     */
    private static final class ReminderRow {
        final boolean custom;
        final int index;
        final int x, y, w, h;
        ReminderRow(boolean custom, int index, int x, int y, int w, int h) {
            this.custom = custom; this.index = index; this.x = x; this.y = y; this.w = w; this.h = h;
        }
        /**
         * Both edges are inclusive, so the box covers w + 1 by h + 1 points.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Player selection is checked first, then remove icons, then the normal widget handling. Only
     * the first match is handled, and the method returns true once it is handled.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // --- Pixel-aligned circle geometry (must match render) ---
        CircleLayout cl = computeCircleLayout();
        double scale = cl.scale;
        double physCenterX = cl.physCenterX;
        double physCenterY = cl.physCenterY;
        double physRadius = cl.physRadius;

        int n = Math.max(playerIds.size(), 1);
        for (int i = 0; i < playerIds.size(); i++) {
            double angle = 2 * Math.PI * (i / (double) n) - Math.PI / 2;

            int xPhys = (int) Math.round(physCenterX + Math.cos(angle) * physRadius);
            int yPhys = (int) Math.round(physCenterY + Math.sin(angle) * physRadius);

            double gx = xPhys / scale;
            double gy = yPhys / scale;
            int px = (int) Math.floor(gx);
            int py = (int) Math.floor(gy);

            // Hit-test should match what we draw: node (16x16) + text box to the right.
            if (mouseX >= px - 12 && mouseX <= px + 120 && mouseY >= py - 18 && mouseY <= py + 18) {
                // The current editor contents are saved into the outgoing player before the
                // selection switches.
                saveFieldsIntoNbt();
                selectedPlayerId = playerIds.get(i);
                loadSelectedIntoFields();
                return true;
            }
        }


        // reminder remove clicks (merged list: server + custom)
        if (selectedPlayerId != null) {
            class_2487 p = getOrCreatePlayer(selectedPlayerId);

            for (ReminderRow rr : reminderRows) {
                if (rr.hit(mouseX, mouseY)) {
                    saveFieldsIntoNbt();

                    if (rr.custom) {
                        class_2499 customList = getCustomReminders(p);
                        // Indices outside the list, for example from a frame drawn before a
                        // refresh, are ignored.
                        if (rr.index >= 0 && rr.index < customList.size()) {
                            customList.method_10536(rr.index);
                        }
                        p.method_10566("reminders_custom", customList);
                    } else {
                        // Remove from the displayed server list ("reminders") and remember the
                        // value in "reminders_removed" so it stays hidden locally.
                        class_2499 sl = getServerReminders(p);
                        // A server row is hidden in "reminders_removed" by value, deduplicated,
                        // deleted from the local "reminders" list, and reported to the server with
                        // the same value.
                        if (rr.index >= 0 && rr.index < sl.size()) {
                            String removedValue = sl.method_10608(rr.index);

                            // Add to reminders_removed (dedupe)
                            class_2499 removed = getRemovedReminders(p);
                            boolean already = false;
                            for (int r = 0; r < removed.size(); r++) {
                                if (removed.method_10608(r).equals(removedValue)) { already = true; break; }
                            }
                            if (!already) removed.add(class_2519.method_23256(removedValue));

                            // Remove from reminders list
                            sl.method_10536(rr.index);

                            p.method_10566("reminders_removed", removed);

                            // Tell the server to remove this reminder
                            ClientPlayNetworking.send(new ClocktowerNetworking.C2SRemoveServerReminderPayload(selectedPlayerId, removedValue));
                        }

                        p.method_10566("reminders", sl);
                    }

                    return true;
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }
    // ---- Player flag helpers (client mirrors NBT booleans) ----

    private boolean playerFlag(String playerId, String key) {
        class_2487 p = getPlayer(playerId);
        return p != null && p.method_10577(key);
    }

    private int teamColorFor(String playerId) {
        return "evil".equalsIgnoreCase(teamFor(playerId)) ? 0xFFDD5555 : 0xFF55AADD;
    }

    /** Compact HUD: who nominated today / who voted yes today. */
    private void drawNominationVoteSummary(class_332 ctx, int x, int y) {
        final int colW = 104;
        ctx.method_27535(this.field_22793, class_2561.method_43470("Who nominated:"), x, y, 0xFFE6E6E6);
        drawPlayerFlagList(ctx, x, y + 12, "nominated_someone_today", colW, 7);

        int x2 = x + colW + 18;
        ctx.method_27535(this.field_22793, class_2561.method_43470("Who voted:"), x2, y, 0xFFE6E6E6);
        drawPlayerFlagList(ctx, x2, y + 12, "yes_voted_today", colW, 7);
    }

    /**
     * Lists flagged players in seat order, colored by team. Once maxRows names are drawn it counts
     * every flagged player and adds a "+N more" row; 10 flagged with 7 rows gives 7 names plus "+3
     * more". With none flagged it draws a single dash.
     */
    private void drawPlayerFlagList(class_332 ctx, int x, int y, String flag, int maxW, int maxRows) {
        int rows = 0;
        for (String pid : playerIds) {
            if (!playerFlag(pid, flag)) continue;

            String name = "• " + displayNameFor(pid);
            while (this.field_22793.method_1727(name) > maxW && name.length() > 4) {
                name = name.substring(0, name.length() - 2) + "…";
            }

            ctx.method_27535(this.field_22793, class_2561.method_43470(name), x, y + rows * 10, teamColorFor(pid));

            rows++;
            if (rows >= maxRows) {
                int remaining = 0;
                for (String pid2 : playerIds) if (playerFlag(pid2, flag)) remaining++;
                if (remaining > rows) {
                    String more = "+" + (remaining - rows) + " more";
                    ctx.method_27535(this.field_22793, class_2561.method_43470(more), x, y + rows * 10, 0xFFAAAAAA);
                }
                break;
            }
        }
        if (rows == 0) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("-"), x, y, 0xFF777777);
        }
    }


    /* ---------- Reminder JSON -> readable text ---------- */

    private static String prettyReminder(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // If it looks like JSON, parse and extract human text.
        if (s.startsWith("{") || s.startsWith("[")) {
            try {
                if (s.length() > 8192) return raw;
                var el = JsonParser.parseString(s);
                String out = extractTextFromJsonComponent(el);
                return out == null || out.isBlank() ? raw : out;
            } catch (Exception ignored) {
                return raw;
            }
        }
        return raw;
    }

    /** Best-effort extraction of {"text":...} / {"translate":...} components. */
    private static String extractTextFromJsonComponent(JsonElement el) {
        if (el == null || el.isJsonNull()) return "";
        if (el.isJsonPrimitive()) return el.getAsString();
        if (el.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (var child : el.getAsJsonArray()) {
                sb.append(extractTextFromJsonComponent(child));
            }
            return sb.toString();
        }

        JsonObject obj = el.getAsJsonObject();
        StringBuilder sb = new StringBuilder();

        if (obj.has("text")) {
            try { sb.append(obj.get("text").getAsString()); } catch (Exception ignored) {}
        }
        if (obj.has("translate")) {
            try { sb.append(obj.get("translate").getAsString()); } catch (Exception ignored) {}
        }
        if (obj.has("extra") && obj.get("extra").isJsonArray()) {
            for (var child : obj.getAsJsonArray("extra")) {
                sb.append(extractTextFromJsonComponent(child));
            }
        }

        return sb.toString();
    }

    /* ---------- Drawing helpers ---------- */

    private static void drawLine(class_332 ctx, int x0, int y0, int x1, int y1, int argb) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0) {
            ctx.method_25294(x0, y0, x0 + 1, y0 + 1, argb);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            ctx.method_25294(x, y, x + 1, y + 1, argb);
        }
    }

    /** Draws an X across a square area using two diagonal strokes. */
    private static void drawFullX(class_332 ctx, int x, int y, int size, int color) {
        int thickness = 2; // makes it look "full"
        for (int i = 0; i < size; i++) {
            // main diagonal
            ctx.method_25294(x + i, y + i, x + i + thickness, y + i + thickness, color);
            // anti-diagonal
            int ax = x + (size - 1 - i);
            ctx.method_25294(ax, y + i, ax + thickness, y + i + thickness, color);
        }
    }

}
