/*
 * Registers three storyteller-only command trees: clockrole, for browsing, creating, editing,
 * toggling and spawning roles; clockcontent, for importing, exporting and refreshing bundle files;
 * and clockroles, for syncing and dealing. Each tree is gated by StorytellerPermissions::canUse.
 * Executors pass their work to RoleStorage, CustomContentState, CustomContentManager,
 * RoleTokenService and RoleSetupBook, and are wrapped in safe so that a thrown exception becomes a
 * chat message instead of a command crash. Each command source is a Brigadier CommandContext
 * source whose server and player are read per invocation.
 */
package com.example.clocktowerlevels.content;

import com.example.clocktowerlevels.script.RoleInfo;
import com.example.clocktowerlevels.script.RoleStorage;
import com.example.clocktowerlevels.storyteller.StorytellerPermissions;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.server.MinecraftServer;

public final class ContentCommands {
    private ContentCommands() {}
    /**
     * Lets executor bodies throw checked exceptions, which a plain Brigadier Command cannot do.
     */
    @FunctionalInterface private interface Action { int run() throws Exception; }
    /**
     * Any Exception, including the IllegalArgumentException raised by role and bundle validation,
     * is shown through the source prefixed with "Clocktower: ", and the command returns 0.
     */
    private static int safe(class_2168 src, Action action) { try { return action.run(); } catch (Exception e) { src.method_9213(class_2561.method_43470("Clocktower: " + e.getMessage())); return 0; } }
    private static String str(CommandContext<class_2168> ctx, String name) { return StringArgumentType.getString(ctx, name); }

