/*
 * Registers /level and /xp, which print a one-line stats summary that PlayerFeedback builds from
 * stored player data. With no argument the caller sees their own line and gets their level as the
 * command result; with a target, one line is printed per matched profile and the result is how
 * many were shown.
 */
package com.example.clocktowerlevels.commands;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.example.clocktowerlevels.feedback.PlayerFeedback;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class PlayerLevelCommand {

    private PlayerLevelCommand() {}

    /**
     * Commands are added when the registration event fires; the log line runs immediately.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            dispatcher.register(class_2170.method_9247("level")
                    .executes(PlayerLevelCommand::self)
                    .then(class_2170.method_9244("target", class_2191.method_9329())
                            .executes(PlayerLevelCommand::other)));

            // Alias of /level.
            dispatcher.register(class_2170.method_9247("xp").executes(PlayerLevelCommand::self));
        });
        ClocktowerLevelsMod.LOGGER.info("[{}] /level and /xp registered", "clocktower_levels");
    }

    private static int self(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        // Throws for a non-player source, so the console must use the target form.
        class_3222 player = src.method_9207();
        PlayerData data = PlayerDataState.get(src.method_9211()).getOrCreate(player.method_5667());
        CommandReply.to(src, PlayerFeedback.formatStatsLine(player.method_7334().getName(), data));
        // The level is the command result, e.g. level 7 gives 7.
        return data.getLevel();
    }

    private static int other(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Collection<GameProfile> targets = class_2191.method_9330(ctx, "target");
        if (targets.isEmpty()) {
            CommandReply.to(src, class_2561.method_43470("No matching player.").method_27692(class_124.field_1061));
            return 0;
        }
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int shown = 0;
        for (GameProfile profile : targets) {
            // Profiles without an id are skipped and not counted.
            if (profile.getId() == null) continue;
            PlayerData data = state.getOrCreate(profile.getId());
            CommandReply.to(src, PlayerFeedback.formatStatsLine(profile.getName(), data));
            // Counts players shown, not levels; two matched profiles give 2.
            shown++;
        }
        return shown;
    }
}
