/*
 * Builds the /clevel command. It needs the permission node given to LuckPermsPermissionBridge
 * together with the number 2, and it holds a single dream branch with groups of Dream admin and
 * builder subcommands. Each leaf is made by cmd or node. These chain the argument builders so the
 * command runs only once every argument is given, and send execution through reply. reply runs the
 * call and turns its return value into a chat message and an integer result: 1 or 0 for booleans,
 * the number itself for integers, 1 otherwise. The small helpers create typed arguments and read
 * them back by name, and take the executing player and the server from the command source.
 */
package com.example.clocktowerlevels.dream.command;

import com.example.clocktowerlevels.dream.DreamCoinManager;
import com.example.clocktowerlevels.dream.DreamFishermanManager;
import com.example.clocktowerlevels.dream.DreamPlaceBuildManager;
import com.example.clocktowerlevels.dream.DreamSleepController;
import com.example.clocktowerlevels.dream.DreamStateStore;
import com.example.clocktowerlevels.dream.DreamTemplateManager;
import com.example.clocktowerlevels.dream.DreamTraderManager;
import com.example.clocktowerlevels.dream.config.DreamWorldConfig;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.dream.display.DreamDisplayState;
import com.example.clocktowerlevels.dream.display.ManagedDreamDisplays;
import com.example.clocktowerlevels.dream.trial.ArcheryTrial;
import com.example.clocktowerlevels.dream.trial.MemoryTilePuzzle;
import com.example.clocktowerlevels.dream.trial.PuzzleTrial;
import com.example.clocktowerlevels.integration.LuckPermsPermissionBridge;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Registers /clevel dream: resetworld and one subcommand per public Dream admin/builder method,
 * named after the method, its parameters as arguments (the executing player and the server come
 * from the source), replying with what the method returns.
 */
public final class DreamCommandRegistration {
    private DreamCommandRegistration() {}

    /**
     * Call gives back a value for reply to print. VoidCall is for methods with nothing to return,
     * and done adapts it into a Call.
     */
    @FunctionalInterface private interface Call { Object run(CommandContext<class_2168> ctx) throws Exception; }
    @FunctionalInterface private interface VoidCall { void run(CommandContext<class_2168> ctx) throws Exception; }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            // resetworld is a top-level shortcut that makes the same call as template
            // resetFromPristine.
            LiteralArgumentBuilder<class_2168> dream = class_2170.method_9247("dream")
                    .then(cmd("resetworld", ctx -> DreamTemplateManager.resetFromPristine(server(ctx), target(ctx, "player").getId(), target(ctx, "player").getName()), profile("player")))

                    .then(class_2170.method_9247("template")
                            .then(cmd("snapshotTemplate", ctx -> DreamTemplateManager.snapshotTemplate(self(ctx), str(ctx, "templateName"), num(ctx, "radius")), word("templateName"), integer("radius")))
                            .then(cmd("setTemplateSpawn", ctx -> DreamTemplateManager.setTemplateSpawn(self(ctx), str(ctx, "templateName")), word("templateName")))
                            .then(cmd("setTemplateSpawnAtGeneratedCoords", ctx -> DreamTemplateManager.setTemplateSpawnAtGeneratedCoords(self(ctx), str(ctx, "templateName"), num(ctx, "x"), num(ctx, "y"), num(ctx, "z")),
                                    word("templateName"), integer("x"), integer("y"), integer("z")))
                            .then(cmd("templateInfo", ctx -> DreamTemplateManager.templateInfo(str(ctx, "templateName")), word("templateName")))
                            .then(cmd("snapshotTrialVariant", ctx -> DreamTemplateManager.snapshotTrialVariant(self(ctx), str(ctx, "type"), str(ctx, "trialId"), num(ctx, "radius")), word("type"), word("trialId"), integer("radius")))
                            .then(cmd("resetFromPristine", ctx -> DreamTemplateManager.resetFromPristine(server(ctx), target(ctx, "player").getId(), target(ctx, "player").getName()), profile("player")))
                            .then(cmd("deleteDreamWorld", ctx -> DreamTemplateManager.deleteDreamWorld(server(ctx), target(ctx, "player").getId(), target(ctx, "player").getName()), profile("player"))))

