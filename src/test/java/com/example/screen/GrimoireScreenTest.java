// GR1-GR9: the storyteller Grimoire (key G), driven through the client bound to Alice.
package com.example.screen;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class GrimoireScreenTest {
    @TempDir Path dir;

    private static Host seated(Path dir) {
        // Alice sits in player1 as an evil imp. Bob sits in player2 as the chef with one reminder
        // and no team in storage, and the screen later shows him as Good.
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "Alice tag add clock.player1", "Bob tag add clock.player2",
                "storage clock:grimoire {players:{player1:{role:\"imp\",team:\"evil\"},player2:{role:\"chef\",reminders:[\"Is the Drunk\"]}}}");
        return host;
    }

    // GR1 open/close, GR2 edit a seat (a g typed in the Role field; the notes scroll with the
    // wheel), GR3 save on close, GR8 remove a datapack reminder.
    @Test
    void opensForAnOpAndSavesTheSeatEditsInStorage() {
        Host host = seated(dir);
        // The nominated tag puts Bob under "Who nominated:". The roles storage ties the text "Is
        // the Drunk" to player2 as reminder r1.
        host.run("Bob tag add clock.nominated-someone-today",
                "storage clock:roles {chef:{reminders:{r1:{text:\"Is the Drunk\",player:\"player2\"}}}}");

        // Without op, pressing G gives only a chat refusal, and no screen opens.
        List<String> out = host.run("press G", "tick", "screen");
        has(out, "[Alice] You must be OP (permission level 2+) to open the Grimoire.");
        has(out, "[screen] (none)");

        out = host.run("op Alice", "press G", "tick", "screen");
        has(out, "[screen] [title] Clocktower Grimoire");
        has(out, "[screen] Evil • imp");
        has(out, "[screen] Good • chef");
        has(out, "[screen] • Bob"); // under "Who nominated:"

        // Selecting Bob opens his seat. The ✕ removes his datapack reminder, which runs the
        // refresh function. After reopening, "Is the Drunk" is gone.
        out = host.run("click Bob", "click ✕");
        has(out, "[vanilla] function clock:refresh-reminders");

        // "chef" has four letters, so four backspaces empty the Role field before "virgin" is
        // typed. Clicking Good switches the team, and it reads Evil after reopening.
        out = host.run("click Role", "press BACKSPACE", "press BACKSPACE", "press BACKSPACE", "press BACKSPACE",
                "type virgin", "click Good", "screen");
        has(out, "[screen] [field Role] virgin");

        // Twenty notes lines: the box shows the last ones; twenty turns of the wheel bring the first back.
        List<String> lines = new ArrayList<>(List.of("click 760 180", "type knows the Imp"));
        for (int i = 2; i <= 20; i++) lines.addAll(List.of("press ENTER", "type line " + i));
        host.run(lines.toArray(String[]::new));
        out = host.run("screen");
        has(out, "[screen] line 20");
        hasNot(out, "knows the Imp");
        host.run(Collections.nCopies(20, "scroll 1").toArray(String[]::new));
        out = host.run("screen");
        has(out, "[screen] knows the Imp");
        hasNot(out, "line 20");

        // Two reminders are added, and the ✕ that follows removes Poisoned while Mad stays.
        out = host.run("click New reminder", "type Poisoned", "click Add", "click New reminder", "type Mad", "click Add", "screen");
        has(out, "[screen] * Poisoned");
        has(out, "[screen] * Mad");
        out = host.run("click ✕", "screen");
        hasNot(out, "Poisoned");
        has(out, "[screen] * Mad");

        // Closing with Escape saves without any chat message to Alice.
        out = host.run("press ESCAPE", "screen");
        hasNot(out, "[Alice]");
        has(out, "[screen] (none)");

        // Reopened from storage clock:grimoire: the edits were saved there.
        out = host.run("press G", "tick", "click Bob", "screen");
        has(out, "[screen] [field Role] virgin");
        has(out, "[screen] Evil • virgin");
        has(out, "[screen] knows the Imp");
        has(out, "[screen] * Mad");
        hasNot(out, "Poisoned");
        hasNot(out, "Is the Drunk");

        // Delete All clears the seat's notes and reminders. Pressing G while the screen is open
        // closes it again.
        out = host.run("click Delete All", "screen");
        hasNot(out, "* Mad");
        hasNot(out, "knows the Imp");
        has(host.run("press G", "screen"), "[screen] (none)");
    }

    // GR4 team, GR5 kill/revive, GR6 revive all, GR9 bossbar timer (the field and button exist), GR7 end game.
    @Test
    void actionButtonsSendTheirPayloads() {
        Host host = seated(dir);
        host.run("op Alice", "press G", "tick", "click Bob");

        // Kill adds the clock.dead tag to player2's entity.
        List<String> out = host.run("click Kill", "entities");
        has(out, "tags=[clock.player2, clock.dead]");

        // Revive resets the deaths score and removes the dead tag.
        out = host.run("click Revive", "entities");
        has(out, "[vanilla] scoreboard players set @s clock.deaths 0");
        hasNot(out, "clock.dead");

        // Revive All undoes the kill the same way that a single revive does.
        out = host.run("click Kill", "click Revive All", "entities");
        has(out, "[vanilla] scoreboard players set @s clock.deaths 0");
        hasNot(out, "clock.dead");

        // The team button toggles player2 to evil, and the Grimoire button then sends the datapack
        // call for that seat.
        out = host.run("click Good", "click Grimoire");
        has(out, "[vanilla] function clock:set-team-evil {player:\"player2\"}");

        // The typed 300 sets the bossbar's maximum and value and the timer score, and then the
        // update function runs.
        out = host.run("click Timer seconds", "type 300", "click Set timer");
        has(out, "[vanilla] bossbar set timer:timer max 300");
        has(out, "[vanilla] bossbar set timer:timer value 300");
        has(out, "[vanilla] scoreboard players set #timer:timer timer.num 300");
        has(out, "[vanilla] function timer:update-timer");

        // The end-game button shows the title and closes the screen.
        out = host.run("click Evil wins", "screen");
        has(out, "[Alice title] EVIL WINS");
        has(out, "[screen] (none)");
    }
}
