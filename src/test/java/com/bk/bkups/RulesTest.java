/*
 * Checks the mod's rules end to end through the game harness inherited from Game. Each test opens
 * a world or screen and drives it by chat commands, ticks, clicks or direct ZipUtils calls,
 * waiting with settle or until. It then inspects the files under bkups, saves and config, the
 * players' chat and BkupsMod.config.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bk.bkups.client.BackupSelectionScreen;
import com.bk.bkups.client.ConfigScreen;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.level.ServerPlayer;

/** The rules the jobs rest on, where a fault would hide behind a job that still seems to work. */
class RulesTest extends Game {

    /**
     * Each case strips one marker: a [Fav] or [Rn]_ prefix, the bk_ prefix, or a _Type_date or
     * _Restored suffix. A type word with no date after it, as in My_Manual_Base, stays, and an
     * empty name or a lone dot falls back to World.
     */
    @Test
    void cleanNameDropsFavouriteRestoreTypeDateAndOldPrefix() {
        assertEquals("My World", BkupsMod.getCleanName("[Fav]My World_Manual_2024-01-01_10-00-00"));
        assertEquals("Town", BkupsMod.getCleanName("[R2]_Town_Auto_2024-01-01_10-00-00"));
        assertEquals("Old", BkupsMod.getCleanName("bk_Old_Exit_3"));
        assertEquals("Camp", BkupsMod.getCleanName("Camp_Restored"));
        assertEquals("My_Manual_Base", BkupsMod.getCleanName("My_Manual_Base"));
        assertEquals("World", BkupsMod.getCleanName(""));
        assertEquals("World", BkupsMod.getCleanName("."));
    }

    @Test
    void storageBySizeDeletesOldestForGoodWithTrashOffAndLeavesFavouritesUncounted() throws Exception {
        open("Home");
        say("bkup advanced trash off");
        sparse("bkups/Manual/[Fav]Home_Manual_2024-01-01_09-00-00.zip", 800, 40);
        sparse("bkups/Manual/Home_Manual_2024-01-01_10-00-00.zip", 20, 30);
        sparse("bkups/Auto/Home_Auto_2024-01-01_11-00-00.zip", 1, 20);
        sparse("bkups/Exit/Home_Exit_2024-01-01_12-00-00.zip", 1009, 10); // 1030 MiB: just the oldest goes
        say("bkup storage 1 gb");
        settle();
        // Leaving out the favourite's 800 MiB, 20 + 1 + 1009 = 1030 MiB exceeds 1024. Removing the
        // oldest other file, the 20 MiB manual one, leaves 1010, so pruning stops there.
        assertEquals(List.of("[Fav]Home_Manual_2024-01-01_09-00-00.zip"), names("bkups/Manual"));
        assertEquals(List.of("Home_Auto_2024-01-01_11-00-00.zip"), names("bkups/Auto"));
        assertEquals(List.of("Home_Exit_2024-01-01_12-00-00.zip"), names("bkups/Exit"));
        assertEquals(List.of(), names("bkups/trash"));
    }

    @Test
    void trashIsCleanedByAgeEvery6000Ticks() throws Exception {
        open("Home");
        zip("bkups/trash/Old_Manual_2024-01-01_10-00-00.zip", 25 * 60);
        zip("bkups/trash/New_Manual_2024-01-02_10-00-00.zip", 23 * 60);
        // At 5990 ticks the trash cleanup has not run, so both files remain. The next 10 ticks
        // reach 6000, which removes only the older file.
        tick(5990);
        settle();
        assertEquals(2, names("bkups/trash").size());
        tick(10);
        settle();
        assertEquals(List.of("New_Manual_2024-01-02_10-00-00.zip"), names("bkups/trash"));
        // This file is given the age 48 * 60, beyond the 25 * 60 that got the first trash file
        // removed. Once delete moves it into trash, it must still be listed there.
        zip("bkups/Manual/Home_Manual_2024-01-01_10-00-00.zip", 48 * 60);
        say("bkup delete Manual/Home_Manual_2024-01-01_10-00-00.zip");
        settle();
        assertEquals(List.of("Home_Manual_2024-01-01_10-00-00.zip", "New_Manual_2024-01-02_10-00-00.zip"), names("bkups/trash"), "kept for the hours since it was deleted");
    }

