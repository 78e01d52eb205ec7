// Stand-in for Minecraft's NbtAccounter (the game isn't served here): a byte quota for NBT reads.
package net.minecraft.nbt;

public final class NbtAccounter {
    final long quota;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
}
