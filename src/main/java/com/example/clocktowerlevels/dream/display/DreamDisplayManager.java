/*
 * Keeps per-owner text displays in the Dream world in step with saved data: a corkboard of
 * journal-note cards, a whiteboard of the enabled script roles, two bookshelf libraries, and a
 * private hover window that shows a role's ability text to the player looking at it. A server tick
 * handler drives periodic refreshes, while the public entry points force renders after resets,
 * purchases, previews and content reloads. Each board render builds a list of
 * ManagedDreamDisplays.Spec and hands it to replaceGroup under a group name ("cork:", "white:" or
 * "hover:" plus a UUID). A render is skipped when its signature string equals the one held in
 * RENDER_CACHE. Whiteboard renders also fill WHITEBOARD_LINE_CACHE with per-role line positions,
 * which the hover ray test reads, and HOVER_CACHE records which role each player's hover window
 * shows. All three caches are static and shared, so every path that deletes display entities also
 * clears the matching cache entries so the next render is not skipped.
 */
package com.example.clocktowerlevels.dream.display;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.book.BotcBookFactory;
import com.example.clocktowerlevels.casefile.CaseFileManager;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.trial.DreamTrialLeaderboard;
import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.script.ScriptBooks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

public final class DreamDisplayManager {
    /**
     * Key of the saved compound that corkboardCards reads; inside it, each owner's journal sits
     * under the owner's UUID string.
     */
    public static final class_2960 PLAYER_JOURNALS_ID = class_2960.method_60655("clocktower_levels", "player_journals");
    /**
     * Current tags put on new displays; clearManagedDisplayEntities and clearKind remove displays
     * by tag. TAG_DESC is also the prefix of each player's hover tag, which adds an underscore and
     * the player's method_5845() string with dashes removed.
     */
    private static final String TAG_CORK = "clock_display_corkboard";
    private static final String TAG_WHITE = "clock_display_whiteboard";
    private static final String TAG_DESC = "clock_display_white_desc";
    private static final String TAG_MANAGED = "clock_display_managed";
    /**
     * The dotted legacy tags are never put on new Specs here; they appear only in the removal
     * paths.
     */
    private static final String LEGACY_TAG_CORK = "clock.display.corkboard";
    private static final String LEGACY_TAG_WHITE = "clock.display.whiteboard";
    private static final String LEGACY_TAG_DESC = "clock.display.white_desc";
    private static final String LEGACY_TAG_MANAGED = "clock.display.managed";
    /**
     * Maps a board cache key ("cork:<owner>:<packed pos>" or "white:<owner>:<packed pos>") to the
     * last signature drawn there. A matching signature lets a non-forced render return early, and
     * hasRenderedWhiteboard treats the mere presence of a whiteboard key as proof that a board
     * exists.
     */
    private static final Map<String, String> RENDER_CACHE = new HashMap<>();
    /**
     * Uses the same keys as the whiteboard entries of RENDER_CACHE and holds the role lines with
     * their world positions. renderWhiteboard fills it, and whiteboardLines fills it lazily when
     * hover runs before any render.
     */
    private static final Map<String, List<DisplayLine>> WHITEBOARD_LINE_CACHE = new HashMap<>();
    /**
     * Maps a player UUID to "<owner uuid>:<role id>" for the hover window now shown; a missing
     * entry means that player has no hover window.
     */
    private static final Map<UUID, String> HOVER_CACHE = new HashMap<>();
    /**
     * Server ticks counted since the last SERVER_STARTING; register's modulo schedule reads it.
     */
    private static long ticks = 0L;


    // Corkboard layout: four columns of compact journal-note cards.
    private static final int CORKBOARD_COLUMNS = 4;
    /**
     * Line width passed to every corkboard Spec. Column spacing along the right vector puts the
     * four columns at 0, 0.78, 1.56 and 2.34.
     */
    private static final int CORKBOARD_LINE_WIDTH = 98;
    private static final double CORKBOARD_COL_W = 0.78;
    /**
     * A row is as tall as its tallest card needs, lines*0.066 + 0.085, but never less than 0.58. A
     * 5-line card needs 0.415 and so gets 0.58; a 10-line card gets 0.745.
     */
    private static final double CORKBOARD_MIN_ROW_H = 0.58;
    private static final double CORKBOARD_LINE_H = 0.066;
    private static final double CORKBOARD_ROW_GAP = 0.085;
    private static final double CORKBOARD_SCALE = 0.285;
    /**
     * Notes and reminders are wrapped to this width before lines are counted, so the wrap width
     * feeds row heights directly.
     */
    private static final int CORKBOARD_WRAP_CHARS = 30;

    // Whiteboard layout: three role-type columns, role cards rather than one
    // single printed text line per role.
    private static final int WHITEBOARD_COLUMNS = 3;
    /**
     * Larger type groups are split into pages: 45 Townsfolk become cards of 20, 20 and 5, titled
     * "Townsfolk 1/3", "2/3" and "3/3".
     */
    private static final int WHITEBOARD_ROLES_PER_CARD = 20;
    /**
     * Only written into the render signature; the actual column offsets come from
     * whiteboardColumnOffset. Changing the value still forces a redraw because the signature
     * changes.
     */
    private static final double WHITEBOARD_COL_W = 0.86;
    /**
     * Vertical step per role line. It sets each role's hover y, the role card's y and the amount a
     * column advances.
     */
    private static final double WHITEBOARD_LINE_H = 0.095;
    /**
     * Extra space added below each card when its column advances.
     */
    private static final double WHITEBOARD_CARD_GAP = 0.16;
    /**
     * Scale of the role-list and placeholder cards; headings use the larger title scale below.
     */
    private static final double WHITEBOARD_SCALE = 0.38;
    private static final double WHITEBOARD_TITLE_SCALE = 0.44;
    /**
     * The point where the look ray hits the board must lie within 0.045 above or below a line's
     * recorded y to count as hovering that line.
     */
    private static final double WHITEBOARD_HIT_HALF_HEIGHT = 0.045;

    /**
     * Static-only holder; it is never instantiated.
     */
    private DreamDisplayManager() {
    }

