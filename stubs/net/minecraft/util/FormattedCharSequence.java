// Stand-in for Minecraft's FormattedCharSequence (the game isn't served here): one line of text, as Font.split makes them.
package net.minecraft.util;

public final class FormattedCharSequence {
    private final String text;

    public FormattedCharSequence(String text) { this.text = text; }
    public String getString() { return text; }
    @Override public String toString() { return text; }
}
