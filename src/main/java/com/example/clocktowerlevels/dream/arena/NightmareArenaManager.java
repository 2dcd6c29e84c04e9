/*
 * Runs the Dream's Nightmare Arena as per-player wave runs driven by one server-tick handler. Each
 * tick advances every run in RUNS, then starts a run for any Dream player with purchased access
 * who stands on the portal block beside their region owner's spawn. A run counts down, spawns its
 * wave's bosses and then ordinary mobs in batches, each marked with the run's own tag. When
 * nothing is left to spawn and no tagged mob is alive, the wave clears, coins are paid and
 * progress goes to DreamStateStore. SELECTED_START and GLADIATOR_ARMED live only in memory; the
 * trader methods write them and startRun reads them. Every path that ends a run removes it from
 * RUNS and discards its tagged mobs.
 */
package com.example.clocktowerlevels.dream.arena;

import com.example.clocktowerlevels.ModConfig;
import com.example.clocktowerlevels.achievements.AchievementsManager;
import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamInventoryGuard;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.DreamTraderManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.server.MinecraftServer;

/**
 * Runs the Dream's Nightmare Arena: the trader's unlock, start wave and gladiator toggle, the portal
 * in the owner's region, and per-player wave runs in an arena built at the owner's origin plus the
 * configured offsets. A run ends when the player dies, uses the leave item, wakes or the night ends,
 * and gives back the Dream inventory it replaced.
 */
public final class NightmareArenaManager {
    private static final String ARENA_ID = ModConfig.ARENA_ID_NIGHTMARE;
    /**
     * Added to every spawned arena mob. Counting and discarding match on the per-run tag instead,
     * so within this class this tag is only added and never read.
     */
    private static final String MOB_TAG = "clocktower.arena_mob";
    /**
     * The gladiator achievement is granted only when a gladiator run clears exactly this wave. The
     * run itself goes on past it.
     */
    private static final int GLADIATOR_TARGET_WAVE = 50;
    /**
     * Shared source of the random spawn angles in spawnNext.
     */
    private static final Random RANDOM = new Random();

    /**
     * One run per player, keyed by player UUID. Having a key here is what isArenaActive, the leave
     * item and the respawn hook test. It lives only in memory, so runs do not survive a restart.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * The player's chosen start wave. selectedStart checks it again against the unlocks each time
     * it is read, so an entry that is no longer allowed falls back to the default.
     */
    private static final Map<UUID, Integer> SELECTED_START = new HashMap<>();
    /**
     * A toggle per player. Only armGladiatorChallenge adds or removes entries, so a player stays
     * armed across runs until they toggle it off.
     */
    private static final Set<UUID> GLADIATOR_ARMED = new HashSet<>();

    /**
     * Per-run state. While fighting is false, timer counts down the ticks to the next wave. While
     * it is true, the pending counters drain as mobs spawn, then the run waits for its tagged mobs
     * to die.
     */
    private static final class Run {
        final UUID player;
        final UUID owner;
        final class_3218 world;
        final class_2338 center;
        final String tag;
        final boolean gladiator;
        int wave;
        boolean fighting;
        int timer;
        int spawnCooldown;
        /**
         * pendingMobs, pendingMiniBosses and pendingMajorBosses count down as spawnNext places
         * mobs. miniBosses and majorBosses keep the wave's totals so clearWave can pay the boss
         * bonuses.
         */
        int pendingMobs;
        int pendingMiniBosses;
        int pendingMajorBosses;
        int miniBosses;
        int majorBosses;

        Run(UUID player, UUID owner, class_3218 world, class_2338 center, boolean gladiator, int wave) {
            this.player = player;
            this.owner = owner;
            this.world = world;
            this.center = center;
            // Built from the player's UUID, so mobs from runs running at the same time are never
            // counted or discarded by another run.
            this.tag = "clocktower.arena_run_" + player;
            this.gladiator = gladiator;
            this.wave = wave;
        }
    }

    private NightmareArenaManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(NightmareArenaManager::tick);

