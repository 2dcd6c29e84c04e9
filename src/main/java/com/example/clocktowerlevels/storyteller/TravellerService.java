/*
 * Adds a player to a running game as a Traveller in a free seat, or exiles a seated traveller.
 * Both actions first pass checkIdle, which requires an active game, no open vote and no execution
 * cutscene. add validates the request, picks a seat that neither an online player nor the grimoire
 * already holds, and teleports the player to the map spawn. It then tags them, gives the role
 * token, and writes their entry into the grimoire and both tracking snapshots before announcing.
 * exile tags the traveller dead and exiled and flags their grimoire entry. Both read a copy of the
 * stored compound, edit it and write it back.
 */
package com.example.clocktowerlevels.storyteller;

import com.example.clocktowerlevels.content.RoleTokenService;
import com.example.clocktowerlevels.dream.DreamInventoryGuard;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.maps.BotcMap;
import com.example.clocktowerlevels.game.maps.MapSpawnState;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;
import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Adds or exiles Travellers while preserving every established character seat. */
public final class TravellerService {
    /**
     * Storage holding the first_roles and latest_roles snapshots; add writes the new traveller
     * into both under their seat key.
     */
    private static final class_2960 TRACKING = class_2960.method_60655("clock", "game_tracking");
    private TravellerService(){}

    // Rejects roster changes unless a game is running with no vote or execution cutscene in progress.
    private static void checkIdle(MinecraftServer server) {
        if (GameState.get().phase() != GamePhase.PLAYING) throw new IllegalArgumentException("No active game; start a map first.");
        // The vote_indicator storage's voting flag blocks roster changes while a vote is open.
        if (server.method_22827().method_22546(class_2960.method_60655("clock","vote_indicator")).method_10577("voting")) throw new IllegalArgumentException("Wait for the current vote to finish before changing the roster.");
        // Any single online player carrying the cutscene tag is enough to reject the change.
        for (class_3222 p : server.method_3760().method_14571()) { if (p.method_5752().contains("clock.map-death-cutscene")) throw new IllegalArgumentException("Wait for the execution cutscene to finish."); }
    }