    /**
     * Registers ManagedDreamDisplays before the lifecycle and tick hooks that depend on it.
     */
    public static void register() {
        ManagedDreamDisplays.register();

        // Static state outlives a server instance within the same JVM, so the counter and caches
        // are reset here; a stale signature would otherwise suppress the first render after a
        // restart.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            ticks = 0L;
            RENDER_CACHE.clear();
            WHITEBOARD_LINE_CACHE.clear();
            clearHoverDisplays();
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Tick 40 runs the one-time repair. Multiples of 100 redraw corkboards, multiples of
            // 600 also redraw whiteboards, and multiples of 10 update hover windows. At tick 600
            // all three periodic steps run in that order within the same tick.
            ticks++;

            // One-time cleanup of leftover display entities two seconds after startup.
            if (ticks == 40L) cleanupLegacyDisplayEntities(server);
            // Only owners with at least one player in the Dream are refreshed here, and
            // force=false means unchanged boards cost only a signature build.
            if (ticks % 100L == 0L) refreshActiveCorkboards(server);
            // Whiteboards refresh on a slower cadence than corkboards.
            if (ticks % 600L == 0L) refreshActiveWhiteboards(server);
            // Hover runs often so the description follows the player's gaze; it redraws only when
            // the hovered role changes.
            if (ticks % 10L == 0L) updateHoverDescriptions(server);
        });
    }

    /**
     * All three arguments are required; a missing one leaves the reset world untouched.
     */
    public static void onDreamWorldReset(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        if (server == null || world == null || owner == null) return;

        // Delete dropped items first, then clear the owner's display entities and force a fresh render.
        clearDroppedItems(world, owner.origin());
        clearOwnerDisplayEntities(server, world, owner);
        renderCorkboard(server, world, owner, true);
        // Even with force=true this call keeps the purchase gate, so after a reset an owner
        // without an unlocked whiteboard ends up with no whiteboard displays at all.
        renderWhiteboard(server, world, owner, true);

        // Bookshelf clusters are refilled from the current script and case books, since they are
        // not covered by the display clearing above.
        refreshLibrariesForOwner(server, world, owner);
    }

    /**
     * Full rebuild. It empties the caches, deletes every display carrying a current or legacy tag,
     * then renders every stored owner's boards and libraries. Because the caches are empty, the
     * force=false renders still draw every board, although whiteboards stay behind the purchase
     * gate.
     */
    public static void refreshAll(MinecraftServer server) {
        RENDER_CACHE.clear();
        WHITEBOARD_LINE_CACHE.clear();
        clearHoverDisplays();
        clearManagedDisplayEntities(server);
        refreshAllCorkboards(server);
        refreshAllWhiteboards(server);
        refreshScriptLibraries(server);
        refreshCaseLibraries(server);
    }

    /**
     * Reloads only display/catalog text-bearing surfaces, keeping the existing
     * display entities.
     */
    public static void refreshAllContent(MinecraftServer server) {
        // With RENDER_CACHE emptied, the force=false renders below redraw every board in place
        // through replaceGroup instead of deleting entities first.
        RENDER_CACHE.clear();
        WHITEBOARD_LINE_CACHE.clear();
        clearHoverDisplays();
        refreshAllCorkboards(server);
        refreshAllWhiteboards(server);
        refreshScriptLibraries(server);
        refreshCaseLibraries(server);
        // Players already inside the Dream get their boards re-rendered immediately.
        refreshActiveDreamPlayers(server);
    }

    /**
     * Owner-scoped refresh of the corkboard, whiteboard and libraries.
     *
     * <p>It does not refresh other owners' displays.</p>
     */
    public static void refreshOwnerDisplays(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner, boolean allowWhiteboardPreview) {
        if (server == null || world == null || owner == null || owner.origin() == null) return;
        // Forced, so this owner's corkboard is redrawn even when its signature has not changed.
        renderCorkboard(server, world, owner, true);
        // Without a preview, the whiteboard is only rendered when it has been purchased;
        // a preview bypasses the purchase gate.
        if (allowWhiteboardPreview) {
            renderWhiteboard(server, world, owner, true, true);
        } else {
            renderWhiteboard(server, world, owner, true);
        }
        refreshLibrariesForOwner(server, world, owner);
    }

    /**
     * Re-renders the Dream displays for players who are already inside the Dream world.
     */
    public static void refreshActiveDreamPlayers(MinecraftServer server) {
        if (server == null) return;
        try {
            // Renders here use force=false for the corkboard, so boards just redrawn by the caller
            // match their cached signature and are skipped.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player == null || !DreamTeleportManager.isInDream(player)) continue;
                // onPlayerEnteredDream contains the owner and whiteboard purchase gates.
                onPlayerEnteredDream(player);
            }
        } catch (Throwable ignored) {
            // Display regeneration must never fail the caller.
        }
    }

    /**
     * Walks every stored owner, not only those with players present; unchanged boards are skipped
     * by signature.
     */
    public static void refreshAllCorkboards(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : DreamStateStore.get(server).owners().values()) {
            renderCorkboard(server, world, owner, false);
        }
    }

    /**
     * Uses the purchase-gated overload, so owners without an unlocked whiteboard, and with no
     * buyer standing in their region, get nothing.
     */
    public static void refreshAllWhiteboards(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : DreamStateStore.get(server).owners().values()) {
            renderWhiteboard(server, world, owner, false);
        }
    }

    /**
     * Same as refreshAllCorkboards but limited to owners that currently host a player.
     */
    private static void refreshActiveCorkboards(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : activeDreamOwners(server)) {
            renderCorkboard(server, world, owner, false);
        }
    }

    private static void refreshActiveWhiteboards(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : activeDreamOwners(server)) {
            renderWhiteboard(server, world, owner, false);
        }
    }

    /**
     * For each online player in the Dream, the owner is resolved from the player's position first
     * and from the player's recorded owner second. Keying the LinkedHashMap by owner UUID removes
     * duplicates while keeping first-seen order, so three players in one region yield one owner.
     * Unlike ownerForPlayer there is no final positional fallback.
     */
    private static List<DreamStateStore.DreamOwner> activeDreamOwners(MinecraftServer server) {
        if (server == null) return List.of();
        DreamStateStore store = DreamStateStore.get(server);
        Map<UUID, DreamStateStore.DreamOwner> owners = new LinkedHashMap<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !DreamTeleportManager.isInDream(player)) continue;
            DreamStateStore.DreamOwner owner = store.ownerForDreamPosition(player.method_24515());
            if (owner == null) {
                DreamStateStore.DreamPlayerState state = store.getPlayerState(player.method_5667());
                if (state != null && state.owner != null) owner = store.getOwner(state.owner);
            }
            if (owner != null && owner.owner != null) owners.put(owner.owner, owner);
        }
        return new ArrayList<>(owners.values());
    }

    public static void refreshScriptLibraries(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : DreamStateStore.get(server).owners().values()) {
            refreshScriptLibraryForOwner(server, world, owner);
        }
    }

    public static void refreshCaseLibraries(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        for (DreamStateStore.DreamOwner owner : DreamStateStore.get(server).owners().values()) {
            refreshCaseLibraryForOwner(server, world, owner);
        }
    }

    /**
     * The box is built around the origin with half-extents spacing/2, 384 and spacing/2, and the
     * spacing is floored at 512. A configured spacing of 1024 gives ±512 horizontally; 300 is
     * raised to 512 and gives ±256. The predicate accepts every item entity found.
     */
    public static void clearDroppedItems(class_3218 world, class_2338 origin) {
        if (world == null || origin == null) return;
        int spacing = Math.max(512, DreamWorldConfig.get().dreamWorld.privateRegionSpacing);
        class_238 box = new class_238(origin).method_1009(spacing / 2.0, 384.0, spacing / 2.0);
        world.method_8390(class_1542.class, box, item -> true).forEach(class_1297::method_31472);
    }

    public static void applyPurchasedPlace(class_3222 player, String placeId) {
        if (player == null || player.method_5682() == null) return;
        // A null id becomes empty and so fails both checks below; matching ignores case.
        String id = placeId == null ? "" : placeId.toLowerCase(Locale.ROOT);
        if (!id.equals("whiteboard_script") && !id.equals("whiteboard")) return;
        // The owner is resolved from the buyer's position or recorded owner, so the board appears
        // in the Dream the buyer belongs to.
        DreamStateStore.DreamOwner owner = ownerForPlayer(player);
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        if (owner == null || world == null) return;
        // Show the purchased whiteboard in the buyer's Dream immediately.
        forceRenderWhiteboard(player.method_5682(), world, owner);
    }

    /**
     * Nothing happens unless the player is actually in the Dream and resolves to an owner with an
     * origin.
     */
    public static void onPlayerEnteredDream(class_3222 player) {
        if (player == null || player.method_5682() == null) return;
        if (!DreamTeleportManager.isInDream(player)) return;
        MinecraftServer server = player.method_5682();
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        DreamStateStore.DreamOwner owner = ownerForPlayer(player);
        if (owner == null || owner.origin() == null) return;
        renderCorkboard(server, world, owner, false);
        // The purchase check is done here, against either the entering player or the owner, so the
        // render below passes ignorePurchase=true. A visitor who unlocked the whiteboard therefore
        // sees it drawn in another owner's Dream.
        if (playerHasWhiteboard(server, player.method_5667()) || ownerHasWhiteboard(server, owner)) {
            renderWhiteboard(server, world, owner, false, true);
        }
    }

    /**
     * Always refreshes both libraries; each one returns early when its spot is missing or
     * disabled.
     */
    private static void refreshLibrariesForOwner(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        refreshScriptLibraryForOwner(server, world, owner);
        refreshCaseLibraryForOwner(server, world, owner);
    }

    /**
     * No signature cache guards this path, so every call rebuilds the book list and rewrites the
     * shelf contents.
     */
    private static void refreshScriptLibraryForOwner(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "script_library", owner);
        if (spot == null || !spot.enabled) return;
        BotcBookFactory.replaceBookshelfClusterContents(world, spot.absolute(owner.origin()), ScriptBooks.buildLibraryBooks(server), 3);
    }

    private static void refreshCaseLibraryForOwner(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "case_library", owner);
        if (spot == null || !spot.enabled) return;
        BotcBookFactory.replaceBookshelfClusterContents(world, spot.absolute(owner.origin()), CaseFileManager.buildLibraryBooks(server), 3);
    }

    /**
     * The corkboard is drawn whenever its spot is enabled; unlike the whiteboard it has no
     * purchase gate.
     */
    private static void renderCorkboard(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner, boolean force) {
        DreamDisplayState.Spot spot = spot(server, "corkboard", owner);
        if (spot == null || !spot.enabled) return;
        class_2338 pos = spot.absolute(owner.origin());

        // Cards are laid out in four columns starting at the board's anchor point.
        class_243 anchor = displayAnchor(spot, owner.origin(), 2.25);
        // The cards are built before the cache check because their JSON is part of the signature.
        List<CorkCard> cards = corkboardCards(server, owner.owner, owner.lastKnownName);
        // The cache key includes the packed block position, so moving the spot produces a new key
        // and a fresh render. The group name used below omits the position.
        String cacheKey = "cork:" + owner.owner + ":" + pos.method_10063();
        // The signature joins the position, the layout constants and every card's JSON. Editing a
        // note or changing a constant therefore changes it and triggers a redraw.
        StringBuilder sig = new StringBuilder()
                .append(pos.method_10063()).append('|').append(CORKBOARD_SCALE).append('|')
                .append(CORKBOARD_COL_W).append('|').append(CORKBOARD_LINE_H).append('|')
                .append(CORKBOARD_LINE_WIDTH).append('|');
        for (CorkCard card : cards) sig.append(card.json()).append(';');
        String signature = sig.toString();
        if (!force && signature.equals(RENDER_CACHE.get(cacheKey))) return;

        List<ManagedDreamDisplays.Spec> displays = new ArrayList<>();
        class_243 right = rightVector(spot.yaw);
        class_243 base = anchor;
        // Row heights vary with the tallest card in each row, so row tops are computed up front
        // rather than as row*constant.
        double[] rowOffsets = corkboardRowOffsets(cards);
        for (int i = 0; i < cards.size(); i++) {
            CorkCard card = cards.get(i);
            // Cards fill rows left to right: card 5 is column 1, row 1, placed 0.78 to the right
            // and rowOffsets[1] below the anchor.
            int col = i % CORKBOARD_COLUMNS;
            int row = i / CORKBOARD_COLUMNS;
            double yOffset = row >= 0 && row < rowOffsets.length ? rowOffsets[row] : row * CORKBOARD_MIN_ROW_H;
            class_243 p = base.method_1019(right.method_1021(col * CORKBOARD_COL_W)).method_1031(0.0, -yOffset, 0.0);
            // Spec ids "card:0", "card:1" and so on are unique within the owner's "cork:" group.
            displays.add(new ManagedDreamDisplays.Spec(
                    "card:" + i,
                    TAG_CORK,
                    p.field_1352,
                    p.field_1351,
                    p.field_1350,
                    card.json,
                    CORKBOARD_LINE_WIDTH,
                    CORKBOARD_SCALE,
                    spot.yaw,
                    0x7F000000,
                    false,
                    0.5f));
        }
        // The whole owner group is handed over in one call with the freshly built list.
        ManagedDreamDisplays.replaceGroup(world, "cork:" + owner.owner, displays);
        // The signature is stored only after replaceGroup returns, so an exception there leaves
        // the cache unchanged and a later tick tries again.
        RENDER_CACHE.put(cacheKey, signature);
    }

    /**
     * Rows are ceil(n/4), and each row's top is the running sum of the earlier row heights.
     * Example: six cards with line counts 9, 3, 4, 12, 5 and 2 give row 0 = 12*0.066 + 0.085 =
     * 0.877 and row 1 = max(0.58, 0.415) = 0.58, so the offsets are [0, 0.877].
     */
    private static double[] corkboardRowOffsets(List<CorkCard> cards) {
        int rows = cards == null || cards.isEmpty() ? 0 : (cards.size() + CORKBOARD_COLUMNS - 1) / CORKBOARD_COLUMNS;
        double[] offsets = new double[rows];
        double next = 0.0;
        for (int row = 0; row < rows; row++) {
            offsets[row] = next;
            // Starting at 1 makes a card with zero counted lines still reserve one line.
            int maxLines = 1;
            int from = row * CORKBOARD_COLUMNS;
            int to = Math.min(cards.size(), from + CORKBOARD_COLUMNS);
            for (int i = from; i < to; i++) maxLines = Math.max(maxLines, cards.get(i).lines());
            next += Math.max(CORKBOARD_MIN_ROW_H, maxLines * CORKBOARD_LINE_H + CORKBOARD_ROW_GAP);
        }
        return offsets;
    }

    /**
     * Purchase-gated form, used by resets, periodic refreshes and non-preview owner refreshes.
     */
    private static void renderWhiteboard(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner, boolean force) {
        renderWhiteboard(server, world, owner, force, false);
    }

    private static void renderWhiteboard(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner, boolean force, boolean ignorePurchase) {
        // Unless a preview ignores the purchase gate, only purchased whiteboards get their role cards rendered.
        if (server == null || world == null || owner == null || owner.origin() == null) return;
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || !spot.enabled) return;
        class_2338 pos = spot.absolute(owner.origin());
        // The key is computed before the gate but used only after it, for the line cache and the
        // signature.
        String cacheKey = whiteboardCacheKey(owner, pos);
        if (!ignorePurchase && !shouldRenderWhiteboard(server, owner)) {
            return;
        }
        List<WhiteboardCard> cards = whiteboardCards(server, owner);
        // The hover line cache is updated before the signature check, so hover positions track the
        // current role list even when the displayed cards are unchanged and the render returns
        // early.
        WHITEBOARD_LINE_CACHE.put(cacheKey, displayLinesFromCards(cards));

        // Card positions and scales are rounded to thousandths for the signature: an x of 12.3456
        // is written as 12346. Moves smaller than about a thousandth therefore do not trigger a
        // redraw.
        StringBuilder sig = new StringBuilder()
                .append(pos.method_10063()).append('|').append(WHITEBOARD_SCALE).append('|')
                .append(WHITEBOARD_COL_W).append('|').append(WHITEBOARD_LINE_H).append('|');
        for (WhiteboardCard card : cards) {
            sig.append(card.json()).append('@')
                    .append(Math.round(card.x() * 1000.0)).append(',')
                    .append(Math.round(card.y() * 1000.0)).append(',')
                    .append(Math.round(card.z() * 1000.0)).append(',')
                    .append(Math.round(card.scale() * 1000.0)).append(';');
        }
        String signature = sig.toString();
        // The signature is compared only after the line cache has already been refreshed above.
        if (!force && signature.equals(RENDER_CACHE.get(cacheKey))) return;

        List<ManagedDreamDisplays.Spec> displays = new ArrayList<>();
        int cardIndex = 0;
        for (WhiteboardCard card : cards) {
            // Title cards and role cards become separate Specs in list order, numbered across the
            // whole board, with a fixed line width of 180.
            displays.add(new ManagedDreamDisplays.Spec(
                    "card:" + cardIndex++,
                    TAG_WHITE,
                    card.x(),
                    card.y(),
                    card.z(),
                    card.json(),
                    180,
                    card.scale(),
                    spot.yaw,
                    0x00000000,
                    false,
                    0.375f));
        }
        ManagedDreamDisplays.replaceGroup(world, "white:" + owner.owner, displays);
        RENDER_CACHE.put(cacheKey, signature);
    }

    /**
     * One rendered role row: the role, its label and colour, and the world position the hover test
     * measures from.
     */
    private record DisplayLine(RoleInfo role, String text, String color, double x, double y, double z) {
    }

    /**
     * plain mirrors the JSON text exactly, so countLines can measure the card without parsing
     * JSON.
     */
    private record CorkCard(String plain, String json, int lines) {
    }

    /**
     * One text display on the whiteboard. roleLines is empty for title and placeholder cards, so
     * only role-list cards feed hover.
     */
    private record WhiteboardCard(String json, double x, double y, double z, double scale, List<DisplayLine> roleLines) {
    }

    /**
     * Builds the whole whiteboard layout. Enabled roles are grouped by type, each type is placed
     * in a fixed column, large groups are paged, and cards stack downward within each column.
     */
    private static List<WhiteboardCard> whiteboardCards(MinecraftServer server, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || !spot.enabled) return List.of();

        // The whiteboard display is a projection of the enabled script roles; hover lines
        // are generated from the same role data.
        spot.absolute(owner.origin());
        class_243 base = displayAnchor(spot, owner.origin(), 2.25);
        class_243 right = rightVector(spot.yaw);

        List<RoleInfo> roles = new ArrayList<>(RoleStorage.enabledRoles(server));
        // The sort happens before grouping, so the script order is kept within each type bucket.
        roles.sort(RoleStorage::compareRoleInfoForScript);

        // Pre-seeding the seven types fixes the group order. normalType only ever returns one of
        // these names, so computeIfAbsent never adds a new group.
        Map<String, List<RoleInfo>> grouped = new LinkedHashMap<>();
        for (String t : List.of("Townsfolk", "Outsider", "Minion", "Demon", "Traveller", "Fabled", "Other")) {
            grouped.put(t, new ArrayList<>());
        }
        for (RoleInfo role : roles) {
            grouped.computeIfAbsent(normalType(role.type()), k -> new ArrayList<>()).add(role);
        }
        grouped.entrySet().removeIf(e -> e.getValue().isEmpty());

        List<WhiteboardCard> cards = new ArrayList<>();
        // When no role is enabled, a single placeholder card sits at the anchor and carries no
        // hover lines.
        if (grouped.isEmpty()) {
            ComponentJsonBuilder json = new ComponentJsonBuilder();
            json.append("Current Script\n", "white");
            json.append("No roles selected.", "white");
            cards.add(new WhiteboardCard(json.build(), base.field_1352, base.field_1351, base.field_1350, WHITEBOARD_SCALE, List.of()));
            return cards;
        }

        // Keep type groups in sequence order; each type has a fixed column and
        // its cards stack below whatever that column already holds.
        double[] used = new double[WHITEBOARD_COLUMNS];
        for (Map.Entry<String, List<RoleInfo>> entry : grouped.entrySet()) {
            List<RoleInfo> bucket = entry.getValue();
            String type = entry.getKey();
            // Townsfolk use column 0; Outsiders and Minions share column 1; Demons, Travellers,
            // Fabled and Other share column 2, stacking in group order.
            int col = whiteboardColumnForType(type);
            // Ceiling division: 21 roles give 2 pages, and exactly 20 give 1.
            int totalPages = Math.max(1, (bucket.size() + WHITEBOARD_ROLES_PER_CARD - 1) / WHITEBOARD_ROLES_PER_CARD);
            for (int from = 0; from < bucket.size(); from += WHITEBOARD_ROLES_PER_CARD) {
                int to = Math.min(bucket.size(), from + WHITEBOARD_ROLES_PER_CARD);
                List<RoleInfo> chunk = bucket.subList(from, to);
                int page = (from / WHITEBOARD_ROLES_PER_CARD) + 1;
                // The card top is the column offset along the right vector, lowered by how much
                // that column already holds.
                class_243 pos = base.method_1019(right.method_1021(whiteboardColumnOffset(col)))
                        .method_1031(0.0, -used[col], 0.0);

                String color = colorForType(type);
                String title = type;
                // A page suffix is added only when the group spans more than one card.
                if (totalPages > 1) title += " " + page + "/" + totalPages;
                ComponentJsonBuilder titleJson = new ComponentJsonBuilder();
                // Headings are bold and underlined and use the type colour.
                titleJson.append(title, color, true, true);
                cards.add(new WhiteboardCard(titleJson.build(), pos.field_1352, pos.field_1351, pos.field_1350, WHITEBOARD_TITLE_SCALE, List.of()));

                ComponentJsonBuilder roleJson = new ComponentJsonBuilder();
                List<DisplayLine> roleLines = new ArrayList<>();
                for (int i = 0; i < chunk.size(); i++) {
                    RoleInfo role = chunk.get(i);
                    if (i > 0) roleJson.append("\n", "white");
                    roleJson.append(role.displayName(), colorForType(role.type()));
                    // Each role's hover y is one line step per row below the title, raised by
                    // 0.04275: role 0 sits at title y - 0.05225 and role 1 at title y - 0.14725.
                    double roleY = pos.field_1351 - (i + 1) * WHITEBOARD_LINE_H + 0.04275;
                    roleLines.add(new DisplayLine(role, role.displayName(), colorForType(role.type()), pos.field_1352, roleY, pos.field_1350));
                }
                // The role card is placed n line steps below the title position; for a full
                // 20-role card that is 1.9 lower.
                double bottomY = pos.field_1351 - chunk.size() * WHITEBOARD_LINE_H;
                cards.add(new WhiteboardCard(roleJson.build(), pos.field_1352, bottomY, pos.field_1350, WHITEBOARD_SCALE, List.copyOf(roleLines)));
                // The column advances by (n+1)*0.095 + 0.16 with a floor of 0.72. Three roles need
                // 0.54 and take 0.72; twenty roles take 2.155.
                used[col] += Math.max(0.72, (chunk.size() + 1) * WHITEBOARD_LINE_H + WHITEBOARD_CARD_GAP);
            }
        }
        return cards;
    }

    /**
     * The default arm always yields column 2, the last column of three.
     */
    private static int whiteboardColumnForType(String type) {
        return switch (normalType(type)) {
            case "Townsfolk" -> 0;
            case "Outsider", "Minion" -> 1;
            default -> Math.min(WHITEBOARD_COLUMNS - 1, 2);
        };
    }

    /**
     * Column indexes are clamped into 0..2 before mapping to the horizontal offsets 0, 0.82 and
     * 1.48.
     */
    private static double whiteboardColumnOffset(int column) {
        return switch (Math.max(0, Math.min(column, WHITEBOARD_COLUMNS - 1))) {
            case 1 -> 0.82;
            case 2 -> 1.48;
            default -> 0.0;
        };
    }

    private static int shortestColumn(double[] used) {
        int best = 0;
        for (int i = 1; i < used.length; i++) if (used[i] < used[best]) best = i;
        return best;
    }

    /**
     * Returns the cached lines when present; otherwise it computes them from a fresh layout
     * without drawing anything and caches them, so hover still works before the first render.
     */
    private static List<DisplayLine> whiteboardLines(MinecraftServer server, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || owner == null || owner.origin() == null) return List.of();
        String cacheKey = whiteboardCacheKey(owner, spot.absolute(owner.origin()));
        List<DisplayLine> cached = WHITEBOARD_LINE_CACHE.get(cacheKey);
        if (cached != null) return cached;
        List<DisplayLine> lines = displayLinesFromCards(whiteboardCards(server, owner));
        WHITEBOARD_LINE_CACHE.put(cacheKey, lines);
        return lines;
    }

    /**
     * Flattens the role lines of every card; title and placeholder cards add nothing.
     */
    private static List<DisplayLine> displayLinesFromCards(List<WhiteboardCard> cards) {
        if (cards == null || cards.isEmpty()) return List.of();
        List<DisplayLine> lines = new ArrayList<>();
        for (WhiteboardCard card : cards) lines.addAll(card.roleLines());
        return List.copyOf(lines);
    }

    /**
     * Empties HOVER_CACHE and gives ManagedDreamDisplays an empty keep-set for the "hover:"
     * prefix, which affects every player's hover window.
     */
    private static void clearHoverDisplays() {
        HOVER_CACHE.clear();
        ManagedDreamDisplays.retainGroups("hover:", Set.of());
    }

    private static void updateHoverDescriptions(MinecraftServer server) {
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        // Players who went offline get their hover group removed; the keys are copied first
        // because entries are deleted while looping.
        Set<UUID> online = new HashSet<>();
        for (class_3222 p : server.method_3760().method_14571()) online.add(p.method_5667());
        for (UUID id : new ArrayList<>(HOVER_CACHE.keySet())) {
            if (!online.contains(id)) {
                ManagedDreamDisplays.removeGroup(world, "hover:" + id);
                HOVER_CACHE.remove(id);
            }
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            // Per-player tag, e.g. TAG_DESC + "_" + the UUID string without dashes, so one
            // player's window can be cleared without touching others'.
            String tag = TAG_DESC + "_" + player.method_5845().replace("-", "");
            if (!DreamTeleportManager.isInDream(player)) {
                // Only this player's own description tag is cleared.
                if (HOVER_CACHE.remove(player.method_5667()) != null) killTaggedEverywhere(server, world, tag);
                continue;
            }
            DreamStateStore.DreamOwner owner = ownerForPlayer(player);
            DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
            // No whiteboard spot or no owner: any existing window for this player is cleared.
            if (spot == null || owner == null) {
                if (HOVER_CACHE.remove(player.method_5667()) != null) killTaggedEverywhere(server, world, tag);
                continue;
            }
            // Unpurchased and not-yet-rendered whiteboards get no hover descriptions.
            if (!shouldRenderWhiteboard(server, owner) && !hasRenderedWhiteboard(server, owner)) {
                if (HOVER_CACHE.remove(player.method_5667()) != null) killTaggedEverywhere(server, world, tag);
                continue;
            }

            DisplayLine hit = hoveredRole(server, player, owner);
            // The key is empty when nothing is hovered or the role has blank ability text.
            // Otherwise it combines owner and role id, so the same role on a different owner's
            // board still counts as a change.
            String newKey = hit == null || hit.role == null || hit.role.ability().isBlank()
                    ? "" : owner.owner + ":" + hit.role.id();
            String oldKey = HOVER_CACHE.get(player.method_5667());
            // An unchanged key means the current window is already right, so no display work is
            // done.
            if (newKey.equals(oldKey)) continue;
            if (newKey.isBlank()) {
                ManagedDreamDisplays.removeGroup(world, "hover:" + player.method_5667());
                HOVER_CACHE.remove(player.method_5667());
                continue;
            }

            // Put the private hover window beside the hovered line, slightly in front of the board.
            class_243 right = rightVector(spot.yaw);
            class_243 normal = normalVector(spot.yaw);
            // The window is set 1.35 along the right vector from the line start, 0.03 out along
            // the board normal and 0.1 up.
            class_243 p = new class_243(hit.x, hit.y, hit.z)
                    .method_1019(right.method_1021(1.35))
                    .method_1019(normal.method_1021(0.03))
                    .method_1031(0.0, 0.1, 0.0);
            // Width 235 and scale 0.36 size the description window; the group holds exactly one
            // Spec.
            ManagedDreamDisplays.replaceGroup(world, "hover:" + player.method_5667(), List.of(
                    new ManagedDreamDisplays.Spec(
                            "description",
                            tag,
                            p.field_1352,
                            p.field_1351,
                            p.field_1350,
                            roleDescriptionJson(hit.role),
                            235,
                            0.36,
                            spot.yaw,
                            0x7F000000,
                            false,
                            0.375f)));
            // The key is cached only after the window has been placed.
            HOVER_CACHE.put(player.method_5667(), newKey);
        }
    }

    /**
     * Any RENDER_CACHE entry for this owner's whiteboard position counts, including one left by a
     * preview render of an unpurchased board.
     */
    private static boolean hasRenderedWhiteboard(MinecraftServer server, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || owner == null || owner.origin() == null) return false;
        class_2338 pos = spot.absolute(owner.origin());
        return RENDER_CACHE.containsKey(whiteboardCacheKey(owner, pos));
    }

    /**
     * Casts the player's look ray against each role line's board plane and returns the
     * best-scoring line within its hit rectangle, or null.
     */
    private static DisplayLine hoveredRole(MinecraftServer server, class_3222 player, DreamStateStore.DreamOwner owner) {
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || !spot.enabled) return null;
        class_243 eye = player.method_33571();
        class_243 anchor = displayAnchor(spot, owner.origin(), 2.25);
        // Only players within 20 blocks of the board can hover it.
        if (eye.method_1025(anchor) > 400.0) return null;

        // The look vector is normalized so that along is measured in blocks.
        class_243 look = player.method_5828(1.0f).method_1029();
        class_243 right = rightVector(spot.yaw);
        class_243 normal = normalVector(spot.yaw);

        // Intersect the actual TextDisplay plane rather than treating it as a tiny radius
        // around its anchor.
        double denom = look.method_1026(normal);
        // Views nearly parallel to the board (|look·normal| below 0.015) would give huge or
        // unstable distances, so they count as no hit.
        if (Math.abs(denom) < 0.015) return null;

        DisplayLine best = null;
        double bestScore = Double.MAX_VALUE;
        for (DisplayLine line : whiteboardLines(server, owner)) {
            if (line.role == null) continue;
            class_243 lineStart = new class_243(line.x, line.y, line.z);
            // Distance along the look ray to the plane that passes through this line's start and
            // is perpendicular to the board normal; each line is tested against its own plane
            // point.
            double along = lineStart.method_1020(eye).method_1026(normal) / denom;
            // Hits closer than 0.35 or farther than 14 blocks along the ray are ignored.
            if (along < 0.35 || along > 14.0) continue;
            class_243 hit = eye.method_1019(look.method_1021(along));
            class_243 offset = hit.method_1020(lineStart);
            // Horizontal distance is taken as an absolute value along the right vector, so the hit
            // box extends the same width on both sides of the line start.
            double horizontal = Math.abs(offset.method_1026(right));
            // The vertical offset uses raw world y, which matches the board because the right
            // vector has no y component.
            double vertical = hit.field_1351 - line.y;
            double width = whiteboardRoleHitWidth(line.text);
            if (horizontal <= width && vertical >= -WHITEBOARD_HIT_HALF_HEIGHT && vertical <= WHITEBOARD_HIT_HALF_HEIGHT) {
                // Prefer the row nearest the displayed line, then horizontal centrality,
                // then the nearer board if rows are adjacent.
                double score = Math.abs(vertical) * 12.0 + horizontal * 0.15 + along * 0.01;
                if (score < bestScore) {
                    bestScore = score;
                    best = line;
                }
            }
        }
        return best;
    }

    /**
     * Width grows by 0.055 per character plus 0.16, clamped to 0.34..1.45, with at least 4
     * characters counted. "Imp" counts as 4 and gives 0.38, null counts as 6 and gives 0.49, and
     * 30 characters give 1.81, capped to 1.45.
     */
    private static double whiteboardRoleHitWidth(String text) {
        int len = text == null ? 6 : Math.max(4, text.length());
        return Math.max(0.34, Math.min(1.45, len * 0.055 + 0.16));
    }

    /**
     * Builds one card per journal player for this owner. When the owner has no journal it returns
     * a two-line placeholder; when every player is filtered out it returns a one-line placeholder.
     */
    private static List<CorkCard> corkboardCards(MinecraftServer server, UUID owner, String ownerName) {
        List<CorkCard> cards = new ArrayList<>();
        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(PLAYER_JOURNALS_ID);
        if (root == null || owner == null || !root.method_10573(owner.toString(), 10)) {
            ComponentJsonBuilder json = new ComponentJsonBuilder();
            StringBuilder plain = new StringBuilder();
            appendCorkLine(json, plain, "No journal notes synced yet.\n", "white");
            appendCorkLine(json, plain, "Open your player journal and write notes.", "white");
            cards.add(new CorkCard(plain.toString(), json.build(), countLines(plain.toString())));
            return cards;
        }

        class_2487 entry = root.method_10562(owner.toString());
        // A missing journal or players compound is treated as empty, so the loop does nothing and
        // the "No written notes yet." card is used.
        class_2487 journal = entry.method_10573("journal", 10) ? entry.method_10562("journal") : new class_2487();
        class_2487 players = journal.method_10573("players", 10) ? journal.method_10562("players") : new class_2487();
        List<String> ids = new ArrayList<>(players.method_10541());
        // Sorted by seat number; ids that do not parse get 999 and sort last. List.sort is stable,
        // so those keep their relative key order.
        ids.sort(Comparator.comparingInt(DreamDisplayManager::seatIndex));
        int activeSeats = activeSeatLimit(server);
        int fallbackSeat = 1;

        for (String pid : ids) {
            if (!players.method_10573(pid, 10)) continue;
            class_2487 p = players.method_10562(pid);
            String notes = p.method_10558("notes").trim();
            List<String> reminders = journalReminderLines(p);
            String role = p.method_10558("role").trim();
            String label = p.method_10558("display_name").trim();
            if (label.isBlank()) label = pid;
            int seat = seatIndex(pid);
            // Unnumbered ids take the next seat after the highest seen. For player1, player3 and
            // then an unnumbered id, the seats become 1, 3 and 4.
            if (seat >= 999) seat = fallbackSeat;
            // With a grimoire limit, seats above it are skipped, including fallback seats. The
            // check comes before fallbackSeat advances, so a skipped seat does not move the
            // counter.
            if (activeSeats > 0 && seat > activeSeats) continue;
            fallbackSeat = Math.max(fallbackSeat + 1, seat + 1);

            String roleText = role.isBlank() ? "Unassigned" : role;
            // The header and role lines take the team colour; everything else on the card is
            // white.
            String roleColor = journalRoleColor(p);
            ComponentJsonBuilder json = new ComponentJsonBuilder();
            StringBuilder plain = new StringBuilder();
            appendCorkLine(json, plain, "P" + seat + "- " + label + "\n", roleColor);
            appendCorkLine(json, plain, "Role: " + roleText + "\n", roleColor);
            appendCorkLine(json, plain, "Notes:\n", "white");
            if (notes.isBlank()) {
                appendCorkLine(json, plain, "  -\n", "white");
            } else {
                // Carriage returns are dropped, and each note line is wrapped separately and ends
                // with a newline because the Reminders heading follows.
                for (String line : notes.replace("\r", "").split("\n")) {
                    appendCorkWrappedLine(json, plain, "  " + line, "white", CORKBOARD_WRAP_CHARS, true);
                }
            }
            appendCorkLine(json, plain, "Reminders:\n", "white");
            if (reminders.isEmpty()) appendCorkLine(json, plain, "  -", "white");
            else {
                for (int i = 0; i < reminders.size(); i++) {
                    // Only the last reminder omits its trailing newline, so the card's plain text
                    // does not end in an empty line.
                    appendCorkWrappedLine(json, plain, "  - " + reminders.get(i), "white", CORKBOARD_WRAP_CHARS, i + 1 < reminders.size());
                }
            }
            // The line count comes from the plain text after wrapping, which is what
            // corkboardRowOffsets uses for row heights.
            cards.add(new CorkCard(plain.toString(), json.build(), countLines(plain.toString())));
        }
        if (cards.isEmpty()) {
            ComponentJsonBuilder json = new ComponentJsonBuilder();
            StringBuilder plain = new StringBuilder();
            appendCorkLine(json, plain, "No written notes yet.", "white");
            cards.add(new CorkCard(plain.toString(), json.build(), 1));
        }
        return cards;
    }

    /**
     * Highest grimoire seat (1-12) that has a Minecraft name, or 0 when none does
     * or the grimoire is missing.
     */
    private static int activeSeatLimit(MinecraftServer server) {
        if (server == null) return 0;
        try {
            // Reads the grimoire compound; a missing compound or missing players entry means no
            // limit.
            class_2487 grimoire = server.method_22827().method_22546(class_2960.method_60655("clock", "grimoire"));
            if (grimoire == null || !grimoire.method_10573("players", 10)) return 0;
            class_2487 players = grimoire.method_10562("players");
            int max = 0;
            // Seats 1 to 12 are scanned and the highest seat with a non-blank name wins, so gaps
            // are allowed: names at seats 1 and 7 give 7.
            for (int seat = 1; seat <= 12; seat++) {
                String key = "player" + seat;
                if (!players.method_10573(key, 10)) continue;
                class_2487 entry = players.method_10562(key);
                String name = entry.method_10558("mc_name").trim();
                if (!name.isBlank()) max = seat;
            }
            return max;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Newlines plus one, so a trailing newline counts as an extra line: "a\nb\n" gives 3. Null or
     * empty gives 0.
     */
    private static int countLines(String text) {
        if (text == null || text.isEmpty()) return 0;
        int count = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
        return count;
    }

    /**
     * Keeps the plain mirror and the JSON in step; empty text is skipped in both.
     */
    private static void appendCorkLine(ComponentJsonBuilder json, StringBuilder plain, String text, String color) {
        if (text == null || text.isEmpty()) return;
        plain.append(text);
        json.append(text, color);
    }

    /**
     * Every wrapped piece except the last gets a newline; newlineAfter decides the last one. The
     * width is floored at 12 characters.
     */
    private static void appendCorkWrappedLine(ComponentJsonBuilder json, StringBuilder plain, String text, String color, int maxChars, boolean newlineAfter) {
        List<String> wrapped = wrapDisplayLine(text == null ? "" : text, Math.max(12, maxChars));
        if (wrapped.isEmpty()) wrapped = List.of("");
        for (int i = 0; i < wrapped.size(); i++) {
            boolean last = i + 1 >= wrapped.size();
            appendCorkLine(json, plain, wrapped.get(i) + (last && !newlineAfter ? "" : "\n"), color);
        }
    }

    /**
     * Trailing whitespace is removed and the leading indent is kept and repeated on each
     * continuation line. A line whose body fits beside the indent is returned unchanged. With
     * width 12, "  alpha beta gamma" becomes "  alpha beta" and "  gamma".
     */
    private static List<String> wrapDisplayLine(String text, int maxChars) {
        String input = text == null ? "" : text.replaceAll("\\s+$", "");
        String indent = "";
        int idx = 0;
        while (idx < input.length() && Character.isWhitespace(input.charAt(idx))) idx++;
        if (idx > 0) indent = input.substring(0, idx);
        String body = input.substring(idx);
        if (body.length() <= maxChars - indent.length()) return List.of(input);

        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder(indent);
        for (String word : body.split("\\s+")) {
            if (word.isEmpty()) continue;
            // A word longer than the width is cut into chunks of max(4, width - indent)
            // characters. Full chunks become their own indented lines and the remainder continues
            // the current line. Width 12, indent 2 and a 25-letter word give two 10-letter lines
            // with 5 letters carried on.
            if (word.length() + indent.length() > maxChars) {
                // Split only words too long to fit on one line.
                if (current.length() > indent.length()) {
                    out.add(current.toString());
                    current.setLength(0);
                    current.append(indent);
                }
                int chunkSize = Math.max(4, maxChars - indent.length());
                for (int at = 0; at < word.length(); ) {
                    int end = Math.min(word.length(), at + chunkSize);
                    String piece = indent + word.substring(at, end);
                    if (end < word.length()) out.add(piece);
                    else current.append(word.substring(at, end));
                    at = end;
                }
                continue;
            }
            // The +1 reserves the joining space, so a word that would end exactly at the width
            // together with its space starts a new line.
            if (current.length() + 1 + word.length() > maxChars) {
                out.add(current.toString());
                current.setLength(0);
                current.append(indent).append(word);
            } else {
                if (current.length() > indent.length()) current.append(' ');
                current.append(word);
            }
        }
        // A line holding only the indent is still emitted, which can happen when the wrapped text
        // ends on an indent-only line.
        if (current.length() > 0) out.add(current.toString());
        return out;
    }

    /**
     * Custom reminders come first, then the standard ones; duplicates are kept.
     */
    private static List<String> journalReminderLines(class_2487 p) {
        List<String> out = new ArrayList<>();
        collectStringList(p, "reminders_custom", out);
        collectStringList(p, "reminders", out);
        return out;
    }

    /**
     * Reads the key only when it holds a list; each entry is trimmed and blank entries are
     * dropped.
     */
    private static void collectStringList(class_2487 p, String key, List<String> out) {
        if (p == null || key == null || out == null || !p.method_10573(key, 9)) return;
        class_2499 list = p.method_10554(key, 8);
        for (int i = 0; i < list.size(); i++) {
            String s = list.method_10608(i).trim();
            if (!s.isBlank()) out.add(s);
        }
    }

    /**
     * The team is trimmed and lowercased: "evil" or "red" give red, and the outsider spellings
     * give dark_blue. Anything else, including a missing team, gives blue.
     */
    private static String journalRoleColor(class_2487 p) {
        String team = p == null ? "" : p.method_10558("team").trim().toLowerCase(Locale.ROOT);
        return switch (team) {
            case "evil", "red" -> "red";
            case "outsider", "darkblue", "dark_blue" -> "dark_blue";
            default -> "blue";
        };
    }

    private static String simpleJson(String text, String color) {
        ComponentJsonBuilder json = new ComponentJsonBuilder();
        json.append(text == null ? "" : text, color == null ? "white" : color);
        return json.build();
    }

    /**
     * Produces the name in its type colour on the first line and the ability in white below, or a
     * fixed fallback when the ability is blank.
     */
    private static String roleDescriptionJson(RoleInfo role) {
        ComponentJsonBuilder json = new ComponentJsonBuilder();
        if (role == null) {
            json.append("Unknown", "white");
            return json.build();
        }
        json.append(role.displayName() + "\n", colorForType(role.type()));
        String ability = role.ability() == null || role.ability().isBlank()
                ? "No description available."
                : role.ability();
        json.append(ability, "white");
        return json.build();
    }

    /**
     * Colours are matched on normalType, so unknown types and "Other" fall back to the same blue
     * as Townsfolk.
     */
    private static String colorForType(String type) {
        return switch (normalType(type)) {
            case "Townsfolk" -> "blue";
            case "Outsider" -> "#2f7dff";
            case "Minion" -> "dark_red";
            case "Demon" -> "red";
            case "Traveller" -> "light_purple";
            case "Fabled" -> "gold";
            default -> "blue";
        };
    }

    /**
     * Builds a text component with an empty white root; each segment goes into its "extra" array.
     */
    private static final class ComponentJsonBuilder {
        private final StringBuilder extra = new StringBuilder();
        private boolean first = true;

        void append(String text, String color) {
            append(text, color, false, false);
        }

        void append(String text, String color, boolean bold, boolean underline) {
            // Empty segments are dropped before the comma logic, so the array never holds an empty
            // element or a stray comma.
            if (text == null || text.isEmpty()) return;
            if (!first) extra.append(',');
            first = false;
            extra.append("{\"text\":\"").append(jsonEscape(text)).append("\"");
            // A blank colour becomes white; the colour is escaped like the text.
            String c = color == null || color.isBlank() ? "white" : color;
            extra.append(",\"color\":\"").append(jsonEscape(c)).append("\"");
            if (bold) extra.append(",\"bold\":true");
            if (underline) extra.append(",\"underlined\":true");
            extra.append("}");
        }

        /**
         * append("Hi", "red") builds
         * {"text":"","color":"white","extra":[{"text":"Hi","color":"red"}]}; with no appends the
         * array is empty.
         */
        String build() {
            return "{\"text\":\"\",\"color\":\"white\",\"extra\":[" + extra + "]}";
        }
    }

    /**
     * Removes every "player" substring and parses the rest: "player7" gives 7. "guest" or a null
     * id throws inside the try and gives 999, the unnumbered marker.
     */
    private static int seatIndex(String pid) {
        try {
            return Integer.parseInt(pid.replace("player", ""));
        } catch (Exception ignored) {
            return 999;
        }
    }

    private static DreamDisplayState.Spot spot(MinecraftServer server, String kind) {
        DreamDisplayState.Spot spot = DreamDisplayState.get(server).getSpot(kind);
        return spot == null || !spot.enabled ? null : spot;
    }

    /**
     * A null owner looks up with a null id, and a disabled spot is reported as null, the same as a
     * missing one.
     */
    private static DreamDisplayState.Spot spot(MinecraftServer server, String kind, DreamStateStore.DreamOwner owner) {
        UUID ownerId = owner == null ? null : owner.owner;
        DreamDisplayState.Spot spot = DreamDisplayState.get(server).getSpot(kind, ownerId);
        return spot == null || !spot.enabled ? null : spot;
    }

    /**
     * The position is tried first while the player is in the Dream, then the owner recorded in the
     * player's state. Last, the position is tried again regardless of whether the player is in the
     * Dream.
     */
    private static DreamStateStore.DreamOwner ownerForPlayer(class_3222 player) {
        if (player == null || player.method_5682() == null) return null;
        DreamStateStore store = DreamStateStore.get(player.method_5682());
        if (DreamTeleportManager.isInDream(player)) {
            DreamStateStore.DreamOwner positional = store.ownerForDreamPosition(player.method_24515());
            if (positional != null) return positional;
        }
        DreamStateStore.DreamPlayerState st = store.getPlayerState(player.method_5667());
        if (st != null && st.owner != null) {
            DreamStateStore.DreamOwner owner = store.getOwner(st.owner);
            if (owner != null) return owner;
        }
        return store.ownerForDreamPosition(player.method_24515());
    }

    /**
     * Re-renders the whiteboard for a player already inside a Dream, when it has been
     * purchased or a preview is allowed. Returns whether it was rendered.
     */
    public static boolean refreshWhiteboardForPlayer(class_3222 player, boolean allowPreview) {
        if (player == null || player.method_5682() == null || !DreamTeleportManager.isInDream(player)) return false;
        MinecraftServer server = player.method_5682();
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        DreamStateStore.DreamOwner owner = ownerForPlayer(player);
        if (world == null || owner == null || owner.origin() == null) return false;
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || !spot.enabled) return false;
        // Any of the three conditions allows a forced render that bypasses the purchase gate.
        if (playerHasWhiteboard(server, player.method_5667()) || ownerHasWhiteboard(server, owner) || allowPreview) {
            forceRenderWhiteboard(server, world, owner);
            return true;
        }
        return false;
    }

    /**
     * Drops this owner's whiteboard cache entries so nothing can short-circuit, and clears every
     * player's hover window since line positions may move. It then renders with force and
     * ignorePurchase both set.
     */
    private static void forceRenderWhiteboard(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        if (server == null || world == null || owner == null || owner.origin() == null) return;
        DreamDisplayState.Spot spot = spot(server, "whiteboard", owner);
        if (spot == null || !spot.enabled) return;
        class_2338 pos = spot.absolute(owner.origin());
        String cacheKey = whiteboardCacheKey(owner, pos);
        RENDER_CACHE.remove(cacheKey);
        WHITEBOARD_LINE_CACHE.remove(cacheKey);
        clearHoverDisplays();
        renderWhiteboard(server, world, owner, true, true);
    }

    /**
     * True when the owner has unlocked the whiteboard, or when an online player in the Dream who
     * unlocked it resolves to this owner. A buyer visiting another owner's region therefore
     * enables that board. Any failure counts as false.
     */
    private static boolean shouldRenderWhiteboard(MinecraftServer server, DreamStateStore.DreamOwner owner) {
        if (ownerHasWhiteboard(server, owner)) return true;
        if (server == null || owner == null || owner.owner == null) return false;
        try {
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player == null || !DreamTeleportManager.isInDream(player)) continue;
                if (!playerHasWhiteboard(server, player.method_5667())) continue;
                DreamStateStore.DreamOwner current = ownerForPlayer(player);
                if (current != null && owner.owner.equals(current.owner)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean ownerHasWhiteboard(MinecraftServer server, DreamStateStore.DreamOwner owner) {
        if (server == null || owner == null || owner.owner == null) return false;
        return playerHasWhiteboard(server, owner.owner);
    }

    /**
     * Each unlocked trial id is trimmed, lowercased and reduced with baseTrialId before being
     * compared with the two whiteboard ids. Any failure counts as not unlocked.
     */
    private static boolean playerHasWhiteboard(MinecraftServer server, UUID player) {
        if (server == null || player == null) return false;
        try {
            DreamStateStore store = DreamStateStore.get(server);
            Set<String> unlocked = store.unlockedTrials(player);
            for (String id : unlocked) {
                String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
                String base = DreamStateStore.baseTrialId(clean).toLowerCase(Locale.ROOT);
                if (base.equals("whiteboard_script") || base.equals("whiteboard")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null owner yields "white:null:…" and a null position uses 0 in place of the packed value.
     */
    private static String whiteboardCacheKey(DreamStateStore.DreamOwner owner, class_2338 pos) {
        UUID uuid = owner == null ? null : owner.owner;
        long block = pos == null ? 0L : pos.method_10063();
        return "white:" + uuid + ":" + block;
    }

    /**
     * Substring matching in a fixed order: "Townsfolk/Outsider" maps to Townsfolk, both spellings
     * of traveller are accepted, and anything unmatched becomes Other.
     */
    private static String normalType(String type) {
        if (type == null || type.isBlank()) return "Other";
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("townsfolk")) return "Townsfolk";
        if (t.contains("outsider")) return "Outsider";
        if (t.contains("minion")) return "Minion";
        if (t.contains("demon")) return "Demon";
        if (t.contains("traveller") || t.contains("traveler")) return "Traveller";
        if (t.contains("fabled")) return "Fabled";
        return "Other";
    }

    /**
     * Precise spots use their exact vector plus 0.025 along the normal. Block spots use the
     * block's x/z centre pushed 0.08 along the normal and legacyYOffset above the block's y (2.25
     * for every caller here). Missing input returns class_243.field_1353.
     */
    private static class_243 displayAnchor(DreamDisplayState.Spot spot, class_2338 origin, double legacyYOffset) {
        if (spot == null || origin == null) return class_243.field_1353;
        class_243 normal = normalVector(spot.yaw);
        if (spot.precise) return spot.absoluteVec(origin).method_1019(normal.method_1021(0.025));
        class_2338 pos = spot.absolute(origin);
        return new class_243(pos.method_10263() + 0.5 + normal.field_1352 * 0.08, pos.method_10264() + legacyYOffset, pos.method_10260() + 0.5 + normal.field_1350 * 0.08);
    }

    /**
     * Horizontal unit vector (cos yaw, 0, sin yaw): yaw 0 gives +x and yaw 90 gives +z.
     */
    private static class_243 rightVector(float yaw) {
        double rad = Math.toRadians(yaw);
        return new class_243(Math.cos(rad), 0.0, Math.sin(rad)).method_1029();
    }

    /**
     * (-sin yaw, 0, cos yaw) is perpendicular to rightVector in the horizontal plane: yaw 0 gives
     * +z and yaw 90 gives -x.
     */
    private static class_243 normalVector(float yaw) {
        double rad = Math.toRadians(yaw);
        return new class_243(-Math.sin(rad), 0.0, Math.cos(rad)).method_1029();
    }

    /**
     * The caches are emptied before the world check, so they are reset even when the Dream world
     * is missing. Then every display with any current or legacy tag is removed.
     */
    public static void clearManagedDisplayEntities(MinecraftServer server) {
        RENDER_CACHE.clear();
        WHITEBOARD_LINE_CACHE.clear();
        clearHoverDisplays();
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        killTaggedEverywhere(server, world, TAG_MANAGED);
        killTaggedEverywhere(server, world, TAG_CORK);
        killTaggedEverywhere(server, world, TAG_WHITE);
        killTaggedEverywhere(server, world, TAG_DESC);
        killTaggedEverywhere(server, world, LEGACY_TAG_MANAGED);
        killTaggedEverywhere(server, world, LEGACY_TAG_CORK);
        killTaggedEverywhere(server, world, LEGACY_TAG_WHITE);
        killTaggedEverywhere(server, world, LEGACY_TAG_DESC);
    }

    public static void clearKind(MinecraftServer server, String kind) {
        if (server == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(server);
        if (world == null) return;
        // The kind is normalized first. Only corkboard and whiteboard map to entity tags, so
        // library kinds only clear RENDER_CACHE keys with their "<kind>:" prefix.
        String k = DreamDisplayState.cleanKind(kind);
        String tag = tagForKind(k);
        String legacy = legacyTagForKind(k);
        if (tag != null) killTaggedEverywhere(server, world, tag);
        if (legacy != null) killTaggedEverywhere(server, world, legacy);
        String prefix = k.equals("corkboard") ? "cork:" : (k.equals("whiteboard") ? "white:" : k + ":");
        RENDER_CACHE.keySet().removeIf(key -> key.startsWith(prefix));
        // The whiteboard line cache is emptied completely, not only for one owner.
        if ("whiteboard".equals(k)) WHITEBOARD_LINE_CACHE.clear();
        clearHoverDisplays();
    }

    /**
     * Forces a render of the named kind for the player's owner; the whiteboard preview ignores the
     * purchase gate. Unknown kinds do nothing, and the player need not be in the Dream.
     */
    public static void previewDisplay(class_3222 player, String kind) {
        if (player == null || player.method_5682() == null) return;
        class_3218 world = DreamTeleportManager.dreamWorld(player.method_5682());
        DreamStateStore.DreamOwner owner = ownerForPlayer(player);
        if (world == null || owner == null) return;
        String k = DreamDisplayState.cleanKind(kind);
        if ("corkboard".equals(k)) renderCorkboard(player.method_5682(), world, owner, true);
        else if ("whiteboard".equals(k)) renderWhiteboard(player.method_5682(), world, owner, true, true);
        else if ("script_library".equals(k)) refreshScriptLibraryForOwner(player.method_5682(), world, owner);
        else if ("case_library".equals(k)) refreshCaseLibraryForOwner(player.method_5682(), world, owner);
    }

    private static void cleanupLegacyDisplayEntities(MinecraftServer server) {
        // Repair the managed display pool first, then re-render the active boards and leaderboards.
        ManagedDreamDisplays.repair(server);
        refreshActiveCorkboards(server);
        refreshActiveWhiteboards(server);
        DreamTrialLeaderboard.refreshDisplays(server);
    }

    private static void clearOwnerDisplayEntities(MinecraftServer server, class_3218 world, DreamStateStore.DreamOwner owner) {
        if (server == null || world == null || owner == null || owner.origin() == null) return;
        // The caches are dropped before the entities, so the forced renders that follow in
        // onDreamWorldReset cannot be matched against stale signatures.
        removeOwnerDisplayCaches(owner);
        // Clear only the managed displays near this owner's Dream origin.
        ManagedDreamDisplays.clearOwnedNear(world, owner.origin(), 384.0);
    }

    /**
     * Prefixes end in ":" so only keys for exactly this owner UUID match. Hover windows are
     * cleared for all players.
     */
    private static void removeOwnerDisplayCaches(DreamStateStore.DreamOwner owner) {
        if (owner == null || owner.owner == null) return;
        String corkPrefix = "cork:" + owner.owner + ":";
        String whitePrefix = "white:" + owner.owner + ":";
        RENDER_CACHE.keySet().removeIf(key -> key.startsWith(corkPrefix) || key.startsWith(whitePrefix));
        WHITEBOARD_LINE_CACHE.keySet().removeIf(key -> key.startsWith(whitePrefix));
        clearHoverDisplays();
    }

    /**
     * Library kinds have no display tag and return null, so clearKind removes no entities for
     * them.
     */
    private static String tagForKind(String kind) {
        if ("corkboard".equals(kind)) return TAG_CORK;
        if ("whiteboard".equals(kind)) return TAG_WHITE;
        return null;
    }

    private static String legacyTagForKind(String kind) {
        if ("corkboard".equals(kind)) return LEGACY_TAG_CORK;
        if ("whiteboard".equals(kind)) return LEGACY_TAG_WHITE;
        return null;
    }

    /**
     * A null or blank tag returns before reaching clearTag.
     */
    private static void killTaggedEverywhere(MinecraftServer server, class_3218 world, String tag) {
        if (world == null || tag == null || tag.isBlank()) return;
        ManagedDreamDisplays.clearTag(world, tag);
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Newlines become \n and carriage returns are dropped.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "");
    }

    private static String snbtSingle(String s) {
        return "'" + (s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'")) + "'";
    }

    private static void run(MinecraftServer server, String command) {
        try {
            class_2168 src = server.method_3739().method_9206(4).method_9217();
            server.method_3734().method_44252(src, command);
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn("[{}] dream display command failed: {}", "clocktower_levels", t.toString());
        }
    }
}
