// Stand-in for Minecraft's KeyboardHandler (the game isn't served here): the system clipboard, kept in a field.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }
    public String getClipboard() { return clipboard; }
}
