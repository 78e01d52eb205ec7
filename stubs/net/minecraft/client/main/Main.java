// Stand-in for the game and its mod loader (Minecraft and NeoForge aren't served here): starts Bkups as the game would
// and lets a person type chat commands, press keys and click through screens. Usage: Main <game folder> [world]
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bk.bkups.BkupsMod;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public class Main {
    /** Something on the open screen that `look` numbers and `click` reaches. */
    private record Thing(String kind, String text, int x, int y, Object target) {}

    private static Minecraft mc;
    private static List<Thing> things = new ArrayList<>();
    private static Object lastClicked;

    /**
     * The game's Main parses named launch options and opens a window. This one takes a game folder
     * and an optional world name, fires the mod's key registration and client setup events itself,
     * and is then driven by lines on standard input.
     */
    public static void main(String[] args) throws Exception {
        File gameDir = new File(args.length > 0 ? args[0] : "run").getAbsoluteFile();
        gameDir.mkdirs();
        FMLPaths.loadAbsolutePaths(gameDir.toPath());
        mc = new Minecraft(gameDir, profile("Dev"));
        IEventBus modBus = new EventBus();
        new BkupsMod(modBus);
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new FMLClientSetupEvent());
        ServerPlayer.out = line -> System.out.println(plain(line));
        if (args.length > 1) {
            createWorld(new File(gameDir, "saves/" + args[1]), args[1]);
            mc.createWorldOpenFlows().openWorld(args[1], () -> mc.setScreen(new TitleScreen()));
        } else mc.setScreen(new SelectWorldScreen(new TitleScreen()));

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) input.add(l);
            } catch (Exception ignored) {}
            input.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // Each pass waits up to 50 ms for a line and then ticks once, so idle ticks run near the
        // game's 20 a second, and each handled line brings its tick forward.
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                if (line.trim().equals("stop")) break;
                try { handle(line.trim()); } catch (Exception e) { System.out.println("error: " + e); }
            }
            mc.tick();
        }
        // the game quits once work under way (a backup being written) has finished
        ForkJoinPool.commonPool().awaitQuiescence(2, TimeUnit.MINUTES);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t != Thread.currentThread() && !t.isDaemon()) t.join(120_000);
        mc.tick();
        if (mc.level != null) mc.level.disconnect();
        mc.disconnect();
        System.exit(0);
    }

    static GameProfile profile(String name) { return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name); }

    /** A new world as the game makes one: saves/<world>/level.dat with its name and the time it was last played. */
    static void createWorld(File dir, String name) throws Exception {
        // Only name, last played, version name and seed are written, far less than the game's
        // level.dat; an existing level.dat is left as it is.
        if (new File(dir, "level.dat").exists()) return;
        dir.mkdirs();
        CompoundTag data = new CompoundTag();
        data.putString("LevelName", name);
        data.putLong("LastPlayed", System.currentTimeMillis());
        CompoundTag version = new CompoundTag(), gen = new CompoundTag();
        version.putString("Name", "1.20.6");
        gen.putLong("seed", new java.util.Random().nextLong());
        data.put("Version", version);
        data.put("WorldGenSettings", gen);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        NbtIo.writeCompressed(root, new File(dir, "level.dat").toPath());
    }

    static void handle(String line) {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        MinecraftServer server = mc.getSingleplayerServer();
        if (line.startsWith("/")) {
            if (mc.player == null) System.out.println("not in a world");
            else mc.player.connection.sendCommand(line.substring(1));
        } else if (w[0].equals("as") && server != null) {
            String[] a = rest.split(" ", 2);
            ServerPlayer p = server.getPlayerList().getPlayerByName(a[0]);
            if (p == null) p = server.getPlayerList().join(profile(a[0]));
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), a.length > 1 ? a[1] : "");
        } else if (w[0].equals("key")) {
            KeyMapping key = mc.options.keyMappings.get(rest);
            if (key == null) System.out.println("no key " + rest + "; keys: " + mc.options.keyMappings.keySet());
            else key.press();
        } else if (w[0].equals("esc")) {
            if (mc.screen != null) { if (mc.screen.shouldCloseOnEsc()) mc.screen.onClose(); }
            else if (mc.level != null) mc.setScreen(new PauseScreen(true));
        } else if (w[0].equals("look")) look();
        else if (w[0].equals("click")) click(rest);
        else if (w[0].equals("type")) {
            look0();
            String[] a = rest.split(" ", 2);
            if (thing(a[0]) != null && thing(a[0]).target() instanceof EditBox box) box.setValue(a.length > 1 ? a[1] : "");
            else System.out.println("no edit box " + a[0]);
        } else if (w[0].equals("scroll") && mc.screen != null) mc.screen.mouseScrolled(mc.screen.width / 2.0, mc.screen.height / 2.0, 0, Double.parseDouble(rest));
        else if (w[0].equals("tick")) for (int i = Integer.parseInt(rest); i > 0; i--) mc.tick();
        else System.out.println("commands: /<command> | as <player> /<command> | key <name> | esc | look | click <n|text> | type <n> <text> | scroll <amount> | tick <n> | stop");
    }

    /** Numbers what the open screen shows: its widgets, its list's entries, then the other text it draws. */
    static void look() {
        Screen s = mc.screen;
        things = new ArrayList<>();
        if (s == null) { System.out.println(mc.level != null ? "(in the world, no screen)" : "(no screen)"); return; }
        System.out.println("== " + plain(s.getTitle().getString()) + " ==");
        List<int[]> covered = new ArrayList<>();
        for (GuiEventListener l : s.children()) {
            if (l instanceof AbstractWidget wd && wd.visible) {
                String text = wd instanceof EditBox box ? "{" + (box.getValue().isEmpty() ? "(" + (box.getHint() != null ? box.getHint() : box.getMessage()).getString() + ")" : box.getValue()) + "}"
                        : "[" + plain(wd.getMessage().getString()) + "]" + (wd.active ? "" : " (inactive)");
                things.add(new Thing("widget", text, wd.getX() + wd.getWidth() / 2, wd.getY() + wd.getHeight() / 2, wd));
                covered.add(new int[]{wd.getX(), wd.getY(), wd.getX() + wd.getWidth(), wd.getY() + wd.getHeight()});
            } else if (l instanceof ObjectSelectionList<?> list) {
                List<?> entries = list.children();
                for (int i = 0; i < entries.size(); i++) {
                    GuiGraphics g = new GuiGraphics();
                    int top = list.getRowTop(i), h = list.itemHeight - 4;
                    ((ObjectSelectionList.Entry<?>) entries.get(i)).render(g, i, top, list.getRowLeft(), list.getRowWidth(), h, -1, -1, false, 0);
                    String text = String.join(" | ", g.drawn.stream().map(d -> plain(d.text())).filter(t -> !t.isBlank()).toList());
                    things.add(new Thing("entry", (entries.get(i) == list.getSelected() ? "> " : "") + text, list.getRowLeft() + list.getRowWidth() / 2, top + h / 2, entries.get(i)));
                }
                covered.add(new int[]{0, list.getY(), s.width, list.getY() + list.getHeight()});
            }
        }
        GuiGraphics g = new GuiGraphics();
        // Text drawn inside a widget's bounds or the list's area is dropped, since those were
        // already numbered; the test uses only each text's top-left corner.
        s.render(g, -1, -1, 0);
        for (GuiGraphics.Drawn d : g.drawn) {
            boolean inside = covered.stream().anyMatch(r -> d.x() >= r[0] && d.x() < r[2] && d.y() >= r[1] && d.y() < r[3]);
            if (!inside && !plain(d.text()).isBlank()) things.add(new Thing("text", plain(d.text()), d.x() + 1, d.y() + 1, null));
        }
        for (int i = 0; i < things.size(); i++) System.out.println((i + 1) + " " + things.get(i).text());
    }

    /** Thing n, else the first showing exactly that text (a button's label), else the first whose text holds it. */
    static Thing thing(String ref) {
        if (ref.matches("\\d+")) { int i = Integer.parseInt(ref) - 1; return i >= 0 && i < things.size() ? things.get(i) : null; }
        String r = ref.toLowerCase();
        return things.stream().filter(t -> t.text().toLowerCase().replaceAll("^\\[(.*)](?: \\(inactive\\))?$", "$1").equals(r)).findFirst()
                .orElse(things.stream().filter(t -> t.text().toLowerCase().contains(r)).findFirst().orElse(null));
    }

    /** Clicks at the thing's place through the screen, as the mouse does; a second click on the same entry is a double click. */
    static void click(String ref) {
        if (mc.screen == null) { System.out.println("no screen"); return; }
        look0();
        Thing t = thing(ref);
        if (t == null) { System.out.println("nothing shows " + ref); return; }
        Screen s = mc.screen;
        if (t.kind().equals("entry") && t.target() == lastClicked) s.mouseClicked(t.x(), t.y(), 0);
        s.mouseClicked(t.x(), t.y(), 0);
        lastClicked = t.target();
    }

    /** Refreshes the numbering without printing, so `click` matches what the screen shows now. */
    private static void look0() {
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        try { look(); } finally { System.setOut(out); }
    }

    static String plain(String s) { return s.replaceAll("\u00a7.", ""); }
}
