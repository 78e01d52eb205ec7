// Stand-in for Minecraft's RenderSystem (the game isn't served here): there is no GPU state, so these do nothing.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
}
