/*
 * Builds, resets and deletes each owner's private region inside a shared Dream world, and turns a
 * built area back into a reusable template. A template is a directory under the pristine root. It
 * holds dream.mcfunction, a list of commands written relative to an anchor, plus properties files
 * for spawn, trials, NPCs, leaderboards, arenas and display spots, all stored as offsets from that
 * anchor. Generation clears the region, runs the commands at the owner's origin, then adds the
 * stored offsets to that origin and registers owner-scoped copies of trials, boards and arenas in
 * DreamStateStore. The snapshot methods walk a cube around a center and record the inverse by
 * subtracting the center.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.arena.NightmareArenaManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.dream.display.DreamDisplayState;
import com.example.clocktowerlevels.dream.trial.DreamTrialLeaderboard;
import com.example.clocktowerlevels.dream.trial.PuzzleTrial;
import com.example.clocktowerlevels.dream.trial.TrialManager;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Generates private Dream regions from pristine mcfunction templates and snapshots
 * builder-made Dream areas back into such templates.
 */
public final class DreamTemplateManager {
    /**
     * Only static methods are used, so no instance is ever made.
     */
    private DreamTemplateManager() {}

    /**
     * Returns the owner's record and generates its region from a template the first time it is
     * needed. A later call on an already generated record only returns it. firstTimeThisOwner also
     * requires initialResetDone to be false, so the delayed second reset is scheduled at most once
     * for a record, even if generated is later cleared and the region is rebuilt.
     */
    public static DreamStateStore.DreamOwner ensureGenerated(MinecraftServer server, UUID owner, String name) {
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner data = store.getOrCreateOwner(owner, name);
        boolean firstGeneration = !data.generated;
        boolean firstTimeThisOwner = firstGeneration && !data.initialResetDone;
        if (firstGeneration) {
            boolean created = resetFromPristine(server, owner, name);
            // The owner is fetched again after the reset, so the flag checks below read the
            // store's current record rather than the one fetched before resetFromPristine ran.
            data = store.getOrCreateOwner(owner, name);
            // created is false when there is no Dream world. In that case generated stays false
            // and the next call tries again, without setting initialResetDone or scheduling
            // anything.
            if (created && firstTimeThisOwner && !data.initialResetDone) {
                data.initialResetDone = true;
                store.method_80();
                // A blank or null name falls back to the record's lastKnownName. That name is only
                // used if the player is offline when the delayed task runs.
                scheduleInitialPostGenerationReset(server, owner, name == null || name.isBlank() ? data.lastKnownName : name);
            }
        }
        return data;
    }

