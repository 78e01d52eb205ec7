// Stand-in for Minecraft's CommandSourceStack (the game isn't served here): who runs a command, with a permission level; replies reach the player or the console.
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permission) { this.server = server; this.entity = entity; this.permission = permission; }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permission >= level; }

    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().getName()).toList();
    }

    /**
     * broadcastToAdmins is ignored and only this source gets the message, whereas the game also
     * shows it to other operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { send(message.get()); }
    public void sendFailure(Component message) { send(message.copy().withStyle(ChatFormatting.RED)); }

    private void send(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else MinecraftServer.LOGGER.info(message.getString());
    }
}
