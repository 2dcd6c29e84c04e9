package com.example.clocktowerlevels.achievements;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.integration.LuckPermsBridge;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Manages the title prefix shown for an achievement-holding player.
 *
 * <p>The prefix is implemented as a vanilla scoreboard <em>team</em> whose
 * team-prefix is shown in tab, the above-head nametag, and the chat
 * name. One team per title id (e.g. {@code clocktower_title_decades_club})
 * is created lazily and re-used; assigning a player to a team automatically
 * removes them from any other team (Minecraft enforces "one team per player").
 *
 * <p>The team prefix appears as {@code <TitleText>} with gray brackets and
 * yellow title text. The storyteller title is shown in light purple and
 * hides the above-head nametag; other titles keep the nametag visible.
 *
 * <p>Any LuckPerms meta prefix at the legacy weight is removed whenever a
 * title is set or cleared.
 */
public final class TitleManager {

    public static final String TEAM_PREFIX = "clocktower_title_";

    // Weight of the LP prefix removed by clearLegacyLpPrefix.
    // We do not write LP metadata here.
    public static final int LEGACY_LP_PRIORITY = 100;

    private TitleManager() {}

    static {
        ClocktowerLevelsMod.LOGGER.debug(
            "[{}] TitleManager initialised (scoreboard-team mode)",
            "clocktower_levels"
        );
    }

    /**
     * True if the achievement's title hides the above-head nametag; this is
     * the case only for the storyteller title.
     */
    public static boolean hidesNameplateForTitle(Achievement a) {
        // Only the id path is compared, so a storyteller achievement from any namespace counts.
        return a != null && "storyteller".equals(a.id().method_12832());
    }

    /**
     * True if the achievement should be shown in chat/tab only and never as an
     * above-head nametag chip. Currently no title is chat-only, so this
     * always returns false.
     */
    public static boolean isChatOnlyTitle(Achievement a) {
        return false;
    }

    /**
     * Remove the player from their title team only. The saved selected title
     * is left alone so the display can be restored later.
     */
    public static void suspendTitleDisplay(MinecraftServer server, class_3222 player) {
        removeFromAnyTitleTeam(server, player);
    }

    /**
     * Set the player's selected title to the given achievement. If the
     * player has any existing title team membership it is removed; the
     * player is then added to a freshly-fetched (or freshly-created) team
     * for {@code achievement}.
     *
     * <p>Players tagged {@code clock.storyteller} only get the selection
     * saved; their team membership is not changed.
     *
     * @return true if the title was selected (false if the achievement is
     *         null or the player does not have it).
     */
    public static boolean setTitle(MinecraftServer server, class_3222 player, Achievement achievement) {
        if (achievement == null) return false;
        PlayerDataState state = PlayerDataState.get(server);
        PlayerData data = state.getOrCreate(player.method_5667());
        if (!data.hasAchievement(achievement.id())) return false;

        // Storyteller-tagged players: record the selection, but leave the
        // visible team prefix untouched.
        if (player.method_5752().contains("clock.storyteller")) {
            data.setSelectedTitle(achievement.id());
            state.method_80();
            // Drop any stale LP prefix entry at the legacy weight.
            clearLegacyLpPrefix(server, player.method_7334().getName());
            return true;
        }

        // Title teams are left before the new one is joined. Only teams starting with TEAM_PREFIX
        // are left, so "clocktower_st_" teams are not affected.
        removeFromAnyTitleTeam(server, player);

        class_269 scoreboard = server.method_3845();
        class_268 team = getOrCreateTitleTeam(scoreboard, achievement);
        scoreboard.method_1172(player.method_5820(), team);

        data.setSelectedTitle(achievement.id());
        state.method_80();
        // Clear any LP prefix entry at the legacy weight.
        clearLegacyLpPrefix(server, player.method_7334().getName());
        return true;
    }

