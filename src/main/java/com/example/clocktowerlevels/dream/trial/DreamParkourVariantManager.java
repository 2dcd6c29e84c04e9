/*
 * Copies a built parkour course into the Dream region of the player's owner as that owner's scoped
 * trial. apply resolves the owner from the player's position or, failing that, from the player's
 * saved state. It then picks the first matching built source trial in id order and finds the
 * region that source belongs to. Every coordinate is shifted by the difference between the two
 * region origins before the store is marked dirty.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Puts a parkour variant's course (its start, checkpoints, finish and reset) into the player's
 * Dream region as an owner-scoped trial definition, translated from the region it was built in.
 */
public final class DreamParkourVariantManager {
    private DreamParkourVariantManager() {}

    /** Returns false when there is nothing to apply: the region already has the course, or no built course exists. */
    public static boolean apply(class_3222 player, String baseTrialId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner == null) {
            DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
            // Used when the player stands outside any owner's region; the owner recorded in the
            // player's state is taken instead.
            if (state != null && state.owner != null) owner = store.getOwner(state.owner);
        }
        if (owner == null) return false;

        String base = DreamStateStore.baseTrialId(baseTrialId);
        String targetId = DreamStateStore.scopedTrialId(owner.owner, base);
        DreamStateStore.TrialDefinition current = store.trial(targetId);
        // A target that exists without a start is overwritten by the copy below.
        if (current != null && current.hasStart) return false;

        List<DreamStateStore.TrialDefinition> candidates = new ArrayList<>(store.trials().values());
        candidates.removeIf(Objects::isNull);
        // Sorting by id picks the same source on every call when several regions hold the course;
        // null ids sort as empty strings, so they come first.
        candidates.sort(Comparator.comparing(trial -> trial.id == null ? "" : trial.id));
        for (DreamStateStore.TrialDefinition source : candidates) {
            // Skips other trial types, sources with no start, and the target itself.
            if (!"parkour".equalsIgnoreCase(source.type) || !source.hasStart || targetId.equals(source.id)) continue;
            if (!base.equalsIgnoreCase(DreamStateStore.baseTrialId(source.id))) continue;
            DreamStateStore.DreamOwner sourceOwner = sourceOwner(store, source);
            if (sourceOwner == null) continue;
            // This is the origin difference. For example, target origin (1000,64,0) minus source
            // origin (0,64,0) gives (1000,0,0), so a source start at (5,70,3) is copied to
            // (1005,70,3).
            class_2338 delta = owner.origin().method_10059(sourceOwner.origin());
            copyTranslated(store.getOrCreateTrial(targetId, "parkour"), source, delta.method_10263(), delta.method_10264(), delta.method_10260());
            store.method_80();
            return true;
        }
        return false;
    }

    private static DreamStateStore.DreamOwner sourceOwner(DreamStateStore store, DreamStateStore.TrialDefinition source) {
        for (DreamStateStore.DreamOwner candidate : store.owners().values()) {
            // A scoped id begins with its owner's scoped prefix, so the owner is matched by prefix
            // before any position check.
            if (source.id != null && source.id.startsWith(DreamStateStore.scopedTrialId(candidate.owner, ""))) return candidate;
        }
        String dream = DreamTeleportManager.DREAM_WORLD_KEY.method_29177().toString();
        // An unscoped source in another dimension has no region to translate from; a null or blank
        // dimension is taken as the Dream world.
        if (source.dimension != null && !source.dimension.isBlank() && !source.dimension.equals(dream)) return null;
        return store.ownerForDreamPosition(new class_2338(source.startX, source.startY, source.startZ));
    }

    private static void copyTranslated(DreamStateStore.TrialDefinition target, DreamStateStore.TrialDefinition source, int dx, int dy, int dz) {
        target.type = "parkour";
        target.dimension = DreamTeleportManager.DREAM_WORLD_KEY.method_29177().toString();
        target.unlockCost = source.unlockCost;
        target.timeSeconds = source.timeSeconds;
        target.hasStart = true;
        target.startX = source.startX + dx; target.startY = source.startY + dy; target.startZ = source.startZ + dz;
        target.hasFinish = source.hasFinish;
        // Finish and reset coordinates are shifted even when their flags are false, and the flags
        // are copied as they are.
        target.finishX = source.finishX + dx; target.finishY = source.finishY + dy; target.finishZ = source.finishZ + dz;
        target.hasReset = source.hasReset;
        target.resetX = source.resetX + dx; target.resetY = source.resetY + dy; target.resetZ = source.resetZ + dz;
        // A voidY of 0 stays 0 rather than being shifted; any other value moves by dy like the
        // other heights.
        target.voidY = source.voidY == 0 ? 0 : source.voidY + dy;
        // Cleared first so any checkpoints already on the target are replaced, not added to;
        // invalid source checkpoints are dropped.
        target.checkpoints.clear();
        for (int[] checkpoint : source.checkpoints) {
            if (TrialCoordinates.valid(checkpoint)) target.checkpoints.add(TrialCoordinates.translate(checkpoint, dx, dy, dz));
        }
    }
}
