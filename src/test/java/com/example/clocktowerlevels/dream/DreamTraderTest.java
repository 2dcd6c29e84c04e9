// Dream Trader and Fisherman: spawned and named by /clevel dream, the shop and its actions, the Detective Hideout.
package com.example.clocktowerlevels.dream;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test starts its own Host on a prepared directory and drives it with scripted commands,
 * checking the lines it prints.
 */
class DreamTraderTest {
    /**
     * JUnit gives each test a new empty directory, so coins, unlocks and snapshots from one test
     * never reach the other.
     */
    @TempDir Path dir;

    @Test
    void traderAndFishermanTrade() throws IOException {
        // Prepares the directory before the Host starts on it.
        DreamWorldTest.prepare(dir, null);
        Host host = Host.start(dir);
        // These commands run before sleeping, so the trader is spawned but refuses to trade
        // outside the Dream World.
        List<String> out = host.run("join Alice", "op Alice",
                "Alice: /clevel dream trader spawn", "Alice interact clocktower.dream_trader", "tick", "hud",
                "Alice: /clevel dream trader removenearby");
        has(out, "[Alice] spawn: true");
        has(out, "[hud] The Dream Trader only trades inside the Dream World");
        has(out, "[Alice] removeNearby: 1");
        // From here Alice is in the Dream World, where the shop opens.
        host.run(DreamWorldTest.ASLEEP);
        // Setting coins to 1000 gives a known balance for the price checks that follow.
        out = host.run("clevel dream coins set Alice 1000",
                "Alice: /clevel dream trader spawn", "Alice: /clevel dream trader namenearby Sam", "Alice interact Sam", "screen");
        has(out, "[Alice] nameNearby: 1");
        has(out, "[screen] Dream Coins (DC): 1000");
        has(out, "[screen] [button] Buy Parkour 2 - 125 DC");
        has(out, "[screen] [button] Buy Detective Hideout - 210 DC");
        // Buying Archery A2 takes 60 DC: 1000 - 60 = 940.
        out = host.run("click Buy Archery A2 - 60 DC", "hud", "screen");
        has(out, "[hud] Unlocked and equipped Archery A2");
        has(out, "[screen] Dream Coins (DC): 940");
        has(out, "[screen] [button] Archery A2 equipped");
        // Balance trace: 940 - 40 for the rod = 900, - 100 exchanged for 10g = 800, + 3 for the
        // three cod = 803; the renamed paper adds nothing.
        out = host.run("click Upgrade rod - 40 DC", "hud", "click Exchange to gold", "hud",
                "Alice give minecraft:cod 3", "Alice give minecraft:paper 1 [Dream] Suspicious Red Herring",
                "click Sell fish / treasure", "hud", "Alice inv", "screen");
        has(out, "[hud] Fishing rod upgraded to tier 1");
        has(out, "[hud] Exchanged 100 Dream Coins for 10g");
        has(out, "[Alice] +10g");
        has(out, "[hud] +3 Dream Coins");
        hasNot(out, "minecraft:cod");
        // Paper given a treasure's name, as an anvil can, was not fished: it isn't bought.
        has(out, "minecraft:paper \"[Dream] Suspicious Red Herring\"");
        has(out, "[screen] Dream Coins (DC): 803");
        // A balance of 100 is below the 250 price, so the purchase is refused and the coins stay
        // untouched.
        out = host.run("clevel dream coins set Alice 100", "click Buy Parkour 3 - 250 DC", "hud");
        has(out, "[hud] Need 250 Dream Coins");

        out = host.run("Alice: /clevel dream fisherman spawn", "Alice: /clevel dream fisherman namenearby Finn", "Alice interact Finn");
        // Only the fixed parts of the quest message are checked.
        has(out, "[Alice] Fisherman quest: ");
        has(out, " — Reward: ");
    }

    @Test
    void detectiveHideoutSnapshotIsPastedWhenBought() throws IOException {
        DreamWorldTest.prepare(dir, null);
        Host host = Host.start(dir);
        // Creating, enabling and saving a script gives Alice a saved script whose book can fill
        // the library shelf.
        host.run("join Alice", "op Alice", "Alice: /clockrole create cook2 townsfolk Cook Learns things",
                "Alice: /clockrole enable cook2", "Alice: /script save first");
        host.run(DreamWorldTest.ASLEEP);
        // The script library: a chiseled bookshelf holding the saved script's book; its books are kept in the snapshot.
        List<String> out = host.run("block 40 80 40 clocktower_levels:dream minecraft:chiseled_bookshelf",
                "Alice: /clevel dream display setownerspot blockpos Alice script_library 0 80 0 40 80 40 0",
                "Alice: /clevel dream display previewdisplay script_library",
                "Alice tp 39 80 39 clocktower_levels:dream", "Alice: /clevel dream place setpos1",
                "Alice tp 41 81 41 clocktower_levels:dream", "Alice: /clevel dream place setpos2",
                "Alice: /clevel dream place snapshotdetectivehideout", "block 40 80 40 clocktower_levels:dream minecraft:air",
                "Alice tp 0 80 0 clocktower_levels:dream",
                "clevel dream coins set Alice 300", "Alice: /clevel dream trader spawn", "Alice interact clocktower.dream_trader",
                "click Buy Detective Hideout - 210 DC", "hud", "screen", "block 40 80 40 clocktower_levels:dream");
        has(out, "Snapshot Detective Hideout with 1 block(s)");
        has(out, "[hud] Unlocked and pasted Detective Hideout");
        // The setblock with relative coordinates shows the shelf pasted back with its written book
        // kept.
        has(out, "[vanilla] setblock ~40 ~ ~40 minecraft:chiseled_bookshelf[facing=north]{Items:[{id:\"minecraft:written_book\"");
    }
}
