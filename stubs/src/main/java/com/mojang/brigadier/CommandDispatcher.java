// Stand-in for Brigadier's CommandDispatcher: parses a command line word by word through the registered nodes, runs it and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        // Each node gets exactly one space-separated word, unlike Brigadier, whose argument types
        // read from a StringReader and can take quoted strings or greedy text spanning spaces.
        String[] words = command.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        List<CommandNode<S>> nodes = new ArrayList<>(List.of(root));
        CommandSyntaxException exception = null;
        for (String word : words) {
            CommandNode<S> next = null;
            exception = null;
            for (CommandNode<S> child : nodes.getLast().getChildren()) {
                try {
                    if (child.canUse(source) && child.parse(word, arguments)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    exception = e;
                }
            }
            if (next == null) break;
            nodes.add(next);
        }
        return new ParseResults<>(new CommandContext<>(source, arguments), nodes, words, exception);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.nodes().size() <= parse.words().length) {
            if (parse.exception() != null) throw parse.exception();
            throw new CommandSyntaxException(parse.nodes().size() == 1 ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.nodes().getLast().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return command.run(parse.context());
    }

    /** Completes the last word of the parsed line from the nodes that may follow the words before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String[] words = parse.words();
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        if (parse.nodes().size() >= words.length) {
            for (CommandNode<S> child : parse.nodes().get(words.length - 1).getChildren()) {
                try {
                    if (child.canUse(parse.context().getSource())) child.listSuggestions(parse.context(), builder);
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return builder.buildFuture();
    }
}
