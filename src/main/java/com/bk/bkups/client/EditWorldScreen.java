/*
 * Shows a centered panel for one world folder where the player can rename the world, open the
 * folder, make a zip backup, or go back. Renaming rewrites the LevelName entry in the folder's
 * level.dat and updates currentName, which the backup then uses in its file name. The backup runs
 * on its own daemon thread and reports back by posting status updates to the client thread. Status
 * text is drawn under the panel, and tick clears it once its countdown runs out.
 */
package com.bk.bkups.client;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.BkupsModClient;
import com.bk.bkups.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

public class EditWorldScreen extends Screen {

    private final Screen parent;
    private final File   worldFolder;
    private String       currentName;

    private EditBox renameBox;
    private Button  saveBtn;
    /**
     * Set on the client thread when a backup starts and cleared by the worker thread in its
     * finally block; the backup button ignores presses while it is true.
     */
    private boolean backupInProgress = false;
    private String  statusMessage    = null;
    /**
     * Counts the client ticks left before tick clears statusMessage; setStatus resets it to 80.
     */
    private int     statusTimer      = 0;

    private static final int PANEL_W = 260;
    private static final int PANEL_H = 180;

    public EditWorldScreen(Screen parent, File worldFolder, String worldName) {
        super(Component.translatable("text.bkups.world_switcher.edit_title"));
        this.parent      = parent;
        this.worldFolder = worldFolder;
        this.currentName = worldName;
    }

