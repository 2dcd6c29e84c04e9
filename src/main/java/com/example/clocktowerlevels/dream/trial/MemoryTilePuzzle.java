/*
 * Runs a memory trial on a grid of lamp tiles in a player's dream region: a random path of tiles
 * is lit for a fixed reveal time, then hidden, and the player must step along it in order.
 * Per-player runs live in a static map keyed by player UUID, and tickPlayer moves each one from a
 * reveal phase into a waiting phase. Each cleared level rebuilds the floor one row longer, while a
 * wrong, skipped or idle step ends the run and removes the blocks the run placed. Layouts come
 * from a memory.properties file in one folder per trial, with every position stored as an offset
 * from the dream owner's origin. Command files in the same folder are replayed as setblock or fill
 * commands run at that origin. Builder methods write those files from the player's position,
 * facing or selected box, and register the trial's start position and unlock cost in the shared
 * store.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamStructureIO;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * In-world Memory Tiles trial.
 *
 * A path of lamp tiles is lit for 2 seconds, then hidden, and the player has to walk it.
 * Each level adds one row, up to the layout's maximum row count.
 */
public final class MemoryTilePuzzle {

    /**
     * Trial type tag written into every TrialDefinition this class creates or edits.
     */
    public static final String TYPE = "puzzle:memory_tiles";
    /**
     * Given to a trial definition only when its stored cost is zero or negative, so a cost already
     * set in the store is kept.
     */
    public static final int DEFAULT_COST = 175;
    private MemoryTilePuzzle() {}

    /**
     * SHOWING counts revealTicks down with the path lit; WAITING checks the player's tile each
     * tick until the path is finished, failed or left idle too long.
     */
    private enum Phase { SHOWING, WAITING }

    /**
     * Parsed form of one memory.properties file; every position is an offset to add to the dream
     * owner's origin, and forward and right are the horizontal axes along which rows and columns
     * run. startButtonOffset holds the 'start' key, startStandOffset holds 'stand' and
     * triggerOffset holds 'trigger'.
     */
    private record Layout(
            String trialId,
            String display,
            class_2338 anchorOffset,
            class_2350 forward,
            class_2350 right,
            class_2338 startButtonOffset,
            class_2338 startStandOffset,
            class_2338 triggerOffset,
            int width,
            int maxRows,
            class_2338 minOffset,
            class_2338 maxOffset,
            class_2338 shopMinOffset,
            class_2338 shopMaxOffset,
            class_2338 gameMinOffset,
            class_2338 gameMaxOffset,
            boolean hasGameBuild
    ) {}

    /**
     * Grid cell under the player: col counts along the right axis from 0, and row counts along the
     * forward axis from 0 at the first tile row. Records compare by value, which the path set and
     * the step list lookups rely on.
     */
    private record TileHit(int col, int row) {}

    /**
     * Live state of one player's run; it is kept across levels and dropped only by cancel, fail or
     * shutdown.
     */
    private static final class MemorySession {
        /**
         * World and origin captured at start; tickPlayer cancels the run when the player's world
         * or owner origin no longer match them.
         */
        class_3218 world;
        class_2338 origin;
        String trialId;
        Layout layout;
        Phase phase = Phase.SHOWING;
        /**
         * Drives activeRows in beginRound and is the level rewarded in completeLevel.
         */
        int level = 1;
        int activeRows = 4;
        /**
         * Ticks left in the SHOWING phase, reset to BASE_REVEAL_TICKS each round.
         */
        int revealTicks = BASE_REVEAL_TICKS;
        /**
         * Ticks left before an idle failure; reset on each correct new step and when the player is
         * sent back after a fall.
         */
        int waitTicks;
        /**
         * pathSteps keeps the order the player must walk; pathTiles holds the same cells for the
         * membership test in tickWaiting.
         */
        final List<TileHit> pathSteps = new ArrayList<>();
        final java.util.Set<TileHit> pathTiles = new java.util.HashSet<>();
        /**
         * Offsets of lamps and finish blocks this session placed, so clearSessionGame removes only
         * those positions.
         */
        final java.util.Set<class_2338> runtimeOffsets = new java.util.HashSet<>();
        /**
         * Block state found before each temporary power block was placed, kept by putIfAbsent so a
         * second placement never overwrites the first original. A non-empty map also marks the
         * path as currently revealed.
         */
        final Map<class_2338, class_2680> originalPowerBlocks = new HashMap<>();
        /**
         * Exact state placed at each position, compared on restore so that a block changed in the
         * meantime is left alone.
         */
        final Map<class_2338, class_2680> placedPowerBlocks = new HashMap<>();
        /**
         * Lamps lit for the reveal, switched back to unlit when the power is cleared.
         */
        final java.util.Set<class_2338> poweredLamps = new java.util.HashSet<>();
        /**
         * Index in pathSteps of the next cell the player must step on; it equals pathSteps.size()
         * once the path is done.
         */
        int nextStep;
    }

    /**
     * Randomness handed to MemoryPath.generate for each round's path.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Active runs keyed by player UUID; tickPlayer checks this map first and never starts a run
     * from a trigger while one exists for that player.
     */
    private static final Map<UUID, MemorySession> SESSIONS = new HashMap<>();
    /**
     * Box corners picked per player with setGamePos1 and setGamePos2, read by snapshotGame.
     */
    private static final Map<UUID, class_2338> GAME_POS1 = new HashMap<>();
    private static final Map<UUID, class_2338> GAME_POS2 = new HashMap<>();
    /**
     * Server tick of each player's last trigger start, which tryStartFromTrigger uses to allow at
     * most one start per 20 ticks.
     */
    private static final Map<UUID, Long> TRIGGER_COOLDOWN = new HashMap<>();

    /**
     * Column count used when createOrRewrite builds a new floor; loaded layouts carry their own
     * width.
     */
    private static final int WIDTH = 5;
    /**
     * Lower bound everywhere: rounds, loaded layouts and rebuilt floors never have fewer than 4
     * rows.
     */
    private static final int START_ROWS = 4;
    /**
     * Row cap used by create, and by loadLayout when a file has no valid maxRows.
     */
    private static final int DEFAULT_MAX_ROWS = 12;
    private static final int BASE_REVEAL_TICKS = 40; // 2 seconds, fixed.
    private static final int INPUT_IDLE_TICKS = 300; // 15 seconds without progress ends the run.

    /**
     * Called each tick for each player. With no session it only checks trigger blocks; otherwise
     * it checks the run in order (still in the dream, not fallen below the floor, same world, same
     * owner origin) before advancing the current phase. A fall does not end the run: the player is
     * moved back, the idle timer is refilled and the other checks continue in the same tick.
     */
    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        MemorySession session = SESSIONS.get(player.method_5667());
        if (session == null) {
            tryStartFromTrigger(player);
            return;
        }

        if (!DreamTeleportManager.isInDream(player)) {
            cancel(player);
            return;
        }

