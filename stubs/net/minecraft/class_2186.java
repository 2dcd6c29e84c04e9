// Stand-in for net.minecraft.command.argument.EntityArgumentType (intermediary class_2186): players by name, UUID, @s, @a, @p or @r.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

public class class_2186 implements ArgumentType<class_2186.Selector> {
    /** What was typed: "@s", "@a", "@p", "@r" or a player name / UUID. */
    public record Selector(String token, boolean single) { }

    private final boolean single;

    private class_2186(boolean single) { this.single = single; }

    /** player */
    public static class_2186 method_9305() { return new class_2186(true); }

    /** players */
    public static class_2186 method_9308() { return new class_2186(false); }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        Selector selector = context.getArgument(name, Selector.class);
        List<class_3222> players = standinResolve(context.getSource(), selector.token());
        if (players.isEmpty()) throw CommandSyntaxException.standin("No player was found", null);
        if (players.size() > 1) throw CommandSyntaxException.standin("Only one player is allowed, but the provided selector allows more than one", null);
        return players.getFirst();
    }

    /** getPlayers */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = standinResolve(context.getSource(), context.getArgument(name, Selector.class).token());
        if (players.isEmpty()) throw CommandSyntaxException.standin("No player was found", null);
        return players;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String token = standinReadToken(reader);
        if (single && token.equals("@a")) {
            throw CommandSyntaxException.standin("Only one player is allowed, but the provided selector allows more than one", reader);
        }
        return new Selector(token, single);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p", "@r"));
        if (!single) names.add("@a");
        if (context.getSource() instanceof class_2168 source && source.method_9211() != null) {
            for (class_3222 player : source.method_9211().method_3760().method_14571()) names.add(player.method_7334().getName());
        }
        return class_2172.method_9265(names, builder);
    }

    /** Reads "@x" (s, a, p or r) or a player name / UUID. */
    static String standinReadToken(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            // Only @s, @a, @p and @r are accepted; @e gives an unknown-selector error, unlike
            // vanilla, which parses it.
            if ("sapr".indexOf(type) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.standin("Unknown selector type '@" + type + "'", reader);
            }
            if (reader.canRead() && reader.peek() == '[') {
                // Any bracketed selector arguments such as [limit=1] make parsing fail here,
                // unlike vanilla, which reads them as filters.
                throw CommandSyntaxException.standin("Selector arguments are not supported by the stand-in", reader);
            }
            return "@" + type;
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw CommandSyntaxException.standin("Invalid name or UUID", reader);
        return name;
    }

    /** The online players a token stands for, as seen from the source. */
    static List<class_3222> standinResolve(class_2168 source, String token) {
        List<class_3222> online = new ArrayList<>(source.method_9211().method_3760().method_14571());
        switch (token) {
            case "@s" -> {
                class_3222 self = source.method_44023();
                return self == null ? List.of() : List.of(self);
            }
            case "@a" -> { return online; }
            case "@r" -> {
                return online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            case "@p" -> {
                class_243 pos = source.standinPosition();
                class_3222 best = null;
                double bestDistance = Double.MAX_VALUE;
                for (class_3222 player : online) {
                    if (source.method_9225() != null && player.method_51469() != source.method_9225()) continue;
                    double distance = 0;
                    if (pos != null) {
                        class_243 p = player.method_19538();
                        double dx = p.field_1352 - pos.field_1352, dy = p.field_1351 - pos.field_1351, dz = p.field_1350 - pos.field_1350;
                        distance = dx * dx + dy * dy + dz * dz;
                    }
                    if (best == null || distance < bestDistance) {
                        best = player;
                        bestDistance = distance;
                    }
                }
                return best == null ? List.of() : List.of(best);
            }
            default -> {
                class_3222 player = source.method_9211().method_3760().method_14566(token);
                if (player == null) {
                    try {
                        player = source.method_9211().method_3760().method_14602(UUID.fromString(token));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                return player == null ? List.of() : List.of(player);
            }
        }
    }
}