    @Override
    protected void init() {
        // Blur: salva e forza 0
        if (BkupsModClient.savedBlur < 0) BkupsModClient.savedBlur = minecraft.options.menuBackgroundBlurriness().get();
        // The menu blur is recorded only when savedBlur is negative, so a value already held is
        // kept and not overwritten with the 0 forced here.
        minecraft.options.menuBackgroundBlurriness().set(0.0);

        int cx      = width / 2;
        int panelX  = cx - PANEL_W / 2;
        int panelY  = (height - PANEL_H) / 2;
        int fieldX  = panelX + 10;
        // Example: with PANEL_W 260 the fields are 240 px wide and start 10 px inside the panel;
        // the two half-width buttons below are 118 px each (240 / 2 - 2), with a 4 px gap between
        // them.
        int fieldW  = PANEL_W - 20;
        int y       = panelY + 30;

        // Campo rename
        renameBox = new EditBox(font, fieldX, y, fieldW, 20, Component.empty());
        renameBox.setMaxLength(64);
        renameBox.setValue(currentName);
        addRenderableWidget(renameBox);
        y += 28;

        // Salva nome
        saveBtn = addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.world_switcher.save_name"), b -> {
                    saveName();
                }).bounds(fieldX, y, fieldW, 20).build());
        y += 26;

        // Apri cartella
        addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.world_switcher.open_folder"), b -> {
                    Util.getPlatform().openUri(worldFolder.toURI());
                }).bounds(fieldX, y, fieldW / 2 - 2, 20).build());

        // Backup manuale
        addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.world_switcher.make_backup"), b -> {
                    // Stops a second backup thread from starting while one is still zipping.
                    if (!backupInProgress) makeBackup();
                }).bounds(fieldX + fieldW / 2 + 2, y, fieldW / 2 - 2, 20).build());
        y += 26;

        // Indietro
        addRenderableWidget(Button.builder(
                Component.translatable("text.bkups.gui.back"), b -> onClose())
                .bounds(fieldX, y, fieldW, 20).build());
    }

    // ── Salva il nome del mondo in level.dat ──────────────────────────────────

    private void saveName() {
        // A blank or whitespace-only name is ignored, and so is a folder without level.dat; both
        // return without setting a status message.
        String newName = renameBox.getValue().trim();
        if (newName.isEmpty()) return;
        File levelDat = new File(worldFolder, "level.dat");
        if (!levelDat.exists()) return;
        try (FileInputStream fis = new FileInputStream(levelDat)) {
            // level.dat is compressed NBT: the whole tree is read, LevelName inside the Data
            // compound is replaced, and the same root is written back over the file, so its other
            // tags are kept.
            CompoundTag root = NbtIo.readCompressed(fis, NbtAccounter.unlimitedHeap());
            CompoundTag data = root.getCompound("Data");
            data.putString("LevelName", newName);
            NbtIo.writeCompressed(root, levelDat.toPath());
            // currentName follows the saved name so that a later backup uses it in the zip file
            // name.
            currentName = newName;
            setStatus(Component.translatable("text.bkups.world_switcher.saved").getString());
        } catch (Exception e) {
            BkupsMod.LOGGER.warn("[Bkups] Could not rename world: " + e.getMessage());
            setStatus("Error: " + e.getMessage());
        }
    }

    // ── Genera backup manuale ─────────────────────────────────────────────────

    private void makeBackup() {
        // Set before the thread starts, so a quick second press is already blocked.
        backupInProgress = true;
        setStatus(Component.translatable("text.bkups.world_switcher.backup_progress").getString());

        Thread t = new Thread(() -> {
            try {
                File   rootDir  = minecraft.gameDirectory;
                // With no loaded config, backups go under a folder named bkups, resolved against
                // the game directory by BkupsMod.resolvePath.
                String bkupPath = BkupsMod.config != null ? BkupsMod.config.backupPath : "bkups";
                File   bkupRoot = BkupsMod.resolvePath(rootDir, bkupPath);
                File   manualDir = new File(bkupRoot, "Manual");
                if (!manualDir.exists()) manualDir.mkdirs();

                // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets
                // and pipe become underscores; for example "A/B:C" gives "A_B_C".
                String safeName = currentName.replaceAll("[\\\\/:*?\"<>|]", "_");
                String datePart = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                // The zip is named <name>_Manual_<timestamp>.zip with the timestamp in
                // yyyy-MM-dd_HH-mm-ss form, so two backups of the same world only share a name
                // within the same second.
                File   dest     = new File(manualDir, safeName + "_Manual_" + datePart + ".zip");

                ZipUtils.zipFolder(worldFolder.toPath(), dest.toPath(),
                        java.util.zip.Deflater.BEST_SPEED, null);

                // The result is posted with minecraft.execute so that screen state is only changed
                // on the client thread.
                minecraft.execute(() -> setStatus(
                        Component.translatable("text.bkups.world_switcher.backup_done").getString()));
            } catch (Exception e) {
                BkupsMod.LOGGER.error("[Bkups] Backup from edit screen failed", e);
                minecraft.execute(() -> setStatus("Backup error: " + e.getMessage()));
            } finally {
                // Cleared in finally so that a failed backup does not leave the button blocked.
                backupInProgress = false;
            }
        }, "bkups-edit-backup");
        // Daemon, so an unfinished backup thread does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private void setStatus(String msg) {
        statusMessage = msg;
        statusTimer   = 80;
    }

    @Override
    public void tick() {
        // Example: after setStatus the timer counts 80 ticks down to 0, and the next tick clears
        // the message.
        if (statusTimer > 0) statusTimer--;
        else statusMessage = null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        int panelX = width / 2 - PANEL_W / 2;
        int panelY = (height - PANEL_H) / 2;

        // Semi-transparent dark fill with a grey outline; both use the same centered panel
        // position that init used for the widgets.
        g.fill(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xD2101010);
        g.renderOutline(panelX, panelY, PANEL_W, PANEL_H, 0xFF666666);

        // Titolo
        g.drawCenteredString(font, title, width / 2, panelY + 10, 0xFFFFFF);

        // Label campo rename
        g.drawString(font,
                Component.translatable("text.bkups.world_switcher.rename_label")
                        .withStyle(s -> s.withColor(0xAAAAAA)),
                panelX + 10, panelY + 22, 0xFFFFFF);

        // Statusbar
        if (statusMessage != null)
            g.drawCenteredString(font, statusMessage,
                    width / 2, panelY + PANEL_H + 6, 0xFFFF55);

        // Called last so the widgets added in init are drawn over the panel fill.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Goes back to the screen passed to the constructor.
        minecraft.setScreen(parent);
    }
}
