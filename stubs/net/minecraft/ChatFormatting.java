// Stand-in for Minecraft's ChatFormatting (the game isn't served here): the colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555), GRAY(0xAAAAAA), GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555), GOLD(0xFFAA00), YELLOW(0xFFFF55), WHITE(0xFFFFFF);

    private final int color;
    ChatFormatting(int color) { this.color = color; }
    public Integer getColor() { return color; }
}
