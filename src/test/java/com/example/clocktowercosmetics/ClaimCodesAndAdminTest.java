// CO4-CO7, CO14 (low-code warning), CO15 (gold granted by Clocktower Levels): claim codes and gold administration.
package com.example.clocktowercosmetics;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ClaimCodesAndAdminTest {
    @TempDir Path dir;

    @Test
    void claimCodesGoldResetAndLowCodeWarning() throws IOException {
        Host host = Host.start(dir);
        // Only Alice is op; Bob stays at the default permission level.
        host.run("join Alice", "join Bob", "op Alice");

        // CO5: gold admin needs level 2; add shows +Ng, set is silent.
        List<String> out = host.run("Bob: /ccosmetics gold add Bob 5", "Alice: /ccosmetics gold add Bob 100",
                "ccosmetics gold set Bob 7");
        has(out, "[Bob] Unknown or incomplete command");
        has(out, "[Bob] +100g");
        hasNot(out, "[Bob] +5g");
        hasNot(out, "+7g");
        // The profile line shows gold:7, which proves that set overwrote the total instead of
        // adding to it.
        has(out, "gold:7,");

        // CO15: an achievement granted by Clocktower Levels pays cosmetics gold through ClocktowerCosmeticsApi.grantGold.
        out = host.run("clevel achievements grant Alice clocktower_levels:first_blood");
        // Granting the achievement through the levels command pays 50 gold into the cosmetics
        // balance.
        has(out, "[Alice] +50g");

        // CO7: codes added, bound, generated into files under config/, counted.
        out = host.run("ccosmetics code add abc-1 \"clocktower_cosmetics:pets/fox\"",
                "ccosmetics code addfor Bob bobcode ANY_TRAIL",
                "ccosmetics code generate 3 ANY_COSMETIC",
                "ccosmetics code generatefor Alice ANY_PET",
                "ccosmetics code generate 1001 ANY_COSMETIC",
                "ccosmetics code count");
        has(out, "[console] Added claim code ABC-1 -> clocktower_cosmetics:pets/fox");
        has(out, "[console] Added bound claim code BOBCODE for Bob -> ANY_TRAIL");
        has(out, "[console] Generated 3 claim codes. Saved to " + dir.resolve("config/clocktower-cosmetics-claim-codes"));
        has(out, "[console] Generated 1 claim code for Alice. Saved to ");
        // The argument rejects 1001 before any code is made, so the count is 1 + 1 + 3 + 1 = 6.
        has(out, "[console] Integer must not be more than 1000, found 1001");
        has(out, "[console] Claim codes: 6 unused / 6 total");
        // The value of Alice's bound code is read from the first "Code: " line of the output.
        String aliceCode = has(out, "[console] Code: ").substring("[console] Code: ".length());
        Path codesDir = dir.resolve("config/clocktower-cosmetics-claim-codes");
        try (Stream<Path> files = Files.list(codesDir)) {
            List<Path> list = files.toList();
            // Two files are expected: one for the batch of three and one for Alice's bound code.
            assertEquals(2, list.size(), list.toString());
            Path bound = list.stream().filter(p -> p.toString().endsWith("-Alice.txt")).findFirst().orElseThrow();
            List<String> lines = Files.readAllLines(bound);
            assertTrue(lines.contains("Reward: ANY_PET") && lines.contains("Bound to Minecraft name: Alice")
                    && lines.contains(aliceCode), lines.toString());
        }

        // CO4: claim an item, a credit; the refusals.
        out = host.run("Alice: /claim NOPE", "Alice: /claim ABC-1", "Alice: /claim abc-1",
                "Alice: /claim bobcode", "Bob: /claim bobcode", "Bob: /claim " + aliceCode,
                "Alice: /claim " + aliceCode, "ccosmetics code count");
        has(out, "[Alice] That claim code does not exist.");
        has(out, "[Alice] Claimed Fox.");
        has(out, "[Alice] That claim code has already been used.");
        has(out, "[Alice] That claim code belongs to another Minecraft account.");
        has(out, "[Bob] Claimed a ANY_TRAIL shop credit.");
        has(out, "[Bob] That claim code belongs to another Minecraft account.");
        has(out, "[Alice] Claimed a ANY_PET shop credit.");
        // ABC-1, BOBCODE and Alice's code are used, leaving 3 of 6.
        has(out, "[console] Claim codes: 3 unused / 6 total");

        // CO14: an op who joins is warned while 100 or fewer codes are unused; others are not; above 100, nobody.
        out = host.run("leave Alice", "leave Bob", "join Alice", "join Bob");
        has(out, "[Alice] Only 3 unused cosmetics claim codes remain.");
        hasNot(out, "[Bob] Only");
        // 97 more gives exactly 100 unused, which still warns; one more gives 101, and the warning
        // stops.
        out = host.run("ccosmetics code generate 97 ANY_COSMETIC", "leave Alice", "join Alice");
        has(out, "[Alice] Only 100 unused cosmetics claim codes remain.");
        out = host.run("ccosmetics code generate 1 ANY_COSMETIC", "leave Alice", "join Alice");
        hasNot(out, "unused cosmetics claim codes remain");

        // CO6: reset one player (told), then every stored player.
        out = host.run("ccosmetics reset Alice", "ccosmetics reset-all");
        has(out, "[Alice] Your cosmetics, gold, pet names, and selections were reset.");
        has(out, "[console] Reset cosmetics, gold, pet names, credits, and selections for 1 player(s).");
        has(out, "[console] Reset cosmetics, gold, pet names, credits, and selections for all stored players (2).");
        // Bob's shop profile is sent again with level, gold and every credit at zero.
        has(out, "[Bob <- clocktower_cosmetics:shop_profile] S2CShopProfilePayload[profile={level:0,gold:0,");
        has(out, "credits:{clothing:0,pets:0,trails:0,");
    }
}
