/*
 * Server side of a Clocktower storyteller tool: it registers packet receivers that read and write
 * named command storage, run datapack functions and commands, and send game state back to clients.
 * Each receiver hands its work to the server thread with execute, and most refuse players below
 * permission level 2. Several OP actions answer with a fresh grimoire built the same way: read
 * STORAGE_ID, overlay live data from online players and their tagged clock entities with
 * augmentWithOnlineNames, then strip removed reminders with applyReminderDeletions. Players below
 * that level can only request the public state and save their own journal, which is kept by UUID
 * under PLAYER_JOURNALS_ID.
 */
package com.example;

import com.example.clocktowerlevels.storyteller.TimedListeningManager;
import com.example.net.ClocktowerNetworking;

import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds no instance state; all data lives in server command storage and entity tags, so every
 * handler re-reads storage rather than caching it.
 */
public class ClocktowerGrimoireMod implements ModInitializer {
    public static final String MOD_ID = "clocktower_grimoire";

    /**
     * Storage key for the full grimoire, whose "players" compound is keyed by ids such as
     * "player3".
     */
    public static final class_2960 STORAGE_ID = class_2960.method_60655("clock", "grimoire");
    /**
     * Root compound keyed by each player's UUID string, each value holding owner info, a tick
     * stamp and the journal.
     */
    public static final class_2960 PLAYER_JOURNALS_ID = class_2960.method_60655("clocktower_levels", "player_journals");
    /**
     * Maps a role name to a compound whose "reminders" compound holds entries with "text" and an
     * optional "player" id.
     */
    public static final class_2960 ROLES_ID = class_2960.method_60655("clock", "roles");
    /**
     * Matches "clock.player12" and captures "12"; "clock.player" and "clock.playerX" fail because
     * at least one digit must follow and nothing may come after.
     */
    private static final java.util.regex.Pattern CLOCK_PLAYER_TAG = java.util.regex.Pattern.compile("^clock\\.player(\\d+)$");

