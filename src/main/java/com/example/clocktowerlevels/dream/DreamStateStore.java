/*
 * Holds the dream world's saved data in one object: owners' private regions laid out in a row
 * along X, each player's dream visit state, coins, trial definitions, personal bests, leaderboard
 * spots with text snapshots, fishing progress, arena progress and loadouts, and trial selections.
 * get asks the overworld for the store by TYPE and STORAGE_KEY. TYPE builds an empty store or
 * rebuilds one with fromNbt, and method_75 writes each map back as a list under the same key names
 * that fromNbt reads. Methods that change a map call method_80 afterwards. Owner-scoped trials,
 * arena definitions and leaderboard keys all embed the prefix from scopedTrialId, and per-player
 * composite keys start with the player UUID and ":", so delete and reset can sweep both kinds by
 * text match.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.dream.config.DreamWorldConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class DreamStateStore extends class_18 {
    public static final String STORAGE_KEY = "clocktower_levels_dream_world";
    /**
     * TYPE pairs the no-argument constructor with a reader that ignores its registries argument
     * and hands the data to fromNbt.
     */
    public static final class_18.class_8645<DreamStateStore> TYPE = new class_18.class_8645<>(DreamStateStore::new, (nbt, registries) -> fromNbt(nbt), null);

    /**
     * One private region per owner UUID. The region's place comes only from regionIndex and the
     * current DreamWorldConfig, so changing regionZeroX, regionZeroZ, dreamY or
     * privateRegionSpacing moves the computed origin of every existing region. Each public field
     * is written by name in method_75 and read in fromNbt, so a new field needs an entry in both.
     */
    public static final class DreamOwner {
        public UUID owner;
        public String lastKnownName = "";
        public int regionIndex;
        public String templateName = "default";
        public int templateVersion = 1;
        public boolean generated;
        public boolean initialResetDone;
        public int spawnOffsetX = 0;
        public int spawnOffsetY = 2;
        public int spawnOffsetZ = 0;
        public float spawnYaw = 0F;
        public float spawnPitch = 0F;

        /**
         * Regions sit in a single row along X: x = regionZeroX + regionIndex *
         * privateRegionSpacing, while z and y come straight from config. With regionZeroX 0,
         * spacing 1000 and regionIndex 3, the origin is (3000, dreamY, regionZeroZ).
         */
        public class_2338 origin() {
            DreamWorldConfig cfg = DreamWorldConfig.get();
            int x = cfg.dreamWorld.regionZeroX + regionIndex * cfg.dreamWorld.privateRegionSpacing;
            int z = cfg.dreamWorld.regionZeroZ;
            return new class_2338(x, cfg.dreamWorld.dreamY, z);
        }

        /**
         * Applies the three spawn offsets to origin() through method_10069. With the default
         * offsets (0, 2, 0) and the origin above, the spawn is (3000, dreamY + 2, regionZeroZ).
         */
        public class_2338 spawnPos() {
            return origin().method_10069(spawnOffsetX, spawnOffsetY, spawnOffsetZ);
        }
    }

    /**
     * Per-player record keyed by the visiting player. owner names the DreamOwner the state is tied
     * to, and deleteDreamWorldRecord drops every state whose owner matches the deleted UUID. The
     * two inventory lists are saved separately and are written as empty lists when null.
     */
    public static final class DreamPlayerState {
        public UUID player;
        public UUID owner;
        public String ownerName = "";
        public String sourceRoomTag = "";
        public String sourceDimension = "";
        public double wakeX, wakeY, wakeZ;
        public float wakeYaw, wakePitch;
        public boolean inDream;
        public boolean mainInventorySaved;
        public boolean archeryStarterInitialized;
        public class_2499 mainInventory = new class_2499();
        public class_2499 dreamInventory = new class_2499();
    }

    /**
     * Holds at most one paused run per player, keyed by UUID. setPausedParkour always stores the
     * base trial id with active set. method_75 skips entries that are inactive or lack a player or
     * trial id, and fromNbt drops such entries again on load.
     */
    public static final class PausedParkourState {
        public UUID player;
        public String trialId = "";
        public long elapsedTicks = 0L;
        public int checkpoint = 0;
        public boolean active = false;
    }

    /**
     * range and speedTicks are floored only when saved and loaded: range to at least 1, speedTicks
     * to at least 20, and a blank axis falls back to "x". Values set in memory can therefore be
     * lower until the next save and load.
     */
    public static final class MovingTargetDefinition {
        public int x, y, z;
        public String axis = "x";
        public int range = 4;
        public int speedTicks = 80;
    }

    /**
     * Each optional point pairs a has flag with its coordinates, and readTrial infers a missing
     * flag from whether any coordinate is non-zero. checkpoints and targets hold int arrays read
     * as {x, y, z} and are saved in list order. unlockCost is forced to 0 for trials that
     * isAlwaysFreeTrial accepts, both when a trial is created and when it is loaded.
     */
    public static final class TrialDefinition {
        public String id = "";
        public String type = "";
        public String dimension = "";
        public boolean hasStart;
        public int startX, startY, startZ;
        public boolean hasFinish;
        public int finishX, finishY, finishZ;
        public boolean hasReset;
        public int resetX, resetY, resetZ;
        public int voidY = 0;
        public final List<int[]> checkpoints = new ArrayList<>();
        public boolean hasArcheryStart;
        public int archeryStartX, archeryStartY, archeryStartZ;
        public final List<int[]> targets = new ArrayList<>();
        public final List<MovingTargetDefinition> movingTargets = new ArrayList<>();
        public boolean hasFishingStart;
        public int fishingStartX, fishingStartY, fishingStartZ;
        public int timeSeconds = 60;
        public int unlockCost = 0;
    }

    /**
     * Created lazily by fishingQuest with questIndex -1 and active false. All three fields go
     * through save and load unchanged.
     */
    public static final class FishingQuestState {
        public int questIndex = -1;
        public boolean active = false;
        public int completed = 0;
    }

    /**
     * A leaderboard position keyed in trialLeaderboardSpots by whatever string callers pass.
     * retargetTrialLeaderboardSpot expects keys made of the normalized trial type, ":", and then a
     * trial id that may carry an owner scope. The spot's text snapshot lives in a separate map
     * under the same key.
     */
    public static final class TrialLeaderboardSpot {
        public boolean enabled = false;
        public String dimension = "minecraft:overworld";
        public double x = 0.0D;
        public double y = 0.0D;
        public double z = 0.0D;

        /**
         * Places the spot ahead of and above the player: 2.25 along the X and Z parts of look, and
         * 1.85 above pos, ignoring the Y part of look. Looking along +Z from (10, 64, 20) gives
         * (10, 65.85, 22.25). It also enables the spot and records the player's dimension id as a
         * string, which retargetTrialLeaderboardSpot compares with the dream world key.
         */
        public void setFromPlayer(class_3222 player) {
            class_243 pos = player.method_19538();
            class_243 look = player.method_5828(1.0F);
            this.enabled = true;
            this.dimension = player.method_51469().method_27983().method_29177().toString();
            this.x = pos.field_1352 + look.field_1352 * 2.25D;
            this.y = pos.field_1351 + 1.85D;
            this.z = pos.field_1350 + look.field_1350 * 2.25D;
        }

        /**
         * Writes only the position fields. method_75 adds TrialId and Snapshot to the returned
         * data before putting it in the list.
         */
        private class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10556("Enabled", this.enabled);
            nbt.method_10582("Dimension", this.dimension);
            nbt.method_10549("X", this.x);
            nbt.method_10549("Y", this.y);
            nbt.method_10549("Z", this.z);
            return nbt;
        }

        /**
         * Dimension keeps its overworld default when the key is absent. The other fields are read
         * whether or not their keys exist.
         */
        private static TrialLeaderboardSpot fromNbt(class_2487 nbt) {
            TrialLeaderboardSpot spot = new TrialLeaderboardSpot();
            spot.enabled = nbt.method_10577("Enabled");
            if (nbt.method_10545("Dimension")) spot.dimension = nbt.method_10558("Dimension");
            spot.x = nbt.method_10574("X");
            spot.y = nbt.method_10574("Y");
            spot.z = nbt.method_10574("Z");
            return spot;
        }
    }

    /**
     * One record per player and arena, stored under arenaKey. normalizeArenaProgress keeps its
     * wave fields consistent with each other, so values assigned directly are adjusted on the next
     * create, lookup, record call or save.
     */
    public static final class ArenaPlayerProgress {
        public UUID player;
        public String arenaId = "nightmare_arena";
        public int highestWaveReached = 0;
        public int highestWaveCompleted = 0;
        public int highestCompletedCheckpointWave = 0;
        public int nextGameStartWave = 1;
        /**
         * A TreeSet keeps the waves in ascending order, so unlockedStartWaveList returns them
         * sorted.
         */
        public final Set<Integer> unlockedStartWaves = new TreeSet<>();

        public int sameGameCheckpointWave = 0;
        public int highestCompletedMajorBossWave = 0;
        public boolean arenaAccessPurchased = false;

        /**
         * List.copyOf returns an unmodifiable snapshot. Later changes to the set do not show in
         * the list, and the list cannot be used to edit the set.
         */
        public List<Integer> unlockedStartWaveList() {
            return List.copyOf(unlockedStartWaves);
        }
    }

    /**
     * Per-player arena purchases. Gear is a fixed set of five slots reached by name through
     * gearLevel and setGearLevel. Enchantments are free-form and keyed by enchantmentKey.
     */
    public static final class ArenaLoadout {
        public UUID player;
        public int swordLevel = 0;
        public int helmetLevel = 0;
        public int chestplateLevel = 0;
        public int leggingsLevel = 0;
        public int bootsLevel = 0;
        public boolean bowPurchased = false;
        public final Map<String, Integer> enchantmentLevels = new HashMap<>();

        /**
         * Slot names match case-insensitively in the root locale. A null or unknown name reads as
         * 0 instead of failing.
         */
        public int gearLevel(String key) {
            if (key == null) return 0;
            return switch (key.toLowerCase(Locale.ROOT)) {
                case "sword" -> swordLevel;
                case "helmet" -> helmetLevel;
                case "chestplate" -> chestplateLevel;
                case "leggings" -> leggingsLevel;
                case "boots" -> bootsLevel;
                default -> 0;
            };
        }

        /**
         * The level is clamped to 0..4 before the slot is chosen, so 7 stores 4 and -2 stores 0. A
         * null or unknown slot name changes nothing.
         */
        public void setGearLevel(String key, int level) {
            int safe = Math.max(0, Math.min(4, level));
            if (key == null) return;
            switch (key.toLowerCase(Locale.ROOT)) {
                case "sword" -> swordLevel = safe;
                case "helmet" -> helmetLevel = safe;
                case "chestplate" -> chestplateLevel = safe;
                case "leggings" -> leggingsLevel = safe;
                case "boots" -> bootsLevel = safe;
                default -> {}
            }
        }

        /**
         * A null or empty target or id makes enchantmentKey return "". No entry is ever stored
         * under "", so such lookups give 0.
         */
        public int enchantmentLevel(String target, String enchantmentId) {
            return enchantmentLevels.getOrDefault(enchantmentKey(target, enchantmentId), 0);
        }

        /**
         * A level of 0 or below deletes the entry instead of storing it, so entries written
         * through this method are always positive. There is no upper bound on the level.
         */
        public void setEnchantmentLevel(String target, String enchantmentId, int level) {
            String key = enchantmentKey(target, enchantmentId);
            if (key.isBlank()) return;
            int safe = Math.max(0, level);
            if (safe <= 0) {
                enchantmentLevels.remove(key);
            } else {
                enchantmentLevels.put(key, safe);
            }
        }

        /**
         * Lowercases both parts, turns any character outside a-z, 0-9, '_', ':' and '-' into '_',
         * and joins the parts with '|'. For example, ("Sword", "minecraft:sharpness") gives
         * "sword|minecraft:sharpness". Because '|' is replaced inside each part, the key splits
         * back into exactly two parts in writeArenaLoadout. Spaces become '_' before the blank
         * test, so only a null or empty part yields "".
         */
        public static String enchantmentKey(String target, String enchantmentId) {
            String t = target == null ? "" : target.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_:-]", "_");
            String e = enchantmentId == null ? "" : enchantmentId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_:-]", "_");
            return t.isBlank() || e.isBlank() ? "" : t + "|" + e;
        }
    }

    /**
     * Stored under normalizeArenaId of its id, or under a scopedArenaId key for an owner's own
     * copy. Each has flag travels with its coordinates through save and load.
     */
    public static final class ArenaDefinition {
        public String id = "nightmare_arena";
        public String dimension = "";
        public boolean customLayout = false;

        public boolean hasCenter;
        public int centerX;
        public int centerY;
        public int centerZ;

        public boolean hasTeleport;
        public double teleportX;
        public double teleportY;
        public double teleportZ;
        public float teleportYaw;
        public float teleportPitch;
    }

    /**
     * Maps keyed by UUID hold one entry per player or owner. String-keyed per-player maps use
     * composite keys that begin with the player UUID and ":", and resetPlayerDreamProgress relies
     * on that to remove them by prefix.
     */
    private final Map<UUID, DreamOwner> owners = new HashMap<>();
    private final Map<UUID, DreamPlayerState> playerStates = new HashMap<>();
    private final Map<UUID, PausedParkourState> pausedParkour = new HashMap<>();
    private final Map<UUID, Integer> coins = new HashMap<>();
    /**
     * Keys are trial ids as given: either plain, or prefixed by scopedTrialId for one owner.
     */
    private final Map<String, TrialDefinition> trials = new HashMap<>();
    /**
     * The key is player + ":" + trialId with the trial id unchanged. This matches trialKey except
     * for a null id, which Java string concatenation turns into "null" here and trialKey turns
     * into "".
     */
    private final Map<String, Long> parkourPersonalBests = new HashMap<>();
    private final Map<String, Long> trialPersonalBests = new HashMap<>();
    /**
     * Shares its keys with trialLeaderboardSnapshots. method_75 writes a snapshot only alongside a
     * spot that has the same key.
     */
    private final Map<String, TrialLeaderboardSpot> trialLeaderboardSpots = new HashMap<>();
    private final Map<String, String> trialLeaderboardSnapshots = new HashMap<>();
    private final Map<UUID, Set<String>> unlockedTrials = new HashMap<>();
    private final Map<UUID, FishingQuestState> fishingQuests = new HashMap<>();
    /**
     * setFishingRodTier clamps tiers to 0..3.
     */
    private final Map<UUID, Integer> fishingRodTiers = new HashMap<>();
    private final Map<String, ArenaPlayerProgress> arenaProgress = new HashMap<>();
    private final Map<String, ArenaDefinition> arenaDefinitions = new HashMap<>();
    private final Map<UUID, ArenaLoadout> arenaLoadouts = new HashMap<>();
    /**
     * Maps a player UUID to a map from normalized trial type to base trial id. An inner map is
     * removed once its last entry is cleared.
     */
    private final Map<UUID, Map<String, String>> selectedTrials = new HashMap<>();
    /**
     * Keys come from equippedTrialKey, and values are base trial ids.
     */
    private final Map<String, String> equippedTrials = new HashMap<>();
    /**
     * Region slot for the next new owner. It only grows: deleting an owner does not lower it, and
     * fromNbt raises it past every loaded regionIndex, so slots are not handed out twice.
     */
    private int nextRegionIndex = 0;

    /**
     * Throws IllegalStateException when the overworld is not loaded, so it can only be used once
     * server worlds exist. Otherwise the store is fetched from the overworld by TYPE and
     * STORAGE_KEY.
     */
    public static DreamStateStore get(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) throw new IllegalStateException("Overworld not loaded");
        return overworld.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    /**
     * An existing owner keeps its region and updates lastKnownName only when a non-blank name is
     * passed, so a null name never erases a known one. A new owner takes the next region slot and
     * the config's default template. method_80 is called only in this creating branch.
     */
    public DreamOwner getOrCreateOwner(UUID owner, String name) {
        DreamOwner existing = owners.get(owner);
        if (existing != null) {
            if (name != null && !name.isBlank()) existing.lastKnownName = name;
            return existing;
        }
        DreamOwner created = new DreamOwner();
        created.owner = owner;
        created.lastKnownName = name == null ? "" : name;
        created.regionIndex = nextRegionIndex++;
        created.templateName = DreamWorldConfig.get().dreamWorld.defaultTemplate;
        owners.put(owner, created);
        method_80();
        return created;
    }

    public DreamOwner getOwner(UUID owner) { return owners.get(owner); }
    public Map<UUID, DreamOwner> owners() { return Collections.unmodifiableMap(owners); }

    /**
     * Scans all owners and returns the first whose origin lies within half a spacing on both X and
     * Z, boundaries included; Y is ignored. The spacing used is at least 512 even if the config is
     * smaller. With spacing 1000 and an origin at x 3000, x 3500 matches and x 3501 does not.
     * Returns null for a null position or for a point outside every region.
     */
    public DreamOwner ownerForDreamPosition(class_2338 pos) {
        if (pos == null) return null;
        int spacing = Math.max(512, DreamWorldConfig.get().dreamWorld.privateRegionSpacing);
        for (DreamOwner owner : owners.values()) {
            class_2338 origin = owner.origin();
            if (Math.abs(pos.method_10263() - origin.method_10263()) <= spacing / 2 &&
                    Math.abs(pos.method_10260() - origin.method_10260()) <= spacing / 2) {
                return owner;
            }
        }
        return null;
    }

    public DreamPlayerState getPlayerState(UUID player) { return playerStates.get(player); }

    /**
     * method_80 runs inside the creating lambda, so it is called only when a new state is made,
     * never for an existing one.
     */
    public DreamPlayerState getOrCreatePlayerState(UUID player) {
        return playerStates.computeIfAbsent(player, id -> {
            DreamPlayerState state = new DreamPlayerState();
            state.player = id;
            method_80();
            return state;
        });
    }

    /**
     * Calls method_80 only if an entry was actually removed.
     */
    public void clearPlayerState(UUID player) {
        if (playerStates.remove(player) != null) method_80();
    }

    public int coins(UUID player) { return coins.getOrDefault(player, 0); }
    /**
     * A negative amount is stored as 0, so balances written here never go below zero.
     */
    public void setCoins(UUID player, int amount) {
        coins.put(player, Math.max(0, amount));
        method_80();
    }
    /**
     * Spending passes a negative amount: 5 coins plus -8 stores 0, not -3. A purchase that should
     * fail on low funds therefore has to compare with coins first.
     */
    public void addCoins(UUID player, int amount) { setCoins(player, coins(player) + amount); }

    /**
     * type is used only when the trial is first created; an existing trial keeps its own type
     * whatever is passed. method_80 is called only on creation.
     */
    public TrialDefinition getOrCreateTrial(String id, String type) {
        return trials.computeIfAbsent(id, key -> {
            TrialDefinition def = new TrialDefinition();
            def.id = key;
            def.type = type;
            if (isAlwaysFreeTrial(def)) def.unlockCost = 0;
            method_80();
            return def;
        });
    }

    public TrialDefinition trial(String id) { return trials.get(id); }

    /**
     * Prefers the owner's scoped copy of the trial. It falls back to the plain id when owner is
     * null or no scoped copy exists.
     */
    public TrialDefinition trialForOwner(UUID owner, String id) {
        if (owner != null) {
            TrialDefinition scoped = trials.get(scopedTrialId(owner, id));
            if (scoped != null) return scoped;
        }
        return trials.get(id);
    }

    /**
     * Builds "owner_", then the UUID with '-' replaced by '_', then "__", then the id with
     * characters outside letters, digits, '_', '.', ':' and '-' turned into '_'. A trial "Jump 1"
     * thus becomes "owner_<uuid with underscores>__Jump_1". Passing "" yields the bare prefix that
     * the removeScoped methods match. owner must not be null, because its toString is called.
     */
    public static String scopedTrialId(UUID owner, String id) {
        String safe = id == null ? "" : id.replaceAll("[^A-Za-z0-9_.:-]", "_");
        return "owner_" + owner.toString().replace("-", "_") + "__" + safe;
    }

    /**
     * Returns everything after the first "__", or the whole id when there is none; null gives "".
     * The scoped UUID part contains only single underscores, so the first "__" is the scope
     * separator. An unscoped id that itself contains "__", such as "a__b", is also cut, to "b".
     */
    public static String baseTrialId(String id) {
        if (id == null) return "";
        int idx = id.indexOf("__");
        return idx >= 0 ? id.substring(idx + 2) : id;
    }

    /**
     * True only for an archery trial whose id ends in A1. The id test accepts, case-insensitively,
     * a base id of exactly "A1" or one ending in "_A1" or ":A1". The type test accepts a
     * normalized type of "archery", so "Archery:x" counts, or an id containing "archery". A scoped
     * "owner_…__A1" with type "archery" passes.
     */
    public static boolean isAlwaysFreeTrial(TrialDefinition def) {
        if (def == null) return false;
        String type = normalizeTrialType(def.type);
        String rawId = def.id == null ? "" : def.id.toLowerCase(Locale.ROOT);
        String base = baseTrialId(def.id).toUpperCase(Locale.ROOT);
        boolean a1Id = "A1".equals(base) || base.endsWith("_A1") || base.endsWith(":A1") || rawId.endsWith("_a1") || rawId.endsWith(":a1");
        boolean archeryLike = "archery".equals(type) || rawId.contains("archery");
        return a1Id && archeryLike;
    }

    public Map<String, TrialDefinition> trials() { return Collections.unmodifiableMap(trials); }

    /**
     * Normalizes the id first, so a null or blank id creates the "nightmare_arena" definition.
     * method_80 runs only when a new definition is made.
     */
    public ArenaDefinition getOrCreateArenaDefinition(String id) {
        String key = normalizeArenaId(id);
        return arenaDefinitions.computeIfAbsent(key, k -> {
            ArenaDefinition def = new ArenaDefinition();
            def.id = k;
            method_80();
            return def;
        });
    }

    public ArenaDefinition arenaDefinition(String id) {
        return arenaDefinitions.get(normalizeArenaId(id));
    }

    /**
     * Uses the same lookup order as trialForOwner: the owner's scoped definition first, then the
     * normalized plain id.
     */
    public ArenaDefinition arenaDefinitionForOwner(UUID owner, String id) {
        if (owner != null) {
            ArenaDefinition scoped = arenaDefinitions.get(scopedArenaId(owner, id));
            if (scoped != null) return scoped;
        }
        return arenaDefinitions.get(normalizeArenaId(id));
    }

    public Map<String, ArenaDefinition> arenaDefinitions() {
        return Collections.unmodifiableMap(arenaDefinitions);
    }

    public void removeArenaDefinition(String id) {
        if (arenaDefinitions.remove(normalizeArenaId(id)) != null) method_80();
    }

    /**
     * Uses scopedTrialId's bare prefix, which is also the prefix of every scopedArenaId key
     * because scopedArenaId is built from scopedTrialId. Arena keys start with it, so startsWith
     * is enough here.
     */
    public void removeScopedArenaDefinitionsForOwner(UUID owner) {
        if (owner == null) return;
        String prefix = scopedTrialId(owner, "");
        if (arenaDefinitions.keySet().removeIf(id -> id.startsWith(prefix))) method_80();
    }

    /**
     * Normalizes before scoping, so a null or blank id scopes "nightmare_arena". The result passes
     * through normalizeArenaId unchanged, because it uses only allowed characters.
     */
    public static String scopedArenaId(UUID owner, String id) {
        return scopedTrialId(owner, normalizeArenaId(id));
    }

    public static String baseArenaId(String id) {
        return baseTrialId(id);
    }

    /**
     * method_80 runs only if at least one scoped trial was removed.
     */
    public void removeScopedTrialsForOwner(UUID owner) {
        if (owner == null) return;
        String prefix = scopedTrialId(owner, "");
        if (trials.keySet().removeIf(id -> id.startsWith(prefix))) method_80();
    }

    /**
     * The key is player + ":" + trialId, and 0 means no best has been recorded.
     */
    public long parkourBest(UUID player, String trialId) { return parkourPersonalBests.getOrDefault(player + ":" + trialId, 0L); }
    /**
     * Also copies the value into trialPersonalBests so that trialBest sees parkour times. The
     * ticks are stored without comparison, so the caller must check against the previous best
     * before calling.
     */
    public void setParkourBest(UUID player, String trialId, long ticks) {
        parkourPersonalBests.put(player + ":" + trialId, ticks);
        setTrialBest(player, trialId, ticks);
        method_80();
    }

    public long trialBest(UUID player, String trialId) { return trialPersonalBests.getOrDefault(trialKey(player, trialId), 0L); }
    /**
     * Overwrites any previous value; whether lower or higher counts as better is left to callers.
     */
    public void setTrialBest(UUID player, String trialId, long value) {
        trialPersonalBests.put(trialKey(player, trialId), value);
        method_80();
    }
    public Map<String, Long> trialBests() { return Collections.unmodifiableMap(trialPersonalBests); }

    /**
     * A null player gives null without a lookup.
     */
    public PausedParkourState pausedParkour(UUID player) {
        if (player == null) return null;
        return pausedParkour.get(player);
    }

    /**
     * Replaces any earlier paused run of the player. The trial id is reduced to its base id, and a
     * negative tick or checkpoint value is stored as 0. A null player or blank trial id is ignored
     * without error.
     */
    public void setPausedParkour(UUID player, String trialId, long elapsedTicks, int checkpoint) {
        if (player == null || trialId == null || trialId.isBlank()) return;
        PausedParkourState state = new PausedParkourState();
        state.player = player;
        state.trialId = baseTrialId(trialId);
        state.elapsedTicks = Math.max(0L, elapsedTicks);
        state.checkpoint = Math.max(0, checkpoint);
        state.active = true;
        pausedParkour.put(player, state);
        method_80();
    }

    public void clearPausedParkour(UUID player) {
        if (player == null) return;
        if (pausedParkour.remove(player) != null) method_80();
    }

    /**
     * A null trial, a trial with no cost, or any trial that isAlwaysFreeTrial accepts counts as
     * unlocked. Otherwise the player's unlock set must hold the trial's full id or its base id, so
     * unlocking a base id opens every owner's scoped copy of that trial.
     */
    public boolean isTrialUnlocked(UUID player, TrialDefinition def) {
        if (def == null || def.unlockCost <= 0) return true;
        if (isAlwaysFreeTrial(def)) return true;
        Set<String> unlocked = unlockedTrials.get(player);
        return unlocked != null && (unlocked.contains(def.id) || unlocked.contains(baseTrialId(def.id)));
    }
    /**
     * Stores the id exactly as given. isTrialUnlocked matches either a full or a base id, so
     * either form works.
     */
    public void unlockTrial(UUID player, String trialId) {
        unlockedTrials.computeIfAbsent(player, id -> new HashSet<>()).add(trialId);
        method_80();
    }
    public Set<String> unlockedTrials(UUID player) { return Collections.unmodifiableSet(unlockedTrials.getOrDefault(player, Collections.emptySet())); }

    /**
     * Removes the owner's region record and every scoped trial, leaderboard and arena definition
     * of that owner. It then drops the dream states of anyone whose owner field names this owner,
     * and clears the owner's own player progress. The region slot is not given back, since
     * nextRegionIndex is left untouched.
     */
    public void deleteDreamWorldRecord(UUID player) {
        if (player == null) return;
        owners.remove(player);
        removeScopedTrialsForOwner(player);
        removeScopedLeaderboardsForOwner(player);
        removeScopedArenaDefinitionsForOwner(player);
        playerStates.values().removeIf(state -> state != null && player.equals(state.owner));
        resetPlayerDreamProgress(player);
        method_80();
    }

    /**
     * Clears everything tied to the UUID as a player, but not the owner record or owner-scoped
     * content. Composite-keyed maps are cleared by the UUID + ":" prefix, which every such key
     * here starts with.
     */
    public void resetPlayerDreamProgress(UUID player) {
        if (player == null) return;
        playerStates.remove(player);
        pausedParkour.remove(player);
        coins.remove(player);
        unlockedTrials.remove(player);
        fishingQuests.remove(player);
        fishingRodTiers.remove(player);
        arenaProgress.keySet().removeIf(k -> k.startsWith(player.toString() + ":"));
        arenaLoadouts.remove(player);
        selectedTrials.remove(player);
        equippedTrials.keySet().removeIf(k -> k.startsWith(player.toString() + ":"));
        String prefix = player.toString() + ":";
        parkourPersonalBests.keySet().removeIf(k -> k.startsWith(prefix));
        trialPersonalBests.keySet().removeIf(k -> k.startsWith(prefix));
        method_80();
    }

    /**
     * Creates the state on first read, so merely asking for a quest stores an entry. method_80
     * runs only on that creation.
     */
    public FishingQuestState fishingQuest(UUID player) {
        return fishingQuests.computeIfAbsent(player, id -> {
            FishingQuestState state = new FishingQuestState();
            method_80();
            return state;
        });
    }
    public int fishingRodTier(UUID player) { return fishingRodTiers.getOrDefault(player, 0); }
    /**
     * The tier is clamped to 0..3: 5 stores 3 and -1 stores 0.
     */
    public void setFishingRodTier(UUID player, int tier) {
        fishingRodTiers.put(player, Math.max(0, Math.min(3, tier)));
        method_80();
    }

    /**
     * A new record starts with wave 1 unlocked and no arena access. Every call, even for an
     * existing record, normalizes it against the current config and calls method_80.
     */
    public ArenaPlayerProgress getOrCreateArenaProgress(UUID player, String arenaId) {
        String cleanArenaId = normalizeArenaId(arenaId);
        ArenaPlayerProgress progress = arenaProgress.computeIfAbsent(arenaKey(player, cleanArenaId), key -> {
            ArenaPlayerProgress created = new ArenaPlayerProgress();
            created.player = player;
            created.arenaId = cleanArenaId;
            created.arenaAccessPurchased = false;
            created.unlockedStartWaves.add(1);
            return created;
        });
        normalizeArenaProgress(progress, arenaCheckpointEvery(), arenaMajorBossEvery());
        method_80();
        return progress;
    }

    /**
     * Unlike getOrCreateArenaProgress, this neither creates a record nor calls method_80, but it
     * still normalizes an existing record in place.
     */
    public ArenaPlayerProgress arenaProgress(UUID player, String arenaId) {
        ArenaPlayerProgress progress = arenaProgress.get(arenaKey(player, normalizeArenaId(arenaId)));
        if (progress != null) normalizeArenaProgress(progress, arenaCheckpointEvery(), arenaMajorBossEvery());
        return progress;
    }
    /**
     * Creates the record when it is missing, so the result always includes wave 1.
     */
    public List<Integer> arenaUnlockedStartWaves(UUID player, String arenaId) {
        return getOrCreateArenaProgress(player, arenaId).unlockedStartWaveList();
    }

    /**
     * The null check fills in the player on a stored loadout whose player field is empty.
     * method_80 runs on every call, whether or not anything was created.
     */
    public ArenaLoadout getOrCreateArenaLoadout(UUID player) {
        ArenaLoadout loadout = arenaLoadouts.computeIfAbsent(player, id -> {
            ArenaLoadout created = new ArenaLoadout();
            created.player = id;
            return created;
        });
        if (loadout.player == null) loadout.player = player;
        method_80();
        return loadout;
    }

    public ArenaLoadout arenaLoadout(UUID player) {
        return arenaLoadouts.get(player);
    }

    /**
     * Creates the progress record if needed, so buying access for a new arena also unlocks start
     * wave 1 for it.
     */
    public void setArenaAccessPurchased(UUID player, String arenaId, boolean purchased) {
        ArenaPlayerProgress progress = getOrCreateArenaProgress(player, arenaId);
        progress.arenaAccessPurchased = purchased;
        method_80();
    }

    /**
     * Waves of 0 or below are ignored. Only highestWaveReached can rise here; normalization then
     * keeps the other fields consistent.
     */
    public void recordArenaWaveReached(UUID player, String arenaId, int wave) {
        if (wave <= 0) return;
        ArenaPlayerProgress progress = getOrCreateArenaProgress(player, arenaId);
        progress.highestWaveReached = Math.max(progress.highestWaveReached, wave);
        normalizeArenaProgress(progress, arenaCheckpointEvery(), arenaMajorBossEvery());
        method_80();
    }

    /**
     * Suppose checkpoints come every 5 waves and major bosses every 10. Completing wave 10 raises
     * both checkpoint fields and highestCompletedMajorBossWave to 10. Completing wave 7 raises
     * only the reached and completed waves, yet normalization then derives checkpoint 5 from the
     * completed wave. Waves of 0 or below are ignored.
     */
    public void recordArenaWaveCompleted(UUID player, String arenaId, int wave) {
        if (wave <= 0) return;
        ArenaPlayerProgress progress = getOrCreateArenaProgress(player, arenaId);
        progress.highestWaveReached = Math.max(progress.highestWaveReached, wave);
        progress.highestWaveCompleted = Math.max(progress.highestWaveCompleted, wave);

        // Both intervals are floored at 1 so the modulo tests below never divide by zero.
        int checkpointEvery = Math.max(1, arenaCheckpointEvery());
        int majorEvery = Math.max(1, arenaMajorBossEvery());
        // A checkpoint is a cleared wave; the next game starts immediately after the cleared wave.
        if (wave % checkpointEvery == 0) {
            progress.highestCompletedCheckpointWave = Math.max(progress.highestCompletedCheckpointWave, wave);
            progress.sameGameCheckpointWave = Math.max(progress.sameGameCheckpointWave, wave);
        }
        if (wave % majorEvery == 0) {
            progress.highestCompletedMajorBossWave = Math.max(progress.highestCompletedMajorBossWave, wave);
        }
        normalizeArenaProgress(progress, checkpointEvery, majorEvery);
        method_80();
    }

    public boolean isArenaStartWaveUnlocked(UUID player, String arenaId, int startWave, boolean adminMode) {
        ArenaPlayerProgress progress = getOrCreateArenaProgress(player, arenaId);
        return isArenaStartWaveUnlocked(progress, startWave, adminMode, arenaCheckpointEvery());
    }

    /**
     * This static form checks a record against an explicit interval without touching the store. A
     * null record or a start wave of 0 or below is never unlocked.
     */
    public static boolean isArenaStartWaveUnlocked(ArenaPlayerProgress progress, int startWave, boolean adminMode, int checkpointEvery) {
        if (progress == null || startWave <= 0) return false;
        // The first wave of the arena is always unlocked. Any other start wave
        // must directly follow a cleared checkpoint wave.
        if (startWave == 1) return true;

        int every = Math.max(1, checkpointEvery);
        // With checkpoints every 5, start wave 11 needs checkpoint wave 10 to be a multiple of 5,
        // to be at most highestCompletedCheckpointWave, and to have 11 in unlockedStartWaves.
        // Start wave 8 fails at once, because 7 is not a multiple of 5.
        int completedCheckpoint = startWave - 1;
        if (completedCheckpoint <= 0 || completedCheckpoint % every != 0) return false;
        if (completedCheckpoint > progress.highestCompletedCheckpointWave) return false;
        if (!progress.unlockedStartWaves.contains(startWave)) return false;
        // Admin mode skips only this final comparison with nextGameStartWave; the earlier
        // conditions still apply.
        return adminMode || startWave <= progress.nextGameStartWave;
    }

    /**
     * Makes a record's fields agree with each other and with the intervals, in a fixed order:
     * recover implied checkpoints, lift the completed and reached waves, settle the checkpoint and
     * next start wave, round the major-boss wave, rebuild the start waves, and cap the same-game
     * checkpoint. Take checkpoints every 5, major bosses every 10, nextGameStartWave 6, start
     * waves {1, 6}, nothing completed and checkpoint -1. The implied checkpoint is 5, so completed
     * becomes 5, the checkpoint 5, the next start wave 6, and the start waves stay {1, 6}.
     */
    public static void normalizeArenaProgress(ArenaPlayerProgress progress, int checkpointEvery, int majorBossEvery) {
        if (progress == null) return;
        int every = Math.max(1, checkpointEvery);
        int majorEvery = Math.max(1, majorBossEvery);
        progress.highestWaveReached = Math.max(0, progress.highestWaveReached);
        progress.highestWaveCompleted = Math.max(0, progress.highestWaveCompleted);

        // Finds checkpoints implied by nextGameStartWave and by the stored start waves. A start of
        // 11 implies that checkpoint 10 was cleared when 10 is a multiple of the interval. This
        // recovers progress for records whose checkpoint field is absent or low.
        int legacyCompletedCheckpoint = 0;
        int legacyNextCheckpoint = progress.nextGameStartWave - 1;
        if (legacyNextCheckpoint > 0 && legacyNextCheckpoint % every == 0) {
            legacyCompletedCheckpoint = Math.max(legacyCompletedCheckpoint, legacyNextCheckpoint);
        }
        for (Integer existingStart : progress.unlockedStartWaves) {
            if (existingStart == null || existingStart <= 1) continue;
            int checkpoint = existingStart - 1;
            if (checkpoint > 0 && checkpoint % every == 0) {
                legacyCompletedCheckpoint = Math.max(legacyCompletedCheckpoint, checkpoint);
            }
        }

        // Completed must cover the highest major-boss wave and any implied checkpoint, and reached
        // must in turn cover completed.
        progress.highestWaveCompleted = Math.max(progress.highestWaveCompleted, Math.max(progress.highestCompletedMajorBossWave, legacyCompletedCheckpoint));
        progress.highestWaveReached = Math.max(progress.highestWaveReached, progress.highestWaveCompleted);

        // The saved checkpoint is rounded down to a multiple of the interval, never drops below
        // the one derived from the completed wave, and is capped at completed; the -1 from
        // readArenaProgress takes the derived value. With completed 12 and interval 5, the derived
        // checkpoint is 10, so a saved 5 or -1 both end as 10 and nextGameStartWave becomes 11.
        int derivedCheckpoint = (progress.highestWaveCompleted / every) * every;
        int savedCheckpoint = progress.highestCompletedCheckpointWave;
        if (savedCheckpoint < 0) savedCheckpoint = derivedCheckpoint;
        if (savedCheckpoint % every != 0) savedCheckpoint = (savedCheckpoint / every) * every;
        savedCheckpoint = Math.max(0, Math.min(Math.max(savedCheckpoint, derivedCheckpoint), progress.highestWaveCompleted));
        progress.highestCompletedCheckpointWave = savedCheckpoint;

        // The next game starts right after the highest completed checkpoint.
        progress.nextGameStartWave = savedCheckpoint > 0 ? savedCheckpoint + 1 : 1;

        // The major-boss wave gets the same treatment with its own interval: with completed 12 and
        // an interval of 10, it becomes 10.
        int derivedMajorBoss = (progress.highestWaveCompleted / majorEvery) * majorEvery;
        if (progress.highestCompletedMajorBossWave % majorEvery != 0) {
            progress.highestCompletedMajorBossWave = (progress.highestCompletedMajorBossWave / majorEvery) * majorEvery;
        }
        progress.highestCompletedMajorBossWave = Math.max(0, Math.min(Math.max(progress.highestCompletedMajorBossWave, derivedMajorBoss), progress.highestWaveCompleted));

        // The set is rebuilt from scratch: wave 1, plus the wave after each checkpoint up to the
        // saved one, so checkpoint 15 with interval 5 gives {1, 6, 11, 16}. Stored starts survive
        // only if they follow a multiple of the interval no higher than the checkpoint; a stored 7
        // or 21 is dropped.
        Set<Integer> repaired = new TreeSet<>();
        repaired.add(1);
        for (int checkpoint = every; checkpoint <= savedCheckpoint; checkpoint += every) {
            repaired.add(checkpoint + 1);
        }
        for (Integer start : progress.unlockedStartWaves) {
            if (start == null) continue;
            if (start == 1) {
                repaired.add(1);
                continue;
            }
            int checkpoint = start - 1;
            if (checkpoint > 0 && checkpoint % every == 0 && checkpoint <= savedCheckpoint && start <= progress.nextGameStartWave) {
                repaired.add(start);
            }
        }
        progress.unlockedStartWaves.clear();
        progress.unlockedStartWaves.addAll(repaired);

        // Floors the same-game checkpoint at 0, rounds it down to the interval and caps it at the
        // saved checkpoint, so 13 with interval 5 and checkpoint 10 becomes 10.
        if (progress.sameGameCheckpointWave < 0) progress.sameGameCheckpointWave = 0;
        if (progress.sameGameCheckpointWave % every != 0) progress.sameGameCheckpointWave = (progress.sameGameCheckpointWave / every) * every;
        progress.sameGameCheckpointWave = Math.min(progress.sameGameCheckpointWave, savedCheckpoint);

        // A null or blank arena id falls back to the default arena id here as well.
        if (progress.arenaId == null || progress.arenaId.isBlank()) progress.arenaId = "nightmare_arena";
    }

    /**
     * With no config or no arena section the interval is 5, and a configured value below 1 becomes
     * 1.
     */
    private static int arenaCheckpointEvery() {
        DreamWorldConfig cfg = DreamWorldConfig.get();
        return cfg == null || cfg.arena == null ? Math.max(1, 5) : Math.max(1, cfg.arena.checkpointEveryWaves);
    }

    /**
     * Uses the same fallback, with 10 for the major-boss interval.
     */
    private static int arenaMajorBossEvery() {
        DreamWorldConfig cfg = DreamWorldConfig.get();
        return cfg == null || cfg.arena == null ? Math.max(1, 10) : Math.max(1, cfg.arena.majorBossEveryWaves);
    }

    /**
     * Null or blank gives "nightmare_arena". Otherwise each character outside letters, digits,
     * '_', '.', ':' and '-' becomes '_', so "Big Arena!" becomes "Big_Arena_". Case is kept, so
     * "Arena" and "arena" are different keys.
     */
    public static String normalizeArenaId(String arenaId) {
        if (arenaId == null || arenaId.isBlank()) return "nightmare_arena";
        return arenaId.replaceAll("[^A-Za-z0-9_.:-]", "_");
    }
    /**
     * Normalizes again; this leaves an already normalized id unchanged and lets callers pass raw
     * ids.
     */
    private static String arenaKey(UUID player, String arenaId) { return player + ":" + normalizeArenaId(arenaId); }

    /**
     * Returns "" for a null player, for a player with no selections, or when there is no selection
     * for the normalized type.
     */
    public String selectedTrial(UUID player, String type) {
        if (player == null) return "";
        Map<String, String> byType = selectedTrials.get(player);
        if (byType == null) return "";
        return byType.getOrDefault(normalizeTrialType(type), "");
    }

    /**
     * Stores the trial as its base id, so an owner-scoped id and its plain id select the same
     * trial. A blank id clears the selection instead, and a blank type is ignored.
     */
    public void setSelectedTrial(UUID player, String type, String trialId) {
        if (player == null) return;
        String cleanType = normalizeTrialType(type);
        if (cleanType.isBlank()) return;
        String cleanTrial = baseTrialId(trialId == null ? "" : trialId);
        if (cleanTrial.isBlank()) {
            clearSelectedTrial(player, cleanType);
            return;
        }
        selectedTrials.computeIfAbsent(player, id -> new HashMap<>()).put(cleanType, cleanTrial);
        method_80();
    }

    /**
     * Removes the inner map once it is empty, so a player with no selections leaves no entry.
     * method_80 runs only if a selection was removed.
     */
    public void clearSelectedTrial(UUID player, String type) {
        if (player == null) return;
        Map<String, String> byType = selectedTrials.get(player);
        if (byType == null) return;
        if (byType.remove(normalizeTrialType(type)) != null) method_80();
        if (byType.isEmpty()) selectedTrials.remove(player);
    }

    /**
     * Matches when the stored base id equals the argument's base id or the argument as given.
     */
    public boolean isSelectedTrial(UUID player, String type, String trialId) {
        String selected = selectedTrial(player, type);
        if (selected.isBlank()) return false;
        return selected.equals(baseTrialId(trialId)) || selected.equals(trialId);
    }

    /**
     * Keeps only the part before the first ':' and lowercases and trims it, so " Parkour:north"
     * becomes "parkour". Null gives "".
     */
    public static String normalizeTrialType(String type) {
        if (type == null) return "";
        String clean = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        return clean.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Joins the player, the owner UUID (or "global" when owner is null) and the type with ':'. The
     * type is only lowercased here, not cut at ':' or trimmed as in normalizeTrialType, so callers
     * must pass the same form of the type for reads and writes.
     */
    private static String equippedTrialKey(UUID player, UUID owner, String type) {
        return player + ":" + (owner == null ? "global" : owner.toString()) + ":" + (type == null ? "" : type.toLowerCase(Locale.ROOT));
    }

    public String equippedTrial(UUID player, UUID owner, String type) {
        return equippedTrials.getOrDefault(equippedTrialKey(player, owner, type), "");
    }

    /**
     * Compares base ids case-insensitively, so the scoped and plain forms of the same trial match.
     */
    public boolean isTrialEquipped(UUID player, UUID owner, String type, String trialId) {
        String equipped = equippedTrial(player, owner, type);
        return !equipped.isBlank() && baseTrialId(equipped).equalsIgnoreCase(baseTrialId(trialId));
    }

    /**
     * A null, blank, "1" or "A1" trial removes the entry instead of storing it, so equippedTrial
     * then returns "" for that slot. Other ids are stored as base ids. method_80 runs even when
     * nothing changed.
     */
    public void setEquippedTrial(UUID player, UUID owner, String type, String trialId) {
        String key = equippedTrialKey(player, owner, type);
        if (trialId == null || trialId.isBlank() || "1".equalsIgnoreCase(baseTrialId(trialId)) || "A1".equalsIgnoreCase(baseTrialId(trialId))) {
            equippedTrials.remove(key);
        } else {
            equippedTrials.put(key, baseTrialId(trialId));
        }
        method_80();
    }

    /**
     * A new spot starts disabled in the overworld at 0, 0, 0 until setFromPlayer fills it.
     * method_80 runs only on creation.
     */
    public TrialLeaderboardSpot getOrCreateTrialLeaderboardSpot(String trialId) {
        return trialLeaderboardSpots.computeIfAbsent(trialId, id -> {
            method_80();
            return new TrialLeaderboardSpot();
        });
    }
    public Map<String, TrialLeaderboardSpot> trialLeaderboardSpots() { return Collections.unmodifiableMap(trialLeaderboardSpots); }

    /**
     * Moves an existing spot of this trial type to the key of the requested trial and returns that
     * key, or returns "" when an input is blank or no suitable spot exists. The target key is the
     * normalized type, ':', and the requested trial's base id, scoped to owner when one is given.
     * A spot already at the target key stays there. In every successful case the target's snapshot
     * is cleared.
     */
    public String retargetTrialLeaderboardSpot(UUID owner, String type, String requestedTrialId) {
        String cleanType = normalizeTrialType(type);
        if (cleanType.isBlank() || requestedTrialId == null || requestedTrialId.isBlank()) return "";
        String base = baseTrialId(requestedTrialId);
        String targetTrial = owner == null ? base : scopedTrialId(owner, base);
        String targetKey = cleanType + ":" + targetTrial;
        String prefix = cleanType + ":";
        String ownerPrefix = owner == null ? "" : scopedTrialId(owner, "");
        // If the target key already has a spot, it wins outright, and the break skips the scan
        // below.
        String sourceKey = trialLeaderboardSpots.containsKey(targetKey) ? targetKey : null;
        // Iterates a sorted copy, so the chosen spot is the alphabetically first match whatever
        // the map's order.
        for (String key : new TreeSet<>(trialLeaderboardSpots.keySet())) {
            if (sourceKey != null) break;
            // The prefix is already lowercase from normalizeTrialType, so the type part of each
            // key is compared case-insensitively.
            if (!key.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            String idPart = key.substring(prefix.length());
            // With no owner, only unscoped ids qualify. With an owner, ids under that owner's
            // scope prefix qualify, and other owners' scoped ids never do.
            boolean sameOwner = owner == null ? !idPart.startsWith("owner_") : idPart.startsWith(ownerPrefix);
            if (!sameOwner && owner != null && !idPart.startsWith("owner_")) {
                // An unscoped spot placed inside this owner's dream region counts as the owner's.
                TrialLeaderboardSpot spot = trialLeaderboardSpots.get(key);
                // Only spots in the dream world dimension are checked: their coordinates become a
                // block position, and ownerForDreamPosition reports which region holds it.
                if (spot != null && DreamTeleportManager.DREAM_WORLD_KEY.method_29177().toString().equals(spot.dimension)) {
                    DreamOwner physicalOwner = ownerForDreamPosition(class_2338.method_49637(spot.x, spot.y, spot.z));
                    sameOwner = physicalOwner != null && owner.equals(physicalOwner.owner);
                }
            }
            if (sameOwner) sourceKey = key;
        }
        if (sourceKey == null) return "";
        // The spot object itself moves, keeping its position. The snapshots under both the old and
        // the new key are dropped, so no text from either key survives the move.
        if (!sourceKey.equals(targetKey) && trialLeaderboardSpots.containsKey(sourceKey)) {
            TrialLeaderboardSpot spot = trialLeaderboardSpots.remove(sourceKey);
            trialLeaderboardSnapshots.remove(sourceKey);
            trialLeaderboardSpots.put(targetKey, spot);
            // The old snapshot is not carried over to the new key.
            trialLeaderboardSnapshots.remove(targetKey);
            method_80();
            return targetKey;
        }
        // Reached when the source is the target key itself: the spot stays, and only its snapshot
        // is cleared.
        if (trialLeaderboardSpots.containsKey(targetKey)) {
            trialLeaderboardSnapshots.remove(targetKey);
            method_80();
            return targetKey;
        }
        return "";
    }

    /**
     * A null id is ignored. method_80 runs only if a spot or a snapshot existed under the key.
     */
    public void removeTrialLeaderboardSpot(String trialId) {
        if (trialId == null) return;
        boolean changed = trialLeaderboardSpots.remove(trialId) != null;
        changed |= trialLeaderboardSnapshots.remove(trialId) != null;
        if (changed) method_80();
    }

    /**
     * Uses contains instead of startsWith because leaderboard keys begin with the trial type
     * before the scoped id.
     */
    public void removeScopedLeaderboardsForOwner(UUID owner) {
        if (owner == null) return;
        String scopedPrefix = scopedTrialId(owner, "");
        boolean changed = trialLeaderboardSpots.keySet().removeIf(id -> id.contains(scopedPrefix));
        changed |= trialLeaderboardSnapshots.keySet().removeIf(id -> id.contains(scopedPrefix));
        if (changed) method_80();
    }

    /**
     * Clears both maps for all owners and trials at once.
     */
    public void clearTrialLeaderboardSpots() {
        trialLeaderboardSpots.clear();
        trialLeaderboardSnapshots.clear();
        method_80();
    }

    public String trialLeaderboardSnapshot(String trialId) {
        return trialLeaderboardSnapshots.getOrDefault(trialId, "");
    }

    /**
     * A null text is stored as "", which is also what trialLeaderboardSnapshot returns for a
     * missing key.
     */
    public void setTrialLeaderboardSnapshot(String trialId, String text) {
        trialLeaderboardSnapshots.put(trialId, text == null ? "" : text);
        method_80();
    }

    /**
     * A null trial id becomes "", so trialBest and setTrialBest agree on the key for null.
     */
    private static String trialKey(UUID player, String trialId) { return player + ":" + (trialId == null ? "" : trialId); }

    /**
     * Writes every map as a list of entries under fixed key names that fromNbt reads back. Paused
     * runs that are inactive or lack a player or trial id are skipped, so they disappear on the
     * next load.
     */
    @Override public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        nbt.method_10569("NextRegionIndex", nextRegionIndex);
        class_2499 ownerList = new class_2499();
        for (DreamOwner owner : owners.values()) {
            class_2487 e = new class_2487();
            e.method_25927("Owner", owner.owner);
            e.method_10582("LastKnownName", owner.lastKnownName);
            e.method_10569("RegionIndex", owner.regionIndex);
            e.method_10582("TemplateName", owner.templateName);
            e.method_10569("TemplateVersion", owner.templateVersion);
            e.method_10556("Generated", owner.generated);
            e.method_10556("InitialResetDone", owner.initialResetDone);
            e.method_10569("SpawnOffsetX", owner.spawnOffsetX);
            e.method_10569("SpawnOffsetY", owner.spawnOffsetY);
            e.method_10569("SpawnOffsetZ", owner.spawnOffsetZ);
            e.method_10548("SpawnYaw", owner.spawnYaw);
            e.method_10548("SpawnPitch", owner.spawnPitch);
            ownerList.add(e);
        }
        nbt.method_10566("Owners", ownerList);

        class_2499 stateList = new class_2499();
        // Owner is written only when set, and fromNbt treats it as optional.
        for (DreamPlayerState st : playerStates.values()) {
            class_2487 e = new class_2487();
            e.method_25927("Player", st.player);
            if (st.owner != null) e.method_25927("Owner", st.owner);
            e.method_10582("OwnerName", st.ownerName);
            e.method_10582("SourceRoomTag", st.sourceRoomTag);
            e.method_10582("SourceDimension", st.sourceDimension);
            e.method_10549("WakeX", st.wakeX); e.method_10549("WakeY", st.wakeY); e.method_10549("WakeZ", st.wakeZ);
            e.method_10548("WakeYaw", st.wakeYaw); e.method_10548("WakePitch", st.wakePitch);
            e.method_10556("InDream", st.inDream);
            e.method_10556("MainInventorySaved", st.mainInventorySaved);
            e.method_10556("ArcheryStarterInitialized", st.archeryStarterInitialized);
            // A null inventory is written as an empty list, so fromNbt always finds both inventory
            // keys.
            e.method_10566("MainInventory", st.mainInventory == null ? new class_2499() : st.mainInventory.method_10612());
            e.method_10566("DreamInventory", st.dreamInventory == null ? new class_2499() : st.dreamInventory.method_10612());
            stateList.add(e);
        }
        nbt.method_10566("PlayerStates", stateList);

        class_2499 pausedParkourList = new class_2499();
        for (PausedParkourState state : pausedParkour.values()) {
            if (state == null || state.player == null || !state.active || state.trialId == null || state.trialId.isBlank()) continue;
            class_2487 e = new class_2487();
            e.method_25927("Player", state.player);
            e.method_10582("TrialId", state.trialId);
            e.method_10544("ElapsedTicks", Math.max(0L, state.elapsedTicks));
            e.method_10569("Checkpoint", Math.max(0, state.checkpoint));
            e.method_10556("Active", state.active);
            pausedParkourList.add(e);
        }
        nbt.method_10566("PausedParkour", pausedParkourList);

        class_2499 coinList = new class_2499();
        for (Map.Entry<UUID, Integer> entry : coins.entrySet()) {
            class_2487 e = new class_2487();
            e.method_25927("Player", entry.getKey());
            e.method_10569("Coins", entry.getValue());
            coinList.add(e);
        }
        nbt.method_10566("Coins", coinList);

        class_2499 trialList = new class_2499();
        for (TrialDefinition def : trials.values()) trialList.add(writeTrial(def));
        nbt.method_10566("Trials", trialList);

        // Parkour bests are saved under their own key. On load, fromNbt also copies them into
        // trial bests before it reads TrialBests.
        class_2499 bestList = new class_2499();
        for (Map.Entry<String, Long> entry : parkourPersonalBests.entrySet()) {
            class_2487 e = new class_2487();
            e.method_10582("Key", entry.getKey());
            e.method_10544("Ticks", entry.getValue());
            bestList.add(e);
        }
        nbt.method_10566("ParkourBests", bestList);

        class_2499 trialBestList = new class_2499();
        for (Map.Entry<String, Long> entry : trialPersonalBests.entrySet()) {
            class_2487 e = new class_2487();
            e.method_10582("Key", entry.getKey());
            e.method_10544("Value", entry.getValue());
            trialBestList.add(e);
        }
        nbt.method_10566("TrialBests", trialBestList);

        class_2499 trialLbList = new class_2499();
        for (Map.Entry<String, TrialLeaderboardSpot> entry : trialLeaderboardSpots.entrySet()) {
            // Each entry combines the spot's own fields with its key and the matching snapshot, or
            // "" when there is none.
            class_2487 e = entry.getValue().toNbt();
            e.method_10582("TrialId", entry.getKey());
            e.method_10582("Snapshot", trialLeaderboardSnapshots.getOrDefault(entry.getKey(), ""));
            trialLbList.add(e);
        }
        nbt.method_10566("TrialLeaderboards", trialLbList);

        class_2499 unlockList = new class_2499();
        for (Map.Entry<UUID, Set<String>> entry : unlockedTrials.entrySet()) {
            class_2487 e = new class_2487();
            e.method_25927("Player", entry.getKey());
            class_2499 ids = new class_2499();
            for (String id : entry.getValue()) {
                class_2487 idNbt = new class_2487();
                idNbt.method_10582("Id", id);
                ids.add(idNbt);
            }
            e.method_10566("Trials", ids);
            unlockList.add(e);
        }
        nbt.method_10566("UnlockedTrials", unlockList);

        class_2499 questList = new class_2499();
        for (Map.Entry<UUID, FishingQuestState> entry : fishingQuests.entrySet()) {
            FishingQuestState q = entry.getValue();
            class_2487 e = new class_2487();
            e.method_25927("Player", entry.getKey());
            e.method_10569("QuestIndex", q.questIndex);
            e.method_10556("Active", q.active);
            e.method_10569("Completed", q.completed);
            questList.add(e);
        }
        nbt.method_10566("FishingQuests", questList);

        class_2499 rodList = new class_2499();
        for (Map.Entry<UUID, Integer> entry : fishingRodTiers.entrySet()) {
            class_2487 e = new class_2487();
            e.method_25927("Player", entry.getKey());
            e.method_10569("Tier", entry.getValue());
            rodList.add(e);
        }
        nbt.method_10566("FishingRodTiers", rodList);

        class_2499 arenaList = new class_2499();
        for (ArenaPlayerProgress progress : arenaProgress.values()) {
            // Each record is normalized in place before it is written, so saving can change live
            // records.
            normalizeArenaProgress(progress, arenaCheckpointEvery(), arenaMajorBossEvery());
            arenaList.add(writeArenaProgress(progress));
        }
        nbt.method_10566("ArenaProgress", arenaList);

        class_2499 arenaDefinitionList = new class_2499();
        for (ArenaDefinition def : arenaDefinitions.values()) {
            arenaDefinitionList.add(writeArenaDefinition(def));
        }
        nbt.method_10566("ArenaDefinitions", arenaDefinitionList);

        class_2499 arenaLoadoutList = new class_2499();
        for (ArenaLoadout loadout : arenaLoadouts.values()) {
            arenaLoadoutList.add(writeArenaLoadout(loadout));
        }
        nbt.method_10566("ArenaLoadouts", arenaLoadoutList);

        class_2499 selectedList = new class_2499();
        for (Map.Entry<UUID, Map<String, String>> entry : selectedTrials.entrySet()) {
            class_2487 e = new class_2487();
            e.method_25927("Player", entry.getKey());
            class_2499 values = new class_2499();
            for (Map.Entry<String, String> selection : entry.getValue().entrySet()) {
                class_2487 row = new class_2487();
                row.method_10582("Type", selection.getKey());
                row.method_10582("Trial", selection.getValue());
                values.add(row);
            }
            e.method_10566("Values", values);
            selectedList.add(e);
        }
        nbt.method_10566("SelectedTrials", selectedList);

        class_2499 equippedList = new class_2499();
        for (Map.Entry<String, String> entry : equippedTrials.entrySet()) {
            class_2487 e = new class_2487();
            e.method_10582("Key", entry.getKey());
            e.method_10582("Trial", entry.getValue());
            equippedList.add(e);
        }
        nbt.method_10566("EquippedTrials", equippedList);
        return nbt;
    }

    /**
     * Writes every has flag explicitly, so readTrial never needs its coordinate fallback for
     * trials saved here. unlockCost is floored at 0.
     */
    private static class_2487 writeTrial(TrialDefinition def) {
        class_2487 e = new class_2487();
        e.method_10582("Id", def.id); e.method_10582("Type", def.type); e.method_10582("Dimension", def.dimension);
        e.method_10556("HasStart", def.hasStart);
        e.method_10569("StartX", def.startX); e.method_10569("StartY", def.startY); e.method_10569("StartZ", def.startZ);
        e.method_10556("HasFinish", def.hasFinish);
        e.method_10569("FinishX", def.finishX); e.method_10569("FinishY", def.finishY); e.method_10569("FinishZ", def.finishZ);
        e.method_10556("HasReset", def.hasReset);
        e.method_10569("ResetX", def.resetX); e.method_10569("ResetY", def.resetY); e.method_10569("ResetZ", def.resetZ);
        e.method_10569("VoidY", def.voidY);
        e.method_10556("HasArcheryStart", def.hasArcheryStart);
        e.method_10569("ArcheryStartX", def.archeryStartX); e.method_10569("ArcheryStartY", def.archeryStartY); e.method_10569("ArcheryStartZ", def.archeryStartZ);
        e.method_10556("HasFishingStart", def.hasFishingStart);
        e.method_10569("FishingStartX", def.fishingStartX); e.method_10569("FishingStartY", def.fishingStartY); e.method_10569("FishingStartZ", def.fishingStartZ);
        e.method_10569("TimeSeconds", def.timeSeconds);
        e.method_10569("UnlockCost", Math.max(0, def.unlockCost));
        class_2499 cps = new class_2499();
        for (int[] p : def.checkpoints) cps.add(posNbt(p));
        e.method_10566("Checkpoints", cps);
        class_2499 targets = new class_2499();
        for (int[] p : def.targets) targets.add(posNbt(p));
        e.method_10566("Targets", targets);
        class_2499 movingTargets = new class_2499();
        for (MovingTargetDefinition target : def.movingTargets) movingTargets.add(movingTargetNbt(target));
        e.method_10566("MovingTargets", movingTargets);
        return e;
    }
    /**
     * Missing array elements are written as 0, so a short array still yields a full position.
     */
    private static class_2487 posNbt(int[] p) { class_2487 n = new class_2487(); n.method_10569("X", p.length > 0 ? p[0] : 0); n.method_10569("Y", p.length > 1 ? p[1] : 0); n.method_10569("Z", p.length > 2 ? p[2] : 0); return n; }
    /**
     * Applies the same floors that readMovingTarget uses: a blank axis becomes "x", range is at
     * least 1 and speedTicks at least 20.
     */
    private static class_2487 movingTargetNbt(MovingTargetDefinition target) { class_2487 n = new class_2487(); n.method_10569("X", target.x); n.method_10569("Y", target.y); n.method_10569("Z", target.z); n.method_10582("Axis", target.axis == null || target.axis.isBlank() ? "x" : target.axis); n.method_10569("Range", Math.max(1, target.range)); n.method_10569("SpeedTicks", Math.max(20, target.speedTicks)); return n; }

    /**
     * The arena id is normalized and each number floored on write. A record without a player is
     * written without the Player key, and fromNbt then skips it.
     */
    private static class_2487 writeArenaProgress(ArenaPlayerProgress progress) {
        class_2487 e = new class_2487();
        if (progress.player != null) e.method_25927("Player", progress.player);
        e.method_10582("ArenaId", normalizeArenaId(progress.arenaId));
        e.method_10569("HighestWaveReached", Math.max(0, progress.highestWaveReached));
        e.method_10569("HighestWaveCompleted", Math.max(0, progress.highestWaveCompleted));
        e.method_10569("HighestCompletedCheckpointWave", Math.max(0, progress.highestCompletedCheckpointWave));
        e.method_10569("NextGameStartWave", Math.max(1, progress.nextGameStartWave));
        e.method_10569("SameGameCheckpointWave", Math.max(0, progress.sameGameCheckpointWave));
        e.method_10569("HighestCompletedMajorBossWave", Math.max(0, progress.highestCompletedMajorBossWave));
        e.method_10556("ArenaAccessPurchased", progress.arenaAccessPurchased);
        class_2499 starts = new class_2499();
        for (Integer wave : progress.unlockedStartWaves) {
            if (wave == null) continue;
            class_2487 row = new class_2487();
            row.method_10569("Wave", Math.max(1, wave));
            starts.add(row);
        }
        e.method_10566("UnlockedStartWaves", starts);
        return e;
    }
    /**
     * Splits enchantment keys back into target and enchantment on '|'. Entries with a blank part
     * or a level of 0 or below are not written.
     */
    private static class_2487 writeArenaLoadout(ArenaLoadout loadout) {
        class_2487 e = new class_2487();
        if (loadout.player != null) e.method_25927("Player", loadout.player);
        e.method_10569("SwordLevel", Math.max(0, loadout.swordLevel));
        e.method_10569("HelmetLevel", Math.max(0, loadout.helmetLevel));
        e.method_10569("ChestplateLevel", Math.max(0, loadout.chestplateLevel));
        e.method_10569("LeggingsLevel", Math.max(0, loadout.leggingsLevel));
        e.method_10569("BootsLevel", Math.max(0, loadout.bootsLevel));
        e.method_10556("BowPurchased", loadout.bowPurchased);
        class_2499 enchantments = new class_2499();
        for (Map.Entry<String, Integer> entry : loadout.enchantmentLevels.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue() <= 0) continue;
            // The -1 limit keeps empty trailing parts, so a key like "sword|" splits into two
            // parts and is then rejected by the blank test below.
            String[] parts = entry.getKey().split("\\|", -1);
            if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) continue;
            class_2487 row = new class_2487();
            row.method_10582("Target", parts[0]);
            row.method_10582("Enchantment", parts[1]);
            row.method_10569("Level", Math.max(1, entry.getValue()));
            enchantments.add(row);
        }
        e.method_10566("Enchantments", enchantments);
        return e;
    }

    /**
     * The id is normalized and a null dimension is written as "".
     */
    private static class_2487 writeArenaDefinition(ArenaDefinition def) {
        class_2487 e = new class_2487();
        e.method_10582("Id", normalizeArenaId(def.id));
        e.method_10582("Dimension", def.dimension == null ? "" : def.dimension);
        e.method_10556("CustomLayout", def.customLayout);

        e.method_10556("HasCenter", def.hasCenter);
        e.method_10569("CenterX", def.centerX);
        e.method_10569("CenterY", def.centerY);
        e.method_10569("CenterZ", def.centerZ);

        e.method_10556("HasTeleport", def.hasTeleport);
        e.method_10549("TeleportX", def.teleportX);
        e.method_10549("TeleportY", def.teleportY);
        e.method_10549("TeleportZ", def.teleportZ);
        e.method_10548("TeleportYaw", def.teleportYaw);
        e.method_10548("TeleportPitch", def.teleportPitch);
        return e;
    }

    /**
     * Rebuilds the store from saved data. Each section is read only when its list is present, so a
     * save lacking a section loads with that map empty. Entries missing their player or id are
     * skipped instead of failing the whole load.
     */
    public static DreamStateStore fromNbt(class_2487 nbt) {
        DreamStateStore st = new DreamStateStore();
        st.nextRegionIndex = nbt.method_10550("NextRegionIndex");
        if (nbt.method_10573("Owners", 9)) {
            class_2499 list = nbt.method_10554("Owners", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Owner")) continue;
                DreamOwner owner = new DreamOwner();
                owner.owner = e.method_25926("Owner");
                owner.lastKnownName = e.method_10558("LastKnownName");
                owner.regionIndex = e.method_10550("RegionIndex");
                owner.templateName = e.method_10558("TemplateName");
                // A blank template falls back to the config default, and the version is kept at 1
                // or more.
                if (owner.templateName.isBlank()) owner.templateName = DreamWorldConfig.get().dreamWorld.defaultTemplate;
                owner.templateVersion = Math.max(1, e.method_10550("TemplateVersion"));
                owner.generated = e.method_10577("Generated");
                // Without an InitialResetDone key, the flag copies generated.
                owner.initialResetDone = e.method_10545("InitialResetDone") ? e.method_10577("InitialResetDone") : owner.generated;
                if (e.method_10545("SpawnOffsetX")) owner.spawnOffsetX = e.method_10550("SpawnOffsetX");
                if (e.method_10545("SpawnOffsetY")) owner.spawnOffsetY = e.method_10550("SpawnOffsetY");
                if (e.method_10545("SpawnOffsetZ")) owner.spawnOffsetZ = e.method_10550("SpawnOffsetZ");
                if (e.method_10545("SpawnYaw")) owner.spawnYaw = e.method_10583("SpawnYaw");
                if (e.method_10545("SpawnPitch")) owner.spawnPitch = e.method_10583("SpawnPitch");
                st.owners.put(owner.owner, owner);
                // Keeps nextRegionIndex above every loaded region. An owner at slot 7 forces the
                // next new owner to slot 8 or later, even if the saved counter was lower.
                st.nextRegionIndex = Math.max(st.nextRegionIndex, owner.regionIndex + 1);
            }
        }
        if (nbt.method_10573("PlayerStates", 9)) {
            class_2499 list = nbt.method_10554("PlayerStates", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Player")) continue;
                DreamPlayerState ps = new DreamPlayerState();
                ps.player = e.method_25926("Player");
                if (e.method_25928("Owner")) ps.owner = e.method_25926("Owner");
                ps.ownerName = e.method_10558("OwnerName"); ps.sourceRoomTag = e.method_10558("SourceRoomTag"); ps.sourceDimension = e.method_10558("SourceDimension");
                ps.wakeX = e.method_10574("WakeX"); ps.wakeY = e.method_10574("WakeY"); ps.wakeZ = e.method_10574("WakeZ");
                ps.wakeYaw = e.method_10583("WakeYaw"); ps.wakePitch = e.method_10583("WakePitch");
                ps.inDream = e.method_10577("InDream");
                ps.mainInventorySaved = e.method_10577("MainInventorySaved");
                ps.archeryStarterInitialized = e.method_10577("ArcheryStarterInitialized");
                if (e.method_10573("MainInventory", 9)) ps.mainInventory = e.method_10554("MainInventory", 10).method_10612();
                if (e.method_10573("DreamInventory", 9)) ps.dreamInventory = e.method_10554("DreamInventory", 10).method_10612();
                st.playerStates.put(ps.player, ps);
            }
        }
        if (nbt.method_10573("PausedParkour", 9)) {
            class_2499 list = nbt.method_10554("PausedParkour", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Player")) continue;
                PausedParkourState state = new PausedParkourState();
                state.player = e.method_25926("Player");
                // Reduces the trial id to its base id, the same form setPausedParkour stores.
                state.trialId = baseTrialId(e.method_10558("TrialId"));
                state.elapsedTicks = Math.max(0L, e.method_10537("ElapsedTicks"));
                state.checkpoint = Math.max(0, e.method_10550("Checkpoint"));
                // A missing Active key counts as active, and only active entries with a trial id
                // are kept.
                state.active = !e.method_10545("Active") || e.method_10577("Active");
                if (state.active && state.trialId != null && !state.trialId.isBlank()) {
                    st.pausedParkour.put(state.player, state);
                }
            }
        }
        if (nbt.method_10573("Coins", 9)) {
            class_2499 list = nbt.method_10554("Coins", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                // Coins are loaded as saved, without the 0 floor that setCoins applies.
                if (e.method_25928("Player")) st.coins.put(e.method_25926("Player"), e.method_10550("Coins"));
            }
        }
        if (nbt.method_10573("Trials", 9)) {
            class_2499 list = nbt.method_10554("Trials", 10);
            for (int i = 0; i < list.size(); i++) {
                TrialDefinition def = readTrial(list.method_10602(i));
                if (!def.id.isBlank()) st.trials.put(def.id, def);
            }
        }
        // ParkourBests fills both maps, and TrialBests is read afterwards, so a TrialBests value
        // with the same key overwrites the parkour copy.
        if (nbt.method_10573("ParkourBests", 9)) {
            class_2499 list = nbt.method_10554("ParkourBests", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                st.parkourPersonalBests.put(e.method_10558("Key"), e.method_10537("Ticks"));
                st.trialPersonalBests.put(e.method_10558("Key"), e.method_10537("Ticks"));
            }
        }
        if (nbt.method_10573("TrialBests", 9)) {
            class_2499 list = nbt.method_10554("TrialBests", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                st.trialPersonalBests.put(e.method_10558("Key"), e.method_10537("Value"));
            }
        }
        if (nbt.method_10573("TrialLeaderboards", 9)) {
            class_2499 list = nbt.method_10554("TrialLeaderboards", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                String trialId = e.method_10558("TrialId");
                if (trialId.isBlank()) continue;
                st.trialLeaderboardSpots.put(trialId, TrialLeaderboardSpot.fromNbt(e));
                st.trialLeaderboardSnapshots.put(trialId, e.method_10558("Snapshot"));
            }
        }
        if (nbt.method_10573("UnlockedTrials", 9)) {
            class_2499 list = nbt.method_10554("UnlockedTrials", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Player")) continue;
                Set<String> ids = new HashSet<>();
                if (e.method_10573("Trials", 9)) {
                    class_2499 idsList = e.method_10554("Trials", 10);
                    for (int j = 0; j < idsList.size(); j++) {
                        String id = idsList.method_10602(j).method_10558("Id");
                        if (!id.isBlank()) ids.add(id);
                    }
                }
                // A player with no stored ids still gets an empty set.
                st.unlockedTrials.put(e.method_25926("Player"), ids);
            }
        }
        if (nbt.method_10573("FishingQuests", 9)) {
            class_2499 list = nbt.method_10554("FishingQuests", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Player")) continue;
                FishingQuestState q = new FishingQuestState();
                q.questIndex = e.method_10550("QuestIndex");
                q.active = e.method_10577("Active");
                q.completed = e.method_10550("Completed");
                st.fishingQuests.put(e.method_25926("Player"), q);
            }
        }
        if (nbt.method_10573("FishingRodTiers", 9)) {
            class_2499 list = nbt.method_10554("FishingRodTiers", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (e.method_25928("Player")) st.fishingRodTiers.put(e.method_25926("Player"), e.method_10550("Tier"));
            }
        }
        if (nbt.method_10573("ArenaProgress", 9)) {
            class_2499 list = nbt.method_10554("ArenaProgress", 10);
            for (int i = 0; i < list.size(); i++) {
                ArenaPlayerProgress progress = readArenaProgress(list.method_10602(i));
                if (progress.player == null) continue;
                // Each record is normalized against the current config and filed under arenaKey,
                // so if two saved rows have the same player and arena only the later one is kept.
                normalizeArenaProgress(progress, arenaCheckpointEvery(), arenaMajorBossEvery());
                st.arenaProgress.put(arenaKey(progress.player, progress.arenaId), progress);
            }
        }
        if (nbt.method_10573("ArenaDefinitions", 9)) {
            class_2499 list = nbt.method_10554("ArenaDefinitions", 10);
            for (int i = 0; i < list.size(); i++) {
                ArenaDefinition def = readArenaDefinition(list.method_10602(i));
                if (!def.id.isBlank()) st.arenaDefinitions.put(def.id, def);
            }
        }
        if (nbt.method_10573("ArenaLoadouts", 9)) {
            class_2499 list = nbt.method_10554("ArenaLoadouts", 10);
            for (int i = 0; i < list.size(); i++) {
                ArenaLoadout loadout = readArenaLoadout(list.method_10602(i));
                if (loadout.player != null) st.arenaLoadouts.put(loadout.player, loadout);
            }
        }
        if (nbt.method_10573("SelectedTrials", 9)) {
            class_2499 list = nbt.method_10554("SelectedTrials", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                if (!e.method_25928("Player")) continue;
                UUID player = e.method_25926("Player");
                class_2499 values = e.method_10554("Values", 10);
                Map<String, String> byType = new HashMap<>();
                for (int j = 0; j < values.size(); j++) {
                    class_2487 row = values.method_10602(j);
                    String type = row.method_10558("Type");
                    String trial = row.method_10558("Trial");
                    // Rows with a blank type or trial are dropped, and a player left with no rows
                    // gets no entry.
                    if (!type.isBlank() && !trial.isBlank()) byType.put(type, trial);
                }
                if (!byType.isEmpty()) st.selectedTrials.put(player, byType);
            }
        }
        if (nbt.method_10573("EquippedTrials", 9)) {
            class_2499 list = nbt.method_10554("EquippedTrials", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 e = list.method_10602(i);
                String key = e.method_10558("Key");
                String trial = e.method_10558("Trial");
                if (!key.isBlank() && !trial.isBlank()) st.equippedTrials.put(key, trial);
            }
        }
        return st;
    }

    private static ArenaPlayerProgress readArenaProgress(class_2487 e) {
        ArenaPlayerProgress progress = new ArenaPlayerProgress();
        if (e.method_25928("Player")) progress.player = e.method_25926("Player");
        progress.arenaId = normalizeArenaId(e.method_10558("ArenaId"));
        progress.highestWaveReached = Math.max(0, e.method_10550("HighestWaveReached"));
        progress.highestWaveCompleted = Math.max(0, e.method_10550("HighestWaveCompleted"));
        // -1 marks an absent checkpoint field. normalizeArenaProgress then replaces it with the
        // checkpoint derived from the completed wave.
        progress.highestCompletedCheckpointWave = e.method_10545("HighestCompletedCheckpointWave") ? e.method_10550("HighestCompletedCheckpointWave") : -1;
        progress.nextGameStartWave = Math.max(1, e.method_10550("NextGameStartWave"));
        progress.sameGameCheckpointWave = Math.max(0, e.method_10550("SameGameCheckpointWave"));
        progress.highestCompletedMajorBossWave = Math.max(0, e.method_10550("HighestCompletedMajorBossWave"));
        // Access stays false when the key is absent.
        progress.arenaAccessPurchased = e.method_10545("ArenaAccessPurchased") && e.method_10577("ArenaAccessPurchased");
        if (e.method_10573("UnlockedStartWaves", 9)) {
            class_2499 starts = e.method_10554("UnlockedStartWaves", 10);
            for (int i = 0; i < starts.size(); i++) {
                int wave = starts.method_10602(i).method_10550("Wave");
                if (wave > 0) progress.unlockedStartWaves.add(wave);
            }
        }
        // Start wave 1 is always allowed.
        progress.unlockedStartWaves.add(1);
        return progress;
    }
    private static ArenaDefinition readArenaDefinition(class_2487 e) {
        ArenaDefinition def = new ArenaDefinition();
        def.id = normalizeArenaId(e.method_10558("Id"));
        def.dimension = e.method_10558("Dimension");
        def.customLayout = e.method_10577("CustomLayout");
        def.hasCenter = e.method_10577("HasCenter");
        def.centerX = e.method_10550("CenterX");
        def.centerY = e.method_10550("CenterY");
        def.centerZ = e.method_10550("CenterZ");
        def.hasTeleport = e.method_10577("HasTeleport");
        def.teleportX = e.method_10574("TeleportX");
        def.teleportY = e.method_10574("TeleportY");
        def.teleportZ = e.method_10574("TeleportZ");
        def.teleportYaw = e.method_10583("TeleportYaw");
        def.teleportPitch = e.method_10583("TeleportPitch");
        return def;
    }

    /**
     * A missing Player key leaves the loadout's player null, and fromNbt then skips that loadout.
     */
    private static ArenaLoadout readArenaLoadout(class_2487 e) {
        ArenaLoadout loadout = new ArenaLoadout();
        if (e.method_25928("Player")) loadout.player = e.method_25926("Player");
        loadout.swordLevel = Math.max(0, e.method_10550("SwordLevel"));
        loadout.helmetLevel = Math.max(0, e.method_10550("HelmetLevel"));
        loadout.chestplateLevel = Math.max(0, e.method_10550("ChestplateLevel"));
        loadout.leggingsLevel = Math.max(0, e.method_10550("LeggingsLevel"));
        loadout.bootsLevel = Math.max(0, e.method_10550("BootsLevel"));
        loadout.bowPurchased = e.method_10545("BowPurchased") && e.method_10577("BowPurchased");
        if (e.method_10573("Enchantments", 9)) {
            class_2499 enchantments = e.method_10554("Enchantments", 10);
            for (int i = 0; i < enchantments.size(); i++) {
                class_2487 row = enchantments.method_10602(i);
                String target = row.method_10558("Target");
                String enchantment = row.method_10558("Enchantment");
                int level = Math.max(0, row.method_10550("Level"));
                if (!target.isBlank() && !enchantment.isBlank() && level > 0) {
                    // Goes through setEnchantmentLevel, so each key is rebuilt by enchantmentKey
                    // and non-positive levels are never stored.
                    loadout.setEnchantmentLevel(target, enchantment, level);
                }
            }
        }
        return loadout;
    }
    /**
     * Each has flag falls back to whether its coordinates are non-zero when the flag is absent.
     * StartX 0, StartY 64, StartZ 0 with no HasStart gives hasStart true; all zeros gives false.
     */
    private static TrialDefinition readTrial(class_2487 e) {
        TrialDefinition def = new TrialDefinition();
        def.id = e.method_10558("Id"); def.type = e.method_10558("Type"); def.dimension = e.method_10558("Dimension");
        def.startX = e.method_10550("StartX"); def.startY = e.method_10550("StartY"); def.startZ = e.method_10550("StartZ");
        def.hasStart = e.method_10545("HasStart") ? e.method_10577("HasStart") : (def.startX != 0 || def.startY != 0 || def.startZ != 0);
        def.finishX = e.method_10550("FinishX"); def.finishY = e.method_10550("FinishY"); def.finishZ = e.method_10550("FinishZ");
        def.hasFinish = e.method_10545("HasFinish") ? e.method_10577("HasFinish") : (def.finishX != 0 || def.finishY != 0 || def.finishZ != 0);
        def.resetX = e.method_10550("ResetX"); def.resetY = e.method_10550("ResetY"); def.resetZ = e.method_10550("ResetZ");
        def.hasReset = e.method_10545("HasReset") ? e.method_10577("HasReset") : (def.resetX != 0 || def.resetY != 0 || def.resetZ != 0);
        def.voidY = e.method_10550("VoidY");
        def.archeryStartX = e.method_10550("ArcheryStartX"); def.archeryStartY = e.method_10550("ArcheryStartY"); def.archeryStartZ = e.method_10550("ArcheryStartZ");
        def.hasArcheryStart = e.method_10545("HasArcheryStart") ? e.method_10577("HasArcheryStart") : (def.archeryStartX != 0 || def.archeryStartY != 0 || def.archeryStartZ != 0);
        def.fishingStartX = e.method_10550("FishingStartX"); def.fishingStartY = e.method_10550("FishingStartY"); def.fishingStartZ = e.method_10550("FishingStartZ");
        def.hasFishingStart = e.method_10545("HasFishingStart") ? e.method_10577("HasFishingStart") : (def.fishingStartX != 0 || def.fishingStartY != 0 || def.fishingStartZ != 0);
        def.timeSeconds = e.method_10550("TimeSeconds");
        // A zero, negative or missing time becomes 60 seconds.
        if (def.timeSeconds <= 0) def.timeSeconds = 60;
        def.unlockCost = Math.max(0, e.method_10550("UnlockCost"));
        // isAlwaysFreeTrial runs only after id and type are set, because it reads both.
        if (isAlwaysFreeTrial(def)) def.unlockCost = 0;
        if (e.method_10573("Checkpoints", 9)) { class_2499 cps = e.method_10554("Checkpoints", 10); for (int i = 0; i < cps.size(); i++) def.checkpoints.add(readPos(cps.method_10602(i))); }
        if (e.method_10573("Targets", 9)) { class_2499 targets = e.method_10554("Targets", 10); for (int i = 0; i < targets.size(); i++) def.targets.add(readPos(targets.method_10602(i))); }
        if (e.method_10573("MovingTargets", 9)) { class_2499 targets = e.method_10554("MovingTargets", 10); for (int i = 0; i < targets.size(); i++) def.movingTargets.add(readMovingTarget(targets.method_10602(i))); }
        return def;
    }
    private static int[] readPos(class_2487 n) { return new int[]{n.method_10550("X"), n.method_10550("Y"), n.method_10550("Z")}; }
    /**
     * Mirrors movingTargetNbt: a blank axis becomes "x", range is at least 1 and speedTicks at
     * least 20.
     */
    private static MovingTargetDefinition readMovingTarget(class_2487 n) { MovingTargetDefinition target = new MovingTargetDefinition(); target.x = n.method_10550("X"); target.y = n.method_10550("Y"); target.z = n.method_10550("Z"); target.axis = n.method_10558("Axis"); if (target.axis == null || target.axis.isBlank()) target.axis = "x"; target.range = Math.max(1, n.method_10550("Range")); target.speedTicks = Math.max(20, n.method_10550("SpeedTicks")); return target; }
}