    @Test
    void deleteAndRecoverRefusePathsOutsideTheirFolder() throws Exception {
        open("Home");
        zip("saves/Home/secret.zip", 5);
        zip("bkups/Manual/Home_Manual_2024-01-01_10-00-00.zip", 5);
        // Each of the four lines uses .. to reach outside its folder. Each must get the same
        // Backup not found reply, counted as 4 below, and neither the save's zip nor the manual
        // backup may move.
        say("bkup delete ../saves/Home/secret.zip");
        say("bkup delete Legacy/../saves/Home/secret.zip");
        say("bkup advanced trash recover ../Manual/Home_Manual_2024-01-01_10-00-00.zip");
        say("bkup advanced trash recover trash/../../saves/Home/secret.zip");
        settle();
        assertTrue(f("saves/Home/secret.zip").exists());
        assertEquals(List.of("Home_Manual_2024-01-01_10-00-00.zip"), names("bkups/Manual"));
        assertEquals(List.of(), names("bkups/trash"));
        assertEquals(4, dev.chat.stream().filter(c -> c.getString().equals("[Bkups] Backup not found.")).count(), chat(dev));
    }

    @Test
    void restoreNamesR1ThenTheNextFreeDropsFavouriteAndSuffixesByType() throws Exception {
        zip("bkups/Manual/Town_Manual_2024-01-03_10-00-00.zip", 10);
        zip("bkups/Auto/[Fav]Town_Auto_2024-01-02_10-00-00.zip", 20);
        ZipUtils.zipFolder(f("tpl").toPath(), f("backups/Town.zip").toPath(), 1, null);
        mc.setScreen(new BackupSelectionScreen(new TitleScreen()));
        // Restored worlds get [R1], then the next free number for the same cleaned name and type
        // suffix. Two Manual restores give [R1] then [R2], the favourite Auto backup loses [Fav],
        // and the legacy backups/Town.zip gets the Restored suffix.
        clickRow("[MANUAL]");
        restore();
        restore();
        clickRow("[AUTO]");
        restore();
        clickRow("[LEGACY]");
        restore();
        List<String> saves = names("saves");
        assertEquals(List.of("[R1]_Town_Auto", "[R1]_Town_Manual", "[R1]_Town_Restored", "[R2]_Town_Manual"), saves);
        for (String w : saves) assertEquals("Town", levelName(f("saves/" + w)), w);
        click("Back");
        assertNotNull(widget("[R2]_Town_Manual"), "back on the world selection, which lists the restored worlds");
    }

    private static void restore() {
        click("Restore");
        // Waiting for the Restore widget to show again keeps the next click from landing before
        // the screen is back.
        until(() -> widget("Restore") != null);
    }

