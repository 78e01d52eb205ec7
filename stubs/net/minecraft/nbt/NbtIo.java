// Stand-in for Minecraft's NbtIo (the game isn't served here): gzip NBT files (e.g. level.dat) via adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        BinaryTagIO.Reader reader = accounter.quota == Long.MAX_VALUE ? BinaryTagIO.unlimitedReader() : BinaryTagIO.reader(accounter.quota);
        return CompoundTag.of(reader.read(in, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        BinaryTagIO.writer().write(tag.toAdventure(), path, BinaryTagIO.Compression.GZIP);
    }
}
