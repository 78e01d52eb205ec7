/*
 * Client-side hooks for the backup mod. Two key mappings start unbound, and backup buttons are
 * added to the world selection and pause screens. A per-tick poll turns key presses into a backup
 * command or the config screen, and loads a world that the world switcher queued once the client
 * has left its current world. The isAdmin flag comes from a server sync and is cleared on logout,
 * and it decides whether the quick-backup key may send its command on a remote server. The tick,
 * screen and logout listeners exist only after onClientSetup has run.
 */
package com.bk.bkups;

import com.bk.bkups.client.BackupSelectionScreen;
import com.bk.bkups.client.ConfigScreen;
import com.bk.bkups.client.WorldSwitcherScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class BkupsModClient {
    /**
     * Written by handleAdminSync and reset on logout, so on a remote server the quick-backup key
     * works only while the latest sync granted admin.
     */
    public static boolean isAdmin = false;
    /**
     * -1 means no blur value is stored yet; BackupDetailScreen saves the player's blur setting
     * here once before forcing it to zero.
     */
    public static double savedBlur = -1.0;

    public static void handleAdminSync(boolean admin) {
        isAdmin = admin;
    }

    private static KeyMapping quickBackupKey;
    private static KeyMapping openConfigKey;

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Both keys use InputConstants.UNKNOWN, so they stay unbound until the player assigns them
        // in the controls menu.
        quickBackupKey = new KeyMapping(
                "key.bkups.quick_backup",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                "key.categories.bkups");
        openConfigKey = new KeyMapping(
                "key.bkups.open_config",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                "key.categories.bkups");
        event.register(quickBackupKey);
        event.register(openConfigKey);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Until these listeners are added, ticks, screen init and logout are ignored by this
        // class.
        NeoForge.EVENT_BUS.addListener(BkupsModClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(BkupsModClient::onClientDisconnect);
        NeoForge.EVENT_BUS.addListener(BkupsModClient::onScreenInit);
    }

    // Backups button on the world selection screen; backups and world switcher on the pause menu
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        Minecraft client = Minecraft.getInstance();
        if (screen instanceof SelectWorldScreen) {
            event.addListener(Button.builder(Component.translatable("text.bkups.gui.title"), b -> client.setScreen(new BackupSelectionScreen(screen))).bounds(screen.width - 105, 5, 100, 20).build());
        } else if (screen instanceof PauseScreen) {
            Component switcherTitle = Component.translatable("text.bkups.world_switcher.title");
            event.addListener(Button.builder(Component.translatable("text.bkups.gui.title"), b -> client.setScreen(new BackupSelectionScreen(screen, true))).bounds(5, 5, 100, 20).build());
            // The callback only leaves the current world; the chosen world is opened later by
            // onClientTick, once the level is gone.
            event.addListener(Button.builder(switcherTitle, b -> client.setScreen(new WorldSwitcherScreen(screen, null, switcherTitle, () -> {
                client.level.disconnect();
                client.disconnect();
            }))).bounds(5, 30, 100, 20).build());
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // consumeClick is drained in a loop so each buffered press is handled once per tick; the
        // null check covers ticks before key registration.
        while (quickBackupKey != null && quickBackupKey.consumeClick()) {
            // In singleplayer the integrated server runs the command; on a remote server it is
            // sent only when isAdmin is set.
            if (client.player != null && (client.hasSingleplayerServer() || isAdmin)) {
                client.player.connection.sendCommand("bk");
            }
        }
        while (openConfigKey != null && openConfigKey.consumeClick()) {
            // Opening only when no screen is shown keeps the key from replacing a menu; the null
            // parent means closing returns to the game.
            if (client.screen == null) {
                client.setScreen(new ConfigScreen(null));
            }
        }
        // The world switcher saved and quit: load the chosen world once the client has left its own
        if (WorldSwitcherScreen.pendingWorldToLoad != null && client.level == null && !client.hasSingleplayerServer()) {
            String id = WorldSwitcherScreen.pendingWorldToLoad;
            // The field is cleared before openWorld so the load is attempted once; if opening
            // fails, the callback shows the title screen.
            WorldSwitcherScreen.pendingWorldToLoad = null;
            client.createWorldOpenFlows().openWorld(id, () -> client.setScreen(new TitleScreen()));
        }
    }

    private static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        isAdmin = false;
    }
}
