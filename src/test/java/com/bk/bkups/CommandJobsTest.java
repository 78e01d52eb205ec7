/*
 * JUnit tests that drive the mod's chat commands, timed backups, reminder and settings file
 * through the shared Game harness, acting as Dev, the world owner, and where needed as other
 * joined players. Each test sets up worlds and backdated zips and sends commands through say. It
 * then lets ticks pass or waits for background work with until and settle. Finally it checks the
 * folders on disk, the chat lines, click events and sounds each player got, and the settings read
 * back with ModConfig.load.
 */
package com.bk.bkups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

/** Jobs 1-14: the chat commands, the reminder and the settings file, as a player meets them. */
class CommandJobsTest extends Game {

    static Component saved(ServerPlayer p) {
        // The first chat line that mentions a saved backup; throws when the player was never told.
        return p.chat.stream().filter(c -> c.getString().contains("Backup saved")).findFirst().orElseThrow();
    }

    @Test
    void job01_bkZipsTheWorldIntoManualTellsPlayersAndAppliesTheLimit() throws Exception {
        open("Home");
        ServerPlayer eve = player("Eve");
        BkupsMod.config.storageType = "backups";
        BkupsMod.config.storageLimit = 1;
        zip("bkups/Auto/Home_Auto_2024-01-01_10-00-00.zip", 60);
        // Each backslash, slash, colon, star, question mark, quote, angle bracket and bar in the
        // name becomes _, giving a_b_c_d_e_f_g_h_i_j_Manual followed by the stamp.
        say("bk a\\b/c:d*e?f\"g<h>i|j");
        // Sent at once, while the first backup is still running.
        say("bk second");
        until(() -> chat(dev).contains("Backup saved"));
        settle();
        List<String> made = names("bkups/Manual");
        assertEquals(1, made.size(), "the second /bk runs while the first does: skipped");
        assertTrue(made.get(0).matches("a_b_c_d_e_f_g_h_i_j_Manual" + STAMP), made.get(0));
        File zip = f("bkups/Manual/" + made.get(0));
        assertEquals(WORLD, entries(zip));
        said(dev, "[Bkups] Starting backup...", "[Bkups] Backup saved: Manual/" + made.get(0));
        // Only an admin's message carries the zip's absolute path to copy; Eve is not an admin and
        // gets none.
        assertEquals(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, zip.getAbsolutePath()), clickIn(saved(dev)));
        assertNull(clickIn(saved(eve)), "no path for a player who is not an admin");
        assertTrue(dev.actionBar.stream().anyMatch(c -> c.getString().equals("Backing up... 100%")));
        assertTrue(dev.sounds.contains(SoundEvents.NOTE_BLOCK_CHIME.value()));
        // The limit counts across folders: the new Manual zip stays, and the 60-minute-old Auto
        // zip goes to trash.
        assertEquals(List.of("Home_Auto_2024-01-01_10-00-00.zip"), names("bkups/trash"), "the limit of 1 backup moves the older one");
    }

    @Test
    void job02_helpPagesAndSuggestedWords() throws Exception {
        open("Home");
        say("bkup help");
        say("bkup help advanced");
        say("bkup help storage");
        String c = chat(dev);
        assertTrue(c.contains(" /bk [name] Make a backup now\n"), c);
        assertTrue(c.contains("Use /bkup help <command> for details."));
        assertTrue(c.contains("  /bkup advanced trash recover < file> Get a backup back from the trash"));
        assertTrue(c.contains(" /bkup STORAGE:\nSets the most space (gb) or number of backups kept"));
        // Completion lists the help topics that start with st.
        assertEquals(List.of("status", "storage"), suggest(dev, "bkup help st"));
    }

    @Test
    void job03_autoBackupEveryIntervalUntilTurnedOff() throws Exception {
        open("Home");
        say("bkup auto on 1");
        // One minute is 1200 ticks at 20 per second, so 1150 ticks must not yet trigger a backup,
        // while 60 more (1210 in all) must.
        tick(1150);
        settle();
        assertEquals(List.of(), names("bkups/Auto"));
        tick(60);
        until(() -> chat(dev).contains("Backup saved: Auto/"));
        settle();
        assertTrue(names("bkups/Auto").get(0).matches("Home_Auto" + STAMP));
        say("bkup auto off");
        // Clears the earlier backup so the check below sees only backups made after auto was
        // turned off.
        wipe(f("bkups/Auto"));
        tick(1300);
        settle();
        assertEquals(List.of(), names("bkups/Auto"));
    }

    @Test
    void job04_storageLimitMovesOldestToTrashKeepsFavouritesAndRefusesOtherTypes() throws Exception {
        open("Home");
        // Ages of 40, 30, 20 and 10 minutes, and the oldest is a favourite.
        zip("bkups/Manual/[Fav]Home_Manual_2024-01-01_09-00-00.zip", 40);
        zip("bkups/Manual/Home_Manual_2024-01-01_10-00-00.zip", 30);
        zip("bkups/Auto/Home_Auto_2024-01-01_11-00-00.zip", 20);
        zip("bkups/Exit/Home_Exit_2024-01-01_12-00-00.zip", 10);
        say("bkup storage 2 backups");
        settle();
        // Only the Manual non-favourite moves: the favourite stays even though it is older and is
        // not counted, which leaves the Auto and Exit zips as the two kept.
        assertEquals(List.of("Home_Manual_2024-01-01_10-00-00.zip"), names("bkups/trash"));
        assertEquals(List.of("[Fav]Home_Manual_2024-01-01_09-00-00.zip"), names("bkups/Manual"));
        assertEquals(2, names("bkups/Auto").size() + names("bkups/Exit").size());
        ModConfig saved = ModConfig.load();
        assertEquals("backups 2", saved.storageType + " " + saved.storageLimit);
        say("bkup storage 3 files");
        // A type other than gb or backups is refused, and the limit stays at 2.
        said(dev, "[Bkups] Storage limit set to 2 backups.", "Invalid type: use gb or backups.");
        assertEquals(2, BkupsMod.config.storageLimit);
    }

    @Test
    void job05_statusShowsOneLineEach() throws Exception {
        open("Home");
        zip("bkups/Manual/Home_Manual_2024-01-01_10-00-00.zip", 5);
        ModConfig c = BkupsMod.config;
        // Every field the status lines read is set by hand, so each expected line below follows
        // from one of them.
        c.autoEnabled = false; c.backupIntervalMinutes = 15; c.minExitMinutes = 0; c.storageType = "backups"; c.storageLimit = 3;
        c.hideManual = true; c.soundManual = false; c.showProgress = false; c.reminderHours = 2; c.trashType = "backups"; c.trashLimit = 4;
        say("bkup status");
        said(dev, "Auto backup: OFF (every 15 min)", "Exit backup: ON (always)", "Storage: 1 / 3 backups", "Manual messages: Hidden, Muted",
                "Auto messages: Visible, Sound", "Progress bar: Hidden", "Reminder: ON (every 2 h)", "Trash: ON (last 4 backups)");
    }

    @Test
    void job06_deleteMovesToTrashDeletesLegacyAndReportsMissing() throws Exception {
        open("Home");
        String name = "Home_Manual_2024-01-01_10-00-00.zip";
        zip("bkups/Manual/" + name, 5);
        zip("backups/Old.zip", 5);
        // Suggestions quote the name, and the command accepts it quoted.
        assertTrue(suggest(dev, "bkup delete ").contains("\"Manual/" + name + "\""));
        say("bkup delete \"Manual/" + name + "\"");
        say("bkup advanced trash off");
        // With trash off, a legacy zip is deleted outright instead of being moved.
        say("bkup delete Legacy/Old.zip");
        say("bkup delete Manual/Gone.zip");
        settle();
        assertEquals(List.of(name), names("bkups/trash"));
        assertEquals(List.of(), names("bkups/Manual"));
        assertFalse(f("backups/Old.zip").exists());
        said(dev, "[Bkups] Moved to trash: " + name, "[Bkups] Deleted: Old.zip", "[Bkups] Backup not found.");
    }

    @Test
    void job07_adminsAreKeptSavedAndToldButNeverTheOwner() throws Exception {
        open("Home");
        ServerPlayer alex = player("Alex");
        say("bkup advanced admin Alex");
        assertEquals(List.of("Alex"), ModConfig.load().admins);
        // Dev owns the world, so making him an admin is refused, and unadmin Dev, with different
        // casing, leaves the list as it was.
        say("bkup advanced admin dev");
        say("bkup advanced unadmin Dev");
        assertEquals(List.of("Alex"), BkupsMod.config.admins);
        say("bkup advanced unadmin Alex");
        assertEquals(List.of(), ModConfig.load().admins);
        said(dev, "[Bkups] Alex is now a Bkups admin.", "[Bkups] The world owner is always an admin.", "[Bkups] Alex is no longer a Bkups admin.");
        said(alex, "[Bkups] You can now use Bkups commands.", "[Bkups] You can no longer use Bkups commands.");
    }

    @Test
    void job08_exitBackupOnlyAfterTheMinimumSession() throws Exception {
        open("Home");
        say("bkup advanced exit on 1");
        // 1199 ticks is one short of the one-minute minimum, so leaving makes no exit backup.
        tick(1199);
        mc.disconnect();
        settle();
        assertEquals(List.of(), names("bkups/Exit"));
        open("Home");
        // With no minute count given, leaving straight away, with no ticks played, still makes an
        // exit backup.
        say("bkup advanced exit on");
        mc.disconnect();
        settle();
        List<String> exit = names("bkups/Exit");
        assertTrue(exit.size() == 1 && exit.get(0).matches("Home_Exit" + STAMP), exit.toString());
        assertEquals(WORLD, entries(f("bkups/Exit/" + exit.get(0))));
    }

    @Test
    void job09_trashByCountRecoverAndClear() throws Exception {
        open("Home");
        zip("bkups/trash/A_Manual_2024-01-01_10-00-00.zip", 30);
        zip("bkups/trash/B_Auto_2024-01-01_10-00-00.zip", 20);
        zip("bkups/trash/C_Exit_2024-01-01_10-00-00.zip", 10);
        // Of three trashed zips aged 30, 20 and 10 minutes, the oldest is deleted to keep two.
        say("bkup advanced trash on 2 backups");
        settle();
        assertEquals(List.of("B_Auto_2024-01-01_10-00-00.zip", "C_Exit_2024-01-01_10-00-00.zip"), names("bkups/trash"));
        // A zip of the same name already in Auto makes the recovery of B refuse rather than
        // overwrite it.
        zip("bkups/Auto/B_Auto_2024-01-01_10-00-00.zip", 5);
        say("bkup advanced trash recover trash/B_Auto_2024-01-01_10-00-00.zip");
        say("bkup advanced trash recover \"trash/C_Exit_2024-01-01_10-00-00.zip\"");
        settle();
        assertEquals(List.of("C_Exit_2024-01-01_10-00-00.zip"), names("bkups/Exit"));
        assertEquals(List.of("B_Auto_2024-01-01_10-00-00.zip"), names("bkups/trash"), "not recovered over the one in Auto/");
        say("bkup advanced trash clear");
        assertEquals(List.of(), names("bkups/trash"));
        said(dev, "[Bkups] Trash on: keeps the last 2 deleted backups.", "[Bkups] B_Auto_2024-01-01_10-00-00.zip already exists in Auto.",
                "[Bkups] Recovered C_Exit_2024-01-01_10-00-00.zip to Exit.", "[Bkups] Trash emptied: 1 files deleted.");
    }

    @Test
    void job10_heavyCompressionMakesSmallerBackups() throws Exception {
        open("Home");
        say("bk fast");
        until(() -> chat(dev).contains("Backup saved"));
        settle();
        say("bkup advanced compression heavy");
        say("bk heavy");
        until(() -> chat(dev).contains("Backup saved: Manual/heavy"));
        settle();
        List<String> made = names("bkups/Manual");
        // names sorts alphabetically, so fast_Manual_... comes before heavy_Manual_... and
        // made.get(0) is the fast one.
        long fast = f("bkups/Manual/" + made.get(0)).length(), heavy = f("bkups/Manual/" + made.get(1)).length();
        // Heavy must come out more than 3% smaller; the repetitive word text in the region files
        // gives the stronger setting room to win.
        assertTrue(heavy < fast * 0.97, heavy + " bytes heavy, " + fast + " fast");
    }

    @Test
    void job11_pathSetsTheFolderMakesItsStructureAndResets() throws Exception {
        open("Home");
        // A folder that does not exist is refused, and the path stays bkups.
        say("bkup advanced path nowhere");
        assertEquals("bkups", BkupsMod.config.backupPath);
        File elsewhere = f("elsewhere");
        elsewhere.mkdirs();
        say("bkup advanced path " + elsewhere.getAbsolutePath());
        // Setting a path creates the Auto, Exit, Manual and trash folders in it.
        assertEquals(List.of("Auto", "Exit", "Manual", "trash"), names("elsewhere"));
        assertEquals(elsewhere.getAbsolutePath(), ModConfig.load().backupPath);
        say("bk");
        until(() -> chat(dev).contains("Backup saved"));
        assertEquals(1, names("elsewhere/Manual").size());
        say("bkup advanced path reset");
        assertEquals("bkups", ModConfig.load().backupPath);
        assertEquals(List.of("Auto", "Exit", "Manual", "trash"), names("bkups"));
        said(dev, "[Bkups] That folder does not exist.");
    }

    @Test
    void job12_notificationSettingsAreFollowedAndSaved() throws Exception {
        open("Home");
        say("bkup advanced config manual hide mute");
        say("bkup advanced config progress hide");
        say("bkup advanced config noti on 2");
        say("bk");
        // With manual messages hidden there is no chat line to wait for, so the zip appearing is
        // the signal.
        until(() -> names("bkups/Manual").size() == 1);
        settle();
        assertFalse(chat(dev).contains("Backup saved"));
        assertEquals(List.of(), dev.sounds);
        // Any action bar message sent must have empty text.
        assertTrue(dev.actionBar.stream().allMatch(c -> c.getString().isEmpty()), "no progress shown");
        ModConfig s = ModConfig.load();
        assertEquals("true false false false true 2", s.hideManual + " " + s.soundManual + " " + s.showProgress + " " + s.hideAuto + " " + s.reminderEnabled + " " + s.reminderHours);
    }

    @Test
    void job13_reminderWarnsEveryPlayerAfterHoursWithoutBackup() throws Exception {
        // Auto backup is turned off before the world opens, so no backup resets the reminder's
        // clock.
        BkupsMod.config.autoEnabled = false;
        open("Home");
        say("bkup advanced config noti on 1");
        ServerPlayer alex = player("Alex");
        // One hour is 72_000 ticks at 20 per second: one tick short gives no warning, and the next
        // tick warns.
        tick(71_999);
        assertFalse(chat(dev).contains("You have played"));
        tick(1);
        for (ServerPlayer p : List.of(dev, alex)) {
            said(p, "[Bkups] You have played for 1 hours without a backup. [Back up now]");
            // The [Back up now] part runs /bk when clicked.
            assertEquals(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bk"), clickIn(p.chat.get(p.chat.size() - 1)));
            assertEquals(List.of(SoundEvents.NOTE_BLOCK_PLING.value()), p.sounds);
        }
    }

    @Test
    void job14_settingsLoadedAtStartAndSavedAsPlainFileOnChange() throws Exception {
        // compression and admins come from the file Game wrote before the mod started; autoEnabled
        // and the 60-minute interval are absent from that file and so come from ModConfig's
        // defaults.
        assertEquals("heavy [Steve] true 60", atStart.compression + " " + atStart.admins + " " + atStart.autoEnabled + " " + atStart.backupIntervalMinutes);
        open("Home");
        say("bkup auto on 25");
        String json = Files.readString(f("config/bkups.json").toPath());
        // The file is written as indented JSON, with key and value separated by a colon and a
        // space.
        assertTrue(json.contains("\"backupIntervalMinutes\": 25"), json);
        assertEquals(25, ModConfig.load().backupIntervalMinutes);
    }
}
