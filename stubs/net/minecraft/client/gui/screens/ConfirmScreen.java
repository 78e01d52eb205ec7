// Stand-in for Minecraft's ConfirmScreen (the game isn't served here): a question with a yes and a no button that call back true or false.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Unlike the game's ConfirmScreen, there is no setDelay, so both buttons work from the first
 * frame.
 */
public class ConfirmScreen extends Screen {
    @FunctionalInterface
    public interface BooleanConsumer { void accept(boolean value); }

    protected final BooleanConsumer callback;
    private final Component message, yesButton, noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback; this.message = message; this.yesButton = yesButton; this.noButton = noButton;
    }

    @Override protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : font.split(message, width - 50)) {
            g.drawCenteredString(font, line.getString(), width / 2, y, 0xFFFFFF);
            y += font.lineHeight;
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override public void onClose() { callback.accept(false); }
}
