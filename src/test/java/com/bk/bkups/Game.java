/*
 * Shared harness for the job tests. A static block builds a temporary game folder with a template
 * world and a settings file, then starts the game client and the mod once per JVM. Before each
 * test the per-test folders and settings are cleared, and after each test background work is
 * waited out and any open world is left. The helpers write worlds and backdated zips, open worlds,
 * send commands and tick, and find widgets and list rows by the text they draw.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.bk.bkups.client.WorldSwitcherScreen;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** The game with Bkups in it, started once per JVM as the example host starts it, and what a player does in it. */
abstract class Game {
    /**
     * LastPlayed written into every world's level.dat; the detail screen test formats it back as a
     * date.
     */
    static final long PLAYED = 1_715_000_000_000L;
    /**
     * Entry names that every backup of a writeWorld folder must hold, with / separators.
     */
    static final Set<String> WORLD = Set.of("level.dat", "icon.png", "region/r.0.0.mca", "DIM-1/region/r.0.0.mca");
    /**
     * Appended to a prefix such as Home_Manual to match a whole backup file name ending in
     * _yyyy-MM-dd_HH-mm-ss.zip.
     */
    static final String STAMP = "_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.zip";
    static final File DIR;
    static final Minecraft mc;
    static final ModConfig atStart;
    /**
     * About 200 KB of seeded word text, written as every region file; it is the same on each run
     * and compressible, so compression levels give different sizes.
     */
    private static final byte[] REGION;
    ServerPlayer dev;

    static {
        try {
            // Headless mode lets ImageIO write icons without a display.
            System.setProperty("java.awt.headless", "true");
            DIR = Files.createTempDirectory("bkups-game").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> wipe(DIR)));
            Random r = new Random(7);
            StringBuilder sb = new StringBuilder();
            String[] words = {"stone", "dirt", "oak", "chest", "iron", "redstone", "creeper", "zombie"};
            while (sb.length() < 200_000) sb.append(words[r.nextInt(words.length)]).append(r.nextInt(1000)).append(' ');
            REGION = sb.toString().getBytes(StandardCharsets.UTF_8);
            // tpl/Town is the world that zip() packs into each test backup; fresh() does not wipe
            // tpl.
            writeWorld(new File(DIR, "tpl/Town"), "Town", PLAYED);
            new File(DIR, "config").mkdirs();
            // Written before BkupsMod is constructed, so atStart holds what the mod loaded from
            // it.
            Files.writeString(new File(DIR, "config/bkups.json").toPath(), "{\"compression\": \"heavy\", \"admins\": [\"Steve\"]}");
            // Points the loader's paths at DIR, so config and saves resolve under it.
            FMLPaths.loadAbsolutePaths(DIR.toPath());
            mc = new Minecraft(DIR, profile("Dev"));
            IEventBus modBus = new EventBus();
            new BkupsMod(modBus);
            atStart = BkupsMod.config;
            modBus.post(new RegisterKeyMappingsEvent(mc.options));
            modBus.post(new FMLClientSetupEvent());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void fresh() {
        // config is wiped too, so later tests start with no settings file.
        for (String d : List.of("saves", "bkups", "backups", "config", "elsewhere")) wipe(f(d));
        BkupsMod.config = new ModConfig();
    }

    @AfterEach
    void leave() {
        settle();
        // Disconnects only when a world is open; the second settle waits for work the exit itself
        // starts, such as an exit backup.
        if (mc.hasSingleplayerServer()) mc.disconnect();
        settle();
        // Cleared so that a world queued by the switcher does not load in the next test.
        WorldSwitcherScreen.pendingWorldToLoad = null;
    }

    static File f(String path) { return new File(DIR, path); }

