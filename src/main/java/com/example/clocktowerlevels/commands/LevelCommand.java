package com.example.clocktowerlevels.commands;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.Achievement;
import com.example.clocktowerlevels.achievements.AchievementsManager;
import com.example.clocktowerlevels.achievements.AchievementsRegistry;
import com.example.clocktowerlevels.achievements.ParkourChallengeState;
import com.example.clocktowerlevels.achievements.TitleManager;
import com.example.clocktowerlevels.book.AchievementsBook;
import com.example.clocktowerlevels.casefile.CaseFileManager;
import com.example.clocktowerlevels.cosmetics.Cosmetic;
import com.example.clocktowerlevels.cosmetics.CosmeticsRegistry;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.DelayedTasks;
import com.example.clocktowerlevels.feedback.GameResult;
import com.example.clocktowerlevels.feedback.PlayerEntry;
import com.example.clocktowerlevels.feedback.PlayerFeedback;
import com.example.clocktowerlevels.game.GameEvents;
import com.example.clocktowerlevels.game.flow.FlowOrchestrator;
import com.example.clocktowerlevels.game.flow.GamePhase;
import com.example.clocktowerlevels.game.flow.GameState;
import com.example.clocktowerlevels.game.flow.MapVoteBook;
import com.example.clocktowerlevels.game.flow.RecoveryState;
import com.example.clocktowerlevels.game.maps.BotcMap;
import com.example.clocktowerlevels.game.maps.ClockMapSetup;
import com.example.clocktowerlevels.game.maps.DynamicAutoroomTracker;
import com.example.clocktowerlevels.game.maps.MapCatalogState;
import com.example.clocktowerlevels.game.maps.MapDeathCutscene;
import com.example.clocktowerlevels.game.maps.MapResetter;
import com.example.clocktowerlevels.game.maps.MapSpawnState;
import com.example.clocktowerlevels.game.night.NightTeleportState;
import com.example.clocktowerlevels.integration.LuckPermsBridge;
import com.example.clocktowerlevels.integration.LuckPermsPermissionBridge;
import com.example.clocktowerlevels.leaderboard.LeaderboardState;
import com.example.clocktowerlevels.leaderboard.LeaderboardTracker;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;
import com.example.clocktowerlevels.xp.XpManager;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_2232;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class LevelCommand {
    private static final SimpleCommandExceptionType NO_TARGETS =
            new SimpleCommandExceptionType(class_2561.method_43470("No matching players."));
    private static final SimpleCommandExceptionType UNKNOWN_COSMETIC =
            new SimpleCommandExceptionType(class_2561.method_43470("Unknown cosmetic id."));
    private static final SimpleCommandExceptionType UNKNOWN_ACHIEVEMENT =
            new SimpleCommandExceptionType(class_2561.method_43470("Unknown achievement id."));

    private LevelCommand() {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            dispatcher.register(class_2170.method_9247("clevel")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))

                    .then(class_2170.method_9247("get")
                            .then(class_2170.method_9244("targets", class_2191.method_9329())
                                    .executes(LevelCommand::cmdGet)))

                    .then(class_2170.method_9247("addxp")
                            .then(class_2170.method_9244("targets", class_2191.method_9329())
                                    .then(class_2170.method_9244("amount", LongArgumentType.longArg())
                                            .executes(LevelCommand::cmdAddXp))))

                    .then(class_2170.method_9247("setlevel")
                            .then(class_2170.method_9244("targets", class_2191.method_9329())
                                    .then(class_2170.method_9244("level", IntegerArgumentType.integer(0))
                                            .executes(LevelCommand::cmdSetLevel))))

                    .then(class_2170.method_9247("reset")
                            .then(class_2170.method_9244("targets", class_2191.method_9329())
                                    .executes(LevelCommand::cmdReset)))

                    .then(class_2170.method_9247("resync")
                            .then(class_2170.method_9244("targets", class_2191.method_9329())
                                    .executes(LevelCommand::cmdResync)))

                    .then(class_2170.method_9247("cosmetics")
                            .then(class_2170.method_9247("list").executes(LevelCommand::cmdCosmeticsList))
                            .then(class_2170.method_9247("unlock")
                                    .then(class_2170.method_9244("targets", class_2191.method_9329())
                                            .then(class_2170.method_9244("cosmetic", class_2232.method_9441())
                                                    .executes(LevelCommand::cmdCosmeticsUnlock))))
                            .then(class_2170.method_9247("revoke")
                                    .then(class_2170.method_9244("targets", class_2191.method_9329())
                                            .then(class_2170.method_9244("cosmetic", class_2232.method_9441())
                                                    .executes(LevelCommand::cmdCosmeticsRevoke)))))

                    .then(class_2170.method_9247("achievements")
                            .then(class_2170.method_9247("list").executes(LevelCommand::cmdAchievementsList))
                            .then(class_2170.method_9247("grant")
                                    .then(class_2170.method_9244("targets", class_2191.method_9329())
                                            .then(class_2170.method_9244("id", class_2232.method_9441())
                                                    .executes(LevelCommand::cmdAchievementsGrant))))
                            .then(class_2170.method_9247("revoke")
                                    .then(class_2170.method_9244("targets", class_2191.method_9329())
                                            .then(class_2170.method_9244("id", class_2232.method_9441())
                                                    .executes(LevelCommand::cmdAchievementsRevoke))))
                            .then(class_2170.method_9247("reset")
                                    .then(class_2170.method_9244("targets", class_2191.method_9329())
                                            .executes(LevelCommand::cmdAchievementsReset))))

                    .then(class_2170.method_9247("lp")
                            .then(class_2170.method_9247("setup").executes(LevelCommand::cmdLpSetup))
                            .then(class_2170.method_9247("status").executes(LevelCommand::cmdLpStatus)))

                    // Operator shortcut: starts a fresh BOTC vote immediately
                    // (auto-resets if not in LOBBY).
                    .then(class_2170.method_9247("newgame")
                            .executes(LevelCommand::cmdNewGame))

                    // Operator/testing command that reveals each seated
                    // grimoire player's role, read from the clock datapack
                    // role storage and the grimoire assignments.
                    .then(class_2170.method_9247("revealroles")
                            .executes(LevelCommand::cmdRevealRoles))

                    // Operator/testing preview of the map-sign phase HUD.
                    .then(class_2170.method_9247("phasehud")
                            .then(class_2170.method_9247("day")
                                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(0))
                                            .executes(ctx -> cmdPhaseHud(ctx, "day", IntegerArgumentType.getInteger(ctx, "number")))))
                            .then(class_2170.method_9247("night")
                                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(0))
                                            .executes(ctx -> cmdPhaseHud(ctx, "night", IntegerArgumentType.getInteger(ctx, "number")))))
                            .then(class_2170.method_9247("clear")
                                    .executes(ctx -> cmdPhaseHud(ctx, "clear", 0))))

                    // Self-promotion to Storyteller: runs the datapack's
                    // set-self-storyteller function and randomly seats the
                    // other players in the same map.
                    .then(class_2170.method_9247("storyteller")
                            .executes(LevelCommand::cmdBecomeStoryteller))

                    // Operator shortcut: become a secondary storyteller while
                    // inside a map dimension. Unlike /clevel storyteller this
                    // does not change the seating.
                    .then(class_2170.method_9247("storyteller2")
                            .executes(LevelCommand::cmdBecomeSecondaryStoryteller))

                    // Operator shortcut: return the calling player to normal
                    // town state.
                    .then(class_2170.method_9247("town")
                            .executes(LevelCommand::cmdBecomeTown))

                    // Start a game on the given map without a vote.
                    .then(class_2170.method_9247("forcestart")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestAllMaps)
                                    .executes(LevelCommand::cmdForceStart)))

                    .then(class_2170.method_9247("lobby")
                            .executes(LevelCommand::cmdReturnToLobby))

                    .then(class_2170.method_9247("forceend")
                            .executes(LevelCommand::cmdForceEnd))

                    .then(class_2170.method_9247("wipeinv")
                            .executes(LevelCommand::cmdWipeInv))

                    .then(class_2170.method_9247("status")
                            .executes(LevelCommand::cmdStatus))

                    .then(class_2170.method_9247("setlobbyspawn")
                            .executes(LevelCommand::cmdSetLobbySpawn))

                    .then(class_2170.method_9247("stbook")
                            .executes(LevelCommand::cmdStorytellerBook))

                    .then(class_2170.method_9247("mapdeath")
                            .then(class_2170.method_9247("execute")
                                    .executes(ctx -> cmdMapDeathRun(ctx, false)))
                            .then(class_2170.method_9247("survive")
                                    .executes(ctx -> cmdMapDeathRun(ctx, true))))

                    // Per-map setup commands.
                    .then(class_2170.method_9247("map")
                            .then(class_2170.method_9247("list")
                                    .executes(LevelCommand::cmdMapList))
                            .then(class_2170.method_9247("votebook")
                                    .executes(LevelCommand::cmdMapVoteBook))
                            .then(class_2170.method_9247("refreshvote")
                                    .executes(LevelCommand::cmdMapRefreshVoteBooks))
                            .then(class_2170.method_9247("add")
                                    .then(class_2170.method_9244("slot", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestDisabledMapSlots)
                                            .then(class_2170.method_9244("displayName", StringArgumentType.greedyString())
                                                    .executes(LevelCommand::cmdMapAdd))))
                            .then(class_2170.method_9247("rename")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .then(class_2170.method_9244("displayName", StringArgumentType.greedyString())
                                                    .executes(LevelCommand::cmdMapRename))))
                            .then(class_2170.method_9247("enable")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(ctx -> cmdMapSetVoting(ctx, true))))
                            .then(class_2170.method_9247("disable")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(ctx -> cmdMapSetVoting(ctx, false))))
                            .then(class_2170.method_9247("goto")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapGoto)))
                            .then(class_2170.method_9247("setupkit")
                                    .executes(LevelCommand::cmdMapSetupKit))
                            .then(class_2170.method_9247("newroom")
                                    .executes(LevelCommand::cmdMapNewRoom))
                            .then(class_2170.method_9247("rooms")
                                    .executes(LevelCommand::cmdMapRoomStatus))
                            .then(class_2170.method_9247("roomstatus")
                                    .executes(LevelCommand::cmdMapRoomStatus))
                            .then(class_2170.method_9247("fixvc")
                                    .executes(LevelCommand::cmdMapFixVoiceGroups))
                            .then(class_2170.method_9247("removeroom")
                                    .executes(LevelCommand::cmdMapRemoveRoom))
                            .then(class_2170.method_9247("death")
                                    .then(class_2170.method_9247("execute")
                                            .executes(ctx -> cmdMapDeathRun(ctx, false)))
                                    .then(class_2170.method_9247("survive")
                                            .executes(ctx -> cmdMapDeathRun(ctx, true)))
                                    .then(class_2170.method_9247("set")
                                            .then(class_2170.method_9247("audience")
                                                    .executes(ctx -> cmdMapDeathSet(ctx, "audience")))
                                            .then(class_2170.method_9247("plank")
                                                    .executes(ctx -> cmdMapDeathSet(ctx, "plank")))
                                            .then(class_2170.method_9247("return")
                                                    .executes(ctx -> cmdMapDeathSet(ctx, "return")))
                                            .then(class_2170.method_9247("plankblock")
                                                    .executes(LevelCommand::cmdMapDeathSetPlankBlock)))
                                    // Short aliases for the death cutscene setup commands.
                                    .then(class_2170.method_9247("setaudience")
                                            .executes(ctx -> cmdMapDeathSet(ctx, "audience")))
                                    .then(class_2170.method_9247("addaudience")
                                            .executes(LevelCommand::cmdMapDeathAddAudience))
                                    .then(class_2170.method_9247("clearaudience")
                                            .executes(LevelCommand::cmdMapDeathClearAudience))
                                    .then(class_2170.method_9247("setplank")
                                            .executes(ctx -> cmdMapDeathSet(ctx, "plank")))
                                    .then(class_2170.method_9247("setreturn")
                                            .executes(ctx -> cmdMapDeathSet(ctx, "return")))
                                    .then(class_2170.method_9247("setplankblock")
                                            .executes(LevelCommand::cmdMapDeathSetPlankBlock))
                                    .then(class_2170.method_9247("status")
                                            .executes(LevelCommand::cmdMapDeathStatus))
                                    .then(class_2170.method_9247("clear")
                                            .executes(LevelCommand::cmdMapDeathClear))
                                    .then(class_2170.method_9247("testexecute")
                                            .executes(ctx -> cmdMapDeathRun(ctx, false)))
                                    .then(class_2170.method_9247("testsurvive")
                                            .executes(ctx -> cmdMapDeathRun(ctx, true))))
                            .then(class_2170.method_9247("roomkit")
                                    .then(class_2170.method_9244("room", StringArgumentType.word())
                                            .executes(LevelCommand::cmdMapRoomKit)))
                            .then(class_2170.method_9247("saveclock")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapSaveClock)))
                            .then(class_2170.method_9247("activate")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapActivateClock)))
                            .then(class_2170.method_9247("clearrooms")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapClearRooms)))
                            .then(class_2170.method_9247("clearsetup")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapClearSetup)))
                            .then(class_2170.method_9247("finish")
                                    .then(class_2170.method_9244("map", StringArgumentType.word())
                                            .suggests(LevelCommand::suggestAllMaps)
                                            .executes(LevelCommand::cmdMapFinish))))

                    // Operator placement of the lobby leaderboards and the
                    // parkour checkpoint.
                    .then(class_2170.method_9247("set")
                            .then(class_2170.method_9247("leaderboard")
                                    .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.TITLE))
                                    .then(class_2170.method_9247("win")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.WINS)))
                                    .then(class_2170.method_9247("wins")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.WINS)))
                                    .then(class_2170.method_9247("streak")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.STREAK)))))
                    .then(class_2170.method_9247("parkour")
                            .then(class_2170.method_9247("set")
                                    .executes(ctx -> cmdParkourSet(ctx, 1))
                                    .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 10))
                                            .executes(ctx -> cmdParkourSet(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                            .then(class_2170.method_9247("clear")
                                    .executes(LevelCommand::cmdParkourClear))
                            .then(class_2170.method_9247("info")
                                    .executes(LevelCommand::cmdParkourInfo)))
                    .then(class_2170.method_9247("leaderboard")
                            .then(class_2170.method_9247("set")
                                    .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.TITLE))
                                    .then(class_2170.method_9247("win")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.WINS)))
                                    .then(class_2170.method_9247("wins")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.WINS)))
                                    .then(class_2170.method_9247("streak")
                                            .executes(ctx -> cmdLeaderboardSet(ctx, LeaderboardState.Kind.STREAK))))
                            .then(class_2170.method_9247("clear")
                                    .executes(LevelCommand::cmdLeaderboardClear))
                            .then(class_2170.method_9247("refresh")
                                    .executes(LevelCommand::cmdLeaderboardRefresh)))

                    // Exact-seat night teleport helpers.
                    .then(class_2170.method_9247("night")
                            .then(class_2170.method_9247("set-tp")
                                    .then(class_2170.method_9244("seat", StringArgumentType.word())
                                            .suggests((c, b) -> {
                                                for (int i = 1; i <= 12; i++) b.suggest("player" + i);
                                                return b.buildFuture();
                                            })
                                            .executes(LevelCommand::cmdNightSetTp)))
                            .then(class_2170.method_9247("teleport")
                                    .executes(LevelCommand::cmdNightTeleport)))

                    .then(class_2170.method_9247("setmapspawn")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestAllMaps)
                                    .executes(LevelCommand::cmdSetMapSpawn)))

                    .then(class_2170.method_9247("listmapspawns")
                            .executes(LevelCommand::cmdListMapSpawns))

                    .then(class_2170.method_9247("snapshot")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestAllMaps)
                                    .executes(LevelCommand::cmdSnapshot)))

                    .then(class_2170.method_9247("resetmap")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestAllMaps)
                                    .executes(LevelCommand::cmdResetMap)))

                    .then(class_2170.method_9247("hardreset")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestAllMaps)
                                    .executes(LevelCommand::cmdHardReset)))

                    // Operator convenience: `/clevel vote <map>` works the same as
                    // `/cvote <map>` but is gated behind the /clevel permission
                    // like the rest of /clevel. Most players should use /cvote.
                    .then(class_2170.method_9247("vote")
                            .then(class_2170.method_9244("map", StringArgumentType.word())
                                    .suggests(LevelCommand::suggestVotingMaps)
                                    .executes(LevelCommand::cmdVoteOpFallback)))

                    // Manual game-end commands. Auto-detect (no winners list)
                    // uses the team recorded for each grimoire seat; an explicit
                    // winners list overrides it.
                    .then(class_2170.method_9247("endgame")
                            .then(class_2170.method_9247("good")
                                    .executes(ctx -> cmdEndGameAutoDetect(ctx, GameResult.GOOD_WINS))
                                    .then(class_2170.method_9247("winners")
                                            .then(class_2170.method_9244("winners", class_2186.method_9308())
                                                    .executes(ctx -> cmdEndGameExplicit(ctx, GameResult.GOOD_WINS)))))
                            .then(class_2170.method_9247("evil")
                                    .executes(ctx -> cmdEndGameAutoDetect(ctx, GameResult.EVIL_WINS))
                                    .then(class_2170.method_9247("winners")
                                            .then(class_2170.method_9244("winners", class_2186.method_9308())
                                                    .executes(ctx -> cmdEndGameExplicit(ctx, GameResult.EVIL_WINS)))))
                            .then(class_2170.method_9247("draw")
                                    .executes(LevelCommand::cmdEndGameDraw)))
            );
            // Short alias for /clevel storyteller. Both invoke the same
            // cmdBecomeStoryteller.
            dispatcher.register(class_2170.method_9247("st")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdBecomeStoryteller));

            // Uppercase Storyteller aliases for users who type the role in caps.
            dispatcher.register(class_2170.method_9247("ST")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdBecomeStoryteller));

            dispatcher.register(class_2170.method_9247("st2")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdBecomeSecondaryStoryteller));

            dispatcher.register(class_2170.method_9247("ST2")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdBecomeSecondaryStoryteller));

            dispatcher.register(class_2170.method_9247("stbook")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdStorytellerBook));

            dispatcher.register(class_2170.method_9247("town")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdBecomeTown));

            dispatcher.register(class_2170.method_9247("lobby")
                    .requires(src -> LuckPermsPermissionBridge.has(
                            src, "clocktower_levels.command.clevel", 2))
                    .executes(LevelCommand::cmdReturnToLobby));

            // Shortcut for /clevel newgame; also open to players who have
            // earned the storyteller achievement (see canUseNewGameShortcut).
            dispatcher.register(class_2170.method_9247("newgame")
                    .requires(LevelCommand::canUseNewGameShortcut)
                    .executes(LevelCommand::cmdNewGame));

            // Public `/cvote` shortcut so players don't need the /clevel
            // permission. Routes to the same recordVote logic as the
            // operator /clevel vote fallback.
            dispatcher.register(class_2170.method_9247("cvote")
                    .then(class_2170.method_9244("map", StringArgumentType.word())
                            .suggests(LevelCommand::suggestVotingMaps)
                            .executes(LevelCommand::cmdVotePublic)));
        });
        ClocktowerLevelsMod.LOGGER.info("[{}] /clevel commands registered",
                "clocktower_levels");
    }

    private static boolean canUseNewGameShortcut(class_2168 src) {
        if (LuckPermsPermissionBridge.has(src, "clocktower_levels.command.clevel", 2)) {
            return true;
        }
        try {
            if (!(src.method_9228() instanceof class_3222 player)) {
                return false;
            }
            PlayerData data = PlayerDataState.get(src.method_9211()).peek(player.method_5667());
            return data != null && data.hasAchievement(class_2960.method_60655("clocktower_levels", "storyteller"));
        } catch (Throwable ignored) {
            return false;
        }
    }
    // ===== Suggestion providers =====

    /** Suggests every known map id, including disabled slots. */
    private static CompletableFuture<Suggestions> suggestAllMaps(
            CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
        for (BotcMap m : BotcMap.allIncludingDisabled(ctx.getSource().method_9211())) builder.suggest(m.id);
        return builder.buildFuture();
    }

    /** Suggests only maps enabled for voting. Used by the voting commands. */
    private static CompletableFuture<Suggestions> suggestVotingMaps(
            CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
        for (BotcMap m : BotcMap.all(ctx.getSource().method_9211())) builder.suggest(m.id);
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestDisabledMapSlots(
            CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
        for (BotcMap m : BotcMap.allIncludingDisabled(ctx.getSource().method_9211())) {
            if (!m.builtIn && !m.votingEnabled) builder.suggest(m.id);
        }
        return builder.buildFuture();
    }

    private static BotcMap mapArgument(CommandContext<class_2168> ctx) {
        return BotcMap.byId(ctx.getSource().method_9211(), StringArgumentType.getString(ctx, "map"));
    }

    private static class_2561 unknownMapMessage(MinecraftServer server, String mapId) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (BotcMap m : BotcMap.allIncludingDisabled(server)) {
            if (shown++ > 0) sb.append(", ");
            sb.append(m.id);
            if (shown >= 12) {
                sb.append(", ...");
                break;
            }
        }
        return class_2561
                .method_43470("Unknown map: " + mapId + ". Use /clevel map list. Known slots include: " + sb)
                .method_27692(class_124.field_1061);
    }

    private static String safeMapRoomName(String raw) {
        if (raw == null) return "room";
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (s.isBlank()) return "room";
        return s.length() > 48 ? s.substring(0, 48) : s;
    }

    // ===== Implementations =====

    private static int cmdGet(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int shown = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            String name = p.getName();
            CommandReply.to(src,
                    PlayerFeedback.formatStatsLine(name, data));
            shown++;
        }
        return shown;
    }

    private static int cmdAddXp(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        long amount = LongArgumentType.getLong(ctx, "amount");
        Collection<GameProfile> targets = profiles(ctx);
        int count = 0;
        for (GameProfile p : targets) {
            int newLevel = XpManager.addXp(src.method_9211(), p.getId(), amount, "Admin grant");
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470("Awarded " + amount + " XP to " + name + " (now L" + newLevel + ")"));
            count++;
        }
        return count;
    }

    private static int cmdSetLevel(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        int level = IntegerArgumentType.getInteger(ctx, "level");
        Collection<GameProfile> targets = profiles(ctx);
        int count = 0;
        for (GameProfile p : targets) {
            XpManager.setLevel(src.method_9211(), p.getId(), level);
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470("Set " + name + " to L" + level));
            count++;
        }
        return count;
    }

    private static int cmdReset(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            data.reset();
            state.method_80();
            XpManager.setLevel(src.method_9211(), p.getId(), 0);
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470("Reset " + name).method_27692(class_124.field_1054));
            count++;
        }
        return count;
    }

    private static int cmdResync(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            LuckPermsBridge.setGroupForLevel(src.method_9211(), p.getName(), data.getLevel());
            String name = p.getName();
            int level = data.getLevel();
            CommandReply.admin(src,
                    class_2561.method_43470("Resynced " + name + " (L" + level + ")"));
            count++;
        }
        return count;
    }

    private static int cmdCosmeticsList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        for (Cosmetic c : CosmeticsRegistry.all()) {
            CommandReply.to(src,
                    class_2561.method_43470(c.id().toString() + " — L" + c.unlockAtLevel() + " — ")
                            .method_10852(c.displayName()));
        }
        return CosmeticsRegistry.all().size();
    }

    private static int cmdCosmeticsUnlock(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_2960 cosmeticId = ctx.getArgument("cosmetic", class_2960.class);
        if (CosmeticsRegistry.byId(cosmeticId) == null) throw UNKNOWN_COSMETIC.create();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            boolean changed = data.unlockCosmetic(cosmeticId);
            if (changed) state.method_80();
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470((changed ? "Unlocked " : "Already had ") + cosmeticId + " for " + name));
            count++;
        }
        return count;
    }

    private static int cmdCosmeticsRevoke(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_2960 cosmeticId = ctx.getArgument("cosmetic", class_2960.class);
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            boolean changed = data.revokeCosmetic(cosmeticId);
            if (changed) state.method_80();
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470((changed ? "Revoked " : "Already lacked ") + cosmeticId + " from " + name));
            count++;
        }
        return count;
    }

    private static int cmdAchievementsList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        for (Achievement a : AchievementsRegistry.all()) {
            CommandReply.to(src,
                    class_2561.method_43470(a.id().toString() + " — ")
                            .method_27692(class_124.field_1080)
                            .method_10852(a.displayName().method_27661().method_27692(class_124.field_1065))
                            .method_10852(class_2561.method_43470(" — ").method_27692(class_124.field_1080))
                            .method_10852(a.description().method_27661().method_27692(class_124.field_1080))
            );
        }
        return AchievementsRegistry.all().size();
    }

    private static int cmdAchievementsGrant(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_2960 id = ctx.getArgument("id", class_2960.class);
        if (AchievementsRegistry.byId(id) == null) throw UNKNOWN_ACHIEVEMENT.create();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            boolean changed = data.unlockAchievement(id);
            if (changed) {
                AchievementsManager.rewardAchievementGold(src.method_9211(), p.getId(), data);
                state.method_80();
            }
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470((changed ? "Granted " : "Already had ") + id + " to " + name));
            count++;
        }
        return count;
    }

    private static int cmdAchievementsRevoke(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_2960 id = ctx.getArgument("id", class_2960.class);
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            boolean wasSelected = id.equals(data.getSelectedTitle());
            boolean changed = data.revokeAchievement(id);
            if (changed) state.method_80();
            String name = p.getName();
            class_3222 online = src.method_9211().method_3760().method_14602(p.getId());
            if (changed && online != null && wasSelected) {
                TitleManager.clearTitle(src.method_9211(), online);
            }
            CommandReply.admin(src,
                    class_2561.method_43470((changed ? "Revoked " : "Didn't have ") + id + " from " + name));
            count++;
        }
        return count;
    }

    private static int cmdAchievementsReset(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Collection<GameProfile> targets = profiles(ctx);
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int count = 0;
        for (GameProfile p : targets) {
            PlayerData data = state.getOrCreate(p.getId());
            data.clearAchievements();
            state.method_80();
            class_3222 online = src.method_9211().method_3760().method_14602(p.getId());
            if (online != null) TitleManager.clearTitle(src.method_9211(), online);
            String name = p.getName();
            CommandReply.admin(src,
                    class_2561.method_43470("Cleared all achievements for " + name)
                            .method_27692(class_124.field_1054));
            count++;
        }
        return count;
    }

    /**
     * `/clevel lp setup`. Creates `levelN` groups for every level 0..50,
     * parents each one to the previous (level0 → default), and appends them
     * to the `clocktower_levels` LuckPerms track.
     *
     * <p>Every LP command is dispatched as the server console.
     *
     * <p>Returns the number of LP commands dispatched (three per group plus
     * one for createtrack and one for the track clear).
     */
    private static int cmdLpSetup(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        int commands = 0;
        // Create the track and clear it before appending the groups.
        LuckPermsBridge.runConsoleCommand(server,
                "lp createtrack clocktower_levels");
        commands++;
        LuckPermsBridge.runConsoleCommand(server,
                "lp track clocktower_levels clear");
        commands++;
        for (int lvl = 0; lvl <= 50; lvl++) {
            String groupName = String.format("level%d", lvl);
            LuckPermsBridge.runConsoleCommand(server,
                    "lp creategroup " + groupName);
            commands++;
            if (lvl == 0) {
                LuckPermsBridge.runConsoleCommand(server,
                        "lp group " + groupName + " parent add default");
            } else {
                String parent = String.format("level%d", lvl - 1);
                LuckPermsBridge.runConsoleCommand(server,
                        "lp group " + groupName + " parent add " + parent);
            }
            commands++;
            LuckPermsBridge.runConsoleCommand(server,
                    "lp track clocktower_levels append " + groupName);
            commands++;
        }
        CommandReply.admin(src,
                class_2561.method_43470("Sent ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(String.valueOf(commands)).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(" LuckPerms setup commands for level0-level50 on track 'clocktower_levels'.")
                                .method_27692(class_124.field_1060)));
        CommandReply.to(src,
                class_2561.method_43470("Next: run the bundled LuckPerms command script to add suffixes, storyteller perms and particle unlocks.")
                        .method_27692(class_124.field_1080));
        return commands;
    }

    /**
     * `/clevel lp status`. Shows the integration's effective
     * config. No mutation.
     */
    private static int cmdLpStatus(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        CommandReply.to(src,
                class_2561.method_43470("LuckPerms integration:").method_27692(class_124.field_1065));
        CommandReply.to(src,
                class_2561.method_43470("  Group format:  ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("level%d")
                                .method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("  Max level:     ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(String.valueOf(50))
                                .method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("  LP track:      ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("clocktower_levels")
                                .method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("  Resync on join: ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(String.valueOf(true))
                                .method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("To bulk-create level groups: ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("/clevel lp setup").method_27692(class_124.field_1075)));
        return 1;
    }

    // ===== Storyteller, seating and role reveal =====

    private static int cmdBecomeStoryteller(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Run /clevel storyteller after the game map has loaded and you are inside a BOTC map dimension.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        if (!ClockMapSetup.activate(src.method_9211(), map)) {
            CommandReply.to(src,
                    class_2561.method_43470("Warning: no saved Clocktower board setup for " + map.displayName + ".")
                            .method_27692(class_124.field_1054));
        }
        runAs(player, "function clock:set-self-storyteller");
        runAs(player, "gamemode creative @s");
        if (!player.method_5752().contains("clock.socialspy-on")) {
            runAs(player, "socialspy all");
            runAs(player, "tag @s add clock.socialspy-on");
        }
        setCosmeticPetsSuppressed(src.method_9211(), player.method_5667(), true);
        TitleManager.applyHiddenStorytellerTitle(src.method_9211(), player);
        AchievementsBook.removeExistingBooks(player);
        AchievementsManager.grantAchievementIfMissing(src.method_9211(), player.method_5667(),
                player.method_7334().getName(), "storyteller");
        int seated = assignRandomSeats(src, player, map);
        runServer(src.method_9211(), "scoreboard players set #clock:seats clock.num " + seated);
        runServer(src.method_9211(), "data modify storage clock:book state set value \"setup\"");
        runAs(player, "function clock:give-storyteller-books");
        CommandReply.admin(src,
                class_2561.method_43470("You are now the Storyteller. ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470("Randomly assigned " + seated + " player seat"
                                + (seated == 1 ? "" : "s") + ".").method_27692(class_124.field_1060)));
        return Math.max(1, seated);
    }

    private static int cmdBecomeSecondaryStoryteller(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Run /clevel storyteller2 after you are inside a BOTC map dimension.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        if (!ClockMapSetup.activate(src.method_9211(), map)) {
            CommandReply.to(src,
                    class_2561.method_43470("Warning: no saved Clocktower board setup for " + map.displayName + ".")
                            .method_27692(class_124.field_1054));
        }
        runAs(player, "function clock:set-self-storyteller2");
        runAs(player, "gamemode creative @s");
        if (!player.method_5752().contains("clock.socialspy-on")) {
            runAs(player, "socialspy all");
            runAs(player, "tag @s add clock.socialspy-on");
        }
        setCosmeticPetsSuppressed(src.method_9211(), player.method_5667(), true);
        TitleManager.applyHiddenStorytellerTitle(src.method_9211(), player);
        AchievementsBook.removeExistingBooks(player);
        AchievementsManager.grantAchievementIfMissing(src.method_9211(), player.method_5667(),
                player.method_7334().getName(), "storyteller");
        CommandReply.admin(src,
                class_2561.method_43470("You are now Storyteller 2 for ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(". Seat assignment was not changed.")
                                .method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdBecomeTown(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        runAs(player, "function clock:set-self-town");
        if (player.method_5752().contains("clock.socialspy-on")) {
            runAs(player, "socialspy none");
            runAs(player, "tag @s remove clock.socialspy-on");
        }
        setCosmeticPetsSuppressed(src.method_9211(), player.method_5667(), false);
        TitleManager.resync(src.method_9211(), player);
        AchievementsBook.giveOrRefresh(player);
        CommandReply.admin(src,
                class_2561.method_43470(player.method_7334().getName() + " is now a normal town player. ")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470("They are not automatically given a seat; rerun /clevel storyteller to reshuffle seats if needed.")
                                .method_27692(class_124.field_1080)));
        return 1;
    }

    /**
     * Clears seat and game tags for everyone in the storyteller's world, then
     * shuffles the non-storyteller players into up to 12 seats.
     */
    private static int assignRandomSeats(class_2168 src, class_3222 storyteller, BotcMap map) {
        MinecraftServer server = src.method_9211();
        ServerWorldRef worldRef = new ServerWorldRef(storyteller.method_51469());
        List<class_3222> candidates = new ArrayList<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_51469() != worldRef.world() || p == storyteller
                    || p.method_5752().contains("clock.storyteller")) continue;
            candidates.add(p);
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_51469() != worldRef.world()) continue;
            clearSeatTags(p);
            if (!p.method_5752().contains("clock.storyteller")) {
                runAs(p, "tag @s remove clock.traveller");
                runAs(p, "tag @s remove clock.traveller-exiled");
                runAs(p, "tag @s remove clock.dead");
                runAs(p, "tag @s remove clock.dead-voted");
                runAs(p, "tag @s remove clock.nominated");
                runAs(p, "tag @s remove clock.marked");
                runAs(p, "tag @s remove clock.nominated-today");
                runAs(p, "tag @s remove clock.voted-today");
                runAs(p, "tag @s remove clock.yes-voted-today");
                runAs(p, "function clock:clear-player-nomination-vote-tags");
            }
        }
        clearGrimoirePlayerNames(server);
        runServer(server, "function clock:reset-day-tracking");
        runServer(server, "function clock:reset-game-tracking");
        Collections.shuffle(candidates);
        int seats = Math.min(12, candidates.size());
        runServer(server, "scoreboard players set #clock:seats clock.num " + seats);
        for (int i = 0; i < seats; i++) {
            class_3222 p = candidates.get(i);
            int seat = i + 1;
            String slot = "player" + seat;
            runAs(p, "tag @s add clock." + slot);
            runAs(p, "team join clock.main");
            setGrimoirePlayerName(server, slot, p.method_7334().getName());
            runAs(p, "function clock:give-town-books");
            TitleManager.resync(server, p);
            AchievementsBook.giveOrRefresh(p);
        }
        runServer(server, "function clock:update-signs");
        CommandReply.to(src,
                class_2561.method_43470("Seat order for ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(":").method_27692(class_124.field_1065)));
        for (int i = 0; i < seats; i++) {
            CommandReply.to(src,
                    class_2561.method_43470("  player" + (i + 1) + ": ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(candidates.get(i).method_7334().getName())
                                    .method_27692(class_124.field_1075)));
        }
        if (candidates.size() > 12) {
            CommandReply.to(src,
                    class_2561.method_43470("Only 12 player seats exist. " + (candidates.size() - 12)
                            + " extra player(s) were not seated.").method_27692(class_124.field_1061));
        }
        return seats;
    }

    private record ServerWorldRef(class_3218 world) {}

    private static BotcMap mapForWorld(class_3222 player) {
        class_5321<class_1937> key = player.method_51469().method_27983();
        MinecraftServer server = player.method_5682();
        Iterable<BotcMap> maps = server == null ? BotcMap.allRegistered() : BotcMap.allIncludingDisabled(server);
        for (BotcMap map : maps) {
            if (map.worldKey.equals(key)) return map;
        }
        return null;
    }

    private static BotcMap mapForSourceOrCurrent(class_2168 src) {
        if (src.method_9228() instanceof class_3222 player) {
            BotcMap fromWorld = mapForWorld(player);
            if (fromWorld != null) return fromWorld;
        }
        return GameState.get().currentMap();
    }

    private static void clearSeatTags(class_3222 player) {
        for (int i = 1; i <= 12; i++) {
            runAs(player, "tag @s remove clock.player" + i);
        }
    }

    private static void clearGrimoirePlayerNames(MinecraftServer server) {
        for (int i = 1; i <= 12; i++) {
            runServer(server, "data remove storage clock:grimoire players.player" + i + ".mc_name");
        }
    }

    private static void setGrimoirePlayerName(MinecraftServer server, String slot, String playerName) {
        runServer(server,
                "data merge storage clock:grimoire {players:{" + slot + ":{mc_name:\"" + safeMinecraftName(playerName)
                        + "\"}}}");
    }

    /** Only plain Minecraft names are written into the command string. */
    private static String safeMinecraftName(String name) {
        if (name != null && name.matches("[A-Za-z0-9_]{1,16}")) return name;
        return "Player";
    }

    /** Runs a command as the player at permission level 4, with output suppressed. */
    private static void runAs(class_3222 player, String command) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;
        server.method_3734().method_44252(server.method_3739()
                .method_9232(player)
                .method_9208(player.method_19538())
                .method_9227(player.method_51469())
                .method_9217()
                .method_9206(4), command);
    }

    private static void runServer(MinecraftServer server, String command) {
        server.method_3734().method_44252(server.method_3739().method_9217().method_9206(4), command);
    }

    private static int cmdNightSetTp(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside a BOTC map dimension before setting a night teleport.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        String rawSeat = StringArgumentType.getString(ctx, "seat");
        int seat = parseSeat(rawSeat);
        if (seat >= 1 && seat <= 12) {
            String roomTag = currentAutoroomTag(player, map.id);
            NightTeleportState state = NightTeleportState.get(src.method_9211());
            state.setFromPlayer(map, seat, player, roomTag);
            CommandReply.admin(src,
                    class_2561.method_43470("Night teleport set: ").method_27692(class_124.field_1060)
                            .method_10852(class_2561.method_43470(map.id + " player" + seat).method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(roomTag != null && !roomTag.isBlank() ? " in " + roomTag : "")
                                    .method_27692(class_124.field_1080)));
            return 1;
        }
        CommandReply.to(src,
                class_2561.method_43470("Seat must be player1 through player12.").method_27692(class_124.field_1061));
        return 0;
    }

    private static int cmdNightTeleport(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap map = GameState.get().currentMap();
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("No active Clocktower map is set.").method_27692(class_124.field_1061));
            return 0;
        }
        int moved = teleportPlayersToNightRooms(src.method_9211(), map, true);
        return Math.max(1, moved);
    }

    /** Accepts "playerN" or "N"; returns -1 when it is not a number. */
    private static int parseSeat(String raw) {
        if (raw == null) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("player")) s = s.substring("player".length());
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String currentAutoroomTag(class_3222 player, String mapId) {
        String prefix = "autoroom.in-room-" + mapId + "_";
        for (String tag : player.method_5752()) {
            if (tag.startsWith(prefix)) return tag;
        }
        return "";
    }

    private static int teleportPlayersToNightRooms(MinecraftServer server, BotcMap map, boolean feedback) {
        NightTeleportState state = NightTeleportState.get(server);
        int moved = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            int seat = playerSeat(player);
            if (seat < 1) continue;
            NightTeleportState.Target target = state.get(map.id, seat);
            if (target == null) {
                if (feedback) {
                    player.method_7353(class_2561.method_43470("No night teleport is set for player" + seat + " on "
                            + map.displayName + ".").method_27692(class_124.field_1054), false);
                }
                continue;
            }
            class_3218 world = server.method_3847(map.worldKey);
            if (world == null) continue;
            player.method_48105(world, target.x(), target.y(), target.z(), Set.of(), target.yaw(), target.pitch(),
                    false);
            moved++;
        }
        return moved;
    }

    private static int playerSeat(class_3222 player) {
        for (int i = 1; i <= 12; i++) {
            if (player.method_5752().contains("clock.player" + i)) return i;
        }
        return -1;
    }

    private static int cmdParkourSet(CommandContext<class_2168> ctx, int radius) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        ParkourChallengeState state = ParkourChallengeState.get(src.method_9211());
        state.setFromPlayer(player, radius);
        CommandReply.admin(src,
                class_2561.method_43470("Parkour Master checkpoint set at ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(state.dimension() + " " + state.x() + " " + state.y() + " "
                                + state.z()).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" radius " + state.radius()).method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdParkourClear(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        ParkourChallengeState.get(src.method_9211()).clear();
        CommandReply.admin(src,
                class_2561.method_43470("Parkour Master checkpoint cleared.").method_27692(class_124.field_1054));
        return 1;
    }

    private static int cmdParkourInfo(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        ParkourChallengeState state = ParkourChallengeState.get(src.method_9211());
        if (!state.enabled()) {
            CommandReply.to(src,
                    class_2561.method_43470("Parkour Master checkpoint is not set.").method_27692(class_124.field_1080));
            return 1;
        }
        CommandReply.to(src,
                class_2561.method_43470("Parkour Master checkpoint: ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(state.dimension() + " " + state.x() + " " + state.y() + " "
                                + state.z()).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" radius " + state.radius()).method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdLeaderboardSet(CommandContext<class_2168> ctx, LeaderboardState.Kind kind)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        LeaderboardState state = LeaderboardState.get(src.method_9211());
        state.setFromPlayer(kind, player);
        LeaderboardTracker.update(src.method_9211());
        CommandReply.admin(src,
                class_2561.method_43470(leaderboardLabel(kind) + " leaderboard set here.")
                        .method_27692(class_124.field_1060));
        return 1;
    }

    private static int cmdLeaderboardClear(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        LeaderboardState.get(src.method_9211()).clearAll();
        LeaderboardTracker.clearDisplays(src.method_9211());
        CommandReply.admin(src,
                class_2561.method_43470("Lobby leaderboards cleared.").method_27692(class_124.field_1054));
        return 1;
    }

    private static int cmdLeaderboardRefresh(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        LeaderboardTracker.update(src.method_9211());
        CommandReply.admin(src,
                class_2561.method_43470("Lobby leaderboards refreshed.").method_27692(class_124.field_1060));
        return 1;
    }

    private static String leaderboardLabel(LeaderboardState.Kind kind) {
        return switch (kind) {
            case TITLE -> "Title";
            case WINS -> "Wins";
            case STREAK -> "Streak";
        };
    }

    private static int cmdPhaseHud(CommandContext<class_2168> ctx, String phase, int number) {
        class_2168 src = ctx.getSource();
        for (class_3222 player : src.method_9211().method_3760().method_14571()) {
            ClocktowerLevelsNetworking.sendPhaseSign(player, phase, number);
        }
        return 1;
    }

    private static int cmdRevealRoles(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        class_4565 storage = server.method_22827();
        class_2487 grimoire = storage.method_22546(class_2960.method_60655("clock", "grimoire"));
        class_2487 roles = storage.method_22546(class_2960.method_60655("clock", "roles"));
        class_2487 players = grimoire.method_10562("players");
        int sent = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            int seat = playerSeat(player);
            if (seat < 1) continue;
            class_2487 entry = players.method_10562("player" + seat);
            String roleId = entry.method_10558("role");
            if (roleId != null && !roleId.isBlank()) {
                RoleRevealInfo info = readRoleRevealInfo(roles, roleId);
                revealRoleToPlayer(server, player, info);
                sent++;
            }
        }
        int sentCount = sent;
        if (!(src.method_9228() instanceof class_3222)) {
            src.method_9226(() -> class_2561.method_43470("Revealed roles to " + sentCount + " seated player(s)."),
                    false);
        }
        return Math.max(1, sentCount);
    }

    private record RoleRevealInfo(String category, String roleName, String description) {}

    /**
     * Custom roles carry their type, name and ability directly; datapack roles
     * are read from the item components (custom name, then lore: first line is
     * the category, the rest the description).
     */
    private static RoleRevealInfo readRoleRevealInfo(class_2487 roles, String roleId) {
        class_2487 role = roles.method_10562(roleId);
        if (role.method_10577("clock_custom")) {
            return new RoleRevealInfo(role.method_10558("type"), role.method_10558("display_name"),
                    role.method_10558("ability"));
        }
        class_2487 components = role.method_10562("components");
        String roleName = extractText(components.method_10558("minecraft:custom_name"));
        if (roleName.isBlank()) roleName = prettyRoleId(roleId);
        class_2499 lore = components.method_10554("minecraft:lore", 8);
        String category = lore.isEmpty() ? "" : extractText(lore.method_10608(0));
        StringBuilder desc = new StringBuilder();
        for (int i = 1; i < lore.size(); i++) {
            String line = extractText(lore.method_10608(i));
            if (!line.isBlank()) {
                if (desc.length() > 0) desc.append(' ');
                desc.append(line);
            }
        }
        if (desc.length() == 0) {
            desc.append("The Storyteller will give any private setup information now.");
        }
        return new RoleRevealInfo(category, roleName, desc.toString());
    }

    /** Pulls the "text" value out of a JSON text component string. */
    private static String extractText(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        Matcher m = Pattern.compile("\\\"text\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"").matcher(s);
        if (m.find()) return unescapeJson(m.group(1));
        return unescapeJson(s.replace("\\\"", "\"").replace("{", "").replace("}", ""));
    }

    private static String unescapeJson(String raw) {
        return raw == null ? ""
                : raw.replace("\\n", " ").replace("\\'", "'").replace("\\\"", "\"").replace("\\u0027", "'").trim();
    }

    private static String prettyRoleId(String roleId) {
        String[] parts = roleId.replace('_', ' ').split(" ");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (!part.isBlank()) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(part.charAt(0))).append(part.length() > 1 ? part.substring(1) : "");
            }
        }
        return out.toString();
    }

    /** Uses the client reveal screen when available, otherwise chat and a vanilla title. */
    private static void revealRoleToPlayer(MinecraftServer server, class_3222 player, RoleRevealInfo info) {
        runAs(player, "effect give @s minecraft:darkness 7 0 true");
        runAs(player, "title @s times 10 100 30");
        String sound = roleRevealSound(info.category());
        runServer(server, "playsound " + sound + " master " + player.method_7334().getName() + " ~ ~ ~ 0.75 1.0");
        if (ClocktowerLevelsNetworking.canSendRoleReveal(player)) {
            ClocktowerLevelsNetworking.sendRoleReveal(player, info.category(), info.roleName(), info.description());
            return;
        }
        class_124 colour = roleColour(info.category());
        player.method_7353(class_2561.method_43470("Your role is ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(info.roleName())
                        .method_27695(colour, class_124.field_1067)), false);
        player.method_7353(class_2561.method_43470(info.description()).method_27692(class_124.field_1080), false);
        runAs(player, "title @s title {\"text\":\"Your role is\",\"color\":\"gray\"}");
        runAs(player,
                "title @s subtitle {\"text\":\"" + escapeCommandJson(info.roleName()) + "\",\"color\":\""
                        + vanillaColourName(colour) + "\",\"bold\":true}");
    }

    private static String roleRevealSound(String category) {
        String c = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if (c.contains("demon")) return "minecraft:entity.wither.spawn";
        if (c.contains("minion")) return "minecraft:entity.illusioner.prepare_mirror";
        if (c.contains("outsider")) return "minecraft:block.amethyst_block.chime";
        return "minecraft:block.enchantment_table.use";
    }

    private static class_124 roleColour(String category) {
        String c = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if (c.contains("demon")) return class_124.field_1061;
        if (c.contains("minion")) return class_124.field_1079;
        if (c.contains("outsider")) return class_124.field_1075;
        if (c.contains("traveller")) return class_124.field_1076;
        return class_124.field_1075;
    }

    private static String vanillaColourName(class_124 formatting) {
        String name = formatting.method_537();
        return name == null ? "white" : name;
    }

    private static String escapeCommandJson(String raw) {
        return raw == null ? "" : raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ===== Phase/equipment operator commands =====

    /** Starts a fresh map vote, force-resetting first when the phase is not LOBBY. */
    private static int cmdNewGame(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        GamePhase phase = GameState.get().phase();
        if (phase != GamePhase.LOBBY) {
            CommandReply.admin(src,
                    class_2561.method_43470("Phase was " + phase + " — auto-resetting to LOBBY before starting new vote.")
                            .method_27692(class_124.field_1054));
            FlowOrchestrator.forceReset(src.method_9211());
        }
        FlowOrchestrator.startVote(src.method_9211());
        return 1;
    }

    /** Starts a game on the given map without a vote. */
    private static int cmdForceStart(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String mapId = StringArgumentType.getString(ctx, "map");
        BotcMap map = BotcMap.byId(src.method_9211(), mapId);
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), mapId));
            return 0;
        }
        GamePhase phase = GameState.get().phase();
        if (phase == GamePhase.PLAYING || phase == GamePhase.POSTGAME) {
            CommandReply.admin(src,
                    class_2561.method_43470("Phase was " + phase + " — auto-resetting before force-start.")
                            .method_27692(class_124.field_1054));
            FlowOrchestrator.forceReset(src.method_9211());
        }
        CommandReply.admin(src,
                class_2561.method_43470("Force-starting on " + map.displayName)
                        .method_27692(class_124.field_1054));
        FlowOrchestrator.startGame(src.method_9211(), map);
        return 1;
    }

    /** Returns everyone to the lobby. */
    private static int cmdReturnToLobby(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        // Revive everyone and turn socialspy off.
        runServer(src.method_9211(), "execute as @a run function clock:revive-player");
        runServer(src.method_9211(), "execute as @a[tag=clock.socialspy-on] run socialspy none");
        runServer(src.method_9211(), "tag @a remove clock.socialspy-on");
        // Storyteller pet suppression off and phase HUD cleared for everyone.
        for (class_3222 p : src.method_9211().method_3760().method_14571()) {
            setCosmeticPetsSuppressed(src.method_9211(), p.method_5667(), false);
            ClocktowerLevelsNetworking.sendPhaseSign(p, "clear", 0);
        }
        FlowOrchestrator.returnToLobby(src.method_9211());
        DelayedTasks.runAfter(20, () -> {
            for (class_3222 p : src.method_9211().method_3760().method_14571()) {
                AchievementsBook.giveOrRefresh(p);
            }
        });
        CommandReply.admin(src,
                class_2561.method_43470("Returned everyone to lobby.")
                        .method_27692(class_124.field_1060));
        return 1;
    }

    /** Emergency reset of the flow state machine, followed by /lobby. */
    private static int cmdForceEnd(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        GamePhase oldPhase = GameState.get().phase();
        FlowOrchestrator.forceReset(src.method_9211());
        CommandReply.admin(src,
                class_2561.method_43470("Force-reset state machine. Phase: ")
                        .method_27692(class_124.field_1054)
                        .method_10852(class_2561.method_43470(String.valueOf(oldPhase))
                                .method_27692(class_124.field_1061))
                        .method_10852(class_2561.method_43470(" → ")
                                .method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470("LOBBY")
                                .method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470("; running /lobby now.")
                                .method_27692(class_124.field_1080)));
        // Run /lobby as the caller so the server lands back in a clean state.
        src.method_9211().method_3734().method_44252(src, "lobby");
        return 1;
    }

    /** Wipes every online player's inventory and re-issues the achievements book. */
    private static int cmdWipeInv(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        int wiped = 0;
        for (class_3222 p : src.method_9211().method_3760().method_14571()) {
            FlowOrchestrator.wipeInventoryAndGiveBook(p);
            wiped++;
        }
        CommandReply.admin(src,
                class_2561.method_43470("Wiped inventory of " + wiped + " player(s) and re-issued the achievements book.")
                        .method_27692(class_124.field_1060));
        return 1;
    }

    /** Shows the current phase, map, time left in the phase and votes cast. */
    private static int cmdStatus(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        GameState state = GameState.get();
        CommandReply.to(src,
                class_2561.method_43470("═══ Flow Status ═══")
                        .method_27695(class_124.field_1065, class_124.field_1067));
        CommandReply.to(src,
                class_2561.method_43470("  Phase: ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(state.phase().name()).method_27692(class_124.field_1054)));
        BotcMap map = state.currentMap();
        CommandReply.to(src,
                class_2561.method_43470("  Current map: ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(map != null ? map.displayName : "(none)")
                                .method_27692(map != null ? class_124.field_1065 : class_124.field_1063)));
        long remaining = state.ticksRemainingInPhase(src.method_9211());
        if (remaining > 0) {
            CommandReply.to(src,
                    class_2561.method_43470("  Time left in phase: ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470((remaining / 20) + "s").method_27692(class_124.field_1054)));
        }
        CommandReply.to(src,
                class_2561.method_43470("  Votes cast: ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(String.valueOf(state.totalVotes()))
                                .method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("If state looks stuck, use ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("/clevel forceend").method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" to reset.").method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdSetLobbySpawn(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        if (player.method_51469() != src.method_9211().method_30002()) {
            CommandReply.to(src,
                    class_2561.method_43470("You're not in the overworld (lobby dimension). Teleport to the lobby first, then run this command.")
                            .method_27692(class_124.field_1054));
            return 0;
        }
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        float yaw = player.method_36454();
        MapSpawnState.get(src.method_9211()).setLobbySpawn(x, y, z, yaw);
        CommandReply.admin(src,
                class_2561.method_43470("Lobby spawn set at ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(String.format("%.1f, %.1f, %.1f", x, y, z)).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(" (yaw ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(String.format("%.0f", yaw)).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(")").method_27692(class_124.field_1060)));
        return 1;
    }

    private static int cmdStorytellerBook(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        giveStorytellerTestingKit(src, player);
        return 1;
    }

    private static void giveStorytellerTestingKit(class_2168 src, class_3222 player) {
        runServer(src.method_9211(), "data modify storage clock:book state set value \"setup\"");
        runAs(player, "function clock:get-command-book");
        runAs(player, "function clock:give-script-book");
        runAs(player, "function clock:give-building-blocks");
        CommandReply.admin(src,
                class_2561.method_43470("Gave Storyteller testing kit: setup command book, script book, and lamp/lever/sign markers.")
                        .method_27692(class_124.field_1060));
    }

    private static int cmdMapList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        MapSpawnState spawns = MapSpawnState.get(server);
        CommandReply.to(src,
                class_2561.method_43470("═══ BOTC Map Slots ═══")
                        .method_27695(class_124.field_1065, class_124.field_1067));
        for (BotcMap map : BotcMap.allIncludingDisabled(server)) {
            ClockMapSetup.SetupSummary summary = ClockMapSetup.summaryFor(server, map);
            boolean hasClock = summary.signs() > 0 || summary.voteLights() > 0 || summary.bell() || summary.guillotine();
            boolean hasSpawn = spawns.hasSpawn(map.id);
            int rooms = DynamicAutoroomTracker.countRoomsForMap(server, map);
            int nightTps = NightTeleportState.get(server).countForMap(map.id);
            class_124 statusColour = map.votingEnabled ? class_124.field_1060 : class_124.field_1063;
            String status = map.votingEnabled ? "vote" : "off";
            CommandReply.to(src,
                    class_2561.method_43470("  [" + status + "] ").method_27692(statusColour)
                            .method_10852(class_2561.method_43470(map.id).method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" — ").method_27692(class_124.field_1080))
                            .method_10852(class_2561.method_43470(map.displayName).method_27692(map.votingEnabled ? class_124.field_1065 : class_124.field_1080))
                            .method_10852(class_2561.method_43470(" | clock ").method_27692(class_124.field_1063))
                            .method_10852(class_2561.method_43470(hasClock ? (summary.signs() + " signs/" + summary.voteLights() + " lights") : "not saved")
                                    .method_27692(hasClock ? class_124.field_1060 : class_124.field_1061))
                            .method_10852(class_2561.method_43470(" | rooms ").method_27692(class_124.field_1063))
                            .method_10852(class_2561.method_43470(String.valueOf(rooms)).method_27692(rooms > 0 ? class_124.field_1060 : class_124.field_1080))
                            .method_10852(class_2561.method_43470(" | night TP ").method_27692(class_124.field_1063))
                            .method_10852(class_2561.method_43470(String.valueOf(nightTps)).method_27692(nightTps > 0 ? class_124.field_1060 : class_124.field_1080))
                            .method_10852(class_2561.method_43470(" | spawn ").method_27692(class_124.field_1063))
                            .method_10852(class_2561.method_43470(hasSpawn ? "saved" : "default")
                                    .method_27692(hasSpawn ? class_124.field_1060 : class_124.field_1080)));
        }
        CommandReply.to(src,
                class_2561.method_43470("Workflow: /clevel map add map01 <name> → /clevel map goto map01 → /clevel map setupkit → place board markers and room markers → /clevel map finish map01")
                        .method_27692(class_124.field_1080));
        CommandReply.to(src,
                class_2561.method_43470("Room mistake: stand inside the bad room and run /clevel map removeroom. It removes that one VC room only.")
                        .method_27692(class_124.field_1063));
        CommandReply.to(src,
                class_2561.method_43470("If old map rooms do not join VC, stand in the map and run /clevel map fixvc once.")
                        .method_27692(class_124.field_1063));
        return 1;
    }

    private static int cmdMapVoteBook(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        MapVoteBook.give(player);
        CommandReply.to(src,
                class_2561.method_43470("Gave you a fresh Map Vote book preview with ")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(String.valueOf(MapVoteBook.enabledMapCount(src.method_9211())))
                                .method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" enabled map(s).")
                        .method_27692(class_124.field_1060)));
        return 1;
    }

    private static int cmdMapRefreshVoteBooks(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        if (GameState.get().phase() == GamePhase.VOTING) {
            MapVoteBook.refreshForOpenVote(src.method_9211());
            CommandReply.admin(src,
                    class_2561.method_43470("Refreshed Map Vote books for the current vote with ")
                            .method_27692(class_124.field_1060)
                            .method_10852(class_2561.method_43470(String.valueOf(MapVoteBook.enabledMapCount(src.method_9211())))
                                    .method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" enabled map(s).")
                            .method_27692(class_124.field_1060)));
        } else {
            CommandReply.to(src,
                    class_2561.method_43470("No map vote is currently open. Use /clevel map votebook to preview the current voting book, or start a new vote.")
                            .method_27692(class_124.field_1054));
        }
        return 1;
    }

    private static void syncMapVoteBooksAfterCatalogChange(class_2168 src, String reason) {
        int enabledCount = MapVoteBook.enabledMapCount(src.method_9211());
        if (GameState.get().phase() == GamePhase.VOTING) {
            MapVoteBook.refreshForOpenVote(src.method_9211());
            CommandReply.admin(src,
                    class_2561.method_43470("Map vote books refreshed after map was " + reason + " (")
                            .method_27692(class_124.field_1060)
                            .method_10852(class_2561.method_43470(String.valueOf(enabledCount))
                                    .method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" enabled map(s)).")
                                    .method_27692(class_124.field_1060)));
        } else {
            CommandReply.to(src,
                    class_2561.method_43470("Current lobby voting list now has ")
                            .method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(String.valueOf(enabledCount))
                                    .method_27692(class_124.field_1075))
                            .method_10852(class_2561.method_43470(" enabled map(s). It will appear in the next Map Vote book; use /clevel map votebook to preview.")
                                    .method_27692(class_124.field_1080)));
        }
    }

    private static int cmdMapAdd(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String slot = BotcMap.normalizeId(StringArgumentType.getString(ctx, "slot"));
        String name = StringArgumentType.getString(ctx, "displayName");
        BotcMap existing = BotcMap.byId(src.method_9211(), slot);
        if (existing == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), slot));
            return 0;
        }
        MapCatalogState.get(src.method_9211()).configure(slot, name, false);
        BotcMap updated = BotcMap.byId(src.method_9211(), slot);
        CommandReply.admin(src,
                class_2561.method_43470("Configured map slot ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(updated.id).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" as ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(updated.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". Voting stays disabled until /clevel map finish ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(updated.id).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" or /clevel map enable ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(updated.id).method_27692(class_124.field_1075)));
        CommandReply.to(src,
                class_2561.method_43470("Next: /clevel map goto " + updated.id + ", then /clevel map setupkit, then /clevel map finish " + updated.id)
                        .method_27692(class_124.field_1080));
        return 1;
    }

    private static int cmdMapRename(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap existing = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (existing == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "displayName");
        MapCatalogState.get(src.method_9211()).rename(existing.id, name);
        BotcMap updated = BotcMap.byId(src.method_9211(), existing.id);
        CommandReply.admin(src,
                class_2561.method_43470("Renamed ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(updated.id).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" to ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(updated.displayName).method_27692(class_124.field_1065)));
        if (updated.votingEnabled) syncMapVoteBooksAfterCatalogChange(src, "renamed");
        return 1;
    }

    private static int cmdMapSetVoting(CommandContext<class_2168> ctx, boolean enabled) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        MapCatalogState.get(src.method_9211()).setVotingEnabled(map.id, enabled);
        BotcMap updated = BotcMap.byId(src.method_9211(), map.id);
        CommandReply.admin(src,
                class_2561.method_43470(enabled ? "Enabled " : "Disabled ").method_27692(enabled ? class_124.field_1060 : class_124.field_1054)
                        .method_10852(class_2561.method_43470(updated.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(enabled ? " for lobby voting." : " from lobby voting.")
                                .method_27692(enabled ? class_124.field_1060 : class_124.field_1054)));
        if (enabled && !ClockMapSetup.hasSetup(src.method_9211(), updated)) {
            CommandReply.to(src,
                    class_2561.method_43470("Warning: no saved Clocktower board setup exists for this map yet. Use /clevel map saveclock " + updated.id + " or /clevel map finish " + updated.id + ".")
                            .method_27692(class_124.field_1054));
        }
        syncMapVoteBooksAfterCatalogChange(src, enabled ? "enabled" : "disabled");
        return 1;
    }

    private static int cmdMapGoto(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        class_3218 world = src.method_9211().method_3847(map.worldKey);
        if (world == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Dimension " + map.dimensionId() + " is not loaded. Restart after installing the updated mod resources.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        class_243 pos = MapSpawnState.resolveSpawnPos(src.method_9211(), map);
        float yaw = MapSpawnState.resolveSpawnYaw(src.method_9211(), map);
        player.method_48105(world, pos.field_1352, pos.field_1351, pos.field_1350, Set.of(), yaw, 0.0f, false);
        runAs(player, "gamemode creative @s");
        CommandReply.admin(src,
                class_2561.method_43470("Teleported to ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". Use /clevel map setupkit for board markers.").method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdMapSetupKit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap current = mapForWorld(player);
        if (current != null) {
            ClockMapSetup.activate(src.method_9211(), current);
            CommandReply.to(src,
                    class_2561.method_43470("Setup kit is for ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(current.displayName).method_27692(class_124.field_1065))
                            .method_10852(class_2561.method_43470(". Place each marker item frame on the correct block and click it.")
                                    .method_27692(class_124.field_1080)));
        } else {
            CommandReply.to(src,
                    class_2561.method_43470("You are not inside a BOTC map dimension. The kit was still given for testing.")
                            .method_27692(class_124.field_1054));
        }
        giveStorytellerTestingKit(src, player);
        return 1;
    }

    private static int cmdMapNewRoom(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside a BOTC map dimension before creating a voice room.")
                            .method_27692(class_124.field_1061));
            return 0;
        }

        int next = DynamicAutoroomTracker.nextRoomNumber(src.method_9211(), map);
        String room = map.id + "_" + next;
        runAs(player, "function autoroom:create-room-named {name:\"" + room + "\"}");
        String group = DynamicAutoroomTracker.voiceGroupForRoom(room);
        CommandReply.admin(src,
                class_2561.method_43470("Gave mapper markers for voice room ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(room).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(group).method_27692(class_124.field_1076))
                        .method_10852(class_2561.method_43470(". Place the start/end frames to define the room bounds.")
                        .method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdMapRoomKit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        String room = safeMapRoomName(StringArgumentType.getString(ctx, "room"));
        runAs(player, "function autoroom:create-room-named {name:\"" + room + "\"}");
        String group = DynamicAutoroomTracker.voiceGroupForRoom(room);
        CommandReply.admin(src,
                class_2561.method_43470("Gave mapper markers for voice room ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(room).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(group).method_27692(class_124.field_1076)));
        return 1;
    }

    private static int cmdMapRoomStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside a BOTC map dimension to inspect its saved voice rooms.")
                            .method_27692(class_124.field_1061));
            return 0;
        }

        List<String> rooms = DynamicAutoroomTracker.describeRoomsForMap(src.method_9211(), map);
        if (rooms.isEmpty()) {
            CommandReply.to(src,
                    class_2561.method_43470("No saved voice rooms found for ").method_27692(class_124.field_1054)
                            .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                            .method_10852(class_2561.method_43470(". Place both Start room and End room mapper frames, then try again.")
                                    .method_27692(class_124.field_1054)));
            return 0;
        }

        CommandReply.to(src,
                class_2561.method_43470("Saved voice rooms for ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(": " + rooms.size()).method_27692(class_124.field_1060)));
        int shown = 0;
        for (String line : rooms) {
            if (shown >= 12) break;
            CommandReply.to(src, class_2561.method_43470(" - " + line).method_27692(class_124.field_1080));
            shown++;
        }
        if (rooms.size() > shown) {
            CommandReply.to(src,
                    class_2561.method_43470(" ...and " + (rooms.size() - shown) + " more.")
                            .method_27692(class_124.field_1063));
        }
        return rooms.size();
    }

    private static int cmdMapFixVoiceGroups(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside a BOTC map dimension before fixing its VC room groups.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        int count = DynamicAutoroomTracker.ensureVoiceGroupsForMap(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470("Ensured short VC aliases for ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(String.valueOf(count)).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" room(s) in ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". Dynamic rooms now use ar.<map>_<room>, e.g. ar.map01_10.")
                                .method_27692(class_124.field_1080)));
        return count > 0 ? count : 1;
    }

    private static int cmdMapRemoveRoom(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside a BOTC map dimension, inside the room you want to remove, then run /clevel map removeroom.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        String removed = DynamicAutoroomTracker.removeRoomContaining(player);
        if (removed == null) {
            CommandReply.to(src,
                    class_2561.method_43470("No saved voice room contains your current position in this dimension. Stand inside the incorrect room and try again.")
                            .method_27692(class_124.field_1054));
            return 0;
        }
        CommandReply.admin(src,
                class_2561.method_43470("Removed voice room ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(removed).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" from ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(" only. Other rooms in this map were left untouched.")
                                .method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdMapDeathSet(CommandContext<class_2168> ctx, String point) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside the map dimension before setting a death cutscene point.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        boolean ok = MapDeathCutscene.setPosition(player, map, point);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Saved " : "Could not save ")
                        .method_27692(ok ? class_124.field_1060 : class_124.field_1061)
                        .method_10852(class_2561.method_43470(point).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" death cutscene point for ").method_27692(ok ? class_124.field_1060 : class_124.field_1061))
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065)));
        return ok ? 1 : 0;
    }

    private static int cmdMapDeathAddAudience(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside the map dimension before adding an audience camera slot.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        boolean ok = MapDeathCutscene.addAudienceSlot(player, map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Added audience camera slot for " : "Could not add audience camera slot for ")
                        .method_27692(ok ? class_124.field_1060 : class_124.field_1061)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". Audience players are spread across saved slots and locked in spectator mode during the scene.")
                                .method_27692(class_124.field_1080)));
        return ok ? 1 : 0;
    }

    private static int cmdMapDeathClearAudience(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside the map dimension before clearing audience camera slots.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        boolean ok = MapDeathCutscene.clearAudienceSlots(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Cleared extra audience camera slots for " : "No audience camera slots existed for ")
                        .method_27692(ok ? class_124.field_1054 : class_124.field_1080)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". The main setaudience point remains as the fallback camera.")
                                .method_27692(class_124.field_1080)));
        return ok ? 1 : 0;
    }

    private static int cmdMapDeathSetPlankBlock(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand on the plank in the map dimension, then run /clevel map death setplankblock.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        boolean ok = MapDeathCutscene.setPlankBlock(player, map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Saved plank block for " : "Could not save plank block for ")
                        .method_27692(ok ? class_124.field_1060 : class_124.field_1061)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(". Stand on the plank block itself; the block below your feet is removed during execution.")
                                .method_27692(class_124.field_1080)));
        return ok ? 1 : 0;
    }

    private static int cmdMapDeathStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside the map dimension to inspect its death cutscene setup.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        CommandReply.to(src,
                class_2561.method_43470("Death cutscene setup for ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(":").method_27692(class_124.field_1060)));
        int count = 0;
        for (String line : MapDeathCutscene.status(src.method_9211(), map)) {
            CommandReply.to(src, class_2561.method_43470(" - " + line).method_27692(class_124.field_1080));
            count++;
        }
        return Math.max(1, count);
    }

    private static int cmdMapDeathClear(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapForWorld(player);
        if (map == null) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand inside the map dimension before clearing its death cutscene setup.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        boolean ok = MapDeathCutscene.clear(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Cleared death cutscene setup for " : "No death cutscene setup existed for ")
                        .method_27692(ok ? class_124.field_1054 : class_124.field_1080)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065)));
        return ok ? 1 : 0;
    }

    private static int cmdMapDeathRun(CommandContext<class_2168> ctx, boolean survives) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapForSourceOrCurrent(src);
        boolean ok = MapDeathCutscene.run(src.method_9211(), map, survives);
        if (!ok) {
            CommandReply.to(src,
                    class_2561.method_43470("No ready map death cutscene setup is available for this map, or no player is marked.")
                            .method_27692(class_124.field_1054));
            return 0;
        }
        CommandReply.admin(src,
                class_2561.method_43470(survives ? "Started map survival cutscene." : "Started map execution cutscene.")
                        .method_27692(class_124.field_1060));
        return 1;
    }

    private static int cmdMapSaveClock(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        boolean ok = ClockMapSetup.saveCurrentSetup(src.method_9211(), map);
        ClockMapSetup.SetupSummary summary = ClockMapSetup.summaryFor(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Saved Clocktower board setup for " : "No current Clocktower positions to save for ")
                        .method_27692(ok ? class_124.field_1060 : class_124.field_1061)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(" (" + summary.signs() + " signs, " + summary.voteLights() + " vote lights, bell=" + summary.bell() + ", guillotine=" + summary.guillotine() + ")")
                        .method_27692(class_124.field_1080)));
        return ok ? 1 : 0;
    }

    private static int cmdMapActivateClock(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        boolean ok = ClockMapSetup.activate(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470(ok ? "Activated saved board setup for " : "No saved board setup exists for ")
                        .method_27692(ok ? class_124.field_1060 : class_124.field_1054)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065)));
        return ok ? 1 : 0;
    }

    private static int cmdMapClearRooms(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        int rooms = DynamicAutoroomTracker.clearRoomsForMap(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470("Removed ").method_27692(class_124.field_1054)
                        .method_10852(class_2561.method_43470(String.valueOf(rooms)).method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" voice room(s) for ").method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065)));
        return Math.max(1, rooms);
    }

    private static int cmdMapClearSetup(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        boolean clock = ClockMapSetup.clearSetup(src.method_9211(), map);
        int rooms = DynamicAutoroomTracker.clearRoomsForMap(src.method_9211(), map);
        boolean spawn = MapSpawnState.get(src.method_9211()).clearSpawn(map.id);
        int night = NightTeleportState.get(src.method_9211()).clearMap(map.id);
        MapCatalogState.get(src.method_9211()).setVotingEnabled(map.id, false);
        CommandReply.admin(src,
                class_2561.method_43470("Cleared setup for ").method_27692(class_124.field_1054)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(": clock=" + clock + ", rooms=" + rooms + ", spawn=" + spawn + ", nightTP=" + night + ". Voting disabled until you re-enable or finish it again.")
                        .method_27692(class_124.field_1080)));
        syncMapVoteBooksAfterCatalogChange(src, "cleared");
        return 1;
    }

    private static int cmdMapFinish(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        BotcMap map = mapArgument(ctx);
        String rawId = StringArgumentType.getString(ctx, "map");
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), rawId));
            return 0;
        }
        class_3218 world = src.method_9211().method_3847(map.worldKey);
        if (world == null || player.method_51469() != world) {
            CommandReply.to(src,
                    class_2561.method_43470("Stand in " + map.displayName + " before finishing it. Use /clevel map goto " + map.id + " first.")
                            .method_27692(class_124.field_1061));
            return 0;
        }

        MapSpawnState.get(src.method_9211())
                .setSpawn(map.id, player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454());
        boolean savedClock = ClockMapSetup.saveCurrentSetup(src.method_9211(), map);
        int rooms = DynamicAutoroomTracker.countRoomsForMap(src.method_9211(), map);
        int night = NightTeleportState.get(src.method_9211()).countForMap(map.id);
        CommandReply.admin(src,
                class_2561.method_43470("Snapshotting finished map ").method_27692(class_124.field_1054)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(" to pristine-maps/" + map.pristineFolderName + "/.")
                        .method_27692(class_124.field_1054)));
        MapResetter.snapshotPristine(src.method_9211(), map).thenAccept(ok -> src.method_9211().execute(() -> {
            if (ok) {
                MapCatalogState.get(src.method_9211()).setVotingEnabled(map.id, true);
                BotcMap updated = BotcMap.byId(src.method_9211(), map.id);
                CommandReply.admin(src,
                        class_2561.method_43470("Finished ").method_27692(class_124.field_1060)
                                .method_10852(class_2561.method_43470(updated.displayName).method_27692(class_124.field_1065))
                                .method_10852(class_2561.method_43470(" and added it to lobby voting. ").method_27692(class_124.field_1060))
                                .method_10852(class_2561.method_43470("clock=" + savedClock + ", rooms=" + rooms + ", nightTP=" + night).method_27692(class_124.field_1080)));
                syncMapVoteBooksAfterCatalogChange(src, "finished");
                if (!savedClock) {
                    CommandReply.to(src,
                            class_2561.method_43470("Warning: no Clocktower board positions were saved. Use /clevel map setupkit, place markers, then /clevel map saveclock " + map.id + ".")
                                    .method_27692(class_124.field_1054));
                }
            } else {
                CommandReply.admin(src,
                        class_2561.method_43470("Snapshot failed for " + map.displayName + ". Voting was not changed; see server console.")
                                .method_27692(class_124.field_1061));
            }
        }));
        return 1;
    }

    private static int cmdSetMapSpawn(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        String mapId = StringArgumentType.getString(ctx, "map");
        BotcMap map = BotcMap.byId(src.method_9211(), mapId);
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), mapId));
            return 0;
        }
        if (player.method_51469() != src.method_9211().method_3847(map.worldKey)) {
            CommandReply.to(src,
                    class_2561.method_43470("You're not currently in the ").method_27692(class_124.field_1054)
                            .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                            .method_10852(class_2561.method_43470(" dimension. Teleport in with /clevel forcestart " + map.id + " first, walk to where you want the spawn, then run this command.")
                            .method_27692(class_124.field_1054)));
            return 0;
        }
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        float yaw = player.method_36454();
        MapSpawnState.get(src.method_9211()).setSpawn(map.id, x, y, z, yaw);
        CommandReply.admin(src,
                class_2561.method_43470("Spawn set for ").method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(" at ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(String.format("%.1f, %.1f, %.1f", x, y, z)).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(" (yaw ").method_27692(class_124.field_1060))
                        .method_10852(class_2561.method_43470(String.format("%.0f", yaw)).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(")").method_27692(class_124.field_1060)));
        return 1;
    }

    private static int cmdListMapSpawns(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MapSpawnState state = MapSpawnState.get(src.method_9211());
        CommandReply.to(src,
                class_2561.method_43470("═══ Map Spawns ═══")
                        .method_27695(class_124.field_1065, class_124.field_1067));
        for (BotcMap map : BotcMap.allIncludingDisabled(src.method_9211())) {
            MapSpawnState.SpawnRecord rec = state.getSpawn(map.id);
            class_2561 label = class_2561.method_43470("  " + map.displayName + ": ")
                    .method_27692(class_124.field_1080);
            class_2561 value;
            if (rec != null) {
                value = class_2561.method_43470(String.format("%.1f, %.1f, %.1f (yaw %.0f)",
                        rec.x(), rec.y(), rec.z(), rec.yaw()))
                        .method_27692(class_124.field_1060);
            } else {
                value = class_2561.method_43470(String.format("(default: %.0f, %.0f, %.0f)",
                        map.spawnPos.field_1352, map.spawnPos.field_1351, map.spawnPos.field_1350))
                        .method_27692(class_124.field_1063);
            }
            CommandReply.to(src, label.method_27661().method_10852(value));
        }
        return 1;
    }

    private static int cmdSnapshot(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String mapId = StringArgumentType.getString(ctx, "map");
        BotcMap map = BotcMap.byId(src.method_9211(), mapId);
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), mapId));
            return 0;
        }
        CommandReply.admin(src,
                class_2561.method_43470("Snapshotting " + map.displayName + " to pristine-maps/"
                        + map.pristineFolderName + "/ — this may take a moment...")
                        .method_27692(class_124.field_1054));
        MapResetter.snapshotPristine(src.method_9211(), map).thenAccept(ok -> {
            // Hop back to the server thread for the announcement.
            src.method_9211().execute(() -> {
                if (ok) {
                    CommandReply.admin(src,
                            class_2561.method_43470("Snapshot of " + map.displayName + " saved.")
                                    .method_27692(class_124.field_1060));
                } else {
                    CommandReply.admin(src,
                            class_2561.method_43470("Snapshot failed — see server console.")
                                    .method_27692(class_124.field_1061));
                }
            });
        });
        return 1;
    }

    private static int cmdResetMap(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String mapId = StringArgumentType.getString(ctx, "map");
        BotcMap map = BotcMap.byId(src.method_9211(), mapId);
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), mapId));
            return 0;
        }
        MapResetter.resetDimension(src.method_9211(), map);
        CommandReply.admin(src,
                class_2561.method_43470("Queued " + map.displayName + " for pristine restoration at the next server start. No live files were changed. Finish the current session, stop the server cleanly, then restart it.")
                        .method_27692(class_124.field_1054));
        return 1;
    }

    // Queue a wipe of the map for the next server start, then stop the server.
    private static int cmdHardReset(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String mapId = StringArgumentType.getString(ctx, "map");
        BotcMap map = BotcMap.byId(src.method_9211(), mapId);
        if (map == null) {
            CommandReply.to(src, unknownMapMessage(src.method_9211(), mapId));
            return 0;
        }
        RecoveryState recovery = RecoveryState.get(src.method_9211());
        recovery.addPendingWipe(map.id);
        CommandReply.admin(src,
                class_2561.method_43470("Queued ").method_27692(class_124.field_1054)
                        .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470(" for hard reset.").method_27692(class_124.field_1054)));
        CommandReply.to(src,
                class_2561.method_43470("Stopping server in 5 seconds. Restart it and the wipe ")
                        .method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("will run on startup before anyone can join the map.")
                                .method_27692(class_124.field_1080)));

        // Tell everyone, then stop the server 100 ticks later.
        class_5250 msg = class_2561.method_43470("[Clocktower] Server stopping for ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(map.displayName).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" hard reset. An operator must restart the server before reconnecting.")
                        .method_27692(class_124.field_1054));
        for (class_3222 p : src.method_9211().method_3760().method_14571()) {
            p.method_7353(msg, false);
        }
        DelayedTasks.runAfter(100, () -> src.method_9211().method_3747(false));
        return 1;
    }

    // Public vote commands.
    /** Records the caller's vote for a map. */
    private static int cmdVotePublic(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 player = src.method_9207();
        String mapId = StringArgumentType.getString(ctx, "map");
        boolean ok = FlowOrchestrator.recordVote(src.method_9211(), player, mapId);
        if (!ok) {
            CommandReply.to(src,
                    class_2561.method_43470("Vote not recorded (either no vote in progress or unknown map).")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        return 1;
    }

    /** Operator alias for the public /cvote. Same behavior. */
    private static int cmdVoteOpFallback(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return cmdVotePublic(ctx);
    }

    // Manual game-end commands.
    /**
     * Settles the game based on the grimoire's recorded team assignments.
     * Players whose team equals {@code "good"} (good path) or {@code "evil"}
     * (evil path) are the winners; everyone else still counts as a participant.
     */
    private static int cmdEndGameAutoDetect(CommandContext<class_2168> ctx, GameResult result) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        List<PlayerEntry> participants = readGrimoirePlayers(server);
        if (participants.isEmpty()) {
            CommandReply.to(src,
                    class_2561.method_43470("No grimoire data found at clock:grimoire. Start a game in the grimoire first.")
                            .method_27692(class_124.field_1061));
            return 0;
        }
        String winningValue = (result == GameResult.GOOD_WINS) ? "good"
                : (result == GameResult.EVIL_WINS) ? "evil" : "";
        List<PlayerEntry> winners = participants.stream()
                .filter(pe -> pe.team().equalsIgnoreCase(winningValue))
                .toList();
        return settle(server, commandPlayerOrNull(src), participants, winners, result);
    }

    /**
     * Explicit-winners path. Winners are the selected online players. Slot id
     * and role come from the grimoire when a name matches; otherwise they are
     * left empty.
     */
    private static int cmdEndGameExplicit(CommandContext<class_2168> ctx, GameResult result)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        Collection<class_3222> selected = class_2186.method_9312(ctx, "winners");
        String winningValue = (result == GameResult.GOOD_WINS) ? "good"
                : (result == GameResult.EVIL_WINS) ? "evil" : "";
        List<PlayerEntry> participants = readGrimoirePlayers(server);
        Set<String> selectedNames = new HashSet<>();
        for (class_3222 p : selected) selectedNames.add(p.method_7334().getName());
        List<PlayerEntry> winners = new ArrayList<>();
        // Reuse grimoire rows so slot and role are preserved for matched names.
        if (!participants.isEmpty()) {
            for (PlayerEntry pe : participants) {
                if (selectedNames.contains(pe.mcName())) {
                    winners.add(new PlayerEntry(pe.slotId(), pe.mcName(), pe.role(), winningValue));
                    selectedNames.remove(pe.mcName());
                }
            }
        }
        // Synthesize entries for selected players not present in grimoire.
        for (String name : selectedNames) {
            winners.add(new PlayerEntry("", name, "", winningValue));
        }
        if (participants.isEmpty()) {
            // No grimoire data; settle as if every winner also played.
            participants = new ArrayList<>(winners);
        }
        return settle(server, commandPlayerOrNull(src), participants, winners, result);
    }

    /** Draw path. No winners. */
    private static int cmdEndGameDraw(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        List<PlayerEntry> participants = readGrimoirePlayers(server);
        return settle(server, commandPlayerOrNull(src), participants, List.of(), GameResult.DRAW);
    }

    /**
     * Shared settlement. Broadcasts the result and records the case file right
     * away, runs game-end rewards, storyteller XP and cosmetic gold after 200
     * ticks, evaluates achievements after 260 ticks, and begins postgame after
     * 280 ticks if the game is still in PLAYING.
     */
    private static int settle(MinecraftServer server, class_3222 storyteller, List<PlayerEntry> participants,
                              List<PlayerEntry> winners, GameResult result) {
        Set<UUID> participantUuids = new HashSet<>();
        for (PlayerEntry pe : participants) {
            UUID u = uuidFromName(server, pe.mcName());
            if (u != null) participantUuids.add(u);
        }
        Set<UUID> winnerUuids = new HashSet<>();
        for (PlayerEntry pe : winners) {
            UUID u = uuidFromName(server, pe.mcName());
            if (u != null) winnerUuids.add(u);
        }
        // Broadcast the result and read the game tracking data now.
        PlayerFeedback.broadcastGameEnd(server, result, winners);
        final List<PlayerEntry> finalParticipants = participants;
        final List<PlayerEntry> finalWinners = winners;
        final List<AchievementsManager.NominationRecord> finalNominations = readNominationRecords(server);
        final List<AchievementsManager.VoteRecord> finalVotes = readVoteRecords(server);
        final Set<String> finalExecutedSlots = readExecutedSlots(server);
        final Set<String> finalMarkedSlots = readMarkedSlots(server);
        final UUID storytellerUuid = storyteller != null ? storyteller.method_5667() : null;
        final String storytellerName = storyteller != null ? storyteller.method_7334().getName() : null;
        final boolean creditStoryteller = storytellerUuid != null && (!finalParticipants.isEmpty() || !finalWinners.isEmpty());

        CaseFileManager.recordGameEnd(
                server, finalParticipants, finalWinners, result, storytellerName);

        DelayedTasks.runAfter(10 * 20, () -> {
            GameEvents.onGameEnd(server, participantUuids, winnerUuids);
            if (creditStoryteller && !participantUuids.contains(storytellerUuid)) {
                XpManager.addXp(server, storytellerUuid, 25L, "Storytold");
            }
            grantCosmeticGold(server, participantUuids, winnerUuids);
        });
        DelayedTasks.runAfter(13 * 20, () -> {
            AchievementsManager.evaluateGameEnd(server, finalParticipants, finalWinners, result, finalNominations,
                        finalVotes, finalExecutedSlots, finalMarkedSlots);
            if (creditStoryteller) {
                AchievementsManager.recordStorytoldGame(server, storytellerUuid, storytellerName);
            }
        });

        // Begin postgame after the deferred work, unless the phase has
        // changed in the meantime.
        if (GameState.get().phase() == GamePhase.PLAYING) {
            DelayedTasks.runAfter(14 * 20, () -> {
                if (GameState.get().phase() == GamePhase.PLAYING) {
                    FlowOrchestrator.beginPostgame(server);
                } else {
                    ClocktowerLevelsMod.LOGGER.info(
                            "[{}] skipping scheduled beginPostgame — phase is now {}",
                            "clocktower_levels", GameState.get().phase());
                }
            });
        }

        return participantUuids.size();
    }

    /** Toggles storyteller pet suppression in the optional cosmetics mod, via reflection. */
    private static void setCosmeticPetsSuppressed(MinecraftServer server, UUID uuid, boolean suppressed) {
        if (server == null || uuid == null) return;
        try {
            if (!FabricLoader.getInstance().isModLoaded("clocktower_cosmetics")) return;
            Class<?> api = Class.forName("com.example.clocktowercosmetics.api.ClocktowerCosmeticsApi");
            Method method = api.getMethod(
                    "setPetsSuppressed", MinecraftServer.class, UUID.class, boolean.class);
            method.invoke(null, server, uuid, suppressed);
        } catch (ClassNotFoundException ignored) {
            // Cosmetics API not present — pet suppression skipped.
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn(
                    "[{}] failed to update storyteller pet suppression: {}",
                    "clocktower_levels", t.toString());
        }
    }

    /** Grants cosmetic gold through the optional cosmetics mod: 150 for winners, 50 otherwise. */
    private static void grantCosmeticGold(MinecraftServer server, Set<UUID> participants, Set<UUID> winners) {
        if (server == null || participants == null || participants.isEmpty()) return;
        try {
            if (!FabricLoader.getInstance().isModLoaded("clocktower_cosmetics")) return;
            Class<?> api = Class.forName("com.example.clocktowercosmetics.api.ClocktowerCosmeticsApi");
            Method grantGold = api.getMethod(
                    "grantGold", MinecraftServer.class, UUID.class, int.class, String.class);
            for (UUID uuid : participants) {
                int amount = (winners != null && winners.contains(uuid)) ? 150 : 50;
                String reason = amount == 150 ? "Win" : "Loss";
                grantGold.invoke(null, server, uuid, amount, reason);
            }
        } catch (ClassNotFoundException ignored) {
            // Cosmetics API not present — gold grants skipped.
        } catch (Throwable t) {
            ClocktowerLevelsMod.LOGGER.warn(
                    "[{}] failed to grant cosmetic gold: {}",
                    "clocktower_levels", t.toString());
        }
    }

    /** Reads nomination records between valid seats from clock:game_tracking. */
    private static List<AchievementsManager.NominationRecord>
            readNominationRecords(MinecraftServer server) {
        class_2487 root = readGameTrackingRoot(server);
        if (root == null || !root.method_10573("nominations", 9)) return List.of();
        class_2499 list = root.method_10554("nominations", 10);
        List<AchievementsManager.NominationRecord> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            int id = entry.method_10573("id", 3) ? entry.method_10550("id") : (i + 1);
            String nominator = entry.method_10558("nominator");
            String nominee = entry.method_10558("nominee");
            if (isSeat(nominator) && isSeat(nominee)) {
                result.add(new AchievementsManager.NominationRecord(id, nominator, nominee));
            }
        }
        return result;
    }

    private static List<AchievementsManager.VoteRecord> readVoteRecords(MinecraftServer server) {
        class_2487 root = readGameTrackingRoot(server);
        if (root == null || !root.method_10573("votes", 9)) return List.of();
        class_2499 list = root.method_10554("votes", 10);
        List<AchievementsManager.VoteRecord> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            int id = entry.method_10573("id", 3) ? entry.method_10550("id") : 0;
            String voter = entry.method_10558("voter");
            String nominee = entry.method_10558("nominee");
            if (isSeat(voter) && isSeat(nominee)) {
                result.add(new AchievementsManager.VoteRecord(id, voter, nominee, entry.method_10577("yes")));
            }
        }
        return result;
    }

    private static Set<String> readExecutedSlots(MinecraftServer server) {
        return readSeatStringSet(server, "executions");
    }

    private static Set<String> readMarkedSlots(MinecraftServer server) {
        return readSeatStringSet(server, "marks");
    }

    private static Set<String> readSeatStringSet(MinecraftServer server, String key) {
        class_2487 root = readGameTrackingRoot(server);
        if (root == null || !root.method_10573(key, 9)) return Set.of();
        class_2499 list = root.method_10554(key, 8);
        Set<String> result = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String slot = list.method_10608(i);
            if (isSeat(slot)) result.add(slot);
        }
        return result;
    }

    private static class_2487 readGameTrackingRoot(MinecraftServer server) {
        class_4565 storage = server.method_22827();
        return storage.method_22546(class_2960.method_60655("clock", "game_tracking"));
    }

    private static boolean isSeat(String slot) {
        if (slot == null || !slot.startsWith("player")) return false;
        try {
            int n = Integer.parseInt(slot.substring("player".length()));
            return n >= 1 && n <= 12;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** Reads the seated players from clock:grimoire. */
    private static List<PlayerEntry> readGrimoirePlayers(MinecraftServer server) {
        class_4565 storage = server.method_22827();
        class_2487 root = storage.method_22546(class_2960.method_60655("clock", "grimoire"));
        if (root == null || root.method_33133()) return List.of();
        if (!root.method_10573("players", 10)) return List.of();
        class_2487 players = root.method_10562("players");
        // Prefer the team and role stored in clock:game_tracking.latest_roles,
        // falling back to the grimoire's own values.
        class_2487 gameTracking = storage.method_22546(class_2960.method_60655("clock", "game_tracking"));
        class_2487 latestRoles = (gameTracking != null && gameTracking.method_10573("latest_roles", 10))
                ? gameTracking.method_10562("latest_roles")
                : new class_2487();
        List<PlayerEntry> result = new ArrayList<>();
        for (String slotId : players.method_10541()) {
            if (!players.method_10573(slotId, 10)) continue;
            class_2487 entry = players.method_10562(slotId);
            class_2487 latest = latestRoles.method_10573(slotId, 10)
                    ? latestRoles.method_10562(slotId)
                    : new class_2487();
            String team = latest.method_10558("team");
            if (team.isEmpty()) {
                team = entry.method_10558("team");
            }
            if (team.isEmpty()) continue;
            String mcName = entry.method_10558("mc_name");
            if (mcName.isEmpty()) mcName = resolveNameFromSlotTag(server, slotId);
            if (mcName.isEmpty()) continue;
            String role = latest.method_10558("role");
            if (role.isEmpty()) role = entry.method_10558("role");
            result.add(new PlayerEntry(slotId, mcName, role, team));
        }
        return result;
    }

    /** Fallback for entries without a stored mc_name. */
    private static String resolveNameFromSlotTag(MinecraftServer server, String slotId) {
        String expectedTag = "clock." + slotId;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5752().contains(expectedTag)) return p.method_7334().getName();
        }
        return "";
    }

    /** Resolves a name to a UUID: online players first, then the user cache when it is open. */
    private static UUID uuidFromName(MinecraftServer server, String name) {
        if (name == null || name.isEmpty()) return null;
        class_3222 online = server.method_3760().method_14566(name);
        if (online != null) return online.method_5667();
        if (server.method_3793() != null) {
            return server.method_3793().method_14515(name)
                    .map(GameProfile::getId).orElse(null);
        }
        return null;
    }

    /** Returns the source as a player when the call came from a
     *  player; null otherwise. */
    private static class_3222 commandPlayerOrNull(class_2168 src) {
        try { return src.method_44023(); } catch (Exception ignored) { return null; }
    }

    private static Collection<GameProfile> profiles(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Collection<GameProfile> targets = class_2191.method_9330(ctx, "targets");
        if (targets.isEmpty()) throw NO_TARGETS.create();
        return targets.stream().filter(p -> p.getId() != null).toList();
    }
}
