// /clevel (permission gate, CL1-CL5, CL9, CL11-CL16, CL26, CL28; GF1 votes) and revoking an achievement clears the title.
package com.example.clocktowerlevels.commands;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test starts a fresh Host on its own temporary directory, so stats, achievements and seats
 * never carry over between tests. Lines written as "Name: /cmd" run as that player, bare commands
 * run from the console, and has returns the matching line.
 */
class LevelCommandTest {
    @TempDir Path dir;

    @Test
    void clevelNeedsLevelTwoAndTheConsoleRunsStatus() {
        Host host = Host.start(dir);
        host.run("join Alice");
        // Alice has no op level, so the /clevel tree is hidden from her and the parser answers as
        // for an unknown command, not with a permission message.
        List<String> out = host.run("Alice: /clevel status");
        has(out, "[Alice] Unknown or incomplete command");
        hasNot(out, "Flow Status");

        // "op Alice 2" gives exactly level two, the lowest level the gate accepts.
        out = host.run("op Alice 2", "Alice: /clevel status");
        has(out, "[Alice] ═══ Flow Status ═══");
        has(out, "[Alice]   Phase: LOBBY");
        has(out, "[Alice]   Current map: (none)");
        has(out, "[Alice]   Votes cast: 0");

        // The console gets the same status text tagged [console], ending with the forceend hint.
        out = host.run("clevel status");
        has(out, "[console] ═══ Flow Status ═══");
        has(out, "[console] If state looks stuck, use /clevel forceend to reset.");
    }

    @Test
    void statsCosmeticsAchievementsAndLuckPermsAdmin() {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob");

        // CL1
        has(host.run("clevel get Alice"), "[console] Alice — Lv 0 · 0 XP · 0g (0/53 to next)");
        // 60 XP passes the 53 needed for level 1, so Bob ends at L1.
        has(host.run("clevel addxp Bob 60"), "[console] Awarded 60 XP to Bob (now L1)");
        List<String> out = host.run("clevel setlevel Bob 3");
        has(out, "[console] Set Bob to L3");
        has(out, "[broadcast] ⚔ Bob reached level 3!");
        // Resync pushes the stored level to LuckPerms as a settrack onto group level3 of the
        // clocktower_levels track.
        out = host.run("clevel resync Bob");
        has(out, "[vanilla] lp user Bob parent settrack clocktower_levels level3");
        has(out, "[console] Resynced Bob (L3)");
        // Reset zeroes level, XP and gold, which the following get confirms.
        has(host.run("clevel reset Bob"), "[console] Reset Bob");
        has(host.run("clevel get Bob"), "Bob — Lv 0 · 0 XP · 0g");

        // CL2: nothing is registered, so the list is empty and unlock always fails
        out = host.run("clevel cosmetics list");
        // The list prints no lines at all, not even a header, so the count is exactly zero.
        assertEquals(0, out.size(), String.join("\n", out));
        has(host.run("clevel cosmetics unlock Alice clocktower_levels:hat"), "[console] Unknown cosmetic id.");
        // Revoking an unknown id is not rejected as unknown; it reports that the player already
        // lacked it.
        has(host.run("clevel cosmetics revoke Alice clocktower_levels:hat"),
                "[console] Already lacked clocktower_levels:hat from Alice");

        // CL3
        has(host.run("clevel achievements list"),
                "[console] clocktower_levels:storyteller — Storyteller — Storytell your first game");
        out = host.run("clevel achievements grant Alice clocktower_levels:storyteller");
        has(out, "[Alice] +50g");
        has(out, "[console] Granted clocktower_levels:storyteller to Alice");
        // A second grant of an achievement already held pays no gold, so the +50g is absent.
        out = host.run("clevel achievements grant Alice clocktower_levels:storyteller");
        has(out, "[console] Already had clocktower_levels:storyteller to Alice");
        hasNot(out, "+50g");
        has(host.run("clevel achievements grant Alice clocktower_levels:nope"), "[console] Unknown achievement id.");
        // Only the single successful grant paid out, so Alice shows 50g.
        has(host.run("clevel get Alice"), "Alice — Lv 0 · 0 XP · 50g");
        has(host.run("clevel achievements revoke Alice clocktower_levels:storyteller"),
                "[console] Revoked clocktower_levels:storyteller from Alice");
        has(host.run("clevel achievements revoke Alice clocktower_levels:storyteller"),
                "[console] Didn't have clocktower_levels:storyteller from Alice");
        // Granting a second achievement before the reset shows reset clears all of them, so /title
        // then has nothing to list.
        host.run("clevel achievements grant Alice clocktower_levels:parkour_master");
        has(host.run("clevel achievements reset Alice"), "[console] Cleared all achievements for Alice");
        has(host.run("Alice: /title"), "You haven't unlocked any titles yet.");

        // CL4
        out = host.run("clevel lp setup");
        // The exact count of 155 lp commands for groups level0 to level50 catches any step added
        // or dropped from the setup.
        assertEquals(155, out.stream().filter(l -> l.startsWith("[vanilla] lp ")).count());
        has(out, "[vanilla] lp group level50 parent add level49");
        has(out, "[console] Sent 155 LuckPerms setup commands for level0-level50 on track 'clocktower_levels'.");
        // Status echoes the integration settings: group name pattern, top level 50, track name and
        // resync on join.
        out = host.run("clevel lp status");
        has(out, "[console] LuckPerms integration:");
        has(out, "Group format:  level%d");
        has(out, "Max level:     50");
        has(out, "LP track:      clocktower_levels");
        has(out, "Resync on join: true");
    }

