// Stand-in for Minecraft's Entity (the game isn't served here).
package net.minecraft.world.entity;

public abstract class Entity {
}