        // The Barrier leave item ends the run.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Ignores the event unless the world check passes, the user is a server player and
            // that player has a run. The other branch returns the same result as a non-leave item,
            // so normal item use goes on.
            if (world.field_9236 || !(player instanceof class_3222 sp) || !RUNS.containsKey(sp.method_5667())) {
                return class_1269.field_5811;
            }
            class_1799 stack = player.method_5998(hand);
            // Matches on the stack's name containing LEAVE_ITEM_NAME, not on item type. Any item
            // whose name contains that text ends the run.
            if (stack.method_7960() || !stack.method_7964().getString().contains(ArenaEquipmentManager.LEAVE_ITEM_NAME)) {
                return class_1269.field_5811;
            }
            leave(sp);
            return class_1269.field_5812;
        });

        // Dying in the arena ends the run.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // Fires only when the respawn follows a death (alive is false). The run is stopped on
            // the new player instance, which gets the saved Dream inventory back.
            if (!alive && RUNS.containsKey(newPlayer.method_5667())) {
                stopActiveRun(newPlayer, "Defeated", true);
            }
        });
    }

    /** Blocks player damage in the Dream except during an arena run. */
    public static boolean shouldAllowArenaDamage(class_3222 player, float amount) {
        // amount is ignored; damage is allowed exactly while the player has a run in RUNS.
        return isArenaActive(player);
    }

    public static boolean isArenaActive(class_3222 player) {
        return player != null && RUNS.containsKey(player.method_5667());
    }

    // ── Trader ─────────────────────────────────────────────────────────────

    /** The trader's arena row: id, cost, unlocked, "arena", two unused columns, best wave, highest checkpoint,
     *  highest start, start waves (CSV), eligible, selected start, requirement. */
    public static String encodeTraderOption(class_3222 player) {
        // An empty string means no row for this player, for example when the player has no server.
        if (player == null || player.method_5682() == null) return "";
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.ArenaPlayerProgress progress = store.getOrCreateArenaProgress(player.method_5667(), ARENA_ID);
        boolean unlocked = progress.arenaAccessPurchased;
        // Once access is bought the row stays eligible, even if the prerequisites no longer hold.
        boolean eligible = unlocked || DreamTraderManager.hasArenaPrerequisites(player);
        String starts = startWaves(progress).stream().map(String::valueOf).collect(Collectors.joining(","));
        // Fields are tab-separated and the row ends in a newline. Only the prerequisite summary is
        // free text, so only it goes through safe to strip tabs and newlines. The fixed values
        // fill the arena-type and unused columns.
        return ARENA_ID + '\t'
                + DreamWorldConfig.get().arena.arenaUnlockCost + '\t'
                + unlocked + '\t'
                + "arena" + '\t'
                + false + '\t'
                + "Nightmare Arena" + '\t'
                + progress.highestWaveReached + '\t'
                + progress.highestCompletedCheckpointWave + '\t'
                + highestStart(progress) + '\t'
                + starts + '\t'
                + eligible + '\t'
                + selectedStart(store, player.method_5667()) + '\t'
                + safe(DreamTraderManager.arenaPrerequisiteSummary(player)) + '\n';
    }

    /** Unlocks the arena (prerequisites and Dream Coins), then pastes the portal for the chosen start wave. */
    public static void handleTraderUnlockOrPortal(class_3222 player, String startWave) {
        // Order of checks: prerequisites first, then the coin balance, and only then is access
        // bought. For example, with cost 500 and a balance of 499, the player gets "Need 500 Dream
        // Coins" and nothing changes.
        if (player == null || player.method_5682() == null) return;
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.ArenaPlayerProgress progress = store.getOrCreateArenaProgress(player.method_5667(), ARENA_ID);
        if (!progress.arenaAccessPurchased) {
            if (!DreamTraderManager.hasArenaPrerequisites(player)) {
                ClocktowerLevelsNetworking.sendDreamHud(player, DreamTraderManager.arenaPrerequisiteSummary(player), 110);
                return;
            }
            int cost = DreamWorldConfig.get().arena.arenaUnlockCost;
            if (DreamCoinManager.get(server, player.method_5667()) < cost) {
                ClocktowerLevelsNetworking.sendDreamHud(player, "Need " + cost + " Dream Coins", 90);
                return;
            }
            // Deducts by adding a negative amount before the purchase flag is set. This and the
            // flag write are the only changes a purchase makes.
            DreamCoinManager.add(server, player.method_5667(), -cost);
            store.setArenaAccessPurchased(player.method_5667(), ARENA_ID, true);
            ClocktowerLevelsNetworking.sendDreamHud(player, "Nightmare Arena unlocked", 90);
        }
        // An unparsable or locked wave leaves any earlier choice in place. The closing message
        // reports whatever selectedStart resolves to.
        Integer wave = parseWave(startWave);
        if (wave != null && isStartAllowed(store, player.method_5667(), wave)) SELECTED_START.put(player.method_5667(), wave);
        // The owner is found from the player's current position. Outside any owner's region no
        // portal is placed, but the "portal placed" message is still sent.
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner != null) placePortal(player.method_51469(), portalPos(owner.origin(), owner));
        ClocktowerLevelsNetworking.sendDreamHud(player, "Nightmare Arena portal placed: step on it to begin at wave "
                + selectedStart(store, player.method_5667()), 110);
    }

    public static void handleTraderSelectStart(class_3222 player, String wave) {
        if (player == null || player.method_5682() == null) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        Integer parsed = parseWave(wave);
        // Rejects both unparsable text and waves that isStartAllowed refuses, with the same
        // message.
        if (parsed == null || !isStartAllowed(store, player.method_5667(), parsed)) {
            ClocktowerLevelsNetworking.sendDreamHud(player, "That starting wave is not unlocked", 90);
            return;
        }
        SELECTED_START.put(player.method_5667(), parsed);
        ClocktowerLevelsNetworking.sendDreamHud(player, "Starting wave set to " + parsed, 90);
    }

    /** Toggles the Gladiator Challenge (Rudis only) for the player's next run. */
    public static void armGladiatorChallenge(class_3222 player) {
        if (player == null) return;
        // Set.add returns false when the player is already armed; that case removes them, so each
        // call flips the state.
        boolean armed = GLADIATOR_ARMED.add(player.method_5667());
        if (!armed) GLADIATOR_ARMED.remove(player.method_5667());
        ClocktowerLevelsNetworking.sendDreamHud(player, armed
                ? "Gladiator Challenge armed: Rudis to Wave " + GLADIATOR_TARGET_WAVE
                : "Gladiator Challenge disarmed", 90);
    }

    // ── Portal ─────────────────────────────────────────────────────────────

    /** After a Dream reset: pastes the portal again when the owner has unlocked the arena. */
    public static void pasteConfiguredPortalForOwner(MinecraftServer server, class_3218 world, class_2338 origin, UUID owner) {
        // Uses the origin passed in rather than owner.origin(), so the portal lands where the
        // reset just placed the Dream.
        if (server == null || world == null || origin == null || owner == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        // arenaProgress can return null (unlike getOrCreate), so an owner with no arena record
        // gets no portal.
        DreamStateStore.ArenaPlayerProgress progress = store.arenaProgress(owner, ARENA_ID);
        DreamStateStore.DreamOwner data = store.getOwner(owner);
        if (progress == null || !progress.arenaAccessPurchased || data == null) return;
        placePortal(world, portalPos(origin, data));
    }

    /** Where a player stands on the portal: two blocks east of the owner's Dream spawn. */
    private static class_2338 portalPos(class_2338 origin, DreamStateStore.DreamOwner owner) {
        // This is the block the player stands in; the portal block itself sits one block below it.
        return origin.method_10069(owner.spawnOffsetX + 2, owner.spawnOffsetY, owner.spawnOffsetZ);
    }

    private static void placePortal(class_3218 world, class_2338 pos) {
        world.method_8501(pos.method_10074(), class_2246.field_10205.method_9564());
    }

    private static boolean onPortal(class_3222 player, DreamStateStore.DreamOwner owner) {
        class_2338 portal = portalPos(owner.origin(), owner);
        class_2338 pos = player.method_24515();
        // Needs an exact block match and the portal block still present underneath, so a broken
        // portal block stops new runs from starting.
        return pos.method_10263() == portal.method_10263() && pos.method_10264() == portal.method_10264()
                && pos.method_10260() == portal.method_10260()
                && player.method_51469().method_8320(portal.method_10074()).method_27852(class_2246.field_10205);
    }

    // ── Runs ───────────────────────────────────────────────────────────────

    private static void tick(MinecraftServer server) {
        // Iterates over a copy because tickRun can remove its run from RUNS while the loop runs.
        for (Run run : new ArrayList<>(RUNS.values())) tickRun(server, run);
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players already in a run are skipped, so standing on the portal cannot start a
            // second run.
            if (RUNS.containsKey(player.method_5667()) || !DreamTeleportManager.isInDream(player)) continue;
            DreamStateStore store = DreamStateStore.get(server);
            DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
            if (owner == null || !onPortal(player, owner)) continue;
            DreamStateStore.ArenaPlayerProgress progress = store.arenaProgress(player.method_5667(), ARENA_ID);
            // Checks the standing player's own purchase, not the owner's. A player with access who
            // stands on another owner's portal starts a run in that owner's arena.
            if (progress != null && progress.arenaAccessPurchased) startRun(player, store, owner);
        }
    }

    private static void startRun(class_3222 player, DreamStateStore store, DreamStateStore.DreamOwner owner) {
        DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;
        class_3218 world = player.method_51469();
        DreamStateStore.ArenaDefinition def = store.arenaDefinitionForOwner(owner.owner, ARENA_ID);
        // A stored arena definition with a center wins; otherwise the center is the owner's origin
        // plus the configured offsets.
        class_2338 center = def != null && def.hasCenter
                ? new class_2338(def.centerX, def.centerY, def.centerZ)
                : owner.origin().method_10069(cfg.arenaOffsetX, cfg.arenaOffsetY, cfg.arenaOffsetZ);
        // Rebuilds on every start when enabled, except for custom layouts. Blocks inside the walls
        // above the floor are not cleared.
        if (cfg.buildArenaOnStart && (def == null || !def.customLayout)) buildArena(world, center, cfg.arenaRadius, cfg.arenaWallHeight);

        boolean gladiator = GLADIATOR_ARMED.contains(player.method_5667());
        // The start wave is fixed here. Later changes to SELECTED_START only affect the next run.
        Run run = new Run(player.method_5667(), owner.owner, world, center, gladiator, selectedStart(store, player.method_5667()));
        run.timer = cfg.waveCountdownTicks;
        // The run is registered before the inventory swap and the teleport. From this point
        // isArenaActive is true for the rest of the setup.
        RUNS.put(run.player, run);

        // Keep the Dream inventory aside; the arena loadout replaces it until the run ends.
        DreamInventoryGuard.saveDreamInventoryOnly(player);
        // Runs only after saveDreamInventoryOnly, so the Dream items are stored before the slots
        // are emptied.
        clearInventory(player);
        // A gladiator run gets its gear from maintainActiveLoadout in gladiator mode instead of
        // the normal arena loadout.
        if (gladiator) ArenaEquipmentManager.maintainActiveLoadout(player, true);
        else ArenaEquipmentManager.giveArenaLoadout(player);

        if (def != null && def.hasTeleport) {
            // Without a stored teleport point, the player goes to the middle of the center block
            // and keeps their current facing.
            player.method_48105(world, def.teleportX, def.teleportY, def.teleportZ, Set.of(), def.teleportYaw, def.teleportPitch, false);
        } else {
            player.method_48105(world, center.method_10263() + 0.5, center.method_10264(), center.method_10260() + 0.5, Set.of(), player.method_36454(), player.method_36455(), false);
        }
        // The countdown shown is ticks / 20, at least 1. For example, 100 ticks shows 5s and 10
        // ticks shows 1s.
        player.method_7353(class_2561.method_43470((gladiator ? "Nightmare Arena · Gladiator Challenge" : "Nightmare Arena")
                + " · Wave " + run.wave + " begins in " + Math.max(1, cfg.waveCountdownTicks / 20) + "s").method_27692(class_124.field_1064), false);
    }

    /**
     * Lays a floor one block below center, from -radius-1 to radius+1 on both axes. Walls of
     * wallHeight blocks stand only on that outermost ring. For example, radius 10 gives a 23x23
     * floor with walls around a 21x21 inside.
     */
    private static void buildArena(class_3218 world, class_2338 center, int radius, int wallHeight) {
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                world.method_8501(center.method_10069(dx, -1, dz), class_2246.field_9978.method_9564());
                if (Math.abs(dx) <= radius && Math.abs(dz) <= radius) continue;
                for (int dy = 0; dy < wallHeight; dy++) {
                    world.method_8501(center.method_10069(dx, dy, dz), class_2246.field_10033.method_9564());
                }
            }
        }
    }

    private static void tickRun(MinecraftServer server, Run run) {
        // A player who is not online loses the run and its mobs without any inventory restore,
        // because there is no player to give items to.
        class_3222 player = server.method_3760().method_14602(run.player);
        if (player == null) {
            RUNS.remove(run.player);
            discardMobs(run);
            return;
        }
        // The loadout is enforced every tick, including the countdown between waves.
        ArenaEquipmentManager.maintainActiveLoadout(player, run.gladiator);
        DreamWorldConfig.Arena cfg = DreamWorldConfig.get().arena;

        if (!run.fighting) {
            // The first tick that brings timer to 0 or below starts the wave.
            if (--run.timer <= 0) beginWave(player, run, cfg);
            return;
        }

        // Scans every entity in the world once per tick for the run's tag.
        int alive = countMobs(run);
        // While anything is still to spawn, the wave cannot clear. Batches come every
        // spawnIntervalTicks and never raise the living count past maxAliveMobs. For example, with
        // batch 3, max 8 and 7 alive, only one mob spawns this round.
        if (run.pendingMobs + run.pendingMiniBosses + run.pendingMajorBosses > 0) {
            // beginWave sets spawnCooldown to 0, so the first fighting tick takes it to -1 and
            // spawns the first batch at once.
            if (--run.spawnCooldown > 0) return;
            run.spawnCooldown = cfg.spawnIntervalTicks;
            for (int i = 0; i < cfg.spawnBatchSize && alive < cfg.maxAliveMobs; i++) {
                // A failed spawn ends this batch early; the next try comes after the next
                // cooldown.
                if (!spawnNext(run, cfg.arenaRadius)) break;
                alive++;
            }
            return;
        }
        // Reached only with nothing pending. The wave clears once no living mob carries the run's
        // tag.
        if (alive == 0) clearWave(player, run, cfg);
    }

    private static void beginWave(class_3222 player, Run run, DreamWorldConfig.Arena cfg) {
        int wave = run.wave;
        // The major-boss rule is tested first, so a wave that is a multiple of both settings gets
        // the major boss only. For example, with major every 10 and checkpoint every 5: wave 5 has
        // a mini boss, wave 10 a major boss, wave 15 a mini boss.
        boolean major = wave % cfg.majorBossEveryWaves == 0;
        boolean checkpoint = wave % cfg.checkpointEveryWaves == 0;
        run.fighting = true;
        run.spawnCooldown = 0;
        // Mobs = min(maxMobsPerWave, base + added × (wave − 1)). For example, base 5, added 2 and
        // wave 6 gives 15. Boss extra mobs are added after this cap, so the total can go past
        // maxMobsPerWave.
        run.pendingMobs = Math.min(cfg.maxMobsPerWave, cfg.baseMobsPerWave + cfg.mobsAddedPerWave * (wave - 1));
        run.miniBosses = 0;
        run.majorBosses = 0;
        if (major) {
            run.majorBosses = cfg.majorBossCount;
            run.pendingMobs += cfg.majorBossExtraMobs;
        } else if (checkpoint) {
            run.miniBosses = 1;
            run.pendingMobs += cfg.miniBossExtraMobs;
        }
        run.pendingMiniBosses = run.miniBosses;
        run.pendingMajorBosses = run.majorBosses;
        // Reaching a wave is recorded when it begins, whether or not it is later cleared.
        DreamStateStore.get(player.method_5682()).recordArenaWaveReached(run.player, ARENA_ID, wave);
        String boss = major ? " · Major boss!" : (checkpoint ? " · Mini boss!" : "");
        player.method_7353(class_2561.method_43470("Wave " + wave + boss).method_27692(class_124.field_1061), false);
    }

    private static void clearWave(class_3222 player, Run run, DreamWorldConfig.Arena cfg) {
        int wave = run.wave;
        MinecraftServer server = player.method_5682();
        // Completion is recorded before the coins are paid. The wave coins are base + perWave ×
        // wave: base 10, perWave 2 and wave 5 gives 20. The boss bonuses are multiplied by this
        // wave's boss totals, which may be 0.
        DreamStateStore.get(server).recordArenaWaveCompleted(run.player, ARENA_ID, wave);
        player.method_7353(class_2561.method_43470("Wave " + wave + " cleared").method_27692(class_124.field_1060), false);
        DreamCoinManager.award(player, cfg.baseCoinsPerWave + cfg.coinsPerWave * wave, "Nightmare Arena wave " + wave);
        DreamCoinManager.award(player, cfg.miniBossBonusCoins * run.miniBosses, "Mini boss defeated");
        DreamCoinManager.award(player, cfg.majorBossBonusCoins * run.majorBosses, "Major boss defeated");
        if (run.gladiator && wave == GLADIATOR_TARGET_WAVE) {
            AchievementsManager.grantAchievementIfMissing(server, run.player, player.method_5477().getString(), "gladiator");
        }
        // Goes back to the countdown state with the between-wave delay and moves on to the next
        // wave number.
        run.fighting = false;
        run.timer = cfg.betweenWaveTicks;
        run.wave = wave + 1;
    }

    /** Spawns the next mob of the wave (bosses first) on a ring inside the arena, tagged for the run. */
    private static boolean spawnNext(Run run, int radius) {
        // Takes from major bosses first, then mini bosses, then ordinary mobs. The counter drops
        // before the mob is created. Returns false when nothing is pending, and otherwise the
        // world's result for adding the mob.
        String name = null;
        if (run.pendingMajorBosses > 0) {
            run.pendingMajorBosses--;
            name = "Nightmare Major Boss";
        } else if (run.pendingMiniBosses > 0) {
            run.pendingMiniBosses--;
            name = "Nightmare Mini Boss";
        } else if (run.pendingMobs > 0) {
            run.pendingMobs--;
        } else {
            return false;
        }
        class_1297 mob = class_1299.field_6051.method_5883(run.world, class_3730.field_16462);
        if (mob == null) return false;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        // The distance from the center is radius − 2, but at least 2. For example, radius 10
        // spawns 8 blocks out and radius 3 spawns 2 out, at the center's height.
        double distance = Math.max(2, radius - 2);
        mob.method_5808(run.center.method_10263() + 0.5 + Math.cos(angle) * distance, run.center.method_10264(),
                run.center.method_10260() + 0.5 + Math.sin(angle) * distance, 0.0F, 0.0F);
        mob.method_5780(MOB_TAG);
        mob.method_5780(run.tag);
        if (name != null) {
            mob.method_5665(class_2561.method_43470(name).method_27692(class_124.field_1079));
            mob.method_5880(true);
        }
        return run.world.method_8649(mob);
    }

    private static int countMobs(Run run) {
        int alive = 0;
        for (class_1297 e : run.world.method_27909()) {
            // Only living entities count, so dead mobs still in the world do not hold back the
            // wave clear.
            if (e.method_5805() && e.method_5752().contains(run.tag)) alive++;
        }
        return alive;
    }

    private static void discardMobs(Run run) {
        // Collects the entities first and removes them after the loop, so the world's entity list
        // is not changed while it is being iterated. Dead tagged entities are removed too.
        List<class_1297> mobs = new ArrayList<>();
        for (class_1297 e : run.world.method_27909()) {
            if (e.method_5752().contains(run.tag)) mobs.add(e);
        }
        mobs.forEach(class_1297::method_31472);
    }

    /** Ends the player's run (waking, disconnect, Dream deleted, death, leaving); restore gives back the Dream inventory. */
    public static void stopActiveRun(class_3222 player, String reason, boolean restore) {
        if (player == null) return;
        // Removing the run from RUNS first makes a second call for the same player do nothing. The
        // wave in the message is the current wave, which after a clear is already the next one.
        Run run = RUNS.remove(player.method_5667());
        if (run == null) return;
        discardMobs(run);
        if (restore) restoreDreamInventory(player);
        player.method_7353(class_2561.method_43470("Nightmare Arena ended: " + reason + " · Wave " + run.wave)
                .method_27692(class_124.field_1064), false);
    }

    private static void leave(class_3222 player) {
        // The run is read before stopActiveRun removes it, because its owner and world are needed
        // for the teleport afterwards.
        Run run = RUNS.get(player.method_5667());
        if (run == null) return;
        stopActiveRun(player, "Left the arena", true);
        DreamStateStore.DreamOwner owner = DreamStateStore.get(player.method_5682()).getOwner(run.owner);
        if (owner != null) {
            // If the owner record is gone, the player keeps their arena position after the
            // inventory restore.
            class_2338 spawn = owner.spawnPos();
            player.method_48105(run.world, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5,
                    Set.of(), owner.spawnYaw, owner.spawnPitch, false);
        }
    }

    public static void onDreamNightEnded(MinecraftServer server) {
        stopAll(server, "The night ended");
    }

    public static void onBotcGameStarting(MinecraftServer server) {
        stopAll(server, "A new game is starting");
    }

    public static void onBotcGameEnding(MinecraftServer server) {
        stopAll(server, "The game ended");
    }

    /**
     * Online players get a full stop with their inventory restored. Runs of offline players are
     * just dropped and their mobs discarded.
     */
    private static void stopAll(MinecraftServer server, String reason) {
        if (server == null) return;
        for (Run run : new ArrayList<>(RUNS.values())) {
            class_3222 player = server.method_3760().method_14602(run.player);
            if (player != null) {
                stopActiveRun(player, reason, true);
            } else {
                RUNS.remove(run.player);
                discardMobs(run);
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static void clearInventory(class_3222 player) {
        class_1661 inv = player.method_31548();
        // Sets every slot to the empty stack, then marks the inventory changed and updates the
        // player's open screen handler so the client sees the empty slots.
        for (int i = 0; i < inv.method_5439(); i++) inv.method_5447(i, class_1799.field_8037);
        inv.method_5431();
        player.field_7498.method_7623();
    }

    private static void restoreDreamInventory(class_3222 player) {
        class_2499 saved = DreamStateStore.get(player.method_5682()).getOrCreatePlayerState(player.method_5667()).dreamInventory;
        clearInventory(player);
        // With no saved Dream inventory, the player is left with an empty inventory.
        player.method_31548().method_7397(saved == null ? new class_2499() : saved.method_10612());
        player.method_31548().method_5431();
        player.field_7498.method_7623();
    }

    private static List<Integer> startWaves(DreamStateStore.ArenaPlayerProgress progress) {
        // With checkpoint starts turned off, wave 1 is the only start offered, whatever progress
        // holds.
        return DreamWorldConfig.get().arena.allowStartFromUnlockedCheckpoints ? progress.unlockedStartWaveList() : List.of(1);
    }

    private static int highestStart(DreamStateStore.ArenaPlayerProgress progress) {
        List<Integer> starts = startWaves(progress);
        // Takes the last entry of the list as the highest start; an empty list gives 1.
        return starts.isEmpty() ? 1 : starts.get(starts.size() - 1);
    }

    private static boolean isStartAllowed(DreamStateStore store, UUID player, int wave) {
        // Wave 1 is always allowed. Any other wave needs checkpoint starts enabled and that wave
        // unlocked in the store.
        return wave == 1 || (DreamWorldConfig.get().arena.allowStartFromUnlockedCheckpoints
                && store.isArenaStartWaveUnlocked(player, ARENA_ID, wave, false));
    }

    private static int selectedStart(DreamStateStore store, UUID player) {
        Integer selected = SELECTED_START.get(player);
        if (selected != null && isStartAllowed(store, player, selected)) return selected;
        // A missing or no-longer-allowed choice falls back to the highest unlocked start or to 1,
        // depending on the config.
        return DreamWorldConfig.get().arena.defaultToHighestUnlockedCheckpointStart
                ? highestStart(store.getOrCreateArenaProgress(player, ARENA_ID)) : 1;
    }

    private static Integer parseWave(String value) {
        try {
            // Whitespace around the number is trimmed. Null or non-numeric text gives null; any
            // integer is returned and left to isStartAllowed to judge.
            return value == null ? null : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String safe(String value) {
        // Keeps free text from adding columns or rows to the tab-separated trader row.
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ');
    }
}
