// Stand-in for Minecraft's client (the game isn't served here): the game folder, the open screen, the client tasks and the integrated server.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameProfile profile;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private MinecraftServer singleplayerServer;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    public Minecraft(File gameDirectory, GameProfile profile) {
        this.gameDirectory = gameDirectory;
        this.profile = profile;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public TextureManager getTextureManager() { return textureManager; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public void setScreen(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        // Every screen is laid out at a fixed 480 by 270, where the game uses the window's
        // GUI-scaled size.
        if (screen != null) screen.init(this, 480, 270);
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.add(task);
    }

    /** One client tick: queued tasks, the open screen, then ClientTickEvent.Post; the integrated server ticks beside it. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The integrated server ticks here, on the client's thread, once per client tick, whereas
        // in the game it runs on a thread of its own.
        if (singleplayerServer != null) singleplayerServer.tickServer();
    }

    /** Called by WorldOpenFlows once the integrated server runs and the local player has joined. */
    public void joinWorld(MinecraftServer server) {
        singleplayerServer = server;
        level = new ClientLevel(this);
        player = new LocalPlayer(server.getPlayerList().join(profile));
        setScreen(null);
    }

    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (singleplayerServer != null) singleplayerServer.halt();
        singleplayerServer = null;
        player = null;
        level = null;
        setScreen(new TitleScreen());
    }
}
