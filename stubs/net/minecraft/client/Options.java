// Stand-in for Minecraft's Options (the game isn't served here): the menu blur setting and the registered key mappings.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Options {
    private final OptionInstance<Double> menuBackgroundBlurriness = new OptionInstance<>(0.5);
    /**
     * Keyed by name here; the game's Options holds key mappings in an array.
     */
    public final Map<String, KeyMapping> keyMappings = new LinkedHashMap<>();

    public OptionInstance<Double> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
}
