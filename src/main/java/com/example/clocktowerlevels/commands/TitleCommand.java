/*
 * Lets a player list, choose and clear the achievement title shown with their name. One command
 * shape is built three times, for /title, /ctitle and /titles, so every sub-command acts the same
 * under each name. Listing reads the player's stored data and looks each id up in the registry;
 * setting and clearing go through TitleManager. In the list, each unselected title carries a click
 * action running "/title set <id>", which comes back into cmdSet.
 */
package com.example.clocktowerlevels.commands;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.Achievement;
import com.example.clocktowerlevels.achievements.AchievementsRegistry;
import com.example.clocktowerlevels.achievements.TitleManager;
import com.example.clocktowerlevels.book.AchievementsBook;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * /title — pick which achievement-title shows in front of the player's name.
 *
 * Works for everyone — the player chooses from their own unlocked titles. Each
 * set/clear also refreshes the achievements book.
 */
public final class TitleCommand {

    private TitleCommand() {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            // The bare command and "list" both show the list; "set" needs a resource-location id.
            LiteralArgumentBuilder<class_2168> titleTree = class_2170.method_9247("title")
                    .executes(TitleCommand::cmdList)
                    .then(class_2170.method_9247("list").executes(TitleCommand::cmdList))
                    .then(class_2170.method_9247("clear").executes(TitleCommand::cmdClear))
                    .then(class_2170.method_9247("set")
                            .then(class_2170.method_9244("id", class_2232.method_9441())
                                    .executes(TitleCommand::cmdSet)));

            dispatcher.register(titleTree);

            // Aliases — /ctitle, /titles.
            dispatcher.register(class_2170.method_9247("ctitle")
                    .executes(TitleCommand::cmdList)
                    .then(class_2170.method_9247("list").executes(TitleCommand::cmdList))
                    .then(class_2170.method_9247("clear").executes(TitleCommand::cmdClear))
                    .then(class_2170.method_9247("set")
                            .then(class_2170.method_9244("id", class_2232.method_9441())
                                    .executes(TitleCommand::cmdSet))));
            dispatcher.register(class_2170.method_9247("titles")
                    .executes(TitleCommand::cmdList)
                    .then(class_2170.method_9247("list").executes(TitleCommand::cmdList))
                    .then(class_2170.method_9247("clear").executes(TitleCommand::cmdClear))
                    .then(class_2170.method_9247("set")
                            .then(class_2170.method_9244("id", class_2232.method_9441())
                                    .executes(TitleCommand::cmdSet))));
        });
        ClocktowerLevelsMod.LOGGER.info("[{}] /title registered", "clocktower_levels");
    }

    /**
     * Only an id whose path is "storyteller" gets the alternate colour, whatever its namespace;
     * null and every other id get the default.
     */
    private static class_124 titleColour(Achievement ach) {
        if (ach != null && "storyteller".equals(ach.id().method_12832())) {
            return class_124.field_1076;
        }
        return class_124.field_1054;
    }

    private static int cmdList(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Throws for a non-player source.
        class_3222 player = ctx.getSource().method_9207();
        PlayerData data = PlayerDataState.get(ctx.getSource().method_9211()).getOrCreate(player.method_5667());
        class_2168 src = ctx.getSource();

        CommandReply.to(src, class_2561.method_43470("═══ ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("Your Titles").method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" ═══").method_27692(class_124.field_1080)));

        // The empty check uses the stored set, so a player whose ids are all missing from the
        // registry gets past it and sees only the header.
        if (data.getAchievements().isEmpty()) {
            CommandReply.to(src, class_2561.method_43470("You haven't unlocked any titles yet. Play some games!")
                    .method_27692(class_124.field_1080));
            return 0;
        }

        class_2960 selected = data.getSelectedTitle();
        // Lines follow the player's stored order, not registry order.
        for (class_2960 id : data.getAchievements()) {
            Achievement a = AchievementsRegistry.byId(id);
            // Ids with no registry entry are skipped, yet the returned size still counts them.
            if (a == null) continue;
            boolean active = id.equals(selected);

            class_2561 line;
            if (active) {
                line = class_2561.method_43470(" ★ <").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(a.titleText()).method_27692(titleColour(a)))
                        .method_10852(class_2561.method_43470(">").method_27692(class_124.field_1065))
                        .method_10852(class_2561.method_43470("  [ACTIVE]").method_27692(class_124.field_1075));
            } else {
                line = class_2561.method_43470(" • <").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(a.titleText()).method_27692(class_124.field_1068))
                        .method_10852(class_2561.method_43470(">").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(" [Set]")
                                .method_27692(class_124.field_1075)
                                .method_27694(s -> s
                                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/title set " + id))));
            }
            CommandReply.to(src, line);
        }
        // The clear link is offered only while a title is selected.
        if (selected != null) {
            CommandReply.to(src, class_2561.method_43470(" [Clear]")
                    .method_27692(class_124.field_1061)
                    .method_27694(s -> s
                            .method_10958(new class_2558(class_2558.class_2559.field_11750, "/title clear"))));
        }
        return data.getAchievements().size();
    }

    private static int cmdSet(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        // Any well-formed resource location parses here; whether it names an achievement is
        // checked next.
        class_2960 id = ctx.getArgument("id", class_2960.class);
        Achievement a = AchievementsRegistry.byId(id);
        if (a == null) {
            CommandReply.to(ctx.getSource(), class_2561.method_43470("Unknown title.").method_27692(class_124.field_1061));
            return 0;
        }
        // A false result is reported as not yet unlocked, and the book is left untouched.
        boolean ok = TitleManager.setTitle(ctx.getSource().method_9211(), player, a);
        if (!ok) {
            CommandReply.to(ctx.getSource(), class_2561.method_43470("You haven't unlocked that title yet.")
                    .method_27692(class_124.field_1061));
            return 0;
        }
        // The book is refreshed only after a successful set.
        AchievementsBook.giveOrRefresh(player);
        CommandReply.to(ctx.getSource(), class_2561.method_43470("Title set: ").method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470("<" + a.titleText() + ">").method_27692(titleColour(a)))
                .method_10852(class_2561.method_43470(" — achievements book refreshed.").method_27692(class_124.field_1080)));
        return 1;
    }

    private static int cmdClear(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        // Runs even when no title is selected, so the reply and the result of 1 are the same
        // either way.
        TitleManager.clearTitle(ctx.getSource().method_9211(), player);
        AchievementsBook.giveOrRefresh(player);
        CommandReply.to(ctx.getSource(), class_2561.method_43470("Title cleared — achievements book refreshed.")
                .method_27692(class_124.field_1060));
        return 1;
    }
}
