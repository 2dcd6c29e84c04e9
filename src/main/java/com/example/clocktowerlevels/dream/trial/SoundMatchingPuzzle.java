/*
 * Runs a sound-matching trial inside a player's dream region and supplies the build commands that
 * lay out and edit its arena. Each trial is stored under soundRoot() as a sound.properties file
 * plus a blocks.mcfunction command list, with every pod, button and bound kept as an offset from
 * the dream owner's origin. The editing entry points (create, addPod, setPod, setButton,
 * setStartButton, clearPods) load a layout, adjust its pod and button lists, and hand them to
 * saveAndPaste or rewriteFromOffsets, which both end in writeLayout. During play, tryUseButton
 * maps a pressed block back to a layout and either starts a session or scores an option.
 * beginRound draws five cues, shows their blocks on the pods and plays the chosen sound, while
 * tickPlayer spends the idle budget; sessions are keyed by player UUID, so a player runs at most
 * one puzzle at a time.
 */
package com.example.clocktowerlevels.dream.trial;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: every piece of state lives in the static SESSIONS map and the files under
 * soundRoot(), and the private constructor blocks instances.
 */
public final class SoundMatchingPuzzle {
    /**
     * Type string stamped onto every TrialDefinition this class creates or updates, in
     * writeLayout, setStartButton and startOrReplay.
     */
    public static final String TYPE = "puzzle:sound_match";
    /**
     * Applied only when the stored unlock cost is zero or negative, so a cost set elsewhere
     * survives later rewrites of the layout.
     */
    public static final int DEFAULT_COST = 175;

    private SoundMatchingPuzzle() {}

    /**
     * One generator shared by the cue shuffle and the pick of the correct index in beginRound.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one live session per player UUID; startOrReplay adds entries, and only cancel and
     * fail remove them.
     */
    private static final Map<UUID, SoundSession> SESSIONS = new HashMap<>();
    /**
     * Answer slots per round: beginRound refuses a layout with fewer pods or buttons than this,
     * and loadLayout falls back to it when the file has no usable count.
     */
    private static final int OPTIONS = 5;
    /**
     * Idle budget of 200 tickPlayer calls, reset by beginRound and by each replay in
     * startOrReplay.
     */
    private static final int IDLE_TICKS = 20 * 10;

    /**
     * Does nothing for players without a session. Leaving the dream ends the session quietly
     * through cancel, while an empty idle budget ends it through fail with a message and sound.
     * Otherwise the status HUD is resent on every call with duration 25.
     */
    public static void tickPlayer(MinecraftServer server, class_3222 player) {
        SoundSession session = SESSIONS.get(player.method_5667());
        if (session == null) return;
        if (!DreamTeleportManager.isInDream(player)) {
            cancel(player);
            return;
        }
        // Worked count: beginRound sets 200, so the 200th call after it brings the budget to 0 and
        // fails with "Too slow!" unless a replay or a new round reset it first.
        session.idleTicks--;
        if (session.idleTicks <= 0) {
            fail(player, session, "Too slow!");
            return;
        }
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Sound Match · score " + session.score + " · choose the sound", 25);
    }

    /**
     * Drops the player's session without any fail message. The HUD is cleared only when a session
     * was actually removed, so calling this with no session does nothing.
     */
    public static void cancel(class_3222 player) {
        if (player == null) return;
        SoundSession removed = SESSIONS.remove(player.method_5667());
        if (removed != null) ClocktowerLevelsNetworking.clearDreamTrialHud(player);
    }

