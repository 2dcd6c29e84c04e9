/*
 * Swaps a player's inventory between a saved real-world copy and a separate dream copy when they
 * enter or leave the dream, and keeps one marked current-script written book in whichever
 * inventory is active. The first entry after an exit stores the main inventory in the per-player
 * DreamStateStore state, guarded by mainInventorySaved, then loads the dream inventory and carries
 * over reference books; exit reverses this and clears the flag. Inventories are held as NBT lists,
 * and the lists handed to the inventory are fresh copies. When preventItemCarryover is off, no
 * swap happens: entry only refreshes the script book, and exit may strip dream-marked items. The
 * /clockscript command issues the script book on demand.
 */
package com.example.clocktowerlevels.dream;

import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.music.DreamMusicVolumeItem;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.script.ScriptBooks;
import com.example.clocktowerlevels.script.ScriptLibraryState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class DreamInventoryGuard {
    /**
     * Any stack whose displayed name contains this text counts as a dream item for isDreamItem,
     * clearDreamItems and referenceBooks.
     */
    public static final String DREAM_ITEM_MARKER = "[Dream]";
    /**
     * Boolean key that buildCurrentScript writes into a book's custom data and that
     * isCurrentScript checks to recognise the issued script book.
     */
    private static final String SCRIPT_MARKER = "clocktower_current_script";
    /**
     * Guards register so a repeated call does not add a second /clockscript command callback.
     */
    private static boolean registered;

    private DreamInventoryGuard() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // The command returns 1 when a book was placed or replaced and 0 otherwise, and it passes
        // true so that a full inventory produces a message.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("clockscript")
                .executes(context -> ensureCurrentScriptBook(context.getSource().method_9207(), true) ? 1 : 0)));
    }

    public static void onEnterDream(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;

        // Without carryover prevention the player keeps a single inventory, so entry only
        // refreshes the script book, with no message.
        if (!DreamWorldConfig.get().dreamWorld.preventItemCarryover) {
            ensureCurrentScriptBook(player, false);
            return;
        }

        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamPlayerState state = store.getOrCreatePlayerState(player.method_5667());
        prepareInventorySwap(player);
        // The flag stops a second entry from overwriting the saved real inventory with the dream
        // one.
        if (!state.mainInventorySaved) {
            // Reference books are collected before the swap because readInventory empties every
            // slot.
            List<class_1799> preservedBooks = referenceBooks(player);
            state.mainInventory = writeInventory(player);
            state.mainInventorySaved = true;
            readInventory(player, copyList(state.dreamInventory));
            DreamMusicVolumeItem.ensureItem(player);
            // Copies of the books go back in after the dream inventory loads, and any the dream
            // inventory already holds are skipped.
            copyReferenceBooks(player, preservedBooks);
        }
        ensureCurrentScriptBook(player, true);
        // The dream copy is written after the script book is placed, so the stored dream inventory
        // includes it.
        state.dreamInventory = writeInventory(player);
        store.method_80();
    }

    public static void onExitDream(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;

        DreamStateStore store = DreamStateStore.get(server);
        DreamStateStore.DreamPlayerState state = store.getOrCreatePlayerState(player.method_5667());
        prepareInventorySwap(player);

        if (!DreamWorldConfig.get().dreamWorld.preventItemCarryover) {
            // With carryover allowed there is no saved main inventory to restore, so exit can only
            // remove dream-marked items.
            if (DreamWorldConfig.get().dreamWorld.clearTrialItemsOnExit) {
                clearDreamItems(player);
            }
            store.method_80();
            return;
        }

        // Restores only if entry saved something. The current inventory becomes the dream copy for
        // the next visit, and the saved main list is emptied once loaded.
        if (state.mainInventorySaved) {
            state.dreamInventory = writeInventory(player);
            readInventory(player, copyList(state.mainInventory));
            DreamMusicVolumeItem.ensureItem(player);
            state.mainInventory = new class_2499();
            state.mainInventorySaved = false;
        }
        store.method_80();
    }

    public static void saveDreamInventoryOnly(class_3222 player) {
        MinecraftServer server = player.method_5682();
        // Outside the dream this returns early, so a real-world inventory is not stored as the
        // dream one.
        if (server == null || !DreamTeleportManager.isInDream(player)) return;
        DreamStateStore store = DreamStateStore.get(server);
        prepareInventorySwap(player);
        store.getOrCreatePlayerState(player.method_5667()).dreamInventory = writeInventory(player);
        store.method_80();
    }

    public static void clearDreamItems(class_3222 player) {
        var inv = player.method_31548();
        // Empties each slot whose stack passes isDreamItem, then sends the screen handler's
        // contents so the client sees the change.
        for (int i = 0; i < inv.method_5439(); i++) {
            if (isDreamItem(inv.method_5438(i))) {
                inv.method_5447(i, class_1799.field_8037);
            }
        }
        player.field_7498.method_7623();
    }

    public static boolean isDreamItem(class_1799 stack) {
        // The match is by name text only, so a stack renamed to include the marker also counts as
        // a dream item.
        return stack != null && !stack.method_7960()
            && stack.method_7964().getString().contains(DREAM_ITEM_MARKER);
    }

    private static class_2499 writeInventory(class_3222 player) {
        class_2499 out = new class_2499();
        player.method_31548().method_7384(out);
        return out;
    }

    private static void readInventory(class_3222 player, class_2499 data) {
        var inv = player.method_31548();
        // Every slot is emptied before loading, so no stack from the previous inventory stays
        // beside the loaded ones; a null list loads as empty.
        for (int i = 0; i < inv.method_5439(); i++) {
            inv.method_5447(i, class_1799.field_8037);
        }
        inv.method_7397(data == null ? new class_2499() : data);
        inv.method_5431();
        player.field_7498.method_7623();
    }

    // Closes any open screen before the inventory is swapped.
    private static void prepareInventorySwap(class_3222 player) {
        player.method_7346();
    }

    /**
     * Builds a new list of copied entries; a null source yields an empty list, which readInventory
     * loads as a cleared inventory.
     */
    private static class_2499 copyList(class_2499 source) {
        class_2499 copy = new class_2499();
        if (source != null) {
            for (class_2520 entry : source) copy.add(entry.method_10707());
        }
        return copy;
    }

    /**
     * Collects one-item copies of written books that are not dream items, have written content,
     * and are not the vote books matched by title.
     */
    private static List<class_1799> referenceBooks(class_3222 player) {
        List<class_1799> out = new ArrayList<>();
        var inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (!stack.method_31574(class_1802.field_8360) || isDreamItem(stack)) continue;
            class_9302 content = stack.method_57824(class_9334.field_49606);
            if (content == null) continue;
            if ("Script Vote".equals(content.comp_2420()) || "Script Vote Preview".equals(content.comp_2420())) continue;
            out.add(stack.method_46651(1));
        }
        return out;
    }

    private static void copyReferenceBooks(class_3222 player, List<class_1799> books) {
        var inv = player.method_31548();
        boolean full = false;
        for (class_1799 book : books) {
            boolean exists = false;
            for (int i = 0; i < inv.method_5439(); i++) {
                // A book counts as present when a slot matches it, so repeated entries do not
                // duplicate it.
                if (class_1799.method_31577(inv.method_5438(i), book)) {
                    exists = true;
                    break;
                }
            }
            // A missing book that finds no empty slot, or fails to insert, sets full; the
            // remaining books are still tried, and the message is sent once.
            if (!exists && (inv.method_7376() < 0 || !inv.method_7394(book.method_7972()))) {
                full = true;
            }
        }
        if (full) {
            player.method_7353(class_2561.method_43470("Dream inventory is full. Original reference books are safe in your real-world inventory; free a slot and use /clockscript for the current script.")
                .method_27692(class_124.field_1054), false);
        }
        inv.method_5431();
        player.field_7498.method_7623();
    }

    public static boolean isCurrentScript(class_1799 stack) {
        // A book is recognised by the custom name buildCurrentScript sets or by the SCRIPT_MARKER
        // flag; a stack without custom data reads the default, which lacks the flag.
        if (stack == null || !stack.method_31574(class_1802.field_8360)) return false;
        class_2561 customName = stack.method_57824(class_9334.field_50239);
        if (customName != null && "clock.script-book".equals(customName.getString())) return true;
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461().method_10577(SCRIPT_MARKER);
    }

    /**
     * Sources are tried in order: a book from the enabled roles with the active script's name and
     * title, then written-book components in command storage under clock:script, then the active
     * saved script or a role-only Current Script. The result is empty when none applies.
     */
    private static class_1799 buildCurrentScript(MinecraftServer server) {
        class_2487 data = server.method_22827()
            .method_22546(class_2960.method_60655("clock", "script"));
        // A missing book or components compound reads as empty, and the copy keeps the edits below
        // out of the stored data.
        class_2487 components = data.method_10562("book").method_10562("components").method_10553();

        class_1799 book = class_1799.field_8037;
        List<String> enabledRoles = RoleStorage.enabledRoleIds(server);
        if (!enabledRoles.isEmpty()) {
            ScriptLibraryState library = ScriptLibraryState.get(server);
            ScriptLibraryState.SavedScript saved = library.get(library.activeScriptName());
            ScriptLibraryState.SavedScript current = new ScriptLibraryState.SavedScript();
            current.name = saved == null ? "Current Script" : saved.name;
            current.title = saved == null ? "Current Script" : saved.displayName();
            current.roles.addAll(enabledRoles);
            book = ScriptBooks.buildScriptBook(current, server);
        }
        // 10 is the NBT compound type id, so this fallback needs a stored written_book_content
        // compound; item_name is removed, and decoding gives an empty stack on failure.
        if (book.method_7960() && components.method_10573("minecraft:written_book_content", 10)) {
            components.method_10551("minecraft:item_name");
            class_2487 itemNbt = new class_2487();
            itemNbt.method_10582("id", "minecraft:written_book");
            itemNbt.method_10569("count", 1);
            itemNbt.method_10566("components", components);
            book = class_1799.method_57360(server.method_30611(), itemNbt).orElse(class_1799.field_8037);
        }
        // The last fallback uses the active saved script's own roles; with no active script and no
        // enabled roles there is nothing to build.
        if (book.method_7960()) {
            ScriptLibraryState library = ScriptLibraryState.get(server);
            ScriptLibraryState.SavedScript active = library.get(library.activeScriptName());
            if (active == null) {
                List<String> roles = RoleStorage.enabledRoleIds(server);
                if (roles.isEmpty()) return class_1799.field_8037;
                active = new ScriptLibraryState.SavedScript();
                active.name = "Current Script";
                active.roles.addAll(roles);
            }
            book = ScriptBooks.buildScriptBook(active, server);
        }
        // Every built book gets the clock.script-book custom name, and field_49631 is set to
        // Script only when the book lacks it.
        book.method_57379(class_9334.field_50239, class_2561.method_43470("clock.script-book"));
        if (!book.method_57826(class_9334.field_49631)) {
            book.method_57379(class_9334.field_49631, class_2561.method_43470("Script"));
        }
        class_9279 customData = book.method_57825(class_9334.field_49628, class_9279.field_49302);
        // The custom data is read, the marker flag added, and the component written back as a new
        // value.
        class_2487 nbt = customData.method_57461();
        nbt.method_10556(SCRIPT_MARKER, true);
        book.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return book;
    }

    /**
     * Replaces the first slot holding a current-script book, or else fills the first empty slot.
     * It returns false with no server, nothing to build or no room, and sends a message only when
     * announceProblems is true.
     */
    public static boolean ensureCurrentScriptBook(class_3222 player, boolean announceProblems) {
        if (player == null || player.method_5682() == null) return false;
        class_1799 canonical = buildCurrentScript(player.method_5682());
        if (canonical.method_7960()) return false;

        var inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (isCurrentScript(inv.method_5438(i))) {
                inv.method_5447(i, canonical);
                inv.method_5431();
                player.field_7498.method_7623();
                return true;
            }
        }

        // A negative index means no slot is empty; no item is moved or dropped to make room.
        int empty = inv.method_7376();
        if (empty < 0) {
            if (announceProblems) {
                player.method_7353(class_2561.method_43470("Free one inventory slot, then use /clockscript to receive the current script. No items were removed.")
                    .method_27692(class_124.field_1054), false);
            }
            return false;
        }
        inv.method_5447(empty, canonical);
        inv.method_5431();
        player.field_7498.method_7623();
        return true;
    }
}
