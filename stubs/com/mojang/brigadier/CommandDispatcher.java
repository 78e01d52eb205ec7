// Stand-in for Mojang's brigadier (not served here): a small working command tree for the mod's commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses space-separated lines (no leading '/') against the registered tree. At each node a literal
 * child named like the next word wins; otherwise argument children are tried in order, backtracking.
 * Nodes whose requirement fails for the source are invisible.
 */
public class CommandDispatcher<S> {
    public static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private static final String TRAILING = "Expected whitespace to end one argument, but found trailing data";

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public void register(LiteralArgumentBuilder<S> command) { root.addChild(command.build()); }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) throw parse.error;
        return parse.command.run(parse.context);
    }

    public ParseResults<S> parse(String input, S source) {
        Map<String, Object> args = new LinkedHashMap<>();
        Object result = walk(root, input, 0, source, args);
        if (result instanceof CommandSyntaxException e) return new ParseResults<>(input, source, null, null, e);
        @SuppressWarnings("unchecked") CommandNode<S> end = (CommandNode<S>) result;
        return new ParseResults<>(input, source, end.getCommand(), new CommandContext<>(source, args), null);
    }

    /** Parses from p (start of a word) below node; returns the node holding the command (args filled in) or the error. */
    private Object walk(CommandNode<S> node, String in, int p, S src, Map<String, Object> args) {
        if (p >= in.length() || in.charAt(p) == ' ') return error(UNKNOWN, in, p);
        CommandNode<S> literal = literal(node, in, p, src);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (literal != null ? child != literal : child.isLiteral() || !child.canUse(src)) continue;
            Map<String, Object> a = new LinkedHashMap<>(args);
            Object end = literal != null ? p + literal.getName().length() : parseArgument(child, in, p, a);
            int q = end instanceof Integer i ? i : -1;
            Object res;
            if (q < 0) res = end;
            else if (q < in.length() && in.charAt(q) != ' ') res = error(TRAILING, in, q);
            else if (q == in.length()) res = child.getCommand() != null ? child : error(UNKNOWN, in, q);
            else res = walk(child, in, q + 1, src, a);
            if (res instanceof CommandNode) { args.putAll(a); return res; }
            best = better(best, (CommandSyntaxException) res);
        }
        return best != null ? best : error(UNKNOWN, in, p);
    }

    /** The usable literal child whose name is the whole word at p, or null. */
    private CommandNode<S> literal(CommandNode<S> node, String in, int p, S src) {
        int end = in.indexOf(' ', p);
        String word = in.substring(p, end < 0 ? in.length() : end);
        for (CommandNode<S> child : node.getChildren())
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(src)) return child;
        return null;
    }

    /** Parses an argument node at p into args; returns its end position or its error. */
    private Object parseArgument(CommandNode<S> child, String in, int p, Map<String, Object> args) {
        StringReader reader = new StringReader(in);
        reader.setCursor(p);
        try {
            args.put(child.getName(), child.getType().parse(reader));
            return reader.getCursor();
        } catch (CommandSyntaxException e) {
            return e.getInput() != null ? e : error(e.getMessage(), in, p);
        }
    }

    /** An argument's own error beats "unknown"; then the one further along; ties keep the first. */
    private static CommandSyntaxException better(CommandSyntaxException a, CommandSyntaxException b) {
        if (a == null) return b;
        boolean ua = UNKNOWN.equals(a.getMessage()), ub = UNKNOWN.equals(b.getMessage());
        if (ua != ub) return ua ? b : a;
        return b.getCursor() > a.getCursor() ? b : a;
    }

    private static CommandSyntaxException error(String message, String in, int cursor) { return new CommandSyntaxException(message, in, cursor); }

    /** Suggestions for the last (partial) word of the line; a line ending in a space completes a new empty word. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        SuggestionsBuilder out = new SuggestionsBuilder(parse.input, parse.input.length());
        suggest(root, parse.input, 0, parse.source, new LinkedHashMap<>(), out);
        return out.buildFuture();
    }

    private void suggest(CommandNode<S> node, String in, int p, S src, Map<String, Object> args, SuggestionsBuilder out) {
        String rest = in.substring(p);
        boolean lastWord = rest.indexOf(' ') < 0;
        CommandNode<S> literal = lastWord ? null : literal(node, in, p, src);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(src) || (literal != null && child != literal)) continue;
            if (lastWord) {
                if (child.isLiteral()) { if (child.getName().toLowerCase(Locale.ROOT).startsWith(rest.toLowerCase(Locale.ROOT))) out.suggest(child.getName()); }
                else provide(child, in, p, src, args, out);
                continue;
            }
            Map<String, Object> a = new LinkedHashMap<>(args);
            Object end = child == literal ? p + literal.getName().length() : child.isLiteral() ? -1 : parseArgument(child, in, p, a);
            int q = end instanceof Integer i ? i : -1;
            if (q == in.length()) provide(child, in, p, src, args, out); // a greedy argument covering the rest
            else if (q >= 0 && in.charAt(q) == ' ') suggest(child, in, q + 1, src, a, out);
        }
    }

    private void provide(CommandNode<S> child, String in, int p, S src, Map<String, Object> args, SuggestionsBuilder out) {
        SuggestionProvider<S> provider = child.getCustomSuggestions();
        if (provider == null) return;
        try {
            for (Suggestion s : provider.getSuggestions(new CommandContext<>(src, args), new SuggestionsBuilder(in, p)).join().getList()) out.suggest(s.getText());
        } catch (CommandSyntaxException ignored) {
            // like the game: a provider that fails just offers nothing
        }
    }
}