    /**
     * The same name always gives the same UUID, derived the way offline play derives it.
     */
    static GameProfile profile(String name) { return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name); }

    static void wipe(File f) {
        File[] in = f.listFiles();
        // Deletes children first because File.delete only removes an empty folder; listFiles
        // returns null for a plain file or a missing path.
        if (in != null) for (File c : in) wipe(c);
        f.delete();
    }

    /** A world folder as the game leaves it: level.dat, an icon, overworld and nether region files. */
    static void writeWorld(File dir, String name, long lastPlayed) throws IOException {
        new File(dir, "DIM-1/region").mkdirs();
        new File(dir, "region").mkdirs();
        CompoundTag data = new CompoundTag(), version = new CompoundTag(), gen = new CompoundTag(), root = new CompoundTag();
        data.putString("LevelName", name);
        data.putLong("LastPlayed", lastPlayed);
        // 72_000 ticks is one hour of play at 20 ticks per second.
        data.putLong("Time", 72_000);
        data.putByte("Difficulty", (byte) 2);
        version.putString("Name", "1.20.6");
        gen.putLong("seed", 12345);
        data.put("Version", version);
        data.put("WorldGenSettings", gen);
        root.put("Data", data);
        NbtIo.writeCompressed(root, new File(dir, "level.dat").toPath());
        Files.write(new File(dir, "region/r.0.0.mca").toPath(), REGION);
        // The nether region file holds only the first 9000 bytes of REGION.
        Files.write(new File(dir, "DIM-1/region/r.0.0.mca").toPath(), Arrays.copyOf(REGION, 9000));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "icon.png"));
    }

    static String levelName(File world) throws IOException {
        try (FileInputStream in = new FileInputStream(new File(world, "level.dat"))) {
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("Data").getString("LevelName");
        }
    }

    /** A backup of the world Town at path (under the game folder), made minutesOld minutes ago. */
    static File zip(String path, int minutesOld) throws IOException {
        File z = f(path);
        ZipUtils.zipFolder(f("tpl/Town").toPath(), z.toPath(), 1, null);
        // Backdated so that each backup's age decides which is oldest for the limit and trash
        // rules.
        z.setLastModified(System.currentTimeMillis() - minutesOld * 60_000L);
        return z;
    }

    /** A file of mib MiB that takes no room on disk, for the size rules. */
    static void sparse(String path, int mib, int minutesOld) throws IOException {
        File f = f(path);
        f.getParentFile().mkdirs();
        // setLength grows the file without writing its bytes; the long literal keeps mib *
        // 1_048_576 from overflowing int past 2047 MiB.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(mib * 1_048_576L); }
        f.setLastModified(System.currentTimeMillis() - minutesOld * 60_000L);
    }

    static Set<String> entries(File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) { return z.stream().map(ZipEntry::getName).collect(Collectors.toSet()); }
    }

    static List<String> names(String dir) {
        String[] n = f(dir).list();
        // A missing folder gives an empty list; the names are sorted so assertions do not depend
        // on listing order.
        return n == null ? List.of() : Arrays.stream(n).sorted().toList();
    }

    // --- in a world ---

    void open(String name) throws IOException {
        // Reuses a world already on disk, or otherwise writes one last played now.
        if (!f("saves/" + name + "/level.dat").exists()) writeWorld(f("saves/" + name), name, System.currentTimeMillis());
        mc.createWorldOpenFlows().openWorld(name, () -> fail("could not open " + name));
        dev = player("Dev");
    }

    static MinecraftServer server() { return mc.getSingleplayerServer(); }

    /** The player online by that name, who joins first if not. */
    static ServerPlayer player(String name) {
        ServerPlayer p = server().getPlayerList().getPlayerByName(name);
        // Joins a new player under the offline UUID when none by that name is online.
        return p != null ? p : server().getPlayerList().join(profile(name));
    }

    /** A command typed in chat by Dev, the world's owner. */
    static void say(String command) { mc.player.connection.sendCommand(command); }

    /** A command typed in chat by another player, as the example host's `as`. */
    static ServerPlayer as(String name, String command) {
        ServerPlayer p = player(name);
        server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), command);
        return p;
    }

    static List<String> suggest(ServerPlayer p, String line) {
        CommandDispatcher<CommandSourceStack> d = server().getCommands().getDispatcher();
        // join() blocks until the suggestions are computed, and only their texts are kept.
        return d.getCompletionSuggestions(d.parse(line, p.createCommandSourceStack())).join().getList().stream().map(Suggestion::getText).toList();
    }

    static String chat(ServerPlayer p) { return p.chat.stream().map(Component::getString).collect(Collectors.joining("\n")); }

    static void said(ServerPlayer p, String... lines) {
        List<String> got = p.chat.stream().map(Component::getString).toList();
        // Each line must equal one whole message; order and extra messages do not matter.
        for (String l : lines) assertTrue(got.contains(l), "not told \"" + l + "\" in " + got);
    }

    static ClickEvent clickIn(Component c) {
        if (c.getStyle().getClickEvent() != null) return c.getStyle().getClickEvent();
        // Searches siblings depth first and returns the first click event found.
        if (c instanceof MutableComponent m) for (Component s : m.getSiblings()) if (clickIn(s) != null) return clickIn(s);
        return null;
    }

    static void tick(int n) { while (n-- > 0) mc.tick(); }

    static void until(BooleanSupplier done) {
        // Fails after 20 seconds; each round ticks the client so work handed back can run, then
        // sleeps 2 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            mc.tick();
            LockSupport.parkNanos(2_000_000);
        }
    }

    /** Waits for the work the mod started on other threads (backups, cleanups), then runs what they handed back. */
    static void settle() {
        // Two rounds, so that work started by the first tick is waited for too.
        for (int i = 0; i < 2; i++) {
            ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
            // Joins every non-daemon thread other than this one, for up to 20 s each.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t != Thread.currentThread() && !t.isDaemon()) try { t.join(20_000); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            mc.tick();
        }
    }

    // --- on screen ---

    static List<AbstractWidget> widgets() {
        // Only visible widgets count, so a widget scrolled or switched out of view is not found.
        return mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.visible).map(AbstractWidget.class::cast).toList();
    }

    /** The widget showing text: a button's label, an edit box's value (its hint while empty). */
    static AbstractWidget widget(String text) {
        // An empty edit box matches its hint, so the admin box is found as Player name...
        return widgets().stream().filter(w -> text.equals(w instanceof EditBox b
                ? (b.getValue().isEmpty() && b.getHint() != null ? b.getHint().getString() : b.getValue())
                : w.getMessage().getString())).findFirst().orElse(null);
    }

    /** Clicks at the middle of the widget showing text, as the mouse does. */
    static void click(String text) {
        AbstractWidget w = widget(text);
        assertNotNull(w, "no [" + text + "] on " + mc.screen.getTitle().getString());
        // Left button (0) at the widget's centre; the screen must report the click as handled.
        assertTrue(mc.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0), "[" + text + "] takes no click");
    }

    /**
     * Throws ClassCastException if the matched widget is not an edit box, and NullPointerException
     * if nothing matches.
     */
    static void type(String shown, String text) { ((EditBox) widget(shown)).setValue(text); }

    static ObjectSelectionList<?> list() {
        return (ObjectSelectionList<?>) mc.screen.children().stream().filter(ObjectSelectionList.class::isInstance).findFirst().orElseThrow();
    }

    /** The list's rows, each the texts it draws joined by " | ". */
    static List<String> rows() {
        ObjectSelectionList<?> l = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.children().size(); i++) {
            GuiGraphics g = new GuiGraphics();
            // Each row is drawn into a fresh GuiGraphics, and its recorded texts become the row;
            // the mouse at -1, -1 lies outside every row.
            l.children().get(i).render(g, i, l.getRowTop(i), l.getRowLeft(), l.getRowWidth(), l.itemHeight - 4, -1, -1, false, 0);
            out.add(g.drawn.stream().map(GuiGraphics.Drawn::text).collect(Collectors.joining(" | ")));
        }
        return out;
    }

    /** Clicks the first row that shows part; twice in a row is a double click. */
    static void clickRow(String part) {
        List<String> rows = rows();
        // Fails, listing all rows, when none contains part.
        int i = rows.indexOf(rows.stream().filter(r -> r.contains(part)).findFirst().orElseThrow(() -> new AssertionError("no row " + part + " in " + rows)));
        ObjectSelectionList<?> l = list();
        // Clicks 10 pixels below the row's top at its horizontal middle.
        assertTrue(mc.screen.mouseClicked(l.getRowLeft() + l.getRowWidth() / 2.0, l.getRowTop(i) + 10, 0));
    }

    static GuiGraphics render() {
        GuiGraphics g = new GuiGraphics();
        // The mouse at -1, -1 lies outside every widget.
        mc.screen.render(g, -1, -1, 0);
        return g;
    }

    static String shown() { return render().drawn.stream().map(GuiGraphics.Drawn::text).collect(Collectors.joining("\n")); }

    static String summary(ModConfig c) {
        // The field order that the job17 assertion reads.
        return c.autoEnabled + " " + c.backupIntervalMinutes + " " + c.storageType + " " + c.storageLimit + " " + c.hideManual + " "
                + c.trashType + " " + c.trashLimit + " " + c.compression + " " + c.backupPath + " " + c.admins;
    }
}
