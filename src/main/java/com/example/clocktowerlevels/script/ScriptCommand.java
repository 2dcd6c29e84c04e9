/*
 * Registers the Storyteller-only /script command tree and a separate /scriptvote command, then
 * routes each subcommand to the script library, the enabled-role storage, the vote manager and the
 * display refreshers. Handlers that change the library or the active role pool refresh the
 * displays after the change, so the boards read the updated state. Each handler replies with an
 * error message and result 0 on failure, and with an admin broadcast on success, returning a count
 * or 1.
 */
package com.example.clocktowerlevels.script;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.commands.CommandReply;
import com.example.clocktowerlevels.dream.display.DreamDisplayManager;
import com.example.clocktowerlevels.integration.LuckPermsPermissionBridge;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ScriptCommand {
    private ScriptCommand() {}

    /**
     * Must be called during mod setup; the callback runs whenever the server builds its command
     * dispatcher and registers both command roots there.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            // Every /script branch, including the bare form that starts a vote, inherits the
            // canUseScript requirement set on the root. Names are single-word arguments, so a name
            // containing spaces cannot be typed here.
            dispatcher.register(class_2170.method_9247("script")
                    .requires(ScriptCommand::canUseScript)
                    .executes(ScriptCommand::cmdStartVote)
                    .then(class_2170.method_9247("save")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .executes(ScriptCommand::cmdSave)))
                    .then(class_2170.method_9247("delete")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .suggests(ScriptCommand::suggestSavedScripts)
                                    .executes(ScriptCommand::cmdDelete)))
                    .then(class_2170.method_9247("list")
                            .executes(ScriptCommand::cmdList))
                    .then(class_2170.method_9247("load")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .suggests(ScriptCommand::suggestSavedScripts)
                                    .executes(ScriptCommand::cmdLoad)))
                    .then(class_2170.method_9247("rename")
                            .then(class_2170.method_9244("old", StringArgumentType.word())
                                    .suggests(ScriptCommand::suggestSavedScripts)
                                    .then(class_2170.method_9244("new", StringArgumentType.word())
                                            .executes(ScriptCommand::cmdRename))))
                    .then(class_2170.method_9247("choose")
                            .executes(ScriptCommand::cmdChoose))
                    .then(class_2170.method_9247("empty")
                            .executes(ScriptCommand::cmdEmpty)));

            // /scriptvote has no requires clause, so any command source may cast a vote;
            // completions come from the vote manager's current options.
            dispatcher.register(class_2170.method_9247("scriptvote")
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                            .suggests(ScriptCommand::suggestVoteOptions)
                            .executes(ctx -> ScriptVoteManager.vote(ctx, StringArgumentType.getString(ctx, "name")))));
        });

        ClocktowerLevelsMod.LOGGER.info("[{}] /script commands registered", "clocktower_levels");
    }

    /**
     * Grants access when the permission bridge reports the node. Otherwise it accepts a player
     * whose method_5752 set contains either storyteller entry. A source with no player yields null
     * and is denied, and any exception during the check also denies access rather than breaking
     * command parsing.
     */
    private static boolean canUseScript(class_2168 src) {
        if (LuckPermsPermissionBridge.has(src, "clocktower_levels.command.clevel", 2)) return true;
        try {
            class_3222 player = src.method_44023();
            return player != null && (player.method_5752().contains("clock.storyteller") || player.method_5752().contains("clock.storyteller2"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Starting a vote needs a real player because the vote manager takes one; method_9207 throws
     * for other sources, and that throw becomes an error reply with result 0.
     */
    private static int cmdStartVote(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        class_3222 player;
        try {
            player = src.method_9207();
        } catch (Exception e) {
            CommandReply.to(src, class_2561.method_43470("Only a player Storyteller can start the script vote.").method_27692(class_124.field_1061));
            return 0;
        }
        return ScriptVoteManager.start(player);
    }

    /**
     * Saves the currently enabled role ids under the given name, which also makes that name the
     * library's active script. An empty pool is refused, so no zero-role script is stored.
     * Example: saving "Trouble+Brewing" with 12 enabled roles stores it as "Trouble_Brewing" and
     * returns 12.
     */
    private static int cmdSave(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        String name = StringArgumentType.getString(ctx, "name");
        List<String> roles = RoleStorage.enabledRoleIds(server);
        if (roles.isEmpty()) {
            CommandReply.to(src, class_2561.method_43470("No roles are currently enabled in the active script.").method_27692(class_124.field_1061));
            return 0;
        }
        ScriptLibraryState state = ScriptLibraryState.get(server);
        state.save(name, roles);
        // Both refreshes are needed because the save changes the stored list and also the active
        // name.
        DreamDisplayManager.refreshScriptLibraries(server);
        DreamDisplayManager.refreshAllWhiteboards(server);
        CommandReply.admin(src, class_2561.method_43470("Saved script " + ScriptLibraryState.cleanName(name) + " with " + roles.size() + " roles.").method_27692(class_124.field_1060));
        // The book is built from a fresh lookup of the saved entry. A non-player source gets no
        // book, and any failure while giving it is swallowed, so the save still counts as done.
        try {
            class_3222 p = src.method_44023();
            if (p != null) ScriptBooks.giveScriptBook(p, state.get(name), server);
        } catch (Throwable ignored) {}
        return roles.size();
    }

    /**
     * Deletion matches the name case-insensitively after cleaning; if the deleted script was
     * active, the library clears its active name.
     */
    private static int cmdDelete(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        boolean ok = ScriptLibraryState.get(src.method_9211()).delete(name);
        // The reply echoes the name as typed, not its cleaned form.
        if (!ok) {
            CommandReply.to(src, class_2561.method_43470("No saved script named " + name + ".").method_27692(class_124.field_1061));
            return 0;
        }
        DreamDisplayManager.refreshScriptLibraries(src.method_9211());
        CommandReply.admin(src, class_2561.method_43470("Deleted script " + name + ".").method_27692(class_124.field_1060));
        return 1;
    }

    /**
     * Prints every saved script newest first and styles the one whose name matches the active
     * name, ignoring case, differently from the rest. The number listed is the command result, so
     * an empty library returns 0 after the "none saved" line.
     */
    private static int cmdList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        ScriptLibraryState state = ScriptLibraryState.get(src.method_9211());
        CommandReply.to(src, class_2561.method_43470("Saved scripts:").method_27692(class_124.field_1065));
        int count = 0;
        for (ScriptLibraryState.SavedScript script : state.sortedScripts()) {
            count++;
            String active = script.name.equalsIgnoreCase(state.activeScriptName()) ? " active" : "";
            CommandReply.to(src, class_2561.method_43470("- " + script.name + " (" + script.roles.size() + " roles)" + active)
                    .method_27692(active.isBlank() ? class_124.field_1080 : class_124.field_1060));
        }
        if (count == 0) CommandReply.to(src, class_2561.method_43470("No scripts saved yet.").method_27692(class_124.field_1080));
        return count;
    }

    /**
     * Loading copies the saved role list into the enabled-role storage and marks it active; the
     * library entry itself is not changed. The result is the number of roles loaded.
     */
    private static int cmdLoad(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        ScriptLibraryState state = ScriptLibraryState.get(src.method_9211());
        ScriptLibraryState.SavedScript script = state.get(name);
        if (script == null) {
            CommandReply.to(src, class_2561.method_43470("No saved script named " + name + ".").method_27692(class_124.field_1061));
            return 0;
        }
        // The stored name is used rather than the typed one, so the active name keeps the saved
        // casing.
        state.setActive(script.name);
        RoleStorage.loadEnabledRoles(src.method_9211(), script.roles);
        // A player caller gets fresh storyteller books for the new pool; errors here are ignored
        // so the load still completes.
        try {
            class_3222 p = src.method_44023();
            if (p != null) RoleStorage.giveStorytellerBooks(p);
        } catch (Throwable ignored) {}
        DreamDisplayManager.refreshAllWhiteboards(src.method_9211());
        CommandReply.admin(src, class_2561.method_43470("Loaded script " + script.name + " and updated the active role pool.").method_27692(class_124.field_1060));
        return script.roles.size();
    }


    /**
     * The rename fails when the old name is missing or when the new name already belongs to
     * another script.
     */
    private static int cmdRename(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String oldName = StringArgumentType.getString(ctx, "old");
        String newName = StringArgumentType.getString(ctx, "new");
        ScriptLibraryState library = ScriptLibraryState.get(src.method_9211());
        boolean ok = library.rename(oldName, newName);
        // After a failed rename, an old name that is still present means the failure was a name
        // clash. Example: renaming "alpha" to "Beta" while "beta" exists fails and reports that
        // Beta is taken.
        if (!ok) {
            CommandReply.to(src, class_2561.method_43470(library.contains(oldName) ? "A saved script is already named " + ScriptLibraryState.cleanName(newName) + "." : "No saved script named " + oldName + ".").method_27692(class_124.field_1061));
            return 0;
        }
        DreamDisplayManager.refreshScriptLibraries(src.method_9211());
        CommandReply.admin(src, class_2561.method_43470("Renamed script " + oldName + " to " + ScriptLibraryState.cleanName(newName) + ".").method_27692(class_124.field_1060));
        return 1;
    }

    /**
     * Hands the player the storyteller books without changing the library or the enabled roles; a
     * non-player source gets an error reply and result 0.
     */
    private static int cmdChoose(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        try {
            class_3222 player = src.method_9207();
            RoleStorage.giveStorytellerBooks(player);
            CommandReply.to(src, class_2561.method_43470("Gave Storyteller script/setup books for manual role selection.").method_27692(class_124.field_1060));
            return 1;
        } catch (Exception e) {
            CommandReply.to(src, class_2561.method_43470("Only a player Storyteller can receive script books.").method_27692(class_124.field_1061));
            return 0;
        }
    }

    /**
     * Clears the active script name and enables no roles, then gives the caller new books if it is
     * a player. The handler returns 1 even when the source is not a player.
     */
    private static int cmdEmpty(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        MinecraftServer server = src.method_9211();
        ScriptLibraryState.get(server).setActive("");
        RoleStorage.loadEnabledRoles(server, List.of());
        try {
            class_3222 player = src.method_9207();
            RoleStorage.giveStorytellerBooks(player);
        } catch (Exception ignored) {}
        DreamDisplayManager.refreshAllWhiteboards(server);
        CommandReply.admin(src, class_2561.method_43470("Emptied the active script; all roles are now unselected.").method_27692(class_124.field_1060));
        return 1;
    }

    /**
     * Suggestions follow sortedScripts order, so the most recently saved names come first.
     */
    private static CompletableFuture<Suggestions> suggestSavedScripts(CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
        for (ScriptLibraryState.SavedScript script : ScriptLibraryState.get(ctx.getSource().method_9211()).sortedScripts()) {
            builder.suggest(script.name);
        }
        return builder.buildFuture();
    }

    /**
     * Offers whatever option names the vote manager currently holds.
     */
    private static CompletableFuture<Suggestions> suggestVoteOptions(CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
        for (String name : ScriptVoteManager.optionNames()) builder.suggest(name);
        return builder.buildFuture();
    }
}
