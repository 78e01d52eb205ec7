// Stand-in for Minecraft's KeyMapping (the game isn't served here): a named key binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Presses the key once (what the player's keyboard does in the game). */
    public synchronized void press() { clickCount++; }

    /** True once for each press not yet consumed. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