        // Being more than six blocks under the tile floor counts as a fall, not a failure.
        if (isBelowMemoryFloor(player, session.layout)) {
            teleportToMemoryStart(player, session.layout);
            session.waitTicks = INPUT_IDLE_TICKS;
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, displayName(session.trialId) + " · back to start", 50);
        }

        if (session.world != player.method_51469()) {
            cancel(player);
            return;
        }

        // The owner is looked up again each tick, so moving into another owner's region, or losing
        // the owner record, cancels the run instead of scoring tiles against the wrong origin.
        DreamStateStore.DreamOwner currentOwner = ownerFor(player, DreamStateStore.get(server));
        if (currentOwner == null || !currentOwner.origin().equals(session.origin)) {
            cancel(player);
            return;
        }

        // Reveal countdown: with 40 ticks the HUD is refreshed on 39 ticks, and the tick that
        // brings revealTicks to 0 hides the path and switches to input.
        if (session.phase == Phase.SHOWING) {
            session.revealTicks--;
            if (session.revealTicks <= 0) {
                hidePathAndBeginInput(player, session);
            } else {
                ClocktowerLevelsNetworking.sendDreamTrialHud(player, displayName(session.trialId) + " · memorise the path", 25);
            }
            return;
        }

        tickWaiting(player, session);
    }

    /**
     * Ends a run without the failure message: the reveal is turned off, the session's blocks are
     * removed and the HUD is cleared. Does nothing for a null player or a player without a
     * session; start and apply call it before rebuilding.
     */
    public static void cancel(class_3222 player) {
        if (player == null) return;
        MemorySession session = SESSIONS.remove(player.method_5667());
        if (session != null) {
            showPath(player, session, false);
            clearSessionGame(player, session);
            ClocktowerLevelsNetworking.clearDreamTrialHud(player);
        }
    }

    /**
     * Starts the puzzle whose start button is at the given position.
     */
    public static boolean tryUseButton(class_3222 player, class_2338 buttonPos) {
        // The first layout whose 'start' offset, added to the owner's origin, lands exactly on the
        // clicked position is started, and layouts without a start offset are skipped. Returns
        // true once a layout matches, even if start then refuses it as locked or in use.
        if (player == null || buttonPos == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_2338 origin = owner.origin();

        for (Layout layout : loadLayouts()) {
            if (layout.startButtonOffset() == null) continue;
            if (!matches(origin, layout.startButtonOffset(), buttonPos)) continue;
            start(player, store, layout);
            return true;
        }
        return false;
    }

    public static boolean create(class_3222 player, String requestedId) {
        // Builds a fresh floor at the player's position, facing the player's direction, with
        // Math.max(START_ROWS, DEFAULT_MAX_ROWS), that is 12, rows.
        return createOrRewrite(player, trialId(requestedId), null, null, Math.max(START_ROWS, DEFAULT_MAX_ROWS));
    }

    /**
     * Resizes an existing trial so that its last tile row reaches the block the player stands on,
     * keeping the saved anchor and forward direction.
     */
    public static boolean setMax(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        String id = trialId(requestedId);
        Layout layout = loadLayout(memoryRoot().resolve(safeId(id)).resolve("memory.properties"));
        // Without an existing layout there is no anchor or direction to keep, so nothing changes.
        if (layout == null) return false;

        class_2338 origin = owner.origin();
        // Measures from the block under the player, or from the feet block when the one below is
        // empty.
        class_2338 target = player.method_24515().method_10074();
        if (player.method_51469().method_8320(target).method_26215()) target = player.method_24515();
        class_2338 anchor = origin.method_10081(layout.anchorOffset());
        // dz is the distance from the anchor along the forward axis. A target 10 blocks ahead
        // gives 9 rows (rows 0 to 8 at distances 2 to 10), and anything closer than 6 blocks still
        // gives the minimum of 4 rows.
        int dz = dot(target.method_10263() - anchor.method_10263(), target.method_10260() - anchor.method_10260(), layout.forward());
        // Tile rows start at dz=2, so a target at dz covers dz - 1 rows.
        int rows = Math.max(START_ROWS, dz - 1);
        // Same cap of 64 rows that createOrRewrite applies.
        rows = Math.min(64, rows);
        return createOrRewrite(player, id, layout.anchorOffset(), layout.forward(), rows);
    }

    /**
     * Records the block the player stands on as the trial's start button, in both
     * memory.properties ('start') and the shared trial definition. The properties file must
     * already exist, and a failed read or write returns false before the store is touched.
     */
    public static boolean setStartButton(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        String id = trialId(requestedId);
        Path propsFile = memoryRoot().resolve(safeId(id)).resolve("memory.properties");
        // Only edits an existing file; a floor must be created or snapshotted first.
        if (!Files.exists(propsFile)) return false;

        class_2338 trigger = player.method_24515().method_10074();
        if (player.method_51469().method_8320(trigger).method_26215()) trigger = player.method_24515();

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return false;
        }
        // Stored as 'dx,dy,dz' from the owner's origin: origin 100,64,200 and block 103,63,205
        // give '3,-1,5'.
        props.setProperty("start", offset(owner.origin(), trigger));

        // The file is rewritten in full, and Properties.store keeps neither earlier comments nor
        // key order.
        try (OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream Memory Tiles puzzle");
        } catch (IOException e) {
            return false;
        }

        // The definition keeps absolute coordinates, unlike the offsets in the file; unlockCost is
        // only defaulted, never overwritten.
        DreamStateStore.TrialDefinition def = store.getOrCreateTrial(id, TYPE);
        def.type = TYPE;
        def.dimension = player.method_51469().method_27983().method_29177().toString();
        def.hasStart = true;
        def.startX = trigger.method_10263();
        def.startY = trigger.method_10264();
        def.startZ = trigger.method_10260();
        if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
        store.method_80();
        return true;
    }

    /**
     * Like setStartButton, but it also writes 'trigger', which tryStartFromTrigger checks every
     * tick, so the trial starts when the player stands on the block rather than presses it.
     */
    public static boolean setTriggerBlock(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        String id = trialId(requestedId);
        Path propsFile = memoryRoot().resolve(safeId(id)).resolve("memory.properties");
        if (!Files.exists(propsFile)) return false;

        class_2338 trigger = player.method_24515().method_10074();
        if (player.method_51469().method_8320(trigger).method_26215()) trigger = player.method_24515();

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return false;
        }
        props.setProperty("trigger", offset(owner.origin(), trigger));
        // The trigger is also stored as the start position.
        props.setProperty("start", offset(owner.origin(), trigger));

        try (OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream Memory Tiles puzzle");
        } catch (IOException e) {
            return false;
        }

        DreamStateStore.TrialDefinition def = store.getOrCreateTrial(id, TYPE);
        def.type = TYPE;
        def.dimension = player.method_51469().method_27983().method_29177().toString();
        def.hasStart = true;
        def.startX = trigger.method_10263();
        def.startY = trigger.method_10264();
        def.startZ = trigger.method_10260();
        if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
        store.method_80();
        return true;
    }

    /**
     * Saves every non-empty block in the box between pos1 and pos2 as trigger.mcfunction, as
     * setblock commands relative to the owner's origin with any block-entity data. The box is
     * recorded as the shop bounds in memory.properties.
     */
    public static boolean snapshotTrigger(class_3222 player, String requestedId, class_2338 pos1, class_2338 pos2) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        if (pos1 == null || pos2 == null) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_2338 origin = owner.origin();
        String id = trialId(requestedId);

        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());

        // Computed in long so large boxes cannot overflow before the size check; a 10 by 3 by 10
        // box is 300 blocks and is refused when the configured limit is lower. The limit is at
        // least 1 even if configured as 0 or less.
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        int maxSnapshotBlocks = Math.max(1, DreamWorldConfig.get().dreamWorld.maxSnapshotBlocks);
        if (volume > maxSnapshotBlocks) {
            player.method_7353(class_2561.method_43470("Memory trigger snapshot is too large: " + volume + " blocks. Max: " + maxSnapshotBlocks)
                    .method_27692(class_124.field_1061), false);
            return false;
        }

        Path dir = memoryRoot().resolve(safeId(id));
        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream Memory Tiles shop/trigger snapshot " + id);
            lines.add("# Commands run at the current Dream owner's region origin.");

            class_3218 world = player.method_51469();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 source = new class_2338(x, y, z);
                        class_2680 state = world.method_8320(source);
                        // Relative coordinates become '~dx ~dy ~dz'; rel drops a zero, which
                        // leaves a bare '~'.
                        int rx = x - origin.method_10263();
                        int ry = y - origin.method_10264();
                        int rz = z - origin.method_10260();
                        // Empty blocks are not written, so pasting the file never clears anything
                        // inside the box.
                        if (!state.method_26215()) {
                            String block = DreamStructureIO.blockStateCommand(state);
                            String nbtSuffix = DreamStructureIO.blockEntityNbtSuffix(world, source);
                            lines.add("setblock ~" + rel(rx) + " ~" + rel(ry) + " ~" + rel(rz)
                                    + " " + block + nbtSuffix + " replace");
                        }
                    }
                }
            }

            Files.write(dir.resolve("trigger.mcfunction"), lines, StandardCharsets.UTF_8);
            Path propsFile = dir.resolve("memory.properties");
            Properties props = loadProps(propsFile);
            props.setProperty("trialId", id);
            props.setProperty("display", displayName(id));
            props.setProperty("shopMin", (minX - origin.method_10263()) + "," + (minY - origin.method_10264()) + "," + (minZ - origin.method_10260()));
            props.setProperty("shopMax", (maxX - origin.method_10263()) + "," + (maxY - origin.method_10264()) + "," + (maxZ - origin.method_10260()));
            // min and max keep any existing values, such as those of a built floor, and only fall
            // back to the shop box when absent, because loadLayout rejects a file without them.
            props.setProperty("min", props.getProperty("min", props.getProperty("shopMin")));
            props.setProperty("max", props.getProperty("max", props.getProperty("shopMax")));
            saveProps(propsFile, props, "Clocktower Dream Memory Tiles puzzle");
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot Memory Tiles trigger {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Alias of apply.
     */
    public static boolean pasteTrigger(class_3222 player, String requestedId) {
        return apply(player, requestedId);
    }

    /**
     * Pastes the trial's decoration build at the owner's origin after cancelling the player's
     * current run. The first existing file among trigger.mcfunction, shop.mcfunction and
     * blocks.mcfunction is used, and false is returned when none exists.
     */
    public static boolean apply(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        // Commands run in the dream world when it can be found, otherwise in the player's current
        // world.
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        cancel(player);

        String id = trialId(requestedId);
        Path dir = memoryRoot().resolve(safeId(id));
        Path shop = dir.resolve("shop.mcfunction");
        Path trigger = dir.resolve("trigger.mcfunction");
        Path file = Files.exists(trigger) ? trigger : (Files.exists(shop) ? shop : dir.resolve("blocks.mcfunction"));
        if (!Files.exists(file)) return false;

        try {
            runLinesSkippingAir(player.method_5682(), world, origin, Files.readAllLines(file, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to apply Memory Tiles puzzle {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Starts a trial by id without a button or trigger. The unlock and in-use checks in start
     * report only by chat, so true here means a layout was found.
     */
    public static boolean startById(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        String id = trialId(requestedId);
        Layout layout = loadLayout(memoryRoot().resolve(safeId(id)).resolve("memory.properties"));
        if (layout == null) return false;
        start(player, DreamStateStore.get(player.method_5682()), layout);
        return true;
    }

    /**
     * Cancels the player's run and wipes every known trial's shop box and tile floor around the
     * player's owner origin.
     */
    public static boolean clear(class_3222 player) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        cancel(player);
        clearAll(player.method_5682(), world, owner.origin());
        return true;
    }

    /**
     * Normalizes a user id to the 'memory_' form used for folder names and store keys. A null or
     * blank id becomes '1'. For ids that baseTrialId leaves as they are, '3' gives 'memory_3' and
     * 'MemoryTiles_3' gives 'memory_3'. Unprefixed ids have each character outside a-z, 0-9, '_',
     * '.' and '-' replaced by '_'.
     */
    public static String trialId(String requestedId) {
        String clean = requestedId == null || requestedId.isBlank() ? "1" : requestedId.trim();
        clean = DreamStateStore.baseTrialId(clean);
        String lower = clean.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_") || lower.startsWith("memorytiles_") || lower.startsWith("memory_tiles_")) {
            return lower.replace("memorytiles_", "memory_").replace("memory_tiles_", "memory_");
        }
        return "memory_" + lower.replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Builds the HUD and chat label from an id: 'memory_3' gives 'Memory Tiles 3', and an id that
     * reduces to nothing gives 'Memory Tiles 1'.
     */
    public static String displayName(String trialId) {
        String base = DreamStateStore.baseTrialId(trialId == null ? "" : trialId).toLowerCase(Locale.ROOT);
        if (base.startsWith("memory_")) base = base.substring("memory_".length());
        if (base.isBlank()) base = "1";
        return "Memory Tiles " + base;
    }

    /**
     * Writes a floor of unlit lamps, saves it as game.mcfunction, merges the layout into
     * memory.properties, registers the trial and pastes the floor. With a null anchor or forward
     * the player's block position or facing is used; otherwise the saved ones are used, so a
     * rewrite keeps the grid in place.
     */
    private static boolean createOrRewrite(class_3222 player, String trialId, class_2338 existingAnchorOffset, class_2350 existingForward, int maxRows) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();

        class_2338 origin = owner.origin();
        class_2338 anchor = existingAnchorOffset == null
                ? player.method_24515()
                : origin.method_10081(existingAnchorOffset);
        class_2350 forward = existingForward == null ? horizontal(player.method_5735()) : horizontal(existingForward);
        class_2350 right = rightOf(forward);
        // Clamps the row count to 4..64, whatever the caller passed.
        int rows = Math.max(START_ROWS, Math.min(64, maxRows));

        List<String> lines = new ArrayList<>();
        lines.add("# Auto-generated Dream Memory Tiles game " + trialId);
        lines.add("# Commands run at the current Dream owner's region origin.");

        List<class_2338> placed = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < WIDTH; col++) {
                // Tile (col,row) sits one block below the anchor, row+2 blocks ahead and col
                // blocks to the right. This must match tileOffset and tileHitAt, or the built
                // floor and the scored grid drift apart.
                class_2338 floor = transform(anchor, right, forward, col, -1, row + 2);
                placed.add(floor);
                lines.add(set(origin, floor, "minecraft:redstone_lamp[lit=false] replace"));
            }
        }

        // The start trigger sits just before the first tile row.
        class_2338 startTrigger = transform(anchor, right, forward, 0, -1, 1);
        // Bounds span the whole floor: 5 columns by 12 rows give a box 5 wide, 1 high and 12 long.
        class_2338 min = min(placed);
        class_2338 max = max(placed);

        List<String> withClear = new ArrayList<>(lines);
        Path dir = memoryRoot().resolve(safeId(trialId));
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve("game.mcfunction"), withClear, StandardCharsets.UTF_8);

            // blocks.mcfunction is written only as a fallback build, so an existing shop or blocks
            // file is never overwritten.
            if (!Files.exists(dir.resolve("blocks.mcfunction")) && !Files.exists(dir.resolve("shop.mcfunction"))) {
                Files.write(dir.resolve("blocks.mcfunction"), withClear, StandardCharsets.UTF_8);
            }

            Properties props = new Properties();
            Path propsFile = dir.resolve("memory.properties");
            if (Files.exists(propsFile)) {
                try (InputStream in = Files.newInputStream(propsFile)) {
                    props.load(in);
                } catch (IOException ignored) {}
            }

            props.setProperty("trialId", trialId);
            props.setProperty("display", displayName(trialId));
            props.setProperty("anchor", offset(origin, anchor));
            props.setProperty("forward", dirName(forward));
            props.setProperty("right", dirName(right));
            props.setProperty("width", Integer.toString(WIDTH));
            props.setProperty("maxRows", Integer.toString(rows));
            // An existing 'start' is kept, so a start button set earlier survives a rebuild; only
            // a file without one gets the computed trigger spot.
            props.setProperty("start", props.getProperty("start", offset(origin, startTrigger)));
            // 'stand' is the anchor itself, where teleportToMemoryStart returns the player.
            props.setProperty("stand", offset(origin, anchor));
            props.setProperty("min", offset(origin, min));
            props.setProperty("max", offset(origin, max));
            props.setProperty("gameMin", offset(origin, min));
            props.setProperty("gameMax", offset(origin, max));
            props.setProperty("hasGameBuild", "true");

            try (OutputStream out = Files.newOutputStream(propsFile)) {
                props.store(out, "Clocktower Dream Memory Tiles puzzle");
            }

            // The definition's start is always reset to the computed trigger spot, even when the
            // properties file keeps an older 'start'.
            DreamStateStore.TrialDefinition def = store.getOrCreateTrial(trialId, TYPE);
            def.type = TYPE;
            def.dimension = world.method_27983().method_29177().toString();
            // Use the start trigger as the trial's start position.
            def.hasStart = true;
            def.startX = startTrigger.method_10263();
            def.startY = startTrigger.method_10264();
            def.startZ = startTrigger.method_10260();
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
            store.method_80();

            // The floor is pasted from the same lines just saved.
            runLinesSkippingAir(player.method_5682(), world, origin, withClear);
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to create Memory Tiles puzzle {}: {}", "clocktower_levels", trialId, e.toString());
            return false;
        }
    }

    /**
     * Checks that the trial is unlocked and that no other player runs the same trial on the same
     * floor, then replaces any run of this player with a new session at level 1. A missing
     * definition is created with the default cost before the unlock check.
     */
    private static void start(class_3222 player, DreamStateStore store, Layout layout) {
        DreamStateStore.TrialDefinition def = store.trial(layout.trialId());
        if (def == null) {
            def = store.getOrCreateTrial(layout.trialId(), TYPE);
            def.type = TYPE;
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
            store.method_80();
        }
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }

        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        // Linear scan of all sessions; a conflict needs the same world, owner origin and trial id
        // but a different player, so a player restarting their own run is not blocked.
        for (Map.Entry<UUID, MemorySession> entry : SESSIONS.entrySet()) {
            MemorySession other = entry.getValue();
            if (!entry.getKey().equals(player.method_5667())
                    && other.world == player.method_51469()
                    && owner.origin().equals(other.origin)
                    && layout.trialId().equals(other.trialId)) {
                player.method_7353(class_2561.method_43470("This Memory Floor is already in use.")
                        .method_27692(class_124.field_1054), true);
                return;
            }
        }

        // Cancelling before pasting removes the previous run's reveal power and placed blocks
        // first.
        cancel(player);
        pasteGame(player, layout);
        MemorySession session = new MemorySession();
        session.world = player.method_51469();
        session.origin = owner.origin();
        session.trialId = layout.trialId();
        session.layout = layout;
        session.level = 1;
        SESSIONS.put(player.method_5667(), session);
        beginRound(player, session);
        player.method_17356(class_3417.field_14725.comp_349(), class_3419.field_15245, 0.8F, 1.0F);
    }

    /**
     * Sets up one level: size, a new random path, a fresh floor and the reveal. start calls it for
     * level 1, and completeLevel calls it again after each solved level.
     */
    private static void beginRound(class_3222 player, MemorySession session) {
        // Clear the previous stage before building the next one.
        clearSessionGame(player, session);
        session.phase = Phase.SHOWING;
        // Rows grow by one per level from 4 and stop at the layout's maxRows; with maxRows 12,
        // level 1 has 4 rows, level 5 has 8, and level 9 onward has 12.
        session.activeRows = Math.max(START_ROWS, Math.min(session.layout.maxRows(), START_ROWS + session.level - 1));
        // Reveal time is fixed at 2 seconds for every stage.
        session.revealTicks = BASE_REVEAL_TICKS;
        session.pathSteps.clear();
        session.pathTiles.clear();
        generatePath(session.pathSteps, session.pathTiles, session.layout.width(), session.activeRows);
        session.waitTicks = INPUT_IDLE_TICKS;
        session.nextStep = 0;

        prepareActiveFloor(player, session);
        // When the reveal finds a missing lamp or cannot place its power blocks, the run ends at
        // once instead of asking the player to walk an unseen path.
        if (!showPath(player, session, true)) {
            fail(player, session, "Cannot safely reveal the path; check the lamp floor, underside and build height.");
            return;
        }
        // With the fixed 40 ticks this shows 'memorise 2.0s' for 60 ticks, 20 more than the reveal
        // lasts.
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Memory Tiles L" + session.level + " · memorise " + (session.revealTicks / 20.0) + "s", session.revealTicks + 20);
    }

    /**
     * Switches to input: the reveal power is removed so the lamps go dark, the finish row appears
     * past the last active row, and nextStep points at the path's first cell.
     */
    private static void hidePathAndBeginInput(class_3222 player, MemorySession session) {
        showPath(player, session, false);
        placeFinishLine(player, session); // place the finish row once the path is hidden
        session.phase = Phase.WAITING;
        session.nextStep = 0;
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Memory Tiles L" + session.level + " · cross the path", 80);
        player.method_17356(class_3417.field_14622.comp_349(), class_3419.field_15245, 0.7F, 1.4F);
    }

    /**
     * Scores one tick of input from the player's cell alone. Staying on the last correct cell is
     * allowed, and the next cell of the path advances; any other cell of the grid fails the run.
     */
    private static void tickWaiting(class_3222 player, MemorySession session) {
        session.waitTicks--;
        if (session.waitTicks <= 0) {
            // 'No action!' when not even the first cell was reached within INPUT_IDLE_TICKS (300
            // ticks), otherwise 'Too slow!'.
            fail(player, session, session.nextStep <= 0 ? "No action!" : "Too slow!");
            return;
        }

        TileHit hit = tileHit(player, session.layout);
        // Off the grid, before row 0 or beside it, the countdown keeps running without a failure.
        if (hit == null) {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Memory Tiles L" + session.level + " · follow the hidden path", 25);
            return;
        }

        // A cell past the active rows fails although it lies inside the layout grid; this includes
        // the finish row when that row is within maxRows.
        if (hit.row() >= session.activeRows) {
            fail(player, session, "Wrong tile!");
            return;
        }

        // Any grid cell outside the path fails at once.
        if (!session.pathTiles.contains(hit)) {
            fail(player, session, "Wrong tile!");
            return;
        }

        // Allowed movement: stay on the current step, or step onto the next step on the path.
        TileHit previous = session.nextStep > 0 ? session.pathSteps.get(session.nextStep - 1) : null;
        // Staying on the last correct cell is neither progress nor error and does not reset the
        // idle timer.
        if (hit.equals(previous)) return;

        // The search starts at nextStep-1, so a cell that appears only earlier in the path returns
        // -1 and fails. With path A,B,C and nextStep 1: A returns above, B gives index 1 and
        // advances, and C gives index 2 and counts as a skip.
        int index = stepIndexAtOrAfter(session.pathSteps, hit, Math.max(0, session.nextStep - 1));
        if (index < 0) {
            fail(player, session, "Wrong tile!");
            return;
        }

        if (index > session.nextStep) {
            fail(player, session, "You skipped the path!");
            return;
        }

        // Only a new step resets the idle timer; the step sound's pitch rises by 0.025 per step
        // index.
        if (index == session.nextStep) {
            session.nextStep++;
            session.waitTicks = INPUT_IDLE_TICKS;
            player.method_17356(class_3417.field_15114.comp_349(), class_3419.field_15245, 0.35F, 0.8F + index * 0.025F);
        }

        // The level completes on reaching the last path cell, before the player touches the finish
        // row.
        if (session.nextStep >= session.pathSteps.size()) {
            completeLevel(player, session);
        } else {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Memory Tiles L" + session.level + " · " + (session.pathSteps.size() - session.nextStep) + " tiles left", 25);
        }
    }

    /**
     * Pays the level's reward, updates the stored best level and starts the next, longer level at
     * once with the same session; the player is moved back to the stand spot first.
     */
    private static void completeLevel(class_3222 player, MemorySession session) {
        int level = session.level;
        int reward = memoryReward(level);
        DreamCoinManager.award(player, reward, "Memory Tiles level " + level);

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        long best = store.trialBest(player.method_5667(), session.trialId);
        // Only a strictly higher level replaces the stored best.
        if (level > best) {
            store.setTrialBest(player.method_5667(), session.trialId, level);
            player.method_7353(class_2561.method_43470("New Memory Tiles best level: " + level).method_27692(class_124.field_1065), true);
        }
        player.method_7353(class_2561.method_43470("Memory Tiles level " + level + " solved. +" + reward + " Dream Coins.").method_27692(class_124.field_1076), true);
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Memory Tiles L" + level + " solved · +" + reward + " Dream Coins", 100);
        player.method_17356(class_3417.field_14709, class_3419.field_15245, 0.8F, 1.2F);

        // Keep the session, send the player back to the start and begin the next level.
        teleportToMemoryStart(player, session.layout);
        // level is raised only after the reward and the best level are recorded for the solved
        // level.
        session.level++;
        beginRound(player, session);
    }

    /**
     * Ends the run with a reason: reveal power removed, session blocks cleared, session dropped,
     * and the level reported. session.level is the level being played, not the last one solved.
     */
    private static void fail(class_3222 player, MemorySession session, String reason) {
        showPath(player, session, false);
        clearSessionGame(player, session); // remove every block placed for this session
        SESSIONS.remove(player.method_5667());
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, reason + " Memory floor removed.", 100);
        player.method_7353(class_2561.method_43470("Memory Tiles ended at level " + session.level + ".").method_27692(class_124.field_1076), true);
        player.method_17356(class_3417.field_15008, class_3419.field_15245, 0.8F, 0.8F);
    }

    /**
     * Reward is base + level × perLevel, with base at least 1, perLevel at least 0 and level at
     * least 1; base 10, perLevel 5 and level 3 give 25 coins.
     */
    private static int memoryReward(int level) {
        DreamWorldConfig.Rewards rewards = DreamWorldConfig.get().rewards;
        int base = Math.max(1, rewards.memoryTileBaseCoins);
        int perLevel = Math.max(0, rewards.memoryTileCoinsPerLevel);
        return Math.max(1, base + Math.max(1, level) * perLevel);
    }

    /**
     * Copies MemoryPath's steps in order into the list and into the set; beginRound clears both
     * first.
     */
    private static void generatePath(List<TileHit> steps, java.util.Set<TileHit> tiles, int width, int rows) {
        for (MemoryPath.Step step : MemoryPath.generate(width, rows, RANDOM)) {
            TileHit hit = new TileHit(step.col(), step.row());
            steps.add(hit);
            tiles.add(hit);
        }
    }

    /**
     * Index of the first step equal to hit at or after from, or -1 when there is none; a negative
     * from is treated as 0.
     */
    private static int stepIndexAtOrAfter(List<TileHit> steps, TileHit hit, int from) {
        if (steps == null || hit == null) return -1;
        for (int i = Math.max(0, from); i < steps.size(); i++) {
            if (steps.get(i).equals(hit)) return i;
        }
        return -1;
    }

    /**
     * lit=false undoes the reveal and returns true. lit=true lights every path lamp by placing a
     * temporary power block under it. It returns false when a path cell lacks a lamp, a support is
     * outside the build height or holds a block entity, or a placement does not hold. A reveal
     * already in place returns true without redoing it.
     */
    private static boolean showPath(class_3222 player, MemorySession session, boolean lit) {
        if (session == null || session.world == null || session.origin == null) return false;

        if (!lit) {
            clearRevealPower(session);
            return true;
        }

        // A non-empty originals map means this reveal's power blocks are already down.
        if (!session.originalPowerBlocks.isEmpty()) return true;

        class_3218 world = session.world;
        java.util.Set<class_2338> lamps = new java.util.HashSet<>();
        for (TileHit step : session.pathSteps) {
            if (step == null) continue;
            class_2338 pos = session.origin.method_10081(tileOffset(session.layout, step.col(), step.row()));
            // Cells whose block is not a lamp are skipped here and caught by the size check below.
            if (!world.method_8320(pos).method_27852(class_2246.field_10524)) continue;
            lamps.add(pos);
        }

        // The count must equal the number of distinct path cells, so a single missing lamp, or an
        // empty path, refuses the reveal.
        if (lamps.isEmpty() || lamps.size() != session.pathTiles.size()) return false;

        // A temporary block goes directly under each path lamp; the support must be inside
        // the build height and hold no block entity. Everything is restored when the path is hidden.
        for (class_2338 lamp : lamps) {
            class_2338 support = lamp.method_10074();
            // All supports are checked before any is placed, so a refused reveal changes no
            // blocks.
            if (world.method_31606(support) || world.method_8321(support) != null) return false;
        }

        // Lamps are recorded before placement so clearRevealPower also turns them off when a
        // placement fails.
        session.poweredLamps.addAll(lamps);
        for (class_2338 lamp : lamps) {
            class_2338 support = lamp.method_10074();
            if (!placeRevealBlock(session, support, class_2246.field_10002.method_9564())) {
                clearRevealPower(session);
                return false;
            }
        }

        // Light each path lamp.
        for (class_2338 lamp : lamps) {
            world.method_8652(lamp, class_2246.field_10524.method_9564().method_11657(class_2741.field_12548, true), 3);
        }
        return true;
    }

    /**
     * Remembers the first state at pos, places the new one, and reports whether the world now
     * holds exactly that state. A false result leaves the entry in both maps, so clearRevealPower
     * can still restore it.
     */
    private static boolean placeRevealBlock(MemorySession session, class_2338 pos, class_2680 state) {
        session.originalPowerBlocks.putIfAbsent(pos, session.world.method_8320(pos));
        session.placedPowerBlocks.put(pos, state);
        session.world.method_8652(pos, state, 3);
        return session.world.method_8320(pos).equals(state);
    }

    /**
     * Undoes a reveal: each position is restored only if it still holds the block type placed
     * there, then both maps are emptied and every recorded lamp that is still a lamp is set unlit.
     * With nothing recorded it only clears the empty collections.
     */
    private static void clearRevealPower(MemorySession session) {
        if (session == null || session.world == null) return;
        // Restore from top to bottom.
        List<class_2338> positions = new ArrayList<>(session.originalPowerBlocks.keySet());
        // Descending Y, so higher positions are restored before the ones beneath them.
        positions.sort(Comparator.comparingInt(class_2382::method_10264).reversed());
        for (class_2338 pos : positions) {
            class_2680 placed = session.placedPowerBlocks.get(pos);
            if (placed == null) continue;
            if (session.world.method_8320(pos).method_27852(placed.method_26204())) {
                session.world.method_8652(pos, session.originalPowerBlocks.get(pos), 3);
            }
        }
        session.originalPowerBlocks.clear();
        session.placedPowerBlocks.clear();

        for (class_2338 lamp : session.poweredLamps) {
            if (session.world.method_8320(lamp).method_27852(class_2246.field_10524)) {
                session.world.method_8652(lamp, class_2246.field_10524.method_9564().method_11657(class_2741.field_12548, false), 3);
            }
        }
        session.poweredLamps.clear();
    }

    /**
     * Removes every session's placed blocks without a player, which clearSessionGame does not
     * need, and forgets all per-player state.
     */
    public static void shutdown(MinecraftServer server) {
        for (MemorySession session : SESSIONS.values()) clearSessionGame(null, session);
        SESSIONS.clear();
        TRIGGER_COOLDOWN.clear();
        GAME_POS1.clear();
        GAME_POS2.clear();
    }

    /**
     * Re-pastes the saved game file, then forces unlit lamps onto every cell of the active rows.
     */
    private static void prepareActiveFloor(class_3222 player, MemorySession session) {
        if (player == null || session == null || session.layout == null) return;

        // Paste the saved game floor, then lay out unlit lamps for the active rows.
        pasteGame(player, session.layout);
        setCourseFloor(player, session, session.layout, session.activeRows);
    }

    /**
     * Cleans the whole layout grid of temporary power and every possible finish row, then places
     * unlit lamps on rows 0 to activeRows-1 and records each offset in runtimeOffsets. Rows past
     * activeRows are not set here, so lamps from the game paste stay there.
     */
    private static void setCourseFloor(class_3222 player, MemorySession session, Layout layout, int requestedRows) {
        if (player == null || layout == null || session == null) return;

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        // Same clamp as in beginRound, so the lamp rows match the path's row count.
        int activeRows = Math.max(START_ROWS, Math.min(layout.maxRows(), requestedRows));

        // Remove leftover temporary power under every tile first.
        for (int row = 0; row < layout.maxRows(); row++) {
            for (int col = 0; col < layout.width(); col++) {
                class_2338 pos = origin.method_10081(tileOffset(layout, col, row));
                clearTemporaryPower(world, pos);
            }
        }

        // Remove old finish lines before rebuilding.
        clearFinishLines(world, origin, layout);

        // Place unlit lamps for the rows of the current stage.
        for (int row = 0; row < activeRows; row++) {
            for (int col = 0; col < layout.width(); col++) {
                class_2338 offset = tileOffset(layout, col, row);
                class_2338 pos = origin.method_10081(offset);
                world.method_8652(pos, class_2246.field_10524.method_9564().method_11657(class_2741.field_12548, false), 3);
                session.runtimeOffsets.add(offset);
            }
        }
    }

    /**
     * Maps the player's position to a grid cell, or null when neither the block under the feet nor
     * the feet block lies in the layout grid.
     */
    private static TileHit tileHit(class_3222 player, Layout layout) {
        if (player == null || layout == null) return null;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return null;
        class_2338 origin = owner.origin();
        class_2338 feet = player.method_24515();

        // Check the block under the player first, then the block at the feet.
        TileHit hit = tileHitAt(origin, layout, feet.method_10074());
        if (hit != null) return hit;
        return tileHitAt(origin, layout, feet);
    }

    /**
     * Inverse of tileOffset on the horizontal plane: the offset from the anchor is projected onto
     * the right and forward axes, and the first two forward blocks are excluded. Y is not
     * compared. With forward along +z and right along -x, dx -2 and dz 5 give col 2 and row 3.
     */
    private static TileHit tileHitAt(class_2338 origin, Layout layout, class_2338 actual) {
        class_2338 anchor = origin.method_10081(layout.anchorOffset());
        int dx = actual.method_10263() - anchor.method_10263();
        int dz = actual.method_10260() - anchor.method_10260();
        int col = dot(dx, dz, layout.right());
        int z = dot(dx, dz, layout.forward());
        int row = z - 2;
        if (col < 0 || col >= layout.width()) return null;
        // Cells beyond activeRows but within maxRows still return a hit; tickWaiting rejects those
        // rows.
        if (row < 0 || row >= layout.maxRows()) return null;
        return new TileHit(col, row);
    }

    /**
     * Offset from the owner's origin of tile (col,row), one below the anchor's Y and row+2 blocks
     * ahead. With anchor 0,65,0, forward +z and right -x, col 1 row 0 gives -1,64,2.
     */
    private static class_2338 tileOffset(Layout layout, int col, int row) {
        class_2338 anchor = layout.anchorOffset();
        class_2350 right = layout.right();
        class_2350 forward = layout.forward();
        int z = row + 2;
        return new class_2338(
                anchor.method_10263() + right.method_10148() * col + forward.method_10148() * z,
                anchor.method_10264() - 1,
                anchor.method_10260() + right.method_10165() * col + forward.method_10165() * z
        );
    }

    /**
     * Starts a trial when the player's feet block, or the block under it, is a layout's trigger,
     * or its start button when no trigger is set.
     */
    private static void tryStartFromTrigger(class_3222 player) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return;
        long now = player.method_5682().method_3780();
        // A default of -1000 lets the first check pass whatever the current tick is.
        long last = TRIGGER_COOLDOWN.getOrDefault(player.method_5667(), -1000L);
        // One second between trigger starts.
        if (now - last < 20L) return;

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_2338 origin = owner.origin();
        class_2338 feet = player.method_24515();
        class_2338 below = feet.method_10074();

        for (Layout layout : loadLayouts()) {
            class_2338 triggerOffset = layout.triggerOffset() != null ? layout.triggerOffset() : layout.startButtonOffset();
            if (triggerOffset == null) continue;
            class_2338 trigger = origin.method_10081(triggerOffset);
            if (!matches(origin, triggerOffset, below) && !matches(origin, triggerOffset, feet) && !trigger.equals(feet)) continue;
            // The cooldown is stored before start, so a refused start (locked or in use) waits 20
            // ticks before retrying instead of repeating the message every tick.
            TRIGGER_COOLDOWN.put(player.method_5667(), now);
            start(player, store, layout);
            return;
        }
    }

    /**
     * Stores the player's current block position as the first corner, replacing any earlier one.
     */
    public static void setGamePos1(class_3222 player) {
        if (player != null) GAME_POS1.put(player.method_5667(), player.method_24515());
    }

    public static void setGamePos2(class_3222 player) {
        if (player != null) GAME_POS2.put(player.method_5667(), player.method_24515());
    }

    /**
     * Saves the lamps inside the selected box as the trial's game floor and derives the grid from
     * the box and the player's facing. Width is measured along the right axis, rows along the
     * forward axis, and the anchor goes two blocks before the first row and one above the box's
     * bottom.
     */
    public static boolean snapshotGame(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        class_2338 pos1 = GAME_POS1.get(player.method_5667());
        class_2338 pos2 = GAME_POS2.get(player.method_5667());
        if (pos1 == null || pos2 == null) return false;

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_2338 origin = owner.origin();
        String id = trialId(requestedId);

        int minX = Math.min(pos1.method_10263(), pos2.method_10263());
        int minY = Math.min(pos1.method_10264(), pos2.method_10264());
        int minZ = Math.min(pos1.method_10260(), pos2.method_10260());
        int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
        int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
        int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());

        // Align the saved layout to the player's facing: measure the selection along the
        // right and forward axes to get the tile grid's width, row count and anchor.
        class_2350 forward = horizontal(player.method_5735());
        class_2350 right = rightOf(forward);
        int minRight = Integer.MAX_VALUE;
        int maxRight = Integer.MIN_VALUE;
        int minForward = Integer.MAX_VALUE;
        int maxForward = Integer.MIN_VALUE;
        // Only the horizontal corners matter, since the projection ignores Y. With x 0..4, z
        // 10..20, forward +z and right -x, the right values run -4..0 and the forward values
        // 10..20, giving width 5 and 11 rows.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int rightAxis = dot(x, z, right);
                int forwardAxis = dot(x, z, forward);
                minRight = Math.min(minRight, rightAxis);
                maxRight = Math.max(maxRight, rightAxis);
                minForward = Math.min(minForward, forwardAxis);
                maxForward = Math.max(maxForward, forwardAxis);
            }
        }

        int snappedWidth = Math.max(1, maxRight - minRight + 1);
        int snappedRows = Math.max(START_ROWS, maxForward - minForward + 1);
        // firstTile is the corner with the smallest right and forward values, rebuilt from the
        // projections; in the example it is x 4, z 10, and the anchor becomes x 4, z 8, one block
        // above minY.
        class_2338 firstTile = new class_2338(
                right.method_10148() * minRight + forward.method_10148() * minForward,
                minY,
                right.method_10165() * minRight + forward.method_10165() * minForward
        );
        class_2338 snappedAnchor = new class_2338(
                firstTile.method_10263() - forward.method_10148() * 2,
                minY + 1,
                firstTile.method_10260() - forward.method_10165() * 2
        );

        // The size check comes after the axis scan but before anything is written.
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        int maxSnapshotBlocks = Math.max(1, DreamWorldConfig.get().dreamWorld.maxSnapshotBlocks);
        if (volume > maxSnapshotBlocks) {
            player.method_7353(class_2561.method_43470("Memory game snapshot is too large: " + volume + " blocks. Max: " + maxSnapshotBlocks).method_27692(class_124.field_1061), false);
            return false;
        }

        Path dir = memoryRoot().resolve(safeId(id));
        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream Memory Tiles active game snapshot " + id);
            lines.add("# Commands run at the current Dream owner's region origin.");

            class_3218 world = player.method_51469();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 source = new class_2338(x, y, z);
                        class_2680 state = world.method_8320(source);
                        int rx = x - origin.method_10263();
                        int ry = y - origin.method_10264();
                        int rz = z - origin.method_10260();
                        // Only lamps and field_10174 blocks are kept, all rewritten as unlit
                        // lamps; every other block in the box is left out of game.mcfunction.
                        if (!state.method_26215() && (state.method_27852(class_2246.field_10524) || state.method_27852(class_2246.field_10174))) {
                            lines.add("setblock ~" + rel(rx) + " ~" + rel(ry) + " ~" + rel(rz)
                                    + " minecraft:redstone_lamp[lit=false] replace");
                        }
                    }
                }
            }

            Files.write(dir.resolve("game.mcfunction"), lines, StandardCharsets.UTF_8);
            // Bounds and anchor are passed as offsets from the owner's origin, the form loadLayout
            // expects.
            updateGameBounds(dir, id,
                    new class_2338(minX - origin.method_10263(), minY - origin.method_10264(), minZ - origin.method_10260()),
                    new class_2338(maxX - origin.method_10263(), maxY - origin.method_10264(), maxZ - origin.method_10260()),
                    new class_2338(snappedAnchor.method_10263() - origin.method_10263(), snappedAnchor.method_10264() - origin.method_10264(), snappedAnchor.method_10260() - origin.method_10260()),
                    forward, right, snappedWidth, snappedRows);
            player.method_7353(class_2561.method_43470("Memory game snapshot saved as " + id + " (" + snappedWidth + "x" + snappedRows + ").").method_27692(class_124.field_1060), false);
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot Memory Tiles game {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Same as {@link #snapshotGame}.
     */
    public static boolean snapshotGameBuild(class_3222 player, String requestedId) {
        return snapshotGame(player, requestedId);
    }

    /**
     * Pastes the saved floor for a trial id; false when the layout cannot be loaded or neither a
     * game nor a blocks file exists.
     */
    public static boolean pasteGameForPlayer(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        Layout layout = loadLayout(memoryRoot().resolve(safeId(trialId(requestedId))).resolve("memory.properties"));
        return pasteGame(player, layout);
    }

    /**
     * Replays game.mcfunction, or blocks.mcfunction when it is missing, through
     * runMemoryGameLines, so only unlit lamps are placed at the owner's origin.
     */
    private static boolean pasteGame(class_3222 player, Layout layout) {
        if (player == null || layout == null || player.method_5682() == null) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        Path dir = memoryRoot().resolve(safeId(layout.trialId()));
        Path file = Files.exists(dir.resolve("game.mcfunction")) ? dir.resolve("game.mcfunction") : dir.resolve("blocks.mcfunction");
        if (!Files.exists(file)) return false;
        try {
            runMemoryGameLines(player.method_5682(), world, owner.origin(), Files.readAllLines(file, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to paste Memory Tiles game {}: {}", "clocktower_levels", layout.trialId(), e.toString());
            return false;
        }
    }

    /**
     * Loads a trial's layout by id and pastes its game floor, ignoring the result.
     */
    private static void pasteGameBuild(class_3222 player, String trialId) {
        Layout layout = loadLayout(memoryRoot().resolve(safeId(trialId)).resolve("memory.properties"));
        pasteGame(player, layout);
    }

    /**
     * Clears the layout's managed blocks around the player's owner origin.
     */
    private static void clearGameBuild(class_3222 player, Layout layout) {
        clearGame(player, layout);
    }

    /**
     * Undoes the reveal, then clears each recorded offset only if it still holds a lamp, a
     * field_10174 block or a field_10002 block, so anything else placed there stays. The loop runs
     * over a copy of the offsets, and the set is emptied afterwards.
     */
    private static void clearSessionGame(class_3222 player, MemorySession session) {
        if (session == null || session.layout == null || session.world == null || session.origin == null) return;
        clearRevealPower(session);
        // Remove exactly the blocks placed for this session.
        for (class_2338 offset : new java.util.HashSet<>(session.runtimeOffsets)) {
            if (offset == null) continue;
            class_2338 pos = session.origin.method_10081(offset);
            if (isMemoryManagedBlock(session.world.method_8320(pos))) {
                session.world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
        session.runtimeOffsets.clear();
    }

    /**
     * Clears the whole layout grid and finish rows around the player's owner origin, in the dream
     * world when it can be found.
     */
    private static void clearGame(class_3222 player, Layout layout) {
        if (player == null || layout == null || player.method_5682() == null) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        clearManagedGameBlocks(world, owner.origin(), layout);
    }

    /**
     * Merges snapshot results into memory.properties: keys such as start, stand or the shop bounds
     * are kept, while the anchor, axes, size and both min/max pairs are overwritten. Write
     * failures are ignored.
     */
    private static void updateGameBounds(Path dir, String id, class_2338 min, class_2338 max, class_2338 anchor, class_2350 forward, class_2350 right, int width, int rows) {
        Path propsFile = dir.resolve("memory.properties");
        Properties props = new Properties();
        if (Files.exists(propsFile)) {
            try (InputStream in = Files.newInputStream(propsFile)) {
                props.load(in);
            } catch (IOException ignored) {}
        }
        // The id is normalized again, so the stored id matches the folder name used for lookups.
        props.setProperty("trialId", trialId(id));
        props.setProperty("display", displayName(id));
        props.setProperty("anchor", anchor.method_10263() + "," + anchor.method_10264() + "," + anchor.method_10260());
        props.setProperty("forward", dirName(forward));
        props.setProperty("right", dirName(right));
        props.setProperty("width", Integer.toString(Math.max(1, width)));
        props.setProperty("maxRows", Integer.toString(Math.max(START_ROWS, rows)));
        props.setProperty("gameMin", min.method_10263() + "," + min.method_10264() + "," + min.method_10260());
        props.setProperty("gameMax", max.method_10263() + "," + max.method_10264() + "," + max.method_10260());
        props.setProperty("min", min.method_10263() + "," + min.method_10264() + "," + min.method_10260());
        props.setProperty("max", max.method_10263() + "," + max.method_10264() + "," + max.method_10260());
        props.setProperty("hasGameBuild", "true");
        try (OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream Memory Tiles puzzle");
        } catch (IOException ignored) {}
    }

    /**
     * For every saved layout, the shop box is filled with air and the tile grid and finish rows
     * are cleared, all relative to the given origin.
     */
    public static void clearAll(MinecraftServer server, class_3218 world, class_2338 origin) {
        for (Layout layout : loadLayouts()) {
            clearBox(server, world, origin, layout.shopMinOffset(), layout.shopMaxOffset());
            clearManagedGameBlocks(world, origin, layout);
        }
    }

    /**
     * Unlike the command files, this fill uses absolute coordinates: origin plus the smaller and
     * the larger offset on each axis, so corner order does not matter. Any null argument skips it.
     */
    private static void clearBox(MinecraftServer server, class_3218 world, class_2338 origin, class_2338 min, class_2338 max) {
        if (server == null || world == null || origin == null || min == null || max == null) return;
        run(server, world, origin, "fill " +
                (origin.method_10263() + Math.min(min.method_10263(), max.method_10263())) + " " +
                (origin.method_10264() + Math.min(min.method_10264(), max.method_10264())) + " " +
                (origin.method_10260() + Math.min(min.method_10260(), max.method_10260())) + " " +
                (origin.method_10263() + Math.max(min.method_10263(), max.method_10263())) + " " +
                (origin.method_10264() + Math.max(min.method_10264(), max.method_10264())) + " " +
                (origin.method_10260() + Math.max(min.method_10260(), max.method_10260())) + " minecraft:air replace");
    }

    /**
     * Clears by block type rather than by session record, so it also removes what earlier runs
     * left behind. Lamps, field_10174 and field_10002 blocks on grid cells are cleared, and other
     * blocks are left.
     */
    private static void clearManagedGameBlocks(class_3218 world, class_2338 origin, Layout layout) {
        if (world == null || origin == null || layout == null) return;
        // Clear every tile position the layout can use, including temporary power below it.
        for (int row = 0; row < layout.maxRows(); row++) {
            for (int col = 0; col < layout.width(); col++) {
                class_2338 pos = origin.method_10081(tileOffset(layout, col, row));
                clearTemporaryPower(world, pos);
                class_2680 state = world.method_8320(pos);
                if (state.method_27852(class_2246.field_10524) || state.method_27852(class_2246.field_10174) || state.method_27852(class_2246.field_10002)) {
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                }
            }
        }
        clearFinishLines(world, origin, layout);
    }

    /**
     * Removes field_10174 and field_10002 blocks from the finish positions for every active row
     * count from START_ROWS to maxRows inclusive.
     */
    private static void clearFinishLines(class_3218 world, class_2338 origin, Layout layout) {
        if (world == null || origin == null || layout == null) return;
        // Remove the finish row for every possible number of active rows.
        for (int row = START_ROWS; row <= layout.maxRows(); row++) {
            for (int col = 0; col < layout.width(); col++) {
                class_2338 pos = origin.method_10081(finishOffset(layout, col, row));
                class_2680 state = world.method_8320(pos);
                if (state.method_27852(class_2246.field_10174) || state.method_27852(class_2246.field_10002)) {
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                }
            }
        }
    }

    /**
     * Puts the finish row past the last active row, resolved against the player's current owner
     * origin.
     */
    private static void placeFinishLine(class_3222 player, MemorySession session) {
        if (player == null || session == null || session.layout == null || player.method_5682() == null) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        setFinishLine(world, owner.origin(), session.layout, session.activeRows, session);
    }

    /**
     * finishRow equals activeRows after the same 4..maxRows clamp. Existing blocks at those
     * positions are overwritten, and each offset joins runtimeOffsets so the session clears it
     * later.
     */
    private static void setFinishLine(class_3218 world, class_2338 origin, Layout layout, int activeRows, MemorySession session) {
        if (world == null || origin == null || layout == null || session == null) return;
        int finishRow = Math.max(START_ROWS, Math.min(layout.maxRows(), activeRows));
        for (int col = 0; col < layout.width(); col++) {
            class_2338 offset = finishOffset(layout, col, finishRow);
            class_2338 pos = origin.method_10081(offset);
            world.method_8652(pos, class_2246.field_10174.method_9564(), 3);
            session.runtimeOffsets.add(offset);
        }
    }

    /**
     * Same formula as tileOffset; with finishRow equal to activeRows, 4 active rows put the finish
     * 6 blocks ahead of the anchor.
     */
    private static class_2338 finishOffset(Layout layout, int col, int finishRow) {
        class_2338 anchor = layout.anchorOffset();
        class_2350 right = layout.right();
        class_2350 forward = layout.forward();
        int z = finishRow + 2;
        // Same floor plane as the tiles, in the row just past the last active row.
        return new class_2338(
                anchor.method_10263() + right.method_10148() * col + forward.method_10148() * z,
                anchor.method_10264() - 1,
                anchor.method_10260() + right.method_10165() * col + forward.method_10165() * z
        );
    }

    /**
     * The three block types this class clears when it works from a session record.
     */
    private static boolean isMemoryManagedBlock(class_2680 state) {
        return state != null && (state.method_27852(class_2246.field_10524) || state.method_27852(class_2246.field_10174) || state.method_27852(class_2246.field_10002));
    }

    /**
     * True when the player's Y is more than 6 below the tile floor; origin Y 64 and anchor offset
     * Y 1 put the floor at 64 and the threshold at 58.
     */
    private static boolean isBelowMemoryFloor(class_3222 player, Layout layout) {
        if (player == null || layout == null || player.method_5682() == null) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        int floorY = owner.origin().method_10264() + layout.anchorOffset().method_10264() - 1;
        return player.method_23318() < floorY - 6.0D;
    }

    /**
     * Sends the player to the centre of the stand position, else the trigger, else the anchor, 0.1
     * above the block's bottom, keeping the player's current rotation.
     */
    private static void teleportToMemoryStart(class_3222 player, Layout layout) {
        if (player == null || layout == null || player.method_5682() == null) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 targetOffset = layout.startStandOffset() != null ? layout.startStandOffset()
                : (layout.triggerOffset() != null ? layout.triggerOffset() : layout.anchorOffset());
        class_2338 target = owner.origin().method_10081(targetOffset);
        player.method_48105(world, target.method_10263() + 0.5D, target.method_10264() + 0.10D, target.method_10260() + 0.5D, java.util.Set.of(), player.method_36454(), player.method_36455(), false);
    }

    /**
     * Removes power directly under a tile: either a field_10002 block, or a field_10523 block
     * resting on field_10033, in which case both are cleared. Any other block is left.
     */
    private static void clearTemporaryPower(class_3218 world, class_2338 lampPos) {
        if (world == null || lampPos == null) return;
        class_2338 power = lampPos.method_10074();
        if (world.method_8320(power).method_27852(class_2246.field_10002)) {
            world.method_8652(power, class_2246.field_10124.method_9564(), 3);
            return;
        }
        if (world.method_8320(power).method_27852(class_2246.field_10523)
                && world.method_8320(power.method_10074()).method_27852(class_2246.field_10033)) {
            world.method_8652(power, class_2246.field_10124.method_9564(), 3);
            world.method_8652(power.method_10074(), class_2246.field_10124.method_9564(), 3);
        }
    }

    /**
     * Reads one layout per subfolder of the memory root. Folders without a usable
     * memory.properties are skipped, and a listing failure returns what was read so far.
     */
    private static List<Layout> loadLayouts() {
        Path root = memoryRoot();
        if (!Files.isDirectory(root)) return List.of();
        List<Layout> layouts = new ArrayList<>();
        try (Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isDirectory).forEach(dir -> {
                Layout layout = loadLayout(dir.resolve("memory.properties"));
                if (layout != null) layouts.add(layout);
            });
        } catch (IOException ignored) {}
        return layouts;
    }

    /**
     * Parses a layout, returning null when the file is missing or has no valid anchor, min or max.
     * Missing keys fall back: stand to anchor, start and trigger to each other, shop and game
     * bounds to min and max, width to 5 (never below 3) and maxRows to 12 (never below 4).
     */
    private static Layout loadLayout(Path propsFile) {
        if (propsFile == null || !Files.exists(propsFile)) return null;
        Properties props = loadProps(propsFile);
        // Without a trialId key, the folder name is normalized into the id.
        String trialId = trialId(props.getProperty("trialId", propsFile.getParent().getFileName().toString()));
        class_2338 anchor = parseOffset(props.getProperty("anchor"));
        class_2350 forward = parseDirection(props.getProperty("forward"));
        class_2350 right = parseDirection(props.getProperty("right"));
        class_2338 start = parseOffset(props.getProperty("start"));
        class_2338 stand = parseOffset(props.getProperty("stand"));
        class_2338 trigger = parseOffset(props.getProperty("trigger"));
        class_2338 min = parseOffset(props.getProperty("min"));
        class_2338 max = parseOffset(props.getProperty("max"));
        class_2338 shopMin = parseOffset(props.getProperty("shopMin"));
        class_2338 shopMax = parseOffset(props.getProperty("shopMax"));
        class_2338 gameMin = parseOffset(props.getProperty("gameMin"));
        class_2338 gameMax = parseOffset(props.getProperty("gameMax"));
        int width = parseInt(props.getProperty("width"), WIDTH);
        int maxRows = parseInt(props.getProperty("maxRows"), DEFAULT_MAX_ROWS);
        if (anchor == null || forward == null || right == null || min == null || max == null) return null;
        if (stand == null) stand = anchor;
        // If only trigger is set, start copies it, and if only start is set, trigger copies it;
        // with neither, both stay null and the layout has no button or trigger.
        if (start == null) start = trigger;
        if (trigger == null) trigger = start;
        if (shopMin == null) shopMin = min;
        if (shopMax == null) shopMax = max;
        if (gameMin == null) gameMin = min;
        if (gameMax == null) gameMax = max;
        boolean hasGameBuild = Boolean.parseBoolean(props.getProperty("hasGameBuild", "false"));
        // A missing or false flag still becomes true when a game.mcfunction sits next to the file.
        if (!hasGameBuild && propsFile.getParent() != null) hasGameBuild = Files.exists(propsFile.getParent().resolve("game.mcfunction"));
        return new Layout(trialId, props.getProperty("display", displayName(trialId)), anchor, forward, right, start, stand, trigger, Math.max(3, width), Math.max(START_ROWS, maxRows), min, max, shopMin, shopMax, gameMin, gameMax, hasGameBuild);
    }

    private static Path memoryRoot() {
        return DreamWorldConfig.pristineRoot().resolve("memory-tiles");
    }

    /**
     * Prefers the owner of the dream region the player stands in, then the owner stored in the
     * player's dream state; null when neither exists.
     */
    private static DreamStateStore.DreamOwner ownerFor(class_3222 player, DreamStateStore store) {
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner != null) return owner;
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        return state == null || state.owner == null ? null : store.getOwner(state.owner);
    }

    /**
     * Scans the cube of the given radius around center for field_10057 blocks and returns the
     * closest by squared distance. The first one found wins ties, and null is returned when there
     * is none.
     */
    private static class_2338 nearestOakButton(class_3218 world, class_2338 center, int radius) {
        if (world == null || center == null) return null;
        class_2338 best = null;
        long bestDist = Long.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    if (!world.method_8320(pos).method_27852(class_2246.field_10057)) continue;
                    long dist = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /**
     * True only when actual equals origin plus offset on all three axes; any null gives false.
     */
    private static boolean matches(class_2338 origin, class_2338 offset, class_2338 actual) {
        return origin != null
                && offset != null
                && actual != null
                && actual.method_10263() == origin.method_10263() + offset.method_10263()
                && actual.method_10264() == origin.method_10264() + offset.method_10264()
                && actual.method_10260() == origin.method_10260() + offset.method_10260();
    }

    /**
     * Any direction other than the four listed, such as up or down, becomes field_11035, which
     * dirName writes as 'south'.
     */
    private static class_2350 horizontal(class_2350 direction) {
        if (direction != class_2350.field_11043 && direction != class_2350.field_11035
                && direction != class_2350.field_11034 && direction != class_2350.field_11039) {
            return class_2350.field_11035;
        }
        return direction;
    }

    /**
     * Turns clockwise, as named by dirName: north to east, east to south, south to west, west to
     * north.
     */
    private static class_2350 rightOf(class_2350 direction) {
        return switch (horizontal(direction)) {
            case field_11043 -> class_2350.field_11034;
            case field_11034 -> class_2350.field_11035;
            case field_11035 -> class_2350.field_11039;
            case field_11039 -> class_2350.field_11043;
            default -> class_2350.field_11034;
        };
    }

    /**
     * Name written under the 'forward' and 'right' keys and read back by parseDirection.
     */
    private static String dirName(class_2350 direction) {
        return switch (horizontal(direction)) {
            case field_11043 -> "north";
            case field_11034 -> "east";
            case field_11035 -> "south";
            case field_11039 -> "west";
            default -> "south";
        };
    }

    /**
     * Case-insensitive inverse of dirName; 'south', a missing value and any unknown text all give
     * field_11035.
     */
    private static class_2350 parseDirection(String value) {
        if (value == null) return class_2350.field_11035;
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "north" -> class_2350.field_11043;
            case "east" -> class_2350.field_11034;
            case "west" -> class_2350.field_11039;
            default -> class_2350.field_11035;
        };
    }

    /**
     * Projects a horizontal offset onto a direction's X and Z steps; dx 3 and dz -2 on a direction
     * with steps (0,1) give -2.
     */
    private static int dot(int dx, int dz, class_2350 dir) {
        return dx * dir.method_10148() + dz * dir.method_10165();
    }

    /**
     * Moves x blocks along right, z blocks along forward and y blocks straight up from anchor.
     */
    private static class_2338 transform(class_2338 anchor, class_2350 right, class_2350 forward, int x, int y, int z) {
        return new class_2338(
                anchor.method_10263() + right.method_10148() * x + forward.method_10148() * z,
                anchor.method_10264() + y,
                anchor.method_10260() + right.method_10165() * x + forward.method_10165() * z
        );
    }

    /**
     * Component-wise minimum, which need not be one of the listed positions; an empty list yields
     * Integer.MAX_VALUE on all three axes.
     */
    private static class_2338 min(List<class_2338> positions) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (class_2338 p : positions) {
            minX = Math.min(minX, p.method_10263());
            minY = Math.min(minY, p.method_10264());
            minZ = Math.min(minZ, p.method_10260());
        }
        return new class_2338(minX, minY, minZ);
    }

    /**
     * Component-wise maximum; an empty list yields Integer.MIN_VALUE on all three axes.
     */
    private static class_2338 max(List<class_2338> positions) {
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (class_2338 p : positions) {
            maxX = Math.max(maxX, p.method_10263());
            maxY = Math.max(maxY, p.method_10264());
            maxZ = Math.max(maxZ, p.method_10260());
        }
        return new class_2338(maxX, maxY, maxZ);
    }

    /**
     * Builds a setblock with coordinates relative to origin, for command files that run at the
     * origin.
     */
    private static String set(class_2338 origin, class_2338 pos, String blockCommandSuffix) {
        return "setblock ~" + rel(pos.method_10263() - origin.method_10263()) + " ~" + rel(pos.method_10264() - origin.method_10264()) + " ~" + rel(pos.method_10260() - origin.method_10260()) + " " + blockCommandSuffix;
    }

    /**
     * Relative fill between two positions, built the same way as set.
     */
    private static String fill(class_2338 origin, class_2338 min, class_2338 max, String blockCommandSuffix) {
        return "fill ~" + rel(min.method_10263() - origin.method_10263()) + " ~" + rel(min.method_10264() - origin.method_10264()) + " ~" + rel(min.method_10260() - origin.method_10260()) + " ~" + rel(max.method_10263() - origin.method_10263()) + " ~" + rel(max.method_10264() - origin.method_10264()) + " ~" + rel(max.method_10260() - origin.method_10260()) + " " + blockCommandSuffix;
    }

    /**
     * Inverse of parseOffset, giving 'dx,dy,dz' from origin.
     */
    private static String offset(class_2338 origin, class_2338 pos) {
        return (pos.method_10263() - origin.method_10263()) + "," + (pos.method_10264() - origin.method_10264()) + "," + (pos.method_10260() - origin.method_10260());
    }

    /**
     * Parses 'x,y,z', allowing spaces around the numbers. Fewer than three parts or a non-integer
     * part gives null, and parts after the third are ignored.
     */
    private static class_2338 parseOffset(String value) {
        if (value == null || value.isBlank()) return null;
        String[] parts = value.split(",");
        if (parts.length < 3) return null;
        try {
            return new class_2338(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns fallback for null, blank or non-numeric text.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Folder name under the memory root; a null id uses memory_1, and each character outside a-z,
     * 0-9, '_', '.' and '-' becomes '_'.
     */
    private static String safeId(String id) {
        return DreamStateStore.baseTrialId(id == null ? "memory_1" : id).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Always returns a Properties object; a missing or unreadable file gives empty or partly
     * loaded properties.
     */
    private static Properties loadProps(Path file) {
        Properties props = new Properties();
        if (file == null || !Files.exists(file)) return props;
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException ignored) {}
        return props;
    }

    /**
     * Creates the folder if needed and writes; failures are ignored, so callers cannot tell
     * whether the save happened.
     */
    private static void saveProps(Path file, Properties props, String comment) {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, comment);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Pastes only the lamp lines of a game file. Sea lanterns are turned into lamps,
     * every lamp is placed unlit, and air or other blocks are skipped.
     */
    private static void runMemoryGameLines(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) {
        // Sea lantern lines are converted before the lamp check, so both kinds end up placed as
        // unlit lamps. A fill line is rewritten as a whole, so a lamp fill places unlit lamps over
        // its entire box.
        if (lines == null) return;
        for (String raw : lines) {
            String line = raw == null ? "" : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (!(lower.startsWith("setblock ") || lower.startsWith("fill "))) continue;
            // Skip air lines.
            if (lower.contains(" minecraft:air")) continue;

            if (lower.contains(" minecraft:sea_lantern")) {
                line = replaceBlockStateInCommand(line, "minecraft:redstone_lamp[lit=false]");
                lower = line.toLowerCase(Locale.ROOT);
            }

            if (!lower.contains(" minecraft:redstone_lamp")) continue;

            // Lamps are always placed unlit; the reveal lights only the current path.
            line = replaceBlockStateInCommand(line, "minecraft:redstone_lamp[lit=false]");
            run(server, world, origin, line);
        }
    }

    /**
     * Replaces the block token by position after splitting on whitespace: token 4 of a setblock,
     * token 7 of a fill. In 'setblock ~1 ~-1 ~3 minecraft:sea_lantern replace' the sea lantern
     * token is swapped for the new block. Commands with too few tokens come back unchanged; others
     * are rejoined with single spaces.
     */
    private static String replaceBlockStateInCommand(String command, String replacementBlock) {
        if (command == null) return "";
        String[] parts = command.strip().split("\\s+");
        if (parts.length < 5) return command;

        // setblock x y z block replace
        if ("setblock".equalsIgnoreCase(parts[0]) && parts.length >= 5) {
            parts[4] = replacementBlock;
            return String.join(" ", parts);
        }

        // fill x1 y1 z1 x2 y2 z2 block replace
        if ("fill".equalsIgnoreCase(parts[0]) && parts.length >= 8) {
            parts[7] = replacementBlock;
            return String.join(" ", parts);
        }

        return command;
    }

    /**
     * Runs each non-comment line except setblock or fill lines that mention minecraft:air, so
     * pasted builds only add blocks.
     */
    private static void runLinesSkippingAir(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) {
        if (lines == null) return;
        for (String raw : lines) {
            String line = raw == null ? "" : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if ((lower.startsWith("setblock ") || lower.startsWith("fill ")) && lower.contains(" minecraft:air")) continue;
            run(server, world, origin, line);
        }
    }

    /**
     * Runs every non-blank, non-comment line as it is, air lines included.
     */
    private static void runLines(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) {
        for (String raw : lines) {
            String line = raw == null ? "" : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            run(server, world, origin, line);
        }
    }

    /**
     * Each command runs in the given world from a source placed at the origin, so the '~'
     * coordinates in the command files resolve against the dream owner's origin.
     */
    private static void run(MinecraftServer server, class_3218 world, class_2338 origin, String command) {
        class_2168 source = server.method_3739()
                .method_9227(world)
                .method_9208(class_243.method_24953(origin))
                .method_9217()
                .method_9206(4);
        server.method_3734().method_44252(source, command);
    }

    /**
     * Formats a state as its registry id, followed by '[name=value,...]' when it has properties,
     * the syntax setblock accepts.
     */
    private static String blockStateCommand(class_2680 state) {
        StringBuilder out = new StringBuilder(class_7923.field_41175.method_10221(state.method_26204()).toString());
        if (!state.method_28501().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (class_2769<?> property : state.method_28501()) {
                if (!first) out.append(',');
                first = false;
                out.append(property.method_11899()).append('=').append(propValue(property, state));
            }
            out.append(']');
        }
        return out.toString();
    }

    /**
     * Raw types let the property's own value formatter take a value read from the state.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propValue(class_2769 property, class_2680 state) {
        Comparable value = state.method_11654(property);
        return property.method_11901(value);
    }

    /**
     * Zero becomes empty, so '~' + rel(0) reads '~' rather than '~0'.
     */
    private static String rel(int n) {
        return n == 0 ? "" : Integer.toString(n);
    }
}
