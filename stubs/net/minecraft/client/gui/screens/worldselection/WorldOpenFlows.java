// Stand-in for Minecraft's WorldOpenFlows (the game isn't served here): starts the integrated server on saves/<id>.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Unlike the game, no lock, version or data-pack checks or prompts come before the server
     * starts.
     */
    public void openWorld(String levelId, Runnable onFail) {
        File world = new File(minecraft.gameDirectory, "saves/" + levelId);
        MinecraftServer server;
        try {
            server = new MinecraftServer(minecraft.gameDirectory, world, minecraft.profile);
        } catch (Exception e) {
            MinecraftServer.LOGGER.error("Failed to load world {}", levelId, e);
            onFail.run();
            return;
        }
        minecraft.joinWorld(server);
    }
}