    /**
     * Returns true as soon as the position matches any saved layout's start or option button, even
     * when play is then refused (locked trial, no session). It returns false when the position
     * matches nothing or no dream owner can be found, so callers can let other handlers try the
     * press.
     */
    public static boolean tryUseButton(class_3222 player, class_2338 buttonPos) {
        if (player == null || buttonPos == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_2338 origin = owner.origin();
        // Layouts are checked in the order Files.list returns their folders, and each layout's
        // start button is tested before its options. The first hit wins, so when two layouts share
        // a position, the one listed first handles the press. Every layout is resolved against the
        // same owner origin.
        for (Layout layout : loadLayouts()) {
            if (matches(origin, layout.startButtonOffset(), buttonPos)) {
                startOrReplay(player, store, layout);
                return true;
            }
            // optionIndex gives the slot index 0..4 that pressOption compares with
            // session.correctIndex, or -1 when the position is none of this layout's option
            // buttons.
            int option = optionIndex(origin, layout, buttonPos);
            if (option >= 0) {
                pressOption(player, layout, option);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh default arena in front of the player, relative to the player's block and
     * facing. It writes the files, clears every saved layout's box at this origin and pastes the
     * new arena at once (pasteNow true in saveAndPaste).
     */
    public static boolean create(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        // When dreamWorld returns null, the arena goes into whatever world the player is standing
        // in.
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        // trialId normalises the request to a sound_ id, so the folder, the properties and the
        // TrialDefinition all share one key.
        String trialId = trialId(requestedId);
        class_2338 origin = owner.origin();
        // The anchor is the player's own block; transform then lays columns along right (x) and
        // rows along forward (z).
        class_2338 anchor = player.method_24515();
        class_2350 forward = horizontal(player.method_5735());
        class_2350 right = rightOf(forward);
        // The option buttons sit one step nearer the player than their backing blocks, so they
        // face opposite to forward, back toward the anchor.
        class_2350 buttonFacing = forward.method_10153();

        // placed collects every block the arena writes; saveAndPaste uses it only to size the
        // air-clearing box.
        List<class_2338> pods = new ArrayList<>();
        List<class_2338> buttons = new ArrayList<>();
        List<String> buttonStates = new ArrayList<>();
        List<class_2338> placed = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        lines.add("# Auto-generated Dream Sound Matching puzzle " + trialId);
        lines.add("# Commands run at the current Dream owner's region origin.");

        // Quartz floor under the whole puzzle, then one podzol pod with a backing block and a wall button per option.
        for (int x = -3; x <= 7; x++) {
            // Eleven columns (x -3..7) by six rows (z -1..4) give 66 floor blocks at y -1. The
            // five pod positions at z 3 are in this layer too, and their podzol lines come later,
            // so they replace the quartz there.
            for (int z = -1; z <= 4; z++) {
                class_2338 floor = transform(anchor, right, forward, x, -1, z);
                placed.add(floor);
                lines.add(set(origin, floor, "minecraft:smooth_quartz replace"));
            }
        }

        // The start button hangs at column -2, one block up, on a quartz backing one row further
        // forward, left of the five option slots.
        class_2338 startBacking = transform(anchor, right, forward, -2, 1, 1);
        class_2338 startButton = transform(anchor, right, forward, -2, 1, 0);
        placed.add(startBacking); placed.add(startButton);
        lines.add(set(origin, startBacking, "minecraft:smooth_quartz replace"));
        lines.add(set(origin, startButton, "minecraft:oak_button[face=wall,facing=" + dirName(buttonFacing) + ",powered=false] replace"));

        // Slot i uses column i. For i = 2 the pod is (2,-1,3) in the floor layer, the backing
        // (2,0,3) sits on it, and the button (2,0,2) is on the backing's near face. With the
        // player facing north and right pointing east, the pod lands at anchor + (2,-1,-3).
        for (int i = 0; i < 5; i++) {
            int x = i;
            class_2338 pod = transform(anchor, right, forward, x, -1, 3);
            class_2338 backing = transform(anchor, right, forward, x, 0, 3);
            class_2338 button = transform(anchor, right, forward, x, 0, 2);
            pods.add(pod);
            buttons.add(button);
            placed.add(pod); placed.add(backing); placed.add(button);
            lines.add(set(origin, pod, "minecraft:podzol replace"));
            lines.add(set(origin, backing, "minecraft:smooth_quartz replace"));
            String buttonState = "minecraft:oak_button[face=wall,facing=" + dirName(buttonFacing) + ",powered=false]";
            buttonStates.add(buttonState);
            lines.add(set(origin, button, buttonState + " replace"));
        }
        // All positions are passed as absolute coordinates; saveAndPaste converts them to origin
        // offsets before saving.
        return saveAndPaste(player, world, origin, trialId, startButton, startBacking, dirName(buttonFacing), pods, buttons, buttonStates, placed, lines);
    }

    /**
     * Add or update one Sound Match option at the current position. The pod is the podzol below the
     * player (or the player's own block otherwise) and the button is the nearest oak button within
     * 3 blocks. Fills empty slots first, then replaces the nearest saved pod.
     */
    public static boolean addPod(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        String trialId = trialId(requestedId);
        class_2338 origin = owner.origin();

        // loadLayout returns null when the file is missing or lacks start, min or max. In that
        // case create builds and pastes the default arena, and the layout is read back from disk.
        Layout source = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
        if (source == null) {
            if (!create(player, requestedId)) return false;
            source = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
            if (source == null) return false;
        }

        // The pod is taken as the block under the player. If that block is not a field_10520
        // block, the player's own block is used instead.
        class_2338 podFeet = player.method_24515().method_10074();
        if (!world.method_8320(podFeet).method_27852(class_2246.field_10520)) podFeet = player.method_24515();
        // A radius of 3 scans a 7×7×7 cube around the pod; null means no field_10057 block was
        // found in it.
        class_2338 nearbyButton = nearestOakButton(world, podFeet, 3);
        if (nearbyButton == null) {
            player.method_7353(class_2561.method_43470("No oak button found within 3 blocks of this podzol/podium.").method_27692(class_124.field_1061), false);
            return false;
        }

        List<class_2338> pods = new ArrayList<>(source.podOffsets());
        List<class_2338> buttons = new ArrayList<>(source.buttonOffsets());
        // Button states come from the live world where a field_10057 block still stands, so
        // captured facings replace older saved strings.
        List<String> states = currentButtonStates(world, origin, buttons, source.buttonStates());

        class_2338 podOffset = relative(origin, podFeet);
        class_2338 buttonOffset = relative(origin, nearbyButton);
        // Slot choice: with three saved pods, idx becomes 3 and the new pair is appended. With
        // five saved pods, the pair whose pod is nearest replaces that slot. An empty list gives
        // idx 0 through the size check, which falls into the append branch.
        int idx = nearestPodIndex(pods, podOffset);
        int max = 5;
        if (pods.size() < max) idx = pods.size();
        String stateString = blockStateForCommand(world.method_8320(nearbyButton));
        // states has one entry per button (currentButtonStates builds it that way), but the size
        // check still guards the set.
        if (idx >= 0 && idx < pods.size()) {
            pods.set(idx, podOffset);
            buttons.set(idx, buttonOffset);
            if (idx < states.size()) states.set(idx, stateString);
        } else {
            pods.add(podOffset);
            buttons.add(buttonOffset);
            states.add(stateString);
        }
        while (pods.size() > max) pods.remove(pods.size() - 1);
        while (buttons.size() > max) buttons.remove(buttons.size() - 1);
        while (states.size() > max) states.remove(states.size() - 1);

        // pasteNow is false, so the files are rebuilt from the current world while the arena
        // itself is not cleared or repasted.
        boolean ok = rewriteFromOffsets(player, world, origin, source.trialId(), source.startButtonOffset(), source.startBackingOffset(), source.startFacing(), pods, buttons, states, false);
        // The reported count is the number of complete pod/button pairs, the same number
        // writeLayout saves as count.
        if (ok) player.method_7353(class_2561.method_43470("Captured Sound Match podium " + Math.min(pods.size(), buttons.size()) + "/5.").method_27692(class_124.field_1076), false);
        return ok;
    }

    /**
     * Edits only the start and startFacing keys of an existing sound.properties. The min/max box
     * and blocks.mcfunction are left untouched, so a start button moved outside the old box is not
     * covered by clearAll or the saved commands until the next rewrite.
     */
    public static boolean setStartButton(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        // Both the button search and the dimension recorded below use the player's current world,
        // not dreamWorld.
        class_3218 world = player.method_51469();
        String trialId = trialId(requestedId);
        Path propsFile = soundRoot().resolve(safeId(trialId)).resolve("sound.properties");
        if (!Files.exists(propsFile)) return false;

        // The start button is the field_10057 block nearest the player within 5 blocks on every
        // axis.
        class_2338 button = nearestOakButton(world, player.method_24515(), 5);
        if (button == null) return false;

        // The file is loaded in full, so keys this method does not touch survive the store below.
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(propsFile)) {
            props.load(in);
        } catch (IOException e) {
            return false;
        }
        props.setProperty("start", offset(relative(owner.origin(), button)));
        class_2680 state = world.method_8320(button);
        if (state != null && state.method_27852(class_2246.field_10057)) {
            String text = blockStateForCommand(state);
            // Pulls the facing value out of the state text. For example,
            // "minecraft:oak_button[face=wall,facing=east,powered=false]" yields "east", cut at
            // the next comma; when facing is the last property, the cut is at ']' instead.
            int idx = text.indexOf("facing=");
            if (idx >= 0) {
                int end = text.indexOf(',', idx);
                if (end < 0) end = text.indexOf(']', idx);
                if (end > idx) props.setProperty("startFacing", text.substring(idx + 7, end));
            }
        }
        try (OutputStream out = Files.newOutputStream(propsFile)) {
            props.store(out, "Clocktower Dream Sound Matching puzzle");
        } catch (IOException e) {
            return false;
        }

        // Mirrors the TrialDefinition update in writeLayout, but stores the button's absolute
        // coordinates directly.
        DreamStateStore.TrialDefinition def = store.getOrCreateTrial(trialId, TYPE);
        def.type = TYPE;
        def.dimension = world.method_27983().method_29177().toString();
        def.hasStart = true;
        def.startX = button.method_10263();
        def.startY = button.method_10264();
        def.startZ = button.method_10260();
        if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
        store.method_80();
        return true;
    }

    /**
     * Writes one numbered slot (1..5) from the player's spot: the pod is the block below (or the
     * player's block over air) and the button is the nearest field_10057 block within 5. A missing
     * layout is first built with create.
     */
    public static boolean setPod(class_3222 player, String requestedId, int index) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = player.method_51469();
        String trialId = trialId(requestedId);
        Layout layout = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
        if (layout == null) {
            if (!create(player, requestedId)) return false;
            layout = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
            if (layout == null) return false;
        }

        // Clamps index into 1..5 and converts to 0-based: index 0 gives slot 0, 3 gives slot 2,
        // and 9 gives slot 4.
        int slot = Math.max(1, Math.min(5, index)) - 1;
        class_2338 podFeet = player.method_24515().method_10074();
        // method_26215 is the same test blockStateForCommand maps to minecraft:air, so a pod over
        // an empty block falls back to the player's own block.
        if (world.method_8320(podFeet).method_26215()) podFeet = player.method_24515();
        class_2338 button = nearestOakButton(world, podFeet, 5);
        if (button == null) {
            player.method_7353(class_2561.method_43470("No oak button found within 5 blocks of this podium.").method_27692(class_124.field_1061), false);
            return false;
        }

        List<class_2338> pods = new ArrayList<>(layout.podOffsets());
        List<class_2338> buttons = new ArrayList<>(layout.buttonOffsets());
        List<String> states = currentButtonStates(world, owner.origin(), buttons, layout.buttonStates());
        while (pods.size() <= slot) pods.add(relative(owner.origin(), podFeet));
        while (buttons.size() <= slot) buttons.add(relative(owner.origin(), button));
        while (states.size() <= slot) states.add("minecraft:oak_button");
        // The padding loops above fill any gap with copies of the new pair. With two saved pods
        // and slot 4, indices 2, 3 and 4 all get this pod, and these sets then overwrite index 4,
        // so slots 2 and 3 stay as duplicates until set separately.
        pods.set(slot, relative(owner.origin(), podFeet));
        buttons.set(slot, relative(owner.origin(), button));
        // The state string is taken from the live button so its facing and face are kept in the
        // saved commands.
        states.set(slot, blockStateForCommand(world.method_8320(button)));
        while (pods.size() > 5) pods.remove(pods.size() - 1);
        while (buttons.size() > 5) buttons.remove(buttons.size() - 1);
        while (states.size() > 5) states.remove(states.size() - 1);

        // Blocks were read from the player's world, but the rewrite reads and records the dream
        // world when one exists, otherwise the player's world.
        boolean ok = rewriteFromOffsets(player, DreamTeleportManager.dreamWorld(player.method_5682()) == null ? player.method_51469() : DreamTeleportManager.dreamWorld(player.method_5682()), owner.origin(),
                layout.trialId(), layout.startButtonOffset(), layout.startBackingOffset(), layout.startFacing(), pods, buttons, states, false);
        if (ok) player.method_7353(class_2561.method_43470("Set Sound Match podium/button " + (slot + 1) + "/5.").method_27692(class_124.field_1076), false);
        return ok;
    }

    /**
     * Unlike setPod, this needs an existing layout and only retargets one slot's button; the pod
     * list is padded only when the slot did not exist yet.
     */
    public static boolean setButton(class_3222 player, String requestedId, int index) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = player.method_51469();
        String trialId = trialId(requestedId);
        Layout layout = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
        if (layout == null) return false;

        int slot = Math.max(1, Math.min(5, index)) - 1;
        class_2338 button = nearestOakButton(world, player.method_24515(), 5);
        if (button == null) {
            player.method_7353(class_2561.method_43470("No oak button found within 5 blocks. Stand beside the exact answer button you want to capture.").method_27692(class_124.field_1061), false);
            return false;
        }

        List<class_2338> pods = new ArrayList<>(layout.podOffsets());
        List<class_2338> buttons = new ArrayList<>(layout.buttonOffsets());
        List<String> states = currentButtonStates(world, owner.origin(), buttons, layout.buttonStates());
        while (buttons.size() <= slot) buttons.add(relative(owner.origin(), button));
        while (states.size() <= slot) states.add("minecraft:oak_button");
        // A new slot's pod defaults to the block under the button. If that block is air, the block
        // under the player is used, so every saved button has a paired pod.
        while (pods.size() <= slot) {
            class_2338 fallbackPod = button.method_10074();
            if (world.method_8320(fallbackPod).method_26215()) fallbackPod = player.method_24515().method_10074();
            pods.add(relative(owner.origin(), fallbackPod));
        }
        // The button and its live state replace this slot. An existing pod at this slot is kept as
        // it was.
        buttons.set(slot, relative(owner.origin(), button));
        states.set(slot, blockStateForCommand(world.method_8320(button)));
        while (pods.size() > 5) pods.remove(pods.size() - 1);
        while (buttons.size() > 5) buttons.remove(buttons.size() - 1);
        while (states.size() > 5) states.remove(states.size() - 1);

        boolean ok = rewriteFromOffsets(player, DreamTeleportManager.dreamWorld(player.method_5682()) == null ? player.method_51469() : DreamTeleportManager.dreamWorld(player.method_5682()), owner.origin(),
                layout.trialId(), layout.startButtonOffset(), layout.startBackingOffset(), layout.startFacing(), pods, buttons, states, false);
        if (ok) player.method_7353(class_2561.method_43470("Set Sound Match button " + (slot + 1) + "/5.").method_27692(class_124.field_1076), false);
        return ok;
    }

    /**
     * Saves the layout with no pod or button pairs while keeping the start button and backing, so
     * beginRound will refuse to play until five pairs are added again.
     */
    public static boolean clearPods(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        String trialId = trialId(requestedId);
        class_2338 origin = owner.origin();
        Layout layout = loadLayout(soundRoot().resolve(safeId(trialId)).resolve("sound.properties"));
        if (layout == null) return false;
        // With empty lists, the box in rewriteFromOffsets shrinks to the start button and backing
        // plus padding, count becomes 0, and old pod blocks outside that box stay in the world but
        // are no longer part of the layout.
        boolean ok = rewriteFromOffsets(player, world, origin, layout.trialId(), layout.startButtonOffset(), layout.startBackingOffset(), layout.startFacing(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), false);
        if (ok) player.method_7353(class_2561.method_43470("Cleared saved Sound Match podium positions. Add 5 podzols/buttons with addPod.").method_27692(class_124.field_1076), false);
        return ok;
    }

    /**
     * Pastes a saved trial's commands at the owner's origin without touching the properties or the
     * TrialDefinition.
     */
    public static boolean apply(class_3222 player, String requestedId) {
        if (player == null || !DreamTeleportManager.isInDream(player)) return false;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return false;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        // Any running session is dropped first, since the paste rewrites the pods its options were
        // shown on.
        cancel(player);
        String id = trialId(requestedId);
        Path dir = soundRoot().resolve(safeId(id));
        // Prefer shop.mcfunction over blocks.mcfunction when it exists.
        Path file = Files.exists(dir.resolve("shop.mcfunction")) ? dir.resolve("shop.mcfunction") : dir.resolve("blocks.mcfunction");
        // Neither command file exists: nothing is run and false is returned.
        if (!Files.exists(file)) return false;
        try {
            // No clearAll runs here; the generated blocks file starts with its own air fill over
            // the saved box. runLines skips blank and '#' lines.
            runLines(player.method_5682(), world, origin, Files.readAllLines(file, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to apply Sound Matching puzzle {}: {}", "clocktower_levels", id, e.toString());
            return false;
        }
    }

    /**
     * Starts or replays a trial by id without pressing its start button. No owner lookup is done
     * here; placeOptions later needs an owner to show the cue blocks.
     */
    public static boolean startById(class_3222 player, String requestedId) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        String id = trialId(requestedId);
        Layout layout = loadLayout(soundRoot().resolve(safeId(id)).resolve("sound.properties"));
        if (layout == null) return false;
        startOrReplay(player, DreamStateStore.get(player.method_5682()), layout);
        return true;
    }

    /**
     * Ends the player's session and clears the boxes of every saved layout at the owner's origin;
     * the saved files stay, so apply can paste them again.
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
     * Used only by create. The air fill over the padded box goes in as the first command, and
     * pasteNow is true, so the new arena replaces whatever stood there.
     */
    private static boolean saveAndPaste(class_3222 player, class_3218 world, class_2338 origin, String trialId,
                                        class_2338 startButton, class_2338 startBacking, String startFacing,
                                        List<class_2338> podsAbs, List<class_2338> buttonsAbs, List<String> buttonStates,
                                        List<class_2338> placedAbs, List<String> lines) {
        List<class_2338> placed = new ArrayList<>(placedAbs);
        // The box is padded by 1 on every side and by 2 upward. If placed spans x 10..20 and y
        // 64..66, the fill covers x 9..21 and y 63..68, leaving room for the cue blocks shown
        // above the pods.
        class_2338 min = min(placed).method_10069(-1, -1, -1);
        class_2338 max = max(placed).method_10069(1, 2, 1);
        List<String> withClear = new ArrayList<>();
        // The fill command goes right after the two header lines, so pasting clears the box before
        // any block is set.
        withClear.add(lines.get(0)); withClear.add(lines.get(1));
        withClear.add(fill(origin, min, max, "minecraft:air replace"));
        withClear.addAll(lines.subList(2, lines.size()));

        List<class_2338> pods = new ArrayList<>();
        List<class_2338> buttons = new ArrayList<>();
        // Pods and buttons are stored as offsets from origin so the layout can be pasted at any
        // owner's origin.
        for (class_2338 p : podsAbs) pods.add(relative(origin, p));
        for (class_2338 b : buttonsAbs) buttons.add(relative(origin, b));
        return writeLayout(player, world, origin, trialId, relative(origin, startButton), startBacking == null ? null : relative(origin, startBacking),
                startFacing, pods, buttons, buttonStates, relative(origin, min), relative(origin, max), withClear, true);
    }

    /**
     * Rebuilds blocks.mcfunction from the live world for the given offsets. It copies the start
     * backing, the start button, each pod, each button with its supporting blocks, and every other
     * non-air, non-button block inside the padded box. It then saves through writeLayout, pasting
     * only when pasteNow is true.
     */
    private static boolean rewriteFromOffsets(class_3222 player, class_3218 world, class_2338 origin, String trialId,
                                              class_2338 startOffset, class_2338 startBackingOffset, String startFacing,
                                              List<class_2338> podOffsets, List<class_2338> buttonOffsets, List<String> buttonStates,
                                              boolean pasteNow) {
        List<String> lines = new ArrayList<>();
        lines.add("# Auto-generated Dream Sound Matching puzzle " + trialId);
        lines.add("# Commands run at the current Dream owner's region origin.");
        List<class_2338> placed = new ArrayList<>();
        // The start button is always in placed, so min and max below never run on an empty list.
        class_2338 startAbs = origin.method_10081(startOffset);
        placed.add(startAbs);
        if (startBackingOffset != null) placed.add(origin.method_10081(startBackingOffset));
        // A missing or blank facing falls back to north, the same default writeLayout and
        // loadLayout use.
        String facing = startFacing == null || startFacing.isBlank() ? "north" : startFacing;
        if (startBackingOffset != null) {
            class_2338 backingAbs = origin.method_10081(startBackingOffset);
            // The backing is copied as it currently stands; if it is air, no line is written for
            // it.
            String backingState = blockStateForCommand(world.method_8320(backingAbs));
            if (!"minecraft:air".equals(backingState)) lines.add(set(origin, backingAbs, backingState + " replace"));
        }
        class_2680 startLive = world.method_8320(startAbs);
        // A live field_10057 block at the start spot keeps its exact state. Otherwise a default
        // wall button with the saved facing is written.
        String startState = startLive != null && startLive.method_27852(class_2246.field_10057) ? blockStateForCommand(startLive) : "minecraft:oak_button[face=wall,facing=" + facing + ",powered=false]";
        lines.add(set(origin, startAbs, startState + " replace"));
        // Only complete pairs are written; if one list is longer, its extra entries are ignored
        // here and in writeLayout's count.
        for (int i = 0; i < podOffsets.size() && i < buttonOffsets.size(); i++) {
            class_2338 pod = origin.method_10081(podOffsets.get(i));
            class_2338 button = origin.method_10081(buttonOffsets.get(i));
            placed.add(pod); placed.add(button);
            // The block above the pod and the cue display spot are marked as placed, so the
            // kept-block scan below does not save a cue block shown by an earlier round.
            placed.add(pod.method_10084());
            placed.add(displayOffset(pod, button));
            String podState = blockStateForCommand(world.method_8320(pod));
            // An air or unreadable pod is written as podzol, so every saved slot has a solid pod.
            if (podState == null || podState.isBlank() || "minecraft:air".equals(podState)) podState = "minecraft:podzol";
            lines.add(set(origin, pod, podState + " replace"));
            // A missing or blank saved state falls back to a plain minecraft:oak_button with
            // default properties.
            String buttonState = i < buttonStates.size() && buttonStates.get(i) != null && !buttonStates.get(i).isBlank() ? buttonStates.get(i) : "minecraft:oak_button";
            // Support lines come before the button line, so on paste each button's neighbours
            // exist before the button is set.
            addButtonSupportLines(world, origin, button, placed, lines);
            lines.add(set(origin, button, buttonState + " replace"));
        }
        class_2338 min = min(placed).method_10069(-1, -1, -1);
        class_2338 max = max(placed).method_10069(1, 2, 1);
        List<String> kept = new ArrayList<>();
        // Scans every position in the padded box, keeping all blocks that are not placed, not air
        // and not field_10057 blocks. Stray buttons inside the box are therefore dropped from the
        // saved commands.
        for (int x = min.method_10263(); x <= max.method_10263(); x++) for (int y = min.method_10264(); y <= max.method_10264(); y++) for (int z = min.method_10260(); z <= max.method_10260(); z++) {
            class_2338 pos = new class_2338(x, y, z);
            if (placed.contains(pos)) continue;
            class_2680 state = world.method_8320(pos);
            if (state == null || state.method_26215() || state.method_27852(class_2246.field_10057)) continue;
            kept.add(set(origin, pos, blockStateForCommand(state) + " replace"));
        }
        // Kept scenery goes in right after the header, so on paste it is set before the start
        // button, pods and buttons, which then win on any shared block.
        lines.addAll(2, kept);
        List<String> withClear = new ArrayList<>();
        withClear.add(lines.get(0)); withClear.add(lines.get(1));
        // The air fill is inserted ahead of the scenery, so the final order is header, fill,
        // scenery, start backing, start button, then the pods, supports and buttons.
        withClear.add(fill(origin, min, max, "minecraft:air replace"));
        withClear.addAll(lines.subList(2, lines.size()));
        return writeLayout(player, world, origin, trialId, startOffset, startBackingOffset, startFacing,
                podOffsets, buttonOffsets, buttonStates, relative(origin, min), relative(origin, max), withClear, pasteNow);
    }

    /**
     * Writes blocks.mcfunction and sound.properties, then registers the trial with its absolute
     * start position. With pasteNow, it wipes every saved layout's box at origin and runs the new
     * commands. An IOException is logged and returns false; a failure partway can leave the blocks
     * file newer than the properties.
     */
    private static boolean writeLayout(class_3222 player, class_3218 world, class_2338 origin, String trialId,
                                       class_2338 startOffset, class_2338 startBackingOffset, String startFacing,
                                       List<class_2338> podOffsets, List<class_2338> buttonOffsets, List<String> buttonStates,
                                       class_2338 minOffset, class_2338 maxOffset,
                                       List<String> lines, boolean pasteNow) {
        Path dir = soundRoot().resolve(safeId(trialId));
        try {
            Files.createDirectories(dir);
            Path blocksFile = dir.resolve("blocks.mcfunction");
            // With null or empty lines, the old blocks file is left as it is and only the
            // properties are rewritten.
            if (lines != null && !lines.isEmpty()) Files.write(blocksFile, lines, StandardCharsets.UTF_8);
            Properties props = new Properties();
            props.setProperty("trialId", trialId);
            props.setProperty("display", displayName(trialId));
            props.setProperty("start", offset(startOffset));
            if (startBackingOffset != null) props.setProperty("startBacking", offset(startBackingOffset));
            props.setProperty("startFacing", startFacing == null || startFacing.isBlank() ? "north" : startFacing);
            props.setProperty("min", offset(minOffset));
            props.setProperty("max", offset(maxOffset));
            // count is the number of complete pairs; loadLayout reads exactly that many
            // pod.i/button.i keys back.
            int count = Math.min(podOffsets.size(), buttonOffsets.size());
            props.setProperty("count", Integer.toString(count));
            for (int i = 0; i < count; i++) {
                props.setProperty("pod." + i, offset(podOffsets.get(i)));
                props.setProperty("button." + i, offset(buttonOffsets.get(i)));
                // A slot with no usable state gets no buttonState key, and loadLayout then
                // supplies minecraft:oak_button.
                if (i < buttonStates.size() && buttonStates.get(i) != null && !buttonStates.get(i).isBlank()) {
                    props.setProperty("buttonState." + i, buttonStates.get(i));
                }
            }
            try (OutputStream out = Files.newOutputStream(dir.resolve("sound.properties"))) {
                props.store(out, "Clocktower Dream Sound Matching puzzle");
            }
            DreamStateStore store = DreamStateStore.get(player.method_5682());
            DreamStateStore.TrialDefinition def = store.getOrCreateTrial(trialId, TYPE);
            def.type = TYPE;
            def.dimension = world.method_27983().method_29177().toString();
            def.hasStart = true;
            // The TrialDefinition keeps absolute coordinates for this owner's origin, while the
            // properties keep only offsets.
            class_2338 startAbs = origin.method_10081(startOffset);
            def.startX = startAbs.method_10263(); def.startY = startAbs.method_10264(); def.startZ = startAbs.method_10260();
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
            store.method_80();
            // clearAll empties the boxes of all saved layouts at this origin, which now includes
            // the one just written with its new bounds, before the commands run.
            if (pasteNow && lines != null && !lines.isEmpty()) { clearAll(player.method_5682(), world, origin); runLines(player.method_5682(), world, origin, lines); }
            return true;
        } catch (IOException e) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] failed to write Sound Matching puzzle {}: {}", "clocktower_levels", trialId, e.toString());
            return false;
        }
    }