    /**
     * The lambda runs whenever Fabric fires command registration, so the trees are rebuilt on each
     * registration.
     */
    public static void register() { CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
        LiteralArgumentBuilder<class_2168> role = class_2170.method_9247("clockrole").requires(StorytellerPermissions::canUse)
                .executes(ctx -> { ctx.getSource().method_9226(() -> class_2561.method_43470("/clockrole book | list | show <id> | create <id> <type> \"Name\" <ability> | edit <id> <field> <text> | token <id> [count]"), false); return 1; })
                .then(class_2170.method_9247("book").executes(ctx -> safe(ctx.getSource(), () -> RoleSetupBook.give(ctx.getSource().method_9207()))))
                .then(class_2170.method_9247("list").executes(ctx -> listRoles(ctx, ""))
                        .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(ContentCommands::types).executes(ctx -> listRoles(ctx, str(ctx, "type")))))
                .then(class_2170.method_9247("show").then(class_2170.method_9244("id", StringArgumentType.word()).suggests(ContentCommands::roles).executes(ctx -> safe(ctx.getSource(), () -> {
                    // The lookup covers every role RoleStorage knows, built-in and custom, keyed
                    // by id.
                    RoleInfo info = RoleStorage.allRoles(ctx.getSource().method_9211()).get(str(ctx, "id")); if (info == null) throw new IllegalArgumentException("Unknown role.");
                    ctx.getSource().method_9226(() -> class_2561.method_43470(info.id() + " | " + info.displayName() + " | " + info.type() + " | default " + info.team() + "\n" + info.ability()), false); return 1; }))))
                .then(class_2170.method_9247("create").then(class_2170.method_9244("id", StringArgumentType.word()).then(class_2170.method_9244("type", StringArgumentType.word()).suggests(ContentCommands::types)
                        .then(class_2170.method_9244("name", StringArgumentType.string()).then(class_2170.method_9244("ability", StringArgumentType.greedyString()).executes(ctx -> safe(ctx.getSource(), () -> {
                            // The team is passed as "", which is the same value an absent team
                            // gets in ContentBundle.parse.
                            CustomContentManager.create(ctx.getSource().method_9211(), new CustomRole(str(ctx, "id"), str(ctx, "name"), str(ctx, "type"), str(ctx, "ability"), ""));
                            ctx.getSource().method_9226(() -> class_2561.method_43470("Created " + str(ctx, "id") + ". Enable it, then /script save <name> to include it in a saved script."), false); return 1; })))))))
                .then(class_2170.method_9247("token").then(class_2170.method_9244("id", StringArgumentType.word()).suggests(ContentCommands::roles).executes(ctx -> spawn(ctx, 1))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 64)).executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "count"))))));

        // The edit branch is built in a loop outside the main chain, so it must be attached before
        // dispatcher.register(role), because Brigadier builds the node tree when it is registered.
        LiteralArgumentBuilder<class_2168> edit = class_2170.method_9247("edit");
        RequiredArgumentBuilder<class_2168, String> editId = class_2170.method_9244("id", StringArgumentType.word()).suggests(ContentCommands::customRoles);
        // Each literal captures its own field value in the lambda, so /clockrole edit x ability
        // ... calls old.edit("ability", ...).
        for (String field : List.of("name", "ability", "type", "team")) editId.then(class_2170.method_9247(field).then(class_2170.method_9244("value", StringArgumentType.greedyString()).executes(ctx -> safe(ctx.getSource(), () -> {
            // Only ids in CustomContentState are editable, which matches the customRoles
            // suggestions used for this argument.
            CustomContentState state = CustomContentState.get(ctx.getSource().method_9211()); CustomRole old = state.role(str(ctx, "id")); if (old == null) throw new IllegalArgumentException("Only custom roles can be edited; built-in definitions are protected.");
            // The state is updated before refresh so that refresh reads the edited role.
            state.put(old.edit(field, str(ctx, "value"))); CustomContentManager.refresh(ctx.getSource().method_9211());
            ctx.getSource().method_9226(() -> class_2561.method_43470("Saved " + old.id() + " " + field + ". Books/tokens/boards refreshed; active player alignments were not changed."), false); return 1; }))));
        role.then(edit.then(editId));

        for (boolean enable : List.of(true, false)) role.then(class_2170.method_9247(enable ? "enable" : "disable").then(class_2170.method_9244("id", StringArgumentType.word()).suggests(ContentCommands::roles).executes(ctx -> safe(ctx.getSource(), () -> {
            MinecraftServer server = ctx.getSource().method_9211(); String id = str(ctx, "id"); if (!RoleStorage.allRoles(server).containsKey(id)) throw new IllegalArgumentException("Unknown role: " + id);
            // The id is removed first, so enabling an id that is already enabled moves it to the
            // end without duplicating it; for example, [a, b, c] with b enabled gives [a, c, b],
            // and disabling gives [a, c].
            List<String> ids = new ArrayList<>(RoleStorage.enabledRoleIds(server)); ids.remove(id); if (enable) ids.add(id);
            // The setup book is given again only when the source's method_44023 returns non-null.
            RoleStorage.loadEnabledRoles(server, ids); if (ctx.getSource().method_44023() != null) RoleSetupBook.give(ctx.getSource().method_44023());
            ctx.getSource().method_9226(() -> class_2561.method_43470((enable ? "Enabled " : "Disabled ") + id + " in the active pool. /script save <name> saves pool changes."), false); return 1; }))));
        dispatcher.register(role);

        // The file argument is a Brigadier word, so it can contain only letters, digits, '_', '-',
        // '.' and '+'; adding the literal "replace" passes true to importFile.
        dispatcher.register(class_2170.method_9247("clockcontent").requires(StorytellerPermissions::canUse)
                .then(class_2170.method_9247("import").then(class_2170.method_9244("file", StringArgumentType.word()).executes(ctx -> importFile(ctx, false)).then(class_2170.method_9247("replace").executes(ctx -> importFile(ctx, true)))))
                .then(class_2170.method_9247("export").then(class_2170.method_9244("file", StringArgumentType.word()).executes(ctx -> safe(ctx.getSource(), () -> {
                    CustomContentManager.exportFile(ctx.getSource().method_9211(), str(ctx, "file")); ctx.getSource().method_9226(() -> class_2561.method_43470("Exported custom roles and saved scripts to config/clocktower/content/" + str(ctx, "file") + ". Existing files are never overwritten."), false); return 1; }))))
                .then(class_2170.method_9247("refresh").executes(ctx -> safe(ctx.getSource(), () -> { CustomContentManager.refresh(ctx.getSource().method_9211()); return 1; }))));

        dispatcher.register(class_2170.method_9247("clockroles").requires(StorytellerPermissions::canUse)
                .then(class_2170.method_9247("sync").executes(ctx -> safe(ctx.getSource(), () -> { CustomContentManager.sync(ctx.getSource().method_9211()); return 1; })))
                .then(class_2170.method_9247("deal").executes(ctx -> safe(ctx.getSource(), () -> RoleTokenService.deal(ctx.getSource())))));
    }); }

    /**
     * The count defaults to 1 from the bare-id branch and is otherwise limited to 1–64 by the
     * argument type; the reply and the return value use the number RoleTokenService reports.
     */
    private static int spawn(CommandContext<class_2168> ctx, int count) { return safe(ctx.getSource(), () -> { int n = RoleTokenService.spawn(ctx.getSource().method_9207(), str(ctx, "id"), count); ctx.getSource().method_9226(() -> class_2561.method_43470("Added " + n + " separate " + str(ctx, "id") + " token(s) to the bag."), false); return n; }); }
    private static int importFile(CommandContext<class_2168> ctx, boolean replace) { return safe(ctx.getSource(), () -> { int n = CustomContentManager.importFile(ctx.getSource().method_9211(), str(ctx, "file"), replace); ctx.getSource().method_9226(() -> class_2561.method_43470("Imported " + n + " definitions. Existing active script selection was preserved. Use /script load <name> to select a script."), false); return n; }); }
    /**
     * An empty type lists every role; any other type is passed through CustomRole.normalizeType
     * before comparing, so it must normalise to the stored type string. Each line is coloured by
     * RoleSetupBook.color, styled with the ability text through class_2568, and counted, and the
     * count is the command result.
     */
    private static int listRoles(CommandContext<class_2168> ctx, String type) { return safe(ctx.getSource(), () -> { String filter = type.isEmpty() ? "" : CustomRole.normalizeType(type); int count = 0; for (RoleInfo r : RoleStorage.allRoles(ctx.getSource().method_9211()).values()) { if (!filter.isEmpty() && !r.type().equals(filter)) continue; ctx.getSource().method_9226(() -> class_2561.method_43470(r.id() + " - " + r.displayName() + " (" + r.type() + ")").method_27692(RoleSetupBook.color(r.type())).method_27694(s -> s.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(r.ability())))), false); count++; } return count; }); }
    /**
     * Suggests every known id, built-in and custom, for the show, token, enable and disable
     * commands.
     */
    public static CompletableFuture<Suggestions> roles(CommandContext<class_2168> ctx, SuggestionsBuilder b) { return class_2172.method_9265(RoleStorage.allRoles(ctx.getSource().method_9211()).keySet(), b); }
    private static CompletableFuture<Suggestions> customRoles(CommandContext<class_2168> ctx, SuggestionsBuilder b) { return class_2172.method_9264(CustomContentState.get(ctx.getSource().method_9211()).roles().stream().map(CustomRole::id), b); }
    /**
     * A fixed list, used only as suggestions; the typed value is still checked by
     * CustomRole.normalizeType or the CustomRole constructor.
     */
    private static CompletableFuture<Suggestions> types(CommandContext<class_2168> ctx, SuggestionsBuilder b) { return class_2172.method_9265(List.of("townsfolk", "outsider", "minion", "demon", "traveller", "fabled"), b); }
}
