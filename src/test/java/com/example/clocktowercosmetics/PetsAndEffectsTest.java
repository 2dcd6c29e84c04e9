// CO8-CO10, CO12-CO15: the pet companion, petting, its protection, trails and the execution mark on ticks,
// pet administration and the suppression Clocktower Levels switches through ClocktowerCosmeticsApi.
package com.example.clocktowercosmetics;

import static com.example.HostTestSupport.has;
import static com.example.HostTestSupport.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class PetsAndEffectsTest {
    @TempDir Path dir;

    private static final String BAT = "minecraft:bat";

    /** The x and z of the one bat listed by {@code entities}. */
    private static double[] batAt(List<String> out) {
        // The listing line ends with the x, y and z coordinates, so x is the third-last token and
        // z the last.
        String[] parts = has(out, BAT).split(" ");
        int n = parts.length;
        return new double[] {Double.parseDouble(parts[n - 3]), Double.parseDouble(parts[n - 1])};
    }

    @Test
    void petFollowsWaitsAtSeatIsPettedAndCannotBeHurt() {
        Host host = Host.start(dir);
        // With level 50 and 5000g, the first 300g pet on the Pets page (the Bat) is bought and
        // selected.
        host.run("join Alice", "join Bob", "op Alice", "ccosmetics gold add Alice 5000", "clevel setlevel Alice 50",
                "press U", "tick", "click Pets", "click 300g", "press ESCAPE");

        // CO9: the pet spawns behind its owner with its tags, and follows a long move.
        List<String> out = host.run("tick 4", "entities");
        String bat = has(out, BAT);
        assertTrue(bat.contains("tags=[clocktower_cosmetic_pet, ctcos_owner_"), bat);
        double[] at = batAt(out);
        // The owner stands near 0.5, 0.5, and the pet must appear within 2 blocks on both x and z.
        assertTrue(Math.abs(at[0] - 0.5) < 2 && Math.abs(at[1] - 0.5) < 2, bat);
        out = host.run("Alice tp 100 64 100", "tick 4", "entities");
        at = batAt(out);
        // After a 100-block teleport the pet must be within 3 blocks of the owner again after 4
        // ticks.
        assertTrue(Math.abs(at[0] - 100) < 3 && Math.abs(at[1] - 100) < 3, has(out, BAT));

        // CO9: for a dead owner it waits at the owner's seat from clock:positions.
        out = host.run("storage clock:positions {\"vote-lights\":{\"player3\":{x:10,y:70,z:20}}}",
                "Alice tag add clock.player3", "Alice tag add clock.dead", "tick 4", "entities");
        // The seat at 10 70 20 puts the pet at the block centre: 10.5, 20.5. Its height is 70.4.
        has(out, "at minecraft:overworld 10.5 70.4 20.5");

        // CO12: petting: a dead owner's pet does not react; the owner's does (hearts, purr), then a 60-tick cooldown;
        // another player's petting is passed on.
        out = host.run("Alice interact clocktower_cosmetic_pet");
        // A dead owner's petting is passed through, not handled.
        has(out, "[host] interact: PASS");
        out = host.run("Alice tag remove clock.dead", "Alice interact clocktower_cosmetic_pet");
        has(out, "[particle] minecraft:heart x6");
        has(out, "[sound] minecraft:entity.cat.purr");
        has(out, "[host] interact: SUCCESS");
        // A second petting inside the cooldown is still consumed (SUCCESS) but shows no hearts.
        // Bob's petting passes.
        out = host.run("Alice interact clocktower_cosmetic_pet", "Bob interact clocktower_cosmetic_pet");
        hasNot(out, "[particle] minecraft:heart");
        has(out, "[host] interact: SUCCESS");
        has(out, "[host] interact: PASS");
        // After 60 ticks the cooldown has expired and the hearts return.
        host.run("tick 60");
        has(host.run("Alice interact clocktower_cosmetic_pet"), "[particle] minecraft:heart x6");

        // CO13: attacking the pet is refused and does no damage.
        out = host.run("Bob attack clocktower_cosmetic_pet", "entities");
        has(out, "[host] attack: FAIL");
        // No health line means the refused attack changed nothing; the bat is still listed.
        hasNot(out, "[host] health");
        has(out, BAT);
    }

    @Test
    void trailsMarkPetAdminSuppressionAndLeave() {
        Host host = Host.start(dir);
        host.run("join Alice", "op Alice", "ccosmetics gold add Alice 5000", "clevel setlevel Alice 50",
                "press U", "tick", "click Pets", "click 300g", "click Back", "click Trails", "click 250g",
                "press ESCAPE", "tick 4");

        // CO10: moving leaves the selected trail (Smoke: cloud particles); standing still or a dead owner does not.
        has(host.run("Alice tp 3 64 3", "tick 4"), "[particle] minecraft:cloud x2");
        hasNot(host.run("tick 4"), "[particle] minecraft:cloud");
        hasNot(host.run("Alice tag add clock.dead", "Alice tp 6 64 6", "tick 4"), "[particle] minecraft:cloud");
        host.run("Alice tag remove clock.dead", "tick 4");

        // CO10: clock.marked shows the execution effect (default Flame Spiral) above the player.
        has(host.run("Alice tag add clock.marked", "tick 4"), "[particle] minecraft:flame x7 at 6.0 65.1 6.0");

        // CO8 / CO15: suppression removes the pet; Clocktower Levels' /clevel town lifts it through the API.
        List<String> out = host.run("ccosmetics pet suppress Alice true", "tick 4", "entities");
        // Suppression sends no reply to the player or the console.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Alice]") || l.startsWith("[console]")), out.toString());
        hasNot(out, BAT);
        // /clevel town lifts the suppression, and the pet respawns within 4 ticks.
        has(host.run("Alice: /clevel town", "tick 4", "entities"), BAT);

        // CO14: the pet leaves with its owner and comes back after the join.
        hasNot(host.run("leave Alice", "entities"), BAT);
        has(host.run("join Alice", "tick 4", "entities"), BAT);

        // CO8: clear-self drops the pet selection for good.
        out = host.run("Alice: /ccosmetics pet clear-self", "tick 8", "entities");
        hasNot(out, BAT);
        hasNot(out, "[Alice]");
    }
}
