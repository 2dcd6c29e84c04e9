/*
 * Saves a selected region of a player's Dream area to disk and pastes it back at any Dream owner's
 * origin. A player marks two corners with setPos1 and setPos2, and snapshot writes each non-air
 * block as a line in blocks.mcfunction. It also writes the origin-relative bounds to
 * place.properties and nearby display anchors to displays.properties. Pasting reads those files
 * back: it fills the stored bounds with air, runs the block lines at the target origin, removes
 * loose entities, then re-registers the anchors and refreshes the displays. The two corner maps
 * are the only state shared between calls, so both corners must be set before a snapshot.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.dream.display.DreamDisplayState;
import com.example.clocktowerlevels.feedback.DelayedTasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Stores/pastes whole Dream place builds such as the Detective Hideout whiteboard room.
 *
 * Snapshot is region-shaped, not display-shaped: it records every non-air selected block relative to
 * the source Dream owner's origin, then restores that shape when the place is pasted.
 * The whiteboard/corkboard/library anchors that fall inside the same bounds are saved with it
 * and re-applied after the paste.
 */
public final class DreamPlaceBuildManager {
    /**
     * Canonical id that blank, "whiteboard", "hideout" and "detective_hideout" ids normalize to;
     * it is also used as the trial id for ownership checks.
     */
    public static final String DETECTIVE_HIDEOUT_ID = "whiteboard_script";
    /**
     * Applied by ensurePlaceTrial only when the trial's unlock cost is zero or negative, so a
     * positive cost already set is kept.
     */
    public static final int DETECTIVE_HIDEOUT_COST = 210;

    /**
     * Blocks of slack around the selection when deciding whether a display anchor belongs to the
     * snapshot.
     */
    private static final int DISPLAY_CAPTURE_MARGIN = 3;

    /**
     * Per-player selection corners keyed by player UUID, kept only in memory; a newer mark
     * overwrites the old one.
     */
    private static final Map<UUID, class_2338> POS1 = new HashMap<>();
    private static final Map<UUID, class_2338> POS2 = new HashMap<>();

    private DreamPlaceBuildManager() {}

    /**
     * Records the player's current block position as the first corner; a null player is ignored.
     */
    public static void setPos1(class_3222 player) {
        if (player != null) POS1.put(player.method_5667(), player.method_24515());
    }

    public static void setPos2(class_3222 player) {
        if (player != null) POS2.put(player.method_5667(), player.method_24515());
    }

    /**
     * Snapshots the current POS1/POS2 selection under the hideout id.
     */
    public static boolean snapshotDetectiveHideout(class_3222 player) {
        return snapshot(player, DETECTIVE_HIDEOUT_ID);
    }

    /**
     * previewWhiteboard is passed on to the display refresh after pasting.
     */
    public static boolean pasteDetectiveHideout(class_3222 player, boolean previewWhiteboard) {
        return pasteForPlayer(player, DETECTIVE_HIDEOUT_ID, previewWhiteboard);
    }

    /**
     * Pastes without the whiteboard preview; ownership is not checked here.
     */
    public static boolean applyPurchasedPlace(class_3222 player, String placeId) {
        return pasteForPlayer(player, placeId, false);
    }

    /**
     * Only these two files are required; a missing displays.properties just means no anchors get
     * applied.
     */
    public static boolean hasPlaceBuild(String placeId) {
        Path dir = placeRoot(placeId);
        return Files.exists(dir.resolve("blocks.mcfunction")) && Files.exists(dir.resolve("place.properties"));
    }

