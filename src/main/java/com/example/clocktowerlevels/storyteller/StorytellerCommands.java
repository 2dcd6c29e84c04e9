/*
 * Registers three Storyteller command trees, clocklisten, clockspectate and clocktraveller, each
 * time the command registration event fires. Each branch reads its arguments and hands the work to
 * TimedListeningManager, TravellerService or RoleStorage. Most of these calls are wrapped in safe,
 * so a thrown exception becomes a message to the sender and a result of 0. Access is checked once
 * at each root with StorytellerPermissions.canUse, and every subcommand below that root inherits
 * the check. Timed listening takes 1 to 3600 seconds and uses 15 when no duration is given.
 */
package com.example.clocktowerlevels.storyteller;

import com.example.clocktowerlevels.script.RoleStorage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;

/**
 * Executors return the handler's own int result, 1 after printing usage or a list, and 0 after
 * safe catches an exception.
 */
public final class StorytellerCommands {
    /**
     * Only static registration lives here, so the class is never instantiated.
     */
    private StorytellerCommands() {
    }

    @FunctionalInterface
    private interface Action {
        /**
         * Declared to throw Exception so that wrapped handler calls can throw checked exceptions
         * without each lambda needing its own try block.
         */
        int run() throws Exception;
    }

    /** Runs the action and reports any exception to the command source as an error. */
    private static int safe(class_2168 src, Action action) {
        try {
            return action.run();
        } catch (Exception ex) {
            // Falls back to toString when the message is null, so the sender still sees at least
            // the exception's class name instead of an empty line.
            src.method_9213(class_2561.method_43470(ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            // Returning 0 marks the command as failed, while successful paths pass through
            // whatever the handler returned.
            return 0;
        }
    }

    public static void register() {
        // The callback runs once for every dispatcher the event supplies, so register() only needs
        // to be called once, before commands are built.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            // The literals stop, status and endhere sit beside the listener argument, and
            // Brigadier tries literal children first, so those words are read as subcommands and
            // not as player names.
            dispatcher.register(class_2170.method_9247("clocklisten")
                            .requires(StorytellerPermissions::canUse)
                            .executes(ctx -> {
                                // A bare command only prints usage and returns 1 without starting
                                // anything.
                                ctx.getSource().method_9226(() -> class_2561.method_43470("/clocklisten <listener> <conversationPlayer> [seconds: 1-3600, default 15] | stop <listener> | status"), false);
                                return 1;
                            })
                            .then(class_2170.method_9247("stop")
                                    .then(class_2170.method_9244("listener", class_2186.method_9305())
                                            .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.stopFor(class_2186.method_9315(ctx, "listener"), "Stopped by Storyteller")))))
                            .then(class_2170.method_9247("status")
                                    .executes(ctx -> TimedListeningManager.status(ctx.getSource())))
                            .then(class_2170.method_9247("endhere")
                                    .then(class_2170.method_9244("listener", class_2186.method_9305())
                                            .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.stopAtCurrentLocation(class_2186.method_9315(ctx, "listener"), "Player state cleared")))))
                            .then(class_2170.method_9244("listener", class_2186.method_9305())
                                    .then(class_2170.method_9244("conversationPlayer", class_2186.method_9305())
                                            .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.start(ctx.getSource(), class_2186.method_9315(ctx, "listener"), class_2186.method_9315(ctx, "conversationPlayer"), 15)))
                                            .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                                                    .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.start(ctx.getSource(), class_2186.method_9315(ctx, "listener"), class_2186.method_9315(ctx, "conversationPlayer"), IntegerArgumentType.getInteger(ctx, "seconds"))))))));

            // clockspectate passes null as the conversation player, so it starts the same timer as
            // clocklisten but with no target group, and its stop branch uses the same stopFor
            // call.
            dispatcher.register(class_2170.method_9247("clockspectate")
                            .requires(StorytellerPermissions::canUse)
                            .executes(ctx -> {
                                ctx.getSource().method_9226(() -> class_2561.method_43470("/clockspectate <player> [seconds, default 15] | stop <player>. Timer only; use /clocklisten for a specific private group."), false);
                                return 1;
                            })
                            .then(class_2170.method_9247("stop")
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.stopFor(class_2186.method_9315(ctx, "player"), "Stopped by Storyteller")))))
                            .then(class_2170.method_9244("player", class_2186.method_9305())
                                    .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.start(ctx.getSource(), class_2186.method_9315(ctx, "player"), null, 15)))
                                    .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 3600))
                                            .executes(ctx -> safe(ctx.getSource(), () -> TimedListeningManager.start(ctx.getSource(), class_2186.method_9315(ctx, "player"), null, IntegerArgumentType.getInteger(ctx, "seconds")))))));

            // Both list and the role suggestions keep only roles whose type is exactly "Traveller"
            // (case-sensitive). The good/evil team suggestions are only hints, because the team
            // word is passed unchanged to TravellerService.add. Unlike exile and add, list is not
            // wrapped in safe.
            dispatcher.register(class_2170.method_9247("clocktraveller")
                    .requires(StorytellerPermissions::canUse)
                    .executes(ctx -> { ctx.getSource().method_9226(() -> class_2561.method_43470("/clocktraveller add <player> <travellerRoleId> <good|evil> | list | exile <player>. Exile support is adjudicated by the ST; this command is not an ordinary execution."), false); return 1; })
                    .then(class_2170.method_9247("list").executes(ctx -> { RoleStorage.allRoles(ctx.getSource().method_9211()).values().stream()
                            .filter(r -> r.type().equals("Traveller"))
                            .forEach(r -> ctx.getSource().method_9226(() -> class_2561.method_43470(r.id() + " - " + r.displayName()).method_27692(class_124.field_1076), false)); return 1; }))
                    .then(class_2170.method_9247("exile").then(class_2170.method_9244("player", class_2186.method_9305())
                            .executes(ctx -> safe(ctx.getSource(), () -> TravellerService.exile(ctx.getSource(), class_2186.method_9315(ctx, "player"))))))
                    .then(class_2170.method_9247("add").then(class_2170.method_9244("player", class_2186.method_9305())
                            .then(class_2170.method_9244("role", StringArgumentType.word())
                                    .suggests((ctx, b) -> class_2172.method_9264(RoleStorage.allRoles(ctx.getSource().method_9211()).values().stream().filter(r -> r.type().equals("Traveller")).map(r -> r.id()), b))
                                    .then(class_2170.method_9244("team", StringArgumentType.word())
                                            .suggests((ctx, b) -> class_2172.method_9265(List.of("good", "evil"), b))
                                            .executes(ctx -> safe(ctx.getSource(), () -> TravellerService.add(ctx.getSource(), class_2186.method_9315(ctx, "player"), StringArgumentType.getString(ctx, "role"), StringArgumentType.getString(ctx, "team")))))))));
        });
    }
}