                    .then(class_2170.method_9247("trader")
                            .then(cmd("spawn", ctx -> DreamTraderManager.spawn(self(ctx))))
                            .then(cmd("removeNearby", ctx -> DreamTraderManager.removeNearby(self(ctx))))
                            .then(cmd("faceNearby", ctx -> DreamTraderManager.faceNearby(self(ctx))))
                            .then(cmd("nameNearby", ctx -> DreamTraderManager.nameNearby(self(ctx), str(ctx, "name")), text("name")))
                            .then(cmd("unlockTrial", ctx -> DreamTraderManager.unlockTrial(self(ctx), str(ctx, "trialId")), word("trialId")))
                            .then(cmd("hasArenaPrerequisites", ctx -> DreamTraderManager.hasArenaPrerequisites(server(ctx), target(ctx, "player").getId()), profile("player")))
                            .then(cmd("arenaPrerequisiteSummary", ctx -> DreamTraderManager.arenaPrerequisiteSummary(server(ctx), target(ctx, "player").getId()), profile("player"))))

                    .then(class_2170.method_9247("fisherman")
                            .then(cmd("spawn", ctx -> DreamFishermanManager.spawn(self(ctx))))
                            .then(cmd("removeNearby", ctx -> DreamFishermanManager.removeNearby(self(ctx))))
                            .then(cmd("faceNearby", ctx -> DreamFishermanManager.faceNearby(self(ctx))))
                            .then(cmd("nameNearby", ctx -> DreamFishermanManager.nameNearby(self(ctx), str(ctx, "name")), text("name"))))

                    .then(class_2170.method_9247("place")
                            .then(cmd("setPos1", done(ctx -> DreamPlaceBuildManager.setPos1(self(ctx)))))
                            .then(cmd("setPos2", done(ctx -> DreamPlaceBuildManager.setPos2(self(ctx)))))
                            .then(cmd("snapshotDetectiveHideout", ctx -> DreamPlaceBuildManager.snapshotDetectiveHideout(self(ctx))))
                            .then(cmd("pasteDetectiveHideout", ctx -> DreamPlaceBuildManager.pasteDetectiveHideout(self(ctx), flag(ctx, "previewWhiteboard")), bool("previewWhiteboard"))))

