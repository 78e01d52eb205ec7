// Stand-in for Minecraft's CommonComponents (the game isn't served here): the shared button texts.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_YES = Component.literal("Yes");
    public static final Component GUI_NO = Component.literal("No");
    public static final Component GUI_OK = Component.literal("OK");
}
