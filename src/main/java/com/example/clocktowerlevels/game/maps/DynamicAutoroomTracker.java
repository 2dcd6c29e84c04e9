/*
 * Keeps players' room tags and voice-chat groups in step with box-shaped rooms read from the
 * autoroom:rooms command storage, and offers queries and removals of those rooms per map. A server
 * tick hook calls tick on every fifth end-of-tick event. Each tick reloads the rooms, picks at
 * most one dynamic room per player, and issues tag and voicechat commands as that player through
 * runAs. Two static sets, verifiedRoomJoins and ensuredVoiceGroups, live only in memory and record
 * which player-room joins were confirmed and which persistent groups were added. Removal methods
 * first rewrite the storage, then make tagged players leave, then drop persistent groups that no
 * remaining room still maps to.
 */
package com.example.clocktowerlevels.game.maps;

import com.example.clocktowerlevels.ClocktowerLevelsMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

public final class DynamicAutoroomTracker {
    private DynamicAutoroomTracker() {
    }

    /**
     * Storage id under which all room entries are read and written.
     */
    private static final class_2960 AUTOROOM_ROOMS = class_2960.method_60655("autoroom", "rooms");
    /**
     * Prefix of the per-room player tag; the room name is everything after it, so
     * substring(TAG_PREFIX.length()) recovers it.
     */
    private static final String TAG_PREFIX = "autoroom.in-room-";
    private static final int POLL_EVERY_TICKS = 5;
    /**
     * Counts end-of-tick events since the last poll and is reset when a poll runs.
     */
    private static int ticks = 0;
    /**
     * Keys of the form uuid:room for joins confirmed in this process; an entry means the voicechat
     * join for that tag is not re-sent.
     */
    private static final Set<String> verifiedRoomJoins = new HashSet<>();
    /**
     * Persistent groups already added in this process, so the add command goes out once per group
     * until a removal clears the entry.
     */
    private static final java.util.Set<String> ensuredVoiceGroups = new java.util.HashSet<>();
    /**
     * Lowercase room names that loadRooms skips and that the one-time cleanup deletes; stored
     * names are lowercased before they are compared.
     */
    private static final Set<String> RETIRED_DYNAMIC_ROOMS = Set.of("map01_16");
    /**
     * Set before the cleanup does any work, so the cleanup runs at most once per process, even if
     * a later step throws.
     */
    private static boolean retiredRoomsCleaned = false;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ticks++;
            // With POLL_EVERY_TICKS at 5, the counter runs from 1 to 5 and tick runs on the fifth
            // event, then counting restarts.
            if (ticks < POLL_EVERY_TICKS) return;
            ticks = 0;
            tick(server);
        });
        ClocktowerLevelsMod.LOGGER.info("[{}] DynamicAutoroomTracker registered", "clocktower_levels");
    }

    /**
     * After the one-time cleanup, each online player is checked against freshly loaded dynamic
     * rooms and their tags and voice group are brought into line with the best match.
     */
    private static void tick(MinecraftServer server) {
        cleanupRetiredRooms(server);
        Map<String, Room> dynamicRooms = loadDynamicMapRooms(server);
        for (class_3222 player : server.method_3760().method_14571()) {
            // Players carrying either tag are skipped for this poll, and any room tags they hold
            // are kept as they are.
            if (player.method_5752().contains("clock.map-death-cutscene") || player.method_5752().contains("clock.listening")) {
                continue;
            }
            Room best = dynamicRooms.isEmpty() ? null : findRoom(player, dynamicRooms.values());
            String bestName = best == null ? null : best.name();

            List<String> ownedTags = new ArrayList<>();
            for (String tag : roomTags(player)) {
                String roomName = tag.substring(TAG_PREFIX.length());
                // Only tags for a loaded dynamic room or for a mapNN_ name are managed, and other
                // room tags are kept. A map02_x tag is therefore still removed after its room
                // leaves storage.
                if (!dynamicRooms.containsKey(roomName) && !isManagedDynamicName(roomName)) continue;
                ownedTags.add(roomName);
            }

            // The fast path needs exactly one managed tag, and it must name the best room. A
            // player holding that tag plus another falls through, loses both and rejoins the best
            // room.
            boolean exactlyBest = bestName != null
                    && ownedTags.size() == 1
                    && ownedTags.contains(bestName);
            if (exactlyBest) {
                verifyExistingTag(player, bestName);
                continue;
            }

            // Clearing every managed tag before joining leaves each player with at most one
            // managed room tag. A player inside no room ends with no managed tag at all.
            boolean removedAny = false;
            for (String roomName : ownedTags) {
                verifiedRoomJoins.remove(verifyKey(player, roomName));
                runAs(player, "tag @s remove " + TAG_PREFIX + roomName);
                removedAny = true;
            }
            // One leave covers all removed tags, and it is skipped when none were held, so a
            // player entering a room from outside only gets the join.
            if (removedAny) {
                runAs(player, "voicechat leave");
            }
            if (best != null) {
                join(player, best.name());
            }
        }
    }

    /**
     * Re-sends the voice join once per uuid:room key, for example after a restart has emptied
     * verifiedRoomJoins while the tag is still on the player. On failure it drops the key and the
     * tag, so the next poll takes the normal join path.
     */
    private static void verifyExistingTag(class_3222 player, String roomName) {
        String key = verifyKey(player, roomName);
        // add returns false when the key is already present, which is the usual case on every poll
        // after the first.
        if (!verifiedRoomJoins.add(key)) return;

        String group = voiceGroup(roomName);
        boolean ok = joinVoiceGroup(player, group);
        if (!ok) {
            verifiedRoomJoins.remove(key);
            runAs(player, "tag @s remove " + TAG_PREFIX + roomName);
        }
    }

    /**
     * Among rooms containing the player, the highest numeric suffix wins, then the smaller volume,
     * and a full tie keeps the room seen first. Overlapping map03_2 (volume 1000) and map03_7
     * (volume 5000) yield map03_7. Returns null when the player is in none.
     */
    private static Room findRoom(class_3222 player, Iterable<Room> rooms) {
        Room best = null;
        int bestSuffix = Integer.MIN_VALUE;
        long bestVolume = Long.MAX_VALUE;
        for (Room room : rooms) {
            if (!inside(player, room)) continue;
            int suffix = numericSuffix(room.name());
            long vol = volume(room);
            if (best == null
                    || suffix > bestSuffix
                    || (suffix == bestSuffix && vol < bestVolume)) {
                best = room;
                bestSuffix = suffix;
                bestVolume = vol;
            }
        }
        return best;
    }

    /**
     * The level id string must equal the room's dim exactly before the three axis checks run.
     */
    private static boolean inside(class_3222 player, Room room) {
        if (!player.method_51469().method_27983().method_29177().toString().equals(room.dim())) return false;
        class_243 p = player.method_19538();
        return inAxis(p.field_1352, room.x(), room.dx())
                && inAxis(p.field_1351, room.y(), room.dy())
                && inAxis(p.field_1350, room.z(), room.dz());
    }

    /**
     * A negative delta is allowed: start 10 with delta -4 gives end 6, so values from 6 to 11
     * pass. The +1.0 on the upper bound covers the full width of the far block.
     */
    private static boolean inAxis(double value, int start, int delta) {
        int end = start + delta;
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        return value >= min && value <= max + 1.0D;
    }

    /**
     * Reads every compound under the room key of the storage into a map keyed by name, in the
     * order the keys are iterated. Returns an empty map when the storage or that compound is
     * absent.
     */
    private static Map<String, Room> loadRooms(MinecraftServer server) {
        Map<String, Room> result = new LinkedHashMap<>();
        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(AUTOROOM_ROOMS);
        if (root == null || !root.method_10573("room", 10)) {
            return result;
        }
        class_2487 rooms = root.method_10562("room");
        for (String name : rooms.method_10541()) {
            // Retired names are skipped here, so callers never see them, whether or not the
            // cleanup has rewritten storage yet.
            if (isRetiredDynamicRoom(name)) continue;
            if (!rooms.method_10573(name, 10)) continue;
            class_2487 n = rooms.method_10562(name);
            String dim = n.method_10558("dim");
            // Entries without a non-blank dim are dropped.
            if (dim == null || dim.isBlank()) continue;
            result.put(name, new Room(name, dim, n.method_10550("x"), n.method_10550("y"), n.method_10550("z"),
                    n.method_10550("dx"), n.method_10550("dy"), n.method_10550("dz")));
        }
        return result;
    }

    /**
     * Rooms that live in a clocktower:mapNN dimension or are named mapNN_..., keyed by room name.
     */
    private static Map<String, Room> loadDynamicMapRooms(MinecraftServer server) {
        Map<String, Room> result = new LinkedHashMap<>();
        for (Room room : loadRooms(server).values()) {
            if (!isDynamicMapRoom(room)) continue;
            result.put(room.name(), room);
        }
        return result;
    }

    /**
     * A room is dynamic if its dimension is clocktower:map followed by exactly two digits, or its
     * name is mapNN_ plus at least one character, both compared in lowercase. Map05_Hall qualifies
     * in any dimension, while map5_hall does not.
     */
    private static boolean isDynamicMapRoom(Room room) {
        String dim = room.dim().toLowerCase(java.util.Locale.ROOT);
        String name = room.name().toLowerCase(java.util.Locale.ROOT);
        return dim.matches("clocktower:map[0-9]{2}") || name.matches("map[0-9]{2}_.+");
    }

    /**
     * Name-only, null-tolerant form of the same rule, used for tags and for choosing voice group
     * names.
     */
    private static boolean isManagedDynamicName(String roomName) {
        if (roomName == null) return false;
        return roomName.toLowerCase(java.util.Locale.ROOT).matches("map[0-9]{2}_.+");
    }

    private static boolean isRetiredDynamicRoom(String roomName) {
        return roomName != null && RETIRED_DYNAMIC_ROOMS.contains(roomName.toLowerCase(java.util.Locale.ROOT));
    }

    private static boolean hasDynamicRoomTag(class_3222 player, Map<String, Room> dynamicRooms) {
        for (String tag : roomTags(player)) {
            String roomName = tag.substring(TAG_PREFIX.length());
            if (!dynamicRooms.containsKey(roomName) && !isManagedDynamicName(roomName)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the full tag strings, prefix included, that start with TAG_PREFIX.
     */
    private static Set<String> roomTags(class_3222 player) {
        Set<String> tags = new HashSet<>();
        for (String tag : player.method_5752()) {
            if (tag.startsWith(TAG_PREFIX)) tags.add(tag);
        }
        return tags;
    }

    /**
     * Lists rooms tied to the map by dimension or by name prefix, sorted by numeric suffix
     * ascending and then by name ignoring case. Names without a numeric suffix get -1 and sort
     * first.
     */
    public static List<RoomInfo> roomsForMap(MinecraftServer server, BotcMap map) {
        List<RoomInfo> result = new ArrayList<>();
        for (Room room : loadRooms(server).values()) {
            if (!belongsToMap(room, map)) continue;
            result.add(toInfo(room));
        }
        result.sort((a, b) -> {
            int na = numericSuffix(a.name());
            int nb = numericSuffix(b.name());
            if (na != nb) return Integer.compare(na, nb);
            return a.name().compareToIgnoreCase(b.name());
        });
        return result;
    }

    /**
     * Unlike tick, this covers every stored room, not only dynamic ones, and it returns an empty
     * list when the player has no server.
     */
    public static List<RoomInfo> roomsContaining(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return List.of();
        List<RoomInfo> result = new ArrayList<>();
        String playerDim = player.method_51469().method_27983().method_29177().toString();
        for (Room room : loadRooms(server).values()) {
            if (!playerDim.equals(room.dim())) continue;
            if (!inside(player, room)) continue;
            result.add(toInfo(room));
        }
        result.sort((a, b) -> {
            int na = numericSuffix(a.name());
            int nb = numericSuffix(b.name());
            if (na != nb) return Integer.compare(na, nb);
            return a.name().compareToIgnoreCase(b.name());
        });
        return result;
    }

    public static String voiceGroupForRoom(String roomName) {
        return voiceGroup(roomName);
    }

    /**
     * Builds one summary line per room of the map. The sort is on the whole line, so map01_10
     * comes before map01_2.
     */
    public static List<String> describeRoomsForMap(MinecraftServer server, BotcMap map) {
        List<String> lines = new ArrayList<>();
        for (Room room : loadRooms(server).values()) {
            if (!belongsToMap(room, map)) continue;
            lines.add(room.name() + " -> " + voiceGroup(room.name()) + " @ " + room.dim()
                    + " [" + room.x() + "," + room.y() + "," + room.z()
                    + " dx=" + room.dx() + " dy=" + room.dy() + " dz=" + room.dz() + "]");
        }
        lines.sort(String::compareToIgnoreCase);
        return lines;
    }

    private static RoomInfo toInfo(Room room) {
        return new RoomInfo(room.name(), room.dim(), room.x(), room.y(), room.z(), room.dx(), room.dy(), room.dz(),
                voiceGroup(room.name()));
    }

    /**
     * Strips every room tag from each online player, managed or not, and sends one leave to each
     * player that had any.
     */
    public static void clearAllPlayerRooms(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            leaveAll(player);
        }
    }

    private static void cleanupRetiredRooms(MinecraftServer server) {
        if (server == null || retiredRoomsCleaned) return;
        retiredRoomsCleaned = true;
        if (RETIRED_DYNAMIC_ROOMS.isEmpty()) return;

        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(AUTOROOM_ROOMS);
        boolean changed = false;
        // Edits are applied and written back only when some retired name was found under room,
        // marker or all-rooms.
        if (root != null && !root.method_33133()) {
            root = root.method_10553();
            for (String name : RETIRED_DYNAMIC_ROOMS) {
                if (containsRoomEntry(root, name)) {
                    removeRoomEntries(root, name);
                    changed = true;
                }
            }
            if (changed) {
                storage.method_22547(AUTOROOM_ROOMS, root);
            }
        }

        // Players still tagged for a retired room leave it even when storage had nothing to
        // remove.
        for (class_3222 player : server.method_3760().method_14571()) {
            for (String name : RETIRED_DYNAMIC_ROOMS) {
                if (player.method_5752().contains(TAG_PREFIX + name)) {
                    leave(player, name);
                }
            }
        }
        // Runs after the storage write, so the retired rooms are no longer among the remaining
        // rooms that would keep their groups alive.
        removePersistentGroupsIfUnused(server, RETIRED_DYNAMIC_ROOMS);
        if (changed) {
            ClocktowerLevelsMod.LOGGER.info("[{}] retired autoroom(s): {}", "clocktower_levels", RETIRED_DYNAMIC_ROOMS);
        }
    }

    private static void leaveAll(class_3222 player) {
        boolean hadRoom = false;
        for (String tag : roomTags(player)) {
            String roomName = tag.substring(TAG_PREFIX.length());
            verifiedRoomJoins.remove(verifyKey(player, roomName));
            runAs(player, "tag @s remove " + tag);
            hadRoom = true;
        }
        if (hadRoom) runAs(player, "voicechat leave");
    }

    /**
     * The tag and verified key are added only when the join command ran without throwing.
     * Otherwise any tag for this room is removed, and tick retries on the next poll.
     */
    private static void join(class_3222 player, String roomName) {
        String group = voiceGroup(roomName);
        if (joinVoiceGroup(player, group)) {
            runAs(player, "tag @s add " + TAG_PREFIX + roomName);
            verifiedRoomJoins.add(verifyKey(player, roomName));
        } else {
            runAs(player, "tag @s remove " + TAG_PREFIX + roomName);
            verifiedRoomJoins.remove(verifyKey(player, roomName));
        }
    }

    private static boolean joinVoiceGroup(class_3222 player, String group) {
        return runAs(player, "voicechat join " + group);
    }

    /**
     * Sends voicechat leave unconditionally, even if the player is currently in a different room's
     * group.
     */
    private static void leave(class_3222 player, String roomName) {
        verifiedRoomJoins.remove(verifyKey(player, roomName));
        runAs(player, "tag @s remove " + TAG_PREFIX + roomName);
        runAs(player, "voicechat leave");
    }

    /**
     * Combines the player UUID with the room name, keeping the room name's case, for example
     * uuid:map03_hall.
     */
    private static String verifyKey(class_3222 player, String roomName) {
        return player.method_5667().toString() + ":" + roomName;
    }

    /**
     * Examples: Mansion_3 gives autoroom.3, map03_12 gives ar.map03_12 because map03_ is not a
     * built-in prefix, and Lobby gives autoroom.lobby.
     */
    private static String voiceGroup(String roomName) {
        // Rooms with a built-in generated prefix (mansion_, village_, cave_) and a
        // numeric suffix join autoroom.<number>.
        int idx = roomName.lastIndexOf('_');
        // Requires at least one character after the last underscore, so cave_ falls through to the
        // lowercase rules.
        if (idx >= 0 && idx + 1 < roomName.length()) {
            String prefix = roomName.substring(0, idx + 1).toLowerCase(java.util.Locale.ROOT);
            String suffix = roomName.substring(idx + 1);
            if (suffix.matches("[0-9]+") && isBuiltInGeneratedRoomPrefix(prefix)) {
                return "autoroom." + suffix;
            }
        }
        String lower = roomName.toLowerCase(java.util.Locale.ROOT);
        if (isManagedDynamicName(lower)) {
            return "ar." + lower;
        }
        return "autoroom." + lower;
    }

    private static boolean isBuiltInGeneratedRoomPrefix(String prefix) {
        return "mansion_".equals(prefix) || "village_".equals(prefix) || "cave_".equals(prefix);
    }

    /**
     * Runs the command with a source built from the player, placed at the player's position and
     * level. True only means no exception was thrown, since the command's own result is not
     * inspected. Returns false when the player has no server.
     */
    private static boolean runAs(class_3222 player, String command) {
        MinecraftServer server = player.method_5682();
        if (server == null) return false;
        try {
            server.method_3734().method_9235().execute(command,
                    server.method_3739().method_9232(player)
                            .method_9208(player.method_19538())
                            .method_9227(player.method_51469())
                            .method_9217()
                            .method_9206(4));
            return true;
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] autoroom command failed for {}: {} ({})",
                    "clocktower_levels", player.method_7334().getName(), command, t.toString());
            return false;
        }
    }

    public static int countRoomsForMap(MinecraftServer server, BotcMap map) {
        int count = 0;
        for (Room room : loadRooms(server).values()) {
            if (belongsToMap(room, map)) count++;
        }
        return count;
    }

    /**
     * Deletes all of the map's rooms in a single storage write, then makes tagged players leave
     * and drops unused groups. Returns the number removed, or 0 when storage is empty or nothing
     * matches.
     */
    public static int clearRoomsForMap(MinecraftServer server, BotcMap map) {
        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(AUTOROOM_ROOMS);
        if (root == null || root.method_33133()) return 0;
        root = root.method_10553();
        // Rooms are matched through loadRooms, so retired names and entries without a dim are
        // never chosen for removal here.
        Map<String, Room> rooms = loadRooms(server);
        List<String> remove = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (belongsToMap(room, map)) remove.add(room.name());
        }
        if (remove.isEmpty()) return 0;
        for (String name : remove) {
            removeRoomEntries(root, name);
        }
        storage.method_22547(AUTOROOM_ROOMS, root);
        // A player tagged for several removed rooms gets one leave per room.
        for (class_3222 player : server.method_3760().method_14571()) {
            for (String name : remove) {
                if (player.method_5752().contains(TAG_PREFIX + name)) {
                    leave(player, name);
                }
            }
        }
        removePersistentGroupsIfUnused(server, remove);
        ClocktowerLevelsMod.LOGGER.info("[{}] removed {} autoroom(s) for {}", "clocktower_levels", remove.size(), map.id);
        return remove.size();
    }

    /**
     * Removes the one stored room the player stands in and returns its name, or null if there is
     * none. Ranking is by higher numeric suffix, then by whether the player holds the room's tag,
     * then by smaller volume.
     */
    public static String removeRoomContaining(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return null;
        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(AUTOROOM_ROOMS);
        if (root == null || root.method_33133()) return null;

        Map<String, Room> rooms = loadRooms(server);
        String playerDim = player.method_51469().method_27983().method_29177().toString();
        Set<String> activeTags = roomTags(player);

        Room target = null;
        int targetSuffix = Integer.MIN_VALUE;
        boolean targetActive = false;
        long targetVolume = Long.MAX_VALUE;
        for (Room room : rooms.values()) {
            if (!playerDim.equals(room.dim())) continue;
            if (!inside(player, room)) continue;

            int suffix = numericSuffix(room.name());
            boolean active = activeTags.contains(TAG_PREFIX + room.name());
            long vol = volume(room);

            // Suppose two rooms share suffix 4 and the player is tagged only for the larger one.
            // The tag outranks volume, so the larger room is removed.
            if (target == null
                    || (suffix > targetSuffix)
                    || (suffix == targetSuffix && active && !targetActive)
                    || (suffix == targetSuffix && active == targetActive && vol < targetVolume)) {
                target = room;
                targetSuffix = suffix;
                targetActive = active;
                targetVolume = vol;
            }
        }
        if (target == null) return null;

        // Storage is rewritten before players leave and before the group check, so that check
        // already sees the room as gone.
        root = root.method_10553();
        removeRoomEntries(root, target.name());
        storage.method_22547(AUTOROOM_ROOMS, root);
        for (class_3222 other : server.method_3760().method_14571()) {
            if (other.method_5752().contains(TAG_PREFIX + target.name())) {
                leave(other, target.name());
            }
        }
        removePersistentGroupsIfUnused(server, List.of(target.name()));
        ClocktowerLevelsMod.LOGGER.info("[{}] removed autoroom {} from {} via standing-room removal",
                "clocktower_levels", target.name(), target.dim());
        return target.name();
    }

    /**
     * Returns the integer after the last underscore, or -1 for no underscore, nothing after it, a
     * non-integer, or a value too large for int. map03_12 gives 12, while map03_hall and Lobby
     * give -1.
     */
    private static int numericSuffix(String roomName) {
        int idx = roomName.lastIndexOf('_');
        if (idx < 0 || idx + 1 >= roomName.length()) return -1;
        try {
            return Integer.parseInt(roomName.substring(idx + 1));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Counts blocks using absolute deltas plus one per axis, in long arithmetic. dx=-4, dy=0, dz=2
     * gives 5*1*3 = 15.
     */
    private static long volume(Room room) {
        long sx = Math.abs((long) room.dx()) + 1L;
        long sy = Math.abs((long) room.dy()) + 1L;
        long sz = Math.abs((long) room.dz()) + 1L;
        return sx * sy * sz;
    }

    /**
     * Candidates are the ar. group and the autoroom. form for mapNN_ names, and only the autoroom.
     * form otherwise. Any candidate still produced by a room left in storage is kept. Each other
     * candidate is cleared from ensuredVoiceGroups and removed by server command.
     */
    private static void removePersistentGroupsIfUnused(MinecraftServer server, Iterable<String> removedRoomNames) {
        Set<String> groups = new HashSet<>();
        for (String name : removedRoomNames) {
            String lower = name.toLowerCase(java.util.Locale.ROOT);
            if (isManagedDynamicName(lower)) {
                groups.add(voiceGroup(lower));
                groups.add("autoroom." + lower);
            } else {
                groups.add("autoroom." + lower);
            }
        }
        if (groups.isEmpty()) return;

        for (Room remaining : loadRooms(server).values()) {
            String lower = remaining.name().toLowerCase(java.util.Locale.ROOT);
            groups.remove(voiceGroup(lower));
            groups.remove("autoroom." + lower);
        }
        for (String group : groups) {
            ensuredVoiceGroups.remove(group);
            runServer(server, "persistentgroup remove " + group);
        }
    }

    /**
     * Looks for the name as a key in the room and marker compounds, or as a string in the
     * all-rooms list. Returns false for a null root or a blank name.
     */
    private static boolean containsRoomEntry(class_2487 root, String name) {
        if (root == null || name == null || name.isBlank()) return false;
        if (root.method_10573("room", 10) && root.method_10562("room").method_10545(name)) return true;
        if (root.method_10573("marker", 10) && root.method_10562("marker").method_10545(name)) return true;
        if (root.method_10573("all-rooms", 9)) {
            class_2499 list = root.method_10554("all-rooms", 8);
            for (int i = 0; i < list.size(); i++) {
                if (name.equals(list.method_10608(i))) return true;
            }
        }
        return false;
    }

    /**
     * Removes the name from each of the three places that exist and skips the others.
     */
    private static void removeRoomEntries(class_2487 root, String name) {
        if (root.method_10573("room", 10)) root.method_10562("room").method_10551(name);
        if (root.method_10573("marker", 10)) root.method_10562("marker").method_10551(name);
        if (root.method_10573("all-rooms", 9)) {
            class_2499 list = root.method_10554("all-rooms", 8);
            // Walking the list backward keeps the indexes of unvisited entries valid during
            // removal, so duplicates are all dropped.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (name.equals(list.method_10608(i))) {
                    list.method_10536(i);
                }
            }
        }
    }

    /**
     * The dimension comparison is exact, and the name prefix check is case-sensitive, unlike the
     * lowercase checks for dynamic rooms.
     */
    private static boolean belongsToMap(Room room, BotcMap map) {
        return map.dimensionId().equals(room.dim()) || room.name().startsWith(map.id + "_");
    }

    /**
     * Returns one more than the largest integer following map.id plus an underscore. map01_3 and
     * map01_hall give 4, and a map with no matching room gives 1.
     */
    public static int nextRoomNumber(MinecraftServer server, BotcMap map) {
        int max = 0;
        for (Room room : loadRooms(server).values()) {
            if (!room.name().startsWith(map.id + "_")) continue;
            String tail = room.name().substring((map.id + "_").length());
            try {
                max = Math.max(max, Integer.parseInt(tail));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    /**
     * Holds a room as stored: name, dimension id string, one corner, and a signed extent per axis.
     */
    private record Room(String name, String dim, int x, int y, int z, int dx, int dy, int dz) {
    }

    /**
     * Exposes a Room's fields to callers, together with its computed voice group.
     */
    public record RoomInfo(String name, String dim, int x, int y, int z, int dx, int dy, int dz, String voiceGroup) {
    }

    /**
     * Adds a persistent isolated group for each of the map's rooms whose group starts with ar. The
     * count includes rooms whose group was already added earlier or is shared with another room.
     */
    public static int ensureVoiceGroupsForMap(MinecraftServer server, BotcMap map) {
        if (server == null || map == null) return 0;
        int count = 0;
        for (Room room : loadRooms(server).values()) {
            if (!belongsToMap(room, map)) continue;
            String group = voiceGroup(room.name());
            if (!group.startsWith("ar.")) continue;
            ensurePersistentVoiceGroup(server, group);
            count++;
        }
        return count;
    }

    private static void ensurePersistentVoiceGroup(MinecraftServer server, String group) {
        if (server == null || group == null || !group.startsWith("ar.")) return;
        // When add returns false, this process has already sent the add for this group, so it is
        // not sent again.
        if (!ensuredVoiceGroups.add(group)) return;
        runServer(server, "persistentgroup add " + group + " isolated true");
    }

    /**
     * Runs the command with a source taken from the server rather than a player. Any failure is
     * logged and swallowed.
     */
    private static void runServer(MinecraftServer server, String command) {
        try {
            server.method_3734().method_44252(server.method_3739().method_9217().method_9206(4), command);
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] autoroom server command failed: {} ({})",
                    "clocktower_levels", command, t.toString());
        }
    }
}
