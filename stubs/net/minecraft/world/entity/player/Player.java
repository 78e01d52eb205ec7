// Stand-in for Minecraft's Player (the game isn't served here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(GameProfile profile) { this.profile = profile; }
    public GameProfile getGameProfile() { return profile; }
}
