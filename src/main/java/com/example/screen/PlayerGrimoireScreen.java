/*
 * Shows an editable private grimoire for twelve seats: a ring of player nodes on the left, and on
 * the right the role, team, notes and reminder list of the selected seat. Every edit writes into
 * the local compound under "players"/<pid>, then passes the whole compound to
 * ClocktowerGrimoireClient.setLocalPlayerGrimoire. The public state only supplies display names
 * and the red X flag. ensurePlayers must run before anything calls localPlayer(), because lookups
 * assume every seat entry exists. Rendering and click handling each recompute the circle layout
 * and the label boxes, so the two copies must stay identical.
 */
package com.example.screen;

import com.example.client.ClocktowerGrimoireClient;
import com.example.widget.ScrollTextAreaWidget;
import com.example.widget.TransparentTextButtonWidget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class PlayerGrimoireScreen extends class_437 {
    private class_2487 local; // 'players' with 12 slots, each {role, team, notes, reminders_custom[]}
    private class_2487 publicState; // from server; used for display names and invisible checks

    /**
     * Always "player1" to "player12", rebuilt by ensurePlayers; its order sets each seat's angle
     * on the circle.
     */
    private final List<String> playerIds = new ArrayList<>();
    /**
     * Every localPlayer() lookup uses this id, so it must name an entry that ensurePlayers has
     * created.
     */
    private String selectedPlayerId = "player1";

    // Widgets
    private class_342 roleField;
    private TransparentTextButtonWidget teamBtn;
    private ScrollTextAreaWidget notesArea;
    private class_342 newReminderField;
    private class_4185 addReminderBtn;
    private class_4185 closeBtn;
    private class_4185 deleteAllBtn;

    // Reminder rows for quick remove
    private final List<ReminderRow> reminderRows = new ArrayList<>();

    /**
     * Shared by drawing and hit testing; changing it moves both the sprite and its clickable
     * square.
     */
    private static final int NODE_SIZE = 16; // fixed square node
    private static final int NODE_HALF = NODE_SIZE / 2;

    /**
     * Screen rectangle of one reminder's delete glyph, rebuilt on every frame by drawReminders and
     * read on click; index is the row's position in reminders_custom when it was drawn.
     */
    private static final class ReminderRow {
        final int index; final int x,y,w,h;
        ReminderRow(int index, int x, int y, int w, int h){this.index=index;this.x=x;this.y=y;this.w=w;this.h=h;}
        /**
         * Both edges are inclusive, so the box at x with w 8 accepts mouse x from x to x+8.
         */
        boolean hit(double mx,double my){ return mx>=x && mx<=x+w && my>=y && my<=y+h; }
    }

    /**
     * A null argument becomes an empty compound, so ensurePlayers can fill in all twelve seats
     * before the first publish.
     */
    public PlayerGrimoireScreen(class_2487 localInitial, class_2487 publicState) {
        super(class_2561.method_43470("Player Grimoire"));
        this.local = localInitial == null ? new class_2487() : localInitial.method_10553();
        this.publicState = publicState == null ? new class_2487() : publicState.method_10553();
        ensurePlayers();
        ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
    }

    /**
     * Keeps the selection if its id is still listed, and repairs the local entries again, but does
     * not refresh the widgets.
     */
    public void applyPublicState(class_2487 state) {
        this.publicState = state == null ? new class_2487() : state.method_10553();
        ensurePlayers();
    }

    /**
     * Rebuilds the id list, then repairs the local data. A missing seat gets the full default
     * entry. An existing seat only has its missing or wrongly typed fields reset, and its other
     * values are kept.
     */
    private void ensurePlayers() {
        playerIds.clear();
        for (int i=1;i<=12;i++) playerIds.add("player"+i);
        // The numeric key keeps player10 to player12 after player9; a plain string sort would put
        // player10 right after player1.
        playerIds.sort(Comparator.comparingInt(PlayerGrimoireScreen::pidToIndex));
        if (!playerIds.contains(selectedPlayerId)) selectedPlayerId = "player1";
        // NBT type ids: 10 = compound, 8 = string, 9 = list
        if (!local.method_10573("players", 10)) local.method_10566("players", new class_2487());
        class_2487 lp = local.method_10562("players");
        for (String pid : playerIds) {
            if (!lp.method_10573(pid, 10)) {
                class_2487 e = new class_2487();
                e.method_10582("role", "");
                e.method_10582("team", "good");
                e.method_10582("notes", "");
                e.method_10566("reminders_custom", new class_2499());
                lp.method_10566(pid, e);
            } else {
                class_2487 e = lp.method_10562(pid);
                if (!e.method_10573("team", 8)) e.method_10582("team", "good");
                if (!e.method_10573("role", 8)) e.method_10582("role", "");
                if (!e.method_10573("notes", 8)) e.method_10582("notes", "");
                if (!e.method_10573("reminders_custom", 9)) e.method_10566("reminders_custom", new class_2499());
            }
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Centers the 140 px panel right of the middle, but clamps it to keep a 10 px right
        // margin; for a width of 400 that is min(380, 250) = 250. render repeats this formula.
        int panelX = Math.min(this.field_22789/2 + 180, this.field_22789 - 140 - 10); // right panel
        int panelY = 28;
       int fieldW = 140;

        // Role
        roleField = method_37063(new class_342(this.field_22793, panelX, panelY+22, fieldW, 14, class_2561.method_43470("Role")));
        // The field starts with the selected seat's role; syncFieldsFromSelection reloads it
        // whenever the selection changes.
        roleField.method_1852(localPlayer().method_10558("role"));
        // localPlayer() is resolved on each edit, so after another seat is selected, typing goes
        // to that seat's entry.
        roleField.method_1863(value -> { localPlayer().method_10582("role", value); ClocktowerGrimoireClient.setLocalPlayerGrimoire(local); });

        // Team toggle (text style)
        teamBtn = method_37063(new TransparentTextButtonWidget(panelX, panelY+52, fieldW, 14, teamLabel(), () -> {
            // Cycles good, outsider, evil, then back to good; the label is rebuilt from the stored
            // value right after.
            toggleTeam();
            teamBtn.method_25355(teamLabel());
            ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
        }));

        // Notes (text area)
        int notesY = panelY + 86;  // label sits at panelY+74
        // render hardcodes remindersY as panelY + 86 + 140 + 10, so changing notesY or notesH
        // means updating that sum too.
        int notesH = 140;
        notesArea = method_37063(new ScrollTextAreaWidget(panelX, notesY, fieldW, notesH, this.field_22793));
        
        notesArea.setText(localPlayer().method_10558("notes"));
        notesArea.setChangedListener(value -> { localPlayer().method_10582("notes", value); ClocktowerGrimoireClient.setLocalPlayerGrimoire(local); });


        // New reminder (bottom-right above Close)
        int reminderInputY = this.field_22790 - 54;
        // The input is fieldW - 44 wide, which leaves a 4 px gap before the 40 px "+" button at
        // panelX + fieldW - 40.
        newReminderField = method_37063(new class_342(this.field_22793, panelX, reminderInputY,  fieldW - 44, 14, class_2561.method_43470("New")));
        addReminderBtn = method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> addReminder())
            .method_46434(panelX + fieldW - 40, reminderInputY, 40, 14).method_46431());

        // Close button
        closeBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> { if (this.field_22787!=null) this.field_22787.method_1507(null);} )
            .method_46434(panelX, this.field_22790-28, 60, 18).method_46431());

        // Delete All (bottom-left) -> clears local roles/notes/reminders
        deleteAllBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Delete All"), b -> deleteAllLocal())
            .method_46434(10, this.field_22790-24, 90, 18).method_46431());
    }

    /**
     * Resets every seat to the defaults in place rather than removing entries, so later lookups
     * still find them. Returns early only when the players compound is absent.
     */
    private void deleteAllLocal(){
        if (!local.method_10573("players", 10)) return;
        class_2487 lp = local.method_10562("players");
        for(String pid : playerIds){
            // The seat entries are expected to exist here because ensurePlayers has created them.
            class_2487 e = lp.method_10562(pid);
            e.method_10582("role", "");
            e.method_10582("team", "good");
            e.method_10582("notes", "");
            e.method_10566("reminders_custom", new class_2499());
        }
        // Reloads the widgets so they show the cleared values instead of the old text.
        syncFieldsFromSelection();
        ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
    }

    /**
     * Input that is blank or only whitespace is ignored. Otherwise the trimmed text is appended to
     * the end of the selected seat's list and the input is cleared.
     */
    private void addReminder(){
        String s = newReminderField.method_1882().trim(); if (s.isEmpty()) return;
        class_2499 list = customReminders(localPlayer());
        list.add(class_2519.method_23256(s));
        newReminderField.method_1852("");
        ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
    }

    /**
     * Strips "player" and parses what is left, so "player7" gives 7. Anything that fails to parse
     * sorts last as 999.
     */
    private static int pidToIndex(String pid){
        try { return Integer.parseInt(pid.replace("player","")); } catch(Exception ex){ return 999; }
    }

    /**
     * Creates nothing; it relies on ensurePlayers having built the players compound and the
     * selected entry.
     */
    private class_2487 localPlayer(){
        class_2487 lp = local.method_10562("players");
        return lp.method_10562(selectedPlayerId);
    }

    /**
     * Replaces a missing or non-list value with an empty list, then reads it as a list of string
     * tags (type 8).
     */
    private class_2499 customReminders(class_2487 p){
        if(!p.method_10573("reminders_custom", 9)) p.method_10566("reminders_custom", new class_2499());
        return p.method_10554("reminders_custom", 8);
    }

    /**
     * Uses the server's mc_name string when the public entry has one, otherwise the raw id such as
     * "player3".
     */
    private String displayNameFor(String pid){
        if (publicState.method_10573("players", 10)){
            class_2487 ps = publicState.method_10562("players");
            if (ps.method_10573(pid, 10)){
                class_2487 e = ps.method_10562(pid);
                if (e.method_10573("mc_name", 8)) return e.method_10558("mc_name");
            }
        }
        return pid;
    }

    /**
     * "invisible" takes precedence, and "dead" is checked only when "invisible" is absent. Any
     * missing level returns false.
     */
    private boolean isInvisible(String pid){
        if (publicState.method_10573("players", 10)){
            class_2487 ps = publicState.method_10562("players");
            if (ps.method_10573(pid, 10)){
                class_2487 e = ps.method_10562(pid);
                // 1 = byte (boolean) tag
                if (e.method_10573("invisible", 1)) return e.method_10577("invisible");
                // Fall back to the "dead" key if present
                if (e.method_10573("dead", 1)) return e.method_10577("dead");
            }
        }
        return false;
    }

    /**
     * Matching ignores case. Any value other than evil or outsider shows as Good, the same
     * fallback that toggleTeam uses.
     */
    private class_2561 teamLabel(){
        String t = localPlayer().method_10558("team");
        if ("evil".equalsIgnoreCase(t)) return class_2561.method_43470("Evil");
        if ("outsider".equalsIgnoreCase(t)) return class_2561.method_43470("Outsider");
        return class_2561.method_43470("Good");
    }

    /**
     * An unrecognised stored value moves to good, which brings it back into the three-step cycle.
     */
    private void toggleTeam(){
        class_2487 p = localPlayer();
        String t = p.method_10558("team");
        if ("good".equalsIgnoreCase(t)) p.method_10582("team","outsider");
        else if ("outsider".equalsIgnoreCase(t)) p.method_10582("team","evil");
        else p.method_10582("team","good");
    }

    /**
     * Pulls role, notes and team from the newly selected entry into the widgets.
     */
    private void syncFieldsFromSelection(){
        class_2487 p = localPlayer();
        roleField.method_1852(p.method_10558("role"));
        notesArea.setText(p.method_10558("notes"));
        teamBtn.method_25355(teamLabel());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Background
        this.method_25420(ctx, mouseX, mouseY, delta);
        // Widgets are drawn by the superclass first, and the headers, circle and reminders are
        // painted after them.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // Must match the panelX formula in method_25426, or the labels and widgets drift apart.
        int panelX = Math.min(this.field_22789/2 + 180, this.field_22789 - 140 - 10);
        int panelY = 28;

        // Section headers
        ctx.method_27535(this.field_22793, class_2561.method_43470("Role:"), panelX, panelY+10, 0xFFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Team:"), panelX, panelY+40, 0xFFFFFF);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Notes:"), panelX, panelY+74, 0xFFFFFF);
       
        int remindersY = panelY + 86 + 140 + 10;   // notesY + notesH + 10
        ctx.method_27535(this.field_22793, class_2561.method_43470("Reminders:"), panelX, remindersY, 0xFFFFFF);

        // Circle of players
        CircleLayout layout = computeCircleLayout();
        drawCircle(ctx, layout, mouseX, mouseY);

        // Reminders list under the above label
        int remListY = remindersY + 12;
        // The list may grow down to 60 px above the bottom edge, which keeps it above the reminder
        // input at height - 54. The value is clamped at zero on short windows.
        int remMaxH  = Math.max(0, this.field_22790 - 60 - remListY);
        drawReminders(ctx, panelX, remListY, remMaxH, mouseX, mouseY);

    }

    private record CircleLayout(int cx, int cy, int r) {}

    /**
     * The circle is centered in the region left of the panel, with the radius capped at 140. For
     * example, width 320 and height 160 give leftW 300, cx 150, cy 80, r = min(132, 50) = 50, and
     * the floor then raises r to 70.
     */
    private CircleLayout computeCircleLayout(){
        // Keep the circle inside the area left of the right info panel.
        int leftW   = this.field_22789/2 + 140;
        int cx = leftW/2;
        int cy = this.field_22790/2;
        int r  = Math.min(Math.min(cx-18, cy-30), 140);
        if (r < 90) r = Math.max(70, r);        // avoid disappearing on tiny windows
        return new CircleLayout(cx, cy, r);
    }

    /**
     * Rounds a GUI coordinate to the nearest physical pixel for the current scale; at scale 3,
     * 10.5 becomes round(31.5)/3 = 10.667. With no client it returns the input unchanged.
     */
    private double snapGuiToPhysical(double gui) {
        if (this.field_22787 == null) return gui;
        double scale = this.field_22787.method_22683().method_4495();
        return Math.round(gui * scale) / scale;                  // keep everything on the same subpixel
    }

    private void drawCircle(class_332 ctx, CircleLayout layout, int mouseX, int mouseY){    
        int cx = layout.cx, cy = layout.cy, r = layout.r;
        // a thin line (semi-transparent grey)
        int steps = 80;
        for(int i =0;i < steps;i++){
            double thetaA = 2*Math.PI * i / steps;
            double thetaB = 2*Math.PI * (i+1) / steps;
            int xA = (int)Math.round(cx + r*Math.cos(thetaA));
            int yA = (int)Math.round(cy + r*Math.sin(thetaA));
            int xB = (int)Math.round(cx + r*Math.cos(thetaB));
            int yB = (int)Math.round(cy + r*Math.sin(thetaB));
            int minX = Math.min(xA,xB), maxX = Math.max(xA,xB);
            int minY = Math.min(yA,yB), maxY = Math.max(yA,yB);
            // Each of the 80 chords is drawn as one horizontal span at yA and one vertical span at
            // xA, an L step that joins the next segment.
            ctx.method_25292(minX, maxX, yA, 0x33444444); // horizontal
            ctx.method_25301(xA, minY, maxY, 0x33444444); // vertical
        }
    

        // players
        for(int i=0;i<playerIds.size();i++){
            String pid = playerIds.get(i);
            // Starts at -π/2 so player1 sits at the top; because screen y grows downward the seats
            // go clockwise, and with 12 seats index 3 lands at the right.
            double ang = -Math.PI/2 + (2*Math.PI * i / playerIds.size());
            double gx = cx + Math.cos(ang)*r;
            double gy = cy + Math.sin(ang)*r;
            // Snap to physical pixels so the sprite doesn't get offset by ±1px
            double sx = snapGuiToPhysical(gx);
            double sy = snapGuiToPhysical(gy);
            // The integer part anchors the node and the label; only the fractional remainder goes
            // into the matrix translation.
            int px = (int)Math.floor(sx);
            int py = (int)Math.floor(sy);
            // sub-pixel remainder, applied as a translation
            float fx = (float)(sx - px);
            float fy = (float)(sy - py);

            // The push is paired with the pop at the end of the loop, so each seat's sub-pixel
            // shift does not build up across seats.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(fx, fy, 0.0F);

            // highlight if selected
            boolean selected = pid.equals(selectedPlayerId);
            // node + 1px border
            int nodeFill = selected ? 0xFF2A7FFF : 0xFF444444;
            ctx.method_25294(px-NODE_HALF, py-NODE_HALF, px+NODE_HALF, py+NODE_HALF, nodeFill);
            ctx.method_49601(px-NODE_HALF, py-NODE_HALF,  NODE_SIZE, NODE_SIZE, 0xFF000000);

            // invisibility overlay — full red X across the node
            if(isInvisible(pid)){
                drawFullX(ctx, px-NODE_HALF, py-NODE_HALF, NODE_SIZE, 0xFFFF5555);
            }

            // labels to the right of node
            String name = displayNameFor(pid);
            // Team and role come straight from the local entries, which must exist for every
            // listed id.
            String team = local.method_10562("players").method_10562(pid).method_10558("team");
            String role = local.method_10562("players").method_10562(pid).method_10558("role");
            String teamPretty = "Good";
            int teamColor = 0xFF55AADD; // light blue
            if ("evil".equalsIgnoreCase(team)) { teamPretty = "Evil"; teamColor = 0xFFDD5555; }
            else if ("outsider".equalsIgnoreCase(team)) { teamPretty = "Outsider"; teamColor = 0xFF1F45FF; }

            // The label box starts 12 px right of the node center and 10 px above it, and is 20 px
            // tall for two 10 px lines.
            int textX = px + 12;
            int textY = py - 10;
            int w1 = this.field_22793.method_1727(name);
            // The width always includes " • " plus the role, even when the role is empty, and
            // method_25402 measures the box the same way so clicks match.
            int w2 = this.field_22793.method_1727(teamPretty + " • " + role);
            int w = Math.max(w1, w2);
            ctx.method_25294(textX-2, textY-2, textX+w+2, textY+18, 0xAA000000);
            ctx.method_27535(this.field_22793, class_2561.method_43470(name), textX, textY, 0xFFFFFF);
            ctx.method_27535(this.field_22793, class_2561.method_43470(teamPretty + (role.isEmpty()?"":" • "+role)), textX, textY+10, teamColor);

            ctx.method_51448().method_22909();
        }
    }

    /**
     * thickness is max(2, size/8), which is 2 for size 16, so each diagonal covers offsets -2 to
     * 2. Pixels that fall outside the node square are skipped by the bounds checks.
     */
    private static void drawFullX(class_332 ctx, int x, int y, int size, int argb) {
        // x,y = top-left of node; size = node width/height (e.g., 16)
        int thickness = Math.max(2, size / 8); // ~2px at 16px sprite
        for (int t = -thickness; t <= thickness; t++) {
            for (int p = 0; p < size; p++) {
                // diagonal \
                int x1 = x + p, y1 = y + p + t;
                if (y1 >= y && y1 < y + size) ctx.method_25294(x1, y1, x1 + 1, y1 + 1, argb);
                // diagonal /
                int y2 = y + (size - 1 - p) + t;
                if (y2 >= y && y2 < y + size) ctx.method_25294(x1, y2, x1 + 1, y2 + 1, argb);
            }
        }
    }

    /**
     * Rows are 12 px tall and 14 px apart, and drawing stops when the next row would pass maxH.
     * With maxH 40, rows start at y, y+14 and y+28, and y+42 is cut off, so three rows fit.
     */
    private void drawReminders(class_332 ctx, int x, int y, int maxH, int mouseX, int mouseY){
        class_2499 list = customReminders(localPlayer());
        reminderRows.clear();
        int xx = x; int yy = y;
        for(int i=0;i<list.size() && yy+12<=y+maxH;i++, yy+=14){
            String s = list.method_10608(i);
            // row bg
            ctx.method_25294(xx, yy, xx+140, yy+12, 0x55000000);
            ctx.method_27535(this.field_22793, class_2561.method_43470(s), xx+2, yy+2, 0xFFFFFF);
            // small X button (8x8)
            int rx = xx+140-10, ry = yy+2; boolean hover = mouseX>=rx && mouseX<=rx+8 && mouseY>=ry && mouseY<=ry+8;
            ctx.method_27535(this.field_22793, class_2561.method_43470("✕"), rx, ry, hover ? 0xFFFF7777 : 0xFF7777);
            // Only rows that were drawn get hit boxes, so reminders past the visible height cannot
            // be removed by clicking.
            reminderRows.add(new ReminderRow(i, rx, ry, 8, 8));
        }

    }

    /**
     * Repeats drawCircle's layout, snapping and label measurement so the hit areas match what is
     * drawn. The first seat in id order whose node or label contains the point wins.
     */
    @Override
