// Stand-in for Mojang's brigadier (not served here): a small working command tree for the mod's commands.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A parsed line: either a command with its context, or the error to throw on execute. */
public class ParseResults<S> {
    final String input;
    final S source;
    final Command<S> command;
    final CommandContext<S> context;
    final CommandSyntaxException error;

    ParseResults(String input, S source, Command<S> command, CommandContext<S> context, CommandSyntaxException error) {
        this.input = input; this.source = source; this.command = command; this.context = context; this.error = error;
    }

    public String getInput() { return input; }
    public S getSource() { return source; }
}
