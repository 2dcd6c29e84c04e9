// ST1-ST8: role catalogue, setup book, custom roles, the role pool, tokens, bundles, sync and dealing.
package com.example.clocktowerlevels.content;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Custom role files live under config/clocktower/content in the test's temporary directory;
 * storage lines set clock:roles or clock:book as the datapack would.
 */
class ContentCommandsTest {
    @TempDir Path dir;

    /** A built-in role as the datapack stores it in clock:roles. */
    private static final String BUILT_IN = "storage clock:roles {washerwoman:{name:'{\"text\":\"Washerwoman\",\"color\":\"blue\"}',default_team:\"good\"}}";

    @Test
    void browseCreateEditPoolBookTokensAndBundles() throws Exception {
        // The bundle is written before Host.start so that the later import finds extra.json in the
        // content folder.
        Path content = dir.resolve("config/clocktower/content");
        Files.createDirectories(content);
        // Format 1 bundle with one custom role and one script that mixes that role with the
        // built-in washerwoman.
        Files.writeString(content.resolve("extra.json"), """
                {"format":1,"roles":[{"id":"bank_spy","name":"Bank Spy","type":"minion","ability":"Sees the vault."}],
                 "scripts":[{"name":"heist","roles":["bank_spy","washerwoman"]}]}""");
        Host host = Host.start(dir);
        // BUILT_IN puts washerwoman into storage first, so the list shows it next to the created
        // roles. The name is quoted for cook2; for imp2 only the first word, Imp, becomes the name
        // and the rest the ability.
        List<String> out = host.run("join Alice", "join Bob", "op Alice", BUILT_IN,
                "Alice: /clockrole",
                "Alice: /clockrole create cook2 townsfolk \"Cook Two\" Learns things at night",
                "Alice: /clockrole create imp2 demon Imp Kills at night",
                "Alice: /clockrole list", "Alice: /clockrole show cook2", "Alice: /clockrole show nope");
        has(out, "[Alice] /clockrole book | list | show <id>");
        has(out, "[Alice] Created cook2. Enable it");
        has(out, "[Alice] cook2 - Cook Two (Townsfolk)");
        has(out, "[Alice] imp2 - Imp (Demon)");
        has(out, "[Alice] washerwoman - Washerwoman (Townsfolk)");
        // A townsfolk role defaults to the good team, as the minion bank_spy defaults to evil
        // later.
        has(out, "[Alice] cook2 | Cook Two | Townsfolk | default good");
        has(out, "[Alice] Clocktower: Unknown role.");

        // ST1 filter, ST3 edit of a custom role vs. a protected built-in one
        out = host.run("Alice: /clockrole list demon",
                "Alice: /clockrole edit cook2 name Cook Three", "Alice: /clockrole show cook2",
                "Alice: /clockrole edit washerwoman name Laundress",
                "Alice: /clockrole create washerwoman townsfolk Copy Copies");
        // Filtering by demon lists imp2 only, so cook2 is absent.
        has(out, "[Alice] imp2 - Imp (Demon)");
        hasNot(out, "cook2 - ");
        has(out, "[Alice] Saved cook2 name. Books/tokens/boards refreshed");
        has(out, "[Alice] cook2 | Cook Three | Townsfolk");
        // Editing a built-in role is refused, and creating with an existing id fails even when the
        // id is built-in.
        has(out, "built-in definitions are protected.");
        has(out, "[Alice] Clocktower: Role id already exists.");

        // ST4 pool, ST2 setup book
        out = host.run("Alice: /clockrole enable cook2", "Alice: /clockrole disable nope", "Alice: /clockrole book", "Alice inv");
        // Enabling a role reruns the datapack function that re-adds roles to the script.
        has(out, "[vanilla] function clock:re-add-roles-to-script");
        has(out, "[Alice] Enabled cook2 in the active pool.");
        has(out, "[Alice] Clocktower: Unknown role: nope");
        has(out, "\"Setup roles\"");
        // With cook2 disabled again nothing is enabled, so saving the pool as a script is refused.
        out = host.run("Alice: /clockrole disable cook2", "Alice: /script save pool");
        has(out, "[Alice] Disabled cook2 in the active pool.");
        has(out, "No roles are currently enabled in the active script.");

        // ST5 tokens
        out = host.run("Alice: /clockrole token imp2 2", "Alice: /clockrole token nope", "entities");
        // Each token is a separate item entity tagged clock.role_token and clock.role.imp2, and
        // the count of two is checked below.
        has(out, "[Alice] Added 2 separate imp2 token(s) to the bag.");
        has(out, "[Alice] Clocktower: Unknown role id: nope");
        assertTrue(out.stream().filter(l -> l.contains("minecraft:item") && l.contains("clock.role_token") && l.contains("clock.role.imp2")).count() == 2, String.join("\n", out));

        // ST6 bundles: import (refused a second time without replace), export (never overwrites)
        out = host.run("Alice: /clockcontent import extra.json", "Alice: /clockrole show bank_spy", "Alice: /script list",
                "Alice: /clockcontent import extra.json", "Alice: /clockcontent import extra.json replace",
                "Alice: /clockcontent export out.json", "Alice: /clockcontent export out.json", "Alice: /clockcontent import missing.json");
        // The two definitions are the bank_spy role and the heist script.
        has(out, "[Alice] Imported 2 definitions.");
        has(out, "[Alice] bank_spy | Bank Spy | Minion | default evil");
        has(out, "[Alice] - heist (2 roles)");
        // Importing the same bundle again without replace is refused because bank_spy already
        // exists.
        has(out, "[Alice] Clocktower: Custom role already exists: bank_spy.");
        has(out, "[Alice] Exported custom roles and saved scripts to config/clocktower/content/out.json.");
        has(out, "[Alice] Clocktower: Content file is missing");
        String exported = Files.readString(content.resolve("out.json"));
        assertTrue(exported.contains("\"cook2\"") && exported.contains("\"heist\""), exported);
        // The second export to out.json prints no Exported line, since an existing file is not
        // overwritten.
        assertTrue(out.stream().filter(l -> l.startsWith("[Alice] Exported")).count() == 1, String.join("\n", out));

        // ST7: the datapack rewrites clock:roles without the custom roles; sync puts them back, silently
        out = host.run(BUILT_IN, "Alice: /clockrole show cook2", "Alice: /clockroles sync", "Alice: /clockcontent refresh");
        // Rewriting storage drops cook2, so show fails; sync and refresh then print nothing, and
        // cook2 is back afterwards.
        has(out, "[Alice] Clocktower: Unknown role.");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Alice]") && !l.contains("Unknown role.")), String.join("\n", out));
        has(host.run("Alice: /clockrole show cook2"), "[Alice] cook2 | Cook Three | Townsfolk");