    @Test
    void revokingTheShownTitleClearsIt() {
        Host host = Host.start(dir);
        // The title is set first so the revoke has an active title to clear.
        host.run("join Alice", "clevel achievements grant Alice clocktower_levels:parkour_master",
                "Alice: /title set clocktower_levels:parkour_master");
        List<String> out = host.run("clevel achievements revoke Alice clocktower_levels:parkour_master");
        has(out, "[console] Revoked clocktower_levels:parkour_master from Alice");
        // TitleManager.clearTitle ran: the title team is left and the LuckPerms prefix cleared
        has(out, "[vanilla] lp user Alice meta unsetprefix 100");
    }

    @Test
    void newGameVotesAndStatus() {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob");
        // Before any vote is open, /cvote gives the same refusal as for an unknown map.
        has(host.run("Alice: /cvote mansion"), "[Alice] Vote not recorded (either no vote in progress or unknown map).");
        // Without op and without the storyteller achievement, /newgame is hidden from Alice.
        has(host.run("Alice: /newgame"), "[Alice] Unknown or incomplete command");

        // CL5: /newgame is open to a holder of the storyteller achievement
        host.run("clevel achievements grant Alice clocktower_levels:storyteller");
        // Bob's inventory listing shows the vote book he was handed when the vote opened.
        List<String> out = host.run("Alice: /newgame", "Bob inv");
        has(out, "[Alice] ═══ MAP VOTE OPEN ═══");
        has(out, "[Bob] Open the Map Vote book and click your choice. 30 seconds.");
        has(out, "written_book \"Vote for Next Map\"");

        // GF1
        has(host.run("Alice: /cvote mansion"), "[Alice] Vote cast: Mansion");
        // A second vote replaces the first instead of adding one, so Alice still counts once.
        has(host.run("Alice: /cvote village"), "[Alice] Vote changed to: Village");
        has(host.run("Bob: /cvote nowhere"), "[Bob] Vote not recorded (either no vote in progress or unknown map).");
        // Voting through /clevel needs op level two like the rest of /clevel; once Bob has it, the
        // vote goes through.
        has(host.run("Bob: /clevel vote cave"), "[Bob] Unknown or incomplete command");
        has(host.run("op Bob 2", "Bob: /clevel vote cave"), "[Bob] Vote cast: Cave");

        // CL9 while voting
        out = host.run("tick 100", "clevel status");
        has(out, "Phase: VOTING");
        has(out, "Time left in phase: 25s");
        has(out, "Votes cast: 2");

        // CL5 outside LOBBY resets first
        out = host.run("clevel newgame", "clevel status");
        has(out, "[console] Phase was VOTING — auto-resetting to LOBBY before starting new vote.");
        has(out, "[Alice] ═══ MAP VOTE OPEN ═══");
        has(out, "Votes cast: 0");
    }

