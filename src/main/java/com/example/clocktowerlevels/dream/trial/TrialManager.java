/*
 * Drives dream trials on the server: a per-tick pass advances the parkour, archery, fishing and
 * puzzle trials of players inside a dream and pauses or cancels them for players outside one. It
 * also adds block-use and item-use handlers. A qualifying block use goes first to PuzzleTrial.
 * Otherwise it is matched against stored trial definitions by distance to each definition's start
 * position, swapped for the player's selected variant through resolvePlayableTrial, checked for
 * unlock, and passed to the trial class for its type. All data comes from DreamStateStore; this
 * class holds no state of its own.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class TrialManager {
    private TrialManager() {
    }

    /**
     * Each call adds another set of listeners to the Fabric events, so this should run once during
     * initialization.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(TrialManager::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(MemoryTilePuzzle::shutdown);
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // The checks run from cheapest to most specific; every early exit returns
            // class_1269.field_5811, the same value returned when no trial claims the use.
            if (world.field_9236 || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            if (!DreamTeleportManager.isInDream(serverPlayer)) {
                return class_1269.field_5811;
            }
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }

            class_2338 pos = hit.method_17777();
            class_2680 state = world.method_8320(pos);
            // Only the single block class_2246.field_10057 can start or drive a trial.
            if (!state.method_27852(class_2246.field_10057)) {
                return class_1269.field_5811;
            }

            // The puzzle gets the first chance; if it consumes the use, no start lookup runs for
            // the same click.
            if (PuzzleTrial.tryUseButton(serverPlayer, pos)) {
                return class_1269.field_5814;
            }

            return tryStartFromButton(serverPlayer, pos) ? class_1269.field_5814 : class_1269.field_5811;
        });
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (world.field_9236 || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            // Only the parkour exit item is handled here; a consumed use returns
            // class_1269.field_5812, not the field_5814 used by the block handler.
            if (ParkourTrial.tryUseExitItem(serverPlayer, player.method_5998(hand))) {
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
    }

    /**
     * Runs for every listed player on every tick, so pauseForDreamExit is called repeatedly while
     * a player stays outside a dream, not just once when they leave.
     */
    private static void tick(MinecraftServer server) {
        for (var player : server.method_3760().method_14571()) {
            if (!DreamTeleportManager.isInDream(player)) {
                pauseForDreamExit(player);
                continue;
            }
            // Resuming comes before ticking so a returning parkour run is active again before its
            // first tick.
            ParkourTrial.resumeIfPaused(player);
            ParkourTrial.tickPlayer(server, player);
            ArcheryTrial.tickPlayer(server, player);
            FishingTrial.tickPlayer(server, player);
            PuzzleTrial.tickPlayer(server, player);
        }
    }

    public static void cancelAll(class_3222 player) {
        ParkourTrial.cancel(player);
        ArcheryTrial.cancel(player);
        FishingTrial.cancel(player);
        PuzzleTrial.cancel(player);
    }

    /**
     * Same as cancelAll except parkour is paused rather than cancelled, so only parkour can be
     * picked up again by resumeIfPaused.
     */
    public static void pauseForDreamExit(class_3222 player) {
        ParkourTrial.pauseForDreamExit(player);
        ArcheryTrial.cancel(player);
        FishingTrial.cancel(player);
        PuzzleTrial.cancel(player);
    }

    /**
     * A null definition is locked, a zero or negative cost or an always-free trial is open, and
     * anything else is looked up per player UUID in the store.
     */
    public static boolean isTrialUnlocked(class_3222 player, DreamStateStore.TrialDefinition def) {
        if (def == null) {
            return false;
        }
        if (def.unlockCost <= 0 || DreamStateStore.isAlwaysFreeTrial(def)) {
            return true;
        }
        return DreamStateStore.get(player.method_5682()).isTrialUnlocked(player.method_5667(), def);
    }

    public static void tellLocked(class_3222 player, DreamStateStore.TrialDefinition def) {
        // With a cost of 50 the text ends " for 50 Dream Coins."; with a null definition or a cost
        // of 0 or less it ends with just ".".
        int cost = def == null ? 0 : def.unlockCost;
        player.method_7353(class_2561.method_43470("Locked. Unlock this trial at the Dream Trader"
                + (cost > 0 ? " for " + cost + " Dream Coins." : ".")).method_27692(class_124.field_1076), true);
    }

    /**
     * Walks every stored definition, but the first one in the player's dimension whose start is
     * near the button decides the outcome. The method returns from inside the loop, so later
     * definitions are never tried, even when the result is false.
     */
    private static boolean tryStartFromButton(class_3222 player, class_2338 buttonPos) {
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        for (DreamStateStore.TrialDefinition def : store.trials().values()) {
            if (def == null || !sameDimension(player, def) || !isNearStartButton(buttonPos, def)) {
                continue;
            }
            String type = def.type == null ? "" : DreamStateStore.normalizeTrialType(def.type);
            String selectedRequest = store.selectedTrial(player.method_5667(), type);
            // With no stored selection, archery defaults to "A1" and other types use the id of the
            // definition that matched the button.
            if (selectedRequest.isBlank()) {
                selectedRequest = "archery".equals(type) ? "A1" : def.id;
            }
            DreamStateStore.TrialDefinition playable = resolvePlayableTrial(player, selectedRequest, type);
            // The resolved variant replaces the matched definition only if its normalized type is
            // the same. For non-archery types a null result keeps the matched definition. Archery
            // with nothing playable reports an error and still consumes the click.
            if (playable != null && type.equals(DreamStateStore.normalizeTrialType(playable.type))) {
                def = playable;
            } else if ("archery".equals(type)) {
                player.method_7353(class_2561.method_43470("Archery " + selectedRequest
                        + " has no usable target layout in this Dream. Re-save the start/targets.")
                        .method_27692(class_124.field_1061), false);
                return true;
            }

            if (!isTrialUnlocked(player, def)) {
                tellLocked(player, def);
                return true;
            }
            if ("parkour".equals(type)) {
                ParkourTrial.start(player, def, true);
                return true;
            }
            if ("archery".equals(type)) {
                ArcheryTrial.start(player, def);
                return true;
            }
            if (type.startsWith("fishing")) {
                FishingTrial.start(player, def);
                return true;
            }
            // Any other type leaves the click unconsumed.
            return false;
        }
        return false;
    }

    public static DreamStateStore.TrialDefinition resolvePlayableTrial(class_3222 player, String requestedId, String type) {
        if (player == null || player.method_5682() == null) {
            return null;
        }
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        String cleanType = DreamStateStore.normalizeTrialType(type);
        String requested = requestedId == null ? "" : requestedId;
        String base = DreamStateStore.baseTrialId(requested);
        // Owner-scoped lookups below depend on this owner, which may be null when the player has
        // neither a dream position nor a stored owner.
        UUID owner = currentDreamOwner(player, store);

        List<DreamStateStore.TrialDefinition> ordered = new ArrayList<>();
        // Candidate priority: the owner-scoped exact id, the owner-scoped base id, the global
        // exact id, then the global base id. addCandidate keeps the first occurrence of each.
        addCandidate(ordered, store.trialForOwner(owner, requestedId));
        addCandidate(ordered, store.trialForOwner(owner, base));
        addCandidate(ordered, store.trial(requestedId));
        addCandidate(ordered, store.trial(base));

        List<DreamStateStore.TrialDefinition> sameBase = new ArrayList<>(store.trials().values());
        // Nulls are removed before sorting because the comparator reads trial.id; null ids then
        // sort as "" so the order is stable.
        sameBase.removeIf(Objects::isNull);
        sameBase.sort(Comparator.comparing(trial -> trial.id == null ? "" : trial.id));
        for (DreamStateStore.TrialDefinition trial : sameBase) {
            if (trial == null || !cleanType.equals(DreamStateStore.normalizeTrialType(trial.type))) {
                continue;
            }
            String trialBase = DreamStateStore.baseTrialId(trial.id);
            // Adds the remaining definitions of the same type whose base id matches
            // case-insensitively, or whose id equals the request ignoring case.
            if (base.equalsIgnoreCase(trialBase) || (requestedId != null && requestedId.equalsIgnoreCase(trial.id))) {
                addCandidate(ordered, trial);
            }
        }

        DreamStateStore.TrialDefinition fallback = null;
        // Candidates of the wrong type are skipped. For archery, a candidate without targets is
        // skipped, and one that localizeArchery cannot place is also skipped, so the next
        // candidate is tried.
        for (DreamStateStore.TrialDefinition candidate : ordered) {
            if (candidate == null || !cleanType.equals(DreamStateStore.normalizeTrialType(candidate.type))) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            if (!hasPlayableData(candidate, cleanType)) {
                continue;
            }
            if (!"archery".equals(cleanType)) {
                return candidate;
            }
            DreamStateStore.TrialDefinition localized = localizeArchery(player, store, owner, base, candidate);
            if (localized != null) {
                return localized;
            }
        }
        // Archery yields null when no candidate is both playable and placeable in the current
        // dream.
        return "archery".equals(cleanType) ? null : fallback;
    }

    /**
     * Maps an archery definition into the current owner's dream. The source is returned unchanged
     * if it already belongs to that owner in the player's dimension. Otherwise a shifted copy is
     * built, or null is returned when no offset can be derived.
     */
    private static DreamStateStore.TrialDefinition localizeArchery(class_3222 player, DreamStateStore store,
                                                                   UUID ownerId, String base,
                                                                   DreamStateStore.TrialDefinition source) {
        DreamStateStore.DreamOwner destination = ownerId == null ? null : store.getOwner(ownerId);
        if (destination == null || source.id == null) {
            return null;
        }
        if (source.id.startsWith(DreamStateStore.scopedTrialId(ownerId, "")) && sameDimension(player, source)) {
            return source;
        }

        DreamStateStore.DreamOwner sourceOwner = null;
        // The source's owner is the first owner, in iteration order, whose scoped id prefix starts
        // the source id.
        for (DreamStateStore.DreamOwner candidate : store.owners().values()) {
            if (source.id.startsWith(DreamStateStore.scopedTrialId(candidate.owner, ""))) {
                sourceOwner = candidate;
                break;
            }
        }
        // If no prefix matches, the source start position is used to find the dream that contains
        // it. This is tried only in the player's dimension, where that position is meaningful.
        if (sourceOwner == null && source.hasArcheryStart && sameDimension(player, source)) {
            sourceOwner = store.ownerForDreamPosition(new class_2338(source.archeryStartX, source.archeryStartY, source.archeryStartZ));
        }
        if (sourceOwner != null && ownerId.equals(sourceOwner.owner) && sameDimension(player, source)) {
            return source;
        }

        int dx;
        int dy;
        int dz;
        // The offset comes from the current owner's own definition for this base when both have a
        // start. For example, an anchor start at (110, 64, 20) and a source start at (10, 64, 20)
        // give (100, 0, 0). Otherwise the difference between the two dream origins is used.
        DreamStateStore.TrialDefinition currentAnchor = store.trial(DreamStateStore.scopedTrialId(ownerId, base));
        if (currentAnchor != null && currentAnchor.hasArcheryStart && source.hasArcheryStart) {
            dx = currentAnchor.archeryStartX - source.archeryStartX;
            dy = currentAnchor.archeryStartY - source.archeryStartY;
            dz = currentAnchor.archeryStartZ - source.archeryStartZ;
        } else if (sourceOwner != null) {
            class_2338 delta = destination.origin().method_10059(sourceOwner.origin());
            dx = delta.method_10263();
            dy = delta.method_10264();
            dz = delta.method_10260();
        } else {
            return null;
        }

        // The copy takes the owner-scoped id and the player's dimension and keeps the cost and
        // time. This method does not save it to the store.
        DreamStateStore.TrialDefinition translated = new DreamStateStore.TrialDefinition();
        translated.id = DreamStateStore.scopedTrialId(ownerId, base);
        translated.type = "archery";
        translated.dimension = player.method_51469().method_27983().method_29177().toString();
        translated.unlockCost = source.unlockCost;
        translated.timeSeconds = source.timeSeconds;
        translated.hasArcheryStart = source.hasArcheryStart;
        translated.archeryStartX = source.archeryStartX + dx;
        translated.archeryStartY = source.archeryStartY + dy;
        translated.archeryStartZ = source.archeryStartZ + dz;
        // Invalid static targets are dropped. Moving targets are copied field by field with null
        // entries skipped, so the source's lists are left untouched.
        for (int[] target : source.targets) {
            if (TrialCoordinates.valid(target)) {
                translated.targets.add(TrialCoordinates.translate(target, dx, dy, dz));
            }
        }
        for (DreamStateStore.MovingTargetDefinition moving : source.movingTargets) {
            if (moving == null) {
                continue;
            }
            DreamStateStore.MovingTargetDefinition copy = new DreamStateStore.MovingTargetDefinition();
            copy.x = moving.x + dx;
            copy.y = moving.y + dy;
            copy.z = moving.z + dz;
            copy.axis = moving.axis;
            copy.range = moving.range;
            copy.speedTicks = moving.speedTicks;
            translated.movingTargets.add(copy);
        }
        return translated;
    }

    private static void addCandidate(List<DreamStateStore.TrialDefinition> out, DreamStateStore.TrialDefinition def) {
        if (out == null || def == null) {
            return;
        }
        for (DreamStateStore.TrialDefinition existing : out) {
            // Duplicates are detected by identity or by an equal non-null id, so the earlier,
            // higher-priority entry wins.
            if (existing == def || (existing.id != null && existing.id.equals(def.id))) {
                return;
            }
        }
        out.add(def);
    }

    private static UUID currentDreamOwner(class_3222 player, DreamStateStore store) {
        if (player == null || store == null) {
            return null;
        }
        // While in a dream, the dream containing the player's position takes precedence over the
        // owner recorded in the player's saved state.
        if (DreamTeleportManager.isInDream(player)) {
            DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
            if (owner != null) {
                return owner.owner;
            }
        }
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        return state == null ? null : state.owner;
    }

    private static boolean hasPlayableData(DreamStateStore.TrialDefinition def, String type) {
        if (def == null) {
            return false;
        }
        String cleanType = DreamStateStore.normalizeTrialType(type);
        if ("archery".equals(cleanType)) {
            // Archery needs at least one valid static target or one non-null moving target; every
            // other type counts as playable.
            return def.targets.stream().anyMatch(TrialCoordinates::valid)
                    || def.movingTargets.stream().anyMatch(Objects::nonNull);
        }
        return true;
    }

    private static boolean isNearStartButton(class_2338 pos, DreamStateStore.TrialDefinition def) {
        // Compares the lowercased raw type, not the normalized one used by tryStartFromButton.
        String type = def.type == null ? "" : def.type.toLowerCase(Locale.ROOT);
        if ("parkour".equals(type) && def.hasStart) {
            // Parkour needs the exact start block (radius 0); archery and fishing accept a 5×5×5
            // cube around their start.
            return near(pos, def.startX, def.startY, def.startZ, 0);
        }
        if ("archery".equals(type) && def.hasArcheryStart) {
            return near(pos, def.archeryStartX, def.archeryStartY, def.archeryStartZ, 2);
        }
        if (type.startsWith("fishing") && def.hasFishingStart) {
            return near(pos, def.fishingStartX, def.fishingStartY, def.fishingStartZ, 2);
        }
        return false;
    }

    private static boolean sameDimension(class_3222 player, DreamStateStore.TrialDefinition def) {
        // A missing or blank dimension matches any dimension.
        return def.dimension == null || def.dimension.isBlank()
                || player.method_51469().method_27983().method_29177().toString().equals(def.dimension);
    }

    /**
     * A cube test on each axis separately: a button at (12, 64, 5) against a start at (10, 64, 6)
     * with radius 2 gives offsets 2, 0 and 1, so it returns true.
     */
    private static boolean near(class_2338 pos, int x, int y, int z, int radius) {
        return Math.abs(pos.method_10263() - x) <= radius
                && Math.abs(pos.method_10264() - y) <= radius
                && Math.abs(pos.method_10260() - z) <= radius;
    }
}
