// Stand-in for Minecraft's Tag (the game isn't served here): marker for values CompoundTag.put accepts.
package net.minecraft.nbt;

public interface Tag {}
