// Stand-in for Minecraft's SelectWorldScreen (the game isn't served here): a button per world in saves/ (a folder with a level.dat) that opens it.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override protected void init() {
        File[] worlds = new File(minecraft.gameDirectory, "saves").listFiles(f -> new File(f, "level.dat").isFile());
        if (worlds != null) {
            // Worlds are ordered by folder name, whereas the game's list puts the most recently
            // played world first.
            Arrays.sort(worlds);
            int y = 32;
            for (File w : worlds) {
                String id = w.getName();
                addRenderableWidget(Button.builder(Component.literal(id),
                        b -> minecraft.createWorldOpenFlows().openWorld(id, () -> minecraft.setScreen(this)))
                        .bounds(width / 2 - 110, y, 220, 20).build());
                y += 24;
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> minecraft.setScreen(lastScreen))
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        super.render(g, mouseX, mouseY, partialTick);
    }
}