public boolean method_25402(double mouseX, double mouseY, int button) {
    CircleLayout L = computeCircleLayout();
    int cx = L.cx, cy = L.cy, r = L.r;

    for (int i = 0; i < playerIds.size(); i++) {
        String pid = playerIds.get(i);
        double ang = -Math.PI/2 + (2*Math.PI * i / playerIds.size());

        // ideal position in GUI units
        double gx = cx + Math.cos(ang)*r;
        double gy = cy + Math.sin(ang)*r;

        // SNAP to physical pixels so sprite and hit area match the renderer
        double sx = snapGuiToPhysical(gx);
        double sy = snapGuiToPhysical(gy);
        int px = (int)Math.floor(sx);
        int py = (int)Math.floor(sy);
        float fx = (float)(sx - px);
        float fy = (float)(sy - py);

        // same label layout as in drawCircle
        int textX = px + 12;
        int textY = py - 10;
        String name = displayNameFor(pid);

        String team = local.method_10562("players").method_10562(pid).method_10558("team");
        String role = local.method_10562("players").method_10562(pid).method_10558("role");

        String teamPretty = "Good";
        if ("evil".equalsIgnoreCase(team)) teamPretty = "Evil";
        else if ("outsider".equalsIgnoreCase(team)) teamPretty = "Outsider";

        int w1 = this.field_22793.method_1727(name);
        int w2 = this.field_22793.method_1727(teamPretty + " • " + role);
        int w  = Math.max(w1, w2);

        // 16×16 node centered at (px,py) -> [px-NODE_HALF .. px+NODE_HALF]
        boolean hitNode  = mouseX >= px - NODE_HALF && mouseX <= px + NODE_HALF &&
                           mouseY >= py - NODE_HALF && mouseY <= py + NODE_HALF;

        // label box as drawn in drawCircle
        boolean hitLabel = mouseX >= textX - 2 && mouseX <= textX + w + 2 &&
                           mouseY >= textY - 2 && mouseY <= textY + 18;

        // Selecting a seat consumes the click, so a reminder glyph under that point is not
        // checked.
        if (hitNode || hitLabel) {
            selectedPlayerId = pid;
            syncFieldsFromSelection();
            return true;
        }
    }

    // Reminder delete
    if (selectedPlayerId != null) {
        // The reminder rows come from the last rendered frame, so each index is checked against
        // the list's current size before removal.
        class_2487 lp = local.method_10562("players");
        class_2487 p  = lp.method_10562(selectedPlayerId);
        class_2499 list = customReminders(p);
        for (ReminderRow rr : reminderRows) {
            if (rr.hit(mouseX, mouseY) && rr.index >= 0 && rr.index < list.size()) {
                list.method_10536(rr.index);
                // The list, the seat entry and the players compound are written back before
                // publishing.
                p.method_10566("reminders_custom", list);
                lp.method_10566(selectedPlayerId, p);
                local.method_10566("players", lp);
                ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
                return true;
            }
        }
    }
    // Clicks that hit no seat and no reminder glyph go to the superclass, which handles the
    // widgets.
    return super.method_25402(mouseX, mouseY, button);
}



    @Override
    public void method_25432() {
        super.method_25432();
        // Publishes the local grimoire once more after the superclass handling.
        ClocktowerGrimoireClient.setLocalPlayerGrimoire(local);
    }
}
