// Stand-in for Mojang's brigadier (not served here): a small working command tree for the mod's commands.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;

    private IntegerArgumentType(int min) { this.min = min; }

    public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Takes a leading '+', which brigadier does not read as part of a number.
        int start = reader.getCursor();
        while (reader.canRead() && "0123456789+-.".indexOf(reader.peek()) >= 0) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        reader.setCursor(start);
        if (text.isEmpty()) throw new CommandSyntaxException("Expected integer", reader);
        int value;
        try { value = Integer.parseInt(text); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + text + "'", reader); }
        if (value < min) throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value, reader);
        reader.setCursor(start + text.length());
        return value;
    }
}
