// Stand-in for Minecraft's LocalPlayer (the game isn't served here): the client's player and its connection.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ServerPlayer serverPlayer) { this.connection = new ClientPacketListener(serverPlayer); }
}