    /**
     * Creates the TrialDefinition if the id is new, checks the unlock, then replays a running
     * session of the same trial or starts a fresh one.
     */
    private static void startOrReplay(class_3222 player, DreamStateStore store, Layout layout) {
        DreamStateStore.TrialDefinition def = store.trial(layout.trialId());
        if (def == null) {
            def = store.getOrCreateTrial(layout.trialId(), TYPE);
            def.type = TYPE;
            if (def.unlockCost <= 0) def.unlockCost = DEFAULT_COST;
            store.method_80();
        }
        // A locked trial is reported through TrialManager and no session is created or changed.
        if (!TrialManager.isTrialUnlocked(player, def)) {
            TrialManager.tellLocked(player, def);
            return;
        }
        SoundSession session = SESSIONS.get(player.method_5667());
        // Same trial already running: the same correct cue plays again and the idle budget is
        // refilled. The options and score stay unchanged.
        if (session != null && session.trialId.equals(layout.trialId())) {
            playCue(player, session.options.get(session.correctIndex));
            session.idleTicks = IDLE_TICKS;
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Sound replayed · choose the matching block", 80);
            return;
        }
        // A new session replaces any session the player had for a different trial; score starts at
        // 0.
        session = new SoundSession();
        session.trialId = layout.trialId(); session.layout = layout; session.score = 0;
        SESSIONS.put(player.method_5667(), session);
        beginRound(player, session);
    }

