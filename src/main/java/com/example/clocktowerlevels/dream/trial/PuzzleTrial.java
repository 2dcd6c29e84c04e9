/*
 * Runs per-player Simon Says sessions inside a Dream owner's region, and passes ticks, button
 * presses and build commands for the memory-tile and sound-matching puzzles on to their own
 * classes. Each puzzle build is stored as a text file of setblock and fill commands whose "~"
 * coordinates are relative to the owner's origin. Simon layouts also keep a properties file with
 * the offsets of a start button, nine input buttons and nine lamps. runLines replays these files
 * through the server command dispatcher, using a source positioned at that origin. A Simon session
 * lives in a map keyed by player UUID: startSimon creates it, repeated tickPlayer calls drive the
 * flashes and the idle timeout, pressSimon checks input, and fail or cancel remove it and save the
 * best score.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Dream-only puzzle trials.
 *
 * <p>Simon Says layouts and generic puzzle builds are generated/pasted through
 * server commands at the active Dream owner's region origin. Runtime trigger
 * logic reads the copied layout properties and uses Dream Coins for scoring
 * rewards.</p>
 */
public final class PuzzleTrial {
    /**
     * Type string stored on Simon trial definitions; isPuzzleType accepts it because it begins
     * with "puzzle".
     */
    public static final String SIMON_TYPE = "puzzle:simon";
    /**
     * Default unlock costs, applied only when a definition's unlockCost is zero or below, so a
     * cost already set is kept.
     */
    public static final int DEFAULT_SIMON_COST = 150;
    public static final int DEFAULT_MEMORY_COST = 175;
    public static final int DEFAULT_SOUND_MATCH_COST = 175;

    /**
     * Source of Simon steps; each step is nextInt(9), one of the nine button and lamp indices.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one Simon session per player UUID; startSimon adds entries, and fail and cancel
     * remove them.
     */
    private static final Map<UUID, SimonSession> SIMON = new HashMap<>();
    /**
     * Snapshot corners per player, taken from the player's block position; entries stay after a
     * snapshot, so repeated snapshots of the same area need no new corners.
     */
    private static final Map<UUID, class_2338> BUILD_POS1 = new HashMap<>();
    private static final Map<UUID, class_2338> BUILD_POS2 = new HashMap<>();
    /**
     * Time allowed for each press: 100 ticks, five seconds at the standard 20 ticks per second,
     * reset after every correct press.
     */
    private static final int SIMON_IDLE_TICKS = 20 * 5;

    /**
     * One pitch per lamp index 0 to 8, played both when a lamp flashes and when its button is
     * pressed.
     */
    private static final float[] NOTE_PITCHES = new float[] { 0.62f, 0.70f, 0.79f, 0.89f, 1.00f, 1.12f, 1.26f, 1.41f, 1.59f };

    private PuzzleTrial() {
    }

