// Stand-in for Brigadier's LiteralCommandNode: a node matched by its fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public boolean parse(String word, Map<String, Object> arguments) {
        return word.equals(literal);
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The prefix test is case-sensitive here; Brigadier compares lower-cased, so there "BC"
        // still suggests "bcs".
        if (literal.startsWith(builder.getRemaining())) builder.suggest(literal);
    }
}
