// Stand-in for Minecraft's AbstractWidget (the game isn't served here): a box on screen with a message that left clicks reach.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int x, y, width, height;
    public boolean active = true;
    public boolean visible = true;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        renderWidget(g, mouseX, mouseY, partialTick);
        if (tooltip != null && inBounds(mouseX, mouseY))
            g.renderTooltip(Minecraft.getInstance().font, tooltip.getMessage(), mouseX, mouseY);
    }

    /** Draws the message centred in the box. */
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The game leaves this drawing to each widget class, as an abstract method; here any
        // widget that doesn't override it gets a flat box with its message centred.
        g.fill(x, y, x + width, y + height, active ? 0xFF404040 : 0xFF202020);
        g.drawCenteredString(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    public void onClick(double mouseX, double mouseY) {}

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override public boolean isMouseOver(double mouseX, double mouseY) {
        return active && inBounds(mouseX, mouseY);
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
