// Stand-in for Minecraft's Util (the game isn't served here): the platform, whose openUri stands for the desktop's file browser.
package net.minecraft;

import java.net.URI;

public class Util {
    /** The last address openUri was asked to open (for tests). */
    public static volatile URI lastOpened;

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) {
            // Only records and prints the address; Minecraft's opens it on the desktop.
            lastOpened = uri;
            System.out.println("openUri: " + uri);
        }
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase();
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }
}
