// Stand-in for Minecraft's TextureManager (the game isn't served here): keeps the textures registered under their names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> byLocation = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    /** Registers tex as minecraft:dynamic/NAME_N, N counting up from 1 for each name. */
    public synchronized ResourceLocation register(String name, DynamicTexture tex) {
        int n = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation loc = new ResourceLocation("minecraft", "dynamic/" + name + "_" + n);
        byLocation.put(loc, tex);
        return loc;
    }

    /** Forgets the texture registered at loc and frees it. */
    public synchronized void release(ResourceLocation loc) {
        DynamicTexture tex = byLocation.remove(loc);
        if (tex != null) tex.close();
    }
}
