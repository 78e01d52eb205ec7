// Stand-in for Mojang's brigadier (not served here): a small working command tree for the mod's commands.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }
    public CommandSyntaxException(String message, StringReader reader) { this(message, reader.getString(), reader.getCursor()); }
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input; this.cursor = cursor;
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The game's position hint: up to 10 characters before the error, the rest of the line, then <--[HERE]; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(cursor, input.length());
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10)) + "<--[HERE]";
    }
}
