package com.bk.bkups;

import com.bk.bkups.client.ConfigScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class BkupsModClient {
    public static boolean isAdmin = false;
    public static double savedBlur = -1.0;

    public static void handleAdminSync(boolean admin) {
        isAdmin = admin;
    }

    private static KeyMapping quickBackupKey;
    private static KeyMapping openConfigKey;

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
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
        NeoForge.EVENT_BUS.addListener(BkupsModClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(BkupsModClient::onClientDisconnect);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        while (quickBackupKey != null && quickBackupKey.consumeClick()) {
            if (client.player != null && (client.hasSingleplayerServer() || isAdmin)) {
                client.player.connection.sendCommand("bk");
            }
        }
        while (openConfigKey != null && openConfigKey.consumeClick()) {
            if (client.screen == null) {
                client.setScreen(new ConfigScreen(null));
            }
        }
    }

    private static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        isAdmin = false;
    }
}
