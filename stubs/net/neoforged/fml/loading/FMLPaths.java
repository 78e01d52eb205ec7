// Stand-in for NeoForge's FMLPaths (NeoForge isn't served here): the game folder and its config/ folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path root) { gameDir = root.toAbsolutePath().normalize(); }
    public Path get() { return gameDir.resolve(relative); }
}
