/*
 * Lists the single-player worlds in the saves folder as a searchable, scrollable list, most
 * recently played first, and lets the player open, delete or edit the selected one.
 * WorldList.reload rebuilds the entries from disk on every search change. Each WorldEntry reads
 * its name and last-played time from level.dat and gets its icon through two caches owned by the
 * screen. Icons become dynamic textures held in textureCache, and cleanupTextures releases them
 * when the screen closes or a world is entered. Entering a world either hands the folder name to
 * saveQuitAction through pendingWorldToLoad or opens it directly when no action was given.
 */
package com.bk.bkups.client;

import com.bk.bkups.BkupsModClient;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Pause Screen World Switcher.
 */
public class WorldSwitcherScreen extends Screen {

    /**
     * Set to the chosen folder name just before saveQuitAction runs; volatile so that a value
     * written here is seen by reads on other threads.
     */
    public static volatile String  pendingWorldToLoad = null;

    private final Screen        parent;
    /**
     * Extra test each world folder must pass to be listed; when null, every folder with a
     * level.dat is listed.
     */
    private final Predicate<File> worldFilter;
    /**
     * When non-null, entering a world goes through this action, and reload hides the world the
     * integrated server is running.
     */
    private final Runnable      saveQuitAction;

    private WorldList worldList;
    private Button    playBtn;
    private Button    deleteBtn;
    private Button    editBtn;
    private EditBox   searchBox;

    /**
     * Both are keyed by the world folder's absolute path: iconCache maps to the location drawn,
     * including the default icon, while textureCache holds only the textures this screen created
     * and must close.
     */
    private final Map<String, ResourceLocation> iconCache   = new HashMap<>();
    private final Map<String, DynamicTexture>   textureCache = new HashMap<>();

    private static final ResourceLocation DEFAULT_ICON =
            new ResourceLocation("minecraft", "textures/misc/unknown_server.png");

    public WorldSwitcherScreen(Screen parent, Predicate<File> filter,
                               Component title, Runnable saveQuitAction) {
        super(title);
        this.parent         = parent;
        this.worldFilter    = filter;
        this.saveQuitAction = saveQuitAction;
    }

    @Override
    public boolean isPauseScreen() { return true; }

