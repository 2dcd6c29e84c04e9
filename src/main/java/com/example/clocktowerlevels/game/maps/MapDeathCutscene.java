/*
 * Stores a death-cutscene setup for each map in the server's command storage and plays it back as
 * a timed scene around one player tagged "clock.marked". The setters each copy the stored root,
 * edit that map's entry, recompute its "ready" flag and write the whole root back under
 * STORAGE_ID. run reads the setup and moves every player in the map's world into place. The marked
 * player stands at the plank and everyone else fills the audience slots. It then queues delayed
 * tasks that re-pin the audience, play the outcome at tick 55 and return everyone at tick 115 or
 * 130. Each player's earlier game mode is kept in a SceneMember and given back when the scene
 * ends.
 */
package com.example.clocktowerlevels.game.maps;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.storyteller.TimedListeningManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.class_5321;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class MapDeathCutscene {
    private MapDeathCutscene() {
    }

    /**
     * Key in command storage under which the root lives; the root holds one nested setup per map
     * id.
     */
    private static final class_2960 STORAGE_ID = class_2960.method_60655("clocktower", "map_death_setups");
    /**
     * Public tag that marks a player as part of a running scene; lockAudience re-pins only tagged
     * players and returnScene removes the tag.
     */
    public static final String CUTSCENE_TAG = "clock.map-death-cutscene";
    /**
     * Voice chat group name used for the scene; ensureCutsceneVoiceGroup recreates it on every
     * run.
     */
    private static final String CUTSCENE_GROUP = "ar.scene";
    /**
     * Delay from start to return when the marked player dies; it leaves room for the tick-55
     * outcome plus the 75-tick block restore.
     */
    private static final int EXECUTION_RETURN_TICKS = 130;
    private static final int SURVIVAL_RETURN_TICKS = 115;
    /**
     * Interval between audience re-teleports; with a 130-tick scene this queues tasks at ticks 10,
     * 20 and so on up to 120, twelve in all.
     */
    private static final int AUDIENCE_LOCK_EVERY_TICKS = 10;

    /**
     * A saved position: dimension id string, coordinates and view rotation, as written by
     * writePoint.
     */
    private record Point(String dim, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Integer block coordinates of the plank block, read from the "plankBlock" entry.
     */
    private record BlockPoint(String dim, int x, int y, int z) {
    }

    /**
     * Per-player scene record. previousMode is restored at return, audience separates spectators
     * from the marked player, and lockPoint is where they are held.
     */
    private record SceneMember(UUID uuid, class_1934 previousMode, boolean audience, Point lockPoint) {
    }

    /**
     * Saves the caller's current position as the "audience", "plank" or "return" point, matching
     * the key in any letter case; any other key returns false without touching storage.
     */
    public static boolean setPosition(class_3222 player, BotcMap map, String key) {
        if (player == null || map == null || key == null || key.isBlank()) return false;
        String clean = key.toLowerCase(Locale.ROOT);
        if (!clean.equals("audience") && !clean.equals("plank") && !clean.equals("return")) return false;
        var server = player.method_5682();
        if (server == null) return false;
        var root = mutableRoot(server);
        var setup = mapSetup(root, map.id);
        var point = writePoint(player);
        setup.method_10566(clean, point);
        // Setting "audience" this way resets the slot list to that single point, discarding slots
        // added earlier by addAudienceSlot.
        if (clean.equals("audience")) {
            var slots = new class_2499();
            slots.add(point.method_10553());
            setup.method_10566("audienceSlots", slots);
        }
        updateReady(setup);
        // Writing the whole edited root back is what persists the change; edits made before this
        // line are not saved on their own.
        storage(server).method_22547(STORAGE_ID, root);
        return true;
    }

    /**
     * Appends the caller's position as one more audience slot. If no single "audience" point
     * exists yet it seeds that too, so the fallback in readAudienceSlots has a value.
     */
    public static boolean addAudienceSlot(class_3222 player, BotcMap map) {
        if (player == null || map == null) return false;
        var server = player.method_5682();
        if (server == null) return false;
        var root = mutableRoot(server);
        var setup = mapSetup(root, map.id);
        var point = writePoint(player);
        if (!setup.method_10573("audience", 10)) {
            setup.method_10566("audience", point.method_10553());
        }
        var slots = setup.method_10573("audienceSlots", 9)
                ? setup.method_10554("audienceSlots", 10)
                : new class_2499();
        slots.add(point);
        setup.method_10566("audienceSlots", slots);
        updateReady(setup);
        storage(server).method_22547(STORAGE_ID, root);
        return true;
    }

    /**
     * Removes only the slot list; a saved "audience" point remains, so the setup can stay ready
     * and run falls back to that one point.
     */
    public static boolean clearAudienceSlots(MinecraftServer server, BotcMap map) {
        if (server == null || map == null) return false;
        var root = mutableRoot(server);
        if (!root.method_10573(map.id, 10)) return false;
        var setup = root.method_10562(map.id);
        setup.method_10551("audienceSlots");
        updateReady(setup);
        storage(server).method_22547(STORAGE_ID, root);
        return true;
    }

    /**
     * Records a block position, derived from the player's through method_10074, as the block that
     * is swapped out during an execution. Only integer coordinates and the dimension are kept,
     * with no rotation.
     */
    public static boolean setPlankBlock(class_3222 player, BotcMap map) {
        if (player == null || map == null) return false;
        var server = player.method_5682();
        if (server == null) return false;
        var root = mutableRoot(server);
        var setup = mapSetup(root, map.id);
        var pos = player.method_24515().method_10074();
        var block = new class_2487();
        block.method_10582("Dim", player.method_51469().method_27983().method_29177().toString());
        block.method_10569("X", pos.method_10263());
        block.method_10569("Y", pos.method_10264());
        block.method_10569("Z", pos.method_10260());
        setup.method_10566("plankBlock", block);
        updateReady(setup);
        storage(server).method_22547(STORAGE_ID, root);
        return true;
    }

    /**
     * Drops the whole setup for this map; returns false when none was stored, and in that case
     * storage is not rewritten.
     */
    public static boolean clear(MinecraftServer server, BotcMap map) {
        if (server == null || map == null) return false;
        var root = mutableRoot(server);
        if (!root.method_10573(map.id, 10)) return false;
        root.method_10551(map.id);
        storage(server).method_22547(STORAGE_ID, root);
        return true;
    }

    /**
     * Reads storage without copying or writing. It returns one line per field, and "audienceSlots"
     * counts the fallback point when the list is empty.
     */
    public static List<String> status(MinecraftServer server, BotcMap map) {
        if (server == null || map == null) return List.of("No map selected.");
        var root = storage(server).method_22546(STORAGE_ID);
        if (root == null || !root.method_10573(map.id, 10)) {
            return List.of("No death cutscene setup saved for " + map.id + ".");
        }
        var setup = root.method_10562(map.id);
        var lines = new ArrayList<String>();
        lines.add("ready=" + setup.method_10577("ready"));
        lines.add(describePoint(setup, "audience"));
        lines.add("audienceSlots=" + readAudienceSlots(setup).size());
        lines.add(describePoint(setup, "plank"));
        lines.add(describePoint(setup, "return"));
        lines.add(describeBlock(setup));
        lines.add("audienceMode=spectator locked, voiceGroup=" + CUTSCENE_GROUP);
        return lines;
    }

    /**
     * Convenience overload that plays the scene on whatever map GameState reports as current.
     */
    public static boolean run(MinecraftServer server, boolean survives) {
        return run(server, GameState.get().currentMap(), survives);
    }

    /**
     * Returns false without side effects when the setup is not ready, any required point is
     * unreadable, or no world matches the map. When no player is marked it also broadcasts a
     * notice.
     */
    public static boolean run(MinecraftServer server, BotcMap map, boolean survives) {
        if (server == null || map == null) return false;
        var setup = readReadySetup(server, map.id);
        if (setup == null) return false;
        var audienceSlots = readAudienceSlots(setup);
        var plank = readPoint(setup, "plank");
        var returnPoint = readPoint(setup, "return");
        var plankBlock = readBlock(setup);
        // A stored flag alone is not trusted: each part must also parse, since an entry with a
        // blank "Dim" reads back as null.
        if (audienceSlots.isEmpty() || plank == null || returnPoint == null || plankBlock == null) return false;
        var marked = findMarkedPlayer(server);
        if (marked == null) {
            broadcast(server, class_2561.method_43470("No player is marked for execution.").method_27692(class_124.field_1061));
            return false;
        }
        var world = server.method_3847(map.worldKey);
        if (world == null) return false;
        // Any running timed listening is stopped before players are moved and regrouped.
        TimedListeningManager.stopAll(server, "Execution cutscene starting");
        var scenePlayers = new ArrayList<class_3222>();
        for (var player : server.method_3760().method_14571()) {
            if (player.method_51469() == world) scenePlayers.add(player);
        }
        // The marked player joins the scene even when standing in another world, so they are still
        // pulled to the plank.
        if (!scenePlayers.contains(marked)) scenePlayers.add(marked);
        ensureCutsceneVoiceGroup(server);
        // index counts only audience members, so slots are handed out in turn. With two slots and
        // three spectators they get slots 0, 1 and 0; the marked player always gets the plank.
        int index = 0;
        var scene = new ArrayList<SceneMember>();
        for (var player : scenePlayers) {
            boolean isMarked = player.method_5667().equals(marked.method_5667());
            var lockPoint = isMarked ? plank : audienceSlots.get(index % audienceSlots.size());
            // The game mode is captured before prepareScenePlayer changes it, so returnScene can
            // put back the original one.
            scene.add(new SceneMember(player.method_5667(), player.field_13974.method_14257(), !isMarked, lockPoint));
            prepareScenePlayer(player, !isMarked, lockPoint);
            if (!isMarked) index++;
        }
        sendTitle(resolveMembers(server, scene),
                class_2561.method_43470("Walk the plank").method_27695(class_124.field_1075, class_124.field_1067),
                class_2561.method_43470(marked.method_5477().getString() + " faces execution").method_27692(class_124.field_1054));
        runAt(server, plank, "playsound minecraft:entity.boat.paddle_water master @a[distance=..64] ~ ~ ~ 1 1");
        runAt(server, plank, "particle minecraft:splash ~ ~0.2 ~ 0.8 0.4 0.8 0.05 60 force");
        // Both the audience lock and the return use the same duration, so spectators stay pinned
        // until just before they are released.
        int returnTicks = survives ? SURVIVAL_RETURN_TICKS : EXECUTION_RETURN_TICKS;
        lockAudience(server, scene, returnTicks);
        if (survives) {
            scheduleSurvival(server, marked.method_5667(), scene, plank, returnPoint);
        } else {
            scheduleExecution(server, marked.method_5667(), scene, plank, plankBlock, returnPoint);
        }
        return true;
    }

    /**
     * Tags the player, moves them into the scene voice group and teleports them to their lock
     * point. It also gives short effects: the marked player keeps their mode but is slowed, while
     * the audience is switched to another game mode.
     */
    private static void prepareScenePlayer(class_3222 player, boolean audience, Point lockPoint) {
        runAs(player, "tag @s add " + CUTSCENE_TAG);
        runAs(player, "voicechat leave");
        runAs(player, "voicechat join " + CUTSCENE_GROUP);
        teleport(player, lockPoint);
        runAs(player, "effect give @s minecraft:resistance 8 255 true");
        runAs(player, "effect give @s minecraft:night_vision 8 0 true");
        if (audience) {
            player.method_7336(class_1934.field_9219);
        } else {
            runAs(player, "effect give @s minecraft:slowness 8 255 true");
        }
    }

    // Re-teleports audience members at a fixed interval so they stay at their slots for the whole scene.
    private static void lockAudience(MinecraftServer server, List<SceneMember> scene, int durationTicks) {
        // Tasks are queued up front for every interval strictly below the duration. With 115 ticks
        // the last re-teleport runs at tick 110, before the return at 115.
        for (int tick = AUDIENCE_LOCK_EVERY_TICKS; tick < durationTicks; tick += AUDIENCE_LOCK_EVERY_TICKS) {
            DelayedTasks.runAfter(tick, () -> {
                for (var member : scene) {
                    if (!member.audience()) continue;
                    var player = server.method_3760().method_14602(member.uuid());
                    // Players who left or lost the tag are skipped, so a member removed from the
                    // scene early is not pulled back.
                    if (player != null && player.method_5752().contains(CUTSCENE_TAG)) {
                        teleport(player, member.lockPoint());
                    }
                }
            });
        }
    }

    /**
     * Queues the fatal outcome at tick 55 and the return at EXECUTION_RETURN_TICKS. The return is
     * queued separately, so it still runs even if the marked player has gone by tick 55.
     */
    private static void scheduleExecution(MinecraftServer server, UUID markedId, List<SceneMember> scene,
                                          Point plank, BlockPoint plankBlock, Point returnPoint) {
        DelayedTasks.runAfter(55, () -> {
            var marked = server.method_3760().method_14602(markedId);
            if (marked == null) return;
            var world = world(server, plankBlock.dim());
            class_2680 oldState = null;
            class_2338 bp = null;
            if (world != null) {
                bp = new class_2338(plankBlock.x(), plankBlock.y(), plankBlock.z());
                oldState = world.method_8320(bp);
                // The block is only replaced when its current state fails the method_26215 check;
                // otherwise oldState stays as read and no restore is queued later.
                if (!oldState.method_26215()) world.method_8652(bp, class_2246.field_10124.method_9564(), 3);
            }
            // Picks one of two equally likely death presentations; both paths then run the same
            // kill and day-state commands.
            boolean sharks = ThreadLocalRandom.current().nextBoolean();
            if (sharks) {
                sendTitle(resolveMembers(server, scene),
                        class_2561.method_43470("Mauled by sharks").method_27695(class_124.field_1061, class_124.field_1067),
                        class_2561.method_43470(marked.method_5477().getString() + " did not survive").method_27692(class_124.field_1080));
                runAt(server, plank, "playsound minecraft:entity.elder_guardian.curse master @a[distance=..80] ~ ~ ~ 0.8 1.3");
                runAt(server, plank, "particle minecraft:damage_indicator ~ ~0.5 ~ 1.0 0.7 1.0 0.1 40 force");
            } else {
                sendTitle(resolveMembers(server, scene),
                        class_2561.method_43470("Drowned").method_27695(class_124.field_1062, class_124.field_1067),
                        class_2561.method_43470(marked.method_5477().getString() + " sinks below the waves").method_27692(class_124.field_1080));
                runAt(server, plank, "playsound minecraft:entity.player.splash.high_speed master @a[distance=..80] ~ ~ ~ 1 0.8");
                runAt(server, plank, "particle minecraft:splash ~ ~0.2 ~ 1.4 0.9 1.4 0.12 120 force");
            }
            runAs(marked, "function clock:kill-player");
            // After the kill function, storage state is set to "day" and every storyteller-tagged
            // player is given the command book again.
            runServer(server, "data modify storage clock:book state set value \"day\"");
            runServer(server, "execute as @a[tag=clock.storyteller] run function clock:get-command-book");
            // Copies into effectively final locals so the nested task can capture them.
            class_2680 restore = oldState;
            var restorePos = bp;
            if (world != null && restore != null && restorePos != null && !restore.method_26215()) {
                // Queued from inside the tick-55 task, so if runAfter counts from the call this
                // restores the block at tick 130, alongside the return.
                DelayedTasks.runAfter(75, () -> world.method_8652(restorePos, restore, 3));
            }
        });
        DelayedTasks.runAfter(EXECUTION_RETURN_TICKS, () -> returnScene(server, scene, returnPoint));
    }

    /**
     * Same timing as scheduleExecution but nothing is removed. At tick 55 the marked player gets a
     * survival tag and the finishing function runs; the return follows at SURVIVAL_RETURN_TICKS.
     */
    private static void scheduleSurvival(MinecraftServer server, UUID markedId, List<SceneMember> scene,
                                         Point plank, Point returnPoint) {
        DelayedTasks.runAfter(55, () -> {
            var marked = server.method_3760().method_14602(markedId);
            if (marked == null) return;
            sendTitle(resolveMembers(server, scene),
                    class_2561.method_43470("The plank holds").method_27695(class_124.field_1060, class_124.field_1067),
                    class_2561.method_43470(marked.method_5477().getString() + " survived execution").method_27692(class_124.field_1054));
            runAt(server, plank, "playsound minecraft:block.note_block.chime master @a[distance=..80] ~ ~ ~ 1 1.2");
            runAs(marked, "tag @s add clock.surviving-execution");
            runServer(server, "function clock:survives-execution-finish");
        });
        DelayedTasks.runAfter(SURVIVAL_RETURN_TICKS, () -> returnScene(server, scene, returnPoint));
    }

    /**
     * Undoes prepareScenePlayer for every member still online: position, game mode, effects, voice
     * group and tag. Offline members are skipped but still count in total, so spacing follows the
     * full scene size.
     */
    private static void returnScene(MinecraftServer server, List<SceneMember> scene, Point returnPoint) {
        var total = scene.size();
        for (int i = 0; i < scene.size(); i++) {
            var member = scene.get(i);
            var player = server.method_3760().method_14602(member.uuid());
            if (player == null) continue;
            teleport(player, returnPointFor(returnPoint, i, total));
            player.method_7336(member.previousMode());
            runAs(player, "effect clear @s minecraft:slowness");
            runAs(player, "effect clear @s minecraft:blindness");
            runAs(player, "effect clear @s minecraft:resistance");
            runAs(player, "effect clear @s minecraft:night_vision");
            runAs(player, "voicechat leave");
            runAs(player, "tag @s remove " + CUTSCENE_TAG);
        }
    }

    // Spreads returning players evenly on a small circle around the return point.
    private static Point returnPointFor(Point center, int index, int total) {
        // A lone player, or a missing center, just gets the center itself.
        if (center == null || total <= 1) return center;
        // The radius grows with group size up to 3 blocks. For 4 players it is 1.25 + 0.32 = 1.57,
        // and player 1 sits at angle π/2, i.e. 1.57 blocks along +z; for 30 players 3.65 is capped
        // to 3.0.
        double radius = Math.min(3.0, 1.25 + total * 0.08);
        double angle = (Math.PI * 2.0 * index) / Math.max(1, total);
        return new Point(center.dim(), center.x() + Math.cos(angle) * radius, center.y(),
                center.z() + Math.sin(angle) * radius, center.yaw(), center.pitch());
    }

    /**
     * Maps stored UUIDs back to online players, silently leaving out anyone who disconnected since
     * the scene began.
     */
    private static List<class_3222> resolveMembers(MinecraftServer server, List<SceneMember> members) {
        var players = new ArrayList<class_3222>();
        for (var member : members) {
            var player = server.method_3760().method_14602(member.uuid());
            if (player != null) players.add(player);
        }
        return players;
    }

    /**
     * Returns the first tagged player in the server's list order; if several carry the tag, only
     * that one is used.
     */
    private static class_3222 findMarkedPlayer(MinecraftServer server) {
        for (var player : server.method_3760().method_14571()) {
            if (player.method_5752().contains("clock.marked")) return player;
        }
        return null;
    }

    private static void sendTitle(List<class_3222> players, class_2561 title, class_2561 subtitle) {
        for (var player : players) {
            // The timing packet with 5, 55 and 10 is sent before the title and subtitle so the new
            // text uses those timings.
            player.field_13987.method_14364(new class_5905(5, 55, 10));
            player.field_13987.method_14364(new class_5904(title));
            player.field_13987.method_14364(new class_5903(subtitle));
        }
    }

    private static void broadcast(MinecraftServer server, class_2561 message) {
        for (var player : server.method_3760().method_14571()) {
            player.method_7353(message, false);
        }
    }

    private static void teleport(class_3222 player, Point point) {
        // Quietly does nothing when the point's dimension does not resolve to a loaded world,
        // leaving the player where they are.
        if (player == null || point == null || player.method_5682() == null) return;
        var target = world(player.method_5682(), point.dim());
        if (target == null) return;
        player.method_48105(target, point.x(), point.y(), point.z(), Set.of(), point.yaw(), point.pitch(), false);
    }

    /**
     * Resolves a stored dimension id string into a world key and looks it up; a null or blank id
     * yields null.
     */
    private static class_3218 world(MinecraftServer server, String dim) {
        if (server == null || dim == null || dim.isBlank()) return null;
        return server.method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(dim)));
    }

    /**
     * Wraps a command in execute in/positioned so sounds and particles are played at the stored
     * point in its dimension.
     */
    private static void runAt(MinecraftServer server, Point point, String command) {
        if (point == null) return;
        runServer(server, "execute in " + point.dim()
                + " positioned " + fmt(point.x()) + " " + fmt(point.y()) + " " + fmt(point.z())
                + " run " + command);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the server's default locale. Three places
     * keep the command text short, e.g. 12.5 becomes "12.500".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Runs the command with the player as source, at their position and world, with 4 passed to
     * method_9206. Any Throwable is logged rather than rethrown, so one failing command does not
     * abort the rest of the scene.
     */
    private static void runAs(class_3222 player, String command) {
        if (player == null || player.method_5682() == null) return;
        try {
            var server = player.method_5682();
            var source = server.method_3739()
                    .method_9232(player)
                    .method_9208(player.method_19538())
                    .method_9227(player.method_51469())
                    .method_9217()
                    .method_9206(4);
            server.method_3734().method_44252(source, command);
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] map death command failed for {}: {} ({})",
                    "clocktower_levels", player.method_5477().getString(), command, t.toString());
        }
    }

    /**
     * Same logging behaviour as runAs, but the command runs from the server's own source.
     */
    private static void runServer(MinecraftServer server, String command) {
        if (server == null) return;
        try {
            server.method_3734().method_44252(server.method_3739().method_9217().method_9206(4), command);
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] map death server command failed: {} ({})",
                    "clocktower_levels", command, t.toString());
        }
    }

    /**
     * Removing before adding recreates the group with the isolated setting each run; a failed
     * remove, for example when the group is absent, is only logged.
     */
    private static void ensureCutsceneVoiceGroup(MinecraftServer server) {
        runServer(server, "persistentgroup remove " + CUTSCENE_GROUP);
        runServer(server, "persistentgroup add " + CUTSCENE_GROUP + " isolated true");
    }

    private static class_4565 storage(MinecraftServer server) {
        return server.method_22827();
    }

    /**
     * Gives an editable root, starting empty when nothing is stored yet; callers must write it
     * back through method_22547 for changes to persist.
     */
    private static class_2487 mutableRoot(MinecraftServer server) {
        var existing = storage(server).method_22546(STORAGE_ID);
        return existing == null ? new class_2487() : existing.method_10553();
    }

    /**
     * Creates an empty entry for the map when none exists, then returns the entry held in root, so
     * edits to it are part of the root that gets saved.
     */
    private static class_2487 mapSetup(class_2487 root, String mapId) {
        if (!root.method_10573(mapId, 10)) {
            root.method_10566(mapId, new class_2487());
        }
        return root.method_10562(mapId);
    }

    /**
     * Returns the setup only when its stored "ready" flag is true; a setup that was never
     * completed yields null.
     */
    private static class_2487 readReadySetup(MinecraftServer server, String mapId) {
        var root = storage(server).method_22546(STORAGE_ID);
        if (root == null || !root.method_10573(mapId, 10)) return null;
        var setup = root.method_10562(mapId);
        return setup.method_10577("ready") ? setup : null;
    }

    /**
     * Captures dimension id, exact double coordinates and float yaw and pitch, matching the fields
     * readPoint expects.
     */
    private static class_2487 writePoint(class_3222 player) {
        var point = new class_2487();
        point.method_10582("Dim", player.method_51469().method_27983().method_29177().toString());
        point.method_10549("X", player.method_23317());
        point.method_10549("Y", player.method_23318());
        point.method_10549("Z", player.method_23321());
        point.method_10548("Yaw", player.method_36454());
        point.method_10548("Pitch", player.method_36455());
        return point;
    }

    private static Point readPoint(class_2487 setup, String key) {
        if (!setup.method_10573(key, 10)) return null;
        return readPoint(setup.method_10562(key));
    }

    /**
     * A blank "Dim" counts as missing, so a malformed entry reads as null instead of a point with
     * no world.
     */
    private static Point readPoint(class_2487 tag) {
        String dim = tag.method_10558("Dim");
        if (dim == null || dim.isBlank()) return null;
        return new Point(dim, tag.method_10574("X"), tag.method_10574("Y"), tag.method_10574("Z"),
                tag.method_10583("Yaw"), tag.method_10583("Pitch"));
    }

    /**
     * Unreadable list entries are dropped. If none remain, the single "audience" point is used, so
     * run has at least one slot whenever that point exists.
     */
    private static List<Point> readAudienceSlots(class_2487 setup) {
        var slots = new ArrayList<Point>();
        if (setup.method_10573("audienceSlots", 9)) {
            var list = setup.method_10554("audienceSlots", 10);
            for (int i = 0; i < list.size(); i++) {
                var slot = readPoint(list.method_10602(i));
                if (slot != null) slots.add(slot);
            }
        }
        if (slots.isEmpty()) {
            var fallback = readPoint(setup, "audience");
            if (fallback != null) slots.add(fallback);
        }
        return slots;
    }

    private static BlockPoint readBlock(class_2487 setup) {
        if (!setup.method_10573("plankBlock", 10)) return null;
        var block = setup.method_10562("plankBlock");
        String dim = block.method_10558("Dim");
        if (dim == null || dim.isBlank()) return null;
        return new BlockPoint(dim, block.method_10550("X"), block.method_10550("Y"), block.method_10550("Z"));
    }

    /**
     * Recomputed after every edit: ready needs an audience point or a non-empty slot list, plus
     * plank, return and plankBlock entries. It only checks that keys exist, so run still validates
     * the contents.
     */
    private static void updateReady(class_2487 setup) {
        boolean hasAudience = setup.method_10573("audience", 10)
                || (setup.method_10573("audienceSlots", 9)
                && !setup.method_10554("audienceSlots", 10).isEmpty());
        boolean ready = hasAudience
                && setup.method_10573("plank", 10)
                && setup.method_10573("return", 10)
                && setup.method_10573("plankBlock", 10);
        setup.method_10556("ready", ready);
    }

    /**
     * Formats coordinates with fmt and omits rotation; a missing or unreadable point shows as
     * "key=missing".
     */
    private static String describePoint(class_2487 setup, String key) {
        var point = readPoint(setup, key);
        if (point == null) return key + "=missing";
        return key + "=" + point.dim() + " " + fmt(point.x()) + " " + fmt(point.y()) + " " + fmt(point.z());
    }

    /**
     * Prints the stored integer block coordinates, or "plankBlock=missing" when the entry is
     * absent or has no dimension.
     */
    private static String describeBlock(class_2487 setup) {
        var block = readBlock(setup);
        if (block == null) return "plankBlock=missing";
        return "plankBlock=" + block.dim() + " " + block.x() + " " + block.y() + " " + block.z();
    }
}
