/*
 * Holds the dream-world settings as one JSON-backed object: timings, player messages, dream-world
 * layout, coin rewards and arena wave and shop values. get() loads it once on first call and
 * caches it, and save() writes that cached object back to the config file. load() reads the file
 * with Gson, repairs it through ensureDefaults, and writes defaults or normalized values back to
 * disk, while read or parse errors fall back to in-memory defaults. load() does not store its
 * result itself, so only the object reached through get() is shared.
 */
package com.example.clocktowerlevels.dream.config;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class DreamWorldConfig {
    /**
     * Pretty printing writes the JSON indented across lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first get() call, then reused.
     */
    private static DreamWorldConfig INSTANCE;

    /**
     * Gson reads and writes these public fields by name; keys missing from the file keep these
     * initial values because Gson builds the object through the no-arg constructor.
     */
    public int sleepDelaySeconds = 30;
    public int tiredToSleepDelaySeconds = 5;
    public int postStorytellerSleepDelaySeconds = 15;
    public int fadeDurationTicks = 40;
    public Messages messages = new Messages();
    public DreamWorld dreamWorld = new DreamWorld();
    public Rewards rewards = new Rewards();
    public Arena arena = new Arena();

    public static final class Messages {
        public String tired = "You begin to feel tired...";
        public String enteringDreamWorld = "Entering Dream World";
        public String awakeSuddenly = "You awake suddenly";
    }

    public static final class DreamWorld {
        public boolean useDedicatedDimension = true;
        public int privateRegionSpacing = 10000;
        public String defaultTemplate = "default";
        public boolean preventItemCarryover = true;
        public boolean clearTrialItemsOnExit = true;
        public int fallbackPlatformRadius = 14;
        public int dreamY = 80;
        public int regionZeroX = 0;
        public int regionZeroZ = 0;
        /**
         * ensureDefaults raises any smaller value to this number, so it acts as a floor as well as
         * a default.
         */
        public int maxSnapshotBlocks = 150_000_000;
        public int defaultVoidY = -64;
    }

    public static final class Rewards {
        public int parkourCompletionCoins = 5;
        public int parkourPersonalBestCoins = 3;
        public int fishingCommonCoins = 1;
        public int archeryBaseCoins = 1;
        public int puzzleCompletionCoins = 5;
        public int memoryTileBaseCoins = 4;
        public int memoryTileCoinsPerLevel = 1;
        public int soundMatchCompletionCoins = 5;
    }

    public static final class Arena {
        public int checkpointEveryWaves = 5;
        public int majorBossEveryWaves = 10;
        /**
         * ensureDefaults maps a null or blank value, or "LAST_COMPLETED_MAJOR_BOSS_PLUS_ONE", to
         * this mode.
         */
        public String newGameResumeMode = "LAST_COMPLETED_CHECKPOINT_PLUS_ONE";
        public boolean allowStartFromUnlockedCheckpoints = true;
        public boolean defaultToHighestUnlockedCheckpointStart = true;
        public boolean buildArenaOnStart = true;
        public int arenaOffsetX = 48;
        public int arenaOffsetY = 2;
        public int arenaOffsetZ = 0;
        public int arenaRadius = 14;
        public int arenaWallHeight = 4;
        public int waveCountdownTicks = 60;
        public int betweenWaveTicks = 70;
        public int spawnIntervalTicks = 18;
        public int spawnBatchSize = 2;
        public int maxAliveMobs = 12;
        public int baseMobsPerWave = 3;
        public int mobsAddedPerWave = 1;
        public int maxMobsPerWave = 60;
        public int miniBossExtraMobs = 3;
        public int majorBossExtraMobs = 5;
        public int majorBossCount = 1;
        public int arenaUnlockCost = 500;
        public int arenaSwordUpgradeBaseCost = 250;
        public int arenaArmorUpgradeBaseCost = 180;
        public int arenaBowCost = 300;
        public int arenaEnchantBaseCost = 450;
        public int arenaEnchantLevelScaleCost = 250;
        public int arenaMaxGearLevel = 4;
        public int baseCoinsPerWave = 1;
        public int coinsPerWave = 1;
        public int miniBossBonusCoins = 8;
        public int majorBossBonusCoins = 20;
        public boolean giveTemporaryGear = true;
    }

    /**
     * Repairs a loaded object in place: sections that the JSON set to null are replaced first, so
     * the clamps that follow can dereference them. Most numbers are clamped to a minimum of 1 or
     * 0, and values already in range are kept.
     */
    public void ensureDefaults() {
        if (messages == null) messages = new Messages();
        if (dreamWorld == null) dreamWorld = new DreamWorld();
        if (rewards == null) rewards = new Rewards();
        if (arena == null) arena = new Arena();
        // A base of 0 or below resets to 4, while a negative per-level amount becomes 0.
        if (rewards.memoryTileBaseCoins <= 0) rewards.memoryTileBaseCoins = 4;
        if (rewards.memoryTileCoinsPerLevel < 0) rewards.memoryTileCoinsPerLevel = 0;
        // Falls back to the puzzle completion amount but at least 1; e.g. puzzle 5 gives 5, puzzle
        // 0 gives 1.
        if (rewards.soundMatchCompletionCoins <= 0) rewards.soundMatchCompletionCoins = Math.max(1, rewards.puzzleCompletionCoins);
        // e.g. 100,000,000 becomes 150,000,000; larger values stay.
        if (dreamWorld.maxSnapshotBlocks < 150_000_000) dreamWorld.maxSnapshotBlocks = 150_000_000;
        arena.checkpointEveryWaves = Math.max(1, arena.checkpointEveryWaves);
        arena.majorBossEveryWaves = Math.max(1, arena.majorBossEveryWaves);
        arena.arenaRadius = Math.max(7, arena.arenaRadius);
        arena.arenaWallHeight = Math.max(2, arena.arenaWallHeight);
        arena.waveCountdownTicks = Math.max(1, arena.waveCountdownTicks);
        arena.betweenWaveTicks = Math.max(1, arena.betweenWaveTicks);
        arena.spawnIntervalTicks = Math.max(1, arena.spawnIntervalTicks);
        arena.spawnBatchSize = Math.max(1, arena.spawnBatchSize);
        arena.maxAliveMobs = Math.max(1, arena.maxAliveMobs);
        arena.baseMobsPerWave = Math.max(1, arena.baseMobsPerWave);
        arena.mobsAddedPerWave = Math.max(0, arena.mobsAddedPerWave);
        arena.maxMobsPerWave = Math.max(1, arena.maxMobsPerWave);
        arena.miniBossExtraMobs = Math.max(0, arena.miniBossExtraMobs);
        arena.majorBossExtraMobs = Math.max(0, arena.majorBossExtraMobs);
        arena.majorBossCount = Math.max(1, arena.majorBossCount);
        arena.arenaUnlockCost = Math.max(0, arena.arenaUnlockCost);
        arena.arenaSwordUpgradeBaseCost = Math.max(1, arena.arenaSwordUpgradeBaseCost);
        arena.arenaArmorUpgradeBaseCost = Math.max(1, arena.arenaArmorUpgradeBaseCost);
        arena.arenaBowCost = Math.max(1, arena.arenaBowCost);
        arena.arenaEnchantBaseCost = Math.max(1, arena.arenaEnchantBaseCost);
        arena.arenaEnchantLevelScaleCost = Math.max(0, arena.arenaEnchantLevelScaleCost);
        // Clamps to the range 1 to 4: 7 becomes 4, 0 becomes 1.
        arena.arenaMaxGearLevel = Math.max(1, Math.min(4, arena.arenaMaxGearLevel));
        arena.baseCoinsPerWave = Math.max(0, arena.baseCoinsPerWave);
        arena.coinsPerWave = Math.max(0, arena.coinsPerWave);
        arena.miniBossBonusCoins = Math.max(0, arena.miniBossBonusCoins);
        arena.majorBossBonusCoins = Math.max(0, arena.majorBossBonusCoins);
        // Null, blank or the major-boss mode in any letter case all become the checkpoint mode;
        // other values pass through unchanged.
        if (arena.newGameResumeMode == null || arena.newGameResumeMode.isBlank()
            || "LAST_COMPLETED_MAJOR_BOSS_PLUS_ONE".equalsIgnoreCase(arena.newGameResumeMode)) {
            arena.newGameResumeMode = "LAST_COMPLETED_CHECKPOINT_PLUS_ONE";
        }
    }

    public static DreamWorldConfig get() {
        // Loads on first call; later calls return the same object even if the file changes on
        // disk.
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("clocktower-dream-world.json");
    }

    public static Path pristineRoot() {
        return FabricLoader.getInstance().getGameDir().resolve("pristine-maps").resolve("dream");
    }

    public static Path generatedRoot() {
        return pristineRoot().resolve("generated");
    }

    /**
     * Persists the cached instance, loading it first if none exists; failures are logged and not
     * thrown, so callers cannot tell whether the write succeeded.
     */
    public static void save() {
        DreamWorldConfig cfg = get();
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(cfg, writer);
            }
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to save dream config {}: {}", "clocktower_levels", path, e.toString());
        }
    }

    public static DreamWorldConfig load() {
        Path path = configPath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // A parse that yields null skips this branch and falls through to writing a fresh
                // default file over the existing one.
                DreamWorldConfig cfg = GSON.fromJson(reader, DreamWorldConfig.class);
                if (cfg != null) {
                    cfg.ensureDefaults();
                    // After ensureDefaults the mode is the checkpoint value unless the file held
                    // some other non-blank value; in that case the normalized config, including
                    // clamped numbers, is written back, and write errors are dropped silently.
                    if ("LAST_COMPLETED_CHECKPOINT_PLUS_ONE".equalsIgnoreCase(cfg.arena.newGameResumeMode)) {
                        try {
                            Files.createDirectories(path.getParent());
                            try (Writer writer = Files.newBufferedWriter(path)) {
                                GSON.toJson(cfg, writer);
                            }
                        } catch (IOException ignored) {}
                    }
                    return cfg;
                }
            } catch (Exception e) {
                // Any read or parse error returns in-memory defaults without writing, so the
                // unreadable file stays on disk as it was.
                ClocktowerLevelsMod.LOGGER.warn("[{}] failed to read {}: {}", "clocktower_levels", path, e.toString());
                DreamWorldConfig fallback = new DreamWorldConfig();
                fallback.ensureDefaults();
                return fallback;
            }
        }
        // Reached when the file is missing or parsed to null: defaults are built and written out,
        // and returned even if the write fails.
        DreamWorldConfig cfg = new DreamWorldConfig();
        cfg.ensureDefaults();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(cfg, writer);
            }
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to write default dream config {}: {}", "clocktower_levels", path, e.toString());
        }
        return cfg;
    }
}
