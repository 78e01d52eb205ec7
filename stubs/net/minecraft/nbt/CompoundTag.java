// Stand-in for Minecraft's CompoundTag (the game isn't served here): a mutable map whose values are
// nested CompoundTags (live, so edits reach the root) or adventure-nbt BinaryTags (kept as read).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    static CompoundTag of(CompoundBinaryTag nbt) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, ? extends BinaryTag> e : nbt)
            tag.tags.put(e.getKey(), e.getValue() instanceof CompoundBinaryTag c ? of(c) : e.getValue());
        return tag;
    }

    CompoundBinaryTag toAdventure() {
        CompoundBinaryTag.Builder b = CompoundBinaryTag.builder();
        tags.forEach((k, v) -> b.put(k, v instanceof CompoundTag c ? c.toAdventure() : (BinaryTag) v));
        return b.build();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringBinaryTag s ? s.value() : "";
    }

    public long getLong(String key) { return tags.get(key) instanceof NumberBinaryTag n ? n.longValue() : 0L; }

    public byte getByte(String key) { return tags.get(key) instanceof NumberBinaryTag n ? n.byteValue() : 0; }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public void putString(String key, String value) { tags.put(key, StringBinaryTag.stringBinaryTag(value)); }

    public void putLong(String key, long value) { tags.put(key, LongBinaryTag.longBinaryTag(value)); }

    public void putByte(String key, byte value) { tags.put(key, ByteBinaryTag.byteBinaryTag(value)); }

    public Tag put(String key, Tag value) {
        Object old = tags.put(key, value);
        // The game's put returns whatever value was stored under the key, but here values set by
        // putString, putLong or putByte, or read from a file, are adventure tags and not Tag, so
        // this returns null for them.
        return old instanceof Tag t ? t : null;
    }
}
