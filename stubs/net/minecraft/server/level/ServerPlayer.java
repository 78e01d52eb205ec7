// Stand-in for Minecraft's ServerPlayer (the game isn't served here): keeps what the player is sent and hands each line on to `out`.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike the game, which sends these to the client, playNotifySound here ignores source, volume
 * and pitch, and an empty action-bar text is kept but never passed to out.
 */
public class ServerPlayer extends Player {
    public static Consumer<String> out = line -> {};
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    public final List<Component> actionBar = new CopyOnWriteArrayList<>();
    public final List<SoundEvent> sounds = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile) { super(profile); this.server = server; }

    public MinecraftServer getServer() { return server; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }

    public void sendSystemMessage(Component message) { chat.add(message); out.accept(getGameProfile().getName() + ": " + message.getString()); }

    public void displayClientMessage(Component message, boolean overlay) {
        if (!overlay) { sendSystemMessage(message); return; }
        actionBar.add(message);
        if (!message.getString().isEmpty()) out.accept(getGameProfile().getName() + " [action bar]: " + message.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(sound);
        out.accept(getGameProfile().getName() + " [sound]: " + sound.getLocation());
    }
}
