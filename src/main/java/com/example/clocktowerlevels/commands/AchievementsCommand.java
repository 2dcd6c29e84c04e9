/*
 * Registers /achievements and its short alias, then answers each form from stored per-player data.
 * Book requests go to AchievementsBook; both list forms share printList, which walks the registry
 * in order and marks each entry from the player's unlocked ids and selected title. Every reply
 * goes through CommandReply, and both list forms return unlocked counts as the command result.
 */
package com.example.clocktowerlevels.commands;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.achievements.Achievement;
import com.example.clocktowerlevels.achievements.AchievementsRegistry;
import com.example.clocktowerlevels.book.AchievementsBook;
import com.example.clocktowerlevels.data.PlayerData;
import com.example.clocktowerlevels.data.PlayerDataState;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;

/**
 * /achievements (or /achievements book) gives the achievements book,
 * /achievements chat lists every achievement in chat, and
 * {@code /achievements <target>} lists another player's unlocked achievements.
 */
public final class AchievementsCommand {

    private AchievementsCommand() {}

    /**
     * Commands are added only when the registration event fires; the log line below runs as soon
     * as register is called.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            // The target argument takes game profiles, so one use can name several players.
            dispatcher.register(class_2170.method_9247("achievements")
                    .executes(AchievementsCommand::cmdGiveBook)
                    .then(class_2170.method_9247("chat").executes(AchievementsCommand::cmdSelfChat))
                    .then(class_2170.method_9247("book").executes(AchievementsCommand::cmdGiveBook))
                    .then(class_2170.method_9244("target", class_2191.method_9329())
                            .executes(AchievementsCommand::cmdOther)));

            // Short alias of /achievements.
            dispatcher.register(class_2170.method_9247("ach").executes(AchievementsCommand::cmdGiveBook));
        });
        ClocktowerLevelsMod.LOGGER.info("[{}] /achievements registered", "clocktower_levels");
    }

    private static int cmdGiveBook(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // Needs a player source; any other source makes this throw instead of giving a book.
        class_3222 player = ctx.getSource().method_9207();
        AchievementsBook.giveOrRefresh(player);
        CommandReply.to(ctx.getSource(), class_2561.method_43470("Your achievements book is in your inventory.")
                .method_27692(class_124.field_1060));
        return Command.SINGLE_SUCCESS;
    }

    private static int cmdSelfChat(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        PlayerData data = PlayerDataState.get(ctx.getSource().method_9211()).getOrCreate(player.method_5667());
        // Your own list includes locked entries, so you see what is still left to unlock.
        printList(ctx.getSource(), player.method_7334().getName(), data, /*showLocked*/ true);
        // The result is the caller's unlocked count, e.g. 4 unlocked gives 4.
        return data.getAchievements().size();
    }

    private static int cmdOther(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        // Zero matches get an error reply; each matched profile gets its own list.
        Collection<GameProfile> targets = class_2191.method_9330(ctx, "target");
        if (targets.isEmpty()) {
            CommandReply.to(src, class_2561.method_43470("No matching player.").method_27692(class_124.field_1061));
            return 0;
        }
        PlayerDataState state = PlayerDataState.get(src.method_9211());
        int shown = 0;
        for (GameProfile profile : targets) {
            // Profiles without an id cannot be looked up and are skipped without a message.
            if (profile.getId() == null) continue;
            PlayerData data = state.getOrCreate(profile.getId());
            // Other players' lists show only their unlocked entries.
            printList(src, profile.getName(), data, /*showLocked*/ false);
            // The result is summed over targets, e.g. two players with 3 and 5 unlocked give 8.
            shown += data.getAchievements().size();
        }
        return shown;
    }

    private static void printList(class_2168 src, String name, PlayerData data, boolean showLocked) {
        // The header shows unlocked over total, e.g. "(3/12)", where total is the registry size
        // and unlocked is the size of the player's stored set.
        int total = AchievementsRegistry.all().size();
        int unlocked = data.getAchievements().size();
        class_2561 header = class_2561.method_43470("═══ ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(name + "'s Achievements")
                        .method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" (" + unlocked + "/" + total + ") ═══")
                        .method_27692(class_124.field_1080));
        CommandReply.to(src, header);
        for (Achievement a : AchievementsRegistry.all()) {
            boolean has = data.hasAchievement(a.id());
            if (!has && !showLocked) continue;
            // A title counts as active only when it is unlocked and equals the stored selection.
            boolean active = has && a.id().equals(data.getSelectedTitle());
            CommandReply.to(src, formatLine(a, has, active));
        }
    }

    private static class_2561 formatLine(Achievement a, boolean unlocked, boolean active) {
        // Locked entries are all grey and carry no link.
        if (!unlocked) {
            return class_2561.method_43470(" ☐ ").method_27692(class_124.field_1063)
                    .method_10852(a.displayName().method_27661().method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(" — ").method_27692(class_124.field_1063))
                    .method_10852(a.description().method_27661().method_27692(class_124.field_1063));
        }

        class_2561 base = class_2561.method_43470(active ? " ★ " : " ✓ ").method_27692(active ? class_124.field_1065 : class_124.field_1060)
                .method_10852(a.displayName().method_27661().method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" — ").method_27692(class_124.field_1080))
                .method_10852(a.description().method_27661().method_27692(class_124.field_1080));
        // The active title gets a tag instead of a link, so it cannot be picked again from here.
        if (active) {
            return base.method_27661().method_10852(class_2561.method_43470(" [ACTIVE TITLE]").method_27692(class_124.field_1075));
        }

        // Clicking runs "/title set <id>" as whoever clicks, so on another player's list it goes
        // through the set handler for the viewer's own title.
        class_2561 setLink = class_2561.method_43470(" [Set Title]")
                .method_27692(class_124.field_1075)
                .method_27694(s -> s
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/title set " + a.id()))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Click to display <" + a.titleText() + "> next to your name"))));
        return base.method_27661().method_10852(setLink);
    }
}
