/*
 * JUnit tests that drive the mod's key bindings and screens through the shared Game harness: keys
 * are pressed and ticked, and widgets and list rows are found by the text they draw and clicked at
 * their middle. Each test builds its worlds and backup zips on disk, then checks the files moved,
 * the screen shown and the saved settings. Backups, restores and detail loading finish on other
 * threads, so until or settle waits for them before a result is read.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.bk.bkups.client.BackupDetailScreen;
import com.bk.bkups.client.BackupSelectionScreen;
import com.bk.bkups.client.ConfigScreen;
import com.bk.bkups.client.EditWorldScreen;
import com.bk.bkups.client.WorldSwitcherScreen;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.world.level.storage.LevelResource;

/** Jobs 15-21: the keys and the screens, clicked through as a player does. */
class ClientJobsTest extends Game {

    /** Each backup list row as its [TYPE] tag, or a header as its world name. */
    static List<String> tags() {
        // The first bracketed word wins, so a row drawing Town_Manual_... | [MANUAL] gives MANUAL;
        // a header with no brackets is kept whole.
        return rows().stream().map(r -> { Matcher m = Pattern.compile("\\[(\\w+)]").matcher(r); return m.find() ? m.group(1) : r; }).toList();
    }

    /**
     * Keeps the first text each row draws, which in the world switcher is the world's name.
     */
    static List<String> worldNames() { return rows().stream().map(r -> r.split(" \\| ")[0]).toList(); }

    @Test
    void job15_quickBackupKeySendsBkInAWorld() throws Exception {
        KeyMapping key = mc.options.keyMappings.get("key.bkups.quick_backup");
        key.press();
        tick(1);
        open("Home");
        settle();
        // The press made before open landed on the title screen and must not have queued a backup
        // for the world opened afterwards.
        assertEquals(List.of(), names("bkups/Manual"), "a press on the title screen backs nothing up");
        key.press();
        tick(1);
        until(() -> chat(dev).contains("Backup saved: Manual/Home_Manual_"));
    }

    @Test
    void job16_openConfigKeyOpensSettingsOnlyWithoutAScreen() throws Exception {
        KeyMapping key = mc.options.keyMappings.get("key.bkups.open_config");
        open("Home");
        mc.setScreen(new PauseScreen(true));
        key.press();
        tick(1);
        // While a screen is open the key is ignored, so the pause screen stays.
        assertInstanceOf(PauseScreen.class, mc.screen);
        mc.setScreen(null);
        key.press();
        tick(1);
        assertInstanceOf(ConfigScreen.class, mc.screen);
    }

    @Test
    void job17_configScreenEditsBothTabsScrollsAndApplySaves() {
        // With a null parent, Apply lands on the title screen, as the last assertion checks.
        mc.setScreen(new ConfigScreen(null));
        click("ON");
        type("60", "15");
        click("GB");
        type("5", "7");
        click("Advanced");
        click("Visible");
        assertNotNull(widget("Hidden"));
        assertEquals(null, widget("Fast"), "compression is below the fold");
        type("30", "45");
        // Scrolls down inside the settings pane so the compression, path and admin rows come into
        // view.
        mc.screen.mouseScrolled(240, 135, 0, -10);
        click("Hours");
        click("Fast");
        type("bkups", "elsewhere");
        for (String name : List.of("Alex", "Bob")) {
            type("Player name...", name);
            click("+");
        }
        click("× Alex");
        click("Apply");
        // Read in Game.summary's order: auto off, interval 15, type backups, limit 7, manual
        // messages hidden, then trash type and limit, heavy compression, the path, and the admins
        // left after Alex is removed.
        assertEquals("false 15 backups 7 true backups 24 heavy elsewhere [Bob]", summary(ModConfig.load()));
        assertEquals(45, ModConfig.load().minExitMinutes, "kept through the scroll");
        assertInstanceOf(TitleScreen.class, mc.screen);
    }

    @Test
    void job18_backupListGroupsSearchesFiltersFavouritesDeletesAndRecovers() throws Exception {
        BkupsMod.config.storageType = "backups";
        zip("bkups/Manual/Town_Manual_2024-01-03_10-00-00.zip", 10);
        zip("bkups/Auto/Town_Auto_2024-01-02_10-00-00.zip", 20);
        zip("backups/Farm.zip", 30);
        open("Home");
        mc.setScreen(new PauseScreen(true));
        click("Backups");
        // Backups group under their world's header, with the 10-minute-old Manual zip above the
        // 20-minute-old Auto one; a zip loose in backups/ shows as LEGACY under its file name.
        assertEquals(List.of("Town", "MANUAL", "AUTO", "Farm", "LEGACY"), tags());
        click("Back");
        assertInstanceOf(PauseScreen.class, mc.screen);
        mc.disconnect();
        mc.setScreen(new SelectWorldScreen(new TitleScreen()));
        click("Backups");
        assertTrue(shown().contains("2 BK / 5 BK\n0 ⭐"), shown());
        // The search matches regardless of case.
        type("", "farm");
        assertEquals(List.of("Farm", "LEGACY"), tags());
        type("farm", "");
        click("🌳");
        // The world headers drop out, leaving only the backup rows.
        assertEquals(List.of("MANUAL", "AUTO", "LEGACY"), tags());
        click("Show: All");
        assertEquals(List.of("MANUAL"), tags());
        click("⚙");
        assertInstanceOf(ConfigScreen.class, mc.screen);
        click("Back");
        assertInstanceOf(BackupSelectionScreen.class, mc.screen);
        assertEquals(List.of("MANUAL"), tags(), "the filter still holds back from the settings");
        clickRow("[MANUAL]");
        click("⭐");
        // Marking a favourite renames the file with a [Fav] prefix.
        String fav = "[Fav]Town_Manual_2024-01-03_10-00-00.zip";
        assertEquals(List.of(fav), names("bkups/Manual"));
        assertTrue(shown().contains("1 ⭐"));
        clickRow("[MANUAL]");
        click("Delete");
        click("Yes");
        assertEquals(List.of(fav), names("bkups/trash"));
        click("🗑");
        clickRow("[TRASH]");
        click("Recover");
        assertEquals(List.of(fav), names("bkups/Manual"));
        assertEquals(List.of(), names("bkups/trash"));
        click("📁");
        assertEquals(f("bkups").toURI(), Util.lastOpened);
        // A new screen starts unfiltered, so the LEGACY row shows again.
        mc.setScreen(new BackupSelectionScreen(null));
        clickRow("[LEGACY]");
        click("Delete");
        click("Yes");
        assertEquals(List.of("Farm.zip"), names("bkups/trash"), "a legacy backup goes to the backups' trash");
    }

