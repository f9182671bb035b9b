// Stand-in for Brigadier's ParseResults: the words of a command line, the nodes they reached and the parsed arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

/**
 * @param nodes     the root, then the node that each parsed word reached
 * @param exception why the first unparsed word did not parse, if an argument refused it
 */
public record ParseResults<S>(CommandContext<S> context, List<CommandNode<S>> nodes, String[] words,
                              CommandSyntaxException exception) {
}
