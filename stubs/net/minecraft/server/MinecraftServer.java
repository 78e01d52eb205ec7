// Stand-in for Minecraft's integrated server (the game isn't served here): one world folder saves/<world>, its players, commands and tasks.
package net.minecraft.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final File serverDirectory;
    private final Path worldDir;
    private final GameProfile owner;
    private final CompoundTag levelDat;
    private final List<ServerLevel> levels = List.of(new ServerLevel("minecraft:overworld"), new ServerLevel("minecraft:the_nether"), new ServerLevel("minecraft:the_end"));
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private final Commands commands;

    /** Starts the world: reads level.dat, locks the folder, builds the commands, then posts ServerStartedEvent. */
    public MinecraftServer(File serverDirectory, File world, GameProfile owner) throws IOException {
        this.serverDirectory = serverDirectory;
        this.worldDir = world.toPath();
        this.owner = owner;
        try (FileInputStream in = new FileInputStream(new File(world, "level.dat"))) { levelDat = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()); }
        // The game keeps an operating-system lock on session.lock while the world is open, but
        // this stub only writes the file, so nothing stops a second opener.
        Files.writeString(worldDir.resolve("session.lock"), "\u2603");
        commands = new Commands();
        LOGGER.info("Starting integrated server on {}", world.getName());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public File getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public WorldData getWorldData() { return () -> levelDat.getCompound("Data").getString("LevelName"); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public Iterable<ServerLevel> getAllLevels() { return levels; }
    public boolean isSingleplayer() { return owner != null; }
    public GameProfile getSingleplayerProfile() { return owner; }
    public boolean isSingleplayerOwner(GameProfile profile) { return owner != null && owner.getName().equals(profile.getName()); }
    /**
     * The game returns the permission level stored in the op entry, but this stub gives 4 to any
     * op or the owner and 0 to everyone else.
     */
    public int getProfilePermissions(GameProfile profile) { return isSingleplayerOwner(profile) || playerList.isOp(profile) ? 4 : 0; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.add(task);
    }

    /** One server tick: the queued tasks, then ServerTickEvent.Post. */
    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        // NeoForge also posts ServerTickEvent.Pre before a tick's work, but this stub posts only
        // Post.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves the world: level.dat gets the time it was last played. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        levelDat.getCompound("Data").putLong("LastPlayed", System.currentTimeMillis());
        try {
            NbtIo.writeCompressed(levelDat, worldDir.resolve("level.dat"));
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save level.dat", e);
            return false;
        }
    }

    /** Stops the world as the game does: ServerStoppingEvent, the last save, the lock released, ServerStoppedEvent. */
    public void halt() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        saveEverything(false, true, true);
        new File(worldDir.toFile(), "session.lock").delete();
        LOGGER.info("Stopped integrated server on {}", worldDir.getFileName());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