                    .then(class_2170.method_9247("display")
                            .then(cmd("refreshAll", done(ctx -> DreamDisplayManager.refreshAll(server(ctx)))))
                            .then(cmd("refreshAllContent", done(ctx -> DreamDisplayManager.refreshAllContent(server(ctx)))))
                            .then(cmd("refreshWhiteboardForPlayer", ctx -> DreamDisplayManager.refreshWhiteboardForPlayer(self(ctx), flag(ctx, "allowPreview")), bool("allowPreview")))
                            .then(cmd("clearKind", done(ctx -> DreamDisplayManager.clearKind(server(ctx), str(ctx, "kind"))), word("kind")))
                            .then(cmd("previewDisplay", done(ctx -> DreamDisplayManager.previewDisplay(self(ctx), str(ctx, "kind"))), word("kind")))
                            .then(cmd("stats", ctx -> ManagedDreamDisplays.stats(server(ctx))))
                            .then(cmd("setSuspended", done(ctx -> ManagedDreamDisplays.setSuspended(flag(ctx, "suspended"))), bool("suspended")))
                            .then(class_2170.method_9247("setspot")
                                    .then(node("blockpos", "setSpot", done(ctx -> DreamDisplayState.get(server(ctx)).setSpot(str(ctx, "kind"), block(ctx, "originX", "originY", "originZ"), block(ctx, "x", "y", "z"), (float) dec(ctx, "yaw"))),
                                            word("kind"), integer("originX"), integer("originY"), integer("originZ"), integer("x"), integer("y"), integer("z"), decimal("yaw")))
                                    .then(node("vec3d", "setSpot", done(ctx -> DreamDisplayState.get(server(ctx)).setSpot(str(ctx, "kind"), block(ctx, "originX", "originY", "originZ"), vec(ctx, "x", "y", "z"), (float) dec(ctx, "yaw"))),
                                            word("kind"), integer("originX"), integer("originY"), integer("originZ"), decimal("x"), decimal("y"), decimal("z"), decimal("yaw"))))
                            .then(class_2170.method_9247("setownerspot")
                                    .then(node("blockpos", "setOwnerSpot", done(ctx -> DreamDisplayState.get(server(ctx)).setOwnerSpot(target(ctx, "owner").getId(), str(ctx, "kind"), block(ctx, "originX", "originY", "originZ"), block(ctx, "x", "y", "z"), (float) dec(ctx, "yaw"))),
                                            profile("owner"), word("kind"), integer("originX"), integer("originY"), integer("originZ"), integer("x"), integer("y"), integer("z"), decimal("yaw")))
                                    .then(node("vec3d", "setOwnerSpot", done(ctx -> DreamDisplayState.get(server(ctx)).setOwnerSpot(target(ctx, "owner").getId(), str(ctx, "kind"), block(ctx, "originX", "originY", "originZ"), vec(ctx, "x", "y", "z"), (float) dec(ctx, "yaw"))),
                                            profile("owner"), word("kind"), integer("originX"), integer("originY"), integer("originZ"), decimal("x"), decimal("y"), decimal("z"), decimal("yaw"))))
                            .then(cmd("clearSpot", done(ctx -> DreamDisplayState.get(server(ctx)).clearSpot(str(ctx, "kind"))), word("kind"))))

                    .then(class_2170.method_9247("sleep")
                            .then(cmd("forceMorningWakeAll", ctx -> DreamSleepController.forceMorningWakeAll(server(ctx)))))

                    .then(class_2170.method_9247("coins")
                            .then(cmd("set", done(ctx -> DreamCoinManager.set(server(ctx), target(ctx, "player").getId(), num(ctx, "amount"))), profile("player"), integer("amount"))))

                    .then(class_2170.method_9247("config")
                            .then(cmd("save", done(ctx -> DreamWorldConfig.save()))))

                    .then(class_2170.method_9247("leaderboard")
                            .then(cmd("setFromPlayer", done(ctx -> {
                                DreamStateStore store = DreamStateStore.get(server(ctx));
                                store.getOrCreateTrialLeaderboardSpot(str(ctx, "trialId")).setFromPlayer(self(ctx));
                                store.method_80();
                            }), text("trialId")))
                            .then(cmd("removeTrialLeaderboardSpot", done(ctx -> DreamStateStore.get(server(ctx)).removeTrialLeaderboardSpot(str(ctx, "trialId"))), text("trialId")))
                            .then(cmd("clearTrialLeaderboardSpots", done(ctx -> DreamStateStore.get(server(ctx)).clearTrialLeaderboardSpots()))))

