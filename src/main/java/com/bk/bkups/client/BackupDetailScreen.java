/*
 * Shows the details of one backup zip and lets the user restore or delete it. On the first init, a
 * daemon thread opens the zip and reads icon.png, level.dat and the entry names into fields, then
 * sets dataLoaded through the client task queue; until then, render shows only a loading line.
 * Restore runs on a second thread and unzips into a fresh "[R<n>]_" folder under saves, and
 * isRestoring blocks another restore, the back button and Escape while it runs. The icon texture
 * is registered on the client thread and released in onClose.
 */
package com.bk.bkups.client;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.BkupsModClient;
import com.bk.bkups.ZipUtils;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class BackupDetailScreen extends Screen {

    private final Screen parent;
    private final File backupFile;

    /**
     * Each text field keeps its "..." placeholder unless the loader finds a real value for it, so
     * missing data shows as "...".
     */
    private String worldName = "...";
    private String creationDate = "...";
    private String lastPlayedDate = "...";
    private String seed = null; // null = not loaded or missing, shown as "..."
    private String mcVersion = "...";
    private String totalSize = "...";
    private String playTime = "...";
    private String difficulty = "...";
    /**
     * Filled by loadDimensions on the loader thread, one display line per dimension with its size.
     */
    private final List<String> dimensionLines = new ArrayList<>();
    /**
     * Both icon fields stay null when the zip has no icon or it fails to decode; render then draws
     * DEFAULT_ICON, and onClose uses iconDynTex to tell whether there is anything to release.
     */
    private ResourceLocation iconTexture = null;
    private DynamicTexture iconDynTex = null;

    private static final ResourceLocation DEFAULT_ICON = new ResourceLocation("minecraft", "textures/misc/unknown_server.png");

    /**
     * Set only on the client thread after all loader writes, so render reads the fields only once
     * they are complete.
     */
    private boolean dataLoaded = false;
    private boolean loadStarted = false; // init runs again on resize: load only once
    /**
     * Set on the client thread when a restore starts and cleared through minecraft.execute when
     * the restore thread ends, whether it succeeds or fails.
     */
    private boolean isRestoring = false;

    // Seed click-to-reveal state
    private boolean seedVisible = false;

    // Seed clickable bounds (computed during render)
    private int seedValueX, seedValueY, seedClickableWidth, seedClickableHeight;

    public BackupDetailScreen(Screen parent, File backupFile) {
        super(Component.translatable("text.bkups.detail.title"));
        this.parent = parent;
        this.backupFile = backupFile;
    }

    @Override
    protected void init() {
        // Force background blur to 0
        if (BkupsModClient.savedBlur < 0) {
            BkupsModClient.savedBlur = this.minecraft.options.menuBackgroundBlurriness().get();
        }
        this.minecraft.options.menuBackgroundBlurriness().set(0.0);

        // Three 100-wide buttons at cx-155, cx-50 and cx+55 leave 5 px gaps; with width 400 (cx
        // 200) they span 45–145, 150–250 and 255–355.
        int btnY = this.height - 32;
        int cx = this.width / 2;

        this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.restore"), b -> {
            // The pressed button is passed along so startRestore can disable and relabel that same
            // widget.
            if (!isRestoring) startRestore(b);
        }).bounds(cx - 155, btnY, 100, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.delete"), b -> confirmDelete())
                .bounds(cx - 50, btnY, 100, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("text.bkups.gui.back"), b -> {
            if (!isRestoring) this.onClose();
        }).bounds(cx + 55, btnY, 100, 20).build());

        if (!loadStarted) {
            loadStarted = true;
            loadDataAsync();
        }
    }

    private void loadDataAsync() {
        // One zip handle serves the icon, level.dat and dimension reads. If opening the zip
        // throws, the error is logged and those steps are skipped, but the size is still computed
        // and dataLoaded is still set, so the screen leaves its loading state showing
        // placeholders.
        Thread t = new Thread(() -> {
            try (ZipFile zip = new ZipFile(backupFile)) {
                loadIcon(zip);
                loadLevelDat(zip);
                loadDimensions(zip);
            } catch (Exception e) {
                BkupsMod.LOGGER.warn("[Bkups] Could not read backup details: " + e.getMessage());
            }
            // Calculate total size
            long sizeBytes = backupFile.length();
            if (sizeBytes >= 1024L * 1024 * 1024) {
                totalSize = String.format("%.2f GB", sizeBytes / (1024.0 * 1024 * 1024));
            } else if (sizeBytes >= 1024L * 1024) {
                totalSize = String.format("%.1f MB", sizeBytes / (1024.0 * 1024));
            } else {
                totalSize = String.format("%d KB", sizeBytes / 1024);
            }
            // The flag goes through the client task queue rather than being set from this thread,
            // so render sees it only on its own thread.
            minecraft.execute(() -> dataLoaded = true);
        }, "bkups-detail-loader");
        // A daemon thread does not keep the JVM alive if the game exits while a read is still
        // running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The image is decoded on the loader thread, but the texture is created and registered on the
     * client thread through execute. The texture key uses the hash of the file name. Any read
     * error is ignored, which leaves the default icon.
     */
    private void loadIcon(ZipFile zip) {
        ZipEntry entry = zip.getEntry("icon.png");
        if (entry == null) return;
        try (InputStream is = zip.getInputStream(entry)) {
            NativeImage image = NativeImage.read(is);
            minecraft.execute(() -> {
                DynamicTexture tex = new DynamicTexture(image);
                iconDynTex = tex;
                iconTexture = minecraft.getTextureManager()
                        .register("bkupsdetail/" + backupFile.getName().hashCode(), tex);
            });
        } catch (Exception ignored) {
        }
    }

    private void loadLevelDat(ZipFile zip) {
        ZipEntry entry = zip.getEntry("level.dat");
        if (entry == null) return;
        try (InputStream is = zip.getInputStream(entry)) {
            // level.dat is gzip-compressed NBT, read with no size limit; every value below is
            // taken from the root compound's "Data" tag.
            CompoundTag root = NbtIo.readCompressed(is, NbtAccounter.unlimitedHeap());
            CompoundTag data = root.getCompound("Data");

            String levelName = data.getString("LevelName");
            // An absent LevelName reads as an empty string, which keeps the placeholder.
            if (!levelName.isEmpty()) worldName = levelName;

            long lastPlayed = data.getLong("LastPlayed");
            // LastPlayed is in epoch milliseconds; 0 or less is treated as absent and keeps "...".
            if (lastPlayed > 0)
                lastPlayedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(lastPlayed));

            // The backup date comes from the zip file's modification time, not from level.dat.
            creationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(backupFile.lastModified()));

            // Seed: stored in Data.WorldGenSettings.seed
            if (data.contains("WorldGenSettings")) {
                CompoundTag wgs = data.getCompound("WorldGenSettings");
                if (wgs.contains("seed")) {
                    seed = String.valueOf(wgs.getLong("seed"));
                }
            }

            // Minecraft version: stored in Data.Version.Name as a string
            if (data.contains("Version")) {
                mcVersion = data.getCompound("Version").getString("Name");
            }

            // Play time: stored in Data.Time (game ticks, 20 ticks = 1 second)
            long totalSec = data.getLong("Time") / 20L;
            playTime = String.format("%dh %02dm %02ds",
                    totalSec / 3600, (totalSec % 3600) / 60, totalSec % 60);

            // Difficulty: hardcore flag takes priority over the difficulty byte
            boolean hardcore = data.getBoolean("hardcore");
            if (hardcore) {
                difficulty = Component.translatable("text.bkups.detail.difficulty.hardcore").getString();
            } else {
                // Bytes 0–3 map to translated names; any other value is shown as its raw number.
                difficulty = switch (data.getByte("Difficulty")) {
                    case 0 -> Component.translatable("text.bkups.detail.difficulty.peaceful").getString();
                    case 1 -> Component.translatable("text.bkups.detail.difficulty.easy").getString();
                    case 2 -> Component.translatable("text.bkups.detail.difficulty.normal").getString();
                    case 3 -> Component.translatable("text.bkups.detail.difficulty.hard").getString();
                    default -> String.valueOf(data.getByte("Difficulty"));
                };
            }

        } catch (Exception e) {
            BkupsMod.LOGGER.warn("[Bkups] Could not parse level.dat: " + e.getMessage());
        }
    }

    private void loadDimensions(ZipFile zip) {
        // Sums the compressed sizes of entries by path prefix. The overworld is inserted first so
        // the LinkedHashMap lists it first, and other dimensions follow in the order they first
        // appear. An unknown compressed size (negative) counts as 0.
        Map<String, Long> dimSizes = new LinkedHashMap<>();
        dimSizes.put("minecraft:overworld", 0L);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            long size = Math.max(0, entry.getCompressedSize());
            if (name.startsWith("region/") || name.startsWith("entities/") || name.startsWith("poi/")) {
                dimSizes.merge("minecraft:overworld", size, Long::sum);
            } else if (name.startsWith("DIM-1/")) {
                dimSizes.merge("minecraft:the_nether", size, Long::sum);
            } else if (name.startsWith("DIM1/")) {
                dimSizes.merge("minecraft:the_end", size, Long::sum);
            } else if (name.startsWith("dimensions/")) {
                // An entry such as "dimensions/mymod/sky/region/r.0.0.mca" splits into parts[1]
                // "mymod" and parts[2] "sky" and adds to key "mymod:sky"; shorter paths are
                // skipped.
                String[] parts = name.split("/");
                if (parts.length >= 3) {
                    dimSizes.merge(parts[1] + ":" + parts[2], size, Long::sum);
                }
            }
        }
        dimensionLines.clear();
        for (Map.Entry<String, Long> e : dimSizes.entrySet()) {
            // The overworld is always listed, even at 0 KB; other dimensions are listed only if
            // they hold some bytes.
            if (e.getKey().equals("minecraft:overworld") || e.getValue() > 0) {
                // The section-sign codes style the size in parentheses and then reset the styling.
                dimensionLines.add(e.getKey() + "  §7(" + formatSize(e.getValue()) + ")§r");
            }
        }
    }

    /**
     * Uses the same thresholds as the total size; the KB branch uses integer division, so anything
     * under 1024 bytes shows "0 KB".
     */
    private String formatSize(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024L * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%d KB", bytes / 1024);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        super.render(g, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int iconSize = 32;
        int iconX = cx - (iconSize / 2);
        int iconY = 8;
        // Two-column layout: left has 7 fields ×2 lines=14 lines; right has labels + dimensions
        int leftCol = cx - 155;
        int rightCol = cx + 10;

        // Icon
        ResourceLocation texToDraw = iconTexture != null ? iconTexture : DEFAULT_ICON;
        RenderSystem.setShaderTexture(0, texToDraw);
        RenderSystem.enableBlend();
        g.blit(texToDraw, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
        RenderSystem.disableBlend();

        // Title under icon
        g.drawCenteredString(this.font, this.title, cx, iconY + iconSize + 3, 0xFFFFFF);

        if (!dataLoaded) {
            g.drawCenteredString(this.font, Component.translatable("text.bkups.detail.loading"), cx, iconY + iconSize + 16, 0xAAAAAA);
            // Returning here means no field and no seed bounds are drawn or updated before loading
            // finishes.
            return;
        }

        // Each field takes a label line and a value line of 9 px, plus a 2 px gap, so 20 px per
        // field. With iconY 8 and iconSize 32, startY is 54 and the second label sits at 74.
        int startY = iconY + iconSize + 14;
        int lineH = 9;
        int gap = 2;

        // --- LEFT COLUMN ---
        int y = startY;
        // World name
        g.drawString(this.font, Component.translatable("text.bkups.detail.world_name").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, worldName, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // Backup date
        g.drawString(this.font, Component.translatable("text.bkups.detail.backup_date").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, creationDate, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // Last played
        g.drawString(this.font, Component.translatable("text.bkups.detail.last_played").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, lastPlayedDate, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // Play time
        g.drawString(this.font, Component.translatable("text.bkups.detail.play_time").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, playTime, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // Difficulty
        g.drawString(this.font, Component.translatable("text.bkups.detail.difficulty").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, difficulty, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // MC version
        g.drawString(this.font, Component.translatable("text.bkups.detail.mc_version").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, mcVersion, leftCol, y, 0xFFFFFF);
        y += lineH + gap;

        // Size
        g.drawString(this.font, Component.translatable("text.bkups.detail.size").withStyle(s -> s.withColor(0xFFFFAA)), leftCol, y, 0xFFFFFF);
        y += lineH;
        g.drawString(this.font, totalSize, leftCol, y, 0xFFFFFF);

        // --- RIGHT COLUMN ---
        int rY = startY;

        // Seed – click to reveal, click again to copy (tooltip hint shown while revealed)
        g.drawString(this.font, Component.translatable("text.bkups.detail.seed").withStyle(s -> s.withColor(0xFFFFAA)), rightCol, rY, 0xFFFFFF);
        rY += lineH;

        // Compute seed clickable bounds
        seedValueX = rightCol;
        seedValueY = rY;
        String seedDisplay;
        int seedColor;
        if (seed == null) {
            seedDisplay = "...";
            seedColor = 0xAAAAAA;
            seedClickableWidth = this.font.width(seedDisplay);
        } else if (!seedVisible) {
            seedDisplay = Component.translatable("text.bkups.detail.seed_click").getString();
            seedColor = 0x55FFFF; // cyan hint – clearly "click me"
            seedClickableWidth = this.font.width(seedDisplay);
        } else {
            seedDisplay = seed;
            seedColor = 0x55FF55;
            seedClickableWidth = this.font.width(seedDisplay);
        }
        seedClickableHeight = lineH;

        // Hover highlight when a seed is known and the mouse is over it
        boolean seedHovered = seed != null
                && mouseX >= seedValueX && mouseX <= seedValueX + seedClickableWidth
                && mouseY >= seedValueY && mouseY <= seedValueY + seedClickableHeight;
        if (seedHovered) {
            g.fill(seedValueX - 1, seedValueY - 1,
                    seedValueX + seedClickableWidth + 1, seedValueY + seedClickableHeight + 1,
                    0x33FFFFFF);
            // Copy hint tooltip while the seed is revealed
            if (seedVisible) {
                g.renderTooltip(this.font, Component.translatable("text.bkups.detail.seed_copy_hint"), mouseX, mouseY);
            }
        }

        g.drawString(this.font, seedDisplay, seedValueX, seedValueY, seedColor);
        rY += lineH + gap;

        // Dimensions label
        g.drawString(this.font, Component.translatable("text.bkups.detail.dimensions").withStyle(s -> s.withColor(0xFFFFAA)), rightCol, rY, 0xFFFFFF);
        rY += lineH;

        // Dimensions list below, with size per dimension
        for (int i = 0; i < dimensionLines.size(); i++) {
            // Dimension lines are stacked 9 px apart with no gap between them.
            g.drawString(this.font, dimensionLines.get(i), rightCol, rY + lineH * i, 0xCCFFCC);
        }

        if (isRestoring) {
            g.drawCenteredString(this.font, Component.translatable("text.bkups.gui.restoring_overlay"),
                    cx, this.height / 2, 0xFFFF55);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Seed: first click reveals, second click copies
        if (seed != null
                && mouseX >= seedValueX && mouseX <= seedValueX + seedClickableWidth
                && mouseY >= seedValueY && mouseY <= seedValueY + seedClickableHeight) {
            if (!seedVisible) {
                seedVisible = true;
            } else {
                this.minecraft.keyboardHandler.setClipboard(seed);
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void startRestore(Button btn) {
        // The button is disabled on the client thread before the worker starts. On both success
        // and failure, its state is restored through execute. After a failure, the error screen's
        // OK returns to this same instance, which keeps its loaded data because loadStarted stays
        // true.
        isRestoring = true;
        btn.active = false;
        btn.setMessage(Component.translatable("text.bkups.gui.restoring_btn"));

        Thread t = new Thread(() -> {
            try {
                performRestore();
                minecraft.execute(() -> {
                    isRestoring = false;
                    btn.active = true;
                    btn.setMessage(Component.translatable("text.bkups.gui.restore"));
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                minecraft.execute(() -> {
                    isRestoring = false;
                    btn.active = true;
                    btn.setMessage(Component.translatable("text.bkups.gui.restore"));
                    minecraft.setScreen(new ConfirmScreen(
                            b -> minecraft.setScreen(this),
                            Component.translatable("text.bkups.gui.error_title"),
                            Component.translatable("text.bkups.gui.error_restore", msg),
                            CommonComponents.GUI_OK, CommonComponents.GUI_OK));
                });
            }
        }, "bkups-detail-restore");
        t.setDaemon(true);
        t.start();
    }

    private void performRestore() throws Exception {
        // Builds the target folder name from the backup's file name. For "[R2]_MyWorld_Auto_" plus
        // a timestamp of the stripped form, targetR is 2 and the suffix is "_Auto". The base name
        // is first cut to "[R2]_MyWorld_Auto" and then to "MyWorld", giving the folder
        // "[R2]_MyWorld_Auto".
        String filename = backupFile.getName();
        // replace removes every occurrence of ".zip" and "[Fav]", not only a trailing extension.
        String nameWithoutExt = filename.replace(".zip", "").replace("[Fav]", "");

        int rLevelInZip = 0;
        Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(nameWithoutExt);
        if (m.find()) rLevelInZip = Integer.parseInt(m.group(1));

        // A name without an "[R<n>]_" tag starts numbering at 1.
        int targetR = (rLevelInZip == 0) ? 1 : rLevelInZip;

        String baseName = nameWithoutExt.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
        String suffix = "_Restored";
        // The suffix is first looked up at the end of the timestamp-stripped name and then
        // anywhere in the full name; "_Restored" is used when neither matches.
        if (baseName.endsWith("_Manual")) suffix = "_Manual";
        else if (baseName.endsWith("_Auto")) suffix = "_Auto";
        else if (baseName.endsWith("_Exit")) suffix = "_Exit";
        else if (nameWithoutExt.contains("_Manual")) suffix = "_Manual";
        else if (nameWithoutExt.contains("_Auto")) suffix = "_Auto";
        else if (nameWithoutExt.contains("_Exit")) suffix = "_Exit";

        // This also strips a numeric tail such as "_Auto_3" along with the suffix.
        baseName = baseName.replaceAll("_(Manual|Auto|Exit|Restored)(_\\d+)?$", "");
        baseName = baseName.replaceAll("^\\[R\\d+\\]_", "");
        if (baseName.startsWith("bk_")) baseName = baseName.substring(3);

        File savesDir = new File(minecraft.gameDirectory, "saves");
        File targetDir;
        int check = targetR;
        // The counter rises until a free folder is found, so if "[R1]_X_Auto" and "[R2]_X_Auto"
        // exist, the restore goes to "[R3]_X_Auto".
        do {
            String folderName = String.format("[R%d]_%s%s", check, baseName, suffix);
            targetDir = new File(savesDir, folderName);
            if (targetDir.exists()) check++;
        } while (targetDir.exists());

        ZipUtils.unzip(backupFile.toPath(), targetDir.toPath());
        ZipUtils.fixWorldFolderStructure(targetDir.toPath());
        // Runs after unzip and structure fixing, removing any session.lock carried inside the
        // archive from the restored folder.
        new File(targetDir, "session.lock").delete();
    }

    private void confirmDelete() {
        // The trash is used only when config exists with trashEnabled and the file is not already
        // in a folder named "trash"; deleting from there is permanent. The confirm message is
        // chosen with the same test.
        boolean trashEnabled = BkupsMod.config != null && BkupsMod.config.trashEnabled;
        boolean isInTrash = backupFile.getParentFile().getName().equals("trash");
        Component msg = (trashEnabled && !isInTrash)
                ? Component.translatable("text.bkups.gui.confirm_delete_trash_desc", backupFile.getName())
                : Component.translatable("text.bkups.gui.confirm_delete_desc", backupFile.getName());

        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                if (trashEnabled && !isInTrash) {
                    // The trash folder lives under the configured backup path, resolved against
                    // the game directory.
                    File trashDir = new File(BkupsMod.resolvePath(minecraft.gameDirectory, BkupsMod.config.backupPath), "trash");
                    if (!trashDir.exists()) trashDir.mkdirs();
                    File dest = new File(trashDir, backupFile.getName());
                    // A file of the same name already in the trash is replaced. After a successful
                    // move, the timestamp is set to now so the file's modification time records
                    // when it entered the trash.
                    if (dest.exists()) dest.delete();
                    if (backupFile.renameTo(dest)) dest.setLastModified(System.currentTimeMillis());
                } else {
                    backupFile.delete();
                }
                // Success means the original file no longer exists, which covers both the move and
                // the delete; otherwise an error screen whose OK returns here is shown.
                if (!backupFile.exists()) this.onClose();
                else minecraft.setScreen(new ConfirmScreen(b -> minecraft.setScreen(this), Component.translatable("text.bkups.gui.error_title"),
                        Component.translatable("text.bkups.delete_error"), CommonComponents.GUI_OK, CommonComponents.GUI_OK));
            } else {
                // Cancelling returns to this same instance, which keeps its loaded data.
                minecraft.setScreen(this);
            }
        }, Component.translatable("text.bkups.gui.confirm_delete_title"), msg,
                CommonComponents.GUI_YES, CommonComponents.GUI_NO));
    }

    @Override
    public boolean shouldCloseOnEsc() { return !isRestoring; }

    @Override
    public void onClose() {
        // Releases the registered texture and closes it. Nulling iconDynTex makes a second onClose
        // call skip the release.
        if (iconDynTex != null) {
            minecraft.getTextureManager().release(iconTexture);
            iconDynTex.close();
            iconDynTex = null;
        }
        minecraft.setScreen(parent);
    }
}
