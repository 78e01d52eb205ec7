// Stand-in for Minecraft's Style (the game isn't served here): colour, underline, bold and the click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean underlined, boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, false, null, null);

    public Style withColor(ChatFormatting format) { return withColor(format.getColor()); }
    public Style withColor(int rgb) { return new Style(rgb, underlined, bold, clickEvent, hoverEvent); }
    public Style withUnderlined(boolean u) { return new Style(color, u, bold, clickEvent, hoverEvent); }
    public Style withBold(boolean b) { return new Style(color, underlined, b, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, bold, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, underlined, bold, clickEvent, e); }
    public ClickEvent getClickEvent() { return clickEvent; }
}
