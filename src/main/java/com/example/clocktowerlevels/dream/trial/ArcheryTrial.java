/*
 * Runs a per-player archery trial: start checks the trial definition and unlock state, spawns
 * tagged target entities and hands out a named bow and arrows, and records a Round in the shared
 * static map keyed by player UUID. tickPlayer must be called every tick for each player; it moves
 * the moving targets, counts any target touched by an arrow or no longer alive as a hit, and calls
 * finishRound once no targets remain. finishRound pays Dream Coins and stores a best time. cancel
 * and the remove methods despawn targets by UUID or by tag.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1531;
import net.minecraft.class_1661;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class ArcheryTrial {
    private ArcheryTrial() {}

    /**
     * Holds at most one active round per player UUID; tickPlayer swaps in a new Round instead of
     * editing one, and cleanupRound and finishRound remove the entry.
     */
    private static final Map<UUID, Round> rounds = new HashMap<>();
    /**
     * Earliest tick at which start may run again for a player: a start at tick 100 stores 104, so
     * calls at ticks 101 to 103 return early.
     */
    private static final Map<UUID, Long> autoStartCooldown = new HashMap<>();
    /**
     * Added to every target; removeNearbyTargets finds targets of any trial by this tag alone.
     */
    public static final String TARGET_TAG = "clock.dream_archery_target";

    public static void start(class_3222 player, DreamStateStore.TrialDefinition def) {
        if (def == null || !"archery".equalsIgnoreCase(def.type)) return;
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }
        long now = player.method_5682().method_3780();
        Long previous = autoStartCooldown.get(player.method_5667());
        if (previous != null && now < previous) return;
        autoStartCooldown.put(player.method_5667(), now + 4L);

        // Despawns targets from an earlier round and takes back the old kit before new targets
        // appear.
        cleanupRound(player);
        removeArcheryKit(player);

        List<ActiveTarget> targetIds = new ArrayList<>();
        for (int[] p : def.targets) {
            if (!TrialCoordinates.valid(p)) continue;
            // Coordinates are centred on the block by adding 0.5 to x and z; static targets get
            // axis "x", range 0 and speed 80, which moveTarget never reads because moving is
            // false.
            UUID id = spawnTarget(player, def.id, p[0] + 0.5, p[1], p[2] + 0.5);
            if (id != null) targetIds.add(new ActiveTarget(id, p[0] + 0.5, p[1], p[2] + 0.5, false, "x", 0, 80));
        }
        for (DreamStateStore.MovingTargetDefinition p : def.movingTargets) {
            if (p == null) continue;
            UUID id = spawnTarget(player, def.id, p.x + 0.5, p.y, p.z + 0.5);
            // Range is clamped to at least 1 and speedTicks to at least 20, so moveTarget never
            // divides by zero.
            if (id != null) targetIds.add(new ActiveTarget(id, p.x + 0.5, p.y, p.z + 0.5, true, p.axis, Math.max(1, p.range), Math.max(20, p.speedTicks)));
        }
        // Invalid or failed entries are skipped silently, and the player is told only when none
        // spawned.
        if (targetIds.isEmpty()) {
            player.method_7353(class_2561.method_43470("Archery " + DreamStateStore.baseTrialId(def.id) + " has no valid targets. Ask an admin to re-save the Archery A1 targets.").method_27692(class_124.field_1061), true);
            return;
        }

        // If the kit can't be given, the targets already spawned are despawned and no Round is
        // recorded.
        if (!giveArcheryKit(player)) {
            cleanupTargets(player, targetIds);
            return;
        }

        rounds.put(player.method_5667(), new Round(def.id, player.method_5682().method_3780(), 0, targetIds.size(), targetIds));
        autoStartCooldown.put(player.method_5667(), player.method_5682().method_3780() + 4L);
        player.method_7353(class_2561.method_43470("Archery " + DreamStateStore.baseTrialId(def.id) + " started. Shoot every target!").method_27692(class_124.field_1075), true);
    }

    public static void cancel(class_3222 player) {
        cleanupRound(player);
        removeArcheryKit(player);
        ClocktowerLevelsNetworking.clearDreamTrialHud(player);
    }

    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        Round round = rounds.get(player.method_5667());
        if (round == null) {
            maybeAutoStart(server, player);
            return;
        }

        // Clamped to at least 1 tick so the HUD never shows zero.
        long elapsedNow = Math.max(1L, server.method_3780() - round.startTick);
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Archery " + DreamStateStore.baseTrialId(round.trialId) + " · " + formatTicks(elapsedNow), 25);

        int hits = round.hits;
        List<ActiveTarget> remaining = new ArrayList<>();
        // A target whose entity can't be found stays in remaining, a target no longer alive counts
        // as a hit even without an arrow, and a live target is moved before it is checked for
        // arrows.
        for (ActiveTarget targetInfo : round.targets) {
            class_1297 e = player.method_51469().method_14190(targetInfo.id);
            if (e == null) {
                remaining.add(targetInfo);
                continue;
            }
            if (!e.method_5805()) {
                hits++;
                continue;
            }
            if (targetInfo.moving) moveTarget(server, e, targetInfo);
            // The target's box grows by 0.35 on each side; any arrow inside it counts, whoever
            // shot it, and all such arrows are removed along with the target.
            class_238 box = e.method_5829().method_1014(0.35D);
            List<class_1665> arrows = player.method_37908().method_8390(class_1665.class, box, candidate -> true);
            if (!arrows.isEmpty()) {
                for (class_1665 arrow : arrows) arrow.method_31472();
                e.method_31472();
                hits++;
            } else {
                remaining.add(targetInfo);
            }
        }

        // The round ends only when every target is accounted for, so a target that stays unfound
        // keeps it open.
        if (remaining.isEmpty()) {
            finishRound(server, player, round, hits);
        } else if (hits != round.hits || remaining.size() != round.targets.size()) {
            rounds.put(player.method_5667(), new Round(round.trialId, round.startTick, hits, round.totalTargets, remaining));
        }
    }

    private static void finishRound(MinecraftServer server, class_3222 player, Round round, int hits) {
        rounds.remove(player.method_5667());
        removeArcheryKit(player);
        ClocktowerLevelsNetworking.clearDreamTrialHud(player);
        long elapsed = Math.max(1L, server.method_3780() - round.startTick);
        int reward = archeryReward(round.trialId, hits);
        DreamCoinManager.award(player, reward, "Archery complete");
        DreamStateStore store = DreamStateStore.get(server);
        long best = store.trialBest(player.method_5667(), round.trialId);
        String coinText = reward + " Dream Coin" + (reward == 1 ? "" : "s");
        // A stored best of 0 counts as no record, so the first completion always saves; an equal
        // time does not overwrite the best.
        if (best > 0 && elapsed >= best) {
            player.method_7353(class_2561.method_43470("Archery complete: " + formatTicks(elapsed) + " • +" + coinText).method_27692(class_124.field_1065), true);
        } else {
            store.setTrialBest(player.method_5667(), round.trialId, elapsed);
            player.method_7353(class_2561.method_43470("New archery best: " + formatTicks(elapsed) + " • +" + coinText).method_27692(class_124.field_1065), true);
        }
    }

    private static void maybeAutoStart(MinecraftServer server, class_3222 player) {
        // Archery does not start automatically.
    }

    private static UUID spawnTarget(class_3222 player, String trialId, double x, double y, double z) {
        // When no entity is created, null is returned and start skips that target.
        class_1531 target = (class_1531) class_1299.field_6131.method_5883(player.method_51469(), class_3730.field_16462);
        if (target == null) return null;
        target.method_5808(x, y, z, 0.0F, 0.0F);
        target.method_5875(true);
        target.method_5684(false);
        target.method_5803(true);
        target.method_5648(true);
        target.method_5665(class_2561.method_43470("Dream Target"));
        target.method_5880(false);
        // Each target carries the shared tag and a per-trial tag, which removeTargetsForTrial
        // looks for.
        target.method_5780(TARGET_TAG);
        target.method_5780(targetTagFor(trialId));
        target.method_5673(class_1304.field_6169, new class_1799(class_1802.field_22420));
        // Make sure the chunk at the target position is loaded before spawning.
        player.method_51469().method_22350(class_2338.method_49637(x, y, z));
        // Returns the UUID only when the world accepts the entity.
        return player.method_51469().method_8649(target) ? target.method_5667() : null;
    }

    private static void moveTarget(MinecraftServer server, class_1297 e, ActiveTarget target) {
        // Phase comes from the server tick modulo speedTicks. For example, speedTicks 40, range 3
        // and tick 10 give phase 0.25, and sin(π/2) gives an offset of 3. Targets with the same
        // speed therefore move in step, whenever their round started.
        double phase = (server.method_3780() % target.speedTicks) / (double) target.speedTicks;
        double offset = Math.sin(phase * Math.PI * 2.0D) * target.range;
        double x = target.baseX, y = target.baseY, z = target.baseZ;
        // Any axis other than "z" or "y", null included, moves along x.
        if ("z".equalsIgnoreCase(target.axis)) z += offset;
        else if ("y".equalsIgnoreCase(target.axis)) y += offset;
        else x += offset;
        // Position is always recomputed from the stored base, so the target swings around a fixed
        // point and does not drift.
        e.method_5808(x, y, z, e.method_36454(), e.method_36455());
    }

    private static void cleanupRound(class_3222 player) {
        Round old = rounds.remove(player.method_5667());
        if (old != null) cleanupTargets(player, old.targets);
    }

    private static void cleanupTargets(class_3222 player, List<ActiveTarget> targets) {
        for (ActiveTarget target : targets) {
            class_1297 e = player.method_51469().method_14190(target.id);
            // Targets whose entity can't be found are skipped and are not removed.
            if (e != null) e.method_31472();
        }
    }

    public static int removeNearbyTargets(class_3222 player, double radius) {
        // A one-element array lets the lambda increment the count.
        int[] removed = {0};
        player.method_51469().method_8390(class_1531.class, player.method_5829().method_1014(radius),
                e -> e.method_5752().contains(TARGET_TAG)).forEach(e -> {
            e.method_31472();
            removed[0]++;
        });
        return removed[0];
    }

    public static int removeTargetsForTrial(MinecraftServer server, String trialId) {
        int removed = 0;
        String tag = targetTagFor(trialId);
        for (class_3218 world : server.method_3738()) {
            // The box spans ±30,000,000 horizontally and -2048 to 2048 vertically, so every world
            // returned by method_3738 is searched as a whole.
            for (class_1531 e : world.method_8390(class_1531.class, new class_238(-30_000_000, -2048, -30_000_000, 30_000_000, 2048, 30_000_000),
                    stand -> stand.method_5752().contains(tag))) {
                e.method_31472();
                removed++;
            }
        }
        return removed;
    }

    private static String targetTagFor(String trialId) {
        // Characters outside letters, digits, underscore, dot and dash become underscores: "A1
        // test" gives "clock.dream_archery_A1_test", and null gives the suffix "unknown".
        String safe = trialId == null ? "unknown" : trialId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return "clock.dream_archery_" + safe;
    }

    private static void removeArcheryKit(class_3222 player) {
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack == null || stack.method_7960()) continue;
            String name = stack.method_7964().getString();
            // Kit items are matched by a substring of their display name, so any item whose name
            // contains either text is cleared too.
            if (name.contains("[Dream] Archery Bow") || name.contains("[Dream] Archery Arrows")) inv.method_5447(i, class_1799.field_8037);
        }
        player.field_7498.method_7623();
    }

    private static boolean giveArcheryKit(class_3222 player) {
        // The old kit is removed first so its slots count as free.
        removeArcheryKit(player);
        long empty = player.method_31548().field_7547.stream().filter(class_1799::method_7960).count();
        // Two empty slots in field_7547 are required, one for the bow and one for the 64 arrows.
        if (empty < 2) {
            player.method_7353(class_2561.method_43470("Free two inventory slots for the archery bow and arrows.").method_27692(class_124.field_1054), false);
            return false;
        }
        class_1799 bow = new class_1799(class_1802.field_8102);
        bow.method_57379(class_9334.field_49631, class_2561.method_43470("[Dream] Archery Bow").method_27692(class_124.field_1075));
        player.method_31548().method_7394(bow);
        class_1799 arrows = new class_1799(class_1802.field_8107, 64);
        arrows.method_57379(class_9334.field_49631, class_2561.method_43470("[Dream] Archery Arrows").method_27692(class_124.field_1075));
        player.method_31548().method_7394(arrows);
        player.field_7498.method_7623();
        return true;
    }

    private static boolean sameDimension(class_3222 player, DreamStateStore.TrialDefinition def) {
        // A null or blank dimension matches any world; otherwise the world key's string must equal
        // it exactly.
        return def.dimension == null || def.dimension.isBlank() || player.method_51469().method_27983().method_29177().toString().equals(def.dimension);
    }

    private static boolean near(class_2338 pos, int x, int y, int z, int radius) {
        // Cube test, inclusive on each axis: radius 2 puts (7,3,5) near (5,5,5).
        return Math.abs(pos.method_10263() - x) <= radius && Math.abs(pos.method_10264() - y) <= radius && Math.abs(pos.method_10260() - z) <= radius;
    }

    private static int archeryReward(String trialId, int hits) {
        // A2 pays 2 coins per target and A3 pays 3; any other id uses the configured base, raised
        // to at least 1.
        int coinsPerTarget = switch (DreamStateStore.baseTrialId(trialId).toUpperCase(Locale.ROOT)) {
            case "A2" -> 2;
            case "A3" -> 3;
            default -> Math.max(1, DreamWorldConfig.get().rewards.archeryBaseCoins);
        };
        // At least one target is always paid, so 0 hits still pays coinsPerTarget; A2 with 4 hits
        // pays 8.
        return Math.max(1, hits) * coinsPerTarget;
    }

    /**
     * Divides by 20, so 50 ticks prints "2.50s".
     */
    private static String formatTicks(long ticks) { return String.format(Locale.ROOT, "%.2fs", ticks / 20.0D); }

    /**
     * The base coordinates stay fixed for the whole round, and moveTarget offsets from them.
     */
    private record ActiveTarget(UUID id, double baseX, double baseY, double baseZ, boolean moving, String axis, int range, int speedTicks) {}
    /**
     * totalTargets keeps the spawned count while targets shrinks as hits are removed.
     */
    private record Round(String trialId, long startTick, int hits, int totalTargets, List<ActiveTarget> targets) {}
}
