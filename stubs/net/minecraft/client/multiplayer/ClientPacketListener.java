// Stand-in for Minecraft's ClientPacketListener (the game isn't served here): commands go to the integrated server as the local player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    public void sendCommand(String command) {
        // Runs the command on the server directly; the game sends it as a packet.
        serverPlayer.getServer().execute(() -> serverPlayer.getServer().getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command));
    }
}
