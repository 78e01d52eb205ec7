// Stand-in for Minecraft's ClickEvent (the game isn't served here): what clicking a chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND, COPY_TO_CLIPBOARD }

    public Action getAction() { return action; }
    public String getValue() { return value; }
}
