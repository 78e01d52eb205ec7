// Stand-in for Minecraft's ClientLevel (the game isn't served here): the world the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientLevel {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Leaves the world; Minecraft.disconnect() then closes the connection and the integrated server. */
    public void disconnect() { minecraft.level = null; }
}