    @Test
    void testingKitRoleRevealAndLeaderboards() {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "op Alice");

        // CL14
        List<String> out = host.run("Alice: /stbook");
        has(out, "[vanilla] data modify storage clock:book state set value \"setup\"");
        has(out, "[vanilla] function clock:get-command-book");
        has(out, "[vanilla] function clock:give-script-book");
        has(out, "[vanilla] function clock:give-building-blocks");
        has(out, "[Alice] Gave Storyteller testing kit: setup command book, script book, and lamp/lever/sign markers.");

        // CL15: the client-bound player gets the screen, the other one chat; custom roles carry their own text
        host.run("storage clock:grimoire {players:{player1:{role:\"imp\"},player2:{role:\"washerwoman\"},player3:{role:\"chef\"}}}",
                "storage clock:roles {imp:{clock_custom:true,type:\"Demon\",display_name:\"Imp\",ability:\"Each night, choose a player: they die.\"}}",
                "Alice tag add clock.player1", "Bob tag add clock.player2");
        // Alice holds seat player1 and is bound to the client, so she gets the sound and the
        // screen; Bob holds player2 and gets chat and title lines; no player holds player3, so
        // only two seats are revealed.
        out = host.run("clevel revealroles", "screen");
        has(out, "[vanilla] playsound minecraft:entity.wither.spawn master Alice");
        has(out, "[Bob] Your role is Washerwoman");
        has(out, "[Bob] The Storyteller will give any private setup information now.");
        // Bob has no client: the chat fallback's vanilla title lines, which the mods' /title tree does not take
        has(out, "[vanilla] title @s times 10 100 30");
        has(out, "[vanilla] title @s title {\"text\":\"Your role is\",\"color\":\"gray\"}");
        has(out, "[vanilla] title @s subtitle {\"text\":\"Washerwoman\"");
        has(out, "[console] Revealed roles to 2 seated player(s).");
        has(out, "[screen] Imp");
        has(out, "[screen] Each night, choose a player: they die.");
        // Alice's role is shown only on the screen, never in chat.
        hasNot(out, "[Alice] Your role is");

