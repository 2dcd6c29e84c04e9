// LV5 XP grants and level-ups (with the +5 levels cap), GF8 the XP bar, LV9 the level as the cosmetics mod reads it.
package com.example.clocktowerlevels.xp;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class XpManagerTest {
    @TempDir Path dir;

    @Test
    void grantsLevelUpsXpBarAndCap() {
        Host host = Host.start(dir);
        has(host.run("join Alice", "tick"), "[Alice xpbar] level 0, 0%");

        // 500 XP would reach level 6; one grant is capped at +5 levels, just short of the next
        List<String> out = host.run("clevel addxp Alice 500");
        has(out, "[Alice] +500 XP — Admin grant");
        has(out, "[vanilla] lp user Alice parent settrack clocktower_levels level5");
        has(out, "[Alice title] LEVEL UP!");
        has(out, "[Alice subtitle] You are now Level 5");
        has(out, "[broadcast] ⚔ Alice reached level 5!");
        has(out, "[Alice actionbar] Lv 5 · 82/83 XP");
        has(out, "[Alice xpbar] level 5, 99%");
        has(out, "(now L5)");
        // The cap keeps 407 of the 500 XP, 82 of the 83 that level 5 needs. Level 6 starts at 408,
        // which the next +1 reaches.
        has(host.run("clevel get Alice"), "Alice — Lv 5 · 407 XP");

        has(host.run("clevel addxp Alice 1"), "[broadcast] ⚔ Alice reached level 6!");

        // losing XP drops the level without a level-up
        out = host.run("clevel addxp Alice -100");
        has(out, "[Alice] -100 XP — Admin grant");
        has(out, "[vanilla] lp user Alice parent settrack clocktower_levels level4");
        hasNot(out, "LEVEL UP");
        hasNot(out, "reached level");

        // At level 50 the action bar shows MAX in place of a count.
        has(host.run("clevel setlevel Alice 50"), "[Alice actionbar] Lv 50 · MAX XP");
    }

    @Test
    void cosmeticsReadsTheLevel() {
        Host host = Host.start(dir);
        host.run("join Alice", "join Bob", "clevel setlevel Bob 7");
        has(host.run("ccosmetics gold add Bob 10"), "[Bob <- clocktower_cosmetics:shop_profile] S2CShopProfilePayload[profile={level:7,");
    }
}
