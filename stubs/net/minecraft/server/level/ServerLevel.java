// Stand-in for Minecraft's ServerLevel (the game isn't served here): one dimension of the running world.
package net.minecraft.server.level;

public class ServerLevel {
    public final String dimension;
    public boolean noSave;

    public ServerLevel(String dimension) { this.dimension = dimension; }
}