    public static int add(class_2168 src, class_3222 player, String roleId, String team) {
        MinecraftServer server = src.method_9211();
        checkIdle(server);
        if (!Set.of("good","evil").contains(team)) throw new IllegalArgumentException("Alignment must be good or evil.");
        RoleInfo role = RoleStorage.allRoles(server).get(roleId);
        if (role == null || !role.type().equals("Traveller")) throw new IllegalArgumentException("Choose a registered Traveller role; use /clockrole list traveller.");
        // Only a seat above zero counts as seated, so the check never overwrites an existing role.
        if (StorytellerPermissions.isStoryteller(player) || RoleTokenService.seat(player) > 0) throw new IllegalArgumentException("This player already has a seat or is a Storyteller; their existing role was not replaced.");
        if (player.method_5752().contains("clock.listening")) throw new IllegalArgumentException("End their temporary spectator session first.");
        // A book state of "setup" means the initial deal has not happened yet, so no seats exist
        // to join alongside.
        if (server.method_22827().method_22546(class_2960.method_60655("clock","book")).method_10558("state").equals("setup")) throw new IllegalArgumentException("Deal the initial game first; travellers join afterwards.");
        BotcMap map = GameState.get().currentMap();
        if (map==null || server.method_3847(map.worldKey)==null) throw new IllegalArgumentException("Active map is unavailable.");
        // The player must already be in the lobby world or the active map's world before they are
        // moved to spawn.
        if (player.method_51469()!=server.method_30002() && player.method_51469()!=server.method_3847(map.worldKey)) throw new IllegalArgumentException("Bring the joining player to the lobby or active game map first.");
        // A negative slot index means the inventory is full; the token is later placed into that
        // same first empty slot.
        if (player.method_31548().method_7376()<0) throw new IllegalArgumentException("The traveller needs an empty inventory slot for their role token.");

        // A seat counts as taken if an online player holds it or the grimoire has any of name,
        // UUID or role for it. A disconnected player's seat therefore stays reserved; for example,
        // online {1,2} and grimoire entries 1–4 exclude seats 1 to 4.
        Set<Integer> online = new HashSet<>(), reserved = new HashSet<>();
        for (class_3222 p : server.method_3760().method_14571()) { int seat=RoleTokenService.seat(p); if(seat>0) online.add(seat); }
        // A copy is edited and then written back as a whole once the traveller is fully set up.
        class_2487 grim = server.method_22827().method_22546(RoleTokenService.GRIMOIRE).method_10553();
        class_2487 players = grim.method_10562("players");
        // Only seats 1 to 12 are scanned for grimoire reservations.
        for(int i=1;i<=12;i++) { class_2487 e=players.method_10562("player"+i); if(!e.method_10558("mc_name").isBlank()||!e.method_10558("mc_uuid").isBlank()||!e.method_10558("role").isBlank()) reserved.add(i); }
        int seat = TravellerSeatPolicy.firstFree(online, reserved);
        String slot = "player"+seat;
        class_1799 token = RoleTokenService.token(server, roleId);

        class_243 spawn = MapSpawnState.resolveSpawnPos(server, map);
        float yaw = MapSpawnState.resolveSpawnYaw(server, map);
        // A failed teleport throws before any tag, item or stored data has changed, so nothing is
        // half-applied.
        if(!player.method_48105(server.method_3847(map.worldKey), spawn.field_1352, spawn.field_1351, spawn.field_1350, Set.of(), yaw, 0F, false)) throw new IllegalArgumentException("Teleport failed; traveller was not added.");
        // Prior role state is cleared before the new seat and traveller tags are added.
        run(player,"function clock:clear-clock-role-state");
        player.method_7336(class_1934.field_9216);
        player.method_5780("clock."+slot);
        player.method_5780("clock.traveller");
        // Clears an exiled tag left from an earlier traveller stint, which would otherwise make
        // exile reject this player.
        player.method_5738("clock.traveller-exiled");
        player.method_31548().method_5447(player.method_31548().method_7376(), token);

        class_2487 entry=RoleTokenService.assignment(server,player,slot,roleId,team);
        // The entry is flagged as a traveller, stored in the seat slot, and the grimoire is saved.
        entry.method_10556("traveller",true); players.method_10566(slot,entry); grim.method_10566("players",players); server.method_22827().method_22547(RoleTokenService.GRIMOIRE,grim);
        class_2487 tracking=server.method_22827().method_22546(TRACKING).method_10553();
        // Each snapshot gets its own copy of the entry, so the two records do not share one
        // compound.
        for(String key:List.of("first_roles","latest_roles")){ class_2487 snap=tracking.method_10562(key); snap.method_10566(slot,entry.method_10553()); tracking.method_10566(key,snap); }
        server.method_22827().method_22547(TRACKING,tracking);

        // A traveller joining at night gets the night-phase tag that the other players already
        // carry.
        if(server.method_22827().method_22546(class_2960.method_60655("clock","book")).method_10558("state").equals("night")) player.method_5780("clock.night-phase");
        DreamInventoryGuard.ensureCurrentScriptBook(player, true);
        run(player,"function clock:update-signs");
        run(player,"function clock:refresh-votes");
        // Raises the shared seat counter by one to include the new seat.
        run(player,"scoreboard players add #clock:seats clock.num 1");
        ClocktowerLevelsNetworking.sendRoleReveal(player, role.type(), role.displayName(), role.ability());
        // Only the traveller sees their alignment; the text colour is picked from it.
        player.method_7353(net.minecraft.class_2561.method_43470("Your Traveller alignment is "+team+". This alignment is private.").method_27692(team.equals("evil")?net.minecraft.class_124.field_1061:net.minecraft.class_124.field_1078),false);
        // The public announcement names the role and shows its ability on hover, but never the
        // alignment.
        net.minecraft.class_2561 publicRole = net.minecraft.class_2561.method_43470(player.method_7334().getName()+" joined as "+role.displayName()+" (Traveller).").method_27692(net.minecraft.class_124.field_1076).method_27694(s->s.method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,net.minecraft.class_2561.method_43470(role.ability()))));
        for(class_3222 p:server.method_3760().method_14571()) p.method_7353(publicRole,false);
        src.method_9226(()->net.minecraft.class_2561.method_43470("Added "+player.method_7334().getName()+" to "+slot+" as "+team+" "+role.displayName()+". Existing seats and roles were left unchanged."),false);
        // Flushes the inventory change so the newly placed token shows up for the player.
        player.method_31548().method_5431(); player.field_7498.method_7623();
        return 1;
    }

    public static int exile(class_2168 src, class_3222 player) {
        checkIdle(src.method_9211());
        // Requires both the traveller tag and a positive seat, so seated non-travellers cannot be
        // exiled.
        if(!player.method_5752().contains("clock.traveller") || RoleTokenService.seat(player)<1) throw new IllegalArgumentException("That player is not an active traveller.");
        if(player.method_5752().contains("clock.traveller-exiled")) throw new IllegalArgumentException("Traveller is already exiled.");
        // Exile is only resolved in the day; the night book state rejects it.
        if(src.method_9211().method_22827().method_22546(class_2960.method_60655("clock","book")).method_10558("state").equals("night")) throw new IllegalArgumentException("Resolve exile during the day.");
        TimedListeningManager.stopFor(player,"Traveller exiled");
        // Marks the traveller dead and already voted, and clears any nomination or mark on them.
        player.method_5780("clock.traveller-exiled"); player.method_5780("clock.dead"); player.method_5780("clock.dead-voted"); player.method_5738("clock.nominated"); player.method_5738("clock.marked");
        run(player,"effect give @s minecraft:invisibility infinite 1 true");
        // The seat entry stays in the grimoire with an exiled flag, so the seat is not freed for a
        // later traveller.
        class_2487 grim=src.method_9211().method_22827().method_22546(RoleTokenService.GRIMOIRE).method_10553(); class_2487 players=grim.method_10562("players"); String seat="player"+RoleTokenService.seat(player); class_2487 entry=players.method_10562(seat); entry.method_10556("exiled",true); players.method_10566(seat,entry); grim.method_10566("players",players); src.method_9211().method_22827().method_22547(RoleTokenService.GRIMOIRE,grim);
        run(player,"function clock:refresh-votes");
        for(class_3222 p:src.method_9211().method_3760().method_14571()) p.method_7353(net.minecraft.class_2561.method_43470(player.method_7334().getName()+" was exiled. This was not an execution.").method_27692(net.minecraft.class_124.field_1076),false);
        return 1;
    }
    /**
     * Runs the command as the given player, with the source raised to permission level 4 so
     * functions and scoreboard commands can execute.
     */
    private static void run(class_3222 p,String s){ p.method_5682().method_3734().method_44252(p.method_64396().method_9206(4).method_9217(),s); }
}