    /**
     * Scores one press. A wrong slot ends the session through fail. A right slot adds one to the
     * streak, pays coins, updates the best streak and starts the next round at once.
     */
    private static void pressOption(class_3222 player, Layout layout, int option) {
        SoundSession session = SESSIONS.get(player.method_5667());
        if (session == null || !session.trialId.equals(layout.trialId())) {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Press the start button first", 60);
            return;
        }
        // Example: with correctIndex 3, pressing slot 3 scores and any other slot fails. Without a
        // session, or with a session for another trial, only a hint is shown.
        if (option != session.correctIndex) { fail(player, session, "Wrong sound!"); return; }
        session.score++;
        // Each correct answer pays the configured coin amount, raised to at least 1 when the
        // config holds zero or less.
        int reward = Math.max(1, DreamWorldConfig.get().rewards.soundMatchCompletionCoins);
        DreamCoinManager.award(player, reward, "Sound Match");
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        // The best streak updates mid-run, as soon as the current score passes the stored best.
        long best = store.trialBest(player.method_5667(), session.trialId);
        if (session.score > best) {
            store.setTrialBest(player.method_5667(), session.trialId, session.score);
            player.method_7353(class_2561.method_43470("New Sound Match best streak: " + session.score).method_27692(class_124.field_1065), true);
        }
        String coinText = reward + " Dream Coin" + (reward == 1 ? "" : "s");
        player.method_7353(class_2561.method_43470("Sound Match correct. +" + coinText + ".").method_27692(class_124.field_1076), true);
        player.method_17356(class_3417.field_14709, class_3419.field_15245, 0.5f, 1.5f);
        // The next round begins before this HUD call, so this streak message replaces the one
        // beginRound just sent.
        beginRound(player, session);
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Sound Match streak " + session.score + " · +" + coinText + " · listen", 100);
    }