    @Override
    protected void init() {
        // Blur: salva il valore corrente e forza a 0
        if (BkupsModClient.savedBlur < 0) {
            // A negative savedBlur means no value is held, so the player's setting is recorded
            // once here and restored in onClose.
            BkupsModClient.savedBlur = minecraft.options.menuBackgroundBlurriness().get();
        }
        minecraft.options.menuBackgroundBlurriness().set(0.0);

        int cx = width / 2;

        // Search bar
        searchBox = new EditBox(font, cx - 95, 30, 190, 20,
                Component.translatable("text.bkups.gui.search"));
        // Each change of the search text rebuilds the list; the null check covers any call made
        // before worldList exists.
        searchBox.setResponder(t -> { if (worldList != null) worldList.reload(t); });
        addRenderableWidget(searchBox);

        // Lista mondi
        worldList = new WorldList(minecraft);
        // Added with addWidget and not addRenderableWidget because render draws the list itself
        // inside a scissor region.
        addWidget(worldList);

        // Bottoni
        playBtn = addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.world_switcher.play"), b -> {
                    if (worldList.getSelected() != null) enterWorld(worldList.getSelected());
                }).bounds(cx - 155, height - 32, 80, 20).build());
        // Example: the four bottom buttons span cx-155 to cx-75, cx-70 to cx-10, cx-5 to cx+55 and
        // cx+60 to cx+160, with 5 px gaps; the three world buttons stay inactive until an entry is
        // selected.
        playBtn.active = false;

        deleteBtn = addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.gui.delete"), b -> {
                    if (worldList.getSelected() != null) confirmDelete(worldList.getSelected());
                }).bounds(cx - 70, height - 32, 60, 20).build());
        deleteBtn.active = false;

        editBtn = addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.world_switcher.edit"), b -> {
                    if (worldList.getSelected() != null) {
                        WorldEntry sel = worldList.getSelected();
                        // The edit screen gets this screen as its parent, so closing it returns
                        // here, and init runs again and reloads the list with any new name.
                        minecraft.setScreen(new EditWorldScreen(this, sel.folder, sel.displayName));
                    }
                }).bounds(cx - 5, height - 32, 60, 20).build());
        editBtn.active = false;

        addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.gui.back"), b -> onClose())
                .bounds(cx + 60, height - 32, 100, 20).build());

        // First fill, using the search box's current text.
        worldList.reload(searchBox.getValue());
    }

    void updateButtons() {
        // Called after changes that can set or drop the selection; the null checks allow calls
        // before init has built the buttons.
        boolean has = worldList != null && worldList.getSelected() != null;
        if (playBtn   != null) playBtn.active   = has;
        if (deleteBtn != null) deleteBtn.active = has;
        if (editBtn   != null) editBtn.active   = has;
    }

    // ── Entra nel mondo ───────────────────────────────────────────────────────

    void enterWorld(WorldEntry entry) {
        String levelId = entry.folder.getName();
        // Textures are released here because this path leaves the screen without going through
        // onClose.
        cleanupTextures();
        // With a save-and-quit action, the target is stored in pendingWorldToLoad and the action
        // runs; otherwise the world is opened directly, with the callback showing the title
        // screen.
        if (saveQuitAction != null) {
            pendingWorldToLoad = levelId;
            saveQuitAction.run();
        } else {
            minecraft.createWorldOpenFlows().openWorld(levelId, () ->
                    minecraft.setScreen(new TitleScreen()));
        }
    }

    private void confirmDelete(WorldEntry entry) {
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                deleteDirectory(entry.folder);
                // Rebuilding the list clears the selection, so the buttons are updated to match.
                worldList.reload(searchBox != null ? searchBox.getValue() : "");
                updateButtons();
                // deleteDirectory ignores failures on single files, so a folder that still exists
                // means a partial delete; the error dialog has OK on both buttons and either one
                // returns to this screen.
                if (entry.folder.exists()) {
                    minecraft.setScreen(new ConfirmScreen(b -> minecraft.setScreen(this), Component.translatable("text.bkups.gui.error_title"),
                            Component.translatable("text.bkups.world_switcher.delete_error", entry.displayName), CommonComponents.GUI_OK, CommonComponents.GUI_OK));
                    return;
                }
            }
            // Reached when the player cancels and after a complete delete.
            minecraft.setScreen(this);
        },
                Component.translatable("text.bkups.world_switcher.confirm_delete"),
                Component.translatable("text.bkups.world_switcher.confirm_delete_desc", entry.displayName),
                CommonComponents.GUI_YES,
                CommonComponents.GUI_NO));
    }

    /**
     * Deletes depth-first, children before their parent, so each directory is empty when its own
     * delete runs; a null listing skips straight to deleting dir itself.
     */
    private void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        dir.delete();
    }

    /** Ritorna al pause menu con il blur originale. */
    @Override
    public void onClose() {
        cleanupTextures();
        // Restores the blur recorded in init and sets savedBlur to -1 so that the next screen
        // records the setting again.
        if (BkupsModClient.savedBlur >= 0) {
            minecraft.options.menuBackgroundBlurriness().set(BkupsModClient.savedBlur);
            BkupsModClient.savedBlur = -1.0;
        }
        minecraft.setScreen(parent);
    }

    private void cleanupTextures() {
        // Each created texture's location is released from the texture manager, and then the
        // textures are closed; the default icon is never in textureCache, so it is not released.
        // Clearing both maps makes the next loadIcon register icons again.
        for (String key : textureCache.keySet()) minecraft.getTextureManager().release(iconCache.get(key));
        for (DynamicTexture tex : textureCache.values()) tex.close();
        textureCache.clear();
        iconCache.clear();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The opaque fill covers the game behind the screen, and the scissor clips the list to y
        // 55 through height-40 so scrolled rows never cover the search box or buttons; the two 1
        // px lines mark those edges.
        g.fill(0, 0, width, height, 0xFF1A1A1A);
        g.enableScissor(0, 55, width, height - 40);
        worldList.render(g, mouseX, mouseY, partialTick);
        g.disableScissor();
        g.fill(0, 54, width, 55, 0xFF2D2D2D);
        g.fill(0, height - 40, width, height - 39, 0xFF2D2D2D);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        super.render(g, mouseX, mouseY, partialTick);
    }

    // ── Lista mondi ───────────────────────────────────────────────────────────

    class WorldList extends ObjectSelectionList<WorldEntry> {

        WorldList(Minecraft mc) {
            // The list is height-105 tall, starts at y 55 and has 36 px rows, which leaves room
            // for the 32 px icon and its 2 px top offset.
            super(mc, WorldSwitcherScreen.this.width, WorldSwitcherScreen.this.height - 105, 55, 36);
        }

        void reload(String filter) {
            clearEntries();
            File savesDir = new File(minecraft.gameDirectory, "saves");
            // A missing or unreadable saves folder leaves the list empty.
            File[] folders = savesDir.listFiles(File::isDirectory);
            if (folders == null) return;

            Path currentWorldPath = null;
            // The running world's path is looked up only when there is a save-and-quit action and
            // an integrated server, so that world can be skipped below; any failure leaves it null
            // and nothing is skipped.
            if (saveQuitAction != null && minecraft.hasSingleplayerServer()) {
                try {
                    currentWorldPath = Objects.requireNonNull(minecraft.getSingleplayerServer())
                            .getWorldPath(LevelResource.ROOT)
                            .toAbsolutePath().normalize();
                } catch (Exception ignored) {}
            }

            List<WorldEntry> worlds = new ArrayList<>();
            for (File folder : folders) {
                if (!new File(folder, "level.dat").exists()) continue;
                if (currentWorldPath != null &&
                    folder.toPath().toAbsolutePath().normalize().equals(currentWorldPath)) continue;
                if (worldFilter != null && !worldFilter.test(folder)) continue;

                // The entry is built before the text test because matching needs the LevelName
                // read from level.dat; building it also loads the icon or reuses a cached one.
                WorldEntry entry = new WorldEntry(folder);
                String lf = filter.toLowerCase();
                // Case-insensitive substring match on the display name or the folder name; for
                // example, the filter "sur" matches a world named "My Survival".
                if (lf.isEmpty() || entry.displayName.toLowerCase().contains(lf)
                        || entry.folder.getName().toLowerCase().contains(lf)) {
                    worlds.add(entry);
                }
            }
            // Sorted newest first by LastPlayed; worlds without that value keep 0 and fall to the
            // end.
            worlds.sort((a, b) -> Long.compare(b.lastPlayed, a.lastPlayed));
            for (WorldEntry e : worlds) addEntry(e);
            // Scrolls back to the top because the old offset may exceed the new, shorter list.
            setScrollAmount(0);
        }

        /**
         * Puts the scrollbar at width/2+160, 10 px past the right edge of a centered 300 px row.
         */
        @Override protected int getScrollbarPosition() { return width / 2 + 160; }
        @Override public int getRowWidth() { return 300; }
    }

    // ── Entry ─────────────────────────────────────────────────────────────────

    class WorldEntry extends ObjectSelectionList.Entry<WorldEntry> {

        final File   folder;
        /**
         * Starts as the folder name and is replaced by LevelName when level.dat holds a non-empty
         * one.
         */
        String       displayName;
        long         lastPlayed;
        private ResourceLocation icon;
        /**
         * Time of this entry's previous click, used to detect a double-click.
         */
        private long lastClickTime;

        WorldEntry(File folder) {
            this.folder      = folder;
            this.displayName = folder.getName();
            loadLevelData();
            loadIcon();
        }

        private void loadLevelData() {
            File levelDat = new File(folder, "level.dat");
            if (!levelDat.exists()) return;
            // An unreadable or malformed level.dat is ignored, which leaves the folder name and a
            // lastPlayed of 0.
            try (FileInputStream fis = new FileInputStream(levelDat)) {
                CompoundTag root = NbtIo.readCompressed(fis, NbtAccounter.unlimitedHeap());
                CompoundTag data = root.getCompound("Data");
                String name = data.getString("LevelName");
                if (!name.isEmpty()) displayName = name;
                lastPlayed = data.getLong("LastPlayed");
            } catch (Exception ignored) {}
        }

        private void loadIcon() {
            String key = folder.getAbsolutePath();
            // A cached path is reused, including a cached default icon, so a failed icon is not
            // read again until the caches are cleared.
            if (iconCache.containsKey(key)) { icon = iconCache.get(key); return; }
            File iconFile = new File(folder, "icon.png");
            if (iconFile.exists()) {
                try (InputStream is = new FileInputStream(iconFile)) {
                    NativeImage raw = NativeImage.read(is);
                    NativeImage img;
                    // A 32x32 image is used as it is; any other size is scaled into a new 32x32
                    // RGBA image and the source image is closed.
                    if (raw.getWidth() == 32 && raw.getHeight() == 32) {
                        img = raw;
                    } else {
                        img = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
                        raw.resizeSubRectTo(0, 0, raw.getWidth(), raw.getHeight(), img);
                        raw.close();
                    }
                    DynamicTexture tex = new DynamicTexture(img);
                    // Registered under a name built from the path's hash; both the location and
                    // the texture are cached so cleanupTextures can release and close them.
                    ResourceLocation loc = Minecraft.getInstance().getTextureManager()
                            .register("worldswitch/" + Math.abs(key.hashCode()), tex);
                    icon = loc;
                    iconCache.put(key, loc);
                    textureCache.put(key, tex);
                    return;
                } catch (Exception ignored) {}
            }
            // With no icon.png, or when reading it fails, the built-in unknown-server image is
            // used.
            icon = DEFAULT_ICON;
            iconCache.put(key, DEFAULT_ICON);
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            ResourceLocation tex = icon != null ? icon : DEFAULT_ICON;
            RenderSystem.enableBlend();
            // The icon is drawn at 32x32, 2 px below the row top; the name, the folder name and
            // the date follow to its right at 10 px line steps.
            g.blit(tex, left, top + 2, 0.0F, 0.0F, 32, 32, 32, 32);
            RenderSystem.disableBlend();
            g.drawString(Minecraft.getInstance().font, displayName, left + 36, top + 4, 0xFFFFFF);
            g.drawString(Minecraft.getInstance().font,
                    Component.literal(folder.getName()).withStyle(s -> s.withColor(0x888888)),
                    left + 36, top + 14, 0xFFFFFF);
            // The date line appears only when LastPlayed was read as a positive value, and is
            // shown in dd/MM/yy HH:mm form.
            if (lastPlayed > 0) {
                String date = new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(lastPlayed));
                g.drawString(Minecraft.getInstance().font, date, left + 36, top + 24, 0x666666);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            WorldSwitcherScreen.this.worldList.setSelected(this);
            WorldSwitcherScreen.this.updateButtons();
            // Double-click: a second click within 250 ms of this entry's last click enters the
            // world, e.g. clicks at 1000 and 1200 ms give 200 < 250. The time is kept per entry,
            // so clicks on two different rows never combine.
            if (System.currentTimeMillis() - lastClickTime < 250) WorldSwitcherScreen.this.enterWorld(this);
            lastClickTime = System.currentTimeMillis();
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(displayName);
        }
    }
}
