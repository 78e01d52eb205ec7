// Stand-in for Minecraft's GuiGraphics (the game isn't served here): draws nothing, but keeps each text, tooltip and image drawn, with its place.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** A text drawn at (x, y), width pixels wide (formatting codes such as §7 kept in text). */
    public record Drawn(String text, int x, int y, int width) {}
    /** An image drawn at (x, y), w by h. */
    public record Blit(ResourceLocation texture, int x, int y, int w, int h) {}

    public final List<Drawn> drawn = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    private int[] scissor; // {x1, y1, x2, y2} or null

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void renderOutline(int x, int y, int w, int h, int color) {}
    public void enableScissor(int x1, int y1, int x2, int y2) { scissor = new int[]{x1, y1, x2, y2}; }
    public void disableScissor() { scissor = null; }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    /** Returns the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int color) {
        int w = font.width(text);
        boolean clipped = scissor != null
                && (x + w <= scissor[0] || x >= scissor[2] || y + font.lineHeight <= scissor[1] || y >= scissor[3]);
        if (!clipped) drawn.add(new Drawn(text, x, y, w));
        return x + w;
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) { drawCenteredString(font, text.getString(), centerX, y, color); }
    public void drawCenteredString(Font font, String text, int centerX, int y, int color) { drawString(font, text, centerX - font.width(text) / 2, y, color); }

    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) { blits.add(new Blit(tex, x, y, w, h)); }
    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h, int texW, int texH) { blits.add(new Blit(tex, x, y, w, h)); }

    public void renderTooltip(Font font, Component text, int x, int y) { tooltips.add(text.getString()); }
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltips.add(String.join("\n", lines.stream().map(FormattedCharSequence::getString).toList()));
    }
}