    @Test
    void zipRoundTripLeavesTheLockOutUnwrapsANestedWorldAndWritesNothingOutside(@TempDir Path tmp) throws Exception {
        Path world = tmp.resolve("in/Town");
        writeWorld(world.toFile(), "Town", PLAYED);
        Files.writeString(world.resolve("session.lock"), "x");
        List<Integer> progress = new ArrayList<>();
        // The session.lock written above must be left out, so the entries equal WORLD.
        ZipUtils.zipFolder(world, tmp.resolve("flat.zip"), 9, progress::add);
        assertEquals(WORLD, entries(tmp.resolve("flat.zip").toFile()));
        assertEquals(100, progress.get(progress.size() - 1));
        // The list equals its own distinct sorted copy only if the reported percentages strictly
        // rise with no repeats.
        assertEquals(progress.stream().distinct().sorted().toList(), progress);
        ZipUtils.unzip(tmp.resolve("flat.zip"), tmp.resolve("out"));
        for (String e : WORLD) assertArrayEquals(Files.readAllBytes(world.resolve(e)), Files.readAllBytes(tmp.resolve("out").resolve(e)), e);
        // Zipping the parent puts the world under a Town folder in the archive;
        // fixWorldFolderStructure must lift its contents to the top of out2.
        ZipUtils.zipFolder(world.getParent(), tmp.resolve("nested.zip"), 1, null);
        ZipUtils.unzip(tmp.resolve("nested.zip"), tmp.resolve("out2"));
        ZipUtils.fixWorldFolderStructure(tmp.resolve("out2"));
        try (var top = Files.list(tmp.resolve("out2"))) {
            assertEquals(List.of("DIM-1", "icon.png", "level.dat", "region"), top.map(p -> p.getFileName().toString()).sorted().toList());
        }
        assertArrayEquals(Files.readAllBytes(world.resolve("region/r.0.0.mca")), Files.readAllBytes(tmp.resolve("out2/region/r.0.0.mca")));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp.resolve("up.zip")))) { out.putNextEntry(new ZipEntry("../up.txt")); out.write(1); }
        assertThrows(IOException.class, () -> ZipUtils.unzip(tmp.resolve("up.zip"), tmp.resolve("out3")));
        assertFalse(Files.exists(tmp.resolve("up.txt")));
    }

    @Test
    void configScreenResetGivesDefaultsButKeepsAdminsAndBackOrEscapeUndoesEverything() {
        ModConfig c = BkupsMod.config;
        c.compression = "heavy";
        c.trashLimit = 5;
        c.admins.add("Ann");
        String before = summary(c);
        mc.setScreen(new ConfigScreen(null));
        click("ON");
        type("60", "9");
        click("Advanced");
        mc.screen.mouseScrolled(240, 135, 0, -10);
        type("Player name...", "Zed");
        click("+");
        click("× Ann");
        // The edits are already in BkupsMod.config while the screen is open; Back and Escape must
        // roll them back.
        assertEquals("false 9 gb 5 false hours 5 heavy bkups [Zed]", summary(c));
        click("Basic");
        click("Reset");
        // Reset gives the default values, but the admin list keeps Zed, who was added above.
        assertEquals("true 60 gb 5 false hours 24 fast bkups [Zed]", summary(c));
        click("Back");
        assertEquals(before, summary(c));
        double blur = mc.options.menuBackgroundBlurriness().get();
        mc.setScreen(new ConfigScreen(null));
        click("ON");
        mc.screen.onClose(); // Escape
        assertEquals(before, summary(c), "Escape undoes too");
        assertEquals(blur, mc.options.menuBackgroundBlurriness().get());
        assertFalse(f("config/bkups.json").exists(), "nothing saved");
    }

    @Test
    void onlyTheOwnerOpsAdminsAndTheConsoleMayUseTheCommands() throws Exception {
        open("Home");
        server().getPlayerList().op(profile("Alex"));
        BkupsMod.config.admins.add("Bob");
        for (String name : List.of("Dev", "Alex", "Bob")) assertTrue(chat(as(name, "bkup status")).contains("Auto backup: ON"), name);
        // Eve is neither owner, op nor admin. Her bk and bkup status each end in the
        // unknown-command error, counted as 2 below, and she is offered no suggestions.
        ServerPlayer eve = as("Eve", "bk");
        as("Eve", "bkup status");
        assertEquals(List.of(), suggest(eve, "b"));
        assertEquals(List.of("bk", "bkup"), suggest(dev, "b"));
        // The server's own command source, which belongs to no player, may still switch auto
        // backup off.
        server().getCommands().performPrefixedCommand(server().createCommandSourceStack(), "bkup auto off");
        settle();
        assertFalse(BkupsMod.config.autoEnabled, "the console may");
        assertEquals(List.of(), names("bkups/Manual"));
        assertEquals(2, eve.chat.stream().filter(m -> m.getString().startsWith("Unknown or incomplete command")).count(), chat(eve));
    }

    @Test
    void reminderRepeatsEveryHoursAndNotAfterABackupThisSession() throws Exception {
        BkupsMod.config.autoEnabled = false;
        BkupsMod.config.reminderHours = 1;
        open("Home");
        // With reminderHours 1 and 20 ticks a second, an hour is 72 000 ticks. After 143 999 ticks
        // there is one reminder, and the next tick, 144 000, brings the second.
        tick(143_999);
        assertEquals(1, warnings(dev));
        tick(1);
        assertEquals(2, warnings(dev));
        mc.disconnect();
        settle();
        open("Home");
        say("bk");
        until(() -> chat(dev).contains("Backup saved"));
        tick(72_000);
        assertEquals(0, warnings(dev));
    }

    private static long warnings(ServerPlayer p) { return p.chat.stream().filter(c -> c.getString().contains("You have played")).count(); }
}
