/*
 * Lists backup zip files from the configured backup root's Manual, Auto and Exit folders, its
 * trash folder and a legacy "backups" folder in the game directory, and lets the user search,
 * filter by type, switch to the trash and toggle a grouped tree view. Each change to the search
 * text, filter, trash or tree state calls BackupList.reloadBackups, which rebuilds the entries
 * from disk. Favorite, delete and recover act by renaming, moving or deleting files, then reload
 * the list and the header storage text. A restore runs on a background thread that extracts into a
 * new folder under saves, and feeds a volatile progress field that render reads. Icon textures,
 * the static clean-name cache and the saved menu blur value are held until onClose releases or
 * restores them.
 */
package com.bk.bkups.client;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.BkupsModClient;
import com.bk.bkups.ZipUtils;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class BackupSelectionScreen extends Screen {
    private final Screen parent;
    private final boolean fromInGame;
    private BackupList list;
    private Button restoreButton;
    private Button deleteButton;
    private Button favoriteButton;
    private EditBox searchBox;
    private Button filterButton;
    private Button trashButton;
    private Button treeButton;
    
    /**
     * Type filter index, cycled modulo 5 by the filter button: 0 all, 1 Manual, 2 Auto, 3 Exit, 4
     * Legacy; getFilterText and shouldCheck both read this numbering.
     */
    private int filterMode = 0;
    /**
     * True from startRestoreProcess until the worker posts its result back; while set, the action
     * buttons, Escape, the back button and double-click actions do nothing.
     */
    private boolean isRestoring = false;
    private boolean showingTrash = false;
    private boolean isTreeView = true;
    
    /**
     * Set only after a successful restore started from the menus; onClose then opens world
     * selection instead of returning to the parent.
     */
    private boolean restorePerformed = false;
    /**
     * Written by the unzip callback on the restore thread and read by render on the client thread,
     * hence volatile; -1 means idle, and render treats other values as a percentage.
     */
    private volatile int restoreProgress = -1;

    private String storageText = "";
    private String favoritesText = "";
    private String trashCountText = "";
    private int trashCount = 0;
    /**
     * Two fixed decimals for the gigabyte figure in the storage text.
     */
    private static final DecimalFormat DF = new DecimalFormat("0.00");

    /**
     * Keyed by absolute file path; iconCache also holds default-icon entries, while textureCache
     * holds only textures actually registered, which is what onClose releases and closes.
     */
    private final Map<String, ResourceLocation> iconCache = new HashMap<>();
    private final Map<String, DynamicTexture> textureCache = new HashMap<>();
    private static final ResourceLocation DEFAULT_ICON = new ResourceLocation("minecraft", "textures/misc/unknown_server.png");
    /**
     * Static map from file name without ".zip" to the group name given by BkupsMod.getCleanName;
     * it outlives a single screen instance until onClose clears it, and toggleFavorite evicts both
     * the old and new names of a renamed file.
     */
    private static final Map<String, String> cleanNameCache = new HashMap<>();

    public BackupSelectionScreen(Screen parent) { this(parent, false); }
    
    public BackupSelectionScreen(Screen parent, boolean fromInGame) {
        super(Component.translatable("text.bkups.gui.title"));
        this.parent = parent;
        this.fromInGame = fromInGame;
    }

    @Override
    protected void init() {
        if (!this.fromInGame) { this.minecraft.level = null; }
        
        // --- BLUR LOGIC ---
        if (BkupsModClient.savedBlur < 0) {
            BkupsModClient.savedBlur = this.minecraft.options.menuBackgroundBlurriness().get();
        }
        this.minecraft.options.menuBackgroundBlurriness().set(0.0);

        this.searchBox = new EditBox(this.font, this.width / 2 - 95, 30, 140, 20, Component.translatable("text.bkups.gui.search"));
        // The lambda reads the list field when text changes, not when it is created, so the list
        // being built further down in init is fine.
        this.searchBox.setResponder(text -> list.reloadBackups(text, filterMode, showingTrash, isTreeView));
        this.addRenderableWidget(this.searchBox);

        this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.config_button"), button -> this.minecraft.setScreen(new ConfigScreen(this, fromInGame))).bounds(this.width / 2 - 120, 30, 20, 20).build());

        this.filterButton = addRenderableWidget(Button.builder(getFilterText(), btn -> {
            filterMode = (filterMode + 1) % 5;
            btn.setMessage(getFilterText());
            list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView);
        }).bounds(this.width / 2 + 55, 30, 100, 20).build());

        // Trash mode reads only the trash folder and ignores the type filter, so the filter button
        // is disabled and shows dashes; updateButtonStatus then relabels restore as recover.
        this.trashButton = addRenderableWidget(Button.builder(Component.literal("\ud83d\uddd1"), button -> {
            showingTrash = !showingTrash;
            if (showingTrash) {
                filterButton.active = false; filterButton.setMessage(Component.literal("---"));
            } else {
                filterButton.active = true; filterButton.setMessage(getFilterText());
            }
            list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView);
            updateButtonStatus();
        }).bounds(this.width / 2 + 160, 30, 20, 20).build());

        Button folderBtn = Button.builder(Component.translatable("text.bkups.gui.open_folder"), button -> {
            File rootGameDir = this.minecraft.gameDirectory;
            // A null config falls back to the "bkups" folder name, the same fallback used by
            // recoverFile and reloadBackups.
            String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
            File bkupsDir = BkupsMod.resolvePath(rootGameDir, configPath);
            // The folder is created first so the platform open call always receives an existing
            // directory.
            if (!bkupsDir.exists()) bkupsDir.mkdirs();
            Util.getPlatform().openUri(bkupsDir.toURI());
        }).bounds(this.width / 2 + 185, 30, 20, 20).build();
        folderBtn.active = true;
        this.addRenderableWidget(folderBtn);

        this.list = new BackupList(this.minecraft);
        // Added as a plain widget rather than a renderable one because render draws the list
        // itself inside a scissor rectangle.
        this.addWidget(this.list);

        this.favoriteButton = this.addRenderableWidget(Button.builder(Component.literal("\u2b50"), button -> {
            BackupEntry selected = list.getSelected();
            if (selected != null && !isRestoring) toggleFavorite(selected);
        }).bounds(this.width / 2 - 180, this.height - 32, 20, 20).build());
        this.favoriteButton.setTooltip(Tooltip.create(Component.translatable("text.bkups.tooltip.favorite")));
        this.favoriteButton.active = false;

        this.restoreButton = this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.restore"), button -> {
            BackupEntry selected = list.getSelected();
            if (selected != null && !isRestoring) { 
                // In trash mode this button recovers the file back to its type folder; otherwise
                // it starts a restore into saves.
                if (showingTrash) recoverFile(selected.file); else startRestoreProcess(selected.file, button); 
            }
        }).bounds(this.width / 2 - 155, this.height - 32, 100, 20).build());
        this.restoreButton.active = false;

        this.deleteButton = this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.delete"), button -> {
            BackupEntry selected = list.getSelected();
            if (selected != null && !isRestoring) confirmDelete(selected);
        }).bounds(this.width / 2 - 50, this.height - 32, 100, 20).build());
        this.deleteButton.active = false;

        this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.back"), button -> { 
            if (!isRestoring) this.onClose(); 
        }).bounds(this.width / 2 + 55, this.height - 32, 100, 20).build());

        this.treeButton = this.addRenderableWidget(Button.builder(Component.literal("\ud83c\udf33"), button -> {
            isTreeView = !isTreeView;
            list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView);
        }).bounds(this.width / 2 + 160, this.height - 32, 20, 20).build());
        this.treeButton.setTooltip(Tooltip.create(Component.translatable("text.bkups.tooltip.tree_view")));

        // init runs again each time this screen is set back, such as after a confirm dialog, while
        // showingTrash keeps its value, so the trash-mode button state is re-applied to the
        // freshly built widgets.
        if (showingTrash) {
            this.filterButton.active = false; this.filterButton.setMessage(Component.literal("---"));
            this.restoreButton.setMessage(Component.translatable("text.bkups.gui.recover"));
            this.favoriteButton.active = false;
        }

        // The search box was just rebuilt empty, so the list starts unfiltered by text while the
        // type, trash and tree settings carry over.
        list.reloadBackups("", filterMode, showingTrash, isTreeView);
        updateStorageText();
    }
    
    /**
     * Counts zip files only in the three type folders, so the legacy folder is not counted and
     * trash files go only into trashCount. Favorites are files whose name starts with "[Fav]". In
     * "gb" mode 1610612736 bytes gives 1.50 and text such as "1.50 GB / 10 GB"; otherwise it shows
     * file counts, as in "12 BK / 20 BK". With no config the previous text is left unchanged.
     */
    private void updateStorageText() {
        if (BkupsMod.config == null) return;
        File rootGameDir = this.minecraft.gameDirectory;
        String configPath = BkupsMod.config.backupPath;
        File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath);
        long totalBytes = 0; int totalFiles = 0; int favCount = 0; trashCount = 0;
        if (bkupsRoot.exists()) {
            for (String type : new String[]{"Manual", "Auto", "Exit"}) {
                File dir = new File(bkupsRoot, type);
                if (dir.exists()) {
                    File[] files = dir.listFiles((d, name) -> name.endsWith(".zip"));
                    if (files != null) for (File f : files) { totalBytes += f.length(); totalFiles++; if (f.getName().startsWith("[Fav]")) favCount++; }
                }
            }
            File trashDir = new File(bkupsRoot, "trash");
            if (trashDir.exists()) {
                File[] tFiles = trashDir.listFiles((d, name) -> name.endsWith(".zip"));
                if (tFiles != null) trashCount = tFiles.length;
            }
        }
        if (BkupsMod.config.storageType.equalsIgnoreCase("gb")) {
            double currentGB = totalBytes / 1073741824.0;
            storageText = String.format("%s GB / %d GB", DF.format(currentGB), BkupsMod.config.storageLimit);
        } else {
            storageText = String.format("%d BK / %d BK", totalFiles, BkupsMod.config.storageLimit);
        }
        favoritesText = favCount + " \u2b50";
        trashCountText = trashCount + " BK";
    }
    
    /**
     * Builds the filter label as the translated prefix followed by the colored name for the
     * current filterMode; any value outside 1 to 4 shows the "all" label.
     */
    private Component getFilterText() {
        Component prefix = Component.translatable("text.bkups.filter.prefix");
        Component typeText;
        switch (filterMode) {
            case 1: typeText = Component.translatable("text.bkups.filter.manual").withStyle(s -> s.withColor(0x55FF55)); break;
            case 2: typeText = Component.translatable("text.bkups.filter.auto").withStyle(s -> s.withColor(0x55FFFF)); break;
            case 3: typeText = Component.translatable("text.bkups.filter.exit").withStyle(s -> s.withColor(0xFF5555)); break;
            case 4: typeText = Component.translatable("text.bkups.filter.legacy").withStyle(s -> s.withColor(0xAAAAAA)); break;
            case 0: default: typeText = Component.translatable("text.bkups.filter.all"); break;
        }
        return prefix.copy().append(typeText);
    }

    @Override
    public boolean shouldCloseOnEsc() { return !isRestoring; }

    @Override
    public void onClose() {
        // Only locations that have a registered texture are released, so the shared built-in
        // default icon is never released; the textures themselves are closed afterwards.
        for (String key : this.textureCache.keySet()) this.minecraft.getTextureManager().release(this.iconCache.get(key));
        for (DynamicTexture tex : this.textureCache.values()) tex.close();
        this.textureCache.clear(); this.iconCache.clear(); cleanNameCache.clear();
        
        // --- BLUR LOGIC (RESTORE) ---
        boolean nextIsBkupsScreen = parent instanceof BackupSelectionScreen || parent instanceof BackupDetailScreen || parent instanceof ConfigScreen || parent instanceof WorldSwitcherScreen || parent instanceof EditWorldScreen;

        if (!nextIsBkupsScreen && BkupsModClient.savedBlur >= 0) {
            this.minecraft.options.menuBackgroundBlurriness().set(BkupsModClient.savedBlur);
            BkupsModClient.savedBlur = -1.0d;
        }

        // After a restore from the menus, world selection is opened over a new title screen so the
        // restored world folder is listed, instead of returning to the parent.
        if (this.restorePerformed) this.minecraft.setScreen(new SelectWorldScreen(new TitleScreen()));
        else this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
        
        // Clips the list to the band between the header rule at y 54 and the footer, so rows
        // scrolled past the list area are not drawn over the header or the buttons.
        guiGraphics.enableScissor(0, 55, this.width, this.height - 55);
        this.list.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.disableScissor();
        
        guiGraphics.fill(0, 54, this.width, 55, 0xFF2D2D2D);
        guiGraphics.fill(0, this.height - 40, this.width, this.height - 39, 0xFF2D2D2D);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 0xFFFFFF);

        int leftAlignX = this.width / 2 - 230; 
        int topY = 30; 

        if (showingTrash) {
            int colorTrash = 0xFF5555; guiGraphics.drawString(this.font, trashCountText, leftAlignX, topY + 6, colorTrash);
            int trashW = this.font.width(trashCountText);
            // Hover test over the trash count text, using its measured width and a 12-pixel
            // height, to show the trash tooltip.
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + trashW && mouseY >= topY && mouseY <= topY + 12) guiGraphics.renderTooltip(this.font, Component.translatable("text.bkups.gui.trash_tooltip"), mouseX, mouseY);
        } else {
            int colorStorage = 0xAAAAAA; int colorFav = 0xFFAA00; 
            guiGraphics.drawString(this.font, storageText, leftAlignX, topY, colorStorage); guiGraphics.drawString(this.font, favoritesText, leftAlignX, topY + 12, colorFav);
            int storageW = this.font.width(storageText);
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + storageW && mouseY >= topY && mouseY <= topY + 10) guiGraphics.renderTooltip(this.font, Component.translatable("text.bkups.tooltip.storage_hint"), mouseX, mouseY);
            int favW = this.font.width(favoritesText);
            // The favorites hint is wrapped to 200 pixels, unlike the single-line storage tooltip
            // above it.
            if (mouseX >= leftAlignX && mouseX <= leftAlignX + favW && mouseY >= topY + 12 && mouseY <= topY + 22) guiGraphics.renderTooltip(this.font, this.font.split(Component.translatable("text.bkups.tooltip.favorites_hint"), 200), mouseX, mouseY);
        }

        // Draws the label and bar only during a restore; a negative progress shows as 0, and the
        // fill width is proportional, so 45 gives (int)(160 * 45 / 100f) = 72 pixels.
        if (isRestoring) {
            int barW = 160; int barH = 10; int barX = this.width / 2 - barW / 2; int barY = this.height - 52;
            String progressText = Component.translatable("text.bkups.gui.restore_progress", restoreProgress >= 0 ? restoreProgress : 0).getString();
            guiGraphics.drawCenteredString(this.font, progressText, this.width / 2, barY - 12, 0xFFFF55);
            guiGraphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF333333);
            guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF111111);
            if (restoreProgress > 0) {
                int filled = (int) (barW * restoreProgress / 100.0f);
                guiGraphics.fill(barX, barY, barX + filled, barY + barH, 0xFF55FF55);
            }
        }

        // Called last so buttons and the search box are drawn above the list and header text.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void updateButtonStatus() {
        BackupEntry selected = list.getSelected();
        // Header rows count as no selection, so group titles never enable the action buttons.
        boolean hasSelection = selected != null && !(selected instanceof HeaderEntry);
        this.restoreButton.active = hasSelection && !isRestoring;
        this.deleteButton.active = hasSelection && !isRestoring;
        this.favoriteButton.active = hasSelection && !isRestoring;
        // In trash mode favoriting is always off and the restore button is labelled recover.
        if (showingTrash) {
            this.restoreButton.setMessage(Component.translatable("text.bkups.gui.recover"));
            this.favoriteButton.active = false;
        } else {
            this.restoreButton.setMessage(Component.translatable("text.bkups.gui.restore"));
        }
    }
    
    /**
     * Adds or removes the 5-character "[Fav]" prefix by renaming in the same folder, so
     * "world_Manual.zip" becomes "[Fav]world_Manual.zip" and back. If the rename fails nothing is
     * reloaded and the entry stays as it was.
     */
    private void toggleFavorite(BackupEntry entry) {
        if (entry instanceof HeaderEntry) return;
        File file = entry.file;
        String name = file.getName();
        String newName;
        if (name.startsWith("[Fav]")) newName = name.substring(5); else newName = "[Fav]" + name;
        // Both cache keys are dropped so the next reload recomputes the group name for whichever
        // name the file ends up with.
        cleanNameCache.remove(name.replace(".zip", "")); 
        cleanNameCache.remove(newName.replace(".zip", ""));
        File dest = new File(file.getParentFile(), newName);
        if (file.renameTo(dest)) { list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView); updateStorageText(); }
    }

    /**
     * Moves the file to trash when trash is enabled and the file is not already in a folder named
     * "trash"; otherwise the confirmation deletes it permanently, so deleting from the trash
     * removes the file for good.
     */
    private void confirmDelete(BackupEntry entry) {
        if (entry instanceof HeaderEntry) return;
        boolean trashEnabled = BkupsMod.config != null && BkupsMod.config.trashEnabled;
        boolean isInTrash = entry.file.getParentFile().getName().equals("trash");
        Component title = Component.translatable("text.bkups.gui.confirm_delete_title");
        Component message;
        if (trashEnabled && !isInTrash) message = Component.translatable("text.bkups.gui.confirm_delete_trash_desc", entry.file.getName());
        else message = Component.translatable("text.bkups.gui.confirm_delete_desc", entry.file.getName());
        ConfirmScreen confirmScreen = new ConfirmScreen(confirmed -> {
            if (confirmed) {
                if (trashEnabled && !isInTrash) {
                    File trashDir = new File(BkupsMod.resolvePath(minecraft.gameDirectory, BkupsMod.config.backupPath), "trash");
                    if (!trashDir.exists()) trashDir.mkdirs();
                    File dest = new File(trashDir, entry.file.getName());
                    // A file of the same name already in the trash is deleted so the rename has no
                    // existing target.
                    if(dest.exists()) dest.delete();
                    // The move time becomes the file's modification time, so the trash view,
                    // sorted newest first, orders files by when they were deleted.
                    if (entry.file.renameTo(dest)) { dest.setLastModified(System.currentTimeMillis()); list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView); updateStorageText(); }
                } else {
                    if (entry.file.delete()) { list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView); updateStorageText(); }
                }
            }
            // Either answer returns to this screen, which re-runs init and rebuilds its widgets.
            minecraft.setScreen(this);
        }, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO);
        this.minecraft.setScreen(confirmScreen);
    }
    
    private void recoverFile(File file) {
        String name = file.getName(); String destFolder = "Manual";
        // The destination folder comes from a marker with underscores on both sides in the name; a
        // name with none of them goes to Manual.
        if (name.contains("_Auto_")) destFolder = "Auto"; else if (name.contains("_Exit_")) destFolder = "Exit"; else if (name.contains("_Manual_")) destFolder = "Manual";
        File rootGameDir = this.minecraft.gameDirectory;
        String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
        File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath);
        File destDir = new File(bkupsRoot, destFolder); if (!destDir.exists()) destDir.mkdirs();
        File destFile = new File(destDir, name);
        // An existing file of the same name blocks recovery: a confirm screen with OK on both
        // buttons serves as an error message, both return here, and the file stays in the trash.
        if (destFile.exists()) { this.minecraft.setScreen(new ConfirmScreen(b -> this.minecraft.setScreen(this), Component.translatable("text.bkups.gui.error_title"), Component.translatable("text.bkups.error.recover_already_exists", name, destFolder), CommonComponents.GUI_OK, CommonComponents.GUI_OK)); return; }
        if (file.renameTo(destFile)) { list.reloadBackups(searchBox.getValue(), filterMode, showingTrash, isTreeView); updateStorageText(); }
    }

    private void startRestoreProcess(File backupFile, Button button) {
        this.isRestoring = true; this.restoreProgress = 0; button.setMessage(Component.translatable("text.bkups.gui.restoring_btn")); button.active = false; deleteButton.active = false; favoriteButton.active = false;
        // The extraction runs off the client thread so the screen keeps drawing progress; every
        // state change after it is posted back with minecraft.execute so widgets are only touched
        // on the client thread.
        Thread restoreThread = new Thread(() -> {
            try {
                performRestore(backupFile);
                minecraft.execute(() -> {
                    this.isRestoring = false; this.restoreProgress = -1; button.setMessage(Component.translatable("text.bkups.gui.restore")); updateButtonStatus();
                    // A restore made from inside a world does not redirect onClose to world
                    // selection.
                    if (!this.fromInGame) { this.restorePerformed = true; }
                });
            } catch (Exception e) { e.printStackTrace();
                // Some exceptions carry no message, so the class name is shown in the error dialog
                // instead.
                String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                minecraft.execute(() -> { this.isRestoring = false; this.restoreProgress = -1; button.setMessage(Component.translatable("text.bkups.gui.restore")); updateButtonStatus(); minecraft.setScreen(new ConfirmScreen(b -> this.minecraft.setScreen(this), Component.translatable("text.bkups.gui.error_title"), Component.translatable("text.bkups.gui.error_restore", errorMsg), CommonComponents.GUI_OK, CommonComponents.GUI_OK)); });
            }
        }, "bkups-restore-thread");
        // A daemon thread does not keep the JVM running if the game exits mid-restore.
        restoreThread.setDaemon(true); restoreThread.start();
    }

    /**
     * Derives the world folder name from the backup name. With "[R2]_bk_MyWorld_Manual" plus a
     * "_YYYY-MM-DD_hh-mm-ss" timestamp, the R level is 2, the timestamp is stripped, the suffix
     * becomes "_Manual", then "_Manual", "[R2]_" and "bk_" are removed, giving "MyWorld" and the
     * folder "[R2]_MyWorld_Manual", or "[R3]_..." and upward if it exists. Without an R prefix
     * numbering starts at R1. A digit run too long for an int makes parseInt throw, which reaches
     * the error dialog.
     */
    private void performRestore(File backupFile) throws Exception {
        String filename = backupFile.getName().replace(".zip", ""); filename = filename.replace("[Fav]", "");
        int rLevelInZip = 0; Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(filename);
        if (m.find()) rLevelInZip = Integer.parseInt(m.group(1));
        int targetR = (rLevelInZip == 0) ? 1 : rLevelInZip;
        String baseName = filename; baseName = baseName.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
        String suffix = "_Restored";
        // The type suffix is taken from the end of the name first, then from anywhere in it, and
        // falls back to "_Restored" when no type word appears.
        if (baseName.endsWith("_Manual")) suffix = "_Manual"; else if (baseName.endsWith("_Auto")) suffix = "_Auto"; else if (baseName.endsWith("_Exit")) suffix = "_Exit"; else if (filename.contains("_Manual")) suffix = "_Manual"; else if (filename.contains("_Auto")) suffix = "_Auto"; else if (filename.contains("_Exit")) suffix = "_Exit";
        // Also strips "_Restored" and an optional numeric tail after the type, so restoring a
        // backup of an earlier restore does not stack suffixes.
        baseName = baseName.replaceAll("_(Manual|Auto|Exit|Restored)(_\\d+)?$", ""); baseName = baseName.replaceAll("^\\[R\\d+\\]_", ""); if (baseName.startsWith("bk_")) baseName = baseName.substring(3);
        File savesDir = new File(this.minecraft.gameDirectory, "saves"); File targetDir; int currentRCheck = targetR;
        // Pick the first free "[R<n>]_<name><suffix>" folder in saves
        do { String folderName = String.format("[R%d]_%s%s", currentRCheck, baseName, suffix); targetDir = new File(savesDir, folderName); if (targetDir.exists()) { currentRCheck++; } } while (targetDir.exists());
        
        // Each progress value from the unzip callback is stored straight into the volatile field
        // that render reads.
        ZipUtils.unzip(backupFile.toPath(), targetDir.toPath(), p -> this.restoreProgress = p);
        ZipUtils.fixWorldFolderStructure(targetDir.toPath());
        
        // Any session.lock extracted with the world is removed; the result is ignored, so a backup
        // without one is fine.
        new File(targetDir, "session.lock").delete();
    }

    class BackupList extends ObjectSelectionList<BackupEntry> {
        /**
         * Rows are 36 pixels tall, starting at y 60 and spanning the screen height minus 105.
         */
        public BackupList(Minecraft minecraft) { super(minecraft, BackupSelectionScreen.this.width, BackupSelectionScreen.this.height - 105, 60, 36); }
        /**
         * Rebuilds every entry from disk on each call. The text filter is a case-insensitive
         * substring match on the full file name, prefixes included, and an empty filter matches
         * every zip. Trash mode reads only the trash folder and never the legacy one. The legacy
         * folder is "backups" directly under the game directory, so it is read even when the
         * configured root does not exist.
         */
        public void reloadBackups(String filterText, int typeFilter, boolean showTrash, boolean treeView) {
            this.clearEntries();
            File rootGameDir = this.minecraft.gameDirectory; String configPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups"; File bkupsRoot = BkupsMod.resolvePath(rootGameDir, configPath); File legacyRoot = new File(rootGameDir, "backups");
            List<File> found = new ArrayList<>(); String lowerFilter = filterText.toLowerCase(); String[] bkupsFolders = {"Manual", "Exit", "Auto"};
            if (bkupsRoot.exists()) { if (showTrash) addFilesFromDir(new File(bkupsRoot, "trash"), found, lowerFilter); else for (String type : bkupsFolders) if (shouldCheck(type, typeFilter)) addFilesFromDir(new File(bkupsRoot, type), found, lowerFilter); }
            if (!showTrash && shouldCheck("Legacy", typeFilter)) addFilesFromDir(legacyRoot, found, lowerFilter);
            if (treeView) {
                // Tree view groups files by cached clean name; every group holds at least one
                // file, so the orElse(0) fallback below only satisfies the stream type.
                Map<String, List<File>> groups = new HashMap<>(); for (File f : found) { String rawName = f.getName().replace(".zip", ""); String cleanName = BackupSelectionScreen.cleanNameCache.computeIfAbsent(rawName, BkupsMod::getCleanName); groups.computeIfAbsent(cleanName, k -> new ArrayList<>()).add(f); }
                // Groups are ordered by their newest file's modification time, newest first.
                List<Map.Entry<String, List<File>>> sortedGroups = new ArrayList<>(groups.entrySet()); sortedGroups.sort((e1, e2) -> { long max1 = e1.getValue().stream().mapToLong(File::lastModified).max().orElse(0); long max2 = e2.getValue().stream().mapToLong(File::lastModified).max().orElse(0); return Long.compare(max2, max1); });
                // Each group gets a header row followed by its files, newest first, marked
                // indented.
                for (Map.Entry<String, List<File>> entry : sortedGroups) { this.addEntry(new HeaderEntry(entry.getKey())); entry.getValue().sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified())); for (File f : entry.getValue()) this.addEntry(new BackupEntry(f, true)); }
            } else { found.sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified())); for (File f : found) this.addEntry(new BackupEntry(f, false)); }
            // The view returns to the top after every rebuild so it is never left scrolled past a
            // shorter list.
            this.setScrollAmount(0);
        }
        /**
         * Maps the filterMode numbering onto folder names; filter 0 accepts every folder, and any
         * value above 4 accepts none.
         */
        private boolean shouldCheck(String type, int filter) { if (filter == 0) return true; if (filter == 1 && type.equals("Manual")) return true; if (filter == 2 && type.equals("Auto")) return true; if (filter == 3 && type.equals("Exit")) return true; if (filter == 4 && type.equals("Legacy")) return true; return false; }
        /**
         * listFiles returns null when the path is not a directory or cannot be read, which is
         * treated as no files.
         */
        private void addFilesFromDir(File dir, List<File> list, String filter) { if (dir.exists()) { File[] files = dir.listFiles((d, name) -> name.endsWith(".zip") && name.toLowerCase().contains(filter)); if (files != null) Collections.addAll(list, files); } }
        @Override public int getRowWidth() { return 300; }
        /**
         * The scrollbar sits 160 pixels right of center, just past the 300-pixel rows.
         */
        @Override protected int getScrollbarPosition() { return this.width / 2 + 160; }
    }

    /**
     * A group title row: it has a null file, so the BackupEntry constructor returns early with
     * empty text, and it returns false on clicks so a click never selects it.
     */
    class HeaderEntry extends BackupEntry {
        private final String headerName;
        public HeaderEntry(String name) { super(null, false); this.headerName = name; }
        @Override public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) { graphics.fill(left, top + 2, left + width, top + height - 2, 0x44000000); graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal(headerName).withStyle(s -> s.withBold(true)), left + width / 2, top + (height - 8) / 2, 0xFFFFFF); }
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    }

    /**
     * One backup row; its display text, type color and icon are computed once at construction, and
     * reloadBackups creates fresh entries on every reload.
     */
    class BackupEntry extends ObjectSelectionList.Entry<BackupEntry> {
        final File file;
        private final String line1;
        private String line2;
        private final int color;
        private long lastClickTime;
        private ResourceLocation icon;
        private final boolean indented;

        public BackupEntry(File file, boolean indented) {
            this.file = file; this.indented = indented;
            // Header rows pass a null file and skip all file parsing and icon loading.
            if (file == null) { this.line1 = ""; this.line2 = ""; this.color = 0; return; }
            // Icons are cached by absolute path, so a zip is opened only the first time its path
            // is seen until onClose clears the caches.
            if (iconCache.containsKey(file.getAbsolutePath())) this.icon = iconCache.get(file.getAbsolutePath()); else loadIcon();
            String typeLabel = Component.translatable("text.bkups.type.unknown").getString(); int entryColor;
            // The backup type comes from the parent folder name; any folder other than the four
            // known names, such as the legacy folder, is shown as LEGACY in grey.
            String parentName = file.getParentFile().getName();
            if (parentName.equals("trash")) { typeLabel = "TRASH"; entryColor = 0xAA0000; }
            else if (parentName.equals("Manual")) { typeLabel = "MANUAL"; entryColor = 0x55FF55; }
            else if (parentName.equals("Exit")) { typeLabel = "EXIT"; entryColor = 0xFF5555; }
            else if (parentName.equals("Auto")) { typeLabel = "AUTO"; entryColor = 0x55FFFF; }
            else { typeLabel = "LEGACY"; entryColor = 0xAAAAAA; }
            this.color = entryColor;
            
            String dateStr = new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(file.lastModified()));
            String rawName = file.getName().replace(".zip", ""); 
            boolean isFav = rawName.startsWith("[Fav]");
            String nameForParsing = rawName.replace("[Fav]", "");
            long sizeBytes = file.length(); String sizeStr = formatSize(sizeBytes);
            
            // Strips the timestamp, a trailing type word and the R prefix for display, so
            // "[R2]_bk_MyWorld_Manual" with a timestamp shows as "bk_MyWorld"; unlike
            // performRestore it keeps "bk_" and "_Restored".
            String cleanName = nameForParsing.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
            cleanName = cleanName.replaceAll("_(Manual|Auto|Exit)$", "");
            cleanName = cleanName.replaceAll("^\\[R\\d+\\]_", ""); 
            
            // The section-sign codes draw the favorite star in gold and then reset the format
            // before the name.
            this.line1 = (isFav ? "\u00a76\u2b50\u00a7r " : "") + cleanName;
            this.line2 = String.format("[%s] %s - %s", typeLabel, dateStr, sizeStr);
            
            Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(nameForParsing);
            // A restore generation in the name is appended to the second line, for example " |
            // R2".
            if (m.find()) this.line2 += " | R" + m.group(1);
        }
        
        /**
         * Binary units: 1572864 bytes gives "1.5 MB", 500000 gives "488 KB" by integer division,
         * and anything under 1024 bytes shows "0 KB".
         */
        private String formatSize(long bytes) {
            if (bytes >= 1073741824) return String.format("%.2f GB", bytes / 1073741824.0);
            else if (bytes >= 1048576) return String.format("%.1f MB", bytes / 1048576.0);
            else return String.format("%d KB", bytes / 1024);
        }
        
        /**
         * Reads icon.png from the zip root into a DynamicTexture registered under "backupicon/"
         * plus the file name's hash; a missing entry or any read error falls back to the default
         * icon, which is cached as well so the zip is not reopened on the next reload.
         */
        private void loadIcon() { try (ZipFile zip = new ZipFile(file)) { ZipEntry entry = zip.getEntry("icon.png"); if (entry != null) { try (InputStream is = zip.getInputStream(entry)) { NativeImage image = NativeImage.read(is); DynamicTexture texture = new DynamicTexture(image); ResourceLocation location = Minecraft.getInstance().getTextureManager().register("backupicon/" + file.getName().hashCode(), texture); this.icon = location; iconCache.put(file.getAbsolutePath(), location); textureCache.put(file.getAbsolutePath(), texture); return; } } } catch (Exception e) { /* missing or unreadable icon: use the default below */ } this.icon = DEFAULT_ICON; iconCache.put(file.getAbsolutePath(), DEFAULT_ICON); }
        @Override public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            if (file == null) return;
            // Tree-view rows are shifted 20 pixels right under their header; text starts 35 pixels
            // past the icon's left edge.
            int xOffset = indented ? 20 : 0; ResourceLocation iconToDraw = icon != null ? icon : DEFAULT_ICON;
            RenderSystem.setShaderTexture(0, iconToDraw); RenderSystem.enableBlend(); graphics.blit(iconToDraw, left + xOffset, top, 0, 0, 32, 32, 32, 32); RenderSystem.disableBlend();
            graphics.drawString(Minecraft.getInstance().font, line1, left + xOffset + 35, top + 2, 0xFFFFFF); graphics.drawString(Minecraft.getInstance().font, line2, left + xOffset + 35, top + 14, color);
        }
        /**
         * Each click selects the row and refreshes the buttons; a second click within 250 ms
         * counts as a double-click, which recovers the file in trash mode or otherwise opens its
         * detail screen, unless a restore is running. The timestamp lives on the entry, and a
         * reload creates new entries, so it resets then.
         */
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { if (file == null) return false; list.setSelected(this); updateButtonStatus(); if (System.currentTimeMillis() - lastClickTime < 250) { if (!isRestoring) { if (showingTrash) recoverFile(file); else minecraft.setScreen(new BackupDetailScreen(BackupSelectionScreen.this, file)); } return true; } lastClickTime = System.currentTimeMillis(); return true; }
        @Override public Component getNarration() { return Component.literal(line1); }
    }
}
