// Stand-in for net.minecraft.command.argument.GameProfileArgumentType (intermediary class_2191): profiles of online players or names known to the user cache.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class class_2191 implements ArgumentType<class_2191.Profiles> {
    /** What was typed: a selector ("@a" ...) or a player name. */
    public record Profiles(String token) { }

    private class_2191() { }

    /** gameProfile */
    public static class_2191 method_9329() { return new class_2191(); }

    /** getProfileArgument */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String token = context.getArgument(name, Profiles.class).token();
        class_2168 source = context.getSource();
        List<GameProfile> result = new ArrayList<>();
        if (token.startsWith("@")) {
            for (class_3222 player : class_2186.standinResolve(source, token)) result.add(player.method_7334());
            if (result.isEmpty()) throw CommandSyntaxException.standin("No player was found", null);
            return result;
        }
        // An online player with this name is taken from the player list before the user cache is
        // asked; vanilla looks a plain name up in the user cache only.
        class_3222 online = source.method_9211().method_3760().method_14566(token);
        if (online != null) return List.of(online.method_7334());
        class_3312 cache = source.method_9211().method_3793();
        Optional<GameProfile> known = cache == null ? Optional.empty() : cache.method_14515(token);
        if (known.isEmpty()) throw CommandSyntaxException.standin("That player does not exist", null);
        return List.of(known.get());
    }

    @Override
    public Profiles parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') return new Profiles(class_2186.standinReadToken(reader));
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return new Profiles(reader.getString().substring(start, reader.getCursor()));
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p", "@r", "@a"));
        if (context.getSource() instanceof class_2168 source && source.method_9211() != null) {
            for (class_3222 player : source.method_9211().method_3760().method_14571()) names.add(player.method_7334().getName());
        }
        return class_2172.method_9265(names, builder);
    }
}