        // access: no op level and no storyteller tag
        has(host.run("Bob: /clockrole list"), "[Bob] Unknown or incomplete command");
        // The storyteller tag grants access without any op level.
        has(host.run("Bob tag add clock.storyteller", "Bob: /clockrole show imp2"), "[Bob] imp2 | Imp | Demon | default evil");
    }

    @Test
    void dealGivesEachSeatedPlayerOneTokenOnce() {
        Host host = Host.start(dir);
        // The first deal is refused because the book is not in setup state; after setup, one token
        // for two seats is refused too.
        List<String> out = host.run("join Alice", "join Bob", "join Carol", "op Alice",
                "Alice: /clockrole create cook2 townsfolk Cook Learns things",
                "Alice: /clockrole create imp2 demon Imp Kills at night",
                "Alice tag add clock.storyteller", "Bob tag add clock.player1", "Carol tag add clock.player2",
                "Alice: /clockroles deal",
                "storage clock:book {state:\"setup\"}",
                "Alice: /clockrole token cook2", "Alice: /clockroles deal");
        has(out, "[Alice] Clocktower: Roles have already been dealt. Return to setup before dealing again.");
        // Worked numbers: two seated players need two token copies, and only one cook2 token is in
        // the bag.
        has(out, "[Alice] Clocktower: Need exactly 2 token copies, but found 1.");

        out = host.run("Alice: /clockrole token imp2", "Alice: /clockroles deal", "Bob inv", "Carol inv", "entities");
        has(out, "[vanilla] function clock:grimoire-set-reminders");
        has(out, "[Alice] Dealt 2 individual token copies to distinct players.");
        has(out, "[Alice] Bob was given ");
        has(out, "[Alice] Carol was given ");
        // Bob gets exactly one of Imp and Cook, never both and never neither.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alice] Bob was given Imp")) != out.stream().anyMatch(l -> l.startsWith("[Alice] Bob was given Cook")));
        has(out, "[Bob inv]");
        // Each seated player gets one paper, and no role token entity is left in the world.
        assertTrue(out.stream().filter(l -> l.matches("\\[(Bob|Carol) inv\\] \\d+: 1 minecraft:paper .*")).count() == 2, String.join("\n", out));
        hasNot(out, "clock.role_token");

        out = host.run("Alice: /clockrole token imp2", "Alice: /clockrole token cook2", "Alice: /clockroles deal");
        // After a successful deal, dealing again is refused even with fresh tokens in the bag.
        has(out, "[Alice] Clocktower: This setup has already been dealt.");

        // Back in setup, Bob also holds player2, so two seat tags on one player stop the deal.
        out = host.run("storage clock:book {state:\"setup\"}", "Bob tag add clock.player2", "Alice: /clockroles deal");
        has(out, "has multiple seat tags; fix seating before dealing.");
    }
}
