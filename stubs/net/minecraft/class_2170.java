// Stand-in for net.minecraft.server.command.CommandManager (intermediary class_2170): the dispatcher; vanilla commands are printed, and only `tag` and `gamemode` are carried out.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import standin.Out;

public class class_2170 {
    /** Stand-in for CommandManager.RegistrationEnvironment. */
    public enum class_5364 { ALL, DEDICATED, INTEGRATED }

    /** Vanilla roots that a mod registers too; vanilla's own nodes under them need permission level 2. */
    private static final Set<String> MERGED_VANILLA_ROOTS = Set.of("title", "xp");

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        dispatcher.standinUnknownRoot = class_2170::standinVanilla;
        dispatcher.standinMergedRoot = (root, source) -> MERGED_VANILLA_ROOTS.contains(root) && source.method_9259(2);
    }

    /**
     * A vanilla (or datapack) command: printed as [vanilla]. `tag` and `gamemode` (permission level 2) are also carried
     * out on the stand-in's entities, because the mods read that state back.
     */
    private static void standinVanilla(String command, class_2168 source) {
        Out.line("[vanilla] " + command);
        String[] a = command.strip().split(" +");
        if (!source.method_9259(2)) return;
        if (a[0].equals("tag") && a.length == 4 && (a[2].equals("add") || a[2].equals("remove"))) {
            for (class_1297 entity : standinTargets(source, a[1])) {
                if (a[2].equals("add")) entity.method_5780(a[3]);
                else entity.method_5738(a[3]);
            }
        } else if (a[0].equals("gamemode") && (a.length == 2 || a.length == 3)) {
            for (class_1934 mode : class_1934.values()) {
                if (!mode.method_8381().equals(a[1])) continue;
                for (class_1297 entity : standinTargets(source, a.length == 3 ? a[2] : "@s")) {
                    if (entity instanceof class_3222 player) player.method_7336(mode);
                }
            }
        }
    }

    /** The entities a target stands for: the source's own entity for @s, else players (@a, @p, @r, names). */
    private static List<? extends class_1297> standinTargets(class_2168 source, String token) {
        if (token.equals("@s")) return source.method_9228() == null ? List.of() : List.of(source.method_9228());
        return class_2186.standinResolve(source, token);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    /** executeWithPrefix: runs the command (a leading '/' is dropped); errors go to the source. */
    public void method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            System.err.println("[standin] command '" + input + "' failed: " + e);
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    /** Stand-in: fires CommandRegistrationCallback so every mod registers its commands into this dispatcher. */
    public void standinRegisterCommands() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_5364.DEDICATED);
    }
}
