/*
 * Creates role-token items, drops them as bag tokens that cannot be picked up, and deals one token
 * copy to each seated player. deal checks the book state in command storage, the seat tags, the
 * grimoire reservations and the loose tokens. It then asks RoleDealPlan.chooseUnits which token
 * units to hand out, gives each player a fresh copy, rewrites the grimoire's players entry and
 * removes the collected bag tokens. All three of these storage keys are read and written here:
 * clock:book, clock:grimoire and RoleStorage.ROLES_ID. refreshCustomTokens rebuilds tokens of
 * custom roles from their current definition.
 */
package com.example.clocktowerlevels.content;

import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.storyteller.StorytellerPermissions;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class RoleTokenService {
  /**
   * The grimoire holds a "players" compound keyed "player1" to "player12", which deal reads and
   * replaces.
   */
  public static final class_2960 GRIMOIRE = class_2960.method_60655("clock", "grimoire");

  private RoleTokenService() {}

  /**
   * Reads the "role" string from the stack's custom data, and a stack without custom data is read
   * through an empty default component.
   */
  public static String roleId(class_1799 stack) {
    return stack.method_57825(class_9334.field_49628, class_9279.field_49302)
        .method_57461().method_10558("role");
  }

  /**
   * Returns N for the single tag clock.playerN with N from 1 to 12, and 0 when there is none. For
   * example, clock.player3 gives 3, while clock.player3 together with clock.player7 throws.
   */
  public static int seat(class_3222 player) {
    int found = 0;
    for (int index = 1; index <= 12; index++) {
      if (player.method_5752().contains("clock.player" + index)) {
        if (found != 0) {
          throw new IllegalArgumentException(player.method_5477().getString()
              + " has multiple seat tags; fix seating before dealing.");
        }
        found = index;
      }
    }
    return found;
  }

  /**
   * Each call puts a fresh random UUID under clock_token_instance, so two tokens of the same role
   * never carry equal custom data.
   */
  public static class_1799 token(MinecraftServer server, String roleId) {
    class_2487 role = server.method_22827().method_22546(RoleStorage.ROLES_ID).method_10562(roleId);
    // A missing role id reads as an empty compound, which is treated as an unknown role.
    if (role.method_33133()) throw new IllegalArgumentException("Unknown role id: " + roleId);
    // The stored components are copied first so that writing the token fields leaves the role
    // definition in storage unchanged.
    class_2487 components = role.method_10562("components").method_10553();
    class_2487 data = new class_2487();
    data.method_10582("role", roleId);
    data.method_10582("clock_token_instance", UUID.randomUUID().toString());
    components.method_10566("minecraft:custom_data", data);
    components.method_10582("minecraft:item_model", "clock:role_token");
    components.method_10582("minecraft:item_name", "\"Role token\"");
    class_2487 encoded = new class_2487();
    encoded.method_10582("id", "minecraft:paper");
    encoded.method_10569("count", 1);
    encoded.method_10566("components", components);
    return class_1799.method_57360(server.method_30611(), encoded)
        .orElseThrow(() -> new IllegalArgumentException(
            "Role token components could not be decoded: " + roleId));
  }

  public static int spawn(class_3222 player, String roleId, int count) {
    if (count < 1 || count > 64) throw new IllegalArgumentException("Token count must be 1-64.");
    for (int index = 0; index < count; index++) {
      class_1542 item = new class_1542(player.method_51469(),
          player.method_23317(), player.method_23320(), player.method_23321(),
          token(player.method_5682(), roleId));
      // deal finds bag tokens by clock.role_token, and the second tag lets commands select the
      // tokens of one role.
      item.method_5780("clock.role_token");
      item.method_5780("clock.role." + roleId);
      // Maximum pickup delay keeps the token from being picked up.
      item.method_6982(Short.MAX_VALUE);
      item.method_35190();
      // A failed spawn throws partway through the loop, and any tokens already spawned stay in the
      // world.
      if (!player.method_51469().method_8649(item)) {
        throw new IllegalArgumentException("Could not spawn role token.");
      }
    }
    return count;
  }

  /**
   * Every check, including building the deal plan and the token copies, runs before any inventory
   * or storage is changed. A rejected deal therefore leaves the game as it was.
   */
  public static int deal(class_2168 src) {
    MinecraftServer server = src.method_9211();
    class_3218 world = src.method_9225();
    // Two guards apply: the book state must be "setup", and the roles_dealt flag must not already
    // be set.
    if (!server.method_22827().method_22546(class_2960.method_60655("clock", "book"))
        .method_10558("state").equals("setup")) {
      throw new IllegalArgumentException(
          "Roles have already been dealt. Return to setup before dealing again.");
    }
    if (server.method_22827().method_22546(class_2960.method_60655("clock", "book"))
        .method_10577("roles_dealt")) {
      throw new IllegalArgumentException(
          "This setup has already been dealt. Start a fresh game/setup rather than "
              + "redealing active players.");
    }
    List<class_3222> players = new ArrayList<>();
    Set<Integer> seats = new HashSet<>();
    for (class_3222 player : server.method_3760().method_14571()) {
      int seat = seat(player);
      // Online players without a seat tag are skipped and receive nothing.
      if (seat == 0) continue;
      if (player.method_51469() != world) {
        throw new IllegalArgumentException("Seated player " + player.method_5477().getString()
            + " is in another dimension. Bring all players to this map before dealing.");
      }
      if (StorytellerPermissions.isStoryteller(player)) {
        throw new IllegalArgumentException("Storyteller has a player seat tag.");
      }
      if (!seats.add(seat)) {
        throw new IllegalArgumentException("Two players share seat " + seat + ".");
      }
      // A free slot is checked up front for every player, so the later give loop can rely on
      // method_7376 for each of them.
      if (player.method_31548().method_7376() < 0) {
        throw new IllegalArgumentException(player.method_5477().getString()
            + " needs one empty main inventory slot; no tokens were dealt.");
      }
      players.add(player);
    }
    class_2487 before = server.method_22827().method_22546(GRIMOIRE);
    // Keys outside player1 to player12 are ignored. For example, "player11" gives seat 11 from
    // substring(6), and a non-blank mc_name there blocks the deal unless an online player holds
    // seat 11.
    for (String slot : before.method_10562("players").method_10541()) {
      if (!slot.matches("player(?:[1-9]|1[0-2])")) continue;
      class_2487 entry = before.method_10562("players").method_10562(slot);
      if (!entry.method_10558("mc_name").isBlank()
          && !seats.contains(Integer.parseInt(slot.substring(6)))) {
        throw new IllegalArgumentException("Seat " + slot
            + " is reserved for an offline or unseated player. Resolve that seat before dealing.");
      }
    }
    // After the sort, the i-th entry of the plan goes to the player in the i-th lowest seat.
    players.sort(Comparator.comparingInt(RoleTokenService::seat));
    List<class_1542> tokens = new ArrayList<>();
    List<Integer> counts = new ArrayList<>();
    Map<String, RoleInfo> roles = RoleStorage.allRoles(server);
    // A token counts once per unit in its stack, so a dropped stack of 3 adds one entry with count
    // 3. Tokens tagged clock.role-picked are left out.
    for (class_1297 entity : world.method_27909()) {
      if (entity instanceof class_1542 item
          && item.method_5805() && item.method_5752().contains("clock.role_token")
          && !item.method_5752().contains("clock.role-picked")) {
        String id = roleId(item.method_6983());
        if (!roles.containsKey(id)) throw new IllegalArgumentException("Unknown role on a token: " + id);
        if (Set.of("Traveller", "Fabled").contains(roles.get(id).type())) {
          throw new IllegalArgumentException("Do not put Traveller/Fabled tokens in the random bag; "
              + "use /clocktraveller add for travellers.");
        }
        tokens.add(item);
        counts.add(item.method_6983().method_7947());
      }
    }
    // Plan entries are indices into tokens and counts. Each gift is a newly built token rather
    // than the bag entity's own stack.
    List<Integer> plan = RoleDealPlan.chooseUnits(counts, players.size(), new SecureRandom());
    List<class_1799> gifts = new ArrayList<>();
    for (int index : plan) gifts.add(token(server, roleId(tokens.get(index).method_6983())));
    // The copy keeps the grimoire's other keys, but "players" is replaced wholesale, so
    // reservations for seats that were not dealt are dropped.
    class_2487 grimoire = before.method_10553();
    class_2487 assigned = new class_2487();
    for (int index = 0; index < players.size(); index++) {
      class_3222 player = players.get(index);
      String slot = "player" + seat(player);
      String id = roleId(gifts.get(index));
      assigned.method_10566(slot, assignment(
          server, player, slot, id, roles.get(id).team()));
    }
    for (int index = 0; index < players.size(); index++) {
      class_3222 player = players.get(index);
      player.method_31548().method_5447(player.method_31548().method_7376(), gifts.get(index));
      player.method_31548().method_5431();
      player.field_7498.method_7623();
    }
    grimoire.method_10566("players", assigned);
    server.method_22827().method_22547(GRIMOIRE, grimoire);
    // Every collected bag token is removed, including the units the plan did not choose.
    for (class_1542 item : tokens) item.method_31472();
    class_2487 book = server.method_22827().method_22546(class_2960.method_60655("clock", "book")).method_10553();
    book.method_10556("roles_dealt", true);
    server.method_22827().method_22547(class_2960.method_60655("clock", "book"), book);
    // The reminder functions run from a copy of the source raised to permission level 4.
    class_2168 command = src.method_9206(4).method_9217();
    server.method_3734().method_44252(command, "function clock:clear-reminders");
    server.method_3734().method_44252(command, "function clock:grimoire-set-reminders");
    // Each online storyteller gets one line per dealt player naming that player's role.
    for (class_3222 player : players) {
      for (class_3222 st : server.method_3760().method_14571()) {
        if (StorytellerPermissions.isStoryteller(st)) {
          st.method_7353(class_2561.method_43470(player.method_5477().getString()
              + " was given " + roles.get(roleId(playerToken(gifts, players, player))).displayName()),
              false);
        }
      }
    }
    src.method_9226(() -> class_2561.method_43470("Dealt " + players.size()
        + " individual token copies to distinct players."), false);
    return 1;
  }

  /**
   * Relies on gifts and players staying parallel lists in the same order.
   */
  private static class_1799 playerToken(List<class_1799> gifts, List<class_3222> players,
      class_3222 player) {
    return gifts.get(players.indexOf(player));
  }

  /**
   * team_text is a JSON text component. For example, team "evil" gives
   * {"text":"Evil","color":"red"}, and any other team gives Good in blue.
   */
  public static class_2487 assignment(MinecraftServer server, class_3222 player,
      String seat, String roleId, String team) {
    class_2487 role = server.method_22827().method_22546(RoleStorage.ROLES_ID).method_10562(roleId);
    class_2487 out = new class_2487();
    out.method_10582("player", seat);
    out.method_10582("mc_name", player.method_7334().getName());
    out.method_10582("mc_uuid", player.method_5667().toString());
    out.method_10582("role", roleId);
    out.method_10582("role_name", role.method_10558("name"));
    out.method_10582("team", team);
    out.method_10582("team_text", "{\"text\":\"" + (team.equals("evil") ? "Evil" : "Good")
        + "\",\"color\":\"" + (team.equals("evil") ? "red" : "blue") + "\"}");
    return out;
  }

  /**
   * Covers every slot of each online player and every item entity in all loaded worlds. Only
   * stacks whose role id is a custom role are rebuilt.
   */
  public static void refreshCustomTokens(MinecraftServer server) {
    for (class_3222 player : server.method_3760().method_14571()) {
      for (int index = 0; index < player.method_31548().method_5439(); index++) {
        class_1799 stack = player.method_31548().method_5438(index);
        String id = roleId(stack);
        if (CustomContentState.get(server).role(id) != null) {
          player.method_31548().method_5447(index, updated(server, stack, id));
        }
      }
    }
    for (class_3218 world : server.method_3738()) {
      for (class_1297 e : world.method_27909()) {
        if (e instanceof class_1542 item) {
          String id = roleId(item.method_6983());
          if (CustomContentState.get(server).role(id) != null) {
            item.method_6979(updated(server, item.method_6983(), id));
          }
        }
      }
    }
  }

  /**
   * The rebuilt token takes the old count and the old custom data. A stack of 5 therefore stays at
   * 5, and it keeps its original instance UUID in place of the new one.
   */
  private static class_1799 updated(MinecraftServer server, class_1799 old, String id) {
    class_1799 updated = token(server, id);
    updated.method_7939(old.method_7947());
    updated.method_57379(class_9334.field_49628,
        old.method_57825(class_9334.field_49628, class_9279.field_49302));
    return updated;
  }
}
