// Stand-in for Minecraft's WorldData (the game isn't served here): what level.dat says of the world.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
