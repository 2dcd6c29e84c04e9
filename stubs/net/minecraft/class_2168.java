// Stand-in for net.minecraft.server.command.ServerCommandSource (intermediary class_2168): who runs a command, where, at which level.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 pos;
    private final class_1297 entity;
    private final int level;
    private final String name;
    private final Consumer<String> feedback;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3218 world, class_243 pos, class_1297 entity, int level, String name,
                      Consumer<String> feedback) {
        this(server, world, pos, entity, level, name, feedback, false);
    }

    private class_2168(MinecraftServer server, class_3218 world, class_243 pos, class_1297 entity, int level, String name,
                       Consumer<String> feedback, boolean silent) {
        this.server = server;
        this.world = world;
        this.pos = pos;
        this.entity = entity;
        this.level = level;
        this.name = name;
        this.feedback = feedback;
        this.silent = silent;
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** getWorld */
    public class_3218 method_9225() { return world; }

    /** getEntity */
    public class_1297 method_9228() { return entity; }

    /** getPlayer: the entity when it is a player, else null */
    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw CommandSyntaxException.standin("A player is required to run this command here", null);
    }

    /** withLevel */
    public class_2168 method_9206(int level) {
        return new class_2168(server, world, pos, entity, level, name, feedback, silent);
    }

    /** withSilent: no feedback and no errors are shown */
    public class_2168 method_9217() {
        return new class_2168(server, world, pos, entity, level, name, feedback, true);
    }

    /** withEntity (the output stays the original one) */
    public class_2168 method_9232(class_1297 entity) {
        // Only a player renames the source; for any other entity the old name stays, unlike
        // vanilla, which takes the name of whatever entity is given.
        String newName = entity instanceof class_3222 player ? player.method_7334().getName() : name;
        return new class_2168(server, world, pos, entity, level, newName, feedback, silent);
    }

    /** withPosition */
    public class_2168 method_9208(class_243 pos) {
        return new class_2168(server, world, pos, entity, level, name, feedback, silent);
    }

    /** withWorld */
    public class_2168 method_9227(class_3218 world) {
        return new class_2168(server, world, pos, entity, level, name, feedback, silent);
    }

    /** hasPermissionLevel */
    @Override
    public boolean method_9259(int level) { return this.level >= level; }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> text, boolean broadcastToOps) {
        // broadcastToOps is ignored, so feedback reaches only this source's output, unlike
        // vanilla, which also sends it to online operators when the flag is true.
        if (!silent) feedback.accept(text.get().getString());
    }

    /** sendError */
    public void method_9213(class_2561 text) {
        if (!silent) feedback.accept(text.getString());
    }

    public String standinName() { return name; }
    public class_243 standinPosition() { return pos; }
    public int standinLevel() { return level; }
    public boolean standinSilent() { return silent; }
}
