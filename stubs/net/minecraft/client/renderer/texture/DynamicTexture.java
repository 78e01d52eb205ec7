// Stand-in for Minecraft's DynamicTexture (the game isn't served here): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