    /** Re-pastes the place builds the owner has unlocked. */
    public static void applyUnlockedPlacesForOwner(MinecraftServer server, class_3218 level, DreamStateStore.DreamOwner owner) {
        // Only the Detective Hideout is checked and pasted, without refreshing displays.
        if (server == null || level == null || owner == null || owner.owner == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        if (!ownsPlace(store, owner.owner, DETECTIVE_HIDEOUT_ID)) return;
        pasteForOwner(server, level, owner, DETECTIVE_HIDEOUT_ID, false, false);
    }

    public static boolean ownsPlace(DreamStateStore store, UUID player, String placeId) {
        if (store == null || player == null) return false;
        // Both sides are normalized, so an unlocked "hideout" entry matches a request for
        // "whiteboard_script".
        String wanted = normalizePlaceId(placeId);
        for (String id : store.unlockedTrials(player)) {
            if (wanted.equals(normalizePlaceId(id))) return true;
        }
        return false;
    }

    private static boolean snapshot(class_3222 player, String placeId) {
        // Snapshots only work from inside the Dream, because block offsets are taken relative to a
        // Dream owner's origin.
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        class_2338 p1 = POS1.get(player.method_5667());
        class_2338 p2 = POS2.get(player.method_5667());
        if (p1 == null || p2 == null) return false;

        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null || owner.origin() == null) return false;

        class_3218 level = player.method_51469();
        class_2338 origin = owner.origin();
        // Stored bounds are offsets from the origin, so a paste can place the same shape under a
        // different owner.
        Bounds bounds = boundsRelativeToOrigin(p1, p2, origin);
        long volume = DreamStructureIO.volume(new class_2338(bounds.minX, bounds.minY, bounds.minZ),
                new class_2338(bounds.maxX, bounds.maxY, bounds.maxZ));
        // The configured limit is clamped to at least 1, so a zero or negative setting still
        // rejects anything larger than one block.
        long maxSnapshotBlocks = Math.max(1L, DreamWorldConfig.get().dreamWorld.maxSnapshotBlocks);
        if (volume > maxSnapshotBlocks) {
            player.method_7353(class_2561.method_43470("Detective Hideout snapshot is too large: " + volume + " blocks. Max: " + maxSnapshotBlocks + ". Increase dreamWorld.maxSnapshotBlocks if needed.").method_27692(class_124.field_1061), false);
            return false;
        }

        String id = normalizePlaceId(placeId);
        Path dir = placeRoot(id);
        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream place build snapshot: " + id);
            lines.add("# Commands run at the current Dream owner's region origin.");
            lines.add("# Blocks with block-entity data, including command blocks and signs, keep their NBT.");

            // Counts written blocks for the report and the nonAirBlocks property; air is not
            // counted.
            int placed = 0;
            // The loop walks absolute world coordinates, while setblockLine is given the origin to
            // write relative positions.
            int minX = Math.min(p1.method_10263(), p2.method_10263());
            int minY = Math.min(p1.method_10264(), p2.method_10264());
            int minZ = Math.min(p1.method_10260(), p2.method_10260());
            int maxX = Math.max(p1.method_10263(), p2.method_10263());
            int maxY = Math.max(p1.method_10264(), p2.method_10264());
            int maxZ = Math.max(p1.method_10260(), p2.method_10260());
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        class_2338 source = new class_2338(x, y, z);
                        // Air is skipped to keep the file small; pasting clears the bounds to air
                        // first, so the gaps still end up empty.
                        if (level.method_8320(source).method_26215()) continue;
                        lines.add(DreamStructureIO.setblockLine(level, source, level.method_8320(source), origin));
                        placed++;
                    }
                }
            }
            // Overwrites any earlier snapshot with the same id.
            Files.write(dir.resolve("blocks.mcfunction"), lines, StandardCharsets.UTF_8);

            Properties props = new Properties();
            props.setProperty("id", id);
            props.setProperty("sourceOwner", owner.owner.toString());
            props.setProperty("sourceDimension", level.method_27983().method_29177().toString());
            props.setProperty("minX", Integer.toString(bounds.minX));
            props.setProperty("minY", Integer.toString(bounds.minY));
            props.setProperty("minZ", Integer.toString(bounds.minZ));
            props.setProperty("maxX", Integer.toString(bounds.maxX));
            props.setProperty("maxY", Integer.toString(bounds.maxY));
            props.setProperty("maxZ", Integer.toString(bounds.maxZ));
            props.setProperty("nonAirBlocks", Integer.toString(placed));
            try (OutputStream out = Files.newOutputStream(dir.resolve("place.properties"))) {
                props.store(out, "Clocktower Dream place build");
            }

            // Run after the block files are written; an IOException here is caught below and makes
            // the whole snapshot fail, even though the block files are already on disk.
            int displayCount = snapshotDisplaySpots(player.method_5682(), dir, owner, p1, p2);
            // Makes sure a "place" trial exists for this id so it can be unlocked and checked with
            // ownsPlace.
            ensurePlaceTrial(store, id);
            if (displayCount > 0) DreamDisplayManager.refreshOwnerDisplays(player.method_5682(), level, owner, true);

            // The message is green when anchors were captured and yellow otherwise, and the extra
            // hint below is only shown when none were found.
            player.method_7353(class_2561.method_43470("Snapshot Detective Hideout with " + placed + " block(s)" +
                    " and " + displayCount + " Dream display anchor(s).").method_27692(displayCount > 0 ? class_124.field_1060 : class_124.field_1054), false);
            if (displayCount == 0) {
                player.method_7353(class_2561.method_43470("No whiteboard/corkboard/library display anchors were inside the selection. Run the display set commands, then snapshot again if this is unexpected.").method_27692(class_124.field_1054), false);
            }
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot Dream place build {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    private static boolean pasteForPlayer(class_3222 player, String placeId, boolean previewWhiteboard) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        class_3218 level = DreamTeleportManager.dreamWorld(player.method_5682());
        if (owner == null || level == null) return false;
        return pasteForOwner(player.method_5682(), level, owner, placeId, previewWhiteboard, true);
    }

    /**
     * Refuses to paste unless both blocks.mcfunction and place.properties exist;
     * displays.properties stays optional.
     */
    private static boolean pasteForOwner(MinecraftServer server, class_3218 level, DreamStateStore.DreamOwner owner, String placeId, boolean previewWhiteboard, boolean refreshDisplays) {
        if (server == null || level == null || owner == null || owner.origin() == null) return false;
        String id = normalizePlaceId(placeId);
        Path dir = placeRoot(id);
        Path blocks = dir.resolve("blocks.mcfunction");
        Properties props = loadProperties(dir.resolve("place.properties"));
        if (!Files.exists(blocks) || props == null) return false;

        // Missing bound keys default to 0, so a properties file with no bounds clears only the
        // single block at the origin.
        Bounds bounds = new Bounds(
                intProp(props, "minX", 0), intProp(props, "minY", 0), intProp(props, "minZ", 0),
                intProp(props, "maxX", 0), intProp(props, "maxY", 0), intProp(props, "maxZ", 0));
        try {
            // Clearing the whole box first removes blocks placed since the snapshot, since the
            // block lines only set non-air blocks.
            DreamStructureIO.chunkedFillAir(server, level, bounds.min(owner.origin()), bounds.max(owner.origin()));
            // Entities are cleared both after the fill and after the paste, catching anything left
            // by the blocks being removed and then placed.
            cleanupDrops(level, bounds.min(owner.origin()), bounds.max(owner.origin()));
            DreamStructureIO.runLines(server, level, owner.origin(), Files.readAllLines(blocks, StandardCharsets.UTF_8));
            cleanupDrops(level, bounds.min(owner.origin()), bounds.max(owner.origin()));

            // Anchors are set before the refresh so the displays appear at the pasted positions.
            int displayCount = applyDisplaySpots(server, owner, dir.resolve("displays.properties"));
            if (refreshDisplays) {
                DreamDisplayManager.refreshOwnerDisplays(server, level, owner, previewWhiteboard);
                // Refreshes once now and once more through DelayedTasks after a delay of 2, after
                // the first refresh has had time to settle.
                DelayedTasks.runAfter(2, () -> DreamDisplayManager.refreshOwnerDisplays(server, level, owner, previewWhiteboard));
            }
            ClocktowerLevelsMod.LOGGER.info("[{}] pasted Dream place build {} for {} with {} display anchor(s)", "clocktower_levels", id, owner.owner, displayCount);
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to paste Dream place build {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Captures the owner's enabled anchors for the four kinds that sit inside the selection plus
     * DISPLAY_CAPTURE_MARGIN, and returns how many were written.
     */
    private static int snapshotDisplaySpots(MinecraftServer server, Path dir, DreamStateStore.DreamOwner sourceOwner, class_2338 p1, class_2338 p2) throws IOException {
        if (server == null || dir == null || sourceOwner == null || sourceOwner.origin() == null) return 0;
        DreamDisplayState state = DreamDisplayState.get(server);
        Properties displays = new Properties();
        int index = 0;
        for (String kind : List.of("whiteboard", "corkboard", "case_library", "script_library")) {
            DreamDisplayState.Spot spot = state.getSpot(kind, sourceOwner.owner);
            if (spot == null || !spot.enabled) continue;
            // Precise spots keep their exact vector; block spots are converted from their block
            // anchor, and both are then reduced to a block for the bounds test.
            class_243 absVec = spot.precise ? spot.absoluteVec(sourceOwner.origin()) : class_243.method_24953(spot.absolute(sourceOwner.origin()));
            class_2338 absBlock = class_2338.method_49637(absVec.field_1352, absVec.field_1351, absVec.field_1350);
            // With a margin of 3 and a selection spanning x 10 to 20, anchors from x 7 to 23 pass.
            if (!insideExpanded(absBlock, p1, p2, DISPLAY_CAPTURE_MARGIN)) continue;

            // index only advances for captured spots, so the keys run display.0 to
            // display.(count-1) without gaps, which applyDisplaySpots relies on.
            String base = "display." + index++ + ".";
            displays.setProperty(base + "kind", kind);
            displays.setProperty(base + "precise", Boolean.toString(spot.precise));
            if (spot.precise) {
                displays.setProperty(base + "pos", relDoublePos(absVec.field_1352, absVec.field_1351, absVec.field_1350, sourceOwner.origin()));
                // Writes the spot back as an owner anchor at the same absolute position before the
                // global anchor of this kind is cleared.
                state.setOwnerSpot(sourceOwner.owner, kind, sourceOwner.origin(), absVec, spot.yaw);
            } else {
                displays.setProperty(base + "pos", relPos(absBlock.method_10263(), absBlock.method_10264(), absBlock.method_10260(), sourceOwner.origin()));
                state.setOwnerSpot(sourceOwner.owner, kind, sourceOwner.origin(), absBlock, spot.yaw);
            }
            displays.setProperty(base + "yaw", Float.toString(spot.yaw));

            // Once captured as an owner anchor, the global anchor of this kind is cleared.
            state.clearSpot(kind);
        }
        // The count lets the reader loop over entries without scanning keys.
        displays.setProperty("count", Integer.toString(index));
        try (OutputStream out = Files.newOutputStream(dir.resolve("displays.properties"))) {
            displays.store(out, "Clocktower Dream place build display anchors");
        }
        return index;
    }

    /**
     * Re-creates each stored anchor at the target owner's origin and returns how many were set.
     */
    private static int applyDisplaySpots(MinecraftServer server, DreamStateStore.DreamOwner owner, Path file) {
        Properties displays = loadProperties(file);
        if (server == null || owner == null || owner.origin() == null || displays == null) return 0;
        DreamDisplayState state = DreamDisplayState.get(server);
        int count = intProp(displays, "count", 0);
        int applied = 0;
        for (int i = 0; i < count; i++) {
            String base = "display." + i + ".";
            // Entries whose kind is unknown after cleaning are skipped without counting.
            String kind = DreamDisplayState.cleanKind(displays.getProperty(base + "kind", ""));
            if (!DreamDisplayState.isValidKind(kind)) continue;
            String[] parts = displays.getProperty(base + "pos", "").split(",");
            // Positions need three comma-separated parts; shorter values are skipped.
            if (parts.length < 3) continue;
            // A malformed number throws NumberFormatException, which skips only that entry,
            // leaving applied lower than count.
            try {
                // Precise entries keep fractional offsets; others are parsed as integers and added
                // to the origin block.
                if (boolProp(displays, base + "precise", false)) {
                    class_243 pos = new class_243(
                            owner.origin().method_10263() + Double.parseDouble(parts[0]),
                            owner.origin().method_10264() + Double.parseDouble(parts[1]),
                            owner.origin().method_10260() + Double.parseDouble(parts[2]));
                    state.setOwnerSpot(owner.owner, kind, owner.origin(), pos, floatProp(displays, base + "yaw", 0f));
                } else {
                    class_2338 pos = owner.origin().method_10069(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    state.setOwnerSpot(owner.owner, kind, owner.origin(), pos, floatProp(displays, base + "yaw", 0f));
                }
                applied++;
            } catch (NumberFormatException ignored) {
            }
        }
        return applied;
    }

    /**
     * Creates or fixes the trial entry so the place can be bought; the type is forced to "place"
     * even when an existing entry had another type.
     */
    private static void ensurePlaceTrial(DreamStateStore store, String placeId) {
        if (store == null) return;
        String id = normalizePlaceId(placeId);
        DreamStateStore.TrialDefinition def = store.getOrCreateTrial(id, "place");
        def.type = "place";
        if (DETECTIVE_HIDEOUT_ID.equals(id) && def.unlockCost <= 0) def.unlockCost = DETECTIVE_HIDEOUT_COST;
        store.method_80();
    }

    /**
     * Prefers the owner whose Dream region contains the player's position, then falls back to the
     * owner recorded in the player's state.
     */
    private static DreamStateStore.DreamOwner ownerFor(class_3222 player, DreamStateStore store) {
        if (player == null || store == null) return null;
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner != null) return owner;
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        return state == null || state.owner == null ? null : store.getOwner(state.owner);
    }

    /**
     * With corners (105,64,210) and (100,70,200) and origin (100,60,200), this gives min (0,4,0)
     * and max (5,10,10).
     */
    private static Bounds boundsRelativeToOrigin(class_2338 p1, class_2338 p2, class_2338 origin) {
        int minX = Math.min(p1.method_10263(), p2.method_10263()) - origin.method_10263();
        int minY = Math.min(p1.method_10264(), p2.method_10264()) - origin.method_10264();
        int minZ = Math.min(p1.method_10260(), p2.method_10260()) - origin.method_10260();
        int maxX = Math.max(p1.method_10263(), p2.method_10263()) - origin.method_10263();
        int maxY = Math.max(p1.method_10264(), p2.method_10264()) - origin.method_10264();
        int maxZ = Math.max(p1.method_10260(), p2.method_10260()) - origin.method_10260();
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * A negative margin is treated as 0, so the box is never shrunk.
     */
    private static boolean insideExpanded(class_2338 pos, class_2338 p1, class_2338 p2, int margin) {
        if (pos == null || p1 == null || p2 == null) return false;
        int minX = Math.min(p1.method_10263(), p2.method_10263()) - Math.max(0, margin);
        int minY = Math.min(p1.method_10264(), p2.method_10264()) - Math.max(0, margin);
        int minZ = Math.min(p1.method_10260(), p2.method_10260()) - Math.max(0, margin);
        int maxX = Math.max(p1.method_10263(), p2.method_10263()) + Math.max(0, margin);
        int maxY = Math.max(p1.method_10264(), p2.method_10264()) + Math.max(0, margin);
        int maxZ = Math.max(p1.method_10260(), p2.method_10260()) + Math.max(0, margin);
        return pos.method_10263() >= minX && pos.method_10263() <= maxX
                && pos.method_10264() >= minY && pos.method_10264() <= maxY
                && pos.method_10260() >= minZ && pos.method_10260() <= maxZ;
    }

    /**
     * Removes every class_1542 entity in the box; the predicate accepts all of them.
     */
    private static void cleanupDrops(class_3218 level, class_2338 a, class_2338 b) {
        if (level == null || a == null || b == null) return;
        // The box reaches 2 below the minimum corner and 3 past the maximum corner, because block
        // coordinates mark a block's lower corner. For corners (0,0,0) and (4,4,4) it spans -2 to
        // 7 on each axis.
        class_238 box = new class_238(
                Math.min(a.method_10263(), b.method_10263()) - 2.0, Math.min(a.method_10264(), b.method_10264()) - 2.0, Math.min(a.method_10260(), b.method_10260()) - 2.0,
                Math.max(a.method_10263(), b.method_10263()) + 3.0, Math.max(a.method_10264(), b.method_10264()) + 3.0, Math.max(a.method_10260(), b.method_10260()) + 3.0);
        level.method_8390(class_1542.class, box, e -> true).forEach(class_1297::method_31472);
        // A second pass after a delay of 2 catches entities that appear after the paste finishes.
        DelayedTasks.runAfter(2, () -> level.method_8390(class_1542.class, box, e -> true).forEach(class_1297::method_31472));
    }

    /**
     * Null is treated as empty, and blank input and the listed aliases map to
     * DETECTIVE_HIDEOUT_ID.
     */
    private static String normalizePlaceId(String placeId) {
        String base = DreamStateStore.baseTrialId(placeId == null ? "" : placeId).trim().toLowerCase(Locale.ROOT);
        base = base.replace('-', '_').replace(' ', '_');
        if (base.isBlank() || base.equals("whiteboard") || base.equals("detective_hideout") || base.equals("hideout")) return DETECTIVE_HIDEOUT_ID;
        // Any character outside a-z, 0-9, '_', '.', ':' and '-' becomes '_', so "room#2" turns
        // into "room_2".
        return base.replaceAll("[^a-z0-9_.:-]", "_");
    }

    private static Path placeRoot(String placeId) {
        // The id is normalized again here, so callers may pass a raw id.
        return DreamWorldConfig.pristineRoot().resolve("place-builds").resolve(normalizePlaceId(placeId));
    }

    /**
     * Returns null when the file is missing or cannot be read, and callers treat null as no data.
     */
    private static Properties loadProperties(Path path) {
        if (path == null || !Files.exists(path)) return null;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
            return props;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A non-numeric value, or null props causing an exception, falls back to def.
     */
    private static int intProp(Properties props, String key, int def) {
        try { return Integer.parseInt(props.getProperty(key, Integer.toString(def))); }
        catch (Exception e) { return def; }
    }

    private static boolean boolProp(Properties props, String key, boolean def) {
        if (props == null) return def;
        return Boolean.parseBoolean(props.getProperty(key, Boolean.toString(def)));
    }

    /**
     * Unparseable or missing values fall back to def, as in intProp.
     */
    private static float floatProp(Properties props, String key, float def) {
        try { return Float.parseFloat(props.getProperty(key, Float.toString(def))); }
        catch (Exception e) { return def; }
    }

    /**
     * Block (103,65,198) with origin (100,60,200) is written as "3,5,-2".
     */
    private static String relPos(int x, int y, int z, class_2338 origin) {
        return (x - origin.method_10263()) + "," + (y - origin.method_10264()) + "," + (z - origin.method_10260());
    }

    private static String relDoublePos(double x, double y, double z, class_2338 origin) {
        return (x - origin.method_10263()) + "," + (y - origin.method_10264()) + "," + (z - origin.method_10260());
    }

    /**
     * Offsets from an owner origin; min and max turn them into world positions for a given origin.
     */
    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        class_2338 min(class_2338 origin) { return origin.method_10069(minX, minY, minZ); }
        class_2338 max(class_2338 origin) { return origin.method_10069(maxX, maxY, maxZ); }
    }
}
