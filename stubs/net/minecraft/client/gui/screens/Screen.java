// Stand-in for Minecraft's Screen (the game isn't served here): a titled page of widgets; clicks and scrolls go to the widget under the mouse.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by Minecraft.setScreen: sizes the screen and builds its widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        init();
        // Only Init.Post is posted; NeoForge also posts ScreenEvent.Init.Pre before init().
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    public <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    /** Everything that takes input, in the order added. */
    public List<GuiEventListener> children() { return Collections.unmodifiableList(children); }
    public List<Renderable> renderables() { return Collections.unmodifiableList(renderables); }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    public void tick() {}
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The game offers the click to each child without an isMouseOver test and focuses the
        // child that takes it. Here a child must report the mouse over it first, and no focus is
        // kept.
        for (GuiEventListener c : List.copyOf(children))
            if (c.isMouseOver(mouseX, mouseY) && c.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        for (GuiEventListener c : List.copyOf(children))
            if (c.isMouseOver(mouseX, mouseY) && c.mouseScrolled(mouseX, mouseY, deltaX, deltaY)) return true;
        return false;
    }
}