    /**
     * Apply the storyteller nameplate directly through a per-player
     * storyteller team whose nametag is always hidden. Shows the selected
     * title if there is one, otherwise {@code <Storyteller>}.
     */
    public static void applyHiddenStorytellerTitle(MinecraftServer server, class_3222 player) {
        PlayerData data = PlayerDataState.get(server).getOrCreate(player.method_5667());
        Achievement achievement = data.getSelectedTitle() == null ? null : AchievementsRegistry.byId(data.getSelectedTitle());
        class_269 scoreboard = server.method_3845();
        // Example: "clocktower_st_" (14 characters) plus the first 12 characters of the string
        // with hyphens removed gives a 26-character name. A string shorter than 12 characters
        // after removing hyphens throws here.
        String teamName = "clocktower_st_" + player.method_5845().replace("-", "").substring(0, 12);
        class_268 team = scoreboard.method_1153(teamName);
        if (team == null) team = scoreboard.method_1171(teamName);
        class_2561 prefix;
        if (achievement != null) {
            class_124 titleColour = "storyteller".equals(achievement.id().method_12832()) ? class_124.field_1076 : class_124.field_1054;
            prefix = class_2561.method_43470("<").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(achievement.titleText()).method_27692(titleColour))
                .method_10852(class_2561.method_43470("> ").method_27692(class_124.field_1080));
        } else {
            prefix = class_2561.method_43470("<Storyteller> ").method_27692(class_124.field_1076);
        }
        // The prefix and the hidden nametag are written on every call, so an existing team always
        // reflects the current selected title.
        team.method_1138(prefix);
        team.method_1149(class_270.class_272.field_1443);
        scoreboard.method_1172(player.method_5820(), team);
    }

    /**
     * Drop the saved title and any title team membership.
     */
    public static void clearTitle(MinecraftServer server, class_3222 player) {
        removeFromAnyTitleTeam(server, player);
        PlayerData data = PlayerDataState.get(server).getOrCreate(player.method_5667());
        data.setSelectedTitle(null);
        PlayerDataState.get(server).method_80();
        clearLegacyLpPrefix(server, player.method_7334().getName());
    }

    /**
     * Re-derive title team membership for {@code player} from their
     * currently-selected title.
     */
    public static void resync(MinecraftServer server, class_3222 player) {
        // peek is used instead of getOrCreate so that resyncing a player with no record does not
        // create one.
        PlayerData data = PlayerDataState.get(server).peek(player.method_5667());
        if (data == null) return;
        // Always clear first to guarantee no stale team membership.
        removeFromAnyTitleTeam(server, player);
        if (data.getSelectedTitle() == null) return;
        if (player.method_5752().contains("clock.storyteller")) return; // storyteller marker wins

        Achievement a = AchievementsRegistry.byId(data.getSelectedTitle());
        if (a == null) {
            // Selected title references an achievement that no longer
            // exists. Drop the reference rather than leaving the
            // player in a stale team.
            data.setSelectedTitle(null);
            return;
        }

        class_269 scoreboard = server.method_3845();
        class_268 team = getOrCreateTitleTeam(scoreboard, a);
        scoreboard.method_1172(player.method_5820(), team);
    }

    // ---------- Internals ----------

    private static class_268 getOrCreateTitleTeam(class_269 scoreboard, Achievement achievement) {
        String teamName = teamNameFor(achievement);
        class_268 team = scoreboard.method_1153(teamName);
        if (team == null) {
            team = scoreboard.method_1171(teamName);
        }
        // Set the prefix every time so stale text left on an existing
        // team is refreshed.
        class_124 titleColour = hidesNameplateForTitle(achievement)
            ? class_124.field_1076
            : class_124.field_1054;
        // Example: titleText "Decades Club" gives "<Decades Club> ", with a trailing space that
        // separates the prefix from the name.
        class_2561 prefix = class_2561.method_43470("<").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(achievement.titleText()).method_27692(titleColour))
            .method_10852(class_2561.method_43470("> ").method_27692(class_124.field_1080));
        team.method_1138(prefix);
        team.method_1149(
            hidesNameplateForTitle(achievement)
                ? class_270.class_272.field_1443
                : class_270.class_272.field_1442
        );
        return team;
    }

    private static String teamNameFor(Achievement achievement) {
        String path = achievement.id().method_12832();
        // Only the path is used, so achievements with the same path in different namespaces share
        // one team.
        return TEAM_PREFIX + path;
    }

    private static void removeFromAnyTitleTeam(MinecraftServer server, class_3222 player) {
        class_269 scoreboard = server.method_3845();
        class_268 currentTeam = scoreboard.method_1164(player.method_5820());
        // Teams that do not start with TEAM_PREFIX, including per-player storyteller teams, are
        // never left here.
        if (currentTeam != null && currentTeam.method_1197().startsWith(TEAM_PREFIX)) {
            scoreboard.method_1157(player.method_5820(), currentTeam);
        }
    }

    /**
     * Tells LuckPerms, via a console command, to delete any per-user meta
     * prefix at the legacy weight.
     */
    private static void clearLegacyLpPrefix(MinecraftServer server, String playerName) {
        // Example command: "lp user Alex meta unsetprefix 100". It runs on every set or clear,
        // even when no such prefix exists.
        LuckPermsBridge.runConsoleCommand(
            server,
            "lp user " + playerName + " meta unsetprefix " + LEGACY_LP_PRIORITY
        );
    }
}