                    .then(class_2170.method_9247("puzzle")
                            .then(cmd("createSimonPuzzle", ctx -> PuzzleTrial.createSimonPuzzle(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("createMemoryPuzzle", ctx -> PuzzleTrial.createMemoryPuzzle(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("createSoundPuzzle", ctx -> PuzzleTrial.createSoundPuzzle(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setPuzzleStartButton", ctx -> PuzzleTrial.setPuzzleStartButton(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setBuildPos1", done(ctx -> PuzzleTrial.setBuildPos1(self(ctx)))))
                            .then(cmd("setBuildPos2", done(ctx -> PuzzleTrial.setBuildPos2(self(ctx)))))
                            .then(cmd("snapshotPuzzleBuild", ctx -> PuzzleTrial.snapshotPuzzleBuild(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("pastePuzzleBuild", ctx -> PuzzleTrial.pastePuzzleBuild(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("startPuzzleForTest", ctx -> PuzzleTrial.startPuzzleForTest(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("addSoundPod", ctx -> PuzzleTrial.addSoundPod(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setSoundPod", ctx -> PuzzleTrial.setSoundPod(self(ctx), str(ctx, "id"), num(ctx, "slot")), word("id"), integer("slot")))
                            .then(cmd("setSoundButton", ctx -> PuzzleTrial.setSoundButton(self(ctx), str(ctx, "id"), num(ctx, "slot")), word("id"), integer("slot")))
                            .then(cmd("clearSoundPods", ctx -> PuzzleTrial.clearSoundPods(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setMemoryMax", ctx -> PuzzleTrial.setMemoryMax(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setMemoryTriggerBlock", ctx -> PuzzleTrial.setMemoryTriggerBlock(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("snapshotMemoryTrigger", ctx -> PuzzleTrial.snapshotMemoryTrigger(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("pasteMemoryTrigger", ctx -> PuzzleTrial.pasteMemoryTrigger(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("setMemoryGamePos1", done(ctx -> PuzzleTrial.setMemoryGamePos1(self(ctx)))))
                            .then(cmd("setMemoryGamePos2", done(ctx -> PuzzleTrial.setMemoryGamePos2(self(ctx)))))
                            .then(cmd("snapshotMemoryGame", ctx -> PuzzleTrial.snapshotMemoryGame(self(ctx), str(ctx, "id")), word("id")))
                            .then(cmd("pasteMemoryGame", ctx -> PuzzleTrial.pasteMemoryGame(self(ctx), str(ctx, "id")), word("id"))))

                    .then(class_2170.method_9247("memory")
                            .then(cmd("snapshotTrigger", ctx -> MemoryTilePuzzle.snapshotTrigger(self(ctx), str(ctx, "id"), block(ctx, "x1", "y1", "z1"), block(ctx, "x2", "y2", "z2")),
                                    word("id"), integer("x1"), integer("y1"), integer("z1"), integer("x2"), integer("y2"), integer("z2")))
                            .then(cmd("pasteTrigger", ctx -> MemoryTilePuzzle.pasteTrigger(self(ctx), str(ctx, "id")), word("id"))))

                    .then(class_2170.method_9247("archery")
                            .then(cmd("removeNearbyTargets", ctx -> ArcheryTrial.removeNearbyTargets(self(ctx), dec(ctx, "radius")), decimal("radius"))));

            // Every dream subcommand sits under /clevel, so this one permission check guards them
            // all.
            dispatcher.register(class_2170.method_9247("clevel")
                    .requires(src -> LuckPermsPermissionBridge.has(src, "clocktower_levels.command.clevel", 2))
                    .then(dream));
        });
    }

    // A subcommand named after the method (lower case), its arguments chained in order.
    @SafeVarargs
    private static LiteralArgumentBuilder<class_2168> cmd(String method, Call call, RequiredArgumentBuilder<class_2168, ?>... args) {
        // The literal is the method name in lower case, for example "setPos1" becomes "setpos1".
        // The original spelling is kept for the reply text.
        return node(method.toLowerCase(Locale.ROOT), method, call, args);
    }

    @SafeVarargs
    private static LiteralArgumentBuilder<class_2168> node(String literal, String method, Call call, RequiredArgumentBuilder<class_2168, ?>... args) {
        // With no arguments, the literal itself executes. Otherwise only the last argument is
        // executable.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247(literal);
        if (args.length == 0) return root.executes(ctx -> reply(ctx, method, call));
        RequiredArgumentBuilder<class_2168, ?> chain = args[args.length - 1].executes(ctx -> reply(ctx, method, call));
        // Wraps from back to front, so arguments (a, b, c) become a.then(b.then(c.executes)). All
        // arguments are then required, in the order given.
        for (int i = args.length - 2; i >= 0; i--) chain = args[i].then(chain);
        return root.then(chain);
    }

    /**
     * The returned null makes reply print "<method>: done" and return 1.
     */
    private static Call done(VoidCall call) {
        return ctx -> {
            call.run(ctx);
            return null;
        };
    }

    // Replies with the returned String as is, otherwise "<method>: <value>" ("done" for void methods).
    private static int reply(CommandContext<class_2168> ctx, String method, Call call) throws CommandSyntaxException {
        Object result;
        try {
            result = call.run(ctx);
        } catch (CommandSyntaxException e) {
            throw e;
        } catch (Exception e) {
            ctx.getSource().method_9213(class_2561.method_43470(method + " failed: " + e.getMessage()));
            return 0;
        }
        // A String is sent as is. Anything else is shown as "<method>: <value>", for example
        // "stats: 7".
        String text = result instanceof String s ? s : method + ": " + (result == null ? "done" : result);
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        // A Boolean result gives 1 or 0 and an Integer gives its own value. Every other result, a
        // String included, gives 1.
        if (result instanceof Boolean ok) return ok ? 1 : 0;
        return result instanceof Integer n ? n : 1;
    }

    private static RequiredArgumentBuilder<class_2168, String> word(String name) { return class_2170.method_9244(name, StringArgumentType.word()); }
    /**
     * A greedy string takes the rest of the input, so it only works as the last argument, which is
     * how nameNearby and the leaderboard commands use it.
     */
    private static RequiredArgumentBuilder<class_2168, String> text(String name) { return class_2170.method_9244(name, StringArgumentType.greedyString()); }
    private static RequiredArgumentBuilder<class_2168, Integer> integer(String name) { return class_2170.method_9244(name, IntegerArgumentType.integer()); }
    private static RequiredArgumentBuilder<class_2168, Double> decimal(String name) { return class_2170.method_9244(name, DoubleArgumentType.doubleArg()); }
    private static RequiredArgumentBuilder<class_2168, Boolean> bool(String name) { return class_2170.method_9244(name, BoolArgumentType.bool()); }
    /**
     * Takes a game-profile argument, which target then resolves.
     */
    private static RequiredArgumentBuilder<class_2168, ?> profile(String name) { return class_2170.method_9244(name, class_2191.method_9329()); }

    private static String str(CommandContext<class_2168> ctx, String name) { return StringArgumentType.getString(ctx, name); }
    private static int num(CommandContext<class_2168> ctx, String name) { return IntegerArgumentType.getInteger(ctx, name); }
    private static double dec(CommandContext<class_2168> ctx, String name) { return DoubleArgumentType.getDouble(ctx, name); }
    private static boolean flag(CommandContext<class_2168> ctx, String name) { return BoolArgumentType.getBool(ctx, name); }
    /**
     * Builds a block position from the three integer arguments with the given names.
     */
    private static class_2338 block(CommandContext<class_2168> ctx, String x, String y, String z) { return new class_2338(num(ctx, x), num(ctx, y), num(ctx, z)); }
    private static class_243 vec(CommandContext<class_2168> ctx, String x, String y, String z) { return new class_243(dec(ctx, x), dec(ctx, y), dec(ctx, z)); }
    /**
     * Only the first resolved profile is used; a selector that matches several players acts on one
     * of them.
     */
    private static GameProfile target(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException { return class_2191.method_9330(ctx, name).iterator().next(); }
    /**
     * Throws a CommandSyntaxException when the source is not a player.
     */
    private static class_3222 self(CommandContext<class_2168> ctx) throws CommandSyntaxException { return ctx.getSource().method_9207(); }
    private static MinecraftServer server(CommandContext<class_2168> ctx) { return ctx.getSource().method_9211(); }
}
