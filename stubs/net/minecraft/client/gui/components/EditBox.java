// Stand-in for Minecraft's EditBox (the game isn't served here): a one-line text field with a length limit, a hint and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Sets the text, cut to the maximum length; the responder hears of any change. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Draws the value, or the hint while empty. */
    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        // Shows the hint even while the box is focused; the game shows it only when the box is
        // empty and unfocused.
        String shown = !value.isEmpty() ? value : hint != null ? hint.getString() : "";
        if (!shown.isEmpty()) g.drawString(font, font.plainSubstrByWidth(shown, width - 8), x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
