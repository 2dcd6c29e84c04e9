// DR8, DR11: the Nightmare Arena, driven as a player would: fall asleep in a seat room, trade at the Dream
// Trader / Merchant Dreamer, step on the portal (gold block two east of the Dream spawn) and fight the waves.
package com.example.clocktowerlevels.dream.arena;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class NightmareArenaManagerTest {
    @TempDir Path dir;

    static final String DREAM = "clocktower_levels:dream";
    static final String ATTACK = "Alice attack clocktower.arena_mob";
    static final String[] PREREQUISITES = {"A2", "A3", "2", "3", "simon_1", "memory_1", "sound_1"}; // 1055 Dream Coins

    /** A game on the mansion map; Alice (seat 1, in her night room) falls asleep into her Dream, next to a Dream Trader. */
    static Host enterDream(Path dir) throws IOException {
        Host host = Host.start(dir);
        List<String> out = host.run("join Alice", "op Alice", "clevel forcestart mansion", "tick 5",
                "Alice tag add clock.player1", "Alice tag add autoroom.in-room-mansion_r1",
                "Alice: /clevel night set-tp player1", "Alice tag add clock.night-phase", "tick 900",
                "entities " + DREAM, "Alice: /clevel dream trader spawn");
        has(out, "at clocktower_levels:dream 0.5 82.0 0.5"); // Alice at her Dream spawn
        return host;
    }

    /** Buys every built-in trial with exactly their price, so that the coins left are {@code coinsAfter}. */
    static void buyPrerequisites(Host host, int coinsAfter) {
        // Adds the 1055 that the seven trials cost together, so exactly coinsAfter is left;
        // unlockArena passes 500, the arena's price, and ends at 0.
        List<String> lines = new ArrayList<>(List.of("clevel dream coins set Alice " + (1055 + coinsAfter)));
        for (String id : PREREQUISITES) lines.add("Alice: /clevel dream trader unlocktrial " + id);
        has(host.run(lines.toArray(String[]::new)), "unlockTrial: 1");
    }

    static List<String> unlockArena(Host host) {
        buyPrerequisites(host, 500);
        return host.run("Alice interact clocktower.dream_trader", "click Unlock Nightmare Arena - 500 DC", "tick");
    }

    /** A Merchant Dreamer away from the Dream Trader, its shop open. */
    static List<String> openMerchant(Host host) {
        // Spawned at 20.5 82 20.5, away from the trader beside the Dream spawn, and named before
        // the interaction that opens its shop.
        return host.run("Alice tp 20.5 82 20.5", "Alice: /clevel dream trader spawn",
                "Alice: /clevel dream trader namenearby Worn-out Merchant Dreamer",
                "Alice interact clocktower.merchant_dreamer");
    }

    /** Ticks and strikes the run's mobs until the wave is cleared; returns everything printed meanwhile. */
    static List<String> clearWave(Host host, int wave) {
        List<String> all = new ArrayList<>();
        // One round is a 20-tick wait and then 40 strikes; 300 rounds give 6300 ticks in all
        // before the wave counts as never cleared.
        String[] round = new String[41];
        round[0] = "tick 20";
        for (int i = 1; i < round.length; i++) round[i] = ATTACK;
        for (int i = 0; i < 300; i++) {
            all.addAll(host.run(round));
            all.addAll(host.run("tick"));
            // This searches everything gathered so far, so a clear line printed by the single tick
            // is still seen. "Wave 1 cleared" does not match "Wave 10 cleared".
            if (all.stream().anyMatch(l -> l.contains("Wave " + wave + " cleared"))) return all;
        }
        // fail always throws; the return is only there for the compiler.
        fail("wave " + wave + " was never cleared");
        return all;
    }

    /**
     * Counts matching lines, not occurrences within a line.
     */
    static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void unlockAtTraderRunFromWaveOneDamageAndWaking() throws IOException {
        Host host = enterDream(dir);

        // DR8: no damage in the Dream outside a run.
        has(host.run("Alice hurt 5"), "[host] damage cancelled");

        // Refused without the prerequisites.
        List<String> out = host.run("Alice interact clocktower.dream_trader", "click Nightmare Arena locked", "tick", "hud",
                "block 2 81 0 " + DREAM);
        // The portal's gold block sits at 2 81 0, under the spot two east of the Dream spawn; no
        // gold_block there means nothing was pasted.
        has(out, "[hud] Missing: Archery A2, Archery A3, Parkour 2, Parkour 3, Simon Says, Memory Tiles, Sound Match");
        hasNot(out, "gold_block");

        // Refused without the coins.
        buyPrerequisites(host, 0);
        out = host.run("Alice interact clocktower.dream_trader", "click Unlock Nightmare Arena - 500 DC", "tick", "hud",
                "block 2 81 0 " + DREAM);
        // The prerequisites alone are not enough: with 0 coins the unlock is refused.
        has(out, "[hud] Need 500 Dream Coins");
        hasNot(out, "gold_block");

        // Accepted with both: 500 coins taken, the portal pasted.
        out = host.run("clevel dream coins set Alice 500", "Alice interact clocktower.dream_trader",
                "click Unlock Nightmare Arena - 500 DC", "tick", "screen", "block 2 81 0 " + DREAM);
        has(out, "Dream Coins (DC): 0");
        has(out, "[button] Paste Nightmare Arena Portal");
        has(out, "[block] 2 81 0 = minecraft:gold_block");

        // A run from wave 1: stepping on the portal gives the loadout; wave 1 spawns 3 mobs; damage is allowed.
        out = host.run("Alice tp 2.5 82 0.5", "tick", "Alice inv");
        // Standing at 2.5 82 0.5 puts her on the gold block at 2 81 0. The default countdown is
        // 3s, so the tick 80 below runs past its 60 ticks.
        has(out, "Nightmare Arena · Wave 1 begins in 3s");
        has(out, "\"Nightmare Arena Wooden Sword\"");
        has(out, "\"Nightmare Arena Leave\"");
        out = host.run("tick 80", "entities " + DREAM, "Alice hurt 5");
        has(out, "[Alice] Wave 1");
        has(out, "at clocktower_levels:dream 48.5 82.0 0.5"); // Alice in the arena (origin + arenaOffsetX 48)
        assertEquals(3, count(out, "clocktower.arena_mob"), String.join("\n", out));
        // Full health of 20 less 5 is 15, so damage is not cancelled during a run.
        has(out, "[host] health 15.0");

        // Cleared: coins awarded (the recorded wave shows as a start wave after a checkpoint, see below).
        out = clearWave(host, 1);
        has(out, "+2 Dream Coins — Nightmare Arena wave 1");
        out = host.run("Alice interact clocktower.dream_trader", "screen", "press ESCAPE");
        // The 0 left after the unlock plus the 2 for wave 1.
        has(out, "Dream Coins (DC): 2");

        // Wave 2 starts; then morning wakes Alice: the run stops, its mobs go, the arena gear goes.
        out = host.run("tick 120", "entities " + DREAM);
        has(out, "[Alice] Wave 2");
        has(out, "clocktower.arena_mob");
        out = host.run("Alice tag remove clock.night-phase", "tick", "Alice inv", "entities " + DREAM, "Alice hurt 5");
        // Removing the night-phase tag is what wakes her here.
        has(out, "Nightmare Arena ended: The night ended · Wave 2");
        hasNot(out, "clocktower.arena_mob");
        hasNot(out, "Nightmare Arena Wooden Sword");
        // After waking, the hurt is no longer reported as cancelled.
        hasNot(out, "damage cancelled");
    }

    @Test
    void checkpointStartWaveLeaveItemAndDefeat() throws IOException {
        Host host = enterDream(dir);
        unlockArena(host);

        // Before any checkpoint only wave 1 can be chosen.
        openMerchant(host);
        // Read before any run: only wave 1 is listed, and it is the selected one.
        List<String> out = host.run("click Starting wave", "screen", "click Exit", "tick");
        has(out, "[button] Wave 1 (selected)");
        hasNot(out, "Wave 6");

        // Waves 1-5; wave 5 is a checkpoint with a mini boss.
        has(host.run("Alice tp 2.5 82 0.5", "tick"), "Wave 1 begins");
        // Waves 1-4 are cleared only to reach wave 5; their output is not checked.
        for (int wave = 1; wave <= 4; wave++) clearWave(host, wave);
        out = clearWave(host, 5);
        has(out, "[Alice] Wave 5 · Mini boss!");
        has(out, "+6 Dream Coins — Nightmare Arena wave 5");
        // Wave 5 pays 6, and the mini boss pays 8 more on a separate line.
        has(out, "+8 Dream Coins — Mini boss defeated");

        // The leave item ends the run and gives the Dream inventory back.
        out = host.run("Alice slot 8", "Alice use", "Alice inv");
        // Slot 8 holds the leave item. The run ends at wave 6 because wave 5 was cleared before
        // she left.
        has(out, "Nightmare Arena ended: Left the arena · Wave 6");
        hasNot(out, "Nightmare Arena Wooden Sword");

        // The recorded checkpoint: the Merchant Dreamer offers wave 6; choosing it replaces wave 1 (chosen at unlock).
        openMerchant(host);
        out = host.run("click Starting wave", "screen", "click Wave 6 (highest)", "tick", "hud", "click Exit", "tick");
        // The screen is printed before the click, so it still shows wave 1 as selected.
        has(out, "[button] Wave 1 (selected)");
        has(out, "[hud] Starting wave set to 6");

        out = host.run("Alice tp 2.5 82 0.5", "tick", "tick 80");
        has(out, "Nightmare Arena · Wave 6 begins");
        has(out, "[Alice] Wave 6");

        // Dying ends the run.
        out = host.run("Alice hurt 20", "tick");
        // 20 damage uses up a full default health bar.
        has(out, "Nightmare Arena ended: Defeated · Wave 6");
    }

    @Test
    void unreadableConfigIsLeftAsWritten() throws IOException {
        Path cfg = dir.resolve("config/clocktower-dream-world.json");
        Files.createDirectories(cfg.getParent());
        // The trailing comma makes this JSON unreadable, so the run must fall back to the 3s
        // default countdown instead of the 1 tick written here.
        Files.writeString(cfg, "{\"arena\":{\"waveCountdownTicks\":1,}}");
        Host host = enterDream(dir);
        unlockArena(host);
        has(host.run("Alice tp 2.5 82 0.5", "tick"), "Nightmare Arena · Wave 1 begins in 3s");
        // The unreadable file is not rewritten.
        assertEquals("{\"arena\":{\"waveCountdownTicks\":1,}}", Files.readString(cfg));
    }

    @Test
    void gladiatorChallengeToWaveFifty() throws IOException {
        // Short waves (config arena.*): one mob a wave, one per boss, little waiting.
        Path cfg = dir.resolve("config/clocktower-dream-world.json");
        Files.createDirectories(cfg.getParent());
        // One mob a wave, no extra mobs for bosses and one-tick waits keep fifty waves within
        // clearWave's limits.
        Files.writeString(cfg, "{\"arena\":{\"baseMobsPerWave\":1,\"mobsAddedPerWave\":0,\"miniBossExtraMobs\":0,"
                + "\"majorBossExtraMobs\":0,\"waveCountdownTicks\":1,\"betweenWaveTicks\":1,\"spawnIntervalTicks\":1}}");
        Host host = enterDream(dir);
        unlockArena(host);

        openMerchant(host);
        List<String> out = host.run("click Toggle Gladiator Challenge: Rudis to 50", "tick", "hud");
        has(out, "[hud] Gladiator Challenge armed: Rudis to Wave 50");
        out = host.run("click Toggle Gladiator Challenge: Rudis to 50", "tick", "hud");
        has(out, "[hud] Gladiator Challenge disarmed");
        // The third toggle leaves it armed: an odd number of toggles arms it, an even number
        // disarms it.
        out = host.run("click Toggle Gladiator Challenge: Rudis to 50", "tick", "hud", "click Exit", "tick");
        has(out, "[hud] Gladiator Challenge armed: Rudis to Wave 50");

        out = host.run("Alice tp 2.5 82 0.5", "tick", "Alice inv");
        has(out, "Nightmare Arena · Gladiator Challenge · Wave 1 begins");
        // The challenge gives Rudis in place of the Wooden Sword.
        has(out, "\"Rudis\"");
        hasNot(out, "Nightmare Arena Wooden Sword");

        for (int wave = 1; wave <= 49; wave++) {
            out = clearWave(host, wave);
            // The achievement must not come before wave 50 is cleared.
            hasNot(out, "has earned the achievement [Gladiator]");
        }
        out = clearWave(host, 50);
        has(out, "[Alice] Wave 50 · Major boss!");
        has(out, "Alice has earned the achievement [Gladiator]");
    }
}
