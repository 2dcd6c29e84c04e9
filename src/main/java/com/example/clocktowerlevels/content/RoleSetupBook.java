/*
 * Builds a written book that lists every stored role in script order and places it in a player's
 * inventory. On each line, a checkbox click toggles whether the role is enabled through
 * /clockrole, and a click on the coloured name asks for a token of that role. Hovering over the
 * name shows the role's details. give reads the roles and enabled ids from RoleStorage and passes
 * them to build. build sorts the roles and fills pages using the index lists that
 * RoleBookLayout.setupPages returns for the sorted names.
 */
package com.example.clocktowerlevels.content;

import com.example.clocktowerlevels.script.RoleBookLayout;
import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_9262;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class RoleSetupBook {
  /**
   * The pages and the hover text both use this font so they render the same way.
   */
  private static final class_2960 BOOK_FONT = class_2960.method_60655("minecraft", "default");
  /**
   * This is both the book's item name and the marker give looks for, so changing it stops older
   * books from being replaced.
   */
  private static final String ITEM_NAME = "clock.game-setup-book";

  private RoleSetupBook() {}

  /**
   * Success always returns 1, and every failure is an IllegalArgumentException, so callers see
   * errors as exceptions rather than as return values.
   */
  public static int give(class_3222 player) {
    MinecraftServer server = player.method_5682();
    List<RoleInfo> roles = new ArrayList<>(RoleStorage.allRoles(server).values());
    Set<String> enabled = new HashSet<>(RoleStorage.enabledRoleIds(server));
    class_1799 book = build(roles, enabled);
    class_1661 inv = player.method_31548();
    // Replace an existing setup book in place, otherwise use the first empty slot.
    int destination = -1;
    // The scan stops at the first matching slot, so if a player holds two setup books only the
    // earlier one is replaced.
    for (int index = 0; index < inv.method_5439(); index++) {
      class_2561 name = inv.method_5438(index).method_57824(class_9334.field_50239);
      if (name != null && ITEM_NAME.equals(name.getString())) {
        destination = index;
        break;
      }
    }
    if (destination < 0) destination = inv.method_7376();
    // Still negative means there was neither an old book nor a free slot, and the inventory is
    // left untouched.
    if (destination < 0) {
      throw new IllegalArgumentException("Free an inventory slot for the setup book.");
    }
    inv.method_5447(destination, book);
    // Marks the inventory changed and pushes the open screen's contents so the client shows the
    // new book at once.
    inv.method_5431();
    player.field_7498.method_7623();
    return 1;
  }

  /**
   * The catalogue is copied before sorting so the caller's list keeps its order, and the sort must
   * come before setupPages because the page indices point into the sorted copy.
   */
  public static class_1799 build(List<RoleInfo> catalogue, Set<String> enabled) {
    List<RoleInfo> roles = new ArrayList<>(catalogue);
    roles.sort(RoleStorage::compareRoleInfoForScript);
    List<class_9262<class_2561>> pages = new ArrayList<>();
    for (List<Integer> indices : RoleBookLayout.setupPages(roles.stream().map(RoleInfo::displayName).toList())) {
      // Every entry appended to the page inherits this base style, with a fixed colour and bold
      // and italic turned off.
      class_5250 page = class_2561.method_43473().method_27694(style -> style
          .method_27704(BOOK_FONT)
          .method_10977(class_124.field_1074)
          .method_10982(false)
          .method_10978(false));
      for (int index : indices) {
        RoleInfo role = roles.get(index);
        boolean selected = enabled.contains(role.id());
        // For example, an enabled role shows ☑ and clicking it runs "/clockrole disable <id>",
        // while a disabled role shows ☐ and the click enables it.
        page.method_10852(class_2561.method_43470(selected ? "☑" : "☐")
            .method_27692(selected ? class_124.field_1060 : class_124.field_1061)
            .method_27694(style -> style.method_10958(new class_2558(
                class_2558.class_2559.field_11750,
                "/clockrole " + (selected ? "disable " : "enable ") + role.id()))));
        // setupLabel may shorten the name to fit the page; hover compares the label with the full
        // name to decide whether to repeat the full name.
        String label = RoleBookLayout.setupLabel(role.displayName());
        page.method_10852(class_2561.method_43470(label)
            .method_27692(color(role.type()))
            .method_27694(style -> style
                .method_10949(new class_2568(class_2568.class_5247.field_24342, hover(role, label)))
                .method_10958(new class_2558(
                    class_2558.class_2559.field_11750, "/clockrole token " + role.id()))));
        page.method_10852(class_2561.method_43470("\n"));
      }
      pages.add(class_9262.method_57137(page));
    }
    // The book is refused rather than cut short when the layout needs more than 100 pages.
    if (pages.size() > 100) {
      throw new IllegalArgumentException(
          "Too many roles for one setup book; use /clockrole list and /clockrole token.");
    }
    // An empty catalogue still yields one placeholder page, so the book is never without pages.
    if (pages.isEmpty()) {
      pages.add(class_9262.method_57137(class_2561.method_43470("No roles available.")
          .method_27692(class_124.field_1074)));
    }
    class_1799 book = new class_1799(class_1802.field_8360);
    book.method_57379(class_9334.field_49606, new class_9302(
        class_9262.method_57137("Setup roles"), "", 0, pages, true));
    book.method_57379(class_9334.field_50239, class_2561.method_43470(ITEM_NAME));
    return book;
  }

  /**
   * The full name is shown only when the label differs from it, then the type in bold and in its
   * colour, then the ability, and a null ability becomes a blank line.
   */
  private static class_2561 hover(RoleInfo role, String label) {
    class_5250 hover = class_2561.method_43473().method_27694(style -> style
        .method_27704(BOOK_FONT)
        .method_10977(class_124.field_1068)
        .method_10982(false)
        .method_10978(false));
    if (!label.equals(role.displayName())) {
      hover.method_10852(class_2561.method_43470(role.displayName() + "\n"));
    }
    hover.method_10852(class_2561.method_43470(role.type()).method_27695(color(role.type()), class_124.field_1067));
    hover.method_10852(class_2561.method_43470("\n" + (role.ability() == null ? "" : role.ability()) + "\n"));
    return hover;
  }

  /**
   * Matching is exact and case-sensitive, so every unlisted type string falls through to the
   * default colour.
   */
  public static class_124 color(String type) {
    return switch (type) {
      case "Outsider" -> class_124.field_1058;
      case "Minion" -> class_124.field_1079;
      case "Demon" -> class_124.field_1061;
      case "Traveller" -> class_124.field_1064;
      case "Fabled" -> class_124.field_1065;
      default -> class_124.field_1078;
    };
  }
}
