// DR12: the Merchant Dreamer's gear tiers, the Arena Bow and enchantments; the curses are put on
// the arena loadout with Minecraft's ids (minecraft:binding_curse, minecraft:vanishing_curse).
package com.example.clocktowerlevels.dream.arena;

import static com.example.HostTestSupport.has;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class ArenaEquipmentManagerTest {
    @TempDir Path dir;

    private static final String[] TO_CURSES = {"click Enchantments", "click Next", "click Next", "click Next"};

    private static List<String> buyEnchant(Host host, String enchant, String target) {
        host.run(TO_CURSES);
        return host.run("click " + enchant + " I - 700 DC", "click " + target + " - " + enchant + " I - 700 DC", "tick", "hud");
    }

    @Test
    void merchantDreamerGearBowEnchantsAndCurseIds() throws IOException {
        Host host = NightmareArenaManagerTest.enterDream(dir);
        NightmareArenaManagerTest.unlockArena(host);

        host.run("clevel dream coins set Alice 100");
        NightmareArenaManagerTest.openMerchant(host);
        has(buyEnchant(host, "Curse of Binding", "Helmet"), "[hud] Purchase Helmet first");
        has(host.run("click Upgrade helmet 1 - 180 DC", "tick", "hud"), "[hud] Need 180 Dream Coins");

        // 180 + 300 + 700 + 700 + 700
        host.run("clevel dream coins set Alice 2580", "Alice interact clocktower.merchant_dreamer");
        has(host.run("click Upgrade helmet 1 - 180 DC", "tick", "hud"), "[hud] Helmet upgraded to tier 1");
        has(host.run("click Purchase Bow 1 - 300 DC", "tick", "hud"), "[hud] Purchased Arena Bow");
        has(buyEnchant(host, "Curse of Binding", "Helmet"), "[hud] Helmet gained Curse of Binding I");
        has(buyEnchant(host, "Curse of Vanishing", "Sword"), "[hud] Sword gained Curse of Vanishing I");
        // Minecraft won't put Smite beside Sharpness, so it isn't sold for the same sword.
        has(host.run("click Enchantments", "click Sharpness I - 700 DC", "click Sword - Sharpness I - 700 DC", "tick", "hud"),
                "[hud] Sword gained Sharpness I");
        has(host.run("click Enchantments", "click Smite I - 700 DC", "click Sword - Smite I - 700 DC", "tick", "hud"),
                "[hud] Smite cannot be combined with Sharpness");
        List<String> out = host.run("screen", "click Exit", "tick");
        has(out, "Dream Coins (DC): 0");
        has(out, "[Alice] Merchant Dreamer: ");

        // The arena loadout carries what was bought; the curses are put on through /enchant with vanilla ids.
        out = host.run("Alice tp 2.5 82 0.5", "tick", "Alice inv");
        has(out, "\"Nightmare Arena Helmet Tier 1\"");
        has(out, "\"Nightmare Arena Bow\"");
        has(out, "[vanilla] enchant @s minecraft:binding_curse 1");
        has(out, "[vanilla] enchant @s minecraft:vanishing_curse 1");
        // The cosmetics' clothing, with none selected, leaves the armour on through every tick, also once she is dead.
        for (int tick = 0; tick < 8; tick++) {
            if (tick == 4) host.run("Alice tag add clock.dead");
            has(host.run("tick", "Alice inv"), "\"Nightmare Arena Helmet Tier 1\"");
        }
    }
}
