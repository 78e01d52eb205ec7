// Stand-in for NeoForge's Dist (NeoForge isn't served here): which side the game runs.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