    /**
     * Draws five distinct cues, picks one as the answer, resets the idle budget, shows the cue
     * blocks on the pods and plays the answer's sound.
     */
    private static void beginRound(class_3222 player, SoundSession session) {
        Layout layout = session.layout;
        // Fewer than five pods or buttons: the round does not start and the session keeps its old
        // values. A session just created by startOrReplay still has idleTicks 0, so the next
        // tickPlayer call ends it.
        if (layout.podOffsets().size() < OPTIONS || layout.buttonOffsets().size() < OPTIONS) {
            ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Sound Match needs 5 podiums/buttons", 100);
            return;
        }
        List<SoundCue> shuffled = new ArrayList<>(CUES);
        Collections.shuffle(shuffled, RANDOM);
        // The first five entries of the shuffled copy become this round's options; option i is
        // shown on pod i and answered by button i.
        session.options = List.copyOf(shuffled.subList(0, OPTIONS));
        // The answer is uniform over the five slots, independent of the shuffle.
        session.correctIndex = RANDOM.nextInt(OPTIONS);
        session.idleTicks = IDLE_TICKS;
        placeOptions(player, layout, session.options);
        playCue(player, session.options.get(session.correctIndex));
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, "Sound Match · listen, then choose", 100);
    }

    /**
     * Removes the session and reports the final streak. The HUD is overwritten with the result
     * message rather than cleared.
     */
    private static void fail(class_3222 player, SoundSession session, String reason) {
        SESSIONS.remove(player.method_5667());
        ClocktowerLevelsNetworking.sendDreamTrialHud(player, reason + " Final streak: " + session.score, 100);
        player.method_7353(class_2561.method_43470("Sound Match ended. Streak: " + session.score).method_27692(class_124.field_1076), true);
        player.method_17356(class_3417.field_15008, class_3419.field_15245, 0.8f, 0.8f);
    }

    /**
     * Sets each option's display block at its displayOffset. Pod and button are both offsets here,
     * so the result is an offset and the command uses relative coordinates from origin. Example:
     * pod (4,-1,7) and button (4,0,6) give top (4,0,7), which touches the button, so the command
     * is "setblock ~4 ~1 ~7 minecraft:bell replace".
     */
    private static void placeOptions(class_3222 player, Layout layout, List<SoundCue> cues) {
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerFor(player, store);
        if (owner == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (world == null) world = player.method_51469();
        class_2338 origin = owner.origin();
        for (int i = 0; i < cues.size() && i < layout.podOffsets().size(); i++) {
            class_2338 top = displayOffset(layout.podOffsets().get(i), layout.buttonOffsets().get(i));
            run(player.method_5682(), world, origin, "setblock ~" + rel(top.method_10263()) + " ~" + rel(top.method_10264()) + " ~" + rel(top.method_10260()) + " " + cues.get(i).displayBlock() + " replace");
        }
    }

    /**
     * Schedules the same cue three times, with delays 4, 18 and 32 passed to
     * DelayedTasks.runAfter. A blank sound id falls back to the bell sound.
     */
    private static void playCue(class_3222 player, SoundCue cue) {
        if (player == null || cue == null) return;
        String soundId = cue.soundField() == null || cue.soundField().isBlank()
                ? "minecraft:block.bell.use"
                : cue.soundField();
        DelayedTasks.runAfter(4, () -> playCueCommand(player, soundId, cue.pitch()));
        DelayedTasks.runAfter(18, () -> playCueCommand(player, soundId, cue.pitch()));
        DelayedTasks.runAfter(32, () -> playCueCommand(player, soundId, cue.pitch()));
    }

    /**
     * Plays the sound by running a playsound command aimed at the player's name, at volume 4.0.
     * Before that, the id is stripped of every character outside lowercase letters, digits and _ :
     * . / -, and the pitch is clamped to 0.5..2.0, so a pitch of 3.0 plays at 2.0.
     */
    private static void playCueCommand(class_3222 player, String soundId, float pitch) {
        if (player == null || player.method_5682() == null) return;
        String safeSound = soundId == null || soundId.isBlank() ? "minecraft:block.bell.use" : soundId.replaceAll("[^a-z0-9_:./-]", "");
        float safePitch = Math.max(0.5f, Math.min(2.0f, pitch));
        String name = player.method_7334().getName();
        String command = "execute at " + name + " run playsound " + safeSound + " master " + name + " ~ ~ ~ 4.0 " + safePitch;
        try {
            // The command is run through the player's own command source with method_9217 and
            // method_9206(4) applied. Any throwable falls back to playing class_3417.field_17265
            // at the player at volume 3.2.
            player.method_5682().method_3734().method_44252(player.method_64396().method_9217().method_9206(4), command);
        } catch (Throwable ignored) {
            // Fall back to a plain sound at the player if the command fails.
            player.method_17356(class_3417.field_17265, class_3419.field_15245, 3.2f, safePitch);
        }
    }

    /**
     * Looks the id up in the sound registry and returns class_3417.field_17265 for a blank id, an
     * id that cannot be parsed, or one with no registered entry.
     */
    private static class_3414 resolveSound(String soundId) {
        if (soundId == null || soundId.isBlank()) return class_3417.field_17265;
        try {
            class_3414 event = class_7923.field_41172.method_63535(class_2960.method_60654(soundId));
            if (event != null) return event;
        } catch (Throwable ignored) {}
        return class_3417.field_17265;
    }

    /**
     * Fills air over the saved min..max box of every layout under soundRoot(), not just one trial,
     * using absolute coordinates computed from origin.
     */
    public static void clearAll(MinecraftServer server, class_3218 world, class_2338 origin) {
        for (Layout layout : loadLayouts()) {
            run(server, world, origin, "fill "
                    + (origin.method_10263() + layout.minOffset().method_10263()) + " " + (origin.method_10264() + layout.minOffset().method_10264()) + " " + (origin.method_10260() + layout.minOffset().method_10260()) + " "
                    + (origin.method_10263() + layout.maxOffset().method_10263()) + " " + (origin.method_10264() + layout.maxOffset().method_10264()) + " " + (origin.method_10260() + layout.maxOffset().method_10260()) + " minecraft:air replace");
        }
    }

    /**
     * Reads every subfolder of soundRoot() that has a loadable sound.properties. A missing root
     * gives an empty list, and a listing error returns whatever was gathered before it.
     */
    private static List<Layout> loadLayouts() {
        Path root = soundRoot();
        if (!Files.isDirectory(root)) return List.of();
        List<Layout> layouts = new ArrayList<>();
        try (Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isDirectory).forEach(dir -> {
                Layout layout = loadLayout(dir.resolve("sound.properties"));
                if (layout != null) layouts.add(layout);
            });
        } catch (IOException ignored) {}
        return layouts;
    }

    /**
     * Returns null when the file is missing or unreadable, or when start, min or max is absent or
     * malformed; startBacking may be null.
     */
    private static Layout loadLayout(Path propsFile) {
        if (!Files.exists(propsFile)) return null;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(propsFile)) { props.load(in); } catch (IOException e) { return null; }
        // Without a trialId key, the folder name stands in as the id.
        String trialId = props.getProperty("trialId", propsFile.getParent().getFileName().toString());
        class_2338 start = parseOffset(props.getProperty("start"));
        class_2338 startBacking = parseOffset(props.getProperty("startBacking"));
        String startFacing = props.getProperty("startFacing", "north");
        class_2338 min = parseOffset(props.getProperty("min"));
        class_2338 max = parseOffset(props.getProperty("max"));
        if (start == null || min == null || max == null) return null;
        // count defaults to 5 when absent or not a number, so an older file without the key still
        // reads up to five slots.
        int count = parseInt(props.getProperty("count"), OPTIONS);
        List<class_2338> pods = new ArrayList<>();
        List<class_2338> buttons = new ArrayList<>();
        List<String> buttonStates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            class_2338 pod = parseOffset(props.getProperty("pod." + i));
            class_2338 button = parseOffset(props.getProperty("button." + i));
            // Slots with a missing pod or button are skipped and later slots shift down. For
            // example, count 5 with pod.1 missing loads four pairs, and beginRound then refuses
            // the layout.
            if (pod == null || button == null) continue;
            pods.add(pod);
            buttons.add(button);
            buttonStates.add(props.getProperty("buttonState." + i, "minecraft:oak_button"));
        }
        return new Layout(trialId, props.getProperty("display", displayName(trialId)), start, startBacking, startFacing, pods, buttons, buttonStates, min, max);
    }

    /**
     * Linear search over the saved buttons; the first exact match gives the slot, otherwise -1.
     */
    private static int optionIndex(class_2338 origin, Layout layout, class_2338 actual) {
        for (int i = 0; i < layout.buttonOffsets().size(); i++) if (matches(origin, layout.buttonOffsets().get(i), actual)) return i;
        return -1;
    }

    /**
     * Returns the index with the smallest squared distance; on ties the earliest index is kept,
     * and an empty list gives -1.
     */
    private static int nearestPodIndex(List<class_2338> pods, class_2338 podOffset) {
        if (pods.isEmpty()) return -1;
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < pods.size(); i++) {
            long dist = squared(pods.get(i), podOffset);
            if (dist < bestDist) { bestDist = dist; best = i; }
        }
        return best;
    }

    /**
     * Builds one state per button offset: the live block's state if it is a field_10057 block,
     * else the saved string at that index, else minecraft:oak_button.
     */
    private static List<String> currentButtonStates(class_3218 world, class_2338 origin, List<class_2338> buttonOffsets, List<String> existing) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < buttonOffsets.size(); i++) {
            String state = null;
            class_2338 buttonAbs = origin.method_10081(buttonOffsets.get(i));
            class_2680 live = world.method_8320(buttonAbs);
            if (live != null && live.method_27852(class_2246.field_10057)) state = blockStateForCommand(live);
            if ((state == null || state.isBlank()) && existing != null && i < existing.size()) state = existing.get(i);
            out.add(state == null || state.isBlank() ? "minecraft:oak_button" : state);
        }
        return out;
    }

    /**
     * Saves each non-air, non-button neighbour of a button as a setblock line and marks it as
     * placed. This keeps the block the button hangs on in the commands, and keeps the kept-block
     * scan from saving it a second time.
     */
    private static void addButtonSupportLines(class_3218 world, class_2338 origin, class_2338 button,
                                              List<class_2338> placed, List<String> lines) {
        if (world == null || origin == null || button == null || placed == null || lines == null) return;
        // The LinkedHashSet keeps class_2350.values() order, so the support lines come out in a
        // fixed order.
        LinkedHashSet<class_2338> supports = new LinkedHashSet<>();
        for (class_2350 dir : class_2350.values()) supports.add(button.method_10093(dir));
        for (class_2338 support : supports) {
            class_2680 state = world.method_8320(support);
            if (state == null || state.method_26215() || state.method_27852(class_2246.field_10057)) continue;
            String block = blockStateForCommand(state);
            if (block == null || block.isBlank() || "minecraft:air".equals(block)) continue;
            placed.add(support);
            lines.add(set(origin, support, block + " replace"));
        }
    }

    /**
     * Turns a state into the text setblock expects. For example,
     * "Block{minecraft:oak_button}[face=wall,facing=east,powered=false]" becomes
     * "minecraft:oak_button[face=wall,facing=east,powered=false]". close > 6 requires a non-empty
     * id; any other text falls back to the registry id without properties. A null state becomes
     * minecraft:oak_button.
     */
    private static String blockStateForCommand(class_2680 state) {
        if (state == null) return "minecraft:oak_button";
        if (state.method_26215()) return "minecraft:air";
        String text = state.toString();
        if (text.startsWith("Block{")) {
            int close = text.indexOf('}');
            if (close > 6) {
                String id = text.substring(6, close);
                String props = close + 1 < text.length() ? text.substring(close + 1) : "";
                return id + props;
            }
        }
        return class_7923.field_41175.method_10221(state.method_26204()).toString();
    }

    /**
     * Scans the full (2r+1)³ cube, 343 positions for radius 3. It returns the closest field_10057
     * block by squared distance, keeping the first one found on ties, or null when there is none.
     */
    private static class_2338 nearestOakButton(class_3218 world, class_2338 center, int radius) {
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) for (int dy = -radius; dy <= radius; dy++) for (int dz = -radius; dz <= radius; dz++) {
            class_2338 pos = center.method_10069(dx, dy, dz);
            class_2680 state = world.method_8320(pos);
            if (!state.method_27852(class_2246.field_10057)) continue;
            long dist = squared(pos, center);
            if (dist < bestDist) { bestDist = dist; best = pos; }
        }
        return best;
    }

    /**
     * Offset of pos from origin; adding the result back to origin gives pos again.
     */
    private static class_2338 relative(class_2338 origin, class_2338 pos) { return new class_2338(pos.method_10263() - origin.method_10263(), pos.method_10264() - origin.method_10264(), pos.method_10260() - origin.method_10260()); }

    /**
     * Widened to long before squaring, so large coordinate differences do not overflow int.
     */
    private static long squared(class_2338 a, class_2338 b) {
        long dx = (long) a.method_10263() - b.method_10263(); long dy = (long) a.method_10264() - b.method_10264(); long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The cue block normally goes on top of the pod. If that spot is directly next to the pod's
     * button (squared distance 1), as in the default arena where it is the button's backing, the
     * cue goes one block higher instead.
     */
    private static class_2338 displayOffset(class_2338 pod, class_2338 button) {
        class_2338 top = pod.method_10084();
        return squared(top, button) == 1 ? top.method_10084() : top;
    }

    /**
     * All trial folders live in a sound-match folder under DreamWorldConfig.pristineRoot().
     */
    private static Path soundRoot() { return DreamWorldConfig.pristineRoot().resolve("sound-match"); }
    /**
     * Prefers the owner whose region contains the player's block. Otherwise it uses the owner
     * saved in the player's dream state, and returns null when neither exists.
     */
    private static DreamStateStore.DreamOwner ownerFor(class_3222 player, DreamStateStore store) {
        DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
        if (owner != null) return owner;
        DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
        return state == null || state.owner == null ? null : store.getOwner(state.owner);
    }
    /**
     * Exact block match of actual against origin plus offset.
     */
    private static boolean matches(class_2338 origin, class_2338 offset, class_2338 actual) {
        return actual.method_10263() == origin.method_10263() + offset.method_10263() && actual.method_10264() == origin.method_10264() + offset.method_10264() && actual.method_10260() == origin.method_10260() + offset.method_10260();
    }
    /**
     * Directions other than these four horizontal ones fall back to field_11035, which dirName
     * calls south.
     */
    private static class_2350 horizontal(class_2350 direction) { return direction == class_2350.field_11043 || direction == class_2350.field_11035 || direction == class_2350.field_11034 || direction == class_2350.field_11039 ? direction : class_2350.field_11035; }
    /**
     * Turns clockwise as seen from above: north to east, east to south, south to west, west to
     * north, using dirName's naming.
     */
    private static class_2350 rightOf(class_2350 direction) {
        return switch (horizontal(direction)) { case field_11043 -> class_2350.field_11034; case field_11034 -> class_2350.field_11035; case field_11035 -> class_2350.field_11039; case field_11039 -> class_2350.field_11043; default -> class_2350.field_11034; };
    }
    /**
     * Text name for the button facing property; non-horizontal input is first mapped by
     * horizontal, so it reads south.
     */
    private static String dirName(class_2350 direction) { return switch (horizontal(direction)) { case field_11043 -> "north"; case field_11034 -> "east"; case field_11035 -> "south"; case field_11039 -> "west"; default -> "south"; }; }
    /**
     * Maps a local (x, y, z) to world coordinates, with x along right, z along forward and y
     * straight up. With forward north and right east, local (2, 0, 3) lands at anchor + (2, 0,
     * -3).
     */
    private static class_2338 transform(class_2338 anchor, class_2350 right, class_2350 forward, int x, int y, int z) {
        return new class_2338(anchor.method_10263() + right.method_10148() * x + forward.method_10148() * z, anchor.method_10264() + y, anchor.method_10260() + right.method_10165() * x + forward.method_10165() * z);
    }
    /**
     * Component-wise minimum over the list; an empty list would give Integer.MAX_VALUE in every
     * axis, so callers pass non-empty lists.
     */
    private static class_2338 min(List<class_2338> positions) { int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE; for(class_2338 p:positions){minX=Math.min(minX,p.method_10263());minY=Math.min(minY,p.method_10264());minZ=Math.min(minZ,p.method_10260());} return new class_2338(minX,minY,minZ); }
    private static class_2338 max(List<class_2338> positions) { int maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE; for(class_2338 p:positions){maxX=Math.max(maxX,p.method_10263());maxY=Math.max(maxY,p.method_10264());maxZ=Math.max(maxZ,p.method_10260());} return new class_2338(maxX,maxY,maxZ); }
    /**
     * Builds a setblock line relative to origin, for example "setblock ~2 ~ ~-3 minecraft:stone
     * replace" for a block 2 east and 3 north of origin, at origin's height.
     */
    private static String set(class_2338 origin, class_2338 pos, String suffix) { return "setblock ~" + rel(pos.method_10263() - origin.method_10263()) + " ~" + rel(pos.method_10264() - origin.method_10264()) + " ~" + rel(pos.method_10260() - origin.method_10260()) + " " + suffix; }
    /**
     * Same relative format as set, for a fill between two corners.
     */
    private static String fill(class_2338 origin, class_2338 min, class_2338 max, String suffix) { return "fill ~" + rel(min.method_10263()-origin.method_10263()) + " ~" + rel(min.method_10264()-origin.method_10264()) + " ~" + rel(min.method_10260()-origin.method_10260()) + " ~" + rel(max.method_10263()-origin.method_10263()) + " ~" + rel(max.method_10264()-origin.method_10264()) + " ~" + rel(max.method_10260()-origin.method_10260()) + " " + suffix; }
    /**
     * Saved as "x,y,z", which parseOffset reads back.
     */
    private static String offset(class_2338 pos) { return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260(); }
    /**
     * Each part is trimmed, so "1, 2, 3" parses. Parts after the third are ignored, while fewer
     * than three parts or any non-number gives null.
     */
    private static class_2338 parseOffset(String value) { if (value == null || value.isBlank()) return null; String[] parts = value.split(","); if (parts.length < 3) return null; try { return new class_2338(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())); } catch (NumberFormatException e) { return null; } }
    /**
     * Blank or non-numeric text yields the fallback instead of throwing.
     */
    private static int parseInt(String value, int fallback) { if (value == null || value.isBlank()) return fallback; try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return fallback; } }
    /**
     * Builds the canonical trial id: a blank request becomes "1", then baseTrialId runs and the
     * text is lowercased. Ids already starting with sound_, soundmatch_ or sound_match_ are
     * rewritten to the sound_ form, so if baseTrialId leaves them unchanged, "SoundMatch_2"
     * becomes "sound_2". Any other id has characters outside a-z, 0-9, _, . and - replaced by _
     * and is prefixed, so "7" becomes "sound_7".
     */
    public static String trialId(String requestedId) { String trial = requestedId == null || requestedId.isBlank() ? "1" : requestedId.trim(); trial = DreamStateStore.baseTrialId(trial); String lower = trial.toLowerCase(Locale.ROOT); if (lower.startsWith("sound_") || lower.startsWith("soundmatch_") || lower.startsWith("sound_match_")) return lower.replace("soundmatch_", "sound_").replace("sound_match_", "sound_"); return "sound_" + lower.replaceAll("[^a-z0-9_.-]", "_"); }
    /**
     * Strips the sound_ prefix for display: if baseTrialId keeps "sound_7" as it is, the result is
     * "Sound Match 7". An empty remainder shows as "Sound Match 1".
     */
    public static String displayName(String trialId) { String base = DreamStateStore.baseTrialId(trialId == null ? "" : trialId).toLowerCase(Locale.ROOT); if (base.startsWith("sound_")) base = base.substring("sound_".length()); if (base.isBlank()) base = "1"; return "Sound Match " + base; }
    /**
     * Folder name for a trial id: baseTrialId, lowercased, with every character outside a-z, 0-9,
     * _, . and - turned into _; a null id uses sound_1.
     */
    private static String safeId(String id) { return DreamStateStore.baseTrialId(id == null ? "sound_1" : id).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"); }
    /**
     * Runs each line through run, skipping null, blank and '#'-prefixed lines, in list order.
     */
    private static void runLines(MinecraftServer server, class_3218 world, class_2338 origin, List<String> lines) { for (String raw : lines) { String line = raw == null ? "" : raw.strip(); if (line.isEmpty() || line.startsWith("#")) continue; run(server, world, origin, line); } }
    /**
     * Builds a source in the given world positioned from origin, with method_9217 and
     * method_9206(4) applied, so the "~" coordinates in saved lines resolve against the owner's
     * origin.
     */
    private static void run(MinecraftServer server, class_3218 world, class_2338 origin, String command) {
        class_2168 source = server.method_3739().method_9227(world).method_9208(class_243.method_24953(origin)).method_9217().method_9206(4);
        server.method_3734().method_44252(source, command);
    }
    /**
     * A zero offset becomes an empty string, so the coordinate prints as a bare "~".
     */
    private static String rel(int n) { return n == 0 ? "" : Integer.toString(n); }

    /**
     * Mutable state of one run: the trial and layout it belongs to, the five shown cues, the
     * answer slot, the current streak and the remaining idle budget. options starts empty until
     * beginRound fills it.
     */
    private static final class SoundSession {
        String trialId; Layout layout; List<SoundCue> options = List.of(); int correctIndex; int score; int idleTicks;
    }

    /**
     * Parsed form of sound.properties. All positions are offsets from an owner origin, and
     * podOffsets, buttonOffsets and buttonStates are parallel lists indexed by slot.
     */
    private record Layout(String trialId, String display, class_2338 startButtonOffset, class_2338 startBackingOffset, String startFacing, List<class_2338> podOffsets, List<class_2338> buttonOffsets, List<String> buttonStates, class_2338 minOffset, class_2338 maxOffset) {}
    /**
     * One selectable sound: soundField is what playCue plays, displayBlock is what placeOptions
     * sets on the pod, and pitch is clamped to 0.5..2.0 when played.
     */
    private record SoundCue(String id, String display, String soundField, String displayBlock, float pitch) {}

    // Candidate cues; each round picks five at random and shows their display blocks on the pods.
    private static final List<SoundCue> CUES = List.of(
            new SoundCue("bell", "Bell", "minecraft:block.bell.use", "minecraft:bell", 1.0f),
            new SoundCue("cat", "Cat", "minecraft:entity.cat.ambient", "minecraft:orange_wool", 1.0f),
            new SoundCue("anvil", "Anvil", "minecraft:block.anvil.land", "minecraft:anvil", 1.0f),
            new SoundCue("amethyst", "Amethyst", "minecraft:block.amethyst_block.chime", "minecraft:amethyst_block", 1.0f),
            new SoundCue("fire", "Fire", "minecraft:block.fire.ambient", "minecraft:netherrack", 1.0f),
            new SoundCue("cow", "Cow", "minecraft:entity.cow.ambient", "minecraft:brown_wool", 1.0f),
            new SoundCue("sheep", "Sheep", "minecraft:entity.sheep.ambient", "minecraft:white_wool", 1.0f),
            new SoundCue("pig", "Pig", "minecraft:entity.pig.ambient", "minecraft:pink_wool", 1.0f),
            new SoundCue("chicken", "Chicken", "minecraft:entity.chicken.ambient", "minecraft:hay_block", 1.0f),
            new SoundCue("wolf", "Wolf", "minecraft:entity.wolf.ambient", "minecraft:bone_block", 1.0f),
            new SoundCue("villager", "Villager", "minecraft:entity.villager.ambient", "minecraft:emerald_block", 1.0f),
            new SoundCue("zombie", "Zombie", "minecraft:entity.zombie.ambient", "minecraft:zombie_head", 1.0f),
            new SoundCue("skeleton", "Skeleton", "minecraft:entity.skeleton.ambient", "minecraft:skeleton_skull", 1.0f),
            new SoundCue("creeper", "Creeper", "minecraft:entity.creeper.primed", "minecraft:creeper_head", 1.0f),
            new SoundCue("enderman", "Enderman", "minecraft:entity.enderman.ambient", "minecraft:end_stone", 1.0f),
            new SoundCue("blaze", "Blaze", "minecraft:entity.blaze.ambient", "minecraft:magma_block", 1.0f),
            new SoundCue("ghast", "Ghast", "minecraft:entity.ghast.ambient", "minecraft:white_concrete", 1.0f),
            new SoundCue("slime", "Slime", "minecraft:entity.slime.squish", "minecraft:slime_block", 1.0f),
            new SoundCue("bee", "Bee", "minecraft:entity.bee.loop", "minecraft:bee_nest", 1.0f),
            new SoundCue("goat", "Goat", "minecraft:entity.goat.ambient", "minecraft:calcite", 1.0f),
            new SoundCue("frog", "Frog", "minecraft:entity.frog.ambient", "minecraft:moss_block", 1.0f),
            new SoundCue("fox", "Fox", "minecraft:entity.fox.ambient", "minecraft:orange_terracotta", 1.0f),
            new SoundCue("panda", "Panda", "minecraft:entity.panda.ambient", "minecraft:bamboo_block", 1.0f),
            new SoundCue("parrot", "Parrot", "minecraft:entity.parrot.ambient", "minecraft:red_wool", 1.0f),
            new SoundCue("warden", "Warden", "minecraft:entity.warden.ambient", "minecraft:sculk", 1.0f),
            new SoundCue("allay", "Allay", "minecraft:entity.allay.ambient_without_item", "minecraft:light_blue_wool", 1.0f),
            new SoundCue("camel", "Camel", "minecraft:entity.camel.ambient", "minecraft:sandstone", 1.0f),
            new SoundCue("sniffer", "Sniffer", "minecraft:entity.sniffer.idle", "minecraft:suspicious_sand", 1.0f),
            new SoundCue("sculk", "Sculk Sensor", "minecraft:block.sculk_sensor.clicking", "minecraft:sculk_sensor", 1.0f),
            new SoundCue("glass", "Glass Break", "minecraft:block.glass.break", "minecraft:glass", 1.0f),
            new SoundCue("chain", "Chain", "minecraft:block.chain.place", "minecraft:chain", 1.0f),
            new SoundCue("water", "Water", "minecraft:block.water.ambient", "minecraft:blue_ice", 1.0f),
            new SoundCue("lava", "Lava", "minecraft:block.lava.ambient", "minecraft:magma_block", 1.0f),
            new SoundCue("wood", "Wood", "minecraft:block.wood.place", "minecraft:oak_log", 1.0f),
            new SoundCue("stone", "Stone", "minecraft:block.stone.place", "minecraft:stone", 1.0f),
            new SoundCue("beacon", "Beacon", "minecraft:block.beacon.activate", "minecraft:beacon", 1.0f),
            new SoundCue("portal", "Portal", "minecraft:block.portal.ambient", "minecraft:crying_obsidian", 1.0f)
    );
}
