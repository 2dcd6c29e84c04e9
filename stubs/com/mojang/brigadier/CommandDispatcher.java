// Stand-in for com.mojang.brigadier.CommandDispatcher: registers command trees and runs input through them (no redirects).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

public class CommandDispatcher<S> {
    public static final String STANDIN_UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root;
    /** Stand-in: handles a command whose first word is no registered literal (null: that is an error). */
    public BiConsumer<String, S> standinUnknownRoot;
    /**
     * Stand-in: the host's own roots that the mods also register. Brigadier merges both trees, so what the mods'
     * tree does not take goes to {@link #standinUnknownRoot} when this accepts it.
     */
    public BiPredicate<String, S> standinMergedRoot;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        String first = space < 0 ? input : input.substring(0, space);
        if (standinUnknownRoot != null && !first.isEmpty() && root.getChild(first) == null) {
            standinUnknownRoot.accept(input, source);
            return 1;
        }
        CommandSyntaxException[] best = new CommandSyntaxException[1];
        CommandContext<S> context = parseNodes(root, new StringReader(input), new LinkedHashMap<>(), source, input, best);
        if (context == null) {
            if (standinUnknownRoot != null && standinMergedRoot != null && standinMergedRoot.test(first, source)) {
                standinUnknownRoot.accept(input, source);
                return 1;
            }
            // When every path failed, the error that got furthest into the input is thrown;
            // Brigadier throws a child's own error only when exactly one failed, and otherwise its
            // own unknown command or argument error.
            if (best[0] != null) throw best[0];
            throw CommandSyntaxException.standin(STANDIN_UNKNOWN, null);
        }
        return context.getCommand().run(context);
    }

    /** Literal children matching the next word win; otherwise the argument children are tried in order. */
    private Collection<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private void parseChild(CommandNode<S> child, StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        if (child instanceof LiteralCommandNode<S> literal) {
            if (!reader.getRemaining().startsWith(literal.getLiteral())) throw CommandSyntaxException.standin(STANDIN_UNKNOWN, reader);
            reader.setCursor(reader.getCursor() + literal.getLiteral().length());
        } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
            args.put(argument.getName(), argument.getType().parse(reader));
        }
        if (reader.canRead() && reader.peek() != ' ') {
            throw CommandSyntaxException.standin("Expected whitespace to end one argument, but found trailing data", reader);
        }
    }

    private CommandContext<S> parseNodes(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source,
                                         String input, CommandSyntaxException[] best) {
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                parseChild(child, r, a);
            } catch (CommandSyntaxException e) {
                if (best[0] == null || e.getCursor() > best[0].getCursor()) best[0] = e;
                continue;
            }
            if (!r.canRead()) {
                // Returns the first path, in child order, that reaches a node with a command;
                // Brigadier instead parses every relevant child and picks the best of the results.
                if (child.getCommand() != null) return new CommandContext<>(source, input, a, child.getCommand(), child);
                continue;
            }
            r.skip();
            if (!r.canRead()) continue;
            CommandContext<S> found = parseNodes(child, r, a, source, input, best);
            if (found != null) return found;
        }
        return null;
    }

    /** Stand-in: the completions offered for the last word of the input, as the chat screen would list them. */
    public List<String> standinSuggest(String input, S source) {
        Set<String> out = new LinkedHashSet<>();
        suggestFrom(root, new StringReader(input), new LinkedHashMap<>(), source, input, out);
        return new ArrayList<>(out);
    }

    private void suggestFrom(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source, String input,
                             Set<String> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (reader.getRemaining().indexOf(' ') < 0) {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (literal.getLiteral().startsWith(builder.getRemainingLowerCase())) out.add(literal.getLiteral());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    CommandContext<S> context = new CommandContext<>(source, input, args, null, child);
                    SuggestionProvider<S> provider = argument.getCustomSuggestions();
                    try {
                        Suggestions suggestions = provider != null ? provider.getSuggestions(context, builder).join()
                                : argument.getType().listSuggestions(context, builder).join();
                        for (Suggestion suggestion : suggestions.getList()) out.add(suggestion.getText());
                    } catch (Exception ignored) {
                    }
                }
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                parseChild(child, r, a);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (r.canRead()) {
                r.skip();
                suggestFrom(child, r, a, source, input, out);
            }
        }
    }
}
