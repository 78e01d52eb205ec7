// Stand-in for Minecraft's PauseScreen (the game isn't served here): the game menu, reduced to Back to Game and Save and Quit to Title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal(showPauseMenu ? "Game Menu" : "Game Paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override protected void init() {
        if (!showPauseMenu) return;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
        // The game labels this button Disconnect when not on the integrated server; here the label
        // never changes.
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> {
            if (minecraft.level != null) minecraft.level.disconnect();
            minecraft.disconnect();
        }).bounds(width / 2 - 102, height / 4 + 120, 204, 20).build());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.drawCenteredString(font, title, width / 2, 40, 0xFFFFFF);
        super.render(g, mouseX, mouseY, partialTick);
    }
}
