// Stand-in for net.minecraft.command.CommandSource (intermediary class_2172): permission check and suggestion helpers.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface class_2172 {
    /** hasPermissionLevel */
    boolean method_9259(int level);

    /** suggestMatching(Stream, builder) */
    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        candidates.filter(c -> standinMatches(remaining, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** suggestMatching(Iterable, builder) */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (standinMatches(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    /** The candidate starts with the typed text, or one of its parts after '_', '.', ':' or '/' does. */
    static boolean standinMatches(String remaining, String candidate) {
        for (int i = 0; i >= 0; i = standinNextPart(candidate, i)) {
            if (candidate.startsWith(remaining, i)) return true;
        }
        return false;
    }

    private static int standinNextPart(String candidate, int from) {
        for (int i = from; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (c == '_' || c == '.' || c == ':' || c == '/') return i + 1;
        }
        return -1;
    }
}
