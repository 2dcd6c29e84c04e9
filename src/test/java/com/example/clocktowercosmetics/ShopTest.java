// CO1-CO3, CO16: the cosmetics shop (key U) as a player uses it, and the refusals its purchases rest on.
package com.example.clocktowercosmetics;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ShopTest {
    @TempDir Path dir;

    @Test
    void openBrowseBuySelectUnequipAndNameAPet() {
        // CO16: the client registers the built-in assets pack while the program starts.
        PrintStream stdout = System.out;
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        System.setOut(new PrintStream(start, true));
        Host host;
        try {
            host = Host.start(dir);
        } finally {
            System.setOut(stdout);
        }
        has(List.of(start.toString().split("\n")), "[client] registered pack clocktower_cosmetics:cosmetics_assets");

        // CO1: U opens the shop with the player's level and gold; categories, then a page of 9 pets.
        List<String> out = host.run("join Alice", "op Alice", "ccosmetics gold add Alice 5000",
                "clevel setlevel Alice 50", "press U", "tick", "screen");
        has(out, "[screen] [title] SHOP");
        has(out, "[screen] Level 50");
        has(out, "[screen] Gold: 5000g");
        has(out, "[screen] [button] Clothing (inactive)");
        has(out, "[screen] [button] Execution");
        out = host.run("click Pets", "screen");
        has(out, "[screen] [button] 300g");
        has(out, "[screen] Wolf");
        // A page holds 9 pets, and Fox is beyond the first page. The first page has no "<" button.
        hasNot(out, "[screen] Fox");
        hasNot(out, "[screen] [button] <");
        // The owned-pets list is empty before any purchase.
        has(out, "[screen] Buy pets to list them here.");
        out = host.run("click >", "screen");
        has(out, "[screen] Fox");
        has(out, "[screen] [button] <");
        host.run("click <");

        // CO2: buy the Bat with gold, unequip it, select it again.
        out = host.run("click 300g", "screen");
        // Buying also selects the pet: 5000 − 300 = 4700g. "-" means the pet has no name yet.
        has(out, "[screen] Unlocked Bat for 300g.");
        has(out, "[screen] Selected Bat.");
        has(out, "[screen] Gold: 4700g");
        has(out, "[screen] * Bat: -");
        out = host.run("click Unequip", "screen");
        has(out, "[screen] Unequipped Bat.");
        has(out, "[screen] [button] Select");
        out = host.run("click Select", "screen");
        has(out, "[screen] [button] Unequip");
        // Selecting an owned pet again costs nothing, so gold stays at 4700.
        has(out, "[screen] Gold: 4700g");

        // CO3: name the pet for 250g; the pet in the world carries the name.
        out = host.run("click Pet name", "type Rex", "click Name 250g", "tick 4", "entities", "screen");
        has(out, "[screen] Pet renamed to Rex.");
        has(out, "[screen] * Bat: Rex");
        // Naming costs 250: 4700 − 250 = 4450.
        has(out, "[screen] Gold: 4450g");
        has(out, "minecraft:bat");
        // The world entity carries the quoted name ahead of its tags.
        has(out, "\"Rex\" tags=[clocktower_cosmetic_pet");
    }

    @Test
    void shopRefusals() {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "ccosmetics gold add Alice 100", "clevel setlevel Alice 50",
                "press U", "tick", "click Pets");

        // Not enough gold (the screen refuses before asking the server); naming with no pet selected.
        List<String> out = host.run("click 300g", "click Name 250g", "screen");
        // With 100g the screen refuses the 300g pet itself. The name button needs a selected pet
        // first.
        has(out, "[screen] Need 300g");
        has(out, "[screen] Select a pet before naming it.");

        // The server checks the level itself: the screen still shows level 50.
        out = host.run("ccosmetics gold add Alice 1000", "clevel setlevel Alice 0", "click 300g", "screen");
        // The screen still believes level 50, so the server's own level check gives the refusal.
        // Gold stays 100 + 1000 = 1100.
        has(out, "[screen] Locked until level 3.");
        has(out, "[screen] Gold: 1100g");

        // A claim credit pays for a locked pet; naming needs 250g.
        out = host.run("ccosmetics code add P1 ANY_PET", "Alice: /claim P1", "screen");
        has(out, "[screen] [button] Claim");
        out = host.run("click Claim", "ccosmetics gold set Alice 100",
                "click Pet name", "type Rex", "click Name 250g", "screen");
        // The credit unlocks the level-locked Bat without spending gold. After gold is reset to
        // 100, naming at 250g is refused and the pet keeps no name.
        has(out, "[screen] Unlocked Bat with a claim credit.");
        has(out, "[screen] You need 250g to name your pet.");
        has(out, "[screen] Gold: 100g");
        has(out, "[screen] * Bat: -");

        // Note Trail needs Parkour Master, checked again by the server.
        out = host.run("click Back", "click Trails",
                "clevel achievements grant Alice clocktower_levels:parkour_master", "screen");
        has(out, "[screen] [button] Unlock");
        // The achievement is revoked while the Unlock button is still shown, so only the server's
        // check can refuse the unlock.
        out = host.run("clevel achievements revoke Alice clocktower_levels:parkour_master", "click Unlock", "screen");
        has(out, "[screen] Complete Parkour Master to unlock Note Trail.");

        // Outside the lobby (a new game's map vote) nothing can be changed: the open shop turns browse-only,
        // and the server refuses a pet name.
        out = host.run("click Back", "click Pets", "clevel newgame", "click Name 250g", "screen");
        has(out, "[screen] Browse only during games");
        has(out, "[screen] [button] Lobby only");
        hasNot(out, "[screen] [button] Unequip");
        has(out, "[screen] Pet names can only be changed in the lobby.");
    }
}