    /**
     * After the first generation of a Dream owner, waits a while and then runs the normal
     * /clevel dream resetworld path once more. Only happens once per Dream owner.
     */
    private static void scheduleInitialPostGenerationReset(MinecraftServer server, UUID owner, String name) {
        // Keeps only ASCII letters, digits, underscore and hyphen, so "Night Owl!" becomes
        // "NightOwl". This keeps the name usable as a single command argument when the player is
        // offline.
        if (server == null || owner == null) return;
        String fallbackName = name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "");
        // The work is deferred through DelayedTasks by 60 units. It runs later, after the first
        // generation has finished and been saved.
        DelayedTasks.runAfter(60, () -> {
            try {
                DreamStateStore delayedStore = DreamStateStore.get(server);
                DreamStateStore.DreamOwner delayedData = delayedStore.getOwner(owner);
                // Stops if the record was deleted or marked ungenerated while waiting, for example
                // by deleteDreamWorld, so a deleted Dream is not rebuilt.
                if (delayedData == null || !delayedData.generated) return;
                // A null player means the lookup by UUID found no one. The command then uses the
                // cleaned fallback name.
                class_3222 player = server.method_3760().method_14602(owner);
                String playerName = player == null ? fallbackName : player.method_5477().getString();
                // Both the online name and the fallback can be blank, for example a name made only
                // of stripped characters. A command with an empty argument is never issued in that
                // case.
                if (playerName == null || playerName.isBlank()) {
                    // No usable player name for the command: reset directly instead.
                    resetFromPristine(server, owner, delayedData.lastKnownName);
                    return;
                }
                class_2168 source = server.method_3739().method_9217().method_9206(4);
                // Issues the same command text a staff member would type, so the reset goes
                // through the command's own path instead of calling resetFromPristine directly.
                server.method_3734().method_44252(source, "clevel dream resetworld " + playerName);
                // Only a player who is still inside the Dream is moved. The spawn is re-read after
                // the command so the new template spawn is used. The +0.5 centres them on the
                // block, so spawn (100,65,-20) becomes (100.5,65,-19.5).
                if (player != null && DreamTeleportManager.isInDream(player)) {
                    DreamStateStore.DreamOwner refreshed = DreamStateStore.get(server).getOwner(owner);
                    class_3218 dream = DreamTeleportManager.dreamWorld(server);
                    if (refreshed != null && dream != null) {
                        class_2338 spawn = refreshed.spawnPos();
                        player.method_48105(dream, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5,
                                Set.of(), refreshed.spawnYaw, refreshed.spawnPitch, false);
                    }
                }
            } catch (Throwable t) {
                // Every throwable is caught and logged, so a failure in the deferred task cannot
                // escape into the task runner.
                ClocktowerLevelsMod.LOGGER.warn("[{}] delayed first Dream reset failed for {}: {}", "clocktower_levels", owner, t.toString());
            }
        });
    }

    /**
     * Rebuilds the owner's region from its template, or from a fallback platform when no template
     * commands run. It returns false only when there is no Dream world; otherwise it returns true
     * and saves the record with generated set. The order is: clear blocks, remove entities and
     * items, place blocks, then apply spawn, extras, unlocks, portal and displays, so every later
     * step builds on the finished terrain.
     */
    public static boolean resetFromPristine(MinecraftServer server, UUID owner, String name) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return false;
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner data = store.getOrCreateOwner(owner, name);
        class_2338 origin = data.origin();
        Path template = findTemplateDir(owner, name);
        // The clear happens before any placement so blocks from a previous generation or a
        // different template do not survive. Its bounds come from the template's snapshot metadata
        // when present.
        clearRegion(server, world, origin, template);
        // Spacing never goes below 512. The entity box is sized with spacing/2 on x and z and 384
        // on y, so spacing 512 gives 256, 384 and 256. Entities that are class_1657 instances are
        // excluded, and each other match gets method_31472.
        int spacing = Math.max(512, DreamWorldConfig.get().dreamWorld.privateRegionSpacing);
        world.method_8333(null, new class_238(origin).method_1009(spacing / 2.0, 384.0, spacing / 2.0), entity -> !(entity instanceof class_1657))
                .forEach(class_1297::method_31472);
        DreamDisplayManager.clearDroppedItems(world, origin);
        // A null template directory passes a null path. runTemplate then returns false and the
        // fallback platform is built instead.
        boolean usedPristine = runTemplate(server, world, origin, owner, name, template == null ? null : template.resolve("dream.mcfunction"));
        if (!usedPristine) generateFallback(world, origin);

        // Must run before writeGeneratedMetadata, because it sets templateName, which the metadata
        // file records.
        applyTemplateSpawn(data, template);
        applyTemplateExtras(server, world, origin, data, template);
        // Unlocked puzzles, places and the arena portal are applied after the template commands,
        // so the clear and the template cannot overwrite what they place.
        PuzzleTrial.applyUnlockedPuzzlesForOwner(server, world, origin, owner);
        DreamPlaceBuildManager.applyUnlockedPlacesForOwner(server, world, data);
        NightmareArenaManager.pasteConfiguredPortalForOwner(server, world, origin, owner);
        DreamDisplayManager.onDreamWorldReset(server, world, data);
        DreamTrialLeaderboard.refreshDisplays(server);
        // Second pass so that no dropped items remain on the ground after the reset.
        DreamDisplayManager.clearDroppedItems(world, origin);
        // The mode records whether template commands ran ("snapshot-mcfunction") or the fallback
        // platform was built.
        writeGeneratedMetadata(data, name, usedPristine ? "snapshot-mcfunction" : "fallback");
        // generated is set only after every step above has run. Callers such as ensureGenerated
        // and the delayed reset rely on it to mean the region was built.
        data.generated = true;
        store.method_80();
        return true;
    }

    /**
     * Writes a template directory from the cube of side 2*radius+1 around a center. The center is
     * the player's block, or the origin of the Dream owner whose region the player stands in. It
     * returns false when the cube is too large or when writing fails. The name is cleaned first,
     * so "My Hub!" is stored as "my_hub_".
     */
    public static boolean snapshotTemplate(class_3222 player, String templateName, int radius) {
        templateName = safeTemplateName(templateName);
        radius = DreamStructureIO.clampSnapshotRadius(radius);
        class_3218 world = player.method_51469();
        DreamStateStore store = DreamStateStore.get(player.method_5682());

        // If a staff member snapshots while already standing in a generated owner Dream,
        // use that owner's region center as the template center.
        DreamStateStore.DreamOwner sourceOwner = DreamTeleportManager.isInDream(player)
            ? store.ownerForDreamPosition(player.method_24515())
                : null;
        class_2338 center = sourceOwner == null ? player.method_24515() : sourceOwner.origin();
        // The spawn offset is measured from the same point as the blocks, so a generated owner
        // spawns at the same relative spot within the copied build.
        class_2338 spawnBase = center;
        class_2338 playerPos = player.method_24515();

        // Computed in long because the cube grows with the cube of the radius. Radius 1000 gives
        // side 2001 and about 8.0e9 blocks, which would overflow an int. Radius 64 gives side 129
        // and 2,146,689 blocks.
        long side = radius * 2L + 1L;
        long estimatedBlocks = side * side * side;
        // The configured limit is raised to at least 1, so a zero or negative setting still
        // rejects every snapshot.
        long maxBlocks = Math.max(1L, DreamWorldConfig.get().dreamWorld.maxSnapshotBlocks);
        if (estimatedBlocks > maxBlocks) {
            player.method_7353(class_2561.method_43470("Dream template snapshot is too large: " + estimatedBlocks
                    + " blocks. Current maxSnapshotBlocks is " + maxBlocks
                    + ". Increase dreamWorld.maxSnapshotBlocks in the config if you really want this size.")
                    .method_27692(class_124.field_1061), false);
            return false;
        }

        Path dir = DreamWorldConfig.pristineRoot().resolve(templateName);
        Path file = dir.resolve("dream.mcfunction");
        Path meta = dir.resolve("template.properties");
        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream template snapshot");
            lines.add("# Source dimension: " + world.method_27983().method_29177());
            lines.add("# Center/anchor: " + center.method_10263() + " " + center.method_10264() + " " + center.method_10260());
            if (sourceOwner != null) {
                lines.add("# Source generated Dream owner: " + sourceOwner.owner);
            }
            lines.add("# Relative commands are executed at each generated owner's Dream origin.");

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        class_2338 sourcePos = center.method_10069(dx, dy, dz);
                        class_2680 state = world.method_8320(sourcePos);
                        // Air is not written. clearRegion fills the snapshot bounds with air
                        // before the template runs, so empty blocks are already there.
                        if (state.method_26215()) continue;
                        String nbt = blockEntityNbtSuffix(world, sourcePos);
                        // Offsets are written relative with "~". rel drops zero, so dx=-3, dy=0,
                        // dz=2 produces "setblock ~-3 ~ ~2 <state> replace", followed by any block
                        // entity NBT.
                        lines.add("setblock ~" + rel(dx) + " ~" + rel(dy) + " ~" + rel(dz) + " " + blockStateCommand(state) + nbt + " replace");
                    }
                }
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
            Properties props = new Properties();
            props.setProperty("sourceDimension", world.method_27983().method_29177().toString());
            props.setProperty("sourceCenterX", Integer.toString(center.method_10263()));
            props.setProperty("sourceCenterY", Integer.toString(center.method_10264()));
            props.setProperty("sourceCenterZ", Integer.toString(center.method_10260()));
            // An empty string marks a snapshot not taken from an owner's region.
            props.setProperty("sourceOwner", sourceOwner == null ? "" : sourceOwner.owner.toString());
            // Save spawn as an offset from the snapshot center.  If staff snapshots from
            // another owner's Dream, the spawn must follow the snapshot center too.
            props.setProperty("spawnOffsetX", Integer.toString(playerPos.method_10263() - spawnBase.method_10263()));
            props.setProperty("spawnOffsetY", Integer.toString(playerPos.method_10264() - spawnBase.method_10264()));
            props.setProperty("spawnOffsetZ", Integer.toString(playerPos.method_10260() - spawnBase.method_10260()));
            props.setProperty("spawnYaw", Float.toString(player.method_36454()));
            props.setProperty("spawnPitch", Float.toString(player.method_36455()));
            props.setProperty("radius", Integer.toString(radius));
            // The snapshot bounds are symmetric about the center. clearRegion reads them to clear
            // exactly this cube around each new owner's origin.
            props.setProperty("snapshotMinX", Integer.toString(-radius));
            props.setProperty("snapshotMinY", Integer.toString(-radius));
            props.setProperty("snapshotMinZ", Integer.toString(-radius));
            props.setProperty("snapshotMaxX", Integer.toString(radius));
            props.setProperty("snapshotMaxY", Integer.toString(radius));
            props.setProperty("snapshotMaxZ", Integer.toString(radius));
            try (OutputStream out = Files.newOutputStream(meta)) {
                props.store(out, "Clocktower Dream template metadata");
            }
            // Extras are written after the main files. Their failures are logged inside that
            // method and do not change the true result.
            snapshotTemplateExtras(player, templateName, radius, center, spawnBase, sourceOwner, dir);
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot dream template {}: {}", "clocktower_levels", templateName, e.toString());
            return false;
        }
    }

    /**
     * Removes an owner's Dream. It first stops that player's trials and arena run and moves them
     * out if they are inside, then clears blocks and entities, and then drops the stored record
     * and the generated metadata directory. It returns false only when there is neither a record
     * nor a Dream world.
     */
    public static boolean deleteDreamWorld(MinecraftServer server, UUID owner, String name) {
        if (server == null || owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamOwner data = store.getOwner(owner);
        if (data == null && world == null) return false;

        class_3222 player = server.method_3760().method_14602(owner);
        if (player != null) {
            TrialManager.cancelAll(player);
            NightmareArenaManager.stopActiveRun(player, "Dream World deleted", true);
            if (DreamTeleportManager.isInDream(player)) {
                DreamTeleportManager.returnPlayerToLastSafeLocation(player);
            }
            ClocktowerLevelsNetworking.clearDreamEffects(player);
        }

        // Blocks and entities are cleared only when both the record, which gives the origin, and
        // the world exist. The record and files below are removed either way.
        if (data != null && world != null) {
            class_2338 origin = data.origin();
            Path template = findTemplateDir(owner, name);
            clearRegion(server, world, origin, template);
            int spacing = Math.max(512, DreamWorldConfig.get().dreamWorld.privateRegionSpacing);
            class_238 box = new class_238(origin)
                    .method_1009(spacing / 2.0, 384.0, spacing / 2.0);
            world.method_8333(null, box, entity -> !(entity instanceof class_1657))
                    .forEach(class_1297::method_31472);
        }

        store.deleteDreamWorldRecord(owner);
        // The per-owner directory under the generated root is removed, which is where
        // writeGeneratedMetadata writes.
        deleteDirectory(DreamWorldConfig.generatedRoot().resolve(owner.toString()));
        return true;
    }

    /**
     * Deletes a directory tree. It does nothing when the path is null or missing.
     */
    private static void deleteDirectory(Path dir) {
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // Reverse order puts longer paths first, so dir/a/b.txt is deleted before dir/a and
            // dir/a before dir. This lets each directory be empty when its turn comes. Single
            // failures are ignored, which can leave part of the tree behind.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Stores the player's current position and facing as the template's spawn, then copies them to
     * matching generated owners. It returns false when the template has no readable
     * template.properties. There are three cases: inside a Dream with a known owner the offset is
     * from that owner's origin; inside a Dream without one, x and z are stored as they are and y
     * is taken relative to dreamY; outside a Dream the offset is from the saved source center.
     */
    public static boolean setTemplateSpawn(class_3222 player, String templateName) {
        templateName = safeTemplateName(templateName);
        Path meta = DreamWorldConfig.pristineRoot().resolve(templateName).resolve("template.properties");
        try {
            Properties props = loadProperties(meta);
            if (props == null) return false;
            class_2338 p = player.method_24515();

            // Inside a Dream, store the spawn as an offset from the origin of the player's
            // current Dream owner so generations and resets return to this exact block.
            if (DreamTeleportManager.isInDream(player)) {
                DreamStateStore store = DreamStateStore.get(player.method_5682());
                DreamStateStore.DreamPlayerState playerState = store.getPlayerState(player.method_5667());
                // The owner comes from the player's stored Dream state, not from the position, so
                // it is the Dream the player was sent to.
                DreamStateStore.DreamOwner owner = playerState == null || playerState.owner == null ? null : store.getOwner(playerState.owner);
                if (owner != null) {
                    class_2338 origin = owner.origin();
                    // Example: a player at (1030,70,-500) with origin (1024,64,-512) stores
                    // offsets 6, 6 and 12.
                    props.setProperty("spawnOffsetX", Integer.toString(p.method_10263() - origin.method_10263()));
                    props.setProperty("spawnOffsetY", Integer.toString(p.method_10264() - origin.method_10264()));
                    props.setProperty("spawnOffsetZ", Integer.toString(p.method_10260() - origin.method_10260()));
                } else {
                    // Fallback: offset relative to the configured Dream height.
                    props.setProperty("spawnOffsetX", Integer.toString(p.method_10263()));
                    props.setProperty("spawnOffsetY", Integer.toString(p.method_10264() - DreamWorldConfig.get().dreamWorld.dreamY));
                    props.setProperty("spawnOffsetZ", Integer.toString(p.method_10260()));
                }
            } else {
                // Missing center keys count as 0, so the offset then equals the absolute
                // coordinate.
                int cx = Integer.parseInt(props.getProperty("sourceCenterX", "0"));
                int cy = Integer.parseInt(props.getProperty("sourceCenterY", "0"));
                int cz = Integer.parseInt(props.getProperty("sourceCenterZ", "0"));
                props.setProperty("spawnOffsetX", Integer.toString(p.method_10263() - cx));
                props.setProperty("spawnOffsetY", Integer.toString(p.method_10264() - cy));
                props.setProperty("spawnOffsetZ", Integer.toString(p.method_10260() - cz));
            }
            props.setProperty("spawnYaw", Float.toString(player.method_36454()));
            props.setProperty("spawnPitch", Float.toString(player.method_36455()));
            try (OutputStream out = Files.newOutputStream(meta)) {
                props.store(out, "Clocktower Dream template metadata");
            }
            // Pushes the new spawn into existing owner records so they pick it up without being
            // regenerated.
            updateGeneratedOwnersForTemplate(player.method_5682(), templateName, props);
            return true;
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to set dream template spawn {}: {}", "clocktower_levels", templateName, e.toString());
            return false;
        }
    }

    /**
     * Sets the template spawn from explicit coordinates and the player's current facing. x and z
     * are stored exactly as given and y is stored relative to dreamY, so with dreamY 100 a y of
     * 104 becomes 4. Then matching owners are updated as in setTemplateSpawn.
     */
    public static boolean setTemplateSpawnAtGeneratedCoords(class_3222 player, String templateName, int x, int y, int z) {
        templateName = safeTemplateName(templateName);
        Path meta = DreamWorldConfig.pristineRoot().resolve(templateName).resolve("template.properties");
        try {
            Properties props = loadProperties(meta);
            if (props == null) return false;
            // Y is an absolute coordinate in the generated Dream world, stored relative to the Dream height.
            props.setProperty("spawnOffsetX", Integer.toString(x));
            props.setProperty("spawnOffsetY", Integer.toString(y - DreamWorldConfig.get().dreamWorld.dreamY));
            props.setProperty("spawnOffsetZ", Integer.toString(z));
            props.setProperty("spawnYaw", Float.toString(player.method_36454()));
            props.setProperty("spawnPitch", Float.toString(player.method_36455()));
            try (OutputStream out = Files.newOutputStream(meta)) {
                props.store(out, "Clocktower Dream template metadata");
            }
            updateGeneratedOwnersForTemplate(player.method_5682(), templateName, props);
            return true;
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to set dream template spawn coords {}: {}", "clocktower_levels", templateName, e.toString());
            return false;
        }
    }

    /**
     * Copies the spawn offset and facing from props into stored owner records. Missing keys use
     * the same defaults as applyTemplateSpawn: 0, 2, 0 for the offset and 0 for yaw and pitch.
     * Only the stored fields change; no blocks or players are moved here.
     */
    private static void updateGeneratedOwnersForTemplate(MinecraftServer server, String templateName, Properties props) {
        if (server == null || props == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        int ox = intProp(props, "spawnOffsetX", 0);
        int oy = intProp(props, "spawnOffsetY", 2);
        int oz = intProp(props, "spawnOffsetZ", 0);
        float yaw = floatProp(props, "spawnYaw", 0.0F);
        float pitch = floatProp(props, "spawnPitch", 0.0F);
        for (DreamStateStore.DreamOwner owner : store.owners().values()) {
            // An owner is skipped only when its templateName is non-blank and differs from the
            // name given. Owners with a null or blank templateName are updated as well.
            if (!templateName.equals(owner.templateName) && (owner.templateName != null && !owner.templateName.isBlank())) continue;
            owner.spawnOffsetX = ox;
            owner.spawnOffsetY = oy;
            owner.spawnOffsetZ = oz;
            owner.spawnYaw = yaw;
            owner.spawnPitch = pitch;
        }
        store.method_80();
    }

    /**
     * Builds a one-line summary for the cleaned template name. exists reflects dream.mcfunction
     * only, and the spawn shows "0,2,0" defaults when template.properties is missing or
     * unreadable.
     */
    public static String templateInfo(String templateName) {
        templateName = safeTemplateName(templateName);
        Path dir = DreamWorldConfig.pristineRoot().resolve(templateName);
        Path file = dir.resolve("dream.mcfunction");
        Path meta = dir.resolve("template.properties");
        Properties props = loadProperties(meta);
        String spawn = props == null ? "0,2,0" :
                props.getProperty("spawnOffsetX", "0") + "," + props.getProperty("spawnOffsetY", "2") + "," + props.getProperty("spawnOffsetZ", "0");
        return "template=" + templateName + " exists=" + Files.exists(file) + " spawnOffset=" + spawn;
    }


    /**
     * Writes trials.properties, npcs.properties, leaderboards.properties and arena.properties,
     * then the display spots. Each file holds a count and entries under indexed prefixes such as
     * "trial.0.". The index rises only for kept entries, so numbering stays dense and
     * applyTemplateExtras can read from 0 to count-1. Every position is stored minus basis. Any
     * exception is logged and stops the remaining files, but the caller still reports success.
     */
    private static void snapshotTemplateExtras(class_3222 player, String templateName, int radius, class_2338 center, class_2338 basis, DreamStateStore.DreamOwner sourceOwner, Path dir) {
        try {
            DreamStateStore store = DreamStateStore.get(player.method_5682());
            String dim = player.method_51469().method_27983().method_29177().toString();

            Properties trials = new Properties();
            int index = 0;
            for (DreamStateStore.TrialDefinition def : store.trials().values()) {
                if (!shouldSnapshotTrial(def, center, radius, dim, sourceOwner)) continue;
                String prefix = "trial." + index++ + ".";
                // Only the base id is stored, so applyTemplateExtras can re-scope it to whichever
                // owner is generated.
                trials.setProperty(prefix + "id", DreamStateStore.baseTrialId(def.id));
                trials.setProperty(prefix + "type", def.type == null ? "" : def.type);
                // Values are clamped when written: a negative unlockCost becomes 0 and a
                // timeSeconds of 0 or less becomes 1.
                trials.setProperty(prefix + "unlockCost", Integer.toString(Math.max(0, def.unlockCost)));
                trials.setProperty(prefix + "timeSeconds", Integer.toString(Math.max(1, def.timeSeconds)));
                if (def.hasStart) trials.setProperty(prefix + "start", relPos(def.startX, def.startY, def.startZ, basis));
                if (def.hasFinish) trials.setProperty(prefix + "finish", relPos(def.finishX, def.finishY, def.finishZ, basis));
                if (def.hasReset) trials.setProperty(prefix + "reset", relPos(def.resetX, def.resetY, def.resetZ, basis));
                // A voidY of 0 counts as unset and is not written. Otherwise it is stored relative
                // to the basis Y.
                if (def.voidY != 0) trials.setProperty(prefix + "voidY", Integer.toString(def.voidY - basis.method_10264()));
                if (def.hasArcheryStart) trials.setProperty(prefix + "archeryStart", relPos(def.archeryStartX, def.archeryStartY, def.archeryStartZ, basis));
                if (def.hasFishingStart) trials.setProperty(prefix + "fishingStart", relPos(def.fishingStartX, def.fishingStartY, def.fishingStartZ, basis));
                trials.setProperty(prefix + "checkpoints", relList(def.checkpoints, basis));
                trials.setProperty(prefix + "targets", relList(def.targets, basis));
                trials.setProperty(prefix + "movingTargets", relMovingList(def.movingTargets, basis));
            }
            trials.setProperty("count", Integer.toString(index));
            try (OutputStream out = Files.newOutputStream(dir.resolve("trials.properties"))) {
                trials.store(out, "Clocktower Dream template trials");
            }

            Properties npcs = new Properties();
            int npc = 0;
            int unlimitedSearchRadius = sourceOwner == null ? radius : Math.max(radius, Math.max(128, DreamWorldConfig.get().dreamWorld.privateRegionSpacing / 2));
            class_238 box = new class_238(center).method_1014(unlimitedSearchRadius);
            // Matches by any of three command tags, or by a custom name that contains "merchant
            // dreamer" in any letter case.
            for (class_1646 villager : player.method_51469().method_8390(class_1646.class, box,
                    e -> e.method_5752().contains("clocktower.dream_trader")
                            || e.method_5752().contains("clocktower.merchant_dreamer")
                            || e.method_5752().contains("clocktower.dream_fisherman")
                            || (e.method_5797() != null && e.method_5797().getString().toLowerCase(Locale.ROOT).contains("merchant dreamer")))) {
                if (sourceOwner != null && !insideOwnerRegion(villager.method_24515(), sourceOwner)) continue;
                String prefix = "npc." + npc++ + ".";
                // The fisherman tag takes precedence. A villager tagged both fisherman and
                // merchant dreamer is saved as "fisherman".
                boolean fisherman = villager.method_5752().contains("clocktower.dream_fisherman");
                boolean merchantDreamer = villager.method_5752().contains("clocktower.merchant_dreamer")
                        || (villager.method_5797() != null && villager.method_5797().getString().toLowerCase(Locale.ROOT).contains("merchant dreamer"));
                npcs.setProperty(prefix + "type", fisherman ? "fisherman" : (merchantDreamer ? "merchant_dreamer" : "trader"));
                // Stored as doubles so a villager standing mid-block keeps its exact sub-block
                // position.
                npcs.setProperty(prefix + "x", Double.toString(villager.method_23317() - basis.method_10263()));
                npcs.setProperty(prefix + "y", Double.toString(villager.method_23318() - basis.method_10264()));
                npcs.setProperty(prefix + "z", Double.toString(villager.method_23321() - basis.method_10260()));
                npcs.setProperty(prefix + "yaw", Float.toString(villager.method_36454()));
                // Without a custom name the entry gets the default name for its type, the same
                // defaults applyTemplateExtras uses.
                npcs.setProperty(prefix + "name", villager.method_5797() == null ? (fisherman ? "Dream Fisherman" : (merchantDreamer ? "Worn-out Merchant Dreamer" : "Dream Trader")) : villager.method_5797().getString());
            }
            npcs.setProperty("count", Integer.toString(npc));
            try (OutputStream out = Files.newOutputStream(dir.resolve("npcs.properties"))) {
                npcs.store(out, "Clocktower Dream template NPCs");
            }

            Properties boards = new Properties();
            int board = 0;
            for (Map.Entry<String, DreamStateStore.TrialLeaderboardSpot> e : store.trialLeaderboardSpots().entrySet()) {
                DreamStateStore.TrialLeaderboardSpot spot = e.getValue();
                // Disabled or null spots are skipped. The map key is kept as the id, including any
                // "type:" prefix, which transformLeaderboardIdForOwner later keeps.
                if (spot == null || !spot.enabled || !shouldSnapshotLeaderboard(spot, center, radius, dim, sourceOwner)) continue;
                String prefix = "board." + board++ + ".";
                boards.setProperty(prefix + "id", e.getKey());
                boards.setProperty(prefix + "x", Double.toString(spot.x - basis.method_10263()));
                boards.setProperty(prefix + "y", Double.toString(spot.y - basis.method_10264()));
                boards.setProperty(prefix + "z", Double.toString(spot.z - basis.method_10260()));
            }
            boards.setProperty("count", Integer.toString(board));
            try (OutputStream out = Files.newOutputStream(dir.resolve("leaderboards.properties"))) {
                boards.store(out, "Clocktower Dream template leaderboards");
            }

            Properties arenas = new Properties();
            int arena = 0;
            for (DreamStateStore.ArenaDefinition def : store.arenaDefinitions().values()) {
                if (!shouldSnapshotArena(def, center, radius, dim, sourceOwner)) continue;
                String prefix = "arena." + arena++ + ".";
                arenas.setProperty(prefix + "id", DreamStateStore.baseArenaId(def.id));
                arenas.setProperty(prefix + "dimension", def.dimension == null ? "" : def.dimension);
                // customLayout is always written, so its default of true in applyTemplateExtras
                // only matters for files without this key.
                arenas.setProperty(prefix + "customLayout", Boolean.toString(def.customLayout));
                if (def.hasCenter) arenas.setProperty(prefix + "center", relPos(def.centerX, def.centerY, def.centerZ, basis));
                if (def.hasTeleport) {
                    arenas.setProperty(prefix + "teleport", relDoublePos(def.teleportX, def.teleportY, def.teleportZ, basis));
                    arenas.setProperty(prefix + "teleportYaw", Float.toString(def.teleportYaw));
                    arenas.setProperty(prefix + "teleportPitch", Float.toString(def.teleportPitch));
                }
            }
            arenas.setProperty("count", Integer.toString(arena));
            try (OutputStream out = Files.newOutputStream(dir.resolve("arena.properties"))) {
                arenas.store(out, "Clocktower Dream template Nightmare Arena layout");
            }
            snapshotDisplaySpots(player.method_5682(), dir, center, radius, basis, sourceOwner);
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot Dream template extras for {}: {}", "clocktower_levels", templateName, e.toString());
        }
    }

    /**
     * Rebuilds the owner-scoped trials, leaderboards and arenas from a template directory, and
     * spawns its NPCs and display spots. Existing scoped entries are removed first, so anything
     * dropped from the template does not linger. A null directory, as on the fallback path,
     * returns before any removal.
     */
    private static void applyTemplateExtras(MinecraftServer server, class_3218 world, class_2338 origin, DreamStateStore.DreamOwner owner, Path dir) {
        if (dir == null) return;
        DreamStateStore store = DreamStateStore.get(server);
        store.removeScopedTrialsForOwner(owner.owner);
        store.removeScopedLeaderboardsForOwner(owner.owner);
        store.removeScopedArenaDefinitionsForOwner(owner.owner);

        Properties trials = loadProperties(dir.resolve("trials.properties"));
        if (trials != null) {
            int count = intProp(trials, "count", 0);
            for (int i = 0; i < count; i++) {
                String prefix = "trial." + i + ".";
                // A missing id falls back to "trial" plus the index, for example "trial2".
                String base = trials.getProperty(prefix + "id", "trial" + i);
                String type = trials.getProperty(prefix + "type", "");
                // The id is scoped to the owner so each generated Dream gets its own trial entry
                // built from the same base id.
                String id = DreamStateStore.scopedTrialId(owner.owner, base);
                DreamStateStore.TrialDefinition def = store.getOrCreateTrial(id, type);
                def.type = type;
                def.dimension = world.method_27983().method_29177().toString();
                def.unlockCost = intProp(trials, prefix + "unlockCost", 0);
                def.timeSeconds = intProp(trials, prefix + "timeSeconds", 60);
                // applyPos sets the has-flag and coordinates only when the value parses. Missing
                // or malformed entries leave whatever the definition already holds.
                applyPos(trials.getProperty(prefix + "start"), origin, (x, y, z) -> { def.hasStart = true; def.startX = x; def.startY = y; def.startZ = z; });
                applyPos(trials.getProperty(prefix + "finish"), origin, (x, y, z) -> { def.hasFinish = true; def.finishX = x; def.finishY = y; def.finishZ = z; });
                applyPos(trials.getProperty(prefix + "reset"), origin, (x, y, z) -> { def.hasReset = true; def.resetX = x; def.resetY = y; def.resetZ = z; });
                // Example: an origin Y of 100 and a stored voidY of -30 give an absolute voidY of
                // 70.
                if (trials.containsKey(prefix + "voidY")) def.voidY = origin.method_10264() + intProp(trials, prefix + "voidY", 0);
                applyPos(trials.getProperty(prefix + "archeryStart"), origin, (x, y, z) -> { def.hasArcheryStart = true; def.archeryStartX = x; def.archeryStartY = y; def.archeryStartZ = z; });
                applyPos(trials.getProperty(prefix + "fishingStart"), origin, (x, y, z) -> { def.hasFishingStart = true; def.fishingStartX = x; def.fishingStartY = y; def.fishingStartZ = z; });
                // The lists are cleared before reading, so repeated resets do not append duplicate
                // points.
                def.checkpoints.clear(); readPosList(trials.getProperty(prefix + "checkpoints"), origin, def.checkpoints);
                def.targets.clear(); readPosList(trials.getProperty(prefix + "targets"), origin, def.targets);
                def.movingTargets.clear(); readMovingList(trials.getProperty(prefix + "movingTargets"), origin, def.movingTargets);
            }
            store.method_80();
        }

        Properties npcs = loadProperties(dir.resolve("npcs.properties"));
        if (npcs != null) {
            int count = intProp(npcs, "count", 0);
            for (int i = 0; i < count; i++) {
                String prefix = "npc." + i + ".";
                String type = npcs.getProperty(prefix + "type", "trader");
                // Example: origin x 2048 and a stored x of "3.5" spawn the NPC at 2051.5. Earlier
                // NPCs are not removed here; resetFromPristine has already removed the region's
                // non-class_1657 entities.
                double x = origin.method_10263() + doubleProp(npcs, prefix + "x", 0.0);
                double y = origin.method_10264() + doubleProp(npcs, prefix + "y", 0.0);
                double z = origin.method_10260() + doubleProp(npcs, prefix + "z", 0.0);
                float yaw = floatProp(npcs, prefix + "yaw", 0.0F);
                String name = npcs.getProperty(prefix + "name", type.equals("fisherman") ? "Dream Fisherman" : (type.equals("merchant_dreamer") ? "Worn-out Merchant Dreamer" : "Dream Trader"));
                if (type.equals("fisherman")) DreamFishermanManager.spawnAt(world, x, y, z, yaw, name);
                else if (type.equals("merchant_dreamer")) DreamTraderManager.spawnMerchantDreamerAt(world, x, y, z, yaw, name);
                else DreamTraderManager.spawnAt(world, x, y, z, yaw, name);
            }
        }

        Properties boards = loadProperties(dir.resolve("leaderboards.properties"));
        if (boards != null) {
            int count = intProp(boards, "count", 0);
            for (int i = 0; i < count; i++) {
                String prefix = "board." + i + ".";
                String rawId = boards.getProperty(prefix + "id", "");
                // Entries with a blank id are skipped instead of creating a spot with an empty
                // key.
                if (rawId.isBlank()) continue;
                String id = transformLeaderboardIdForOwner(rawId, owner.owner);
                DreamStateStore.TrialLeaderboardSpot spot = store.getOrCreateTrialLeaderboardSpot(id);
                spot.enabled = true;
                spot.dimension = world.method_27983().method_29177().toString();
                spot.x = origin.method_10263() + doubleProp(boards, prefix + "x", 0.0);
                spot.y = origin.method_10264() + doubleProp(boards, prefix + "y", 0.0);
                spot.z = origin.method_10260() + doubleProp(boards, prefix + "z", 0.0);
                // A leaderboard snapshot is built for each new scoped id before the displays are
                // refreshed below.
                store.setTrialLeaderboardSnapshot(id, DreamTrialLeaderboard.buildSnapshot(server, id));
            }
            store.method_80();
            DreamTrialLeaderboard.refreshDisplays(server);
        }

        Properties arenas = loadProperties(dir.resolve("arena.properties"));
        if (arenas != null) {
            int count = intProp(arenas, "count", 0);
            for (int i = 0; i < count; i++) {
                String prefix = "arena." + i + ".";
                // A missing id defaults to "nightmare_arena" before it is reduced to its base and
                // scoped to the owner.
                String baseId = arenas.getProperty(prefix + "id", "nightmare_arena");
                String id = DreamStateStore.scopedArenaId(owner.owner, DreamStateStore.baseArenaId(baseId));
                DreamStateStore.ArenaDefinition def = store.getOrCreateArenaDefinition(id);
                def.id = id;
                def.dimension = world.method_27983().method_29177().toString();
                def.customLayout = boolProp(arenas, prefix + "customLayout", true);
                applyPos(arenas.getProperty(prefix + "center"), origin, (px, py, pz) -> { def.hasCenter = true; def.centerX = px; def.centerY = py; def.centerZ = pz; });
                applyDoublePos(arenas.getProperty(prefix + "teleport"), origin, (px, py, pz) -> { def.hasTeleport = true; def.teleportX = px; def.teleportY = py; def.teleportZ = pz; });
                // A missing or unparseable yaw or pitch keeps the definition's current value
                // instead of resetting it to 0.
                def.teleportYaw = floatProp(arenas, prefix + "teleportYaw", def.teleportYaw);
                def.teleportPitch = floatProp(arenas, prefix + "teleportPitch", def.teleportPitch);
            }
            store.method_80();
        }
        applyDisplaySpots(server, origin, dir.resolve("displays.properties"));
    }

    /**
     * Writes the enabled corkboard, whiteboard, case library and script library spots that fall
     * inside the snapshot, as offsets from basis. Precise spots keep fractional coordinates and
     * the others are stored as whole blocks. The precise flag is saved so applyDisplaySpots parses
     * each entry the same way.
     */
    private static void snapshotDisplaySpots(MinecraftServer server, Path dir, class_2338 center, int radius, class_2338 basis, DreamStateStore.DreamOwner sourceOwner) throws IOException {
        if (server == null || dir == null || basis == null) return;
        DreamDisplayState state = DreamDisplayState.get(server);
        Properties displays = new Properties();
        int i = 0;
        for (String kind : List.of("corkboard", "whiteboard", "case_library", "script_library")) {
            DreamDisplayState.Spot spot = state.getSpot(kind);
            if (spot == null || !spot.enabled) continue;
            class_243 absVec;
            // With a source owner, the spot's absolute position is worked out from that owner's
            // origin, so it lines up with the build being copied.
            if (sourceOwner != null) {
                absVec = spot.precise
                        ? spot.absoluteVec(sourceOwner.origin())
                        : class_243.method_24953(spot.absolute(sourceOwner.origin()));
            } else {
                // Without a source owner, the spot's stored block offset is placed at the snapshot
                // center, and only the fractional part of x, y and z is kept on top. For example,
                // x -2.25 keeps 0.75.
                class_2338 absBlock = center.method_10069(spot.dx, spot.dy, spot.dz);
                absVec = spot.precise
                        ? new class_243(absBlock.method_10263() + fractional(spot.x), absBlock.method_10264() + fractional(spot.y), absBlock.method_10260() + fractional(spot.z))
                        : class_243.method_24953(absBlock);
            }
            class_2338 abs = class_2338.method_49637(absVec.field_1352, absVec.field_1351, absVec.field_1350);
            if (sourceOwner != null) {
                // With a source owner, a spot is kept if it is in that owner's columns or in the
                // cube. Without one, only the cube counts.
                if (!insideOwnerRegion(abs, sourceOwner) && !inside(abs.method_10263(), abs.method_10264(), abs.method_10260(), center, radius)) continue;
            } else if (!inside(abs.method_10263(), abs.method_10264(), abs.method_10260(), center, radius)) continue;
            String p = "display." + i++ + ".";
            displays.setProperty(p + "kind", kind);
            displays.setProperty(p + "precise", Boolean.toString(spot.precise));
            if (spot.precise) {
                displays.setProperty(p + "pos", relDoublePos(absVec.field_1352, absVec.field_1351, absVec.field_1350, basis));
            } else {
                displays.setProperty(p + "pos", relPos(abs.method_10263(), abs.method_10264(), abs.method_10260(), basis));
            }
            displays.setProperty(p + "yaw", Float.toString(spot.yaw));
        }
        displays.setProperty("count", Integer.toString(i));
        try (OutputStream out = Files.newOutputStream(dir.resolve("displays.properties"))) {
            displays.store(out, "Clocktower Dream template display spots");
        }
    }

    /**
     * Recreates display spots relative to origin from a displays.properties file. Unknown kinds,
     * positions with fewer than three parts and entries whose numbers do not parse are skipped one
     * at a time. A missing file, a null server or a null origin does nothing.
     */
    private static void applyDisplaySpots(MinecraftServer server, class_2338 origin, Path file) {
        Properties p = loadProperties(file);
        if (server == null || origin == null) return;
        if (p == null) return;
        DreamDisplayState state = DreamDisplayState.get(server);
        int count = intProp(p, "count", 0);
        for (int i = 0; i < count; i++) {
            String prefix = "display." + i + ".";
            String kind = DreamDisplayState.cleanKind(p.getProperty(prefix + "kind", ""));
            if (!DreamDisplayState.isValidKind(kind)) continue;
            String[] parts = p.getProperty(prefix + "pos", "").split(",");
            if (parts.length < 3) continue;
            try {
                // The flag must match what was written. A precise entry such as "1.5,2.0,3.25"
                // would fail Integer.parseInt and be skipped if read as a block.
                if (boolProp(p, prefix + "precise", false)) {
                    class_243 pos = new class_243(origin.method_10263() + Double.parseDouble(parts[0]), origin.method_10264() + Double.parseDouble(parts[1]), origin.method_10260() + Double.parseDouble(parts[2]));
                    state.setSpot(kind, origin, pos, floatProp(p, prefix + "yaw", 0.0F));
                } else {
                    class_2338 pos = origin.method_10069(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    state.setSpot(kind, origin, pos, floatProp(p, prefix + "yaw", 0.0F));
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Decides whether a trial belongs in the snapshot. With a source owner, the dimension is not
     * checked: a trial is kept if its id carries that owner's scope prefix or any of its points
     * lies in the owner's columns. Without one, a trial from another non-blank dimension is
     * rejected, a radius of 128 or more keeps all the rest, and smaller cubes need the start,
     * finish, archery start or fishing start inside.
     */
    private static boolean shouldSnapshotTrial(DreamStateStore.TrialDefinition def, class_2338 center, int radius, String dim, DreamStateStore.DreamOwner sourceOwner) {
        if (def == null) return false;
        if (sourceOwner == null && def.dimension != null && !def.dimension.isBlank() && !def.dimension.equals(dim)) return false;
        if (sourceOwner != null) {
            // An empty base id yields just the owner's scope prefix, which every trial scoped to
            // that owner starts with.
            String prefix = DreamStateStore.scopedTrialId(sourceOwner.owner, "");
            if (def.id != null && def.id.startsWith(prefix)) return true;
            return anyTrialPointInOwnerRegion(def, sourceOwner);
        }
        return radius >= 128 || inside(def.startX, def.startY, def.startZ, center, radius) || inside(def.finishX, def.finishY, def.finishZ, center, radius)
                || inside(def.archeryStartX, def.archeryStartY, def.archeryStartZ, center, radius) || inside(def.fishingStartX, def.fishingStartY, def.fishingStartZ, center, radius);
    }

    /**
     * Applies the same dimension rule as for trials. Coordinates are floored before testing, so x
     * -0.5 counts as block -1. With a source owner only the owner's columns matter; otherwise a
     * radius of 128 or more keeps every spot.
     */
    private static boolean shouldSnapshotLeaderboard(DreamStateStore.TrialLeaderboardSpot spot, class_2338 center, int radius, String dim, DreamStateStore.DreamOwner sourceOwner) {
        if (spot == null || !spot.enabled) return false;
        if (sourceOwner == null && spot.dimension != null && !spot.dimension.isBlank() && !spot.dimension.equals(dim)) return false;
        int x = (int) Math.floor(spot.x), y = (int) Math.floor(spot.y), z = (int) Math.floor(spot.z);
        return sourceOwner != null ? insideOwnerRegion(new class_2338(x, y, z), sourceOwner) : (radius >= 128 || inside(x, y, z, center, radius));
    }

    /**
     * Mirrors shouldSnapshotTrial for arenas. The center and teleport point are each tested only
     * when their has-flag is set, and the teleport point is floored to a block first.
     */
    private static boolean shouldSnapshotArena(DreamStateStore.ArenaDefinition def, class_2338 center, int radius, String dim, DreamStateStore.DreamOwner sourceOwner) {
        if (def == null) return false;
        if (sourceOwner == null && def.dimension != null && !def.dimension.isBlank() && !def.dimension.equals(dim)) return false;
        if (sourceOwner != null) {
            String prefix = DreamStateStore.scopedArenaId(sourceOwner.owner, "");
            if (def.id != null && def.id.startsWith(prefix)) return true;
            return (def.hasCenter && insideOwnerRegion(new class_2338(def.centerX, def.centerY, def.centerZ), sourceOwner))
                    || (def.hasTeleport && insideOwnerRegion(new class_2338((int) Math.floor(def.teleportX), (int) Math.floor(def.teleportY), (int) Math.floor(def.teleportZ)), sourceOwner));
        }
        return radius >= 128 || (def.hasCenter && inside(def.centerX, def.centerY, def.centerZ, center, radius)) || (def.hasTeleport && inside((int) Math.floor(def.teleportX), (int) Math.floor(def.teleportY), (int) Math.floor(def.teleportZ), center, radius));
    }

    /**
     * Returns true at the first set point found in the owner's columns. Fixed points are checked
     * first, then checkpoints, targets and moving targets. Arrays shorter than three and null
     * entries are skipped.
     */
    private static boolean anyTrialPointInOwnerRegion(DreamStateStore.TrialDefinition def, DreamStateStore.DreamOwner owner) {
        if (def.hasStart && insideOwnerRegion(new class_2338(def.startX, def.startY, def.startZ), owner)) return true;
        if (def.hasFinish && insideOwnerRegion(new class_2338(def.finishX, def.finishY, def.finishZ), owner)) return true;
        if (def.hasReset && insideOwnerRegion(new class_2338(def.resetX, def.resetY, def.resetZ), owner)) return true;
        if (def.hasArcheryStart && insideOwnerRegion(new class_2338(def.archeryStartX, def.archeryStartY, def.archeryStartZ), owner)) return true;
        if (def.hasFishingStart && insideOwnerRegion(new class_2338(def.fishingStartX, def.fishingStartY, def.fishingStartZ), owner)) return true;
        for (int[] p : def.checkpoints) if (p != null && p.length >= 3 && insideOwnerRegion(new class_2338(p[0], p[1], p[2]), owner)) return true;
        for (int[] p : def.targets) if (p != null && p.length >= 3 && insideOwnerRegion(new class_2338(p[0], p[1], p[2]), owner)) return true;
        for (DreamStateStore.MovingTargetDefinition p : def.movingTargets) if (p != null && insideOwnerRegion(new class_2338(p.x, p.y, p.z), owner)) return true;
        return false;
    }

    /**
     * Tests x and z only; y is ignored. Distance is inclusive against half the spacing, which is
     * at least 512. For example, spacing 512 and origin x 1024 accept x from 768 to 1280.
     */
    private static boolean insideOwnerRegion(class_2338 pos, DreamStateStore.DreamOwner owner) {
        if (pos == null || owner == null) return false;
        int spacing = Math.max(512, DreamWorldConfig.get().dreamWorld.privateRegionSpacing);
        class_2338 origin = owner.origin();
        return Math.abs(pos.method_10263() - origin.method_10263()) <= (spacing / 2) && Math.abs(pos.method_10260() - origin.method_10260()) <= (spacing / 2);
    }

    /**
     * Inclusive cube test on all three axes. With center 0 and radius 8, x from -8 to 8 passes and
     * 9 fails.
     */
    private static boolean inside(int x, int y, int z, class_2338 center, int radius) {
        return Math.abs(x - center.method_10263()) <= radius && Math.abs(y - center.method_10264()) <= radius && Math.abs(z - center.method_10260()) <= radius;
    }

    /**
     * Receives the absolute coordinates parsed by applyPos, so each lambda can set its own
     * has-flag and fields.
     */
    private interface PosConsumer { void accept(int x, int y, int z); }
    private interface DoublePosConsumer { void accept(double x, double y, double z); }

    /**
     * Writes whole-block offsets as "dx,dy,dz". For example, (1030,70,-500) against basis
     * (1024,64,-512) gives "6,6,12".
     */
    private static String relPos(int x, int y, int z, class_2338 basis) { return (x - basis.method_10263()) + "," + (y - basis.method_10264()) + "," + (z - basis.method_10260()); }
    /**
     * Returns the part above the floor, always in [0,1). For example, 3.25 gives 0.25 and -2.25
     * gives 0.75.
     */
    private static double fractional(double value) { double floor = Math.floor(value); return value - floor; }
    /**
     * Same as relPos but in double arithmetic, so the output looks like "6.5,6.0,12.25" and is
     * read back with Double.parseDouble.
     */
    private static String relDoublePos(double x, double y, double z, class_2338 basis) { return (x - basis.method_10263()) + "," + (y - basis.method_10264()) + "," + (z - basis.method_10260()); }
    /**
     * Joins the points with semicolons. An empty list gives "", which readPosList treats as no
     * points.
     */
    private static String relList(List<int[]> points, class_2338 basis) {
        StringBuilder out = new StringBuilder();
        for (int[] p : points) { if (out.length() > 0) out.append(';'); out.append(relPos(p[0], p[1], p[2], basis)); }
        return out.toString();
    }
    /**
     * Each token holds x,y,z,axis,range,speedTicks. Only the position is made relative; axis,
     * range and speedTicks are copied as they are, in the order readMovingList expects.
     */
    private static String relMovingList(List<DreamStateStore.MovingTargetDefinition> points, class_2338 basis) {
        StringBuilder out = new StringBuilder();
        for (DreamStateStore.MovingTargetDefinition p : points) { if (out.length() > 0) out.append(';'); out.append((p.x - basis.method_10263())+","+(p.y - basis.method_10264())+","+(p.z - basis.method_10260())+","+p.axis+","+p.range+","+p.speedTicks); }
        return out.toString();
    }
    /**
     * Adds the offsets to origin and passes the result on only when there are at least three parts
     * and all three parse as ints. Extra parts are ignored, and malformed input is dropped without
     * error.
     */
    private static void applyPos(String value, class_2338 origin, PosConsumer consumer) {
        if (value == null || value.isBlank()) return; String[] parts = value.split(","); if (parts.length < 3) return;
        try { consumer.accept(origin.method_10263() + Integer.parseInt(parts[0]), origin.method_10264() + Integer.parseInt(parts[1]), origin.method_10260() + Integer.parseInt(parts[2])); } catch (NumberFormatException ignored) { }
    }
    /**
     * The double version of applyPos, used for teleport points and precise positions.
     */
    private static void applyDoublePos(String value, class_2338 origin, DoublePosConsumer consumer) {
        if (value == null || value.isBlank()) return; String[] parts = value.split(","); if (parts.length < 3) return;
        try { consumer.accept(origin.method_10263() + Double.parseDouble(parts[0]), origin.method_10264() + Double.parseDouble(parts[1]), origin.method_10260() + Double.parseDouble(parts[2])); } catch (NumberFormatException ignored) { }
    }
    /**
     * Splits on semicolons and adds one absolute point per token that parses. Bad tokens are
     * dropped while the rest are kept.
     */
    private static void readPosList(String value, class_2338 origin, List<int[]> out) {
        if (value == null || value.isBlank()) return;
        for (String token : value.split(";")) applyPos(token, origin, (x, y, z) -> out.add(new int[]{x, y, z}));
    }
    /**
     * Tokens with fewer than six fields, or with a non-numeric position, range or speed, are
     * skipped. The axis text is kept as written.
     */
    private static void readMovingList(String value, class_2338 origin, List<DreamStateStore.MovingTargetDefinition> out) {
        if (value == null || value.isBlank()) return;
        for (String token : value.split(";")) {
            String[] p = token.split(","); if (p.length < 6) continue;
            try { DreamStateStore.MovingTargetDefinition t = new DreamStateStore.MovingTargetDefinition(); t.x = origin.method_10263()+Integer.parseInt(p[0]); t.y=origin.method_10264()+Integer.parseInt(p[1]); t.z=origin.method_10260()+Integer.parseInt(p[2]); t.axis=p[3]; t.range=Integer.parseInt(p[4]); t.speedTicks=Integer.parseInt(p[5]); out.add(t); } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Fills the owner's area with air before generation, using one of two sizes. With snapshot
     * bounds in template.properties, exactly the snapshotted cube around origin is cleared, and
     * any missing axis defaults to ±96. Otherwise a cube is derived from the fallback radius and
     * the saved radius.
     */
    private static void clearRegion(MinecraftServer server, class_3218 world, class_2338 origin, Path template) {
        Properties props = template == null ? null : loadProperties(template.resolve("template.properties"));
        if (props != null && props.containsKey("snapshotMinX") && props.containsKey("snapshotMaxX")) {
            chunkedFill(server, world, origin,
                    origin.method_10263() + intProp(props, "snapshotMinX", -96), origin.method_10264() + intProp(props, "snapshotMinY", -96), origin.method_10260() + intProp(props, "snapshotMinZ", -96),
                    origin.method_10263() + intProp(props, "snapshotMaxX", 96), origin.method_10264() + intProp(props, "snapshotMaxY", 96), origin.method_10260() + intProp(props, "snapshotMaxZ", 96),
                    "minecraft:air replace");
            return;
        }
        // Worked example with no properties and fallbackPlatformRadius 16: savedRadius is 96, so r
        // = max(max(32, 80), min(320, 112)) = 112. Then yDown = 112 and yUp = max(128, min(384,
        // 208)) = 208, so y runs from -112 to +208 around the origin.
        int savedRadius = 96;
        if (props != null) savedRadius = Math.max(savedRadius, intProp(props, "radius", savedRadius));
        int r = Math.max(Math.max(32, DreamWorldConfig.get().dreamWorld.fallbackPlatformRadius + 64), Math.min(320, savedRadius + 16));
        int yDown = Math.max(64, Math.min(320, r));
        int yUp = Math.max(128, Math.min(384, r + 96));
        chunkedFill(server, world, origin, origin.method_10263()-r, origin.method_10264()-yDown, origin.method_10260()-r, origin.method_10263()+r, origin.method_10264()+yUp, origin.method_10260()+r, "minecraft:air replace");
    }

    /**
     * Splits a box into fill commands of at most 24 blocks per side, clipping the last piece to
     * the box, so no single command covers more than 13,824 blocks. Corners may be given in any
     * order. For example, x from -112 to 112 starts pieces at -112, -88 and so on up to 104,
     * making ten pieces with the last covering 104 to 112.
     */
    private static void chunkedFill(MinecraftServer server, class_3218 world, class_2338 origin, int x0, int y0, int z0, int x1, int y1, int z1, String blockCommandSuffix) {
        int minX = Math.min(x0,x1), maxX = Math.max(x0,x1);
        int minY = Math.min(y0,y1), maxY = Math.max(y0,y1);
        int minZ = Math.min(z0,z1), maxZ = Math.max(z0,z1);
        int step = 24;
        for (int x = minX; x <= maxX; x += step) {
            for (int y = minY; y <= maxY; y += step) {
                for (int z = minZ; z <= maxZ; z += step) {
                    int ex = Math.min(maxX, x + step - 1);
                    int ey = Math.min(maxY, y + step - 1);
                    int ez = Math.min(maxZ, z + step - 1);
                    run(server, world, origin, "fill " + x + " " + y + " " + z + " " + ex + " " + ey + " " + ez + " " + blockCommandSuffix);
                }
            }
        }
    }

    /**
     * Runs each non-blank, non-# line of a command file at origin, after replacing the $(x), $(y),
     * $(z), $(owner) and $(name) placeholders. It returns true when at least one line was sent,
     * not when the commands succeeded. A missing file or a read error gives false, which
     * resetFromPristine treats as a reason to build the fallback platform.
     */
    private static boolean runTemplate(MinecraftServer server, class_3218 world, class_2338 origin, UUID owner, String name, Path template) {
        if (template == null || !Files.exists(template)) return false;
        try {
            List<String> lines = Files.readAllLines(template, StandardCharsets.UTF_8);
            int ran = 0;
            for (String raw : lines) {
                String line = raw.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // With origin (2048,100,0), a line "tp @p $(x) $(y) $(z)" becomes "tp @p 2048 100
                // 0". A null name becomes an empty string.
                line = line.replace("$(x)", Integer.toString(origin.method_10263()))
                           .replace("$(y)", Integer.toString(origin.method_10264()))
                           .replace("$(z)", Integer.toString(origin.method_10260()))
                           .replace("$(owner)", owner.toString())
                           .replace("$(name)", name == null ? "" : name);
                run(server, world, origin, line);
                ran++;
            }
            return ran > 0;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to run dream template {}: {}", "clocktower_levels", template, e.toString());
            return false;
        }
    }


    /**
     * Saves the cube around the player as a variant command file under the owner's template, named
     * "<type>_<base trial id>.mcfunction". Positions are written relative to the owner's origin,
     * not the player, so applyTrialVariant rebuilds it at the same spot in any owner's region. It
     * needs the player to be in a Dream and inside an owner's columns.
     */
    public static boolean snapshotTrialVariant(class_3222 player, String type, String trialId, int radius) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        radius = DreamStructureIO.clampSnapshotRadius(radius);
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner == null) return false;
        class_3218 world = player.method_51469();
        class_2338 origin = owner.origin();
        class_2338 center = player.method_24515();
        String template = owner.templateName == null || owner.templateName.isBlank() ? "default" : owner.templateName;
        Path dir = DreamWorldConfig.pristineRoot().resolve(template).resolve("variants");
        Path file = dir.resolve(safeTemplateName(type) + "_" + safeTemplateName(DreamStateStore.baseTrialId(trialId)) + ".mcfunction");
        try {
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            lines.add("# Auto-generated Dream trial variant snapshot");
            lines.add("# Type: " + type + " Trial: " + trialId);
            int cx = center.method_10263() - origin.method_10263();
            int cy = center.method_10264() - origin.method_10264();
            int cz = center.method_10260() - origin.method_10260();
            // Example: the player stands at origin +(10,0,-5) with radius 8. The first line clears
            // "fill ~2 ~-8 ~-13 ~18 ~8 ~3" before the setblocks.
            lines.add("fill ~" + rel(cx-radius) + " ~" + rel(cy-radius) + " ~" + rel(cz-radius) + " ~" + rel(cx+radius) + " ~" + rel(cy+radius) + " ~" + rel(cz+radius) + " minecraft:air replace");
            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        class_2338 sourcePos = center.method_10069(x, y, z);
                        class_2680 state = world.method_8320(sourcePos);
                        int rx = sourcePos.method_10263() - origin.method_10263();
                        int ry = sourcePos.method_10264() - origin.method_10264();
                        int rz = sourcePos.method_10260() - origin.method_10260();
                        // Unlike snapshotTemplate, air is written too, so applying a variant over
                        // changed blocks restores empty spaces as well.
                        String nbt = state.method_26215() ? "" : blockEntityNbtSuffix(world, sourcePos);
                        String block = state.method_26215() ? "minecraft:air" : blockStateCommand(state);
                        lines.add("setblock ~" + rel(rx) + " ~" + rel(ry) + " ~" + rel(rz) + " " + block + nbt + " replace");
                    }
                }
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to snapshot Dream trial variant {} {}: {}", "clocktower_levels", type, trialId, e.toString());
            return false;
        }
    }

    /**
     * Replays a saved variant file for the owner whose region the player is in. If the player is
     * outside every owner's columns, the owner in the player's stored Dream state is used instead.
     * It returns false when the player is not in a Dream, no owner is found, there is no world or
     * the file is missing; otherwise it returns runTemplate's result.
     */
    public static boolean applyTrialVariant(class_3222 player, String type, String trialId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner == null) {
            DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
            if (state != null && state.owner != null) owner = store.getOwner(state.owner);
        }
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) return false;
        Path templateDir = DreamWorldConfig.pristineRoot().resolve(owner.templateName == null || owner.templateName.isBlank() ? "default" : owner.templateName);
        String safeType = safeTemplateName(type);
        String safeTrial = safeTemplateName(DreamStateStore.baseTrialId(trialId));
        // The file name is cleaned the same way snapshotTrialVariant builds it, so both agree on
        // the path.
        Path command = templateDir.resolve("variants").resolve(safeType + "_" + safeTrial + ".mcfunction");
        if (!Files.exists(command)) return false;
        return runTemplate(player.method_5682(), world, owner.origin(), owner.owner, owner.lastKnownName, command);
    }


    /**
     * Picks the first directory that holds dream.mcfunction, in this order: the owner's UUID, the
     * cleaned name, the configured default template and "default". It returns null if none of them
     * has one. For example, the name "Night.Owl" is looked up as "night.owl".
     */
    private static Path findTemplateDir(UUID owner, String name) {
        Path root = DreamWorldConfig.pristineRoot();
        String safeName = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        Path[] candidates = new Path[] {
                root.resolve(owner.toString()),
                safeName.isBlank() ? null : root.resolve(safeName),
                root.resolve(DreamWorldConfig.get().dreamWorld.defaultTemplate),
                root.resolve("default")
        };
        for (Path p : candidates) {
            if (p != null && Files.exists(p.resolve("dream.mcfunction"))) return p;
        }
        return null;
    }

    /**
     * Sets the owner's spawn from template.properties. When there is no template or no readable
     * file, it uses offset (0,2,0) with yaw and pitch 0. templateName changes only when a template
     * directory exists, so a fallback build keeps the previous name.
     */
    private static void applyTemplateSpawn(DreamStateStore.DreamOwner data, Path template) {
        Properties p = template == null ? null : loadProperties(template.resolve("template.properties"));
        data.spawnOffsetX = intProp(p, "spawnOffsetX", 0);
        data.spawnOffsetY = intProp(p, "spawnOffsetY", 2);
        data.spawnOffsetZ = intProp(p, "spawnOffsetZ", 0);
        data.spawnYaw = floatProp(p, "spawnYaw", 0.0F);
        data.spawnPitch = floatProp(p, "spawnPitch", 0.0F);
        if (template != null) data.templateName = template.getFileName().toString();
    }

    /**
     * Lays a square of side 2r+1 one block below origin, so r = 16 gives 33×33 = 1,089 blocks. It
     * then sets one block at origin and replaces one platform block at (0,-1,r), the middle of the
     * +z edge. r comes straight from config with no lower bound.
     */
    private static void generateFallback(class_3218 world, class_2338 origin) {
        int r = DreamWorldConfig.get().dreamWorld.fallbackPlatformRadius;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                world.method_8501(origin.method_10069(x, -1, z), class_2246.field_9978.method_9564());
            }
        }
        world.method_8501(origin.method_10069(0, 0, 0), class_2246.field_16541.method_9564());
        world.method_8501(origin.method_10069(0, -1, r), class_2246.field_10205.method_9564());
    }

    /**
     * Overwrites metadata.txt with key=value lines for the owner's latest generation. A write
     * failure is only logged, so the reset still succeeds.
     */
    private static void writeGeneratedMetadata(DreamStateStore.DreamOwner data, String name, String mode) {
        try {
            Path dir = DreamWorldConfig.generatedRoot().resolve(data.owner.toString());
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("metadata.txt"), "owner=" + data.owner + "\nname=" + (name == null ? "" : name) + "\nregion=" + data.regionIndex + "\norigin=" + data.origin() + "\nspawn=" + data.spawnPos() + "\ntemplate=" + data.templateName + "\nmode=" + mode + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to write dream generated metadata: {}", "clocktower_levels", e.toString());
        }
    }

    /**
     * Each command gets a fresh source built from the server's source, the world and origin.
     * Callers pass either absolute coordinates, as chunkedFill does, or "~" offsets from templates
     * that are meant to be read against origin.
     */
    private static void run(MinecraftServer server, class_3218 world, class_2338 origin, String command) {
        class_2168 source = server.method_3739().method_9227(world)
                .method_9208(class_243.method_24953(origin)).method_9217().method_9206(4);
        server.method_3734().method_44252(source, command);
    }

    /**
     * Zero becomes "" so offsets are written as a bare "~" rather than "~0".
     */
    private static String rel(int n) { return n == 0 ? "" : Integer.toString(n); }
    /**
     * Builds "namespace:path" from the registry id, followed by "[name=value,...]" for each
     * property. The brackets are left out when there are none, for example
     * "minecraft:oak_stairs[facing=north,half=bottom]".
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
     * Raw types let the property turn its own value back into text, which a wildcard-typed
     * property cannot be given directly.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propValue(class_2769 property, class_2680 state) {
        Comparable value = state.method_11654(property);
        return property.method_11901(value);
    }

    /**
     * Re-scopes a leaderboard id to the owner while keeping an optional "type:" prefix. For
     * example, "parkour:trial_a" becomes "parkour:" plus scopedTrialId(owner,
     * baseTrialId("trial_a")). A colon at index 0 counts as no prefix, so the whole id is scoped.
     */
    private static String transformLeaderboardIdForOwner(String rawId, UUID owner) {
        if (rawId == null || rawId.isBlank()) return rawId;
        int colon = rawId.indexOf(':');
        if (colon > 0) {
            String type = rawId.substring(0, colon);
            String id = rawId.substring(colon + 1);
            return type + ":" + DreamStateStore.scopedTrialId(owner, DreamStateStore.baseTrialId(id));
        }
        return DreamStateStore.scopedTrialId(owner, DreamStateStore.baseTrialId(rawId));
    }

    /**
     * Returns the block entity's data as text to append after the block state in a setblock line,
     * or "" when there is no block entity, no usable tag, an empty result or any throwable.
     */
    private static String blockEntityNbtSuffix(class_3218 world, class_2338 pos) {
        try {
            class_2586 be = world.method_8321(pos);
            if (be == null) return "";
            class_2487 tag = null;
            // Looks the NBT export method up reflectively, with or without a registry lookup argument.
            for (String method : new String[] {"method_38242", "method_38244", "method_16887"}) {
                try {
                    Method m = be.getClass().getMethod(method, class_7225.class_7874.class);
                    Object value = m.invoke(be, world.method_30349());
                    if (value instanceof class_2487 compound) { tag = compound; break; }
                } catch (NoSuchMethodException ignored) {
                    try {
                        Method m = be.getClass().getMethod(method);
                        Object value = m.invoke(be);
                        if (value instanceof class_2487 compound) { tag = compound; break; }
                    } catch (NoSuchMethodException ignored2) {
                    }
                }
            }
            if (tag == null || tag.method_33133()) return "";
            tag = tag.method_10553();
            tag.method_10551("id");
            tag.method_10551("x");
            tag.method_10551("y");
            tag.method_10551("z");
            return tag.method_33133() ? "" : tag.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns null for a null path, a missing file or any read error, so callers treat an
     * unreadable file the same as an absent one.
     */
    private static Properties loadProperties(Path p) {
        if (p == null || !Files.exists(p)) return null;
        try (InputStream in = Files.newInputStream(p)) { Properties props = new Properties(); props.load(in); return props; } catch (Exception e) { return null; }
    }
    /**
     * A missing or blank value gives the default. Any other text is true only when it equals
     * "true" in any letter case.
     */
    private static boolean boolProp(Properties p, String key, boolean def) { if (p == null) return def; String v = p.getProperty(key); return v == null || v.isBlank() ? def : Boolean.parseBoolean(v); }
    /**
     * A missing key gives the default. Text that does not parse, such as "12.5", also falls back
     * to the default.
     */
    private static int intProp(Properties p, String key, int def) { if (p == null) return def; try { return Integer.parseInt(p.getProperty(key, Integer.toString(def))); } catch (Exception e) { return def; } }
    private static float floatProp(Properties p, String key, float def) { if (p == null) return def; try { return Float.parseFloat(p.getProperty(key, Float.toString(def))); } catch (Exception e) { return def; } }
    private static double doubleProp(Properties p, String key, double def) { if (p == null) return def; try { return Double.parseDouble(p.getProperty(key, Double.toString(def))); } catch (Exception e) { return def; } }
    /**
     * A null or blank name gives "default". Otherwise it is lower-cased and each character outside
     * a-z, 0-9, "_", "." and "-" becomes "_", so "My Hub!" becomes "my_hub_".
     */
    private static String safeTemplateName(String name) { return name == null || name.isBlank() ? "default" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"); }
}
