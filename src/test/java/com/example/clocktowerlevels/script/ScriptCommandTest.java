// ST15-ST16: the script library and the script vote.
package com.example.clocktowerlevels.script;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ScriptCommandTest {
    @TempDir Path dir;

    /**
     * Alice must be among the joined players, because she is made op and creates the roles. Both
     * custom roles start unselected, so each test enables the ones it needs.
     */
    private static Host withRoles(Path dir, String... players) {
        Host host = Host.start(dir);
        for (String p : players) host.run("join " + p);
        // The op grant comes first because the /clockrole commands run as Alice and require it.
        host.run("op Alice",
                "Alice: /clockrole create cook2 townsfolk Cook Learns things",
                "Alice: /clockrole create imp2 demon Imp Kills at night");
        return host;
    }

    @Test
    void libraryCommands() {
        Host host = withRoles(dir, "Alice", "Bob");
        // The order matters: "first" is saved with both roles, renamed, then the active script is
        // emptied so that saving "none" is refused. Loading "one" brings both roles back, which is
        // why "again" is saved with 2 roles.
        List<String> out = host.run("Alice: /clockrole enable cook2", "Alice: /clockrole enable imp2",
                "Alice: /script save first", "Alice inv", "Alice: /script list",
                "Alice: /script rename first one", "Alice: /script empty", "Alice: /script save none",
                "Alice: /script load one", "Alice: /script save again", "Alice: /script list");
        has(out, "[Alice] Saved script first with 2 roles.");
        // After the save, Alice's inventory listing contains an item named after the script.
        has(out, "\"first\"");
        has(out, "[Alice] - first (2 roles) active");
        has(out, "[Alice] Renamed script first to one.");
        has(out, "[Alice] Emptied the active script; all roles are now unselected.");
        has(out, "[Alice] No roles are currently enabled in the active script.");
        has(out, "[vanilla] function clock:give-storyteller-books");
        has(out, "[Alice] Loaded script one and updated the active role pool.");
        has(out, "[Alice] Saved script again with 2 roles.");
        has(out, "[Alice] - one (2 roles)");

        // Renaming "again" to an existing name is refused. The second delete of "one" and the
        // later load and rename then hit a missing script. The final "script choose" runs from the
        // console, which cannot receive books.
        out = host.run("Alice: /script rename again one", "Alice: /script choose", "Alice: /script delete one", "Alice: /script delete one",
                "Alice: /script load one", "Alice: /script rename one two", "script choose");
        has(out, "[Alice] A saved script is already named one.");
        has(out, "[Alice] Gave Storyteller script/setup books for manual role selection.");
        has(out, "[Alice] Deleted script one.");
        has(out, "[Alice] No saved script named one.");
        has(out, "Only a player Storyteller can receive script books.");

        // access: the clevel node (op 2) or a storyteller tag
        has(host.run("Bob: /script list"), "[Bob] Unknown or incomplete command");
        // The storyteller2 tag alone grants access, and Bob sees the library saved by Alice.
        has(host.run("Bob tag add clock.storyteller2", "Bob: /script list"), "[Bob] - again (2 roles)");
    }

    @Test
    void scriptVote() {
        Host host = withRoles(dir, "Alice", "Bob", "Carol", "Dave");
        // Every one of the three refusals is checked before any script exists: the console is not
        // a player, Alice has nothing to vote on, and Bob has no open vote.
        List<String> out = host.run("script", "Alice: /script", "Bob: /scriptvote alpha");
        has(out, "Only a player Storyteller can start the script vote.");
        has(out, "[Alice] No saved scripts to vote on.");
        has(out, "[Bob] No script vote is open.");

        // alpha is saved with only cook2 enabled and beta with only imp2, so each holds 1 role.
        host.run("Alice: /clockrole enable cook2", "Alice: /script save alpha",
                "Alice: /clockrole disable cook2", "Alice: /clockrole enable imp2", "Alice: /script save beta");
        // The first /script opens the vote and the second is refused. gamma is not a saved script.
        // Dave's second vote replaces his first, so the final counts are alpha 2 (Bob, Dave) and
        // beta 1 (Carol).
        out = host.run("Alice: /script", "Bob inv", "Alice: /script", "Bob: /scriptvote gamma",
                "Bob: /scriptvote alpha", "Carol: /scriptvote beta", "Dave: /scriptvote beta", "Dave: /scriptvote alpha");
        has(out, "[Bob] ═══ SCRIPT VOTE OPEN ═══");
        has(out, "\"Vote for Script\"");
        has(out, "[Bob inv]");
        // Each voter receives one item per saved script, and the listing shows the script names.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Bob inv]") && l.contains("\"alpha\""))
                && out.stream().anyMatch(l -> l.startsWith("[Bob inv]") && l.contains("\"beta\"")), String.join("\n", out));
        has(out, "[Alice] A script vote is already open.");
        has(out, "[Bob] Unknown script: gamma.");
        has(out, "[Bob] Vote cast: alpha");
        has(out, "[Dave] Vote changed to: alpha");

        // 600 ticks are enough to reach the 10-second warning and close the vote. The winner is
        // then loaded as the active script.
        out = host.run("tick 600", "Bob inv", "Alice: /script list");
        has(out, "[Bob] Script vote closing in 10s");
        has(out, "[Bob] ═══ WINNER: alpha ═══");
        has(out, "[Bob]   alpha: 2 votes");
        has(out, "[Bob]   beta: 1 vote");
        has(out, "[Alice] Loaded script alpha and updated the active role pool.");
        has(out, "[Alice] - alpha (1 roles) active");
        // Once the vote closes, the vote items are gone from Bob's inventory.
        hasNot(out, "\"Vote for Script\"");
        hasNot(out, "\"alpha\"");
        hasNot(out, "\"beta\"");

        // nobody votes: nothing changes
        out = host.run("Alice: /script", "tick 600");
        has(out, "[Alice] No votes cast — the active script was not changed.");

        // a tie is drawn at random: both scripts win some of the rounds
        Set<String> winners = new HashSet<>();
        List<String> all = new ArrayList<>();
        // Each round is a 1–1 tie, and the loop stops as soon as both winners have been seen. With
        // an even draw, the chance that all 16 rounds pick the same script is 2 × 0.5^16, about 1
        // in 32,768.
        for (int round = 0; round < 16 && winners.size() < 2; round++) {
            out = host.run("Alice: /script", "Bob: /scriptvote alpha", "Carol: /scriptvote beta", "tick 600");
            all.addAll(out);
            has(out, "[Bob]   alpha: 1 vote");
            has(out, "[Bob]   beta: 1 vote");
            // Winner lines go into a set, so repeated wins by the same script count once.
            for (String l : out) if (l.startsWith("[Bob] ═══ WINNER: ")) winners.add(l);
        }
        assertTrue(winners.size() == 2, String.join("\n", all));
    }
}