    /**
     * The memory and sound puzzles tick on every call; the Simon part runs only for players who
     * have a session.
     */
    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        MemoryTilePuzzle.tickPlayer(server, player);
        SoundMatchingPuzzle.tickPlayer(server, player);
        SimonSession s = SIMON.get(player.method_5667());
        if (s == null) return;
        // Leaving the Dream ends all three puzzle kinds through cancel, which also saves the Simon
        // score reached so far.
        if (!DreamTeleportManager.isInDream(player)) {
            cancel(player);
            return;
        }
        // While WAITING, the counter drops by one per call, so 100 calls without a correct press
        // end the run; during SHOWING, tickShowing advances the flash sequence instead.
        if (s.phase == SimonPhase.WAITING) {
            s.idleTicks--;
            if (s.idleTicks <= 0) fail(player, s, "Too slow!");
            return;
        }
        tickShowing(player, s);
    }

    /**
     * The saved score is sequence.size() - 1 because the last step is always the one not yet
     * repeated: cancelling with 4 steps means 3 rounds were completed, so 3 is recorded. Memory
     * and sound are cancelled whether or not a Simon session existed.
     */
    public static void cancel(class_3222 player) {
        if (player == null) return;
        SimonSession s = SIMON.remove(player.method_5667());
        if (s != null) {
            // litIndex is -1 when no lamp is lit, and setLamp ignores that index.
            setLamp(player, s.layout, s.litIndex, false);
            recordScore(player, s, Math.max(0, s.sequence.size() - 1));
            ClocktowerLevelsNetworking.clearDreamTrialHud(player);
        }
        MemoryTilePuzzle.cancel(player);
        SoundMatchingPuzzle.cancel(player);
    }

    /**
     * Returns true when the pressed position belongs to a puzzle. Simon layouts are reloaded from
     * disk on every press, and within each layout the start button is checked before the nine
     * inputs; the first layout that matches handles the press. The memory and sound handlers are
     * asked only when no Simon layout claims the position.
     */
    public static boolean tryUseButton(class_3222 player, class_2338 buttonPos) {
        if (player == null || buttonPos == null) return false;
        if (!DreamTeleportManager.isInDream(player)) return false;
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        // Layout offsets are relative to the owner origin, so one saved layout matches in any
        // owner's region.
        class_2338 origin = owner.origin();
        for (SimonLayout layout : loadLayouts()) {
            if (matches(origin, layout.startButtonOffset(), buttonPos)) {
                startSimon(player, store, layout);
                return true;
            }
            int button = inputIndex(origin, layout, buttonPos);
            if (button >= 0) {
                pressSimon(player, layout, button);
                return true;
            }
        }
        if (MemoryTilePuzzle.tryUseButton(player, buttonPos)) return true;
        if (SoundMatchingPuzzle.tryUseButton(player, buttonPos)) return true;
        return false;
    }

    /**
     * Generates a 3x3 Simon grid in front of the player, saves it as a command file and a
     * properties file under the Simon root, registers the trial and builds it. Returns false
     * outside the Dream, without an owner, or when writing a file fails.
     */
    public static boolean createSimonPuzzle(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        String trialId = simonTrialId(requestedId);
        class_3218 dimension = DreamTeleportManager.dreamWorld(server);
        // Falls back to the player's current world when the Dream world is unavailable.
        if (dimension == null) dimension = player.method_51469();
        class_2338 o = owner.origin();
        class_2338 anchor = player.method_24515();
        // forward is the player's facing reduced to a horizontal direction, with south as the
        // fallback; rightOf turns it clockwise, so grid columns run left to right from the
        // player's view.
        class_2350 forward = horizontal(player.method_5735());
        class_2350 right = rightOf(forward);
        class_2350 buttonFacing = forward.method_10153();

        List<String> commands = new ArrayList<>();
        commands.add("# Auto-generated Dream Simon Says puzzle " + trialId);
        commands.add("# Commands run at the current Dream owner's region origin.");
        List<class_2338> blocks = new ArrayList<>();
        List<class_2338> lamps = new ArrayList<>();
        List<class_2338> buttons = new ArrayList<>();
        // Start offset two blocks left of the grid, 1 up, in the button plane; it is only recorded
        // in the properties, and no block is placed there here.
        class_2338 start = transform(anchor, right, forward, -2, 1, 3);
        // Indices run row by row, top to bottom, then left to right: index 0 is top-left and index
        // 8 bottom-right. Row 0 has y = 3, so when facing north the first lamp is at anchor +0x
        // +3y -4z and its button one block nearer at -3z.
        for (int row = 0; row < 3; row++) {
            int y = 3 - row;
            for (int col = 0; col < 3; col++) {
                int x = col;
                class_2338 lamp = transform(anchor, right, forward, x, y, 4);
                class_2338 button = transform(anchor, right, forward, x, y, 3);
                blocks.add(lamp);
                blocks.add(button);
                lamps.add(lamp);
                buttons.add(button);
                commands.add(set(o, lamp, "minecraft:redstone_lamp[lit=false] replace"));
                commands.add(set(o, button, "minecraft:oak_button[face=wall,facing=" + dirName(buttonFacing) + ",powered=false] replace"));
            }
        }
        // The grid is 3 wide, 3 tall and 2 deep; one block of padding on every side gives a 5x5x4
        // box of 100 blocks that is filled with air.
        class_2338 min = min(blocks).method_10069(-1, -1, -1);
        class_2338 max = max(blocks).method_10069(1, 1, 1);
        // The air fill goes after the two header lines and before every setblock, so replaying the
        // file clears the box first and then builds; subList(2, ...) skips the headers already
        // copied.
        List<String> clearAndBuild = new ArrayList<>();
        clearAndBuild.add(commands.get(0));
        clearAndBuild.add(commands.get(1));
        clearAndBuild.add(fill(o, min, max, "minecraft:air replace"));
        clearAndBuild.addAll(commands.subList(2, commands.size()));

        // safeId lowercases the id and replaces every character outside a-z, 0-9, underscore, dot
        // and hyphen, so the trial id can serve as a directory name.
        Path dir = simonRoot().resolve(safeId(trialId));
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve("blocks.mcfunction"), clearAndBuild, StandardCharsets.UTF_8);
            Properties props = new Properties();
            props.setProperty("trialId", trialId);
            props.setProperty("display", simonDisplayName(trialId));
            // Each stored position is "x,y,z" relative to the owner origin, the format parseOffset
            // reads back.
            props.setProperty("start", offset(o, start));
            props.setProperty("min", offset(o, min));
            props.setProperty("max", offset(o, max));
            // loadLayout needs all nine button.i and lamp.i keys; a layout missing any of them is
            // skipped.
            for (int i = 0; i < 9; i++) {
                props.setProperty("button." + i, offset(o, buttons.get(i)));
                props.setProperty("lamp." + i, offset(o, lamps.get(i)));
            }
            try (java.io.OutputStream out = Files.newOutputStream(dir.resolve("simon.properties"))) {
                props.store(out, "Clocktower Dream Simon Says puzzle");
            }

            // The start coordinates on the definition are absolute world positions, unlike the
            // relative offsets in the properties.
            DreamStateStore.TrialDefinition def = store.getOrCreateTrial(trialId, SIMON_TYPE);
            def.type = SIMON_TYPE;
            def.dimension = dimension.method_27983().method_29177().toString();
            def.hasStart = true;
            def.startX = start.method_10263();
            def.startY = start.method_10264();
            def.startZ = start.method_10260();
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_SIMON_COST;
            store.method_80();
            // The properties were already written, so this clear covers the new layout's own box
            // along with every other saved Simon layout before the grid is built.
            clearAllSimonRegions(server, dimension, o);
            runLines(server, dimension, o, clearAndBuild);
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to create Simon puzzle {}: {}", "clocktower_levels", trialId, e.toString());
            return false;
        }
    }

    /**
     * Ends any running puzzle first, then dispatches on puzzleTypeFor: memory and sound go to
     * their classes, and anything else replays the Simon command file.
     */
    public static boolean applyEquippedPuzzle(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        cancel(player);
        String effective = puzzleTypeFor(store, owner, requestedId);
        if ("memory".equals(effective)) return MemoryTilePuzzle.apply(player, requestedId);
        if ("sound".equals(effective)) return SoundMatchingPuzzle.apply(player, requestedId);
        return applySimonPuzzle(player, requestedId);
    }

    /**
     * Replays the saved blocks.mcfunction at the owner origin; returns false when the file does
     * not exist or cannot be read.
     */
    private static boolean applySimonPuzzle(class_3222 player, String requestedId) {
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        String trialId = simonTrialId(requestedId);
        Path file = simonRoot().resolve(safeId(trialId)).resolve("blocks.mcfunction");
        if (!Files.exists(file)) return false;
        try {
            runLines(server, world, origin, Files.readAllLines(file, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to apply Simon puzzle {}: {}", "clocktower_levels", trialId, e.toString());
            return false;
        }
    }

    /**
     * Cancels running puzzles, fills every saved Simon box at this origin with air, and leaves
     * memory and sound clearing to their classes.
     */
    public static boolean clearEquippedPuzzle(class_3222 player) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        MinecraftServer server = player.method_5682();
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) world = player.method_51469();
        cancel(player);
        class_2338 origin = owner.origin();
        clearAllPuzzleRegions(server, world, origin);
        return true;
    }


    /**
     * Memory-tile entry points hand straight to MemoryTilePuzzle, except snapshotMemoryTrigger,
     * which uses the generic snapshot below.
     */
    public static boolean createMemoryPuzzle(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.create(player, requestedId);
    }

    public static boolean setMemoryMax(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.setMax(player, requestedId);
    }


    public static boolean setMemoryTriggerBlock(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.setTriggerBlock(player, requestedId);
    }

    /**
     * Uses the generic snapshot; an id starting with memory_ makes it write shop.mcfunction and
     * the shopMin/shopMax keys.
     */
    public static boolean snapshotMemoryTrigger(class_3222 player, String requestedId) {
        return snapshotPuzzleBuild(player, memoryTrialId(requestedId));
    }

    public static boolean pasteMemoryTrigger(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.apply(player, requestedId);
    }

    public static void setMemoryGamePos1(class_3222 player) {
        MemoryTilePuzzle.setGamePos1(player);
    }

    public static void setMemoryGamePos2(class_3222 player) {
        MemoryTilePuzzle.setGamePos2(player);
    }

    public static boolean snapshotMemoryGame(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.snapshotGameBuild(player, requestedId);
    }

    public static boolean pasteMemoryGame(class_3222 player, String requestedId) {
        return MemoryTilePuzzle.pasteGameForPlayer(player, requestedId);
    }

    /**
     * Routes on the prefix of the normalized id; anything that is not memory_ or sound_ is treated
     * as a Simon layout.
     */
    public static boolean setPuzzleStartButton(class_3222 player, String requestedId) {
        String id = normalizePuzzleId(requestedId);
        if (id.startsWith("memory_")) return MemoryTilePuzzle.setStartButton(player, id);
        if (id.startsWith("sound_")) return SoundMatchingPuzzle.setStartButton(player, id);
        return setSimonStartButton(player, id);
    }

    /**
     * Sound-matching entry points hand straight to SoundMatchingPuzzle.
     */
    public static boolean createSoundPuzzle(class_3222 player, String requestedId) {
        return SoundMatchingPuzzle.create(player, requestedId);
    }

    public static boolean addSoundPod(class_3222 player, String requestedId) {
        return SoundMatchingPuzzle.addPod(player, requestedId);
    }

    public static boolean setSoundPod(class_3222 player, String requestedId, int slot) {
        return SoundMatchingPuzzle.setPod(player, requestedId, slot);
    }

    public static boolean setSoundButton(class_3222 player, String requestedId, int slot) {
        return SoundMatchingPuzzle.setButton(player, requestedId, slot);
    }

    /**
     * Stores the player's current block position as a corner; each call overwrites the previous
     * one for that player.
     */
    public static void setBuildPos1(class_3222 player) {
        if (player == null) return;
        BUILD_POS1.put(player.method_5667(), player.method_24515());
    }

    public static void setBuildPos2(class_3222 player) {
        if (player == null) return;
        BUILD_POS2.put(player.method_5667(), player.method_24515());
    }

    /**
     * Copies every block in the box between the two corners into a file of relative setblock
     * commands, records the bounds in the puzzle's properties, and registers a trial definition.
     * Returns false outside the Dream, with a corner missing, with no owner, when the box is too
     * large, or when a write fails.
     */
    public static boolean snapshotPuzzleBuild(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        class_2338 p1 = BUILD_POS1.get(player.method_5667());
        class_2338 p2 = BUILD_POS2.get(player.method_5667());
        if (p1 == null || p2 == null) return false;

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;

        class_2338 origin = owner.origin();
        String id = normalizePuzzleId(requestedId);
        Path dir = puzzleRootFor(id);
        // Corners may be set in any order; taking min and max per axis makes the loops below
        // always ascend.
        int minX = Math.min(p1.method_10263(), p2.method_10263());
        int minY = Math.min(p1.method_10264(), p2.method_10264());
        int minZ = Math.min(p1.method_10260(), p2.method_10260());
        int maxX = Math.max(p1.method_10263(), p2.method_10263());
        int maxY = Math.max(p1.method_10264(), p2.method_10264());
        int maxZ = Math.max(p1.method_10260(), p2.method_10260());

        // Computed as a long so a huge box cannot overflow int: corners (0,64,0) and (9,70,4) give
        // 10*7*5 = 350 blocks. The configured limit is raised to at least 1.
        long volume = (long)(maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        int maxBlocks = Math.max(1, DreamWorldConfig.get().dreamWorld.maxSnapshotBlocks);
        if (volume > maxBlocks) {
            player.method_7353(class_2561.method_43470("Puzzle snapshot is too large: " + volume + " blocks. Max: " + maxBlocks)
                    .method_27692(class_124.field_1061), false);
            return false;
        }

        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream puzzle snapshot " + id);
            lines.add("# Commands run at the current Dream owner's region origin.");
            // Blocks are read from the player's current world, while Simon pastes target the Dream
            // world when one exists.
            class_3218 copyLevel = player.method_51469();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 source = new class_2338(x, y, z);
                        class_2680 state = copyLevel.method_8320(source);
                        // Positions are written relative to the origin: a block 5 east of the
                        // origin at the same height and z becomes "setblock ~5 ~ ~ ...".
                        int rx = x - origin.method_10263();
                        int ry = y - origin.method_10264();
                        int rz = z - origin.method_10260();
                        // Air is written as plain minecraft:air with no NBT; other blocks get
                        // their full state plus any block-entity NBT from DreamStructureIO. Every
                        // cell gets a line, including air, so a paste overwrites the whole box.
                        String blockId = state.method_26215() ? "minecraft:air" : DreamStructureIO.blockStateCommand(state);
                        String nbt = state.method_26215() ? "" : DreamStructureIO.blockEntityNbtSuffix(copyLevel, source);
                        lines.add("setblock ~" + rel(rx) + " ~" + rel(ry) + " ~" + rel(rz) + " " + blockId + nbt + " replace");
                    }
                }
            }
            // memory_ and sound_ builds go to shop.mcfunction with shopMin/shopMax; any other id
            // overwrites blocks.mcfunction and min/max, which also changes the box
            // clearAllSimonRegions fills for a Simon layout.
            boolean shopBuild = id.startsWith("memory_") || id.startsWith("sound_");
            Files.write(dir.resolve(shopBuild ? "shop.mcfunction" : "blocks.mcfunction"), lines, StandardCharsets.UTF_8);
            if (shopBuild) {
                updatePuzzleShopBounds(dir, id, new class_2338(minX - origin.method_10263(), minY - origin.method_10264(), minZ - origin.method_10260()),
                        new class_2338(maxX - origin.method_10263(), maxY - origin.method_10264(), maxZ - origin.method_10260()));
            } else {
                updatePuzzleBounds(dir, id,
                        new class_2338(minX - origin.method_10263(), minY - origin.method_10264(), minZ - origin.method_10260()),
                        new class_2338(maxX - origin.method_10263(), maxY - origin.method_10264(), maxZ - origin.method_10260()));
            }

            // The type and default cost both follow the id prefix, so a snapshot alone is enough
            // to make the trial exist in the store.
            DreamStateStore.TrialDefinition def = store.getOrCreateTrial(id, puzzleTypeForId(id));
            def.type = puzzleTypeForId(id);
            if (def.unlockCost <= 0) def.unlockCost = defaultCostForId(id);
            store.method_80();
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot puzzle {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Resolves the owner and the normalized id, then pastes into the player's current world at the
     * owner origin.
     */
    public static boolean pastePuzzleBuild(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        return pastePuzzleBuild(player.method_5682(), player.method_51469(), owner.origin(), normalizePuzzleId(requestedId));
    }

    /**
     * Starts a puzzle without its start button. Memory and sound start by id, while Simon loads
     * its layout from the properties file and returns false when that file is missing or
     * incomplete. startSimon still checks the unlock, so true can be returned even when the player
     * is only told the trial is locked.
     */
    public static boolean startPuzzleForTest(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        String id = normalizePuzzleId(requestedId);
        if (id.startsWith("memory_")) return MemoryTilePuzzle.startById(player, id);
        if (id.startsWith("sound_")) return SoundMatchingPuzzle.startById(player, id);
        SimonLayout layout = loadLayout(simonRoot().resolve(safeId(id)).resolve("simon.properties"));
        if (layout == null) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        startSimon(player, store, layout);
        return true;
    }

    /**
     * Pastes the build of each unlocked puzzle at an owner's origin. Ids come from two places:
     * puzzle-type definitions the store reports as unlocked, and unlocked trial names starting
     * with simon_, memory_ or sound_. The LinkedHashSet removes duplicates so each build is pasted
     * once, in the order collected.
     */
    public static void applyUnlockedPuzzlesForOwner(MinecraftServer server, class_3218 world, class_2338 origin, UUID ownerId) {
        if (server == null || world == null || origin == null || ownerId == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        for (DreamStateStore.TrialDefinition def : store.trials().values()) {
            if (def == null || !isPuzzleType(def.type)) continue;
            if (!store.isTrialUnlocked(ownerId, def)) continue;
            ids.add(normalizePuzzleId(def.id));
        }
        for (String base : store.unlockedTrials(ownerId)) {
            if (base == null) continue;
            String lower = DreamStateStore.baseTrialId(base).toLowerCase(Locale.ROOT);
            if (lower.startsWith("simon_") || lower.startsWith("memory_") || lower.startsWith("sound_")) {
                ids.add(normalizePuzzleId(lower));
            }
        }
        for (String id : ids) {
            pastePuzzleBuild(server, world, origin, id);
        }
    }

    public static boolean clearSoundPods(class_3222 player, String requestedId) {
        return SoundMatchingPuzzle.clearPods(player, requestedId);
    }

    private static void clearAllPuzzleRegions(MinecraftServer server, class_3218 world, class_2338 origin) {
        clearAllSimonRegions(server, world, origin);
        MemoryTilePuzzle.clearAll(server, world, origin);
        SoundMatchingPuzzle.clearAll(server, world, origin);
    }

    /**
     * Maps a typed id to its canonical trial id. The memory aliases go to MemoryTilePuzzle.trialId
     * and the sound aliases to SoundMatchingPuzzle.trialId; everything else becomes a Simon id,
     * with null or blank input giving simon_1.
     */
    private static String normalizePuzzleId(String requestedId) {
        String base = DreamStateStore.baseTrialId(requestedId == null ? "" : requestedId).toLowerCase(Locale.ROOT);
        if (base.startsWith("memory_") || base.startsWith("memorytiles_") || base.startsWith("memory_tiles_")) return MemoryTilePuzzle.trialId(base);
        if (base.startsWith("sound_") || base.startsWith("soundmatch_") || base.startsWith("sound_match_")) return SoundMatchingPuzzle.trialId(base);
        if (base.startsWith("simon_")) return simonTrialId(base);
        return simonTrialId(base.isBlank() ? "1" : base);
    }

    /**
     * True for any type starting with "puzzle" in any case; null counts as an empty type and is
     * rejected.
     */
    private static boolean isPuzzleType(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return t.startsWith("puzzle");
    }

    /**
     * Maps the id prefix to the stored type string; ids without a memory_ or sound_ prefix count
     * as Simon.
     */
    private static String puzzleTypeForId(String id) {
        String lower = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_")) return "puzzle:memory_tiles";
        if (lower.startsWith("sound_")) return "puzzle:sound_match";
        return SIMON_TYPE;
    }

    private static int defaultCostForId(String id) {
        String lower = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_")) return DEFAULT_MEMORY_COST;
        if (lower.startsWith("sound_")) return DEFAULT_SOUND_MATCH_COST;
        return DEFAULT_SIMON_COST;
    }

    /**
     * Memory and sound builds live in their own subdirectories of the pristine root; every other
     * id lives under the Simon root.
     */
    private static Path puzzleRootFor(String id) {
        String lower = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_")) return DreamWorldConfig.pristineRoot().resolve("memory-tiles").resolve(safeId(id));
        if (lower.startsWith("sound_")) return DreamWorldConfig.pristineRoot().resolve("sound-match").resolve(safeId(id));
        return simonRoot().resolve(safeId(id));
    }

    /**
     * Picks the command file. Memory prefers shop.mcfunction, then trigger.mcfunction, then
     * blocks.mcfunction; sound prefers shop.mcfunction, then blocks.mcfunction; Simon always uses
     * blocks.mcfunction. Returns false when the chosen file is missing or unreadable.
     */
    private static boolean pastePuzzleBuild(MinecraftServer server, class_3218 world, class_2338 origin, String id) {
        Path dir = puzzleRootFor(id);
        Path file = dir.resolve("blocks.mcfunction");
        String lower = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_")) {
            if (Files.exists(dir.resolve("shop.mcfunction"))) file = dir.resolve("shop.mcfunction");
            else if (Files.exists(dir.resolve("trigger.mcfunction"))) file = dir.resolve("trigger.mcfunction");
        } else if (lower.startsWith("sound_")) {
            if (Files.exists(dir.resolve("shop.mcfunction"))) file = dir.resolve("shop.mcfunction");
        }
        if (!Files.exists(file)) return false;
        try {
            runLines(server, world, origin, Files.readAllLines(file, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to paste puzzle {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Reads the existing properties and then writes them back, so keys other than trialId, min and
     * max survive. An unreadable file starts from empty properties, and write errors are not
     * reported.
     */
    private static void updatePuzzleBounds(Path dir, String id, class_2338 min, class_2338 max) {
        Path propsFile = dir.resolve(id.startsWith("memory_") ? "memory.properties" : id.startsWith("sound_") ? "sound.properties" : "simon.properties");
        Properties props = new Properties();
        if (Files.exists(propsFile)) {
            try (java.io.InputStream in = Files.newInputStream(propsFile)) {
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        props.setProperty("trialId", id);
        props.setProperty("min", min.method_10263() + "," + min.method_10264() + "," + min.method_10260());
        props.setProperty("max", max.method_10263() + "," + max.method_10264() + "," + max.method_10260());
        try (java.io.OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream puzzle snapshot bounds");
        } catch (IOException ignored) {
        }
    }

    /**
     * Same read-and-write as updatePuzzleBounds but sets shopMin/shopMax, leaving any layout
     * min/max untouched.
     */
    private static void updatePuzzleShopBounds(Path dir, String id, class_2338 min, class_2338 max) {
        Path propsFile = dir.resolve(id.startsWith("memory_") ? "memory.properties" : id.startsWith("sound_") ? "sound.properties" : "simon.properties");
        Properties props = new Properties();
        if (Files.exists(propsFile)) {
            try (java.io.InputStream in = Files.newInputStream(propsFile)) {
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        props.setProperty("trialId", id);
        props.setProperty("shopMin", min.method_10263() + "," + min.method_10264() + "," + min.method_10260());
        props.setProperty("shopMax", max.method_10263() + "," + max.method_10264() + "," + max.method_10260());
        try (java.io.OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream puzzle shop snapshot bounds");
        } catch (IOException ignored) {
        }
    }

    /**
     * The definition's type decides when one is found, looking first at this owner's definition
     * and then at the global one. The type is searched for "memory", then "sound", then "simon" as
     * substrings. Only when no type is available does the id prefix decide, defaulting to simon.
     */
    private static String puzzleTypeFor(DreamStateStore store, DreamStateStore.DreamOwner owner, String requestedId) {
        String base = DreamStateStore.baseTrialId(requestedId == null ? "" : requestedId);
        DreamStateStore.TrialDefinition def = store.trialForOwner(owner == null ? null : owner.owner, base);
        if (def == null) def = store.trial(base);
        if (def != null && def.type != null) {
            String t = def.type.toLowerCase(Locale.ROOT);
            if (t.contains("memory")) return "memory";
            if (t.contains("sound")) return "sound";
            if (t.contains("simon")) return "simon";
        }
        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.startsWith("memory_") || lower.startsWith("memorytiles_") || lower.startsWith("memory_tiles_")) return "memory";
        if (lower.startsWith("sound_") || lower.startsWith("soundmatch_") || lower.startsWith("sound_match_")) return "sound";
        return "simon";
    }


    /**
     * Null or blank becomes "1", giving simon_1. Ids already starting with simon_ in any case are
     * only lowercased. Other ids are lowercased and each disallowed character is replaced by an
     * underscore, so a base of "Big Room" becomes simon_big_room.
     */
    public static String simonTrialId(String requestedId) {
        String clean = requestedId == null || requestedId.isBlank() ? "1" : requestedId.trim();
        clean = DreamStateStore.baseTrialId(clean);
        if (clean.toLowerCase(Locale.ROOT).startsWith("simon_")) return clean.toLowerCase(Locale.ROOT);
        return "simon_" + clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Strips the simon_ prefix for display: simon_3 shows as "Simon Says 3", and an empty
     * remainder shows as "1".
     */
    public static String simonDisplayName(String trialId) {
        String base = DreamStateStore.baseTrialId(trialId == null ? "" : trialId);
        if (base.toLowerCase(Locale.ROOT).startsWith("simon_")) base = base.substring("simon_".length());
        if (base.isBlank()) base = "1";
        return "Simon Says " + base;
    }

    /**
     * Returns the first id that exists in the store among the raw, Simon, memory and sound forms.
     * The raw id comes back unchanged when none exist, and null or blank input passes straight
     * through.
     */
    public static String normalizePuzzleLeaderboardId(DreamStateStore store, String requestedId) {
        if (requestedId == null || requestedId.isBlank()) return requestedId;
        if (store.trial(requestedId) != null) return requestedId;
        String simon = simonTrialId(requestedId);
        if (store.trial(simon) != null) return simon;
        String memory = MemoryTilePuzzle.trialId(requestedId);
        if (store.trial(memory) != null) return memory;
        String sound = SoundMatchingPuzzle.trialId(requestedId);
        if (store.trial(sound) != null) return sound;
        return requestedId;
    }


    public static String memoryTrialId(String requestedId) {
        return MemoryTilePuzzle.trialId(requestedId);
    }

    public static String memoryDisplayName(String trialId) {
        return MemoryTilePuzzle.displayName(trialId);
    }

    public static String soundTrialId(String requestedId) {
        return SoundMatchingPuzzle.trialId(requestedId);
    }

    public static String soundDisplayName(String trialId) {
        return SoundMatchingPuzzle.displayName(trialId);
    }

    /**
     * The reward is the configured completion coins, at least 1, with singular wording only for
     * exactly one: 1 gives "+1 Dream Coin" and 5 gives "+5 Dream Coins". The same text goes to the
     * trial HUD and to a player message.
     */
    public static void complete(class_3222 player, String trialId) {
        int reward = Math.max(1, DreamWorldConfig.get().rewards.puzzleCompletionCoins);
        DreamCoinManager.award(player, reward, "Puzzle complete");
        String coinText = reward + " Dream Coin" + (reward == 1 ? "" : "s");
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Puzzle solved: " + DreamStateStore.baseTrialId(trialId) + " · +" + coinText, 100);
        player.method_7353(class_2561.method_43470("Puzzle solved: " + DreamStateStore.baseTrialId(trialId) + " · +" + coinText).method_27692(class_124.field_1076), true);
    }

    /**
     * SHOWING plays the sequence and turns presses away; WAITING accepts presses and counts down
     * the idle timeout.
     */
    private enum SimonPhase { SHOWING, WAITING }

    /**
     * Layout parsed from simon.properties; every offset is relative to the owner origin, and both
     * lists hold nine entries indexed like the sequence values.
     */
    private record SimonLayout(String trialId,
                               class_2338 startButtonOffset,
                               List<class_2338> buttonOffsets,
                               List<class_2338> lampOffsets,
                               class_2338 minOffset,
                               class_2338 maxOffset) {
    }

    /**
     * Mutable per-player state. sequence grows by one step per completed round. inputIndex is the
     * next position to press while WAITING. showIndex is the step being flashed, showTimer counts
     * the ticks to wait, and litIndex is the lit lamp or -1.
     */
    private static final class SimonSession {
        String trialId;
        SimonLayout layout;
        final List<Integer> sequence = new ArrayList<>();
        SimonPhase phase = SimonPhase.SHOWING;
        int inputIndex;
        int showIndex;
        int showTimer;
        int idleTicks;
        int litIndex = -1;
        boolean lampOn;
        boolean betweenFlashes;
    }

    /**
     * Moves an existing Simon layout's start button to the block matching class_2246.field_10057
     * nearest the player, within 5 blocks on each axis, and updates the definition's start.
     * Returns false without the properties file or such a block, or on an I/O failure.
     */
    private static boolean setSimonStartButton(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        String trialId = simonTrialId(requestedId);
        Path propsFile = simonRoot().resolve(safeId(trialId)).resolve("simon.properties");
        if (!Files.exists(propsFile)) return false;
        // Scans an 11x11x11 cube, 1331 positions, around the player's block position.
        class_2338 button = nearestOakButton(player.method_51469(), player.method_24515(), 5);
        if (button == null) return false;
        Properties props = new Properties();
        try (java.io.InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return false;
        }
        props.setProperty("start", offset(owner.origin(), button));
        try (java.io.OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream Simon Says puzzle");
        } catch (IOException e) {
            return false;
        }
        // The definition changes only after the properties were saved, so a failed write leaves it
        // as it was.
        DreamStateStore.TrialDefinition def = store.getOrCreateTrial(trialId, SIMON_TYPE);
        def.type = SIMON_TYPE;
        def.dimension = player.method_51469().method_27983().method_29177().toString();
        def.hasStart = true;
        def.startX = button.method_10263();
        def.startY = button.method_10264();
        def.startZ = button.method_10260();
        if (def.unlockCost <= 0) def.unlockCost = DEFAULT_SIMON_COST;
        store.method_80();
        return true;
    }

    /**
     * Creates a Simon definition with the default cost if none exists, so a layout copied in by
     * hand can still start.
     */
    private static void startSimon(class_3222 player, DreamStateStore store, SimonLayout layout) {
        DreamStateStore.TrialDefinition def = store.trial(layout.trialId());
        if (def == null) {
            def = store.getOrCreateTrial(layout.trialId(), SIMON_TYPE);
            def.type = SIMON_TYPE;
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_SIMON_COST;
            store.method_80();
        }
        // A locked trial never starts; the player is told why, and any current session stays.
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }
        // cancel must come before the put: it removes whatever session is stored under this UUID
        // and saves its score, so putting first would discard the new session.
        cancel(player);
        SimonSession s = new SimonSession();
        s.trialId = layout.trialId();
        s.layout = layout;
        // A run begins with one random step and an 8-tick blackout before the first flash.
        addRandomStep(s);
        beginShowing(player, s, 8);
        SIMON.put(player.method_5667(), s);
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, simonDisplayName(s.trialId) + " · watch", 80);
        player.method_17356((class_3414) class_3417.field_14725.comp_349(), class_3419.field_15245, 0.8f, 1.0f);
    }

    private static void pressSimon(class_3222 player, SimonLayout layout, int lamp) {
        SimonSession s = SIMON.get(player.method_5667());
        // A press on a different layout than the session's is treated as if no game had started.
        if (s == null || !s.trialId.equals(layout.trialId())) {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Press the start button first", 60);
            return;
        }
        if (s.phase != SimonPhase.WAITING) {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Watch the sequence", 40);
            return;
        }
        player.method_17356((class_3414) class_3417.field_15114.comp_349(), class_3419.field_15245, 0.6f, pitch(lamp));
        // inputIndex is always below the sequence size here, because finishing the sequence
        // switches the phase back to SHOWING.
        int expected = s.sequence.get(s.inputIndex);
        if (lamp != expected) {
            fail(player, s, "Wrong button!");
            return;
        }
        s.inputIndex++;
        s.idleTicks = SIMON_IDLE_TICKS;
        // Round complete: the score equals the sequence length, so repeating 3 steps gives score 3
        // and pays the reward. One new step is then added and the whole sequence replays after a
        // 12-tick blackout.
        if (s.inputIndex >= s.sequence.size()) {
            int score = s.sequence.size();
            int reward = simonReward(score);
            DreamCoinManager.award(player, reward, "Simon Says round " + score);
            String coinText = reward + " Dream Coin" + (reward == 1 ? "" : "s");
            addRandomStep(s);
            beginShowing(player, s, 12);
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Score " + score + " · +" + coinText + " · next round", 80);
        } else {
            // Mid-round, the score shown counts completed rounds: with 5 steps and 2 pressed, it
            // reads "Score 4 · 3 left".
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Score " + (s.sequence.size() - 1) + " · " + (s.sequence.size() - s.inputIndex) + " left", 40);
        }
    }

    /**
     * Coins per round come from the configured completion reward, raised to at least 1.
     */
    private static int simonReward(int score) {
        int base = Math.max(1, DreamWorldConfig.get().rewards.puzzleCompletionCoins);
        return Math.max(1, base);
    }

    /**
     * Runs once per tick. A timer of N lets N ticks pass, and the step runs on the next tick. With
     * 2 steps after a start there are 8 blackout ticks, then lamp A lit for 14, an 8-tick gap,
     * lamp B lit for 14, then WAITING.
     */
    private static void tickShowing(class_3222 player, SimonSession s) {
        if (s.showTimer > 0) {
            s.showTimer--;
            return;
        }
        // The lit lamp is switched off and the sequence moves on; after the last step input opens
        // with a fresh idle timer, otherwise a dark gap precedes the next flash.
        if (s.lampOn) {
            setLamp(player, s.layout, s.litIndex, false);
            s.litIndex = -1;
            s.lampOn = false;
            s.showIndex++;
            if (s.showIndex >= s.sequence.size()) {
                s.phase = SimonPhase.WAITING;
                s.inputIndex = 0;
                s.idleTicks = SIMON_IDLE_TICKS;
                ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Repeat the sequence", 80);
            } else {
                s.showTimer = offTicks(s.sequence.size());
                s.betweenFlashes = true;
            }
            return;
        }
        // The lamp for showIndex is switched on with its note, and stays on for the on-time
        // matching the current length.
        int lamp = s.sequence.get(s.showIndex);
        setLamp(player, s.layout, lamp, true);
        s.litIndex = lamp;
        s.lampOn = true;
        s.betweenFlashes = false;
        s.showTimer = onTicks(s.sequence.size());
        player.method_17356((class_3414) class_3417.field_15114.comp_349(), class_3419.field_15245, 0.8f, pitch(lamp));
    }

    /**
     * Switches off any lamp left lit and resets every counter; the blackout is at least 1 tick.
     */
    private static void beginShowing(class_3222 player, SimonSession s, int initialBlackout) {
        setLamp(player, s.layout, s.litIndex, false);
        s.phase = SimonPhase.SHOWING;
        s.inputIndex = 0;
        s.showIndex = 0;
        s.showTimer = Math.max(1, initialBlackout);
        s.litIndex = -1;
        s.lampOn = false;
        s.betweenFlashes = true;
    }

    /**
     * Saves completed rounds (sequence length minus one, never below 0), removes the session, and
     * reports the final score to the player.
     */
    private static void fail(class_3222 player, SimonSession s, String reason) {
        setLamp(player, s.layout, s.litIndex, false);
        int score = Math.max(0, s.sequence.size() - 1);
        recordScore(player, s, score);
        SIMON.remove(player.method_5667());
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, reason + " Final score: " + score, 100);
        player.method_7353(class_2561.method_43470("Simon Says ended. Score: " + score).method_27692(class_124.field_1076), true);
        player.method_17356(class_3417.field_15008, class_3419.field_15245, 0.8f, 0.8f);
    }

    /**
     * Scores of 0 are never stored, and the stored best is replaced only by a strictly higher
     * score.
     */
    private static void recordScore(class_3222 player, SimonSession s, int score) {
        if (score <= 0) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        long old = store.trialBest(player.method_5667(), s.trialId);
        if (score > old) {
            store.setTrialBest(player.method_5667(), s.trialId, score);
            player.method_7353(class_2561.method_43470("New Simon Says best: " + score).method_27692(class_124.field_1065), true);
        }
    }

    private static void addRandomStep(SimonSession s) {
        s.sequence.add(RANDOM.nextInt(9));
    }

    /**
     * Flash length shrinks as the sequence grows: length 1 gives 14 ticks, 8 gives 12, and 40 or
     * more hits the floor of 4.
     */
    private static int onTicks(int length) {
        return Math.max(4, 14 - length / 4);
    }

    /**
     * Gap between flashes: length 1 gives 8 ticks, 10 gives 6, and 30 or more hits the floor of 2.
     */
    private static int offTicks(int length) {
        return Math.max(2, 8 - length / 5);
    }

    /**
     * Clamps the index so an out-of-range lamp uses the nearest end of the table.
     */
    private static float pitch(int lamp) {
        return NOTE_PITCHES[Math.max(0, Math.min(NOTE_PITCHES.length - 1, lamp))];
    }

    /**
     * Ignores indexes outside the lamp list, such as -1 for no lamp. The owner is resolved on
     * every call, and the relative setblock places the lamp at origin plus offset.
     */
    private static void setLamp(class_3222 player, SimonLayout layout, int lamp, boolean lit) {
        if (player == null || layout == null || lamp < 0 || lamp >= layout.lampOffsets().size()) return;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 offset = layout.lampOffsets().get(lamp);
        run(player.method_5682(), world, owner.origin(), "setblock ~" + rel(offset.method_10263()) + " ~" + rel(offset.method_10264()) + " ~" + rel(offset.method_10260()) + " minecraft:redstone_lamp[lit=" + lit + "] replace");
    }

    /**
     * Collects a layout from each immediate subdirectory of the Simon root that holds a complete
     * simon.properties; a failure to list the root yields an empty or partial list.
     */
    private static List<SimonLayout> loadLayouts() {
        Path root = simonRoot();
        if (!Files.isDirectory(root)) return List.of();
        List<SimonLayout> out = new ArrayList<>();
        try (java.util.stream.Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isDirectory).forEach(dir -> {
                SimonLayout layout = loadLayout(dir.resolve("simon.properties"));
                if (layout != null) out.add(layout);
            });
        } catch (IOException ignored) {
        }
        return out;
    }

    private static SimonLayout loadLayout(Path propsFile) {
        if (!Files.exists(propsFile)) return null;
        Properties props = new Properties();
        try (java.io.InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        // trialId defaults to the name of the layout's directory when the key is absent.
        String trialId = props.getProperty("trialId", propsFile.getParent().getFileName().toString());
        class_2338 start = parseOffset(props.getProperty("start"));
        class_2338 min = parseOffset(props.getProperty("min"));
        class_2338 max = parseOffset(props.getProperty("max"));
        // Any missing or malformed start, min, max, button or lamp entry rejects the whole layout.
        if (start == null || min == null || max == null) return null;
        List<class_2338> buttons = new ArrayList<>();
        List<class_2338> lamps = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            class_2338 button = parseOffset(props.getProperty("button." + i));
            class_2338 lamp = parseOffset(props.getProperty("lamp." + i));
            if (button == null || lamp == null) return null;
            buttons.add(button);
            lamps.add(lamp);
        }
        return new SimonLayout(trialId, start, buttons, lamps, min, max);
    }

    /**
     * Fills each saved layout's min..max box with air using absolute coordinates of origin plus
     * offset.
     */
    private static void clearAllSimonRegions(MinecraftServer server, class_3218 world, class_2338 origin) {
        for (SimonLayout layout : loadLayouts()) {
            run(server, world, origin, "fill " + (origin.method_10263() + layout.minOffset().method_10263()) + " " + (origin.method_10264() + layout.minOffset().method_10264()) + " " + (origin.method_10260() + layout.minOffset().method_10260())
                    + " " + (origin.method_10263() + layout.maxOffset().method_10263()) + " " + (origin.method_10264() + layout.maxOffset().method_10264()) + " " + (origin.method_10260() + layout.maxOffset().method_10260()) + " minecraft:air replace");
        }
    }

    /**
     * Prefers the owner whose Dream region contains the player's position, then the owner recorded
     * in the player's Dream state; null when neither exists.
     */
    private static DreamStateStore.DreamOwner ownerFor(class_3222 player, DreamStateStore store) {
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner != null) return owner;
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        if (state != null && state.owner != null) return store.getOwner(state.owner);
        return null;
    }

    /**
     * Chooses by squared distance; on ties the first position found wins, that is, the lowest dx,
     * then dy, then dz.
     */
    private static class_2338 nearestOakButton(class_3218 world, class_2338 center, int radius) {
        if (world == null || center == null) return null;
        class_2338 best = null;
        long bestDist = Long.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    if (world.method_8320(pos).method_27852(class_2246.field_10057)) {
                        long dist = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = pos;
                        }
                    }
                }
            }
        }
        return best;
    }

    private static boolean matches(class_2338 origin, class_2338 offset, class_2338 actual) {
        return actual.method_10263() == origin.method_10263() + offset.method_10263()
                && actual.method_10264() == origin.method_10264() + offset.method_10264()
                && actual.method_10260() == origin.method_10260() + offset.method_10260();
    }

    /**
     * Returns the input index 0 to 8 whose offset matches exactly, or -1.
     */
    private static int inputIndex(class_2338 origin, SimonLayout layout, class_2338 actual) {
        for (int i = 0; i < layout.buttonOffsets().size(); i++) {
            if (matches(origin, layout.buttonOffsets().get(i), actual)) return i;
        }
        return -1;
    }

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

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propValue(class_2769 property, class_2680 state) {
        Comparable value = state.method_11654(property);
        return property.method_11901(value);
    }

    /**
     * Every Simon layout directory sits under this folder of the pristine root.
     */
    private static Path simonRoot() {
        return DreamWorldConfig.pristineRoot().resolve("simon-variants");
    }

    /**
     * A null id falls back to simon_1; the result is lowercase with only a-z, 0-9, underscore, dot
     * and hyphen.
     */
    private static String safeId(String id) {
        return DreamStateStore.baseTrialId(id == null ? "simon_1" : id).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Keeps the four horizontal directions and turns any other direction into south.
     */
    private static class_2350 horizontal(class_2350 direction) {
        return direction == class_2350.field_11043 || direction == class_2350.field_11035 || direction == class_2350.field_11034 || direction == class_2350.field_11039 ? direction : class_2350.field_11035;
    }

    /**
     * Turns clockwise seen from above: north to east, east to south, south to west, west to north.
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

    private static String dirName(class_2350 direction) {
        return switch (horizontal(direction)) {
            case field_11043 -> "north";
            case field_11034 -> "east";
            case field_11035 -> "south";
            case field_11039 -> "west";
            default -> "north";
        };
    }

    /**
     * x moves along right, z along forward and y straight up. With forward north and right east,
     * (2, 3, 4) lands at anchor x+2, y+3, z-4.
     */
    private static class_2338 transform(class_2338 anchor, class_2350 right, class_2350 forward, int x, int y, int z) {
        return new class_2338(
                anchor.method_10263() + right.method_10148() * x + forward.method_10148() * z,
                anchor.method_10264() + y,
                anchor.method_10260() + right.method_10165() * x + forward.method_10165() * z
        );
    }

    /**
     * Per-axis minimum across the list; only called with the 18 grid positions, so the starting
     * extremes never survive.
     */
    private static class_2338 min(List<class_2338> positions) {
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        int z = Integer.MAX_VALUE;
        for (class_2338 p : positions) {
            x = Math.min(x, p.method_10263());
            y = Math.min(y, p.method_10264());
            z = Math.min(z, p.method_10260());
        }
        return new class_2338(x, y, z);
    }

    private static class_2338 max(List<class_2338> positions) {
        int x = Integer.MIN_VALUE;
        int y = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        for (class_2338 p : positions) {
            x = Math.max(x, p.method_10263());
            y = Math.max(y, p.method_10264());
            z = Math.max(z, p.method_10260());
        }
        return new class_2338(x, y, z);
    }

    /**
     * Writes a relative setblock: a position 2 west and 3 up of the origin gives "setblock ~-2 ~3
     * ~ <suffix>".
     */
    private static String set(class_2338 origin, class_2338 pos, String blockCommandSuffix) {
        return "setblock ~" + rel(pos.method_10263() - origin.method_10263()) + " ~" + rel(pos.method_10264() - origin.method_10264()) + " ~" + rel(pos.method_10260() - origin.method_10260()) + " " + blockCommandSuffix;
    }

    private static String fill(class_2338 origin, class_2338 min, class_2338 max, String blockCommandSuffix) {
        return "fill ~" + rel(min.method_10263() - origin.method_10263()) + " ~" + rel(min.method_10264() - origin.method_10264()) + " ~" + rel(min.method_10260() - origin.method_10260())
                + " ~" + rel(max.method_10263() - origin.method_10263()) + " ~" + rel(max.method_10264() - origin.method_10264()) + " ~" + rel(max.method_10260() - origin.method_10260()) + " " + blockCommandSuffix;
    }

    /**
     * Relative offset in the "x,y,z" form stored in properties: origin (10,64,10) and pos
     * (12,67,6) give "2,3,-4".
     */
    private static String offset(class_2338 origin, class_2338 pos) {
        return (pos.method_10263() - origin.method_10263()) + "," + (pos.method_10264() - origin.method_10264()) + "," + (pos.method_10260() - origin.method_10260());
    }

    /**
     * Needs at least three comma-separated integers; extra parts are ignored, and blank or
     * non-numeric input gives null.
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
     * Lines are stripped, and blank lines or lines starting with # are skipped, so the header
     * comments in the saved files never run.
     */
    private static void runLines(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) {
        for (String raw : lines) {
            String line = raw == null ? "" : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            run(server, world, origin, line);
        }
    }

    /**
     * Relative "~" coordinates in each command resolve against origin, because the command source
     * is positioned there in the given world.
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
     * Zero becomes empty, so "~" alone means no offset, while 3 and -2 give "~3" and "~-2".
     */
    private static String rel(int n) {
        return n == 0 ? "" : Integer.toString(n);
    }

}