    @Test
    void job19_detailsShowTheWorldRevealAndCopyTheSeedRestoreAndDelete() throws Exception {
        String name = "[Fav]Town_Exit_2024-01-01_10-00-00.zip";
        long made = zip("bkups/Exit/" + name, 10).lastModified();
        // With saves/[R1]_Town_Exit already taken, the restore is expected under the next name,
        // [R2]_Town_Exit.
        f("saves/[R1]_Town_Exit").mkdirs();
        mc.setScreen(new BackupSelectionScreen(new TitleScreen()));
        clickRow("[EXIT]");
        // The second click on the same row opens the details.
        clickRow("[EXIT]");
        assertInstanceOf(BackupDetailScreen.class, mc.screen);
        until(() -> shown().contains("World Name"));
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String s = shown();
        // The expected texts follow writeWorld: Time 72_000 ticks at 20 per second is 3600 s,
        // shown as 1h 00m 00s; Difficulty 2 shows as Normal; and the DIM-1 folder lists the
        // nether.
        for (String t : List.of("Town", date.format(new Date(made)), date.format(new Date(PLAYED)), "1h 00m 00s", "Normal", "1.20.6", "Click to show", "minecraft:the_nether"))
            assertTrue(s.contains(t), t + " not in " + s);
        assertTrue(render().blits.stream().anyMatch(b -> b.texture().getPath().startsWith("dynamic/bkupsdetail")), "the backup's icon");
        GuiGraphics.Drawn seed = render().drawn.stream().filter(d -> d.text().equals("Click to show")).findFirst().orElseThrow();
        // The first click on the hidden seed reveals it, and the second copies it.
        mc.screen.mouseClicked(seed.x() + 1, seed.y() + 1, 0);
        assertTrue(shown().contains("12345"));
        mc.screen.mouseClicked(seed.x() + 1, seed.y() + 1, 0);
        assertEquals("12345", mc.keyboardHandler.getClipboard());
        click("Restore");
        // The Restore button comes back once the restore has finished.
        until(() -> widget("Restore") != null);
        assertTrue(f("saves/[R2]_Town_Exit/level.dat").exists(), names("saves").toString());
        click("Delete");
        click("Yes");
        assertEquals(List.of(name), names("bkups/trash"));
        assertInstanceOf(BackupSelectionScreen.class, mc.screen);
    }

    @Test
    void job20_worldSwitcherListsSearchesDeletesAndPlaysAnotherWorld() throws Exception {
        writeWorld(f("saves/Old"), "Old", PLAYED);
        // New was last played a day later (86_400_000 ms), so it sorts first.
        writeWorld(f("saves/New"), "New", PLAYED + 86_400_000);
        open("Home");
        mc.setScreen(new PauseScreen(true));
        click("Switch World");
        assertEquals(List.of("New", "Old"), worldNames(), "newest first, the running world left out");
        type("", "ol");
        assertEquals(List.of("Old"), worldNames());
        type("ol", "");
        clickRow("Old");
        click("Delete");
        click("Yes");
        assertFalse(f("saves/Old").exists());
        assertEquals(List.of("New"), worldNames());
        clickRow("New");
        click("Play");
        // One tick lets the switch close Home and open New.
        tick(1);
        assertEquals(f("saves/New").toPath(), server().getWorldPath(LevelResource.ROOT).normalize());
        assertFalse(f("saves/Home/session.lock").exists(), "the old world was saved and closed");
    }

    @Test
    void job21_editWorldRenamesOpensItsFolderAndBacksItUp() throws Exception {
        writeWorld(f("saves/Other"), "Other", PLAYED);
        open("Home");
        mc.setScreen(new PauseScreen(true));
        click("Switch World");
        clickRow("Other");
        click("Edit");
        assertInstanceOf(EditWorldScreen.class, mc.screen);
        type("Other", "Renamed");
        click("Save Name");
        // Renaming changes LevelName in level.dat; the folder keeps the name Other, which the
        // folder check below relies on.
        assertEquals("Renamed", levelName(f("saves/Other")));
        click("Open World Folder");
        assertEquals(f("saves/Other").toURI(), Util.lastOpened);
        click("Make Backup");
        until(() -> shown().contains("Backup done."));
        List<String> made = names("bkups/Manual");
        // The backup is named after the new LevelName, not after the folder.
        assertTrue(made.size() == 1 && made.get(0).matches("Renamed_Manual" + STAMP), made.toString());
        assertEquals(WORLD, entries(f("bkups/Manual/" + made.get(0))));
        click("Back");
        assertInstanceOf(WorldSwitcherScreen.class, mc.screen);
    }
}
