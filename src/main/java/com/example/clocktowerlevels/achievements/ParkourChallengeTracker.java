package com.example.clocktowerlevels.achievements;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3222;

/**
 * Ticks every 10 server ticks and grants the {@code parkour_master}
 * achievement to any player whose current block position lies inside the
 * configured course cube (centre ± radius on each axis, same dimension).
 *
 * <p>Per-player de-duplication is handled by
 * {@link AchievementsManager#grantAchievementIfMissing}.
 */
public final class ParkourChallengeTracker {

    private ParkourChallengeTracker() {}

    private static int tickCounter = 0;
    private static final int CHECK_EVERY_TICKS = 10;

    /**
     * Call this once only. Every call adds another listener that increments the same static
     * counter, which shortens the interval.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickCounter++;
            // The counter counts 1 to 10 and then resets, so the check runs on every tenth tick. A
            // player who passes through the cube between checks is never seen.
            if (tickCounter < CHECK_EVERY_TICKS) return;
            tickCounter = 0;

            ParkourChallengeState state = ParkourChallengeState.get(server);
            if (!state.enabled()) return;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (!state.matches(player)) continue;
                // This is called on every check while a player stays inside the cube, so it must
                // tolerate repeat grants.
                AchievementsManager.grantAchievementIfMissing(
                    server,
                    player.method_5667(),
                    player.method_7334().getName(),
                    "parkour_master"
                );
            }
        });
    }
}