        // CL26
        host.run("Alice tp 10 70 10");
        // The board is placed at Alice's position; its text keeps the newline as a literal escape
        // in the summon command.
        out = host.run("Alice: /clevel leaderboard set wins");
        has(out, "[Alice] Wins leaderboard set here.");
        has(out, "Top Wins\\\\n1. Alice - 0 wins");
        // The reversed word order "set leaderboard" is also accepted.
        out = host.run("Alice: /clevel set leaderboard streak");
        has(out, "[Alice] Streak leaderboard set here.");
        has(out, "Current Win Streaks\\\\n1. Alice - 0 current (best 0)");
        // With no type given, the title board is placed.
        has(host.run("Alice: /clevel leaderboard set"), "[Alice] Title leaderboard set here.");
        has(host.run("Alice: /clevel leaderboard refresh"), "[Alice] Lobby leaderboards refreshed.");
        // GF13: redrawn every 100 ticks until cleared
        has(host.run("tick 100"), "summon minecraft:text_display 10.000 71.850 12.250");
        // Clearing kills every text_display tagged clock.leaderboard and stops the periodic
        // redraw.
        out = host.run("Alice: /clevel leaderboard clear");
        has(out, "[vanilla] kill @e[type=minecraft:text_display,tag=clock.leaderboard]");
        has(out, "[Alice] Lobby leaderboards cleared.");
        // After the clear, the next 100-tick redraw summons nothing.
        hasNot(host.run("tick 100"), "summon minecraft:text_display");
    }

    @Test
    void storytellerSeatsTownPhaseSignAndNightTeleports() throws IOException {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "join Carol", "op Alice");

        // outside a map dimension
        has(host.run("Alice: /st"),
                "Run /clevel storyteller after the game map has loaded and you are inside a BOTC map dimension.");
        // /st2 refuses with its own message outside a map dimension.
        has(host.run("Alice: /st2"), "Run /clevel storyteller2 after you are inside a BOTC map dimension.");
        has(host.run("Alice: /clevel night set-tp player1"),
                "Stand inside a BOTC map dimension before setting a night teleport.");
        // Night teleport checks for an active map, not for the player's dimension.
        has(host.run("Alice: /clevel night teleport"), "No active Clocktower map is set.");

        // All three players stand in the map05 dimension, so the storyteller commands accept them.
        host.run("Alice tp 0 64 0 clocktower:map05", "Bob tp 1 64 1 clocktower:map05", "Carol tp 2 64 2 clocktower:map05");

        // CL11
        List<String> out = host.run("Alice: /clevel storyteller", "Alice inv");
        has(out, "[vanilla] function clock:set-self-storyteller");
        has(out, "[vanilla] gamemode creative @s");
        has(out, "[vanilla] socialspy all");
        has(out, "[broadcast] Alice has earned the achievement [Storyteller]");
        has(out, "[Alice] Seat order for Map 05:");
        // The deal is random, so the name of whoever got player2 is kept for the night-teleport
        // check at the end.
        String second = has(out, "[Alice]   player2: ").substring("[Alice]   player2: ".length());
        has(out, "[vanilla] data merge storage clock:grimoire {players:{player1:{mc_name:");
        has(out, "[vanilla] data merge storage clock:grimoire {players:{player2:{mc_name:");
        hasNot(out, "{player3:");
        has(out, "[vanilla] data modify storage clock:book state set value \"setup\"");
        has(out, "[Alice] You are now the Storyteller. Randomly assigned 2 player seats.");
        // The Storyteller is not given an achievements book.
        hasNot(out, "\"Alice's Achievements\"");

        // CL12
        out = host.run("Alice: /ST2");
        // The upper-case /ST2 is accepted as well.
        has(out, "[vanilla] function clock:set-self-storyteller2");
        has(out, "[Alice] You are now Storyteller 2 for Map 05. Seat assignment was not changed.");
        hasNot(out, "Seat order");
        // Storyteller 2 neither reseats players nor grants the achievement again.
        hasNot(out, "has earned the achievement");

        // CL13
        out = host.run("Alice: /town", "Alice inv");
        has(out, "[vanilla] function clock:set-self-town");
        has(out, "[Alice] Alice is now a normal town player.");
        // Going back to town gives Alice the achievements book again.
        has(out, "written_book \"Alice's Achievements\"");

        // CL16: shown outside the overworld, cleared by "clear"
        has(host.run("Alice: /clevel phasehud day 2", "hud"), "[hud] Day 2");
        host.run("Alice: /clevel phasehud clear");
        for (int frame = 0; frame < 28; frame++) host.run("hud"); // the sign slides out over 28 frames
        // Once the sign has slid out, the HUD shows nothing.
        has(host.run("hud"), "[hud] (nothing)");

        // CL28: the seats are the ones CL11 dealt
        host.run("clevel forcestart map05", "Alice tp 7 64 7 clocktower:map05");
        // Seats run from player1 to player12, so player13 is refused.
        has(host.run("Alice: /clevel night set-tp player13"), "Seat must be player1 through player12.");
        has(host.run("Alice: /clevel night set-tp player1"), "[Alice] Night teleport set: map05 player1");
        // Only player1 has a night spot, so that seat's holder is moved to 7 64 7 and the player2
        // holder gets the "no night teleport" message.
        out = host.run("Alice: /clevel night teleport", "entities clocktower:map05");
        has(out, "[" + second + "] No night teleport is set for player2 on Map 05.");
        has(out, "tags=[clock.player1] at clocktower:map05 7.0 64.0 7.0");
    }
}