    /**
     * Registers every receiver once at mod start; each lambda reads the sender and server on the
     * networking thread, then queues the real work with execute so storage and entities are only
     * touched on the server thread.
     */
    @Override
    public void onInitialize() {
        ClocktowerNetworking.initCommon();

        // Sends the full grimoire, including roles and reminders, so it is gated on permission
        // level 2.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_REQUEST_GRIMOIRE, (payload, ctx) -> {
            class_3222 requester = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                if (!requester.method_64475(2)) {
                    requester.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to open the Grimoire."), false);
                    return;
                }

                // The resulting command source is not used
                requester.method_64396().method_9206(4).method_9217();

                // Missing storage yields an empty compound, so a new world still gets a valid,
                // empty reply.
                class_2487 grimoire = server.method_22827().method_22546(STORAGE_ID);
                if (grimoire == null) grimoire = new class_2487();

                // Order matters: names and flags are overlaid first, then removed reminders are
                // filtered, so the client sees the filtered lists.
                augmentWithOnlineNames(server, grimoire);
                applyReminderDeletions(grimoire);

                ServerPlayNetworking.send(requester, new ClocktowerNetworking.S2CGrimoirePayload(grimoire));
            });
        });

        // No permission check here; buildPublicState exposes only names, invisible and dead flags,
        // never roles or reminders.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_REQUEST_PUBLIC, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                class_2487 state = buildPublicState(server);
                // Adds the caller's own saved journal, if any, under "own_journal".
                attachOwnJournal(server, player, state);
                ServerPlayNetworking.send(player, new ClocktowerNetworking.S2CPublicStatePayload(state));
            });
        });

        // Any player may save a journal, but the entry key is the sender's own UUID, so a player
        // can only replace their own entry.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_PLAYER_JOURNAL_SYNC, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            // A payload with no journal is stored as an empty compound instead of failing later.
            class_2487 incoming = payload.journal() == null ? new class_2487() : payload.journal().method_10553();
            server.execute(() -> {
                class_2487 root = server.method_22827().method_22546(PLAYER_JOURNALS_ID);
                if (root == null) root = new class_2487();
                // Player ids in the journal get the current "display_name" before the journal is
                // saved, so the stored copy carries the names as of this sync.
                attachPublicNames(server, incoming);
                class_2487 entry = new class_2487();
                entry.method_10582("owner_name", player.method_7334().getName());
                entry.method_10582("owner_uuid", player.method_5667().toString());
                // Stamps the entry with the server's method_3780 tick value at the moment of
                // saving.
                entry.method_10544("updated_tick", server.method_3780());
                entry.method_10566("journal", incoming);
                // Putting under the same UUID key replaces the previous entry wholesale; older
                // journal data is not merged.
                root.method_10566(player.method_5667().toString(), entry);
                server.method_22827().method_22547(PLAYER_JOURNALS_ID, root);
            });
        });

        // The payload compound is taken on the networking thread, but storage is written only
        // after the OP check on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_UPDATE_GRIMOIRE, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            class_2487 updated = payload.grimoire();

            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to edit the Grimoire."), false);
                    return;
                }
                // Replaces the whole grimoire with the client's compound; nothing from the
                // previous value is merged in.
                server.method_22827().method_22547(STORAGE_ID, updated);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_SET_TEAM, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();

            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to change teams."), false);
                    return;
                }

                // Lowercasing makes "EVIL" choose the evil function; any other value, including
                // null turned into "", falls through to clock:set-team-good.
                String team = payload.team() == null ? "" : payload.team().toLowerCase();
                String fn = team.equals("evil") ? "clock:set-team-evil" : "clock:set-team-good";
                String pid = payload.playerId();
                // Escape the id so it stays inside the quoted macro argument
                String quotedPid = pid == null ? null : pid.replace("\\", "\\\\").replace("\"", "\\\"");

                class_2168 src = player.method_64396().method_9217().method_9206(2);
                // For team "evil" and id "player3" this builds: function clock:set-team-evil
                // {player:"player3"}.
                String cmd = "function " + fn + " {player:\"" + quotedPid + "\"}";
                server.method_3734().method_44252(src, cmd);

                // Re-read after the function has run so the reply reflects whatever the function
                // changed.
                class_2487 grimoire = server.method_22827().method_22546(STORAGE_ID);
                if (grimoire == null) grimoire = new class_2487();
                augmentWithOnlineNames(server, grimoire);
                applyReminderDeletions(grimoire);

                ServerPlayNetworking.send(player, new ClocktowerNetworking.S2CGrimoirePayload(grimoire));
            });
        });

        // Unlike the other OP handlers, this one drops requests silently: no message on missing
        // permission or bad input.
        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_REMOVE_SERVER_REMINDER, (payload, ctx) -> {
            class_3222 sender = ctx.player();
            // The server comes from the sender entity; if it has none, the request is dropped
            // before anything is queued.
            MinecraftServer srv = sender.method_5682();
            if (srv == null) return;

            srv.execute(() -> {
                if (!sender.method_64475(2)) return;

                String playerId = payload.playerId();
                String reminderText = payload.reminderText();

                // A blank reminder text would match nothing meaningful, so it stops here along
                // with null ids.
                if (playerId == null || reminderText == null || reminderText.isBlank()) return;

                class_2487 grimoire = getGrimoireFromStorage(srv);
                class_2487 players = grimoire.method_10562("players");

                // The reminder lives under the player's role in ROLES_ID, so the role has to be
                // looked up from the grimoire first; an id with no stored role ends at the blank
                // check below.
                class_2487 pl = players.method_10562(playerId);
                String role = pl.method_10558("role");
                if (role == null || role.isBlank()) return;

                class_2487 rolesStorage = srv.method_22827().method_22546(ROLES_ID);
                if (rolesStorage == null) return;

                // Type 10 checks that the key holds a compound before it is read as one.
                if (!rolesStorage.method_10573(role, 10)) return;
                class_2487 roleComp = rolesStorage.method_10562(role);

                if (!roleComp.method_10573("reminders", 10)) return;
                class_2487 reminders = roleComp.method_10562("reminders");

                // Detach the matching reminder from this player
                boolean changed = false;
                // Every reminder with the same text that is attached to this player is detached,
                // not just the first; entries tied to other players keep their "player" field.
                for (String remKey : reminders.method_10541()) {
                    class_2487 rem = reminders.method_10562(remKey);
                    if (!rem.method_10573("text", 8)) continue;
                    if (!reminderText.equals(rem.method_10558("text"))) continue;

                    if (rem.method_10573("player", 8) && playerId.equals(rem.method_10558("player"))) {
                        rem.method_10551("player");
                        reminders.method_10566(remKey, rem);
                        changed = true;
                    }
                }

                // Nothing is written and no function is run when no reminder was attached to this
                // player.
                if (!changed) return;

                roleComp.method_10566("reminders", reminders);
                rolesStorage.method_10566(role, roleComp);
                srv.method_22827().method_22547(ROLES_ID, rolesStorage);

                class_2168 src = sender.method_64396().method_9217().method_9206(2);
                // Runs only after ROLES_ID has been saved, so the refresh function works from the
                // detached state.
                srv.method_3734().method_44252(src, "function clock:refresh-reminders");

                // Read again, after the refresh function, so the reply reflects what that function
                // wrote.
                class_2487 fresh = getGrimoireFromStorage(srv);
                augmentWithOnlineNames(srv, fresh);
                applyReminderDeletions(fresh);

                ServerPlayNetworking.send(sender, new ClocktowerNetworking.S2CGrimoirePayload(fresh));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_PLAYER_LIFE, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to do that."), false);
                    return;
                }
                String pid = payload.playerId();
                // Any action other than "kill" or "revive" leaves the entity alone but still sends
                // back the grimoire.
                String action = payload.action() == null ? "" : payload.action().toLowerCase();
                // The id is a clock id such as "player4", resolved to whichever entity carries the
                // tag "clock.player4".
                class_1297 e = findClockEntity(server, pid);
                if (e == null) {
                    player.method_7353(class_2561.method_43470("Couldn't find entity for " + pid + "."), false);
                    return;
                }
                if (action.equals("kill")) {
                    killClockEntity(server, e);
                } else if (action.equals("revive")) {
                    reviveClockEntity(server, e);
                }
                class_2487 grimoire = server.method_22827().method_22546(STORAGE_ID);
                if (grimoire == null) grimoire = new class_2487();
                augmentWithOnlineNames(server, grimoire);
                applyReminderDeletions(grimoire);
                ServerPlayNetworking.send(player, new ClocktowerNetworking.S2CGrimoirePayload(grimoire));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_REVIVE_ALL, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to do that."), false);
                    return;
                }
                // Covers ids player1 through player12; missing entities are skipped, and
                // reviveClockEntity itself skips exiled travellers.
                for (int i = 1; i <= 12; i++) {
                    class_1297 e = findClockEntity(server, "player" + i);
                    if (e != null) {
                        reviveClockEntity(server, e);
                    }
                }
                class_2487 grimoire = server.method_22827().method_22546(STORAGE_ID);
                if (grimoire == null) grimoire = new class_2487();
                augmentWithOnlineNames(server, grimoire);
                applyReminderDeletions(grimoire);
                ServerPlayNetworking.send(player, new ClocktowerNetworking.S2CGrimoirePayload(grimoire));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_ENDGAME, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to end the game."), false);
                    return;
                }
                // Only "good" or "evil", in any case, run the endgame command; other values do
                // nothing and send no reply.
                String team = payload.winningTeam() == null ? "" : payload.winningTeam().toLowerCase();
                if (team.equals("good") || team.equals("evil")) {
                    class_2168 src = player.method_64396().method_9206(2);
                    server.method_3734().method_44252(src, "clevel endgame " + team);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ClocktowerNetworking.C2S_SET_TIMER, (payload, ctx) -> {
            class_3222 player = ctx.player();
            MinecraftServer server = ctx.server();
            // Clamped on the networking thread to 0..21600: -5 becomes 0, 30000 becomes 21600, 90
            // stays 90.
            int seconds = payload.seconds();
            int clampedSeconds = Math.max(0, Math.min(seconds, 21600));
            server.execute(() -> {
                if (!player.method_64475(2)) {
                    player.method_7353(class_2561.method_43470("You must be OP (permission level 2+) to set the timer."), false);
                    return;
                }
                class_2168 src = player.method_64396().method_9217().method_9206(2);
                // Shows the bar to everyone, then sets max and value to the same number so it
                // starts full.
                server.method_3734().method_44252(src, "bossbar set timer:timer visible true");
                server.method_3734().method_44252(src, "bossbar set timer:timer players @a");
                server.method_3734().method_44252(src, "bossbar set timer:timer max " + clampedSeconds);
                server.method_3734().method_44252(src, "bossbar set timer:timer value " + clampedSeconds);
                // Puts the same number into the score, and the update function runs last, only
                // once the score already holds it.
                server.method_3734().method_44252(src, "scoreboard players set #timer:timer timer.num " + clampedSeconds);
                server.method_3734().method_44252(src, "function timer:update-timer");
            });
        });
    }

    /**
     * Scans every loaded world and every entity in it, returning the first entity tagged "clock."
     * plus the id; the cost grows with the entity count, and a null id returns null at once.
     */
    private static class_1297 findClockEntity(MinecraftServer server, String playerId) {
        if (playerId == null) return null;
        String tag = "clock." + playerId;
        for (class_3218 w : server.method_3738()) {
            for (class_1297 e : w.method_27909()) {
                if (e.method_5752().contains(tag)) return e;
            }
        }
        return null;
    }

    /**
     * Marks a clock entity dead: a server player first has any timed listening stopped, a living
     * entity gets an effect lasting Integer.MAX_VALUE ticks, and the "clock.dead" tag is added
     * only if it is not already there.
     */
    private static void killClockEntity(MinecraftServer server, class_1297 e) {
        if (e instanceof class_3222 sp) {
            TimedListeningManager.stopFor(sp, "Listener died");
        }
        if (e instanceof class_1309 le) {
            // This is the same effect that augmentWithOnlineNames and buildPublicState report as
            // "invisible".
            le.method_6092(new class_1293(class_1294.field_5905, Integer.MAX_VALUE, 1, true, false, false));
        }
        if (!e.method_5752().contains("clock.dead")) {
            e.method_5780("clock.dead");
        }
    }

    /**
     * Exiled travellers are left exactly as they are, so revive-all cannot bring them back.
     */
    private static void reviveClockEntity(MinecraftServer server, class_1297 e) {
        if (e.method_5752().contains("clock.traveller-exiled")) {
            return;
        }
        if (e instanceof class_1309 le) {
            le.method_6016(class_1294.field_5905);
        }
        // Both the death tag and the voted-dead tag are cleared.
        e.method_5738("clock.dead");
        e.method_5738("clock.dead-voted");
        // The command source is the server source with the entity attached by method_9232, so @s
        // in the command below means this entity.
        class_2168 src = server.method_3739().method_9232(e).method_9217().method_9206(2);
        server.method_3734().method_44252(src, "scoreboard players set @s clock.deaths 0");
    }

    /**
     * Changes only entries of players online right now; an online player with two matching tags,
     * such as "clock.player2" and "clock.player5", updates both entries.
     */
    private static void augmentWithOnlineNames(MinecraftServer server, class_2487 grimoire) {
        class_2487 players = grimoire.method_10562("players");
        for (class_3222 p : server.method_3760().method_14571()) {
            Set<String> tags = p.method_5752();
            for (String t : tags) {
                java.util.regex.Matcher m = CLOCK_PLAYER_TAG.matcher(t);
                if (!m.matches()) continue;
                // For tag "clock.player7" the group is "7", giving id "player7".
                String playerId = "player" + m.group(1);
                class_2487 entry = players.method_10562(playerId);
                entry.method_10582("mc_name", p.method_7334().getName());
                entry.method_10582("player", playerId);
                // Put back under the id so an entry that did not exist before ends up in the
                // players compound.
                players.method_10566(playerId, entry);

                // Dead and invisible flags come from the tagged clock entity, which may be a
                // different entity from the online player; the two vote flags come from the online
                // player's own tags.
                class_1297 clockEnt = findClockEntity(server, playerId);
                boolean inv = false;
                boolean dead = false;
                if (clockEnt != null) {
                    dead = clockEnt.method_5752().contains("clock.dead");
                    if (clockEnt instanceof class_1309 le) {
                        inv = le.method_6059(class_1294.field_5905);
                    }
                }
                entry.method_10556("invisible", inv);
                entry.method_10556("dead", dead);
                entry.method_10556("nominated_someone_today", p.method_5752().contains("clock.nominated-someone-today"));
                entry.method_10556("yes_voted_today", p.method_5752().contains("clock.yes-voted-today"));
            }
        }
        // Written back so a players compound created above is kept in the grimoire.
        grimoire.method_10566("players", players);
    }

    /**
     * Copies current names into a journal's "players" entries as "display_name"; ids the public
     * state lacks (anything outside player1..player12) and non-compound entries are skipped.
     */
    private static void attachPublicNames(MinecraftServer server, class_2487 journal) {
        if (journal == null || !journal.method_10573("players", 10)) return;
        class_2487 publicState = buildPublicState(server);
        if (!publicState.method_10573("players", 10)) return;
        class_2487 names = publicState.method_10562("players");
        class_2487 players = journal.method_10562("players");
        for (String pid : players.method_10541()) {
            if (!players.method_10573(pid, 10) || !names.method_10573(pid, 10)) continue;
            class_2487 entry = players.method_10562(pid);
            class_2487 publicEntry = names.method_10562(pid);
            String mcName = publicEntry.method_10558("mc_name");
            // buildPublicState falls back to the id itself, so an unnamed seat gets "player5" as
            // its display name rather than a blank.
            if (!mcName.isBlank()) entry.method_10582("display_name", mcName);
            players.method_10566(pid, entry);
        }
        journal.method_10566("players", players);
    }

    /**
     * Looks up only the caller's own entry by UUID string; with nothing saved the state is left
     * without "own_journal".
     */
    private static void attachOwnJournal(MinecraftServer server, class_3222 player, class_2487 state) {
        if (server == null || player == null || state == null) return;
        class_2487 root = server.method_22827().method_22546(PLAYER_JOURNALS_ID);
        String key = player.method_5667().toString();
        if (root == null || !root.method_10573(key, 10)) return;
        class_2487 entry = root.method_10562(key);
        if (entry.method_10573("journal", 10))
            state.method_10566("own_journal", entry.method_10562("journal").method_10553());
    }

    /**
     * Always produces exactly twelve entries, player1 to player12, each holding only mc_name,
     * invisible and dead.
     */
    private static class_2487 buildPublicState(MinecraftServer server) {
        class_2487 state = new class_2487();
        class_2487 players = new class_2487();
        class_2487 grimoire = getGrimoireFromStorage(server);
        // The grimoire is augmented first so online players' current names take precedence over
        // the stored ones.
        augmentWithOnlineNames(server, grimoire);
        for (int i = 1; i <= 12; i++) {
            String pid = "player" + i;
            class_2487 entry = new class_2487();
            // Name priority is stored mc_name, then the stored "player" field, then the id itself.
            String mcName = pid;
            if (grimoire.method_10573("players", 10)) {
                class_2487 gp = grimoire.method_10562("players");
                if (gp.method_10573(pid, 10)) {
                    class_2487 p = gp.method_10562(pid);
                    if (p.method_10573("mc_name", 8)) mcName = p.method_10558("mc_name");
                    else if (p.method_10573("player", 8)) mcName = p.method_10558("player");
                }
            }
            entry.method_10582("mc_name", mcName);
            class_1297 clockEnt = findClockEntity(server, pid);
            boolean inv = false;
            boolean dead = false;
            if (clockEnt != null) {
                dead = clockEnt.method_5752().contains("clock.dead");
                if (clockEnt instanceof class_1309 le) {
                    inv = le.method_6059(class_1294.field_5905);
                }
            }
            entry.method_10556("invisible", inv);
            entry.method_10556("dead", dead);
            players.method_10566(pid, entry);
        }
        state.method_10566("players", players);
        return state;
    }

    /**
     * Never returns null, so callers can read child keys straight away.
     */
    private static class_2487 getGrimoireFromStorage(MinecraftServer server) {
        class_2487 grimoire = server.method_22827().method_22546(STORAGE_ID);
        if (grimoire == null) return new class_2487();
        return grimoire;
    }

    // Drops every reminder listed in a player's "reminders_removed" from their "reminders"
    private static void applyReminderDeletions(class_2487 grimoire) {
        // Also returns for players whose removed list or reminders list is empty, leaving those
        // entries untouched.
        if (grimoire == null) return;

        class_2487 players = grimoire.method_10562("players");

        for (String key : players.method_10541()) {
            class_2487 p = players.method_10562(key);
            // Type 9 means a list; its strings are then read with element type 8.
            if (!p.method_10573("reminders_removed", 9)) continue;

            class_2499 removed = p.method_10554("reminders_removed", 8);
            if (removed.isEmpty()) continue;

            class_2499 reminders = p.method_10554("reminders", 8);
            if (reminders.isEmpty()) continue;

            class_2499 filtered = new class_2499();

            // Every copy of a removed text is dropped: reminders ["Poisoned","Drunk","Poisoned"]
            // with removed ["Poisoned"] becomes ["Drunk"]. The cost is reminders times removed.
            for (int i = 0; i < reminders.size(); i++) {
                String s = reminders.method_10608(i);
                boolean remove = false;

                for (int r = 0; r < removed.size(); r++) {
                    if (removed.method_10608(r).equals(s)) {
                        remove = true;
                        break;
                    }
                }

                if (!remove) {
                    filtered.add(class_2519.method_23256(s));
                }
            }

            // "reminders_removed" itself is left in place, so running this again on the same
            // grimoire removes the same texts again.
            p.method_10566("reminders", filtered);
            players.method_10566(key, p);
        }

        grimoire.method_10566("players", players);
    }
}
