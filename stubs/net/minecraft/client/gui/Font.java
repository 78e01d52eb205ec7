// Stand-in for Minecraft's Font (the game isn't served here): a fixed 6 px a character, lines 9 px high; "§x" codes take no room.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(Component text) { return width(text.getString()); }
    public int width(String text) { return text == null ? 0 : fit(text, Integer.MAX_VALUE)[1]; }

    /** The longest start of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) { return text.substring(0, fit(text, maxWidth)[0]); }

    /** Wraps text at spaces (and inside words too long for a line) into lines at most maxWidth wide. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = null;
            for (String word : para.split(" ", -1)) {
                String joined = line == null ? word : line + " " + word;
                if (width(joined) <= maxWidth) { line = joined; continue; }
                if (line != null) lines.add(new FormattedCharSequence(line));
                line = word;
                while (width(line) > maxWidth) {
                    int cut = Math.max(fit(line, maxWidth)[0], Character.charCount(line.codePointAt(0)));
                    lines.add(new FormattedCharSequence(line.substring(0, cut)));
                    line = line.substring(cut);
                }
            }
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }

    /** {chars of text that fit in maxWidth, their width}. */
    private static int[] fit(String text, int maxWidth) {
        int i = 0, w = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i += 2; continue; }
            if (w + CHAR_WIDTH > maxWidth) break;
            w += CHAR_WIDTH;
            i += Character.charCount(text.codePointAt(i));
        }
        return new int[]{i, w};
    }
}
