// Stand-in for Minecraft's PlayerList (the game isn't served here): the players online and the operators.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    /**
     * The game stores an op entry with a permission level and saves it to ops.json, but this stub
     * keeps only the name, in memory.
     */
    public void op(GameProfile profile) { ops.add(profile.getName()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getName()); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player joins: added to the list, then PlayerLoggedInEvent is posted. */
    public ServerPlayer join(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(server, profile);
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }
}
