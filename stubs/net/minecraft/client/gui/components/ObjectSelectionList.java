// Stand-in for Minecraft's ObjectSelectionList (the game isn't served here): a scrolling list of rows, one of them selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> implements GuiEventListener, Renderable {
    protected final Minecraft minecraft;
    public final int itemHeight;
    protected int x, y, width, height;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    /** The list covers (0, y) to (width, y + height); each row is itemHeight high. */
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        this.minecraft = minecraft; this.width = width; this.height = height; this.y = y; this.itemHeight = itemHeight;
    }

    public int getY() { return y; }
    public int getHeight() { return height; }
    public List<E> children() { return Collections.unmodifiableList(entries); }
    protected int addEntry(E entry) { entries.add(entry); return entries.size() - 1; }
    protected void clearEntries() { entries.clear(); selected = null; }
    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }

    public void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(getMaxScroll(), amount)); }
    public int getMaxScroll() { return Math.max(0, entries.size() * itemHeight + 4 - height); }

    public int getRowWidth() { return 220; }
    public int getRowTop(int index) { return y + 4 - (int) scrollAmount + index * itemHeight; }
    public int getRowLeft() { return x + width / 2 - getRowWidth() / 2 + 2; }
    protected int getScrollbarPosition() { return x + width / 2 + 124; }

    /** The entry whose row is under the mouse, or null. */
    protected E getEntryAtPosition(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY) || mouseX < getRowLeft() || mouseX > getRowLeft() + getRowWidth()) return null;
        for (int i = 0; i < entries.size(); i++)
            if (mouseY >= getRowTop(i) && mouseY < getRowTop(i) + itemHeight) return entries.get(i);
        return null;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        E hovered = getEntryAtPosition(mouseX, mouseY);
        int left = getRowLeft(), rowWidth = getRowWidth();
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            // Rows that overlap the list's top or bottom edge are drawn whole, with no clipping;
            // the game cuts rows off at the list's bounds.
            if (top + itemHeight < y || top > y + height) continue;
            E e = entries.get(i);
            if (e == selected) g.renderOutline(left - 2, top - 2, rowWidth, itemHeight, 0xFFFFFFFF);
            e.render(g, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, e == hovered, partialTick);
        }
        if (getMaxScroll() > 0) {
            int bar = getScrollbarPosition(), thumb = Math.max(32, height * height / (entries.size() * itemHeight + 4));
            int thumbTop = y + (int) (scrollAmount * (height - thumb) / getMaxScroll());
            g.fill(bar, thumbTop, bar + 6, thumbTop + thumb, 0xFF808080);
        }
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        E e = getEntryAtPosition(mouseX, mouseY);
        // Only the entry's own answer matters here; the game also makes a clicked entry the list's
        // focused child, which this stub never does.
        return e != null && e.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        setScrollAmount(scrollAmount - deltaY * itemHeight / 2.0);
        return true;
    }

    @Override public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);
        public abstract Component getNarration();
    }
}
